/*
 * Initializes the TelepathyManager singleton with the application context once, when the process
 * creates the application.
 */
package com.draratro.dali.telepathyandroidclientlibrary;

import android.app.Application;

public class TpApplicationBase extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		TelepathyManager.getInstance().init(this.getApplicationContext());
	}
}
