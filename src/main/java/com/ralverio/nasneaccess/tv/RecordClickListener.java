package com.ralverio.nasneaccess.tv;

import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.BaseDialog.DismissListener;
import com.ralverio.nasneaccess.common.ui.DialogFactory;
import com.ralverio.nasneaccess.common.ui.DialogFactory.ButtonInfo;
import com.ralverio.nasneaccess.common.ui.DialogManager;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.guide.ChannelService;
import com.ralverio.nasneaccess.guide.ProgramInfo;
import com.ralverio.nasneaccess.tv.AlertRegistrationTask.AlertRegistrationListener;
import com.ralverio.nasneaccess.tv.RecordingCheckTask.RecordingCheckListener;

class RecordClickListener implements View.OnClickListener {
	// Owning activity
	final NcbTvPlayActivity activity;
	// Constructor
	RecordClickListener(NcbTvPlayActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		if (UiUtility.shouldRefresh()) {
			// Clicks are ignored while the activity is marked failed or shouldRefresh refuses
			// them.
			if (!activity.failed) {
				// Play the click sound effect
				SoundEffectManager.getInstance().play(AudioManager.FX_KEY_CLICK);
				// Branch on the recording state of the current program
				if (UiUtility.isMatchingSetting(activity.currentItem)) {
					// Ask for confirmation
					final BaseDialog dialog = DialogFactory.createConfirmDialog(activity, R.string.confirm_title_record, 
							new ButtonInfo(R.string.confirm_button_ok, 0, false, new DismissListener() {
								@Override
								public void onDismiss(BaseDialog dialog) {
									// Close the dialog box
									DialogManager.getInstance().onStop(activity);
									// Show the progress dialog
									final BaseDialog progress = DialogFactory.createMessageDialog(activity, R.string.progress_overlay_recording);
									DialogManager.getInstance().tryShow(progress, activity);
									// Start the recording check task
									new RecordingCheckTask(activity.currentItem, new RecordingCheckListener() {
										// Flag for an error
										boolean errorOccurred = false;
										// Called when the task starts
										@Override
										public void onStart() {}
										// Called when the task completes
										@Override
										public void onDone(final ProgramInfo program) {
											// Confirm NAS server connection for no error
											if (!errorOccurred) {
												// Polling only makes sense while the server is still
												// cached; otherwise the message is shown at once.
												if (RemoteDeviceCache.getInstance().getDeviceObject(program.getServerId()) != null) {
													// Wait until the recording state changes
													for (int i = 0; i < 120; ++i) {
														// Check the recording state
														boolean recording = UiUtility.isMatchingSetting(program);
														if (!recording) {
															break;
														}
														// Wait
														try {
															Thread.sleep(500);
														} catch (InterruptedException e) {
															Logger.logException(e);
														}
													}
												}
											}
											// Expand symbols
											String title = UiUtility.expandSymbols(activity, program.getTitle());
											// Generate the completion message
											final String message = String.format(activity.getString(R.string.confirm_message_record), title);
											// Parse the result
											activity.uiHandler.post(new Runnable() {
												@Override
												public void run() {
													// Close the progress dialog
													DialogManager.getInstance().onStop(activity);
													// Show the completion message
													if (errorOccurred == true) {
														activity.showErrorResource(0, R.string.process_failed, false);
													} else {
														activity.showErrorMessage(0, message, false);
													}
													// Change the image
													ImageView bar1 = (ImageView) activity.findViewById(R.id.image_rec_bar2);
													ImageView bar2 = (ImageView) activity.findViewById(R.id.image_rec_bar);
													TextView loadingText = (TextView) activity.findViewById(R.id.loading_text);
													// The bar reflects the state seen now, which can
													// still be recording if the 60 second wait ran out.
													if (UiUtility.isMatchingSetting(activity.currentItem)) {
														bar1.setImageResource(R.drawable.program_meter_t_rec_on);
														bar2.setVisibility(View.VISIBLE);
														loadingText.setVisibility(View.VISIBLE);
													} else {
														// Change back the image
														bar1.setImageResource(R.drawable.program_meter_t_rec_off);
														// Hide the loading text
														bar2.setVisibility(View.GONE);
														loadingText.setVisibility(View.GONE);
													}
												}
											});
										}
										// Called when an error occurs
										@Override
										public void onError(ProgramInfo program, int errorCode) {
											errorOccurred = true;
										}
									}).start();
								}
							}), new ButtonInfo(R.string.confirm_button_cancel, 1, true, new DismissListener() {
								@Override
								public void onDismiss(BaseDialog dialog) {
									DialogManager.getInstance().onStop(activity);
								}
							}));
					DialogManager.getInstance().tryShow(dialog, activity);
				} else {
					// Channel alert
					final BaseDialog progress = DialogFactory.createMessageDialog(activity, R.string.progress_alert_recording);
					DialogManager.getInstance().tryShow(progress, activity);
					// Start the channel alert task
					new AlertRegistrationTask((ChannelService) activity.currentItem, false, new AlertRegistrationListener() {
						// Flag for retry
						boolean retry = false;
						// Flag for error
						boolean errorShown = false;
						// Called when the task starts
						@Override
						public void onStart() {}
						// Called when the task completes
						@Override
						public void onResult(boolean errorReported, final ChannelService service, String message) {
							// The result message and polling run only when no error was reported;
							// onError has already closed the progress dialog otherwise.
							if (!errorReported) {
								// Confirm NAS server connection for no error
								new Thread(new Runnable() {
									@Override
									public void run() {
										// errorShown stops a second message after onError already
										// showed one.
										if (!errorShown) {
											if (RemoteDeviceCache.getInstance().getDeviceObject(service.getServerId()) != null) {
												boolean recording;
												// Wait until the recording state changes
												for (int i = 0; i < 120; ++i) {
													// Check the recording state
													recording = UiUtility.isMatchingSetting(service);
													if (recording == true) {
														break;
													}
													// Wait
													try {
														Thread.sleep(500);
													} catch (InterruptedException e) {
														Logger.logException(e);
													}
												}
											}
										}
										// Post the result message
										activity.uiHandler.post(new Runnable() {
											@Override
											public void run() {
												// Close the progress dialog
												DialogManager.getInstance().onStop(activity);
												// Expand symbols
												String title = UiUtility.expandSymbols(activity, activity.currentItem.getTitle());
												// Generate the completion message
												String message = String.format(activity.getString(R.string.alert_message_register), title);
												// Show the result
												activity.showErrorMessage(0, message, false);
												// Change the image
												ImageView recImage = (ImageView) activity.findViewById(R.id.image_rec_bar2);
												ImageView startBar = (ImageView) activity.findViewById(R.id.image_rec_bar);
												TextView loadingText = (TextView) activity.findViewById(R.id.loading_text);
												if (UiUtility.isMatchingSetting(activity.currentItem)) {
													recImage.setImageResource(R.drawable.program_meter_t_rec_on);
													startBar.setVisibility(View.VISIBLE);
													loadingText.setVisibility(View.VISIBLE);
												} else {
													// Change back the image
													recImage.setImageResource(R.drawable.program_meter_t_rec_off);
													// Hide the loading text
													startBar.setVisibility(View.GONE);
													loadingText.setVisibility(View.GONE);
												}
											}
										});
									}
								}).start();
							}
						}
						// Called when an error occurs
						@Override
						public boolean onError(final ChannelService service, int errorCode) {
							retry = false;
							// Code 830 asks the user before retrying; the returned retry flag
							// tells the task whether to try again.
							if (errorCode == 830) {
								// Show the confirm dialog and wait for the answer
								final Object lock = new Object();
								activity.uiHandler.post(new Runnable() {
									@Override
									public void run() {
										// Close the progress dialog
										DialogManager.getInstance().onStop(activity);
										// Show the confirm dialog
										final BaseDialog dialog = DialogFactory.createConfirmDialog(activity, R.string.confirm_error_back_record, 
												new ButtonInfo(R.string.confirm_button_ok, 0, false, new DismissListener() {
											@Override
											public void onDismiss(BaseDialog dialog) {
												// Set the flag
												retry = true;
												// Close the dialog
												DialogManager.getInstance().onStop(activity);
												// Show the channel alert progress dialog
												DialogManager.getInstance().tryShow(progress, activity);
												// Notify the waiting thread
												synchronized (lock) {
													lock.notifyAll();
												}
											}
										}), new ButtonInfo(R.string.confirm_button_cancel, 1, true, new DismissListener() {
											@Override
											public void onDismiss(BaseDialog dialog) {
												DialogManager.getInstance().onStop(activity);
												// Notify for cancel
												synchronized (lock) {
													lock.notifyAll();
												}
											}
										}));
										// Show the confirm dialog
										DialogManager.getInstance().tryShow(dialog, activity);
									}
								});
								// If the dialog is dismissed before this wait starts, the notify
								// is lost and the thread waits forever.
								synchronized (lock) {
									try {
										lock.wait();
									} catch (InterruptedException e) {
										Logger.logException(e);
									}
								}
							} else {
								// Set the flag
								errorShown = true;
								// Generate the error message
								String message = activity.getString(R.string.device_recording_failed);
								// Codes not listed keep the generic recording failure message.
								switch (errorCode) {
									case -4:
										String title = UiUtility.expandSymbols(activity, service.getTitle());
										message = String.format(activity.getString(R.string.tv_device_error_no_channel), title);
										break;
									case -3:
										message = activity.getString(R.string.msg_reserve_no_storage);
										break;
									case -1:
										message = activity.getString(R.string.msg_reserve_no_program);
										break;
									case 803:
										message = activity.getString(R.string.msg_reserve_duplicate);
										break;
									case 831:
										message = activity.getString(R.string.msg_reserve_schedule_full);
										break;
									case 836:
										message = activity.getString(R.string.msg_reserve_not_allowed);
										break;
									case 880:
									case 881:
									case 882:
										message = activity.getString(R.string.msg_device_connect_failed);
										break;
									case 883:
										message = activity.getString(R.string.msg_device_busy);
										break;
									case 884:
										message = activity.getString(R.string.msg_device_no_response);
										break;
								}
								final String finalMessage = message;
								// Post to the UI thread
								activity.uiHandler.post(new Runnable() {
									@Override
									public void run() {
										// Close the progress dialog
										DialogManager.getInstance().onStop(activity);
										// Show the error message
										activity.showErrorMessage(1, finalMessage, false);
									}
								});
							}
							// Returns false for every code except an accepted 830 prompt.
							return retry;
						}
					}).start();
				}
			}
		}
	}
};
