/*
 * Shows details and actions for either one TV item or a group of items. onCreate sets the layout
 * and size, initContent adds a remote or local button panel for a single item with every button
 * disabled, and loadInfo builds the info text and icons on a worker thread, then posts them to the
 * main thread and enables the buttons. Play, record, lock and delete run on worker tasks behind a
 * wait dialog; when a task needs a user decision it posts a dialog through a main-thread Handler
 * and blocks on a lock object until a button's dismiss listener notifies it. Outcomes go to
 * InformationDialogListener.
 */
package com.ralverio.nasneaccess.tv;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.CompatUtils;
import com.ralverio.nasneaccess.common.DigitalContentCache;
import com.ralverio.nasneaccess.common.ErrorCodeException;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.NcbWebApiAccessor;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ThumbnailCache;
import com.ralverio.nasneaccess.common.image.ThumbnailLoader;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.BaseDialog.DismissListener;
import com.ralverio.nasneaccess.common.ui.DialogFactory;
import com.ralverio.nasneaccess.common.ui.DialogFactory.ButtonInfo;
import com.ralverio.nasneaccess.common.ui.DialogManager;
import com.ralverio.nasneaccess.common.ui.MessageStore;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.guide.ChannelService;
import com.ralverio.nasneaccess.guide.RecordedProgram;
import com.ralverio.nasneaccess.preferences.SettingsStore;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;

import java.util.ArrayList;
import java.util.List;

public class NcbTvInformationDialog extends Dialog {
	/**
	 * Package-private, like listener and recording, because RecordConfirmListener,
	 * RecordResultListener and ShowResultRunnable read these three through their owner reference.
	 */
	Context context = null;
	InformationDialogListener listener = null;
	/**
	 * Only the group constructor sets this and only the item constructor sets recording;
	 * initContent and loadInfo choose single-item or group mode by testing recording for null.
	 */
	private TvItemGroup recordingGroup = null;
	TvItem recording = null;

	/**
	 * Each layout inflates only some of these buttons, so the ones it lacks stay null;
	 * setButtonsEnabled checks every one before use.
	 */
	private TextView playButton = null;
	private TextView recordButton = null;
	private TextView playFromHeadButton = null;
	private TextView lockButton = null;
	private TextView deleteButton = null;

	/**
	 * Cleared by loadInfo for remote items that are downloadable or have quality 2;
	 * setButtonsEnabled applies it only when enabling, so a disable call still turns the button
	 * off.
	 */
	private boolean playFromHeadEnabled = true;
	/**
	 * Set by loadInfo only for local single items; setButtonsEnabled applies it whatever its
	 * argument, so the delete button stays off until loadInfo has run for a local item.
	 */
	private boolean deleteEnabled = false;

	/**
	 * Taken from isAvailableToWatch in createContentView; on the remote panel it picks the
	 * delete-or-record look of the record button and makes onRecordClicked confirm first instead
	 * of registering at once.
	 */
	private boolean recorded = false;
	/**
	 * Taken from isRecordingFlag in createContentView; it picks the lock or unlock look of the
	 * lock button and makes toggleLock ask before unlocking.
	 */
	private boolean locked = false;

	/**
	 * onPlaybackRequested and onPlaybackStarted are called from the worker thread started in
	 * playRecording, not from the main thread, so implementations that touch views must hand that
	 * work to the main thread.
	 */
	public interface InformationDialogListener {
		public void onPlaybackRequested(TvItem recording);
		public void onPlaybackStarted(TvItem recording, boolean shouldRegister);
		public void onPlayFinished();
		public void onRecordingDone();
		public void onRecordingBlocked(TvItem recording);
		public void onRecordingRecorded(TvItem recording);
		public void onRecordingDeleted(TvItem recording);
		public void onRecordingLockChanged(TvItem recording, boolean locked);
		public void onCloseRequested();
	}

	public NcbTvInformationDialog(Context context, TvItem recording,
			InformationDialogListener listener) {
		super(context, R.style.DialogCommonTheme);

		this.context = context;
		this.recording = recording;
		this.listener = listener;
	}

	public NcbTvInformationDialog(Context context, TvItemGroup recordingGroup,
			InformationDialogListener listener) {
		super(context, R.style.DialogCommonTheme);

		this.context = context;
		this.recordingGroup = recordingGroup;
		this.listener = listener;
	}

	/**
	 * Turns an ErrorCodeException code into a localized message; codes outside the listed groups
	 * fall to error_unknown, so for example 882 gives error_credentials while 500 gives
	 * error_unknown.
	 */
	private String getErrorMessage(int error) {
		int id = R.string.error_unknown;

		switch (error) {
		case 301:
		case 884:
			id = R.string.error_timeout;
			break;
		case 302:
		case 304:
		case 309:
		case 880:
		case 881:
		case 882:
			id = R.string.error_credentials;
			break;
		case 303:
		case 883:
			id = R.string.error_unknown_destination_id;
			break;
		}

		return context.getString(id);
	}

	/**
	 * Only single-item mode gets a button panel; in group mode the content frame and the progress
	 * bar image are hidden, leaving the title and text that loadInfo fills in later.
	 */
	private void initContent() {
		FrameLayout content = (FrameLayout) findViewById(R.id.ncb_information_content);

		if (recording != null) {
			View view = createContentView();
			content.addView(view);
		} else {
			content.setVisibility(View.GONE);
			((ImageView) findViewById(R.id.progress_bar)).setVisibility(View.GONE);
		}
	}

	void showMessage(int type, int resId) {
		showMessage(type, context.getString(resId));
	}

	/**
	 * Replaces the current dialog with an icon dialog of the given type; its OK button only calls
	 * DialogManager.onStop, so this information dialog is not reopened afterwards. Package-private
	 * because ShowResultRunnable calls it.
	 */
	void showMessage(int type, String message) {
		DialogManager.getInstance().onStop(context);

		BaseDialog dialog = DialogFactory.createIconDialog(context, 1, message,
				new ButtonInfo(R.string.button_ok, 0, false, new DismissListener() {
			@Override
			public void onDismiss(BaseDialog dialog) {
				DialogManager.getInstance().onStop(context);
			}
		}));
		DialogManager.getInstance().tryShow(dialog, context);
	}

