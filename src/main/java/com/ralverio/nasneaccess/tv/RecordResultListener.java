/*
 * Receives the outcome of RecordingCheckTask. onDone, unless an error came first, resolves the
 * item's channel, notifies onRecordingRecorded for local items and waits for the device setting to
 * change, then always posts a ShowResultRunnable with the registered message; onError only marks
 * the run as cancelled.
 */
package com.ralverio.nasneaccess.tv;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.DigitalContentCache;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.guide.ChannelService;
import com.ralverio.nasneaccess.guide.ProgramInfo;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;

class RecordResultListener implements RecordingCheckTask.RecordingCheckListener {
	final RecordConfirmListener confirmListener;
	/**
	 * Set by onError; ShowResultRunnable reads it to show the fixed now-recording message instead
	 * of the formatted one.
	 */
	boolean cancelled;

	RecordResultListener(RecordConfirmListener confirmListener) {
		this.confirmListener = confirmListener;
		this.cancelled = false;
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onDone(ProgramInfo program) {
		if (!cancelled) {
			ChannelService channel = null;

			if (confirmListener.owner.recording.isRemote()) {
				channel = (ChannelService) program;
			} else {
				channel = DigitalContentCache.getInstance().findDetail(program);
				if (confirmListener.owner.listener != null) {
					confirmListener.owner.listener.onRecordingRecorded(confirmListener.owner.recording);
				}
			}

			if (channel != null) {
				String deviceId = channel.getServerId();
				RemoteDevice device = RemoteDeviceCache.getInstance().getDeviceObject(deviceId);
				if (device != null) {
					// Poll while the device still reports the previous setting.
					int count = 0;

					// Up to 120 checks 500 ms apart, about 60 seconds; the test is the opposite of
					// the wait in startRecording.
					while (count < 120) 
					{
						if ( !UiUtility.isMatchingSetting(channel) ) {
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
		}

		// The message is built even when cancelled, since ShowResultRunnable chooses between it
		// and the fixed text.
		String name = UiUtility.expandSymbols(confirmListener.owner.context, program.getTitle());
		String format = confirmListener.owner.context.getString(R.string.ncb_message_recording_registered);
		String actualMessage = String.format(format, name);

		confirmListener.handler.post(new ShowResultRunnable(this, actualMessage));
	}

	@Override
	public void onError(ProgramInfo program, int error) {
		cancelled = true;
	}
}
