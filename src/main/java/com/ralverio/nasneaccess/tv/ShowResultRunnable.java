/*
 * Runs on the main thread through the confirm listener's handler: closes the wait dialog, shows
 * the fixed now-recording message if the check was cancelled or the registered message otherwise,
 * then calls onRecordingDone.
 */
package com.ralverio.nasneaccess.tv;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ui.DialogManager;

class ShowResultRunnable implements Runnable {
	final RecordResultListener resultListener;
	final String message;

	ShowResultRunnable(RecordResultListener resultListener, String message) {
		this.resultListener = resultListener;
		this.message = message;
	}

	@Override
	public void run() {
		DialogManager.getInstance().onStop(resultListener.confirmListener.owner.context);

		if (resultListener.cancelled) {
			resultListener.confirmListener.owner.showMessage(0, R.string.ncb_message_now_recording);
		} else {
			resultListener.confirmListener.owner.showMessage(0, message);
		}

		if (resultListener.confirmListener.owner.listener != null) {
			resultListener.confirmListener.owner.listener.onRecordingDone();
		}
	}
}
