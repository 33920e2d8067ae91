/*
 * Process-wide holder that shows connection result dialogs on the thread that created it.
 * createInstance must run first, on a thread with a Looper, because getInstance returns null until
 * then and the constructor builds the Handler that every public method posts to. Each public
 * method shows an option dialog whose OK can chain into a non-dismissable ProgressDialog and then
 * a message built around the device key.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.Context;
import android.os.Handler;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ui.DialogFactory.ButtonInfo;

public class SingletonHolder  {

	private static SingletonHolder instance = null;
	private Handler handler = null;
	
	private SingletonHolder() {
		handler = new Handler();
	}
	
	/**
	 * Repeated calls keep the first instance and its handler.
	 */
	public static synchronized void createInstance() {
		if (instance == null) {
			instance = new SingletonHolder();
		}
	}
	
	/**
	 * Both the dismiss listener and the stop button only stop the dialog; message is shown as
	 * given, here the device key.
	 */
	private void showMessage(final Context context, int title, final String message) {
		StatusDialog dialog = DialogFactory.createStringDialog(context,
				title, message,
				new BaseDialog.DismissListener() {
					@Override
					public void onDismiss(BaseDialog dialog) {
						DialogManager.getInstance().onStop(context);
					}
				}, new ButtonInfo(R.string.btn_stop, 0,
						false, new BaseDialog.DismissListener() {
							@Override
							public void onDismiss(BaseDialog dialog) {
								DialogManager.getInstance().onStop(context);
							}
						}));
		DialogManager.getInstance().tryShow(dialog, context);
	}
	
	public static synchronized SingletonHolder getInstance() {
		return instance;
	}
	
	/**
	 * silent suppresses only the final message; the option and progress dialogs are shown either
	 * way.
	 */
	public void showConnectionProgress(final Context context, final String deviceKey, final boolean silent) {
		handler.post(new Runnable() {
			@Override
			public void run() {
		    	// Whatever is showing for the context is stopped before the option dialog appears.
		    	DialogManager.getInstance().onStop(context);
				BaseDialog dialog = DialogFactory.createOptionDialog(context, R.string.MENU_OPTION_CONNECTION_PROGRESS_TITLE,
					new ButtonInfo(R.string.btn_ok, 0, false,
							new BaseDialog.DismissListener() {
							@Override
							public void onDismiss(BaseDialog dialog) {
								DialogManager.getInstance().onStop(context);
								// The mobile quality steps are created non-dismissable.
								ProgressDialog progressDialog = DialogFactory.createMobileQualityDialog(context, deviceKey, false, 
									new ProgressDialog.Callback() {
										@Override
										public void onDone() {
											if (!silent) {
												showMessage(context, R.string.MENU_OPTION_CONNECTION_PROGRESS_BODY, deviceKey);
											}
										}
									}
								);
								DialogManager.getInstance().tryShow(progressDialog, context);
							}
						}
					)
				);
				DialogManager.getInstance().tryShow(dialog, context);
			}
		});
	}
	
	/**
	 * Shows the option dialog, then on its button runs the mobile quality steps only when success
	 * is true; otherwise goes straight to an error message.
	 */
	public void showOperationResult(final Context context, final String deviceKey, final boolean success, final int errorCode) {
		handler.post(new Runnable() {
			@Override
			public void run() {
		    	DialogManager.getInstance().onStop(context);
				BaseDialog dialog = DialogFactory.createOptionDialog(context, R.string.MENU_OPTION_CONNECTION_PROGRESS_TITLE,
					new ButtonInfo(R.string.btn_ok, 0, false,
							new BaseDialog.DismissListener() {
							@Override
							public void onDismiss(BaseDialog dialog) {
								DialogManager.getInstance().onStop(context);
								if (success) {
									ProgressDialog progressDialog = DialogFactory.createMobileQualityDialog(context, deviceKey, false, 
										new ProgressDialog.Callback() {
											@Override
											public void onDone() {
												// Error code 218 replaces the usual final message
												// with the mobile-deletion warning once the steps
												// finish.
												if (errorCode == 218) {
													BaseDialog dialog = DialogFactory.createButtonDialog(context, 1, R.string.IDMR_FUNC_WORNING_BODY_MOBILE_DEL,
														new ButtonInfo(R.string.button_title_ok, 0, false,
																new BaseDialog.DismissListener() {
																@Override
																public void onDismiss(BaseDialog dialog) {
																	DialogManager.getInstance().onStop(context);
																}
															}
														)
													);
													DialogManager.getInstance().tryShow(dialog, context);
												} else {
													showMessage(context, R.string.MOBILE_APP_PROGRESS_TITLE, deviceKey);
												}
											}
										}
									);
									DialogManager.getInstance().tryShow(progressDialog, context);
								} else {
									// This branch uses a different message title from the one
									// shown after the steps.
									showMessage(context, R.string.MENU_OPTION_PROGRESS_TITLE, deviceKey);
								}
							}
						}
					)
				);
				DialogManager.getInstance().tryShow(dialog, context);
			}
		});
	}
}