	/**
	 * Sizes the dialog only on large devices; elsewhere the window keeps the theme's layout.
	 * Percentages come from integer resources and integer division truncates. In landscape the
	 * width is taken from the window height and the height from the window width, and if that
	 * height leaves less than 25 dp below it the height2 percentage is used instead.
	 */
	private void adjustLayoutSize(Context context) {
		// Adjust layout widht and height parameter.
		boolean isLarge = context.getResources().getBoolean(R.bool.isLargeDevice);

		if (isLarge) {
			getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			// Adjust the root view's width and height.
			View root = findViewById(R.id.ncb_container);
			if (root != null) {
				if (UiUtility.getWindowWidth() < UiUtility.getWindowHeight()) {
					root.getLayoutParams().width = (UiUtility.getWindowWidth() * context.getResources().getInteger(R.integer.dialog_ncb_width_px)) / 100;
					root.getLayoutParams().height = (UiUtility.getWindowHeight() * context.getResources().getInteger(R.integer.dialog_ncb_height_px)) / 100;
				} else {
					root.getLayoutParams().width = (UiUtility.getWindowHeight() * context.getResources().getInteger(R.integer.dialog_ncb_width_px)) / 100;
					root.getLayoutParams().height = (UiUtility.getWindowWidth() * context.getResources().getInteger(R.integer.dialog_ncb_height_px)) / 100;

					float density = context.getResources().getDisplayMetrics().density;
					// The 25 dp margin in pixels, rounded up: at density 2.0 it is ceil(50.0) =
					// 50, so on a 1920x1080 landscape window any computed height above 1030 px is
					// replaced.
					final int offset = (int)Math.ceil(25f * density);
					if (root.getLayoutParams().height > UiUtility.getWindowHeight() - offset) {
						root.getLayoutParams().height = (UiUtility.getWindowHeight() * context.getResources().getInteger(R.integer.dialog_ncb_height2_px)) / 100;
					}
				}
			}
		}
	}

