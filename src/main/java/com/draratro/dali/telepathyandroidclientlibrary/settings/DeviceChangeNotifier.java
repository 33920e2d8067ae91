/*
 * Delivers change events to subclass callbacks. If the constructing thread had a Looper, events go
 * through a Handler bound to that Looper; otherwise they run synchronously on the thread that
 * calls a notify method. Subclasses implement onChanged and onDeviceChanged, and callers use the
 * matching notify methods.
 */
package com.draratro.dali.telepathyandroidclientlibrary.settings;

import android.os.Handler;
import android.os.Looper;

/**
 * リモートデバイスのステイタス・変更点が変化した場合、生成したスレッドのLooperがあればその上でイベントを呼び出す
 *
 */
public abstract class DeviceChangeNotifier {

	/**
	 * The no-argument Handler constructor needs a Looper on the current thread, so this check must
	 * come first. Without it, constructing the notifier on a Looper-less thread would throw.
	 */
	public DeviceChangeNotifier() {
		if (Looper.myLooper() != null)
			mainHandler = new Handler();
		else
			mainHandler = null;
	}

	public abstract void onChanged();

	public abstract void onDeviceChanged(RemoteDevice mgr);

	final private Handler mainHandler;

	/**
	 * Posting makes onChanged run later on the Looper's thread, so the caller returns before the
	 * callback runs. Without a Looper, the callback runs inline before this method returns.
	 */
	public void notifyChanged() {
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					onChanged();
				}
			});
		} else
			onChanged();
	}

	public void notifyDeviceChanged(final RemoteDevice mgr) {
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					onDeviceChanged(mgr);
				}
			});
		} else
			onDeviceChanged(mgr);
	}
}
