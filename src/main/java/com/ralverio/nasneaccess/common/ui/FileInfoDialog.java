/*
 * Shows an info dialog for a folder entry, local or on a remote device, with rename, copy, move
 * and delete actions. createContent wires the action views and starts them disabled. setupViews
 * then fills in the icon, name and body text. It does this either inline from the local File or,
 * for remote or id-only entries, on a worker thread that resolves the entry and queries
 * MediaRepository before posting the view work through a Handler. Delete runs a BatchDeleteTask
 * whose error callback blocks the task thread until the user answers a choice dialog, and shared
 * flags then pick the final result message.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ui.BaseDialog.DismissListener;
import com.ralverio.nasneaccess.content.ContentQuery;
import com.ralverio.nasneaccess.content.FileRecord;
import com.ralverio.nasneaccess.content.MediaRepository;
import com.ralverio.nasneaccess.common.ActionDispatcher;
import com.ralverio.nasneaccess.common.BackgroundTask;
import com.ralverio.nasneaccess.common.BatchDeleteTask;
import com.ralverio.nasneaccess.common.ContentEntry;
import com.ralverio.nasneaccess.common.FileSystemUtil;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.StatusbarManager;
import com.ralverio.nasneaccess.common.StringPair;
import com.draratro.dali.codec.PathUtils;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;

public class FileInfoDialog extends FolderInfoDialog {
	/**
	 * When false, setButtonsEnabled keeps every action disabled even after the info has loaded;
	 * only the public constructor sets it, otherwise it stays true.
	 */
	private boolean enabledFlag = true;
	/**
	 * Set by the delete task's onPause callback and cleared at the start of each delete; when set
	 * it takes priority in choosing the result message.
	 */
	private boolean skipped = false;
	/**
	 * Set by each onStatus error, cleared by onMessage and at the start of each delete; it selects
	 * the generic error result unless skipped is set.
	 */
	private boolean hadError = false;

	/**
	 * The rename action view, looked up lazily in setButtonsEnabled; it may be absent from the
	 * layout, so every use checks for null.
	 */
	private TextView infoText = null;
	private TextView copyButton = null;
	private TextView moveButton = null;
	private TextView deleteButton = null;

	public FileInfoDialog(Context context, ContentEntry folderInfo, boolean enabledFlag, DoneListener listener) {
		super(context, folderInfo, listener);
		this.enabledFlag = enabledFlag;
	}

	/**
	 * The entry is looked up by item id in setupViews.
	 */
	protected FileInfoDialog(Context context, long itemId, DoneListener listener) {
		super(context, itemId, listener);
	}

	/**
	 * The first call that finds the rename view attaches its click handler, and later calls skip
	 * the lookup so the handler is attached once. The copy, move and delete fields must already be
	 * assigned by createContent, because they are used without null checks.
	 */
	protected void setButtonsEnabled(boolean enabled) {
		if (infoText == null) {
			infoText = (TextView) findViewById(R.id.txtRename);
			if (infoText != null) {
				infoText.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Each action click is honoured only when UiUtility.shouldRefresh allows
						// it, the same guard the other three actions use.
						if (UiUtility.shouldRefresh()) {
							rename(R.string.STR_MENU_RENAME_ID);
						}
					}
				});
			}
		}

		// Actions turn on only when both the argument and enabledFlag are true; for example,
		// enabled=true with enabledFlag=false leaves all four disabled.
		if (enabled && enabledFlag) {
			if (infoText != null) {
				infoText.setEnabled(true);
			}
			copyButton.setEnabled(true);
			moveButton.setEnabled(true);
			deleteButton.setEnabled(true);
		} else {
			if (infoText != null) {
				infoText.setEnabled(false);
			}
			copyButton.setEnabled(false);
			moveButton.setEnabled(false);
			deleteButton.setEnabled(false);
		}
	}

	@Override
	protected View createContent() {
		// Extends the refresh deadline before building the views whose click handlers consult
		// UiUtility.shouldRefresh.
		UiUtility.extendRefreshDeadline();

		// Build Content
		LayoutInflater li = getLayoutInflater();
		View content = li.inflate(R.layout.dialog_info, null);

		// The copy view runs bindData, which holds the copy flow.
		copyButton = (TextView) content.findViewById(R.id.txtCopy);
		copyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (UiUtility.shouldRefresh()) {
					bindData();
				}
			}
		});

		// The move view runs loadData, which holds the move flow.
		moveButton = (TextView) content.findViewById(R.id.txtMove);
		moveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (UiUtility.shouldRefresh()) {
					loadData();
				}
			}
		});

		// The delete view runs refresh, which opens the delete confirmation.
		deleteButton = (TextView) content.findViewById(R.id.txtDelete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (UiUtility.shouldRefresh()) {
					refresh();
				}
			}
		});

		// Starts with every action disabled until setupViews has shown the info; this must come
		// after the three fields above are assigned.
		setButtonsEnabled(false);

		return content;
	}

	@Override
	protected void setupViews() {
		// Entries known only by item id, and remote entries, need database or device calls, so
		// they load on a worker thread; a local entry is described directly on the calling thread.
		if (folderInfo == null || folderInfo.isRemote()) {
			// Created on the calling thread so that the runnables posted from the worker thread
			// run on that thread's looper.
			final Handler handler = new Handler();
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (folderInfo == null) {
						Logger.logFlag(itemId >= 0);
						ContentQuery condition = new ContentQuery();
						// Fetches at most one record whose sync id equals itemId; with no match
						// the thread returns, leaving the body empty and the actions disabled.
						condition.addNumberCondition(ContentQuery.COLUMN_NDTY_SYNC_ID, ContentQuery.OPT_EQUAL, itemId);
						condition.setLimit(1);
						final FileRecord item = MediaRepository.getInstance().queryFirst(condition);
						if (item == null) {
							return;
						}

						// Resolves the record to its remote file on the cached device; any of the
						// three caught failures leaves folderInfo null, and the thread then
						// returns without filling the dialog.
						if (folderInfo == null) {
							try {
								RemoteDevice device = RemoteDeviceCache.getInstance().getDeviceObject(item.getDeviceId());
								RemoteFile remoteNode = device.getEntry(item.getFullPath());

								folderInfo = new ContentEntry(device, remoteNode);
							} catch (FileNotFoundException e) {
								Logger.logException(e);
							} catch (TelepathyException2 e) {
								Logger.logException(e);
							} catch (IllegalStateException e) {
								Logger.logException(e);
							}
						}
						if (folderInfo == null) {
							return;
						}
					}

					// The share path is the parent of the entry's remote path and feeds both the
					// display title and the expanded location.
					String sharePath = PathUtils.getParentPath(folderInfo.getRemoteNode().getPath());
					final String title = UiUtility.getShareDisplayName(folderInfo.getRemoteItem().getDeviceKey(), sharePath, folderInfo.getName());
					String pathName = UiUtility.expandSharePath(folderInfo.getRemoteItem().getDeviceKey(), sharePath);
					// An empty expanded path stands for the share root and is shown as the file
					// separator.
					if (pathName.isEmpty()) {
						pathName = File.separator;
					}
					final String locationText = folderInfo.getRemoteItem().getFriendlyName() + "\n"
								+ "\n"
								+ context.getString(R.string.STR_FOLDER_LOCATION_ID) + "\n"
								+ pathName;

					// The UI runnable below uses the location text to build the full body.

					long updateDate = folderInfo.getRemoteNode().getLastModified();

					// Total size of the folder's own entries plus everything below it
					ContentQuery countCondition = new ContentQuery();
					// The size is the sum of two queries: one on the folder path itself and one,
					// with a trailing separator and the last flag true, on entries below it. The
					// separator keeps a sibling such as /a/bc out of the totals for /a/b.
					countCondition.addColumn(ContentQuery.COLUMN_SIZE);
					countCondition.addStringCondition(ContentQuery.COLUMN_TP_DEVICE_ID, folderInfo.getRemoteItem().getDeviceKey(), false);
					countCondition.addStringCondition(ContentQuery.COLUMN_PATH, folderInfo.getRemoteNode().getPath(), false);
					countCondition.setAggregateType(2);
					countCondition.setLimit(1);
					long videoSize = MediaRepository.getInstance().queryFirstLong(countCondition);

					// The same query object is reused for the second pass after its conditions are
					// cleared, and the two results are added.
					countCondition.clearWhere();
					countCondition.addStringCondition(ContentQuery.COLUMN_TP_DEVICE_ID, folderInfo.getRemoteItem().getDeviceKey(), false);
					countCondition.addStringCondition(ContentQuery.COLUMN_PATH, folderInfo.getRemoteNode().getPath() + File.separator, true);
					videoSize += MediaRepository.getInstance().queryFirstLong(countCondition);

					// Number of entries in the folder and below it
					countCondition = new ContentQuery();
					// The entry count is built with the same two-pass scheme as the size, counting
					// sync ids instead of summing sizes.
					countCondition.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
					countCondition.addStringCondition(ContentQuery.COLUMN_TP_DEVICE_ID, folderInfo.getRemoteItem().getDeviceKey(), false);
					countCondition.addStringCondition(ContentQuery.COLUMN_PATH, folderInfo.getRemoteNode().getPath(), false);
					countCondition.setAggregateType(1);
					countCondition.setLimit(1);
					// The long result is narrowed to int for the count format string.
					int count = (int) MediaRepository.getInstance().queryFirstLong(countCondition);

					countCondition.clearWhere();
					countCondition.addStringCondition(ContentQuery.COLUMN_TP_DEVICE_ID, folderInfo.getRemoteItem().getDeviceKey(), false);
					countCondition.addStringCondition(ContentQuery.COLUMN_PATH, folderInfo.getRemoteNode().getPath() + File.separator, true);
					count += (int) MediaRepository.getInstance().queryFirstLong(countCondition);

					// updateDate is in epoch milliseconds and is rendered with the device locale's
					// date format and time format, joined by a space.
					Calendar date = Calendar.getInstance();
					date.setTimeInMillis(updateDate);

					final String info = String.format(context.getString(R.string.STR_FOLDER_SUMMARY_ID),
							UiUtility.formatFileSize(context, videoSize));
					final String count0 = String.format(context.getString(R.string.STR_FOLDER_CONTAINS_ID), count);
					String content = DateFormat.getDateFormat(context).format(date.getTime()) + " "
							+ DateFormat.getTimeFormat(context).format(date.getTime());
					final String modify = String.format(context.getString(R.string.STR_FOLDER_MODIFY_ID), content);

					final String iconKey = folderInfo.getRemoteItem().getDeviceKey();
					final String iconPath = folderInfo.getRemoteNode().getPath();
					final int iconId = UiUtility.getPathIconId(iconKey, iconPath);

					// Each matching check appends a notice line. An upload folder passes both
					// upload checks, so it gets two lines; with no match, extra stays empty.
					String extraNotice = "";
					if (UiUtility.isInSharedFolderList(iconKey, iconPath)) {
						extraNotice += context.getString(R.string.STR_MARK_SHARE_ID) + "\n";
					}
					if (UiUtility.isUploadFolder(iconKey, iconPath)) {
						extraNotice += context.getString(R.string.STR_MARK_UPTO_ID) + "\n";
					}
					if (UiUtility.isUploadFolder(iconKey, iconPath)) {
						extraNotice += context.getString(R.string.STR_MARK_UPTO_RECV_ID);
					}
					// Copied into a final local so that the posted runnable can capture it.
					final String extra = extraNotice;

					// All view work happens in this posted runnable, after every string has been
					// built on the worker thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							RelativeLayout parent = (RelativeLayout) findViewById(R.id.including);
							LayoutInflater inflater = getLayoutInflater();
							// The ids looked up below exist only after view_file_info has been
							// inflated into the including container.
							inflater.inflate(R.layout.view_file_info, parent);

							((ImageView) findViewById(R.id.imgDeviceIcon)).setVisibility(View.VISIBLE);
							((ImageView) findViewById(R.id.imgStorageIcon)).setVisibility(View.GONE);
							ImageView iconView = (ImageView) findViewById(R.id.imgItemIcon);
							iconView.setVisibility(View.VISIBLE);
							iconView.setImageResource(iconId);

							TextView label = (TextView) findViewById(R.id.txtName);
							label.requestFocus();
							label.setText(title);

							// The body text rebuilds the info from the location text plus
							// the count, size, date and notice lines.
							TextView txtItemInfo = (TextView) findViewById(R.id.txtItemInfo);
							// Blank lines separate the location block, the count, size and date
							// lines, and the notice block.
							String bodyText = "\n" +
									locationText + "\n" +
									"\n" +
									count0 + "\n" +
									info + "\n" +
									modify + "\n" +
									"\n" +
									extra + "\n";
							txtItemInfo.setText(bodyText);

							// Actions are enabled only after the body is shown; if the worker
							// thread returned early, they stay disabled.
							setButtonsEnabled(true);
						}
					});
				}
			});

			thread.start();
		} else {
			RelativeLayout parent = (RelativeLayout) findViewById(R.id.including);
			LayoutInflater inflater = getLayoutInflater();
			inflater.inflate(R.layout.view_file_info, parent);

			((ImageView) findViewById(R.id.imgDeviceIcon)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.imgStorageIcon)).setVisibility(View.GONE);
			ImageView iconView = (ImageView) findViewById(R.id.imgItemIcon);
			iconView.setVisibility(View.VISIBLE);

			String storagePath = FileSystemUtil.findExternalStoragePath(context);
			// The external storage path is passed with the local File when the folder icon is
			// chosen.
			int iconId = UiUtility.getFolderIconId(folderInfo.getFile(), storagePath);
			iconView.setImageResource(iconId);

			TextView label = (TextView) findViewById(R.id.txtName);
			label.requestFocus();
			label.setText(folderInfo.getName());

			String pathName = folderInfo.getFile().getParent();
			final long updateDate = folderInfo.getFile().lastModified();

			TextView txtItemInfo = (TextView) findViewById(R.id.txtItemInfo);

			Calendar date = Calendar.getInstance();
			date.setTimeInMillis(updateDate);

			final String info;
			String content = DateFormat.getDateFormat(context).format(date.getTime()) + " "
					+ DateFormat.getTimeFormat(context).format(date.getTime());
			info = String.format(context.getString(R.string.STR_FOLDER_MODIFY_ID), content);

			// The local body holds only the location and modified date; size and entry count
			// appear only for entries handled on the worker thread.
			txtItemInfo.setText("\n" + context.getString(R.string.STR_FOLDER_LOCATION_ID) + "\n" + pathName + "\n" +
					"\n" + info + "\n");

			setButtonsEnabled(true);
		}
	}

	@Override
	protected void loadData() {
		Logger.logWarning("NcbFileInformationDialog", "onClickMove");
		SoundEffectManager.getInstance().play(0);

		if (folderInfo != null) {
			ArrayList<StringPair> items = buildEntries(folderInfo);
			if (UiUtility.saveListState(context, 1, items, 2)) {
				ActionDispatcher.getInstance().openFolderSelectWithList(
						context,
						R.string.STR_MOVE_FILE_ID,
						R.string.STR_MOVE_KEY_ID,
						0,
						items,
						null, null);
			} else {
				DialogManager.getInstance().onStop(context);
				showErrorMessage(R.string.STR_ERR_SERVER_CANCEL_ID);
			}
		}
	}

	@Override
	protected void bindData() {
		Logger.logWarning("NcbFileInformationDialog", "onClickCopy");
		SoundEffectManager.getInstance().play(0);

		if (folderInfo != null) {
			ArrayList<StringPair> items = buildEntries(folderInfo);
			if (UiUtility.saveListState(context, 2, items, 2)) {
				ActionDispatcher.getInstance().openFolderSelect(
						context,
						R.string.STR_COPY_FILE_ID,
						R.string.STR_COPY_KEY_ID,
						0,
						null, null);
			} else {
				DialogManager.getInstance().onStop(context);
				showErrorMessage(R.string.STR_ERR_SERVER_CANCEL_ID);
			}
		}
	}

	@Override
	protected void refresh() {
		Logger.logWarning("NcbFolderInfoDialog", "onClickDelete");
		SoundEffectManager.getInstance().play(0);

		DialogManager.getInstance().onStop(context);
		skipped = false;
		hadError = false;

		// Created on the calling thread; the task callbacks post all dialog work to it.
		final Handler handler = new Handler();
		BaseDialog confirmDialog = DialogFactory.createConfirmDialog(
				context,
				R.string.STR_DEL_CONFIRM_ID,
				new DialogFactory.ButtonInfo(R.string.STR_GENERIC_DELETE_ID, 0, false, new DismissListener() {
					public void onDismiss(BaseDialog dialog) {
						if (folderInfo != null) {
							StatusbarManager.getInstance().startFileOperation(4);

							DialogManager.getInstance().onStop(context);

							final BaseDialog progressDialog = DialogFactory.createMessageDialog(context, R.string.STR_DELETE_MESSAGE_ID);
							DialogManager.getInstance().tryShow(progressDialog, context);

							String path = folderInfo.getPath();
							// A local entry passes a null device key to BatchDeleteTask.
							String key = folderInfo.isRemote() ? folderInfo.getRemoteItem().getDeviceKey() : null;
							BatchDeleteTask task = new BatchDeleteTask(key, path,
									new BackgroundTask.TaskCallback() {
										public void onStart() {
										}

										// This callback ends the status bar operation and posts
										// the result dialog. Its text is the no-update message if
										// skipped is set, otherwise the generic error if hadError
										// is set, otherwise success. Dismissing it finishes the
										// operation and calls the listener.
										public void onProgress(long position, long total) {
											StatusbarManager.getInstance().stopFileOperation();

											handler.post(new Runnable() {
												public void run() {
													DialogManager.getInstance().onStop(context);
													int text = R.string.STR_DEL_SUCCESS_ID;
													if (skipped) {
														text = R.string.STR_ERR_SERVER_NOUPDATE_ID;
													} else if (hadError) {
														text = R.string.STR_ERR_SERVER_GENERIC_ID;
													}
													DialogFactory.ButtonInfo ok = new DialogFactory.ButtonInfo(R.string.STR_OK_ID, 0, false, new DismissListener() {
														public void onDismiss(BaseDialog dialog) {
															StatusbarManager.getInstance().finishFileOperation();

															DialogManager.getInstance().onStop(context);

															if (listener != null) {
																listener.onDone();
															}
														}
													});
													BaseDialog resultDialog = DialogFactory.createButtonDialog(context, 1, text, ok);
													DialogManager.getInstance().tryShow(resultDialog, context);
												}
											});
										}

										public void onTotal(long total) {
										}

										public void onMessage(String title, String command) {
											// A message from the task clears hadError, so only
											// errors reported after the last message affect the
											// result text.
											hadError = false;
										}

										public void onStep(long item, long total) {
										}

										public void onItemProgress(long item, long total) {
										}

										public void onPause() {
											skipped = true;
										}

										public void onEnd() {
										}

										// Runs on the task thread for each error. It pauses the
										// status bar, picks a message for the error code, posts a
										// choice dialog, and waits on a new lock until the dialog
										// side notifies it. It then returns the inherited result
										// field as the task's answer.
										public int onStatus(String title, String message, final int error) {
											StatusbarManager.getInstance().pauseFileOperation();
											final Object lock = new Object();
											hadError = true;
											String text = context.getResources().getString(R.string.STR_ERR_SERVER_GENERIC_ID);

											// Codes without a case here, -21 included, keep the
											// generic text; -30 also maps to it, but the posted
											// dialog uses its own strings for -30 and -21.
											if (error == -11) {
												text = context.getResources().getString(R.string.STR_ERR_SERVER_NOSPACE_ID);
											} else if (error == -2) {
												text = context.getResources().getString(R.string.STR_ERR_SERVER_STOP_ID);
											} else if (error == -20) {
												text = context.getResources().getString(R.string.STR_ERR_SERVER_REDO_ID);
											} else if (error == -30) {
												text = context.getResources().getString(R.string.STR_ERR_SERVER_GENERIC_ID);
											}

											final String alert = text;

											handler.post(new Runnable() {
												public void run() {
													DialogManager.getInstance().onStop(context);

													// Codes -2, -30 and -21 get a single-message choice
													// dialog; any other code gets showThreeChoices with
													// the mapped alert.
													if (error == -2) {
														showChoiceMessage(lock, 1, alert, 3);
													} else if (error == -30) {
														showChoiceMessage(lock, 1,
																context.getResources().getString(R.string.STR_ERR_SERVER_UPDATE_ID),
																3);
													} else if (error == -21) {
														showChoiceMessage(lock, 1,
																context.getResources().getString(R.string.STR_DEL_ERR_NOT_EXIST_ID),
																3);
													} else {
														showThreeChoices(lock, alert);
													}
												}
											});

											// Block the task until the user has answered the dialog
											synchronized (lock) {
												try {
													// An interrupt ends the wait and is only logged, so
													// result is read as it stands at that moment.
													lock.wait();
												} catch (InterruptedException e) {
													Logger.logException(e);
												}
											}

											// The progress dialog is shown again because onStop in
											// the posted runnable had dismissed it.
											StatusbarManager.getInstance().resumeFileOperation();

											handler.post(new Runnable() {
												public void run() {
													DialogManager.getInstance().tryShow(progressDialog, context);
												}
											});

											return FileInfoDialog.this.result;
										}
									});
							task.start(context);
						}
					}
				}),
				new DialogFactory.ButtonInfo(R.string.STR_COND_NO_ID, 1, true,
						new DismissListener() {
							public void onDismiss(BaseDialog dialog) {
								DialogManager.getInstance().onStop(context);
								// Shows this info dialog again after the confirmation closes.
								DialogManager.getInstance().tryShow(FileInfoDialog.this, context);
							}
						}));

		DialogManager.getInstance().tryShow(confirmDialog, context);
	}

}
