/*
 * Reads the active network from ConnectivityManager to answer two questions before a local device
 * search: is any network connected, and does its type restrict the search. Having no active
 * network counts both as unavailable and as restricted. Only static methods are offered, and the
 * private constructor rules out instances.
 */
package com.draratro.dali.telepathyandroidclientlibrary.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks made before a device search on the local network.
 */
public class ConnectionUtils {
    private ConnectionUtils() {
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When the system service is missing the result is null, which both public checks treat as
        // having no network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * True when an active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo current = getActiveNetwork(context);
        return current != null && current.isConnected();
    }

    /**
     * A local search only makes sense on Wi-Fi or Ethernet, so any other network (mobile) restricts
     * it.
     */
    public static boolean isSearchRestricted(Context context) {
        NetworkInfo current = getActiveNetwork(context);
        // No active network at all blocks the search, the same as a mobile one.
        if (current == null) {
            return true;
        }
        // Only Wi-Fi and Ethernet pass. A mobile connection, for example, gives true.
        return current.getType() != ConnectivityManager.TYPE_WIFI
                && current.getType() != ConnectivityManager.TYPE_ETHERNET;
    }
}
