/*
 * Drives ConnectionUtils through Robolectric's ConnectivityManager shadow. It swaps the active
 * network between Wi-Fi, Ethernet, mobile and none, and checks both whether a network is available
 * and whether search is restricted. Availability only needs a connected network of any type, while
 * search is allowed only on Wi-Fi or Ethernet.
 */
package com.draratro.dali.telepathyandroidclientlibrary.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The device search runs only on a connected Wi-Fi or Ethernet network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the rule alone, without the library's start-up
public class ConnectionUtilsTest {

    /**
     * Builds a network of the given type that is available, in the CONNECTED state and detailed
     * state, with subtype 0. Only the type differs between the cases.
     */
    private static NetworkInfo network(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void searchNeedsAConnectedLocalNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Each setActiveNetworkInfo replaces the previous one, so the cases below run in sequence
        // on a single manager.
        shadowOf(manager).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        assertTrue(ConnectionUtils.isNetworkAvailable(context));
        assertFalse(ConnectionUtils.isSearchRestricted(context));

        shadowOf(manager).setActiveNetworkInfo(network(ConnectivityManager.TYPE_ETHERNET));
        assertFalse(ConnectionUtils.isSearchRestricted(context));

        // Mobile is the case that separates the two checks: it is available, yet search stays
        // restricted.
        shadowOf(manager).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
        assertTrue(ConnectionUtils.isNetworkAvailable(context));
        assertTrue(ConnectionUtils.isSearchRestricted(context));

        // With no active network at all, the device is unavailable and search is restricted, so
        // null counts as restricted rather than failing.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(ConnectionUtils.isNetworkAvailable(context));
        assertTrue(ConnectionUtils.isSearchRestricted(context));
    }
}
