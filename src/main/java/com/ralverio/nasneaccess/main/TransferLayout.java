/*
 * Runs copy, move, send and delete jobs for the UI and turns their progress and failures into
 * dialogs. Each start method resets per-run state, picks a ModeTexts for the wording, shows a
 * waiting dialog, builds a BackgroundTask and starts it. Some start methods first resolve IDs or
 * sources on a new thread. The task reports back through transferCallback, or through
 * secondaryCallback for deletes. On an error, onStatus blocks the task's thread on a lock while a
 * dialog posted to the UI handler collects the user's choice, and that choice is returned to the
 * task. The shared fields are written from worker and UI threads and read by the ModeTexts classes
 * to build messages.
 */
package com.ralverio.nasneaccess.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.BackgroundTask;
import com.ralverio.nasneaccess.common.BatchDeleteTask;
import com.ralverio.nasneaccess.common.ContentEntry;
import com.ralverio.nasneaccess.common.DirectoryTransferTask;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.MediaCopyTask;
import com.ralverio.nasneaccess.common.QueueTransfer;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.SearchCriterion;
import com.ralverio.nasneaccess.common.StatusbarManager;
import com.ralverio.nasneaccess.common.StringPair;
import com.ralverio.nasneaccess.common.image.ImageLoader;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.BaseDialog.DismissListener;
import com.ralverio.nasneaccess.common.ui.DialogFactory;
import com.ralverio.nasneaccess.common.ui.DialogFactory.ButtonInfo;
import com.ralverio.nasneaccess.common.ui.DialogManager;
import com.ralverio.nasneaccess.common.ui.ProgressDialog2;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.content.ContentQuery;
import com.ralverio.nasneaccess.content.MediaRepository;
import com.draratro.dali.telepathyandroidclientlibrary.database.CacheDataBaseManager;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class TransferLayout extends RelativeLayout {
	/**
	 * Used for resources, string lookups and as the owner passed to every DialogManager call.
	 */
	protected Context context;
	/**
	 * Every dialog change requested from a task or worker thread is posted through this handler.
	 */
	protected Handler handler;
	/**
	 * Set by setListener and cleared by releaseSession.
	 */
	protected NasneAccessListener listener = null;
	/**
	 * Monitor that transferCallback.onStatus waits on; the dialog listeners and wakeWaiter notify
	 * it once userChoice holds an answer.
	 */
	private final Object waitLock = new Object();
	// ダイアログのユーザー操作結果
	private int userChoice;

	/**
	 * Set to true only by releaseSession.
	 */
	protected boolean running = false;
	/**
	 * Display path of the item last reported by onStatus or onMessage, expanded with
	 * UiUtility.expandSharePath when a share path is given; read by the retry and skip dialogs and
	 * by every getMessage.
	 */
	private String currentPath = "";
	/**
	 * Replaced by each start method so that later dialogs use copy, move, send or delete wording.
	 */
	private ModeTexts modeTexts = null;
	/**
	 * Task of the current run; the stop button of the progress dialog cancels it.
	 */
	private BackgroundTask transferTask = null;
	/**
	 * Once true, onStatus returns 3 at once without showing a dialog, and several end handlers
	 * switch to the cancelled wording.
	 */
	private boolean finished = false;
	/**
	 * Set by onEnd; with partialFailure it selects the stopped-partway wording in getStatus.
	 */
	private boolean stopRequested = false;
	/**
	 * Set whenever an item is skipped or fails without retry; reset by each start method, not by
	 * onStart.
	 */
	private boolean partialFailure = false;
	/**
	 * False until onTotal arrives; before that, an error only gets a notice and ends the run,
	 * after it the per-item choice dialogs are used.
	 */
	private boolean progressStarted = false;
	/**
	 * Last result passed to onStatus (or -2 from resolveSources); the ModeTexts getMessage methods
	 * branch on it.
	 */
	private int resultCode;
	/**
	 * Last percentage sent to the progress dialog, so onItemProgress posts only when the
	 * whole-number percent changes; kept across items and reset only by the start methods.
	 */
	private int lastPercent = 0;
	/**
	 * Total from onTotal, handed to showPausedDialog when the progress dialog is rebuilt after an
	 * error dialog.
	 */
	private long savedOffset = 0;
	/**
	 * True when the destination pair has a first element; with it, a -14 result takes the per-item
	 * dialog path instead of the access-denied notice.
	 */
	private boolean useFileSource = false;

	/**
	 * Callback for copy, move and send tasks. onStatus is called on the task's thread and blocks
	 * it until the user answers; the other methods post UI updates.
	 */
	private BackgroundTask.TaskCallback transferCallback = new BackgroundTask.TaskCallback() {

		@Override
		public int onStatus(String path, String uri, final int result) {
			// The status-bar operation is paused while a dialog waits for the user and resumed
			// after the answer.
			StatusbarManager.getInstance().pauseFileOperation();
			if (path != null) {
				currentPath = UiUtility.expandSharePath(path, uri);
			} else {
				currentPath = uri;
			}
			// After a cancel or earlier failure, no dialog is shown and 3 is returned below.
			if (!finished) {
				resultCode = result;
				// Reset to 0 so the wait loop below blocks until a dialog listener stores a fresh
				// answer.
				userChoice = 0;
				// 進捗を表すダイアログを削除
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Before onTotal there is no per-item choice: the notice is shown, the run
						// is marked finished, and userChoice is set to 3 and the waiter notified
						// here, so the task gets 3 back.
						if (!progressStarted) {
							DialogManager.getInstance().onStop(context);
							finished = true;
							userChoice = 3;
							showNotice(modeTexts.getMessage());
							synchronized (waitLock) {
								waitLock.notifyAll();
							}
						} else {
							DialogManager.getInstance().onStop(context);
							String _title = modeTexts.getMessage();
							// Result -2 only offers a close button, whose listener stores 3.
							if (resultCode == -2) {
								partialFailure = true;
								showSimpleDialog(waitLock, 1, _title, 3);
							} else if (resultCode != -30 && (resultCode != -14 || useFileSource)) {
								if (resultCode == -3) {
									partialFailure = true;
									showSimpleDialog(waitLock, 1, _title, 3);
								} else if (resultCode == -12) {
									showRetryDialog(waitLock);
								} else if (resultCode == -15) {
									showSkipDialog(waitLock);
								} else {
									// Result -21 names the current path in the limit message and
									// only closes, returning 3.
									if (resultCode == -21) {
										partialFailure = true;
										String _message = String.format(getResources().getString(R.string.fmt_transfer_limit_reached),
												currentPath);
										showSimpleDialog(waitLock, 1, _message, 3);
									} else {
										showErrorDialog(waitLock, _title);
									}
								}
							} else {
								partialFailure = true;
								_title = getResources().getString(R.string.msg_access_denied);
								showSimpleDialog(waitLock, 1, _title, 3);
							}
						}
					}
				});
				// ダイアログでの操作を待つ
				synchronized (waitLock) {
					try {
						// The loop keeps waiting while no answer is stored; a dialog listener or
						// wakeWaiter sets userChoice before notifying.
						while (userChoice == 0) {
							waitLock.wait();
						}
					} catch (InterruptedException e) {
						Logger.logException(e);
					}
				}
				StatusbarManager.getInstance().resumeFileOperation();
				// Unless the user cancelled, the waiting dialog is put back. Before progress began
				// it is the simple dialog; after that it is the progress dialog rebuilt with
				// savedOffset and reset to 0% for currentPath.
				if (userChoice != 3) {
					// 進捗を表すダイアログを再表示
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!progressStarted) {
								BaseDialog _dialog = DialogFactory.createSimpleDialog(context, modeTexts.getTitle());
								DialogManager.getInstance().tryShow(_dialog, context);
							} else {
								showPausedDialog((int) savedOffset);
								// The cast relies on showPausedDialog having just made a
								// ProgressDialog2 the current dialog.
								ProgressDialog2 _dialog = (ProgressDialog2) DialogManager
										.getInstance().getDialog(context);
								_dialog.setMessage(currentPath);
								_dialog.setProgress(0);
							}
						}
					});
				}
				return userChoice;
			} else {
				return 3;
			}
		}

		@Override
		public void onTotal(final long total) {
			savedOffset = total;
			progressStarted = true;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!finished) {
						DialogManager.getInstance().onStop(context);
						// finished is read again because it can change between posting and
						// running.
						if (resultCode == 0 && !finished) {
							showPausedDialog((int) total);
						}
					}
				}
			});
		}

		@Override
		public void onStep(long index, long size) {
			// 該当なし
		}

		@Override
		public void onProgress(long received, long total) {
			StatusbarManager.getInstance().stopFileOperation();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!finished) {
						DialogManager.getInstance().onStop(context);
						showTextWithAction(1, modeTexts.getStatus(), 1);
					}
				}
			});
		}

		@Override
		public void onPause() {
			if (!finished) {
				finished = true;
				handler.post(new Runnable() {
					@Override
					public void run() {
						showTextWithAction(1, modeTexts.getButtonLabel(), 1);
					}
				});
			}
		}

		@Override
		public void onStart() {
			// 初期化
			currentPath = "";
			resultCode = 0;
			finished = false;
			progressStarted = false;
			stopRequested = false;
			userChoice = 0;
		}

		@Override
		public void onMessage(String path, String uri) {
			if (path != null) {
				currentPath = UiUtility.expandSharePath(path, uri);
			} else {
				currentPath = uri;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					// 進捗ダイアログが表示されていれば対象ファイルも更新する
					Dialog dialog = DialogManager.getInstance().getDialog(context);
					// The exact class is compared, so a subclass of ProgressDialog2 would not be
					// updated.
					if (dialog != null && dialog.getClass() == ProgressDialog2.class) {
						((ProgressDialog2) dialog).setMessage(currentPath);
						((ProgressDialog2) dialog).setProgress(0);
					}
				}
			});
		}

		@Override
		public void onItemProgress(long received, long total) {
			final int percent = (int) ((float) received / (float) total * 100);
			// Posting only on a change limits UI work to about one post per percent step.
			if (lastPercent != percent) {
				lastPercent = percent;
				handler.post(new Runnable() {

					@Override
					public void run() {
						// 進捗ダイアログが表示されていれば進捗率も更新する
						Dialog dialog = DialogManager.getInstance().getDialog(context);
						if (dialog != null && dialog.getClass() == ProgressDialog2.class) {
							((ProgressDialog2) dialog).setProgress(percent);
						}
					}
				});
			}
		}

		@Override
		public void onEnd() {
			stopRequested = true;
		}

	};

	/**
	 * True between a secondaryCallback.onStatus report and the next onMessage; while true, onEnd
	 * does not set stopRequested.
	 */
	private boolean inSecondaryTransfer = false;

	/**
	 * Callback for delete tasks. Its onStatus has a smaller set of result cases, and it shows no
	 * progress dialog.
	 */
	private BackgroundTask.TaskCallback secondaryCallback = new BackgroundTask.TaskCallback() {

		@Override
		public int onStatus(String path, String uri, final int result) {
			StatusbarManager.getInstance().pauseFileOperation();
			inSecondaryTransfer = true;
			if (path != null) {
				currentPath = UiUtility.expandSharePath(path, uri);
			} else {
				currentPath = uri;
			}
			if (!finished) {
				resultCode = result;
				// A fresh lock for each report, so only this call's dialog can wake it; wakeWaiter
				// does not reach it.
				final Object lock = new Object();
				// 進捗を表すダイアログを削除
				handler.post(new Runnable() {
					@Override
					public void run() {
						DialogManager.getInstance().onStop(context);
						String _title = modeTexts.getMessage();
						// Results -2, -30 and -21 each show a close-only dialog storing 3; -21
						// names the current path.
						if (resultCode == -2) {
							partialFailure = true;
							showSimpleDialog(lock, 1, _title, 3);
						} else if (resultCode == -30) {
							partialFailure = true;
							_title = getResources().getString(R.string.msg_access_denied);
							showSimpleDialog(lock, 1, _title, 3);
						} else if (resultCode == -21) {
							partialFailure = true;
							_title = String.format(getResources().getString(R.string.fmt_write_failed_path), currentPath);
							showSimpleDialog(lock, 1, _title, 3);
						} else {
							showErrorDialog(lock, _title);
						}
					}
				});
				// ダイアログでの操作を待つ
				synchronized (lock) {
					try {
						// A single wait, ended when one of the dialog's listeners notifies this
						// lock.
						lock.wait();
					} catch (InterruptedException e) {
						Logger.logException(e);
					}
				}
				StatusbarManager.getInstance().resumeFileOperation();
				// Unless cancelled, the simple waiting dialog is shown again, since deletes have
				// no progress dialog.
				if (userChoice != 3) {
					// 進捗を表すダイアログを再表示
					handler.post(new Runnable() {
						@Override
						public void run() {
							BaseDialog _dialog = DialogFactory.createSimpleDialog(context, modeTexts.getTitle());
							DialogManager.getInstance().tryShow(_dialog, context);
						}
					});
				}
				return userChoice;
			} else {
				return 3;
			}
		}

		@Override
		public void onTotal(final long total) {
			// 該当なし
		}

		@Override
		public void onStep(long index, long size) {
			// 該当なし
		}

		@Override
		public void onProgress(long received, long total) {
			StatusbarManager.getInstance().stopFileOperation();
			handler.post(new Runnable() {
				@Override
				public void run() {
					String _text = modeTexts.getButtonLabel();
					if (!finished) {
						_text = modeTexts.getStatus();
						DialogManager.getInstance().onStop(context);
					}
					showTextWithAction(1, _text, 1);
				}
			});
		}

		@Override
		public void onPause() {
			finished = true;
		}

		@Override
		public void onStart() {
			// 初期化
			currentPath = "";
			resultCode = 0;
			finished = false;
			progressStarted = false;
			stopRequested = false;
			userChoice = 0;
		}

		@Override
		public void onMessage(String path, String uri) {
			inSecondaryTransfer = false;
		}

		@Override
		public void onItemProgress(long received, long total) {
			// 該当なし
		}

		@Override
		public void onEnd() {
			if (!inSecondaryTransfer) {
				stopRequested = true;
			}
		}

	};

	/**
	 * Handler() binds to the Looper of the constructing thread, so this view must be built on the
	 * UI thread for the posted dialog work to run there.
	 */
	public TransferLayout(Context context) {
		super(context);
		this.context = context;
		handler = new Handler();
	}

	/**
	 * This and the following hooks up to onCancel have empty bodies in this class.
	 */
	public void showSkipDialogPlaceholder() {
	}

	public void onConfigChanged(Configuration newConfig) {
	}

	public void onHostActivity(Activity activity) {
	}

	public void onMessage(String message) {
	}

	public void onError(String message) {
	}

	public void onWarning(String message) {
	}

	public void onStart() {
	}

	public void onResume() {
	}

	public void onDismiss() {
	}

	public void onStop() {
	}

	public void onPause() {
	}

	public void onFinish() {
	}

	public void onStateChanged(int flag) {
	}

	public void onCancel() {
	}

	/**
	 * Reports not busy in every case.
	 */
	public boolean isBusy() {
		return false;
	}

	/**
	 * Ends the status-bar file operation; it is reached when a dialog created with action 1 is
	 * closed.
	 */
	public void stopTransfer() {
		StatusbarManager.getInstance().finishFileOperation();
	}

	public void onTransferEnd() {
	}

	/**
	 * The file name is the text after the last separator, for example "/a/b/c.mp3" gives
	 * lastIndexOf 4, n = 5 and "c.mp3". With no separator, n is 0 and the whole path is used. It
	 * is shortened to the configured maximum with the ellipsis prefix.
	 */
	private void showRetryDialog(final Object lock) {
		String _path;
		int n = currentPath.lastIndexOf(File.separator) + 1;
		// Logs whether any name remains after the separator; a path ending in a separator leaves
		// an empty name.
		Logger.logFlag(n < currentPath.length());
		_path = currentPath.substring(n);
		_path = UiUtility.shortenWithPrefix(_path, context.getString(R.string.path_ellipsis),
				context.getResources().getInteger(R.integer.path_display_max_chars));
		String _text = String.format(context.getResources().getString(R.string.fmt_confirm_replace_file), _path);

		// Each button closes the dialog, stores its choice and then notifies the lock, so the
		// waiter always sees the new value: replace 4, skip 1 (also marking partial failure),
		// cancel 3.
		BaseDialog dialog = DialogFactory.createAltStyledDialog(context, _text, true, new ButtonInfo(
				R.string.btn_replace, 0, false, new DismissListener() {
					@Override
					public void onDismiss(BaseDialog dialog) {
						userChoice = 4;
						DialogManager.getInstance().onStop(context);
						synchronized (lock) {
							lock.notifyAll();
						}
					}
				}), new ButtonInfo(R.string.btn_skip, 0, false, new DismissListener() {
			@Override
			public void onDismiss(BaseDialog dialog) {
				partialFailure = true;
				userChoice = 1;
				DialogManager.getInstance().onStop(context);
				synchronized (lock) {
					lock.notifyAll();
				}
			}
		}), new ButtonInfo(R.string.btn_cancel, 0, false, new DismissListener() {
			@Override
			public void onDismiss(BaseDialog dialog) {
				userChoice = 3;
				DialogManager.getInstance().onStop(context);
				synchronized (lock) {
					lock.notifyAll();
				}
			}
		}));
		DialogManager.getInstance().tryShow(dialog, context);
	}

	/**
	 * Close-only dialog whose button stores the given result before waking the waiter on the lock.
	 */
	private void showSimpleDialog(final Object lock, int iconId, String message, final int result) {
		BaseDialog dialog = DialogFactory.createIconDialog(context, iconId, message, new ButtonInfo(R.string.btn_close, 0,
				false, new DismissListener() {
					@Override
					public void onDismiss(BaseDialog dialog) {
						userChoice = result;
						DialogManager.getInstance().onStop(context);
						synchronized (lock) {
							lock.notifyAll();
						}
					}
				}));
		DialogManager.getInstance().tryShow(dialog, context);
	}

	/**
	 * Offers retry (2), skip (1) or cancel (3). Skip also clears currentPath, so a later
	 * getMessage in the copy and delete wording falls back to the generic text until a new path is
	 * reported.
	 */
	private void showErrorDialog(final Object lock, String message) {
		BaseDialog dialog = DialogFactory.createAltStyledDialog(context, message, true, new ButtonInfo(
				R.string.btn_retry, 0, false, new DismissListener() {
					@Override
					public void onDismiss(BaseDialog dialog) {
						userChoice = 2;
						DialogManager.getInstance().onStop(context);
						synchronized (lock) {
							lock.notifyAll();
						}
					}
				}), new ButtonInfo(R.string.btn_skip, 0, false, new DismissListener() {
			@Override
			public void onDismiss(BaseDialog dialog) {
				partialFailure = true;
				currentPath = "";
				userChoice = 1;
				DialogManager.getInstance().onStop(context);
				synchronized (lock) {
					lock.notifyAll();
				}
			}
		}), new ButtonInfo(R.string.btn_cancel, 0, false, new DismissListener() {
			@Override
			public void onDismiss(BaseDialog dialog) {
				userChoice = 3;
				DialogManager.getInstance().onStop(context);
				synchronized (lock) {
					lock.notifyAll();
				}
			}
		}));
		DialogManager.getInstance().tryShow(dialog, context);
	}

	/**
	 * Same file-name extraction as showRetryDialog, but with folder wording and no replace option;
	 * the third button slot is passed as null.
	 */
	private void showSkipDialog(final Object lock) {
		String _path;
		int n = currentPath.lastIndexOf(File.separator) + 1;
		Logger.logFlag(n < currentPath.length());
		_path = currentPath.substring(n);
		_path = UiUtility.shortenWithPrefix(_path, context.getString(R.string.path_ellipsis),
				context.getResources().getInteger(R.integer.path_display_max_chars));
		String _text = String.format(context.getResources().getString(R.string.fmt_confirm_replace_folder), _path);

		BaseDialog dialog = DialogFactory.createChoiceStyledDialog(context, _text, true, new ButtonInfo(
				R.string.btn_skip, 0, false, new DismissListener() {
					@Override
					public void onDismiss(BaseDialog dialog) {
						partialFailure = true;
						userChoice = 1;
						DialogManager.getInstance().onStop(context);
						synchronized (lock) {
							lock.notifyAll();
						}
					}
				}), new ButtonInfo(R.string.btn_cancel, 0, false, new DismissListener() {
			@Override
			public void onDismiss(BaseDialog dialog) {
				userChoice = 3;
				DialogManager.getInstance().onStop(context);
				synchronized (lock) {
					lock.notifyAll();
				}
			}
		}), (DismissListener) null);
		DialogManager.getInstance().tryShow(dialog, context);
	}

	public void onSourceSelected(StringPair placeId) {
	}

	public void onPathChanged(String uri) {
	}

	public void onDestination(String destinationId) {
	}

	public void onStatusFlag(boolean connected) {
	}

	public void onFlagsChanged(boolean connected, boolean hddPresent, boolean eitPresent) {
	}

	/**
	 * Only warns when the cache database reports an update in progress; otherwise it does nothing.
	 */
	public void checkConnection() {
		CacheDataBaseManager _database = CacheDataBaseManager.getInstance(context);
		if (_database.isUpdating()) {
			showMessage(1, R.string.msg_database_updating);
		}
	}

	/**
	 * Action 0 means closing the dialog does nothing more.
	 */
	protected void showMessage(int title, int message) {
		showMessageWithAction(title, message, 0);
	}

	protected void showMessageWithAction(int title, int message, final int action) {
		BaseDialog _dialog = DialogFactory.createButtonDialog(context, title, message, new ButtonInfo(R.string.btn_close, 0,
				false, new DismissListener() {
					@Override
					public void onDismiss(BaseDialog _dialog) {
						DialogManager.getInstance().onStop(context);
						handleAction(action);
					}
				}));
		DialogManager.getInstance().tryShow(_dialog, context);
	}

	protected void showText(int icon, String message) {
		showTextWithAction(icon, message, 0);
	}

	/**
	 * Closes the current dialog before running the action, so with action 1 the status-bar
	 * operation ends after the user dismisses the summary.
	 */
	protected void showTextWithAction(int icon, String message, final int action) {
		BaseDialog _dialog = DialogFactory.createIconDialog(context, icon, message, new ButtonInfo(R.string.btn_close, 0,
				false, new DismissListener() {
					@Override
					public void onDismiss(BaseDialog _dialog) {
						DialogManager.getInstance().onStop(context);
						handleAction(action);
					}
				}));
		DialogManager.getInstance().tryShow(_dialog, context);
	}

	protected void showError(int messageId) {
		BaseDialog _dialog = DialogFactory.createOptionDialog(context, messageId, new ButtonInfo(R.string.btn_ok, 0,
				false, new DismissListener() {
					@Override
					public void onDismiss(BaseDialog _dialog) {
						DialogManager.getInstance().onStop(context);
					}
				}));
		DialogManager.getInstance().tryShow(_dialog, context);
	}

	protected void showNotice(String message) {
		BaseDialog _dialog = DialogFactory.createSingleButtonDialog(context, message, new ButtonInfo(R.string.btn_ok, 0,
				false, new DismissListener() {
					@Override
					public void onDismiss(BaseDialog _dialog) {
						DialogManager.getInstance().onStop(context);
					}
				}));
		DialogManager.getInstance().tryShow(_dialog, context);
	}

	/**
	 * Only action 1 has an effect; every other value is ignored.
	 */
	private void handleAction(int action) {
		switch (action) {
			case 1:
				stopTransfer();
				break;
			default:
				break;
		}
	}

	public void dismissDialog() {
		DialogManager.getInstance().onStop(context);
	}

	/**
	 * Progress dialog with two pages. Stop switches to the confirmation page, keep-transferring
	 * goes back to page 0 with the subtitle, and the confirming stop button cancels the task and
	 * shows the cancelled text.
	 */
	private void showPausedDialog(final int offset) {
		final ProgressDialog2 progressDialog = DialogFactory.createThreeButtonDialog(context, R.string.title_transferring_files,
				new ButtonInfo(R.string.btn_stop, 1, false, new DismissListener() {
					@Override
					public void onDismiss(BaseDialog dialog) {
						((ProgressDialog2) dialog).showPage(1, context.getString(R.string.msg_confirm_stop_transfer));
					}
				}), new ButtonInfo(R.string.btn_stop_transfer, 0, false, new DismissListener() {
					@Override
					public void onDismiss(BaseDialog dialog) {
						// The task is cancelled before finished is set, and the run counts as
						// finished whatever the task reports afterwards.
						transferTask.cancel();
						DialogManager.getInstance().onStop(context);
						finished = true;
						showTextWithAction(1, modeTexts.getButtonLabel(), 1);
					}
				}), new ButtonInfo(R.string.btn_keep_transferring, 1, false, new DismissListener() {
					@Override
					public void onDismiss(BaseDialog dialog) {
						((ProgressDialog2) dialog).showPage(0, modeTexts.getSubtitle());
					}
				}));
		progressDialog.showPage(0, modeTexts.getSubtitle());
		DialogManager.getInstance().tryShow(progressDialog, context);
	}

	/**
	 * Common start sequence: status-bar operation kind 3, per-run resets, copy wording, waiting
	 * dialog, then the task. The Integer list is unboxed into the int array the task takes.
	 */
	protected void startCopy(List<Integer> idList) {
		StatusbarManager.getInstance().startFileOperation(3);
		lastPercent = 0;
		partialFailure = false;
		modeTexts = new CopyModeTexts();
		BaseDialog _dialog = DialogFactory.createSimpleDialog(context, modeTexts.getTitle());
		DialogManager.getInstance().tryShow(_dialog, context);
		int[] ids = new int[idList.size()];
		for (int i = 0; i < idList.size(); ++i) {
			ids[i] = idList.get(i).intValue();
		}
		useFileSource = false;
		// Starting the task begins the callbacks into transferCallback.
		transferTask = new MediaCopyTask(ids, transferCallback);
		transferTask.start(context);
	}

	/**
	 * The record IDs are collected on a new thread. If nothing matches, getMessage runs with
	 * progressStarted false, which collectRecordIds just set, so the copy partial-failure text is
	 * shown and closing it calls stopTransfer.
	 */
	protected void startCopyRecords(final List<SearchCriterion> criteria) {
		StatusbarManager.getInstance().startFileOperation(3);
		lastPercent = 0;
		partialFailure = false;
		modeTexts = new CopyModeTexts();
		BaseDialog _dialog = DialogFactory.createSimpleDialog(context, modeTexts.getTitle());
		DialogManager.getInstance().tryShow(_dialog, context);
		useFileSource = false;
		Thread _thread = new Thread(new Runnable() {
			@Override
			public void run() {
				int[] ids = collectRecordIds(criteria);
				if (ids != null) {
					transferTask = new MediaCopyTask(ids, transferCallback);
					transferTask.start(context);
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							StatusbarManager.getInstance().stopFileOperation();
							DialogManager.getInstance().onStop(context);
							String _title = modeTexts.getMessage();
							showTextWithAction(1, _title, 1);
						}
					});
				}
			}
		});
		_thread.start();
	}

	/**
	 * Copies the given entries directly; no ID lookup is needed.
	 */
	protected void startCopyFiles(List<ContentEntry> entryList) {
		StatusbarManager.getInstance().startFileOperation(3);
		lastPercent = 0;
		partialFailure = false;
		modeTexts = new CopyModeTexts();
		BaseDialog _dialog = DialogFactory.createSimpleDialog(context, modeTexts.getTitle());
		DialogManager.getInstance().tryShow(_dialog, context);
		useFileSource = false;
		transferTask = new MediaCopyTask(entryList.toArray(new ContentEntry[0]), transferCallback);
		transferTask.start(context);
	}

	/**
	 * Status-bar kind 1 with move wording and a DirectoryTransferTask. A pair with a first element
	 * is passed as (first, second); otherwise second is treated as a local path and wrapped in a
	 * File entry.
	 */
	protected void startSendIds(List<Integer> idList, StringPair destPlace) {
		StatusbarManager.getInstance().startFileOperation(1);
		lastPercent = 0;
		partialFailure = false;
		modeTexts = new MoveModeTexts();
		BaseDialog _dialog = DialogFactory.createSimpleDialog(context, modeTexts.getTitle());
		DialogManager.getInstance().tryShow(_dialog, context);
		int[] ids = new int[idList.size()];
		for (int i = 0; i < idList.size(); ++i) {
			ids[i] = idList.get(i).intValue();
		}
		useFileSource = destPlace.hasFirst();
		if (destPlace.hasFirst()) {
			transferTask = new DirectoryTransferTask(ids, destPlace.getFirst(),
					destPlace.getSecond(), transferCallback);
			transferTask.start(context);
		} else {
			transferTask = new DirectoryTransferTask(ids, new ContentEntry(new File(destPlace.getSecond())),
					transferCallback);
			transferTask.start(context);
		}
	}

	/**
	 * Like startSendIds, but IDs come from the criteria on a new thread; useFileSource is set
	 * there, only when IDs were found.
	 */
	protected void startMoveRecords(final List<SearchCriterion> criteria, final StringPair destPlace) {
		StatusbarManager.getInstance().startFileOperation(1);
		lastPercent = 0;
		partialFailure = false;
		modeTexts = new MoveModeTexts();
		BaseDialog _dialog = DialogFactory.createSimpleDialog(context, modeTexts.getTitle());
		DialogManager.getInstance().tryShow(_dialog, context);
		Thread _thread = new Thread(new Runnable() {
			@Override
			public void run() {
				int[] ids = collectRecordIds(criteria);
				if (ids != null) {
					useFileSource = destPlace.hasFirst();
					if (destPlace.hasFirst()) {
						transferTask = new DirectoryTransferTask(ids, destPlace.getFirst(),
								destPlace.getSecond(), transferCallback);
					} else {
						transferTask = new DirectoryTransferTask(ids,
								new ContentEntry(new File(destPlace.getSecond())), transferCallback);
					}
					transferTask.start(context);
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							StatusbarManager.getInstance().stopFileOperation();
							DialogManager.getInstance().onStop(context);
							String _title = modeTexts.getMessage();
							showTextWithAction(1, _title, 1);
						}
					});
				}
			}
		});
		_thread.start();
	}

	/**
	 * Sources are resolved on a new thread because resolveSources may block on dialogs. A null
	 * result shows the cancelled label if resolveSources marked the run finished, otherwise the
	 * getMessage text. The two branches differ only in how the destination is built.
	 */
	protected void startSendFiles(final List<StringPair> uriList, final StringPair destPlace) {
		StatusbarManager.getInstance().startFileOperation(1);
		lastPercent = 0;
		partialFailure = false;
		modeTexts = new MoveModeTexts();
		BaseDialog _dialog = DialogFactory.createSimpleDialog(context, modeTexts.getTitle());
		DialogManager.getInstance().tryShow(_dialog, context);
		useFileSource = destPlace.hasFirst();
		if (destPlace.hasFirst()) {
			Thread _thread = new Thread(new Runnable() {
				@Override
				public void run() {
					ContentEntry[] entries = resolveSources(uriList);
					if (entries != null) {
						transferTask = new DirectoryTransferTask(entries, destPlace.getFirst(),
								destPlace.getSecond(), transferCallback);
						transferTask.start(context);
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								StatusbarManager.getInstance().stopFileOperation();
								DialogManager.getInstance().onStop(context);
								String _title = modeTexts.getButtonLabel();
								if (!finished) {
									_title = modeTexts.getMessage();
								}
								showTextWithAction(1, _title, 1);
							}
						});
					}
				}
			});
			_thread.start();
		} else {
			Thread _thread = new Thread(new Runnable() {
				@Override
				public void run() {
					ContentEntry[] entries = resolveSources(uriList);
					if (entries != null) {
						transferTask = new DirectoryTransferTask(entries, new ContentEntry(new File(
								destPlace.getSecond())), transferCallback);
						transferTask.start(context);
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								StatusbarManager.getInstance().stopFileOperation();
								DialogManager.getInstance().onStop(context);
								String _title = modeTexts.getButtonLabel();
								if (!finished) {
									_title = modeTexts.getMessage();
								}
								showTextWithAction(1, _title, 1);
							}
						});
					}
				}
			});
			_thread.start();
		}
	}

	/**
	 * Status-bar kind 2 with send wording and a QueueTransfer; the destination choice follows the
	 * same rule as startSendIds.
	 */
	protected void startMoveIds(List<Integer> idList, StringPair destPlace) {
		StatusbarManager.getInstance().startFileOperation(2);
		lastPercent = 0;
		partialFailure = false;
		modeTexts = new SendModeTexts();
		BaseDialog _dialog = DialogFactory.createSimpleDialog(context, modeTexts.getTitle());
		DialogManager.getInstance().tryShow(_dialog, context);
		int[] ids = new int[idList.size()];
		for (int i = 0; i < idList.size(); ++i) {
			ids[i] = idList.get(i).intValue();
		}
		useFileSource = destPlace.hasFirst();
		if (destPlace.hasFirst()) {
			transferTask = new QueueTransfer(ids, destPlace.getFirst(),
					destPlace.getSecond(), transferCallback);
			transferTask.start(context);
		} else {
			transferTask = new QueueTransfer(ids, new ContentEntry(new File(destPlace.getSecond())),
					transferCallback);
			transferTask.start(context);
		}
	}

	/**
	 * Queue counterpart of startMoveRecords: IDs are collected on a new thread, and an empty match
	 * shows the getMessage text.
	 */
	protected void startQueueMoveRecords(final List<SearchCriterion> criteria, final StringPair destPlace) {
		StatusbarManager.getInstance().startFileOperation(2);
		lastPercent = 0;
		partialFailure = false;
		modeTexts = new SendModeTexts();
		BaseDialog _dialog = DialogFactory.createSimpleDialog(context, modeTexts.getTitle());
		DialogManager.getInstance().tryShow(_dialog, context);
		Thread _thread = new Thread(new Runnable() {
			@Override
			public void run() {
				int[] ids = collectRecordIds(criteria);
				if (ids != null) {
					useFileSource = destPlace.hasFirst();
					if (destPlace.hasFirst()) {
						transferTask = new QueueTransfer(ids, destPlace.getFirst(),
								destPlace.getSecond(), transferCallback);
					} else {
						transferTask = new QueueTransfer(ids,
								new ContentEntry(new File(destPlace.getSecond())), transferCallback);
					}
					transferTask.start(context);
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							StatusbarManager.getInstance().stopFileOperation();
							DialogManager.getInstance().onStop(context);
							String _title = modeTexts.getMessage();
							showTextWithAction(1, _title, 1);
						}
					});
				}
			}
		});
		_thread.start();
	}

	/**
	 * Queue counterpart of startSendFiles, with the same cancelled-or-message choice when no
	 * sources resolve.
	 */
	protected void startMoveFiles(final List<StringPair> uriList, final StringPair destPlace) {
		StatusbarManager.getInstance().startFileOperation(2);
		lastPercent = 0;
		partialFailure = false;
		modeTexts = new SendModeTexts();
		BaseDialog _dialog = DialogFactory.createSimpleDialog(context, modeTexts.getTitle());
		DialogManager.getInstance().tryShow(_dialog, context);
		useFileSource = destPlace.hasFirst();
		if (destPlace.hasFirst()) {
			Thread _thread = new Thread(new Runnable() {
				@Override
				public void run() {
					ContentEntry[] entries = resolveSources(uriList);
					if (entries != null) {
						transferTask = new QueueTransfer(entries, destPlace.getFirst(),
								destPlace.getSecond(), transferCallback);
						transferTask.start(context);
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								StatusbarManager.getInstance().stopFileOperation();
								DialogManager.getInstance().onStop(context);
								String _title = modeTexts.getButtonLabel();
								if (!finished) {
									_title = modeTexts.getMessage();
								}
								showTextWithAction(1, _title, 1);
							}
						});
					}
				}
			});
			_thread.start();
		} else {
			Thread _thread = new Thread(new Runnable() {
				@Override
				public void run() {
					ContentEntry[] entries = resolveSources(uriList);
					if (entries != null) {
						transferTask = new QueueTransfer(entries, new ContentEntry(new File(
								destPlace.getSecond())), transferCallback);
						transferTask.start(context);
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								StatusbarManager.getInstance().stopFileOperation();
								DialogManager.getInstance().onStop(context);
								String _title = modeTexts.getButtonLabel();
								if (!finished) {
									_title = modeTexts.getMessage();
								}
								showTextWithAction(1, _title, 1);
							}
						});
					}
				}
			});
			_thread.start();
		}
	}

	/**
	 * Nothing is deleted until the user confirms. Yes starts status-bar kind 4 and a
	 * BatchDeleteTask reporting to secondaryCallback, then shows the waiting dialog; No only
	 * closes the confirmation.
	 */
	protected void startDeleteIds(final List<Integer> idList) {
		lastPercent = 0;
		partialFailure = false;
		modeTexts = new ListModeTexts();
		BaseDialog _dialog = DialogFactory.createConfirmDialog(context, R.string.msg_confirm_delete_items,
				new ButtonInfo(R.string.btn_yes, 0, false, new DismissListener() {
					@Override
					public void onDismiss(BaseDialog dialog) {
						StatusbarManager.getInstance().startFileOperation(4);
						DialogManager.getInstance().onStop(context);
						int[] ids = new int[idList.size()];
						for (int i = 0; i < idList.size(); ++i) {
							ids[i] = idList.get(i);
						}
						transferTask = new BatchDeleteTask(ids, secondaryCallback);
						transferTask.start(context);
						BaseDialog _dialog = DialogFactory.createSimpleDialog(context, modeTexts.getTitle());
						DialogManager.getInstance().tryShow(_dialog, context);
					}
				}), new ButtonInfo(R.string.btn_no, 1, true, new DismissListener() {
					@Override
					public void onDismiss(BaseDialog dialog) {
						DialogManager.getInstance().onStop(context);
					}
				}));
		DialogManager.getInstance().tryShow(_dialog, context);
	}

	/**
	 * The confirmation names a category taken from the first criterion's kind, for example kind 3
	 * gives the genres word. Unknown kinds and an empty list give an empty string, and an unknown
	 * kind is also logged.
	 */
	protected void startDeleteRecords(final List<SearchCriterion> criteria) {
		lastPercent = 0;
		partialFailure = false;
		modeTexts = new ListModeTexts();
		String _category;
		if (!criteria.isEmpty()) {
			switch (criteria.get(0).getKind()) {
				case 1:
					_category = context.getString(R.string.group_albums);
					break;
				case 2:
					_category = context.getString(R.string.group_artists);
					break;
				case 3:
					_category = context.getString(R.string.group_genres);
					break;
				case 4:
					_category = context.getString(R.string.group_devices);
					break;
				case 5:
					_category = context.getString(R.string.group_years);
					break;
				case 6:
					_category = context.getString(R.string.group_file_types);
					break;
				case 7:
					_category = context.getString(R.string.group_folders);
					break;
				default:
					_category = "";
					Logger.logVoid();
					break;
			}
		} else {
			_category = "";
		}
		String _text = String.format(context.getString(R.string.fmt_confirm_delete_category), _category);
		BaseDialog _dialog = DialogFactory.createLabelTwoButtonDialog(context, _text,
				new ButtonInfo(R.string.btn_yes, 0, false, new DismissListener() {
					@Override
					public void onDismiss(BaseDialog dialog) {
						StatusbarManager.getInstance().startFileOperation(4);
						DialogManager.getInstance().onStop(context);
						BaseDialog _dialog = DialogFactory.createSimpleDialog(context, modeTexts.getTitle());
						DialogManager.getInstance().tryShow(_dialog, context);
						// The ID lookup runs on a new thread after confirmation; an empty match
						// shows the delete getMessage text with action 1.
						new Thread(new Runnable() {
							@Override
							public void run() {
								int[] ids = collectRecordIds(criteria);
								if (ids != null) {
									transferTask = new BatchDeleteTask(ids, secondaryCallback);
									transferTask.start(context);
								} else {
									handler.post(new Runnable() {
										@Override
										public void run() {
											StatusbarManager.getInstance().stopFileOperation();
											DialogManager.getInstance().onStop(context);
											String _title = modeTexts.getMessage();
											showTextWithAction(1, _title, 1);
										}
									});
								}
							}
						}).start();
					}
				}), new ButtonInfo(R.string.btn_no, 1, true, new DismissListener() {
					@Override
					public void onDismiss(BaseDialog dialog) {
						DialogManager.getInstance().onStop(context);
					}
				}));
		DialogManager.getInstance().tryShow(_dialog, context);
	}

	/**
	 * Deletes the given entries after the same yes/no confirmation as startDeleteIds.
	 */
	protected void startDeleteFiles(final List<ContentEntry> entryList) {
		lastPercent = 0;
		partialFailure = false;
		modeTexts = new ListModeTexts();
		BaseDialog _dialog = DialogFactory.createConfirmDialog(context, R.string.msg_confirm_delete_items,
				new ButtonInfo(R.string.btn_yes, 0, false, new DismissListener() {
					@Override
					public void onDismiss(BaseDialog dialog) {
						StatusbarManager.getInstance().startFileOperation(4);
						DialogManager.getInstance().onStop(context);
						transferTask = new BatchDeleteTask(entryList.toArray(new ContentEntry[0]), secondaryCallback);
						transferTask.start(context);
						BaseDialog _dialog = DialogFactory.createSimpleDialog(context, modeTexts.getTitle());
						DialogManager.getInstance().tryShow(_dialog, context);
					}
				}), new ButtonInfo(R.string.btn_no, 1, true, new DismissListener() {
					@Override
					public void onDismiss(BaseDialog dialog) {
						DialogManager.getInstance().onStop(context);
					}
				}));
		DialogManager.getInstance().tryShow(_dialog, context);
	}

	public void setListener(NasneAccessListener listener) {
		this.listener = listener;
	}

	/**
	 * Releases a thread blocked in transferCallback.onStatus as if the user had cancelled (3).
	 * Waits in secondaryCallback and resolveSources use their own locks and are not released.
	 */
	public void wakeWaiter() {
		synchronized (waitLock) {
			userChoice = 3;
			waitLock.notifyAll();
		}
	}

	// 検索条件に一致する録画のIDリストを作る
	private int[] collectRecordIds(List<SearchCriterion> criteria) {
		// Cleared here so that an empty result leads getMessage to the generic partial-failure
		// wording and the handlers do not treat the run as finished.
		progressStarted = false;
		finished = false;
		ArrayList<Integer> idArray = new ArrayList<Integer>();
		ContentQuery query = new ContentQuery();
		query.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
		// Pages of at most 1000 rows. Only the ID column is selected; column and limit stay the
		// same for every criterion.
		query.setLimit(1000);
		List<Integer> currIdList = new ArrayList<Integer>();
		for (SearchCriterion criterion : criteria) {
			// Each criterion starts from an empty WHERE clause and then gets the audio media-type
			// filter.
			query.clearWhere();
			criterion.applyTo(query);
			query.addMediaTypeFilter(ContentQuery.MEDIA_TYPE_AUDIO);

			// The offset advances by the rows returned until a page is empty. For example, 2300
			// matches give pages of 1000, 1000 and 300, and the query at offset 2300 ends the
			// loop.
			int n = 0;
			do {
				idArray.clear();
				query.setOffset(n);
				MediaRepository.getInstance().fillIds(idArray, query);
				if (!idArray.isEmpty()) {
					currIdList.addAll(idArray);
					n += idArray.size();
				}
			} while (!idArray.isEmpty());
		}
		// IDs from all criteria are appended in order, with duplicates kept; null rather than an
		// empty array means no match.
		int[] ids = null;
		if (!currIdList.isEmpty()) {
			ids = new int[currIdList.size()];
			for (int i = 0; i < currIdList.size(); ++i) {
				ids[i] = currIdList.get(i).intValue();
			}
		}
		return ids;
	}

	private ContentEntry[] resolveSources(final List<StringPair> uriList) {
		// The first pair decides the mode for the whole list, so the list must not be empty,
		// because get(0) throws on an empty list. A pair with a first element is looked up on a
		// remote device; otherwise second is used as a local file path.
		progressStarted = false;
		finished = false;
		ContentEntry[] entries = null;
		if (uriList.get(0).hasFirst()) {
			List<ContentEntry> entryList = new ArrayList<ContentEntry>();
			for (int i = 0; i < uriList.size(); ++i) {
				final Object lock = new Object();
				String file = uriList.get(i).getSecond();
				String message = "";
				boolean showDialog = false;
				try {
					// Every item uses the device named by the first pair. If that device is not in
					// the cache, null is returned and any entries already built are dropped.
					RemoteDevice device = RemoteDeviceCache.getInstance().getDeviceObject(uriList.get(0).getFirst());
					if (device == null) {
						return entries;
					} else {
						RemoteFile srcLink = device.getEntry(file);
						entryList.add(new ContentEntry(device, srcLink));
					}
				} catch (FileNotFoundException e) {
					Logger.logException(e);
					showDialog = true;
					currentPath = UiUtility.expandSharePath(uriList.get(i).getFirst(), file);
					String _prefix = context.getString(R.string.path_ellipsis);
					int _charLimit = context.getResources().getInteger(R.integer.path_display_max_chars);
					String _entry = UiUtility.shortenWithPrefix(currentPath, _prefix, _charLimit);
					message = String.format(context.getString(R.string.fmt_list_failed), _entry);
				} catch (TelepathyException2 e) {
					Logger.logException(e);
					showDialog = true;
					currentPath = UiUtility.expandSharePath(uriList.get(i).getFirst(), file);
					String _prefix = context.getString(R.string.path_ellipsis);
					int _charLimit = context.getResources().getInteger(R.integer.path_display_max_chars);
					String _entry = UiUtility.shortenWithPrefix(currentPath, _prefix, _charLimit);
					message = String.format(context.getString(R.string.fmt_access_failed), _entry);
					// Error code 501 stores -2, which switches the dialog to close-only with the
					// device-lost message. resultCode is not reset, so later failures in this loop
					// also get the close-only dialog.
					if (e.getErrorCode() == 501) {
						resultCode = -2;
						message = context.getString(R.string.msg_device_lost);
					}
				} catch (IllegalStateException e) {
					Logger.logException(e);
					showDialog = true;
					currentPath = UiUtility.expandSharePath(uriList.get(i).getFirst(), file);
					// This message uses the full path, not the shortened one used by the other two
					// cases.
					message = String.format(context.getString(R.string.fmt_access_failed), currentPath);
				}
				if (showDialog) {
					final String capturedMessage = message;
					handler.post(new Runnable() {
						@Override
						public void run() {
							DialogManager.getInstance().onStop(context);
							if (resultCode == -2) {
								showSimpleDialog(lock, 1, capturedMessage, 3);
							} else {
								showErrorDialog(lock, capturedMessage);
							}
						}
					});
					// ダイアログでの操作を待つ
					synchronized (lock) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							Logger.logException(e);
						}
					}
					// Retry (2) steps the index back so the same item is tried again. Cancel or
					// close (3) marks the run finished and returns null. Skip (1) moves on without
					// the item.
					if (userChoice == 2) {
						--i;
					} else if (userChoice == 3) {
						finished = true;
						return entries;
					}
					// 進捗ダイアログを再表示
					handler.post(new Runnable() {
						@Override
						public void run() {
							BaseDialog dialog = DialogFactory.createSimpleDialog(context, modeTexts.getTitle());
							DialogManager.getInstance().tryShow(dialog, context);
						}
					});
				}
			}
			// If every item was skipped, null is returned so the caller shows its failure text.
			if (!entryList.isEmpty()) {
				entries = entryList.toArray(new ContentEntry[0]);
			}
		} else {
			List<ContentEntry> entryList = new ArrayList<ContentEntry>();
			for (int i = 0; i < uriList.size(); ++i) {
				entryList.add(new ContentEntry(new File(uriList.get(i).getSecond())));
			}
			entries = entryList.toArray(new ContentEntry[0]);
		}
		return entries;
	}

	/**
	 * Sets running, drops the listener and cancels all pending image loads.
	 */
	public void releaseSession() {
		running = true;
		listener = null;
		ImageLoader.getInstance().cancelAll();
	}

	public void releaseTransfer() {
	}

	/**
	 * Wording for one kind of operation: the waiting-dialog title, the progress page subtitle, the
	 * end summary, the cancelled text and the error text for the current resultCode and
	 * currentPath.
	 */
	private interface ModeTexts {
		String getTitle();

		String getSubtitle();

		String getStatus();

		String getButtonLabel();

		String getMessage();
	}

	/**
	 * Delete wording, used with secondaryCallback.
	 */
	private class ListModeTexts implements ModeTexts {
		@Override
		public String getTitle() {
			return context.getString(R.string.msg_deleting);
		}

		@Override
		public String getSubtitle() {
			return context.getString(R.string.title_deleting_items);
		}

		/**
		 * Three outcomes: no failure gives complete; a failure plus an end report gives stopped
		 * partway; a failure without one gives partial failure.
		 */
		@Override
		public String getStatus() {
			if (partialFailure) {
				if (stopRequested) {
					return context.getString(R.string.msg_delete_stopped_partial);
				} else {
					return context.getString(R.string.msg_delete_partial_failure);
				}
			} else {
				return context.getString(R.string.msg_delete_complete);
			}
		}

		@Override
		public String getButtonLabel() {
			return context.getString(R.string.msg_delete_cancelled);
		}

		/**
		 * Checks run in order: -2 first, then before progress began, then the specific codes, then
		 * an empty path. For example, -11 after onTotal gives the file-not-found text, and a code
		 * of -5 with path "x" gives the formatted failure naming "x".
		 */
		@Override
		public String getMessage() {
			String _text;
			if (resultCode == -2) {
				_text = context.getString(R.string.msg_device_lost);
			} else if (!progressStarted) {
				_text = context.getString(R.string.msg_delete_partial_failure);
			} else if (resultCode == -11) {
				_text = context.getString(R.string.msg_delete_file_not_found);
			} else if (resultCode == -20) {
				_text = context.getString(R.string.msg_delete_device_error);
			} else if (currentPath.isEmpty()) {
				_text = context.getString(R.string.msg_delete_partial_failure);
			} else {
				String _prefix = context.getString(R.string.path_ellipsis);
				int _charLimit = context.getResources().getInteger(R.integer.path_display_max_chars);
				String _entry = UiUtility.shortenWithPrefix(currentPath, _prefix, _charLimit);
				_text = String.format(context.getString(R.string.fmt_delete_failed), _entry);
			}
			return _text;
		}
	}

	/**
	 * Wording for the queue transfers started by startMoveIds, startQueueMoveRecords and
	 * startMoveFiles.
	 */
	private class SendModeTexts implements ModeTexts {
		@Override
		public String getTitle() {
			return context.getString(R.string.msg_connecting);
		}

		@Override
		public String getSubtitle() {
			return context.getString(R.string.title_sending_files);
		}

		@Override
		public String getStatus() {
			if (partialFailure) {
				if (stopRequested) {
					return context.getString(R.string.msg_send_stopped_partial);
				} else {
					return context.getString(R.string.msg_send_partial_failure);
				}
			} else {
				return context.getString(R.string.msg_send_complete);
			}
		}

		@Override
		public String getButtonLabel() {
			return context.getString(R.string.msg_send_cancelled);
		}

		@Override
		public String getMessage() {
			String _text;
			if (resultCode == -2) {
				_text = context.getString(R.string.msg_device_lost);
			} else if (!progressStarted) {
				_text = context.getString(R.string.msg_send_partial_failure);
			} else if (resultCode == -11) {
				_text = context.getString(R.string.msg_send_file_not_found);
			} else if (resultCode == -13) {
				_text = context.getString(R.string.msg_send_write_error);
			} else if (resultCode == -20) {
				_text = context.getString(R.string.msg_send_device_error);
			} else if (resultCode == -14) {
				_text = context.getString(R.string.msg_send_partial_failure);
			} else if (resultCode == -3) {
				_text = context.getString(R.string.msg_send_not_started);
			} else {
				String _prefix = context.getString(R.string.path_ellipsis);
				int _charLimit = context.getResources().getInteger(R.integer.path_display_max_chars);
				String _entry = UiUtility.shortenWithPrefix(currentPath, _prefix, _charLimit);
				_text = String.format(context.getString(R.string.fmt_send_failed), _entry);
			}
			return _text;
		}
	}

	/**
	 * Wording for the three copy start methods, which use status-bar kind 3.
	 */
	private class CopyModeTexts implements ModeTexts {
		@Override
		public String getTitle() {
			return context.getString(R.string.msg_copying);
		}

		@Override
		public String getSubtitle() {
			return context.getString(R.string.title_copying_files);
		}

		@Override
		public String getStatus() {
			if (partialFailure) {
				if (stopRequested) {
					return context.getString(R.string.msg_copy_stopped_partial);
				} else {
					return context.getString(R.string.msg_copy_partial_failure);
				}
			} else {
				return context.getString(R.string.msg_copy_complete);
			}
		}

		@Override
		public String getButtonLabel() {
			return context.getString(R.string.msg_copy_cancelled);
		}

		@Override
		public String getMessage() {
			String _text;
			if (resultCode == -2) {
				_text = context.getString(R.string.msg_device_lost);
			} else if (!progressStarted) {
				_text = context.getString(R.string.msg_copy_partial_failure);
			} else if (resultCode == -11) {
				_text = context.getString(R.string.msg_copy_file_not_found);
			} else if (resultCode == -13) {
				_text = context.getString(R.string.msg_copy_write_error);
			} else if (resultCode == -20) {
				_text = context.getString(R.string.msg_copy_device_error);
			} else if (resultCode == -14) {
				_text = context.getString(R.string.msg_copy_partial_failure);
			} else if (currentPath.isEmpty()) {
				_text = context.getString(R.string.msg_copy_partial_failure);
			} else {
				String _prefix = context.getString(R.string.path_ellipsis);
				int _charLimit = context.getResources().getInteger(R.integer.path_display_max_chars);
				String _entry = UiUtility.shortenWithPrefix(currentPath, _prefix, _charLimit);
				_text = String.format(context.getString(R.string.fmt_copy_failed), _entry);
			}
			return _text;
		}
	}

	/**
	 * Wording for the directory transfers started by startSendIds, startMoveRecords and
	 * startSendFiles.
	 */
	private class MoveModeTexts implements ModeTexts {
		@Override
		public String getTitle() {
			return context.getString(R.string.msg_moving);
		}

		@Override
		public String getSubtitle() {
			return context.getString(R.string.title_transferring_files);
		}

		@Override
		public String getStatus() {
			if (partialFailure) {
				if (stopRequested) {
					return context.getString(R.string.msg_move_stopped_partial);
				} else {
					return context.getString(R.string.msg_move_partial_failure);
				}
			} else {
				return context.getString(R.string.msg_move_complete);
			}
		}

		@Override
		public String getButtonLabel() {
			return context.getString(R.string.msg_move_cancelled);
		}

		@Override
		public String getMessage() {
			String _text;
			if (resultCode == -2) {
				_text = context.getString(R.string.msg_device_lost);
			} else if (!progressStarted) {
				_text = context.getString(R.string.msg_move_partial_failure);
			} else if (resultCode == -11) {
				_text = context.getString(R.string.msg_move_file_not_found);
			} else if (resultCode == -13) {
				_text = context.getString(R.string.msg_move_write_error);
			} else if (resultCode == -20) {
				_text = context.getString(R.string.msg_move_device_error);
			} else if (resultCode == -14) {
				_text = context.getString(R.string.msg_move_partial_failure);
			} else if (resultCode == -3) {
				_text = context.getString(R.string.msg_move_not_started);
			} else {
				String _prefix = context.getString(R.string.path_ellipsis);
				int _charLimit = context.getResources().getInteger(R.integer.path_display_max_chars);
				String _entry = UiUtility.shortenWithPrefix(currentPath, _prefix, _charLimit);
				_text = String.format(context.getString(R.string.fmt_move_failed), _entry);
			}
			return _text;
		}
	}

}
