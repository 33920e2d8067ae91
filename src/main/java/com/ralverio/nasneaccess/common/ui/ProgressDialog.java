/*
 * Three-step dialog that reads and changes a remote device's mobile bitrate mode. The constructor
 * shows step 1 with a spinner and reads the current mode on a background thread; the OK button
 * leads to step 2, a yes/no confirmation, and Yes runs verifyPairing, which writes the chosen mode
 * on another background thread. Each worker posts its result back through a Handler made on the
 * calling thread, and both the success and the error dialogs call the callback when their OK is
 * pressed. selectedMode is the state shared by the selectors, the confirmation text and the write.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ui.DialogFactory.ButtonInfo;
import com.ralverio.nasneaccess.common.ErrorCodeException;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.NcbWebApiAccessor;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;

public class ProgressDialog extends BaseDialog {
	public interface Callback {
		public void onDone();
	}
	
	private Context context = null;
	private String deviceId;
	/**
	 * Passed with the step number, 1, 2 or 3, to the count format string in each step title.
	 */
	private final int totalSteps = 3;
	private int selectedMode = 0;	// 0:High, 1:Low
	private Callback callback = null;
	/**
	 * When false, Back is still consumed but leaves the dialog open.
	 */
	private boolean dismissable = false;
	
	public ProgressDialog(final Context context, final String deviceId, boolean dismissable, Callback callback) {
		super(context, R.layout.ups_dialog, null);

		setCanceledOnTouchOutside(false);
		
		this.context = context;
		this.deviceId = deviceId;
		this.dismissable = dismissable;
		this.callback = callback;

    	// Tablets replace the inherited size percentages before applyLayout uses them.
    	if (context.getResources().getBoolean(R.bool.is_tablet)) {
    		widthPercent = context.getResources().getInteger(R.integer.tablet_dialog_width_percent);
    		heightPercent = context.getResources().getInteger(R.integer.tablet_dialog_height_percent);
    	}

    	UiUtility.extendRefreshDeadline();
    	
    	applyLayout(context);
    	
		final ImageView spinner = (ImageView)this.findViewById(R.id.image_spinner);
		// Deferred until the view is attached; stopping first makes start restart the animation
		// even if it is already marked running.
		spinner.post(new Runnable() {
			@Override
			public void run() {
				((AnimationDrawable)spinner.getDrawable()).stop();
				((AnimationDrawable) spinner.getDrawable()).start();				
			}
		});  
		
		((TextView)findViewById(R.id.text_title)).setText(
				context.getString(R.string.APWA_CONFIGREMOTESHARINGTITLE_MOBILE)
				+ "\n" +
				context.getString(R.string.APWA_CONFIGREMOTESHARINGRESULT_MOBILE_FORM_NUM_AND_ITEM) +
				String.format(context.getString(R.string.APWA_CONFIGREMOTESHARINGRESULT_MOBILE_FORM_COUNT), 1, totalSteps) +
				context.getString(R.string.APWA_CONFIGREMOTESHARINGRESULT_MOBILE_FORM_TITLEPOSTFIX) );
		
		// Mode choices stay hidden until the current mode has been read.
		final ScrollView scrollView = (ScrollView)findViewById(R.id.advanced_area);
		scrollView.setVisibility(View.GONE);
		
		final ImageView selector1 = (ImageView)findViewById(R.id.mode_selector1);
		selector1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the mode that is already selected does nothing, not even the sound.
				if (selectedMode != 0) {
				    SoundEffectManager.getInstance().play(8); 
				    selectedMode = 0;
					updateSelection();
				}
			}
		});
		
		final ImageView selector2 = (ImageView)findViewById(R.id.mode_selector2);
		selector2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedMode != 1) {
				    SoundEffectManager.getInstance().play(8);
					selectedMode = 1;	
					updateSelection();
				}
			}
		});

		final TextView okButton = (TextView)findViewById(R.id.button1);
		okButton.setText(R.string.button_title_ok);
		// Disabled until the background read succeeds, so the confirmation never runs on the
		// default mode 0.
		okButton.setEnabled(false);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks count only when UiUtility.shouldRefresh returns true.
				if (UiUtility.shouldRefresh()) {
					SoundEffectManager.getInstance().play(0);
					DialogManager.getInstance().onStop(context);
					showConfirmation();
				}
			}
		});

		// Created here on the constructing thread so the read result is handled there, where the
		// views can be changed.
		final Handler handler = new Handler();
		new Thread(new Runnable(){
			@Override
			public void run() {
				RemoteDevice target = RemoteDeviceCache.getInstance().getDeviceObject(deviceId);
				if (target != null) {
					NcbWebApiAccessor accessor = new NcbWebApiAccessor(target);
					// -1 marks failure: it stays -1 when getMobileBitrateInfo throws, and the
					// posted check tests for it.
					int mode = -1;
					try {
						mode = accessor.getMobileBitrateInfo();
					} catch (ErrorCodeException e) {
						Logger.logException(e);
					}
					final int finalMode = mode;
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (finalMode == -1) {
								DialogManager.getInstance().onStop(context);
								showError(1, R.string.MR_FUNC_WORNING_TITLE_GETBITRATE);
							} else {
								// Success adopts the device's mode as the selection and swaps the
								// spinner for the choices.
								selectedMode = finalMode;
								scrollView.setVisibility(View.VISIBLE);
								spinner.setVisibility(View.GONE);
								okButton.setEnabled(true);
								updateSelection();
							}
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Marks exactly one selector for selectedMode 0 or 1.
	 */
	private void updateSelection() {
		((ImageView)findViewById(R.id.mode_selector1)).setSelected(selectedMode == 0);
		((ImageView)findViewById(R.id.mode_selector2)).setSelected(selectedMode == 1);
	}
	
	private void showConfirmation() {
		String message = context.getString(R.string.APWA_CONFIGREMOTESHARINGTITLE_MOBILE)
				+ "\n" +
				context.getString(R.string.APWA_CONFIGREMOTESHARINGRESULT_MOBILE_FORM_NUM_AND_ITEM)
				+ String.format(context.getString(R.string.APWA_CONFIGREMOTESHARINGRESULT_MOBILE_FORM_COUNT), 2, totalSteps)
				+ context.getString(R.string.APWA_CONFIGREMOTESHARINGRESULT_MOBILE_FORM_TITLEPOSTFIX);
		// Mode 1 shows the to-low text; any other value shows the to-high text.
		int textId = selectedMode == 1 ? R.string.APWA_CONFIGREMOTESHARINGRESULT_MOBILE_FORM_TOLOW : R.string.APWA_CONFIGREMOTESHARINGRESULT_MOBILE_FORM_TOHIGH;
		BaseDialog dialog = DialogFactory.createPlainTwoButtonDialog(context, message, textId,
			new ButtonInfo(R.string.button_title_yes, 0, false, 
					new BaseDialog.DismissListener() {
						@Override
						public void onDismiss(BaseDialog dialog) {
							DialogManager.getInstance().onStop(context);
							verifyPairing();
						}
					}
				),
			new ButtonInfo(R.string.button_title_no, 1, false, 
					new BaseDialog.DismissListener() {
						@Override
						public void onDismiss(BaseDialog dialog) {
							DialogManager.getInstance().onStop(context);
							// No returns to step 1 with the current selection kept.
							DialogManager.getInstance().tryShow(ProgressDialog.this, context);
						}
					}
				)
		);
		DialogManager.getInstance().tryShow(dialog, context);
	}
	
	/**
	 * Error dialog whose OK ends the flow through the callback.
	 */
	private void showError(int mode, int textId) {
		BaseDialog errorDialog = DialogFactory.createButtonDialog(context, mode, textId,
				new ButtonInfo(R.string.button_title_ok, 0, false,
						new BaseDialog.DismissListener() {
							@Override
							public void onDismiss(BaseDialog dialog) {
								DialogManager.getInstance().onStop(context);
								if (callback != null) {
									callback.onDone();
								}
							}
						}
					)
			);
		DialogManager.getInstance().tryShow(errorDialog, context);
	}
	
	private void verifyPairing() {
		// This wait message stays until the posted result stops it.
		BaseDialog confirmDialog = DialogFactory.createMessageDialog(context, R.string.APWA_CONFIGREMOTESHARINGVEIFY_MOBILE);
        DialogManager.getInstance().tryShow(confirmDialog, context);
		
		final Handler handler = new Handler();
		new Thread(new Runnable(){
			@Override
			public void run() {
				RemoteDevice target = RemoteDeviceCache.getInstance().getDeviceObject(deviceId);
				if (target != null) {
					NcbWebApiAccessor accessor = new NcbWebApiAccessor(target);
					boolean status = false;
					int errorCode = 0;
					try {
						status = accessor.setMobileBitrateInfo(selectedMode);
					} catch (ErrorCodeException e) {
						Logger.logException(e);
						// errorCode stays 0 when the call just returns false, which falls through
						// to the generic pairing message.
						errorCode = e.getErrorCode();
						status = false;
					}
					
					final boolean finalStatus = status;
					final int finalErrorCode = errorCode;
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							DialogManager.getInstance().onStop(context);
							if (finalStatus) {
								// Only a successful write sets the device's upload flag in the
								// cache.
								RemoteDeviceCache.getInstance().setUploadFlag(deviceId, true);
								showSuccess();
							} else {
								int errorId = R.string.APWA_ERRMSG_PAIRING_FAILED_TING;
								// Code 303 gives the link text, 301 the communication text, 302,
								// 304 or 309 the unexpected-response text, and anything else keeps
								// the default set above.
								switch(finalErrorCode) {
								case 303:
									errorId = R.string.APWA_ERRMSG_PAIRING_FAILED_PCLINKERROR;
									break;
								case 301:
									errorId = R.string.APWA_ERRMSG_PAIRING_FAILED_NCBCOMMERROR;
									break;
								case 302:
								case 304:
								case 309:
									errorId = R.string.APWA_ERRMSG_PAIRING_FAILED_NCBUNEXPECTABLE;
									break;
								}
								showError(1, errorId);
							}
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Step 3 of 3; its OK ends the flow through the callback.
	 */
	private void showSuccess() {
		String message = context.getString(R.string.APWA_CONFIGREMOTESHARINGTITLE_MOBILE)
				+ "\n" +
				context.getString(R.string.APWA_CONFIGREMOTESHARINGRESULT_MOBILE_FORM_NUM_AND_ITEM)
				+ String.format(context.getString(R.string.APWA_CONFIGREMOTESHARINGRESULT_MOBILE_FORM_COUNT), 3, totalSteps)
				+ context.getString(R.string.APWA_CONFIGREMOTESHARINGRESULT_MOBILE_FORM_TITLEPOSTFIX);
		BaseDialog dialog = DialogFactory.createTitledButtonDialog(context, message, R.string.APWA_CONFIGREMOTESHARINGRESULT_MOBILE_FORM_SUCCESS,
				new ButtonInfo(R.string.button_title_ok, 0, false,
						new BaseDialog.DismissListener() {
							@Override
							public void onDismiss(BaseDialog dialog) {
								DialogManager.getInstance().onStop(context);
								if (callback != null) {
									callback.onDone();
								}
							}
						}
					)
				);
		DialogManager.getInstance().tryShow(dialog, context);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back on key down is always consumed so it never reaches the default handling, and it
		// closes the dialog only when dismissable; other keys and the back key's up event go to
		// BaseDialog.
		boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
	        	if (dismissable) {
			    	SoundEffectManager.getInstance().play(11);
					DialogManager.getInstance().onStop(context);
	        	}
	        	handled = true;
	        }
		}
		if (!handled) {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}
}
