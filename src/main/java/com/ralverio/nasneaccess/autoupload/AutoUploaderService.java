/*
 * Keeps the auto-upload feature running as a foreground service. onStartCommand starts the
 * uploader while AutoUploader reports it enabled and stops the service otherwise. While the
 * service is alive, three triggers each call AutoUploader.start: the wakeup receiver for Wi-Fi
 * state and retry broadcasts, a content observer on external images and videos, and device updates
 * from RemoteDeviceCache. lastConfig records the configuration behind the current foreground
 * notification, and onDestroy releases what onCreate registered.
 */
package com.ralverio.nasneaccess.autoupload;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;

import com.ralverio.nasneaccess.common.NotificationHelper;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.StatusbarManager;
import com.ralverio.nasneaccess.preferences.SettingsStore;
import com.draratro.dali.telepathyandroidclientlibrary.TpServiceClient;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathySystem;

public class AutoUploaderService extends Service {

	/**
	 * Notification ID shared by both startForeground calls, so a repeated call replaces the same
	 * notification rather than adding one.
	 */
	private static int foregroundId = 1; 
	
	/**
	 * Returns null, so clients cannot bind; the service runs only while started.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Cleared so the first onStartCommand always posts the foreground notification.
		lastConfig = null;
		
		// The enabled state is read only here, so if auto upload is switched on later, no receiver
		// or client exists until the service is created again.
		if (AutoUploader.getInstance().isEnabled(this)) {
			wakeupReceiver = new AutoUploadWakeupReceiver();
			
			registerReceiver(wakeupReceiver,new IntentFilter("android.net.wifi.STATE_CHANGE"));
			registerReceiver(wakeupReceiver,new IntentFilter("com.ralverio.nasneaccess.autoupload.retry_autoupload"));
			
			telepathyClient = new TpServiceClient(this);
			telepathyClient.startService();
			telepathyClient.bindService();
		}
		
		// notifyForDescendants is false, so mediaObserver fires only for changes reported on these
		// two collection URIs themselves.
		getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mediaObserver);
		getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, mediaObserver);
		
		if (RemoteDeviceCache.getInstance() != null) {
			if (uploadListener != null)
				RemoteDeviceCache.addStatusListener(uploadListener);
		}

		StatusbarManager.initialize(getApplicationContext());
	}
	
	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(mediaObserver);
		
		super.onDestroy();
		
		AutoUploader autoUploader = AutoUploader.getInstance();
		
		// wakeupReceiver is non-null only when onCreate found auto upload enabled, and
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		if (wakeupReceiver != null) {
			unregisterReceiver(wakeupReceiver);
			wakeupReceiver = null;
		}
		
		// lastConfig is set only on the enabled path in onStartCommand, so this runs only if auto
		// upload was on during this service's life and is now off.
		if (!autoUploader.isEnabled(this) && lastConfig != null)
			StatusbarManager.getInstance().checkTelepathyService();
		
		if (RemoteDeviceCache.getInstance() != null) {
			if (uploadListener != null)
				RemoteDeviceCache.removeStatusListener(uploadListener);
		}
		
		if (telepathyClient != null) {
			telepathyClient.unbindService();
			telepathyClient = null;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AutoUploader autoUploader = AutoUploader.getInstance();
		
		NotificationHelper.getInstance().init(this);
		
		TelepathySystem.SystemConfig systemConfig = NotificationHelper.getInstance().getConfig();
		
		// Runs on every start request, so each start while enabled calls the uploader again.
		if (autoUploader.isEnabled(this)) {
			// Restart the foreground notification only when the configuration changed
			if (lastConfig == null || (lastConfig.appName.compareTo(systemConfig.appName) != 0)) {
				startForeground(foregroundId,NotificationHelper.getInstance().buildNotification(this));
				lastConfig = systemConfig;
			}
			
			autoUploader.start(this);
		}
		else {
			// A service started in the foreground must call startForeground before it may stop
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && lastConfig == null)
				startForeground(foregroundId,NotificationHelper.getInstance().buildNotification(this));
			
			stopForeground(true);
			this.stopSelf();
		}
			
		// The return value is the default from Service.onStartCommand.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private TelepathySystem.SystemConfig lastConfig = null;
	private AutoUploadWakeupReceiver wakeupReceiver = null;
	private TpServiceClient telepathyClient = null;

    private RemoteDeviceCache.DeviceStatusListener uploadListener = new RemoteDeviceCache.DeviceStatusListener() {
    	@Override
    	public void onDisconnected() {
    	}

    	@Override
    	public void onDeviceUpdated(String deviceID__) {
			AutoUploader autoUploader = AutoUploader.getInstance();
			
			// Any device update starts the uploader again, but only while auto upload is enabled.
			if (autoUploader != null && autoUploader.isEnabled(getApplicationContext()))
				autoUploader.start(getApplicationContext());
		}

		@Override
		public void onDeviceChanged(String deviceID__) {
			
		}

		@Override
		public void onDeviceLost(String deviceID__) {
			// Disables auto upload when the lost device's ID equals the one stored under
			// SettingsUploadFolderId, so the next start request takes the stop path in
			// onStartCommand.
			if (deviceID__.compareTo(SettingsStore.getInstance().getString("SettingsUploadFolderId", ""))==0)
				AutoUploader.getInstance().setEnabled(getApplicationContext(),false);		
		}

		@Override
		public void onDeviceAdded(String deviceID__) {
			
		}
    };

	/**
	 * The Handler is created while the service is being constructed, so onChange runs on that
	 * thread's looper; selfChange is ignored and every change starts the uploader.
	 */
	private final ContentObserver mediaObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			AutoUploader.getInstance().start(AutoUploaderService.this);
		}
	};
}
