/*
 * Any broadcast delivered here has the same effect, since the intent is never read: the shared
 * AutoUploader is started only when it reports itself enabled for the receiving context.
 */
package com.ralverio.nasneaccess.autoupload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by AutoUploaderService for Wi-Fi state changes and the retry broadcast; either one
 * starts the auto upload again while it is enabled.
 */
public class AutoUploadWakeupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AutoUploader autoUploader = AutoUploader.getInstance();
		if (autoUploader.isEnabled(context)) {
			autoUploader.start(context);
		}
	}
}
