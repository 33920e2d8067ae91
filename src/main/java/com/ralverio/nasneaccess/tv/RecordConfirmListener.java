/*
 * Handles Yes on the re-record prompt: it swaps the prompt for a connecting message and runs
 * RecordingCheckTask on the owner's item, reporting to a RecordResultListener that later posts
 * through the handler kept here.
 */
package com.ralverio.nasneaccess.tv;

import android.os.Handler;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.DialogFactory;
import com.ralverio.nasneaccess.common.ui.DialogManager;

class RecordConfirmListener implements BaseDialog.DismissListener {
	final NcbTvInformationDialog owner;
	/**
	 * Created on the main thread by confirmRecord; ShowResultRunnable is posted to it.
	 */
	final Handler handler;

	RecordConfirmListener(NcbTvInformationDialog owner,Handler handler) {
		this.owner = owner;
		this.handler = handler;
	}

	@Override
	public void onDismiss(BaseDialog dialog) {
		DialogManager.getInstance().onStop(owner.context);
		final BaseDialog waitDialog = DialogFactory.createMessageDialog(owner.context, R.string.now_connecting);
		DialogManager.getInstance().tryShow(waitDialog, owner.context);

		RecordingCheckTask task = new RecordingCheckTask(owner.recording.getItem(), new RecordResultListener(this));
		task.start();
	}
}
