/*
 * Empties the device list and the stored keys of the DeviceDiscovery singleton whenever
 * connectivity really changes while the receiver is registered. Other broadcasts and the initial
 * sticky state are ignored.
 */
package com.draratro.dali.telepathyandroidclientlibrary.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.draratro.dali.telepathyandroidclientlibrary.settings.DeviceDiscovery;

/**
 * Registered by DeviceDiscovery while its search job runs. Devices found on the previous network
 * are dropped, and their keys forgotten, so the next search reports the devices of the new one.
 */
public class NetworkStateChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only connectivity broadcasts are acted on; any other action reaching this receiver is
        // dropped.
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        // The sticky broadcast delivered at registration is the current state, not a change.
        if (isInitialStickyBroadcast()) {
            return;
        }
        DeviceDiscovery discovery = DeviceDiscovery.getInstance();
        // With no discovery instance there is nothing to clear. Devices are dropped before keys.
        if (discovery != null) {
            discovery.clearDevices();
            discovery.clearKeys();
        }
    }
}