	/**
	 * Checks run in a fixed order and the first failing one wins: downloadable items are refused,
	 * then billing must be enabled, supported and purchased; an unpurchased item only goes to
	 * onRecordingBlocked. head reaches the player as the play_from_head extra.
	 */
	private void playRecording(boolean head) {
		if (recording.isDownloadable()) {
			showMessage(1, MessageStore.getInstance().getMessage("error_inhibit"));
		} else if (!TvBillingCache.getInstance().isEnabled()) {
			showMessage(1, R.string.purchase_state_not_available);
		} else if (!TvBillingCache.getInstance().isSupported()) {
			showMessage(1, R.string.purchase_not_supported);
		} else if (!TvBillingCache.getInstance().isPurchased()) {
			if (listener != null) {
				listener.onRecordingBlocked(recording);
			}
		} else {
			// The Intent carries only the play_from_head flag, so the item must be stored in
			// DigitalContentCache before the activity starts.
			DigitalContentCache.getInstance().setCurrentItem(recording.getItem());

			Intent intent = new Intent(context, NcbTvPlayActivity.class);
			intent.putExtra("play_from_head", head);
			context.startActivity(intent);

			// For protected items a worker thread notifies onPlaybackRequested, clears the item's
			// new flag on its device, then reports the outcome through onPlaybackStarted.
			if (recording.isProtectedFlag()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onPlaybackRequested(recording);
						}

						String deviceId = recording.getChannelId();
						RemoteDevice device = RemoteDeviceCache.getInstance().getDeviceObject(deviceId);
						NcbWebApiAccessor ncb = new NcbWebApiAccessor(device);
						String title = recording.getPath();

						boolean hasNew = false;
						int error = 0;

						try {
							hasNew = ncb.setRecordedTitleNewFlag(title, false);
						} catch (ErrorCodeException ex) {
							Logger.logException(ex);
							error = ex.getErrorCode();
						}

						// shouldRegister becomes !hasNew: it is true when the call threw (hasNew
						// stays false) or returned false, and false only when the call returned
						// true with no error.
						if (hasNew) {
							hasNew = error == 0;
						}

						if (listener != null) {
							listener.onPlaybackStarted(recording, !hasNew);
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Inflates the remote panel (play, record) or the local panel (play from head, lock, record,
	 * delete) for the single item, sets each button's look from the item's flags, and wires clicks
	 * that act only when UiUtility.shouldRefresh() returns true. Every button is left disabled
	 * until loadInfo enables them.
	 */
	private View createContentView() {
		Logger.logObject(recording);

		View view = null;
		UiUtility.extendRefreshDeadline();
		
		if (recording.isRemote()) {
			view = getLayoutInflater().inflate(R.layout.ncb_information_remote_content, null);
			playButton = (TextView) view.findViewById(R.id.ncb_information_remote_play);
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(UiUtility.shouldRefresh()) {
						play();
					}					
				}
			});


			recordButton = (TextView) view.findViewById(R.id.ncb_information_remote_record);

			recorded = recording.isAvailableToWatch();

			Drawable draw;
			int id;
			if (recorded) {
				draw = CompatUtils.getDrawable(context, R.drawable.common_info_button_deletedb_back);
				id = R.string.ncb_info_delete;
			} else {
				draw = CompatUtils.getDrawable(context, R.drawable.common_info_button_record_back);
				id = R.string.ncb_info_record;
			}
			// setCompoundDrawables does not size the drawable, so the replacement copies the
			// bounds of the layout's top drawable; the layout must define one or this index yields
			// null.
			draw.setBounds(recordButton.getCompoundDrawables()[1].getBounds());
			recordButton.setCompoundDrawables(null, draw, null, null);
			recordButton.setText(id);
			recordButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(UiUtility.shouldRefresh()) {
						onRecordClicked();
					}					
				}
			});			
		} else {
			view = getLayoutInflater().inflate(R.layout.ncb_information_content, null);

			playFromHeadButton = (TextView) view.findViewById(R.id.ncb_information_play_from_head);
			playFromHeadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(UiUtility.shouldRefresh()) {
						playFromHead();
					}					
				}
			});

			lockButton = (TextView) view.findViewById(R.id.ncb_information_lock);

			locked = recording.isRecordingFlag(); 
			Drawable draw;
			int id;
			if (locked) {
				draw = CompatUtils.getDrawable(context, R.drawable.common_info_button_unlock_back);
				id = R.string.ncb_info_unlock;
			} else {
				draw = CompatUtils.getDrawable(context, R.drawable.common_info_button_lock_back);
				id = R.string.ncb_info_lock;
			}
			// Same bounds copy as on the remote record button, so the lock and unlock images match
			// the size the layout gave the original.
			draw.setBounds(lockButton.getCompoundDrawables()[1].getBounds());
			lockButton.setCompoundDrawables(null, draw, null, null);
			lockButton.setText(id);
			lockButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(UiUtility.shouldRefresh()) {
						toggleLock();
					}
				}
			});

			recordButton = (TextView) view.findViewById(R.id.ncb_information_record);

			recorded = recording.isAvailableToWatch();

			// INVISIBLE rather than GONE keeps the record button's space, so the other buttons do
			// not shift.
			if (recorded) {
				recordButton.setVisibility(View.VISIBLE);
			} else {
				recordButton.setVisibility(View.INVISIBLE);
			}
			// Unlike the remote record button, this one always goes through confirmRecord.
			recordButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(UiUtility.shouldRefresh()) {
						Logger.logWarning("NcbTvInformationDialog", "onClickRecord");
						SoundEffectManager.getInstance().play(0);
	
						confirmRecord();
					}
				}
			});

			deleteButton = (TextView) view.findViewById(R.id.ncb_information_delete);

			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(UiUtility.shouldRefresh()) {
						confirmDelete();
					}					
				}
			});
		}
		setButtonsEnabled(false);

		return view;
	}

	/**
	 * Replaces the current dialog with a wait message and registers the recording with
	 * AlertRegistrationTask; the item must be a ChannelService for the cast. The Handler is
	 * created on the calling main thread, so the listener's posts land there.
	 */
	private void startRecording(boolean waitAndWatch) {
		DialogManager.getInstance().onStop(context);
		final BaseDialog waitDialog = DialogFactory.createMessageDialog(context, R.string.ncb_dialog_now_recording);
		DialogManager.getInstance().tryShow(waitDialog, context);

		final Handler handler = new Handler();

		AlertRegistrationTask task = new AlertRegistrationTask((ChannelService) recording.getItem(), false, new AlertRegistrationTask.AlertRegistrationListener() {
			// retry is the answer onError returns to the task; errorShown marks that onError
			// already posted an error message, which makes onResult skip its polling.
			private boolean retry = false;
			private boolean errorShown = false;

			@Override
			public void onStart() {

			}

			@Override
			public void onResult(boolean errorReported, final ChannelService channel,
					String id) {
				// Completion is reported only when no error was reported through onError.
				if (!errorReported) {
					// Waits off the main thread for the device to report the new setting: up to
					// 120 checks 500 ms apart, about 60 seconds, ending early once
					// UiUtility.isMatchingSetting(channel) holds. The done message and
					// onRecordingDone follow whether or not it matched, and polling is skipped
					// when the device is not in RemoteDeviceCache.
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (!errorShown) {
								String deviceId = channel.getServerId();
								RemoteDevice device = RemoteDeviceCache.getInstance().getDeviceObject(deviceId);
								if (device != null) {
									// Poll until the device reports the registered setting.
									int count = 0;
									while (count < 120) {
										if (UiUtility.isMatchingSetting(channel)) {
											break;
										}
										try {
											Thread.sleep(500);
										} catch (InterruptedException ex) {
											Logger.logException(ex);
										}
										count++;
									}
								}
							}

							handler.post(new Runnable() {
								@Override
								public void run() {
									DialogManager.getInstance().onStop(context);
									String message = String.format(context.getString(R.string.ncb_message_recording_done),
											recording.getTitle(context));
									showMessage(0, message);

									if (listener != null) {
										listener.onRecordingDone();
									}
								}
							});
						}
					}).start();
				}
			}

			// Blocks the calling thread until the user answers a dialog posted to the main thread,
			// so it relies on the task calling it off the main thread. For error 830, Yes sets
			// retry and reshows the wait dialog while Cancel leaves retry false; any other code
			// shows a message and returns false.
			@Override
			public boolean onError(ChannelService channel, int error) {
				// Reset on each call so a Yes from an earlier 830 prompt does not carry over.
				retry = false;
				if (error == 830) {
					// A fresh monitor per prompt; each dismiss listener notifies it after
					// recording the choice, which releases the wait below.
					final Object lock = new Object();
					handler.post(new Runnable() {
						@Override
						public void run() {
							DialogManager.getInstance().onStop(context);
							BaseDialog dialog = DialogFactory.createConfirmDialog(context,
									R.string.error_already_copied,
									new ButtonInfo(R.string.button_yes, 0, false, new DismissListener() {						
										@Override
										public void onDismiss(BaseDialog dialog) {
											retry = true;
											DialogManager.getInstance().onStop(context);				
											DialogManager.getInstance().tryShow(waitDialog, context);
											synchronized (lock) {
												lock.notifyAll();
											}
										}
									}),
									new ButtonInfo(R.string.button_cancel, 1, true, new DismissListener() {						
										@Override
										public void onDismiss(BaseDialog dialog) {
											DialogManager.getInstance().onStop(context);	
											synchronized (lock) {
												lock.notifyAll();
											}
										}
									}));
							DialogManager.getInstance().tryShow(dialog, context);
						}
					});
					synchronized (lock) {
						try {
							lock.wait();
						} catch (InterruptedException ex) {
							Logger.logException(ex);
						}
					}
				} else {
					// Marks the error as shown so a later onResult does not poll; the message
					// defaults to the generic processing error and is narrowed by code, with -4
					// also filling in the channel title after symbol expansion.
					errorShown = true;
					String message = context
							.getString(R.string.error_unable_to_process_record);

					switch (error) {
					case 831:
						message = context
						.getString(R.string.error_unable_to_register_record_cancel);
						break;
					case 803:
						message = context
						.getString(R.string.error_unable_to_register_record_auth);
						break;
					case 836:
						message = context
						.getString(R.string.error_unable_to_register_record_quota);
						break;
					case -1:
						message = context
						.getString(R.string.error_unable_to_process_record_network);
						break;
					case -3:
						message = context
						.getString(R.string.error_unable_to_process_record_power);
						break;
					case -4:
						message = context
						.getString(R.string.error_unable_to_process_record_memory);
						message = String
						.format(message,
								UiUtility.expandSymbols(context, channel
										.getTitle()));
						break;
					case 880:
					case 881:
					case 882:
						message = context
						.getString(R.string.error_credentials);
						break;
					case 883:
						message = context
						.getString(R.string.error_unknown_destination_id);
						break;
					case 884:
						message = context
						.getString(R.string.error_timeout);
						break;
					}

					final String finalMessage = message;
					handler.post(new Runnable() {
						@Override
						public void run() {
							DialogManager.getInstance().onStop(context);
							showMessage(1, finalMessage);
						}
					});
				}

				return retry;
			}
		});

		task.start();
	}

	private void play() {
		Logger.logWarning("NcbTvInformationDialog", "onClickPlay");
		SoundEffectManager.getInstance().play(2);

		DialogManager.getInstance().onStop(context);
		playRecording(false);
	}

	/**
	 * Shared answer slot for the retry prompts in setLocked and confirmDelete: a dismiss listener
	 * writes 1 for OK or 2 for Cancel on the main thread before notifying, and the blocked worker
	 * returns it to its task. It keeps its last value between prompts.
	 */
	private int userChoice = 0;

	/**
	 * Locks (target true) or unlocks the item through ItemProcessTask behind a wait dialog. Each
	 * per-item success goes to onRecordingLockChanged, each per-item failure asks OK or Cancel and
	 * returns userChoice, and at the end a result dialog chosen from target and error is shown
	 * whose OK calls onPlayFinished.
	 */
	private void setLocked(final boolean target) {
		DialogManager.getInstance().onStop(context);

		final Handler handler = new Handler();

		int id = target ? R.string.ncb_message_now_locking : R.string.ncb_message_now_unlocking;
		final BaseDialog waitDialog = DialogFactory.createMessageDialog(context, id);
		DialogManager.getInstance().tryShow(waitDialog, context);

		ItemProcessTask task = new ItemProcessTask(recording, target, new ItemProcessTask.ItemProcessListener() {
			@Override
			public void onStart() {

			}

			@Override
			public void onFinish(final boolean error) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						DialogManager.getInstance().onStop(context);
						// For target true and error false the message is
						// ncb_message_recording_locked; for target false and error true it is
						// ncb_dialog_unlock_failed.
						int resId = target ? (error ? R.string.ncb_dialog_lock_failed : R.string.ncb_message_recording_locked)
								: (error ? R.string.ncb_dialog_unlock_failed : R.string.ncb_message_recording_unlocked);
						BaseDialog dialog = DialogFactory.createButtonDialog(context, 1, resId,
								new ButtonInfo(R.string.button_ok, 0, false, new DismissListener() {
									@Override
									public void onDismiss(BaseDialog dialog) {
										DialogManager.getInstance().onStop(context);
										if (listener != null) {
											listener.onPlayFinished();
										}
									}
								}));
						DialogManager.getInstance().tryShow(dialog, context);
					}
				});
			}

			@Override
			public void onItemComplete(TvItem item, boolean locked) {
				if (listener != null) {
					listener.onRecordingLockChanged(item, locked);
				}
			}

			@Override
			public int onItemError(final TvItem item, int error) {
				final Object lock = new Object();
				handler.post(new Runnable() {
					@Override
					public void run() {
						String title = item.getTitle(context);
						String message = target ?
								String.format(context.getString(R.string.ncb_dialog_unable_to_lock_record_retry), title) :
									String.format(context.getString(R.string.ncb_dialog_unable_to_unlock_record_retry), title);

						DialogManager.getInstance().onStop(context);
						BaseDialog dialog = DialogFactory.createLabelTwoButtonDialog(context, message,
								new ButtonInfo(R.string.ok, 0, false, new DismissListener() {						
									@Override
									public void onDismiss(BaseDialog dialog) {
										userChoice = 1;
										DialogManager.getInstance().onStop(context);
										synchronized (lock) {
											lock.notifyAll();
										}
									}
								}),
								new ButtonInfo(R.string.cancel, 0, false, new DismissListener() {						
									@Override
									public void onDismiss(BaseDialog dialog) {
										userChoice = 2;
										DialogManager.getInstance().onStop(context);
										synchronized (lock) {
											lock.notifyAll();
										}
									}
								}));
						DialogManager.getInstance().tryShow(dialog, context);
					}
				});

				synchronized (lock) {
					try {
						lock.wait();
					} catch (InterruptedException ex) {
						Logger.logException(ex);
					}
				}

				// The prompt replaced the wait dialog, so it is shown again after either answer
				// while the task continues.
				handler.post(new Runnable() {
					@Override
					public void run() {
						DialogManager.getInstance().tryShow(waitDialog, context);
					}
				});

				return userChoice;
			}
		});
		task.start();
	}

	private void playFromHead() {
		Logger.logWarning("NcbTvInformationDialog", "onClickPlayFromHead");
		SoundEffectManager.getInstance().play(2);

		DialogManager.getInstance().onStop(context);
		playRecording(true);
	}

	/**
	 * Turns the panel's buttons on or off together. Play from head is enabled only if
	 * playFromHeadEnabled allows it, and delete always follows deleteEnabled regardless of
	 * enabled; for example enabled=true with deleteEnabled=false leaves delete off.
	 */
	private void setButtonsEnabled(boolean enabled) {
		if (playButton != null) {
			playButton.setEnabled(enabled);
		}
		if (recordButton != null) {
			recordButton.setEnabled(enabled);
		}
		if (playFromHeadButton != null) {
			if (enabled) {
				playFromHeadButton.setEnabled(playFromHeadEnabled);
			} else {
				playFromHeadButton.setEnabled(enabled);
			}
		}
		if (lockButton != null) {
			lockButton.setEnabled(enabled);
		}
		if (deleteButton != null) {
			deleteButton.setEnabled(deleteEnabled);
		}
	}

	/**
	 * Remote record button: an item already available to watch goes through confirmRecord,
	 * otherwise registration starts at once with startRecording.
	 */
	private void onRecordClicked() {
		Logger.logWarning("NcbTvInformationDialog", "onClickRecord");
		SoundEffectManager.getInstance().play(0);					

		if (recorded) {
			confirmRecord();
		} else {
			startRecording(false);
		}
	}

	/**
	 * Yes hands off to RecordConfirmListener with a Handler built here on the main thread, which
	 * later posts the result; Cancel closes the prompt and shows this information dialog again
	 * through DialogManager.
	 */
	private void confirmRecord() {
		DialogManager.getInstance().onStop(context);		
		final Handler handler = new Handler();
		BaseDialog dialog = DialogFactory.createConfirmDialog(context, R.string.confirm_message_record,   
				new ButtonInfo(R.string.button_yes, 0, false, new RecordConfirmListener(this, handler)),
				new ButtonInfo(R.string.button_cancel, 1, true, new DismissListener() {						
					@Override
					public void onDismiss(BaseDialog dialog) {
						DialogManager.getInstance().onStop(context);			
						DialogManager.getInstance().tryShow(NcbTvInformationDialog.this, context);
					}
				}));
		DialogManager.getInstance().tryShow(dialog, context);
	}

	/**
	 * Only unlocking asks for confirmation; locking calls setLocked(true) directly. Cancel reopens
	 * this information dialog.
	 */
	private void toggleLock() {
		Logger.logWarning("NcbTvInformationDialog", "onClickLockUnlock");
		SoundEffectManager.getInstance().play(0);

		if (locked) {
			DialogManager.getInstance().onStop(context);
			BaseDialog dialog = DialogFactory.createConfirmDialog(context, R.string.ncb_unlock_dialog_message, 
					new ButtonInfo(R.string.button_yes, 0, false, new DismissListener() {						
						@Override
						public void onDismiss(BaseDialog dialog) {
							setLocked(false);
						}
					}),
					new ButtonInfo(R.string.button_cancel, 1, true, new DismissListener() {						
						@Override
						public void onDismiss(BaseDialog dialog) {
							DialogManager.getInstance().onStop(context);			
							DialogManager.getInstance().tryShow(NcbTvInformationDialog.this, context);
						}
					}));
			DialogManager.getInstance().tryShow(dialog, context);
		} else {
			setLocked(true);
		}
	}

	/**
	 * Asks to delete the item, naming its title. Yes acts only on a non-null local item: it runs
	 * TvItemTask behind a wait dialog, reports each deleted item through onRecordingDeleted, asks
	 * OK or Cancel for each failure, and finally shows a result dialog whose OK calls
	 * onCloseRequested.
	 */
	private void confirmDelete() {
		Logger.logWarning("NcbTvInformationDialog", "onClickDelete");
		SoundEffectManager.getInstance().play(0);	

		DialogManager.getInstance().onStop(context);
		final Handler handler = new Handler();
		String actualMessage = String.format(context.getString(R.string.ncb_message_confirm_delete), recording.getTitle(context));
		BaseDialog dialog = DialogFactory.createLabelTwoButtonDialog(context, actualMessage,
				new ButtonInfo(R.string.button_yes, 0, false, new DismissListener() {	
					@Override
					public void onDismiss(BaseDialog dialog) {
						if (recording != null && !recording.isRemote()) {
							DialogManager.getInstance().onStop(context);
							final BaseDialog waitDialog = DialogFactory.createMessageDialog(context, R.string.ncb_dialog_now_delete);
							DialogManager.getInstance().tryShow(waitDialog, context);

							TvItemTask task = new TvItemTask(recording, new TvItemTask.Listener() {
								
								@Override
								public void onStart() {

								}
								
								@Override
								public void onItemDone(TvItem item) {
									if (listener != null) {
										listener.onRecordingDeleted(item);
									}									
								}
								
								@Override
								public void onFinished(final boolean error) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											DialogManager.getInstance().onStop(context);
											int resId = (error ? R.string.ncb_dialog_delete_failed : R.string.ncb_message_recording_deleted);
											BaseDialog dialog = DialogFactory.createButtonDialog(context, 1, resId,
													new ButtonInfo(R.string.button_ok, 0, false, new DismissListener() {						
														@Override
														public void onDismiss(BaseDialog dialog) {
															DialogManager.getInstance().onStop(context);
															if (listener != null) {
																listener.onCloseRequested();
															}										
														}
													}));
											DialogManager.getInstance().tryShow(dialog, context);
										}
									});
								}
								
								@Override
								public int onItemError(final TvItem item, final int error) {
									final Object lock = new Object();
									handler.post(new Runnable() {
										@Override
										public void run() {
											String title = item.getTitle(context);
											String text;

											switch (error) {
											case 875:
												text = String.format(context.getString(R.string.err_delete_fatal_retry), title);
												break;
											case 876:
												text = String.format(context.getString(R.string.err_delete_recording_retry), title);
												break;
											case 877:
												text = String.format(context.getString(R.string.err_delete_connection_retry), title);
												break;
											case 879:
												text = String.format(context.getString(R.string.err_delete_not_deleted_retry), title);
												break;
											default:
												text = String.format(context.getString(R.string.dialog_unable_to_delete_record_retry), title);
												break;
											}

											DialogManager.getInstance().onStop(context);
											BaseDialog dialog = DialogFactory.createLabelTwoButtonDialog(context, text,
													new ButtonInfo(R.string.ok, 0, false, new DismissListener() {						
														@Override
														public void onDismiss(BaseDialog dialog) {
															userChoice = 1;
															DialogManager.getInstance().onStop(context);
															synchronized (lock) {
																lock.notifyAll();
															}
														}
													}),
													new ButtonInfo(R.string.cancel, 0, false, new DismissListener() {						
														@Override
														public void onDismiss(BaseDialog dialog) {
															userChoice = 2;
															DialogManager.getInstance().onStop(context);
															synchronized (lock) {
																lock.notifyAll();
															}
														}
													}));
											DialogManager.getInstance().tryShow(dialog, context);
										}
									});
									
									synchronized (lock) {
										try {
											lock.wait();
										} catch (InterruptedException ex) {
											Logger.logException(ex);
										}
									}
									
									handler.post(new Runnable() {
										@Override
										public void run() {
											DialogManager.getInstance().tryShow(waitDialog, context);
										}
									});
									
									return userChoice;
								}
							});
							task.start();
						}
					}
				}),
				new ButtonInfo(R.string.button_cancel, 1, true, new DismissListener() {						
					@Override
					public void onDismiss(BaseDialog dialog) {
						DialogManager.getInstance().onStop(context);			
						DialogManager.getInstance().tryShow(NcbTvInformationDialog.this, context);
					}
				}));
		DialogManager.getInstance().tryShow(dialog, context);
	}

	/**
	 * Builds the title, icons and info text on a worker thread, then posts one UI update to the
	 * Handler created here on the calling main thread. Any ErrorCodeException, or a bitrate id
	 * other than 0 or 1, posts an error dialog and returns without that update, so the buttons
	 * stay disabled and the loading image stays visible.
	 */
	private void loadInfo() {
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String title = "";
				Bitmap largeIcon = null;
				Bitmap smallIcon = null;
				String info = "";

				if (recording != null) {
					title = recording.getTitle(context);
					
					// Badge priority: available-to-watch beats protected; with neither, smallIcon
					// stays null and the badge view is cleared.
					if (recording.isAvailableToWatch()) {
						smallIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.tv_60_recorded_vertical);
					} else if (recording.isProtectedFlag()) {
						smallIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.tv_60_property_protected);
					}

					String deviceId = recording.getChannelId();
					String deviceName = RemoteDeviceCache.getInstance().getDeviceName(deviceId);
					String subtitle = recording.getSubtitle(context);
					String detailText = recording.getDetailText(context);
					int bitrateId = -1;
					String ownerText = null;

					// Owner name and bitrate id share one try, so an error from either ends the
					// load. Remote items ask their device for the mobile bitrate, and an unknown
					// device leaves bitrateId at -1, which the switch below treats as an error;
					// local items use getCode().
					try {
						ownerText = recording.getOwnerName(context);

						if (recording.isRemote()) {
							RemoteDevice device = RemoteDeviceCache.getInstance().getDeviceObject(deviceId);
							if (device != null) {
								NcbWebApiAccessor ncb = new NcbWebApiAccessor(device);
								bitrateId = ncb.getMobileBitrateInfo();
							}
						} else {
							bitrateId = recording.getCode();
						}
					} catch (ErrorCodeException ex) {
						Logger.logException(ex);
						final String finalMessage = getErrorMessage(ex.getErrorCode());
						handler.post(new Runnable() {
							@Override
							public void run() {
								DialogManager.getInstance().onStop(context);
								BaseDialog dialog = DialogFactory.createIconDialog(context, 1, finalMessage,
										new ButtonInfo(R.string.button_ok, 0, false, new DismissListener() {
											@Override
											public void onDismiss(BaseDialog dialog) {
												DialogManager.getInstance().onStop(context);
											}
										}));
								DialogManager.getInstance().tryShow(dialog, context);
							}
						});

						return;
					}

					List<String> genres = new ArrayList<String>();
					// Reads one genre per index up to getStatusCode() and drops empty texts, so
					// genres with no label never add a line.
					for (int i = 0; i < recording.getStatusCode(); i++) {
						String genre = UiUtility.getGenreText(context, recording.getSubItem(i));
						if (!genre.isEmpty()) {
							genres.add(genre);
						}
					}

					List<String> details = new ArrayList<String>();
					// Only the first detail entry is shown, and only when getVersion() is
					// positive.
					if (recording.getVersion() > 0) {
						String detailInfo = UiUtility.getRecordingStatusLabel(context, recording.getDetailAt(0));
						details.add(detailInfo);
					}

					String bitrate = "";
					// Only ids 0 and 1 produce a bitrate line; everything else, including -1 from
					// a missing device, aborts the load with error_unknown.
					switch (bitrateId) {
					case 0:
						bitrate = String.format(context.getString(R.string.ncb_info_bitrate), context.getString(R.string.ncb_bitrate_high));
						break;
					case 1:
						bitrate = String.format(context.getString(R.string.ncb_info_bitrate), context.getString(R.string.ncb_bitrate_low));
						break;
					default:
						final String finalMessage = context.getString(R.string.error_unknown);
						handler.post(new Runnable() {
							@Override
							public void run() {
								DialogManager.getInstance().onStop(context);
								BaseDialog dialog = DialogFactory.createIconDialog(context, 1, finalMessage,
										new ButtonInfo(R.string.button_ok, 0, false, new DismissListener() {
											@Override
											public void onDismiss(BaseDialog dialog) {
												DialogManager.getInstance().onStop(context);
											}
										}));
								DialogManager.getInstance().tryShow(dialog, context);
							}
						});
						return;
					}

					String titleLine = String.format(context.getString(R.string.ncb_info_title), title);
					String downloadedTitle = "";
					if (recording.isDownloadable()) {
						downloadedTitle = context.getString(R.string.already_downloaded_title);
					}
					String time = String.format(context.getString(R.string.ncb_info_recorded_time), recording.getTimestamp());
					String size = "";
					String quality = "";
					String format = "";

					// Local items: thumbnail from the content cache, then from the device, then a
					// built-in tile, and the drawable must be a BitmapDrawable for the cast. Local
					// items also enable delete and describe format and size instead of quality.
					if (!recording.isRemote()) {
						RecordedProgram program = (RecordedProgram)recording.getItem();

						Drawable drawable = ThumbnailLoader.getThumbnailForContent(program);
						if (drawable == null) {
							drawable = ThumbnailLoader.loadThumbnailFromDevice(program);
						}

						largeIcon = (drawable == null ? BitmapFactory.decodeResource(context.getResources(), R.drawable.tile_recording_local_worstcase) : ((BitmapDrawable)drawable).getBitmap());

						deleteEnabled = true;

						int id = recording.isRecordingFlag() ? R.string.ncb_quality_locked : R.string.ncb_quality_normal;
						format = String.format(context.getString(R.string.ncb_info_format), context.getString(id));

						size = String.format(context.getString(R.string.ncb_info_size),
								UiUtility.formatFileSize(context, recording.getTotalSize()));
					} else {
						int duration = recording.getDuration();
						int kind = recording.getKind();
						long time2 = recording.getTimestamp();
						largeIcon = ThumbnailCache.getInstance().getThumbnail(deviceId, duration, kind, time2);
						if (largeIcon == null) {
							largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.tile_recording_get_thumbnail);
						}

						// Remote items that are downloadable or have quality 2 cannot be played
						// from the head; setButtonsEnabled reads this flag later on the main
						// thread.
						if (recording.isDownloadable() || recording.getQuality() == 2) {
							playFromHeadEnabled = false;
						}

						// Quality 0, 1 and 2 map to their labels; any other value logs and keeps
						// the 1080i label.
						int id = R.string.ncb_quality_1080i;
						switch (recording.getQuality()) {
						case 0:
							id = R.string.ncb_quality_1080i;
							break;
						case 1:
							id = R.string.ncb_quality_720p;
							break;
						case 2:
							id = R.string.ncb_quality_480p;
							break;
						default:
							Logger.logVoid();
							break;
						}
						quality = String.format(context.getString(R.string.ncb_info_quality), context.getString(id));
					}

					// Text order: device, title, downloaded note, subtitle, time, quality or size
					// and format, bitrate, summary, owner, genres, details. Optional lines are
					// skipped when empty, and each indented list ends with a blank line.
					info += "\n";
					info += deviceName + "\n\n";
					info += titleLine + "\n\n";			
					if(!downloadedTitle.isEmpty()) {
						info += downloadedTitle + "\n\n";
					}
					if (!subtitle.isEmpty()) {
						String line =
								String.format(context.getString(R.string.ncb_info_subtitle), subtitle);
						info += line + "\n";
					}

					info += time + "\n";

					if (!quality.isEmpty()) {
						info += quality + "\n";
					}

					if (!size.isEmpty()) {
						info += size + "\n";
					}

					if (!format.isEmpty()) {
						info += format + "\n";
					}

					if (!bitrate.isEmpty()) {
						info += bitrate + "\n";
					}

					info += "\n";

					if (detailText != null && !detailText.isEmpty()) {
						detailText = "\n" + detailText;
						String summary = String.format(context.getString(R.string.ncb_info_summary), detailText) + "\n";
						info += summary;
					}

					if (ownerText != null && !ownerText.isEmpty()) {
						info += ownerText + "\n\n";
					} else {
						info += "\n";
					}

					if (!genres.isEmpty()) {
						info += context.getString(R.string.ncb_info_genre)
								+ "\n";

						for (String genre : genres) {
							info += "  " + genre + "\n";
						}
						info += "\n";
					}

					if (!details.isEmpty()) {
						info += context.getString(R.string.ncb_info_detail)
								+ "\n";

						for (String detail : details) {
							info += "  " + detail + "\n";
						}
						info += "\n";
					}

				} else {
					title = recordingGroup.getTitle(context);
					if (recordingGroup.hasProtectedItem()) {
						smallIcon = BitmapFactory.decodeResource(
								context.getResources(),
								R.drawable.tv_60_property_protected);
					}

					String deviceName = "";
					String destination = "";
					String disableChannel = "";
					String bitrate = "";
					String protect = "";
					int remoteCount = -1;
					int localCount = -1;
					int recentCount = 0;
					int normalCount = 0;
					int longCount = 0;
					int localRecentCount = 0;
					int localNormalCount = 0;
					int localLongCount = 0;

					// A kind-2 group whose first item is remote shows its device name and leaves
					// localCount at -1; any other group counts protected items and sets localCount
					// to 0 so the local section appears. Kind-2 groups must not be empty, as
					// get(0) is read.
					if (recordingGroup.getKind() == 2
							&& recordingGroup.getItems().get(0).isRemote()) {
						TvItem remote = recordingGroup.getItems().get(0);
						String deviceId = remote.getChannelId();
						deviceName = RemoteDeviceCache.getInstance().getDeviceName(deviceId);
					} else {
						int pcount = 0;
						for (int i = 0; i < recordingGroup.getItems().size(); i++) {
							if (recordingGroup.getItems().get(i).isProtectedFlag()) {
								pcount++;
							}
						}
						protect = String.format(
								context.getString(R.string.ncb_info_protect),
								pcount);
						localCount = 0;
					}

					// The settings lines and bitrate are fetched unless the group is kind 2 with a
					// local first item. The device comes from the group name, and remoteCount
					// moves from -1 to 0 only after a valid bitrate, which turns on the remote
					// section.
					if (recordingGroup.getKind() != 2
							|| recordingGroup.getItems().get(0).isRemote()) {
						destination = getSubChannelText();

						disableChannel = getDisableChannelText();

						int bitrateId = -1;
						try {
							String deviceId = recordingGroup.getName();
							RemoteDevice device = RemoteDeviceCache.getInstance().getDeviceObject(deviceId);
							if (device != null) {
								NcbWebApiAccessor ncb = new NcbWebApiAccessor(device);
								bitrateId = ncb.getMobileBitrateInfo();
							}
						} catch (ErrorCodeException ex) {
							Logger.logException(ex);
							final String finalMessage = getErrorMessage(ex.getErrorCode());
							handler.post(new Runnable() {
								@Override
								public void run() {
									DialogManager.getInstance().onStop(context);
									BaseDialog dialog = DialogFactory.createIconDialog(context, 1, finalMessage,
											new ButtonInfo(R.string.button_ok, 0, false, new DismissListener() {
												@Override
												public void onDismiss(BaseDialog dialog) {
													DialogManager.getInstance().onStop(context);
												}
											}));
									DialogManager.getInstance().tryShow(dialog, context);
								}
							});

							return;
						}

						switch (bitrateId) {
						case 0:
							bitrate = String.format(context.getString(R.string.ncb_info_bitrate), context.getString(R.string.ncb_bitrate_high));
							remoteCount = 0;
							break;
						case 1:
							bitrate = String.format(context.getString(R.string.ncb_info_bitrate), context.getString(R.string.ncb_bitrate_low));
							remoteCount = 0;
							break;
						default:
							final String finalMessage = context.getString(R.string.error_unknown);
							handler.post(new Runnable() {
								@Override
								public void run() {
									DialogManager.getInstance().onStop(context);
									BaseDialog dialog = DialogFactory.createIconDialog(context, 1, finalMessage,
											new ButtonInfo(R.string.button_ok, 0, false, new DismissListener() {
												@Override
												public void onDismiss(BaseDialog dialog) {
													DialogManager.getInstance().onStop(context);
												}
											}));
									DialogManager.getInstance().tryShow(dialog, context);
								}
							});
							return;
						}
					}

					// Splits items into remote or local and, within each, counts durations 2, 3
					// and 4 into the short, normal and long lines; other durations count toward
					// the total only. For example, in a kind-1 group with remote durations 2, 3, 3
					// and one local 4, remoteCount goes from 0 to 3 with 1 short and 2 normal, and
					// localCount from 0 to 1 with 1 long.
					int itemCount = recordingGroup.getItems().size();
					for (int i = 0; i < itemCount; i++) {
						if (recordingGroup.getItems().get(i).isRemote()) {
							remoteCount++;
							switch (recordingGroup.getItems().get(i).getDuration()) {
							case 2:
								recentCount++;
								break;
							case 3:
								normalCount++;
								break;
							case 4:
								longCount++;
								break;
							default:
								Logger.logVoid();
								break;
							}
						} else {
							localCount++;
							switch (recordingGroup.getItems().get(i).getDuration()) {
							case 2:
								localRecentCount++;
								break;
							case 3:
								localNormalCount++;
								break;
							case 4:
								localLongCount++;
								break;
							default:
								Logger.logVoid();
								break;
							}
						}
					}

					info += "\n";
					if (!deviceName.isEmpty()) {
						info += deviceName + "\n\n";
					}

					// -1 means the section is off; 0 shows the total without the breakdown.
					if (remoteCount >= 0) {
						info += String.format(context.getString(R.string.ncb_info_remote_count), remoteCount) + "\n";

						if (remoteCount > 0) {
							String line1 = String.format(context.getString(R.string.ncb_info_remote_count_short), recentCount);
							String line2 = String.format(context.getString(R.string.ncb_info_remote_count_normal), normalCount);
							String line3 = String.format(context.getString(R.string.ncb_info_remote_count_long), longCount);
							info += "    " + line1 + "\n";
							info += "    " + line2 + "\n";
							info += "    " + line3 + "\n";
						}
					}

					if (!destination.isEmpty()) {
						info += destination + "\n";
					}

					if (!disableChannel.isEmpty()) {
						info += disableChannel + "\n";
					}

					if (!bitrate.isEmpty()) {
						info += bitrate + "\n";
						info += "\n";
					}

					if (localCount >= 0) {
						info += String.format(context.getString(R.string.ncb_info_local_count), localCount) + "\n";

						if (localCount > 0) {
							String line1 = String.format(context.getString(R.string.ncb_info_remote_count_short), localRecentCount);
							String line2 = String.format(context.getString(R.string.ncb_info_remote_count_normal), localNormalCount);
							String line3 = String.format(context.getString(R.string.ncb_info_remote_count_long), localLongCount);
							info += "    " + line1 + "\n";
							info += "    " + line2 + "\n";
							info += "    " + line3 + "\n";
						}
					}

					if (!protect.isEmpty()) {
						info += protect + "\n\n";
					}

					// With a pending item, a local first item gets a framed thumbnail built from
					// its cached, device or built-in image, while a remote first item leaves
					// largeIcon null, so the UI update falls back to the group's icon resource.
					// Otherwise the group loads its own large icon.
					if (recordingGroup.hasPendingItem()) {
						TvItem item = recordingGroup.getItems().get(0);
						if (!item.isRemote()) {
							RecordedProgram program = (RecordedProgram)item.getItem();

							Drawable drawable = ThumbnailLoader.getThumbnailForContent(program);
							if (drawable == null) {
								drawable = ThumbnailLoader.loadThumbnailFromDevice(program);
							}

							if (drawable == null) {
								Bitmap basicImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.tile_recording_local_worstcase_frame);
								largeIcon = UiUtility.createAlternateFrameThumbnail(context, basicImage);
							} else {
								Bitmap basicImage = ((BitmapDrawable)drawable).getBitmap();
								largeIcon = UiUtility.createAlternateFrameThumbnail(context, basicImage);
							}
						}
					} else {
						largeIcon = recordingGroup.loadLargeIcon(context, true);
					}
				}

				final String finalTitle = title;
				final Bitmap finalLargeIcon = largeIcon;
				final Bitmap finalSmallIcon = smallIcon;
				final String finalInfo = info;

				// Runs on the main thread: sets the title region height, inflates the title layout
				// into it, fills title, icon and badge, swaps the loading image for the divider,
				// sets the info text and finally enables the buttons.
				handler.post(new Runnable() {
					@Override
					public void run() {
						RelativeLayout rightRegion = (RelativeLayout) findViewById(R.id.ncb_information_title);
						ViewGroup.LayoutParams params = rightRegion.getLayoutParams();
						params.height = (int) context.getResources().getDimension(R.dimen.information_title_ncb_height);
						rightRegion.setLayoutParams(params);
						getLayoutInflater().inflate(
								R.layout.ncb_information_recording, rightRegion);

						TextView titleText = (TextView) rightRegion
								.findViewById(R.id.ncb_information_title_text);
						titleText.setText(finalTitle);
						titleText.requestFocus();

						ImageView largeIconView = (ImageView) rightRegion
								.findViewById(R.id.ncb_information_title_icon);
						if (finalLargeIcon != null) {
							largeIconView.setImageBitmap(finalLargeIcon);

						} else {
							largeIconView.setImageResource(recordingGroup
									.getIconResId());
						}
						largeIconView.setVisibility(View.VISIBLE);

						ImageView smallIconView = (ImageView) rightRegion
								.findViewById(R.id.ncb_information_protect_badge);
						smallIconView.setImageBitmap(finalSmallIcon);

						((ImageView) findViewById(R.id.ncb_information_title_divider)).setVisibility(View.VISIBLE);
						((ImageView) findViewById(R.id.ncb_information_loading)).setVisibility(View.GONE);

						TextView message = (TextView) findViewById(R.id.progress_bar_text);
						message.setText(finalInfo);

						setButtonsEnabled(true);
					}
				});
			}
		}).start();
	}

	/**
	 * Reads the TvSubChannel setting (default false) and fills the destination line with the
	 * sub-channel label when set, otherwise the high label.
	 */
	private String getSubChannelText() {
		boolean subch = SettingsStore.getInstance().getBoolean("TvSubChannel", false);
		String choice = context.getString(R.string.ncb_dest_high);
		if (subch) {
			choice = context.getString(R.string.ncb_dest_sub_channel);
		}

		return String.format(context.getString(R.string.ncb_info_dest), choice);
	}

	/**
	 * Same shape as getSubChannelText for the TvDisableChannel setting, whose default is true, so
	 * with no stored value the sub-channel label is used.
	 */
	private String getDisableChannelText() {
		boolean enabled = SettingsStore.getInstance().getBoolean("TvDisableChannel", true);
		String choice = context.getString(R.string.ncb_dest_high);
		if (enabled) {
			choice = context.getString(R.string.ncb_dest_sub_channel);
		}

		return String.format(context.getString(R.string.ncb_info_disable_channel), choice);
	}

	/**
	 * Recomputes the dialog size for the new orientation; adjustLayoutSize does nothing on devices
	 * that are not large.
	 */
	public void onConfigurationChanged(Configuration config) {
		adjustLayoutSize(getContext());
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	/**
	 * Back on key down plays sound 11 and closes through DialogManager, and is consumed, so the
	 * dialog's own back handling never sees the press; the search key is consumed on every action;
	 * other keys go through normally.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			SoundEffectManager.getInstance().play(11);
			DialogManager.getInstance().onStop(context);
			return true;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * setCanceledOnTouchOutside(false) in onCreate turns off the built-in outside cancel, so a
	 * press outside the decor view's bounds is handled here with sound 11 and a DialogManager
	 * close; the event is still passed on.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			Rect bounds = new Rect();
			getWindow().getDecorView().getHitRect(bounds);

			if (!bounds.contains((int) ev.getX(), (int) ev.getY())) {
				SoundEffectManager.getInstance().play(11);
				DialogManager.getInstance().onStop(context);
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * requestWindowFeature must run before setContentView. Sizing follows setContentView because
	 * it looks up ncb_container, and initContent must create the buttons before loadInfo, whose
	 * posted update enables them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ncb_information);
		setCanceledOnTouchOutside(false);
		adjustLayoutSize(context);
		initContent();

		final ImageView iv = (ImageView) findViewById(R.id.ncb_information_loading);
		if (iv != null) {
			// Posted to the view so it runs once the view is attached; stop comes first because
			// start on an AnimationDrawable that is already running has no effect.
			iv.post(new Runnable() {
				@Override
				public void run() {
					((AnimationDrawable) iv.getDrawable()).stop();
					((AnimationDrawable) iv.getDrawable()).start();
				}
			});
		}

		loadInfo();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sizing is repeated on every start, and the volume keys are pointed at the music stream
		// while the dialog is shown.
		adjustLayoutSize(context);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
}
