/*
 * Runs a long-lived Android service that TpServiceClient objects bind to in-process; it keeps a
 * list of them, shows a foreground notification and watches Wi-Fi state. onCreate builds the list,
 * the binder and the receiver registration, and onDestroy tears them down; bound clients reach the
 * instance through LocalBinder and add or remove themselves. Ending the service also stops
 * TpMasterAndroidService and kills the whole process.
 */
package com.draratro.dali.telepathyandroidclientlibrary;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.ralverio.nasneaccess.common.NcbWifiStateChangeReceiver;
import com.ralverio.nasneaccess.common.NotificationHelper;
import com.draratro.dali.codec.Logger;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathySystem;
import com.draratro.telepathy.system.android.TpMasterAndroidService;

import java.util.ArrayList;

public class TpManageService extends Service {
	/**
	 * Returns the service object itself, which works only for clients in the same process that can
	 * cast the binder.
	 */
	class LocalBinder extends Binder {
		TpManageService getService() {
			return TpManageService.this;
		}
	}

	private final NcbWifiStateChangeReceiver wifiStateReceiver = new NcbWifiStateChangeReceiver();
	private LocalBinder binder = null;
	private TelepathySystem.SystemConfig foregroundInfo = null;
	private ArrayList<TpServiceClient> clients = null;

	public TpManageService() {
		final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Replaces the process-wide handler so any uncaught exception first drops the foreground
		// notification and stops the Telepathy system, then passes on to the handler that was
		// installed before.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				stopForeground(true);
				TelepathySystem.getInstance().stopSystem(true);
				defaultHandler.uncaughtException(thread, throwable);
			}
		});
	}

	private void logBoundClients() {
		for (TpServiceClient client : clients) {
			Logger.debug("TpManageService", "Bound Client :" + client.getClientName());
		}
	}

	public void addClient(TpServiceClient client) {
		clients.add(client);
		Logger.debug("TpManageService", "addClient " + client.getClientName());
		Logger.debug("TpManageService", "Client Count : " + clients.size());
		logBoundClients();
	}

	public void removeClient(TpServiceClient client) {
		clients.remove(client);
		Logger.debug("TpManageService", "removeClient " + client.getClientName());
		Logger.debug("TpManageService", "Client Count : " + clients.size());
		logBoundClients();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.debug("TpManageService", "onBind");
		String name = intent.getStringExtra("ClientName");
		// Android normally calls onBind once for a given intent and serves later binds from its
		// cache, so the name logged is the first client's.
		if (name != null) {
			Logger.debug("TpManageService", this.getClass().getSimpleName() + " First Bound Client Name " + name);
		}
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.debug("TpManageService", "onCreate");
		foregroundInfo = null;
		clients = new ArrayList<TpServiceClient>();
		binder = new LocalBinder();
		registerReceiver(wifiStateReceiver, new IntentFilter("android.net.wifi.STATE_CHANGE"));
	}

	@Override
	public void onDestroy() {
		Logger.debug("TpManageService", "onDestroy");
		// Unregisters the receiver registered in onCreate; killProcess then ends everything else
		// running in this process too.
		unregisterReceiver(wifiStateReceiver);
		clients = null;
		binder = null;
		super.onDestroy();
		stopService(new Intent(this, TpMasterAndroidService.class));
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void onRebind(Intent intent) {
		Logger.debug("TpManageService", "onReBind");
		super.onRebind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.debug("TpManageService", "onStartCommand");

		// check config
		NotificationHelper.getInstance().init(this);
		TelepathySystem.SystemConfig newInfo = NotificationHelper.getInstance().getConfig();
		// Repeated start commands call startForeground only the first time or when the config's
		// appName changes, so a config with the same name keeps the existing notification.
		if (foregroundInfo == null || foregroundInfo.appName.compareTo(newInfo.appName) != 0) {
			foregroundInfo = newInfo;
			this.startForeground(1, NotificationHelper.getInstance().buildNotification(this));
			Logger.debug("TpManageService", "startForeground");
		}
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.debug("TpManageService", "onUnBind");
		String name = intent.getStringExtra("ClientName");
		if (name != null) {
			Logger.debug("TpManageService", this.getClass().getSimpleName() + " Last Unbind Client Name " + name);
		}

		// onUnbind runs once all clients have unbound, so the service stops itself; returning true
		// lets a later bind reach onRebind.
		stopSelf();
		return true;
	}
}
