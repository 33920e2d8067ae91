/*
 * Wraps the binding of one Context to TpManageService: the intent carries the context's class name
 * as ClientName, and once connected the client registers itself in the service's client list.
 * isBound follows the binder field, which is set only in the asynchronous onServiceConnected
 * callback and cleared on disconnect or unbind, and an optional listener hears each change.
 */
package com.draratro.dali.telepathyandroidclientlibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.draratro.dali.codec.Logger;

public class TpServiceClient {
	private Context context = null;
	private Intent serviceIntent = null;
	private TpManageService.LocalBinder binder = null;
	private BoundStateListener listener = null;
	private ServiceConnection connection = null;

	public static interface BoundStateListener {
		void onBoundStateChanged(boolean isBounded);
	}

	public TpServiceClient(Context context) {
		this.context = context;
		this.serviceIntent = new Intent(context, TpManageService.class);
		this.serviceIntent.putExtra("ClientName", context.getClass().getSimpleName());
		Logger.debug("TpManageServiceClient", this.getClass().getSimpleName() + " create Instance for "
				+ context.getClass().getSimpleName());
	}

	private void notifyListener() {
		if (listener != null) {
			listener.onBoundStateChanged(isBound());
		}
	}

	public String getClientName() {
		return serviceIntent.getStringExtra("ClientName");
	}

	public boolean isBound() {
		return binder != null;
	}

	/**
	 * BIND_AUTO_CREATE creates the service if it is not running yet.
	 */
	public void bindService() {
		if (isBound() == false) {
			Logger.debug("TpManageServiceClient", this.getClass().getSimpleName() + " "
					+ context.getClass().getSimpleName() + " bindServerService TpManageService");

			connection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					Logger.debug("TpManageServiceClient", context.getClass().getSimpleName()
							+ " BindServiceClient onServiceConnected");
					// The cast holds only while the service runs in this process and returns its
					// LocalBinder.
					binder = (TpManageService.LocalBinder) service;
					if (binder != null) {
						binder.getService().addClient(TpServiceClient.this);
					}
					notifyListener();
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					Logger.debug("TpManageServiceClient", context.getClass().getSimpleName()
							+ "BindServiceClient onServiceDisconnected");
					binder = null;
					notifyListener();
				}
			};
			context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
		}
	}

	public void startService() {
		Logger.debug("TpManageServiceClient", this.getClass().getSimpleName() + " "
				+ context.getClass().getSimpleName() + " startServerService TpManageService");
		// On Android O and later a service started in the foreground must call startForeground
		// soon after starting; TpManageService does this in onStartCommand.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(serviceIntent);
		} else {
			context.startService(serviceIntent);
		}
	}

	public void unbindService() {
		if (isBound() == true) {
			Logger.debug("TpManageServiceClient", this.getClass().getSimpleName() + " "
					+ context.getClass().getSimpleName() + " unBindServerService TpManageService");
			// Unbinds before telling the service to drop this client, then clears connection and
			// binder so a later bindService makes a fresh connection.
			context.unbindService(connection);
			notifyListener();
			if (binder != null) {
				binder.getService().removeClient(this);
			}
			connection = null;
			binder = null;
		}
	}
}
