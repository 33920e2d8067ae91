/*
 * A RemoteDevice that does nothing: the thumbnail, status handler and session are all null, and
 * connect and release return at once, so callers must handle these nulls.
 */
package com.draratro.dali.telepathyandroidclientlibrary.settings;

import android.graphics.Bitmap;

import com.draratro.dali.telepathyandroidclientlibrary.device.StatusHandler;

/**
 * 何も行わないリモートデバイス
 *
 */
public class NullDevice extends RemoteDevice {

    protected NullDevice(String deviceKey) {
		super(deviceKey);
	}

	@Override
	public Bitmap loadThumbnail(ThumbnailRequest how) {
		return null;
	}

	@Override
	StatusHandler createStore() {
		return null;
	}

	@Override
	public void connect(String localDevice) {
	}

	@Override
	public DeviceSession createSession() {
		return null;
	}

	@Override
	public void release() {
	}
}
