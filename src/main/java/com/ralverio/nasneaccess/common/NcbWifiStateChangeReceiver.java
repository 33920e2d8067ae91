/*
 * Turns Wi-Fi network-state broadcasts into Telepathy system events. onReceive runs a chain of
 * filters (action, network info extra, settled state, sticky delivery, unchanged state), records
 * each settled state in previousState, and hands the chosen event to the single worker thread. The
 * worker notifies the shared TelepathySystem only if it is active at the time the task runs.
 */
package com.ralverio.nasneaccess.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathySystem;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registered by TpManageService for Wi-Fi state changes. When Wi-Fi connects or disconnects, the
 * running Telepathy system is told about it (9: network connected, 8: no network), the same
 * events the library's own connectivity receiver sends.
 */
public class NcbWifiStateChangeReceiver extends BroadcastReceiver
{
	// notifySysEvent blocks for several seconds, so it runs off the main thread, one event at a time.
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	// The last connected/disconnected state seen; repeated broadcasts of the same state are ignored.
	private NetworkInfo.State previousState = null;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (!WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction()))
		{
			return;
		}
		// A broadcast without the extra is dropped before previousState is touched.
		NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		if (info == null)
		{
			return;
		}
		NetworkInfo.State state = info.getState();
		// Only settled states count; connecting and disconnecting are followed by one of these.
		if (state != NetworkInfo.State.CONNECTED && state != NetworkInfo.State.DISCONNECTED)
		{
			return;
		}
		// previousState is updated before the sticky and duplicate checks, so an ignored broadcast
		// still becomes the baseline; for example a sticky CONNECTED is only recorded, and a later
		// DISCONNECTED then sends 8.
		NetworkInfo.State previous = previousState;
		previousState = state;
		// The sticky broadcast delivered at registration only records the current state.
		if (isInitialStickyBroadcast() || state == previous)
		{
			return;
		}
		final int event = (state == NetworkInfo.State.CONNECTED) ? 9 : 8;
		executor.submit(new Runnable()
		{
			@Override
			public void run()
			{
				TelepathySystem system = TelepathySystem.getInstance();
				// While the system is inactive the event is dropped; the state stays recorded, so
				// the same change is not sent later.
				if (system.isActive())
				{
					try
					{
						system.notifySysEvent(event);
					}
					catch (TelepathyException2 e)
					{
						// A failed notification is only logged and never retried.
						Logger.logException(e);
					}
				}
			}
		});
	}
}
