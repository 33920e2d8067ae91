/*
 * Checks ConnectionIcons.getIconResource, which picks one status icon from a device's free space
 * percentage, remote access state, recorded title count, connection type and upload flag. Each
 * case sets one input near a boundary. Errors win over warnings, and warnings win over the plain
 * connection icon.
 */
package com.ralverio.nasneaccess.common;

import static org.junit.Assert.assertEquals;

import com.ralverio.nasneaccess.R;

import org.junit.Test;

/**
 * The status icon of a device (the widget's device slots): from its free space, remote access
 * term, recorded titles, connection and upload, in the order errors, warnings, connection.
 */
public class ConnectionIconsTest {
    /**
     * Connection and remote access codes passed straight to getIconResource.
     */
    private static final int OFFLINE = 0, LAN = 1, STUN = 3, RELAY = 4;
    private static final int FINE = 0, ENDING = 1, ENDED = 2;

    /** As the widget asks: free space %, remote access state, titles, connection, uploading. */
    private static int icon(int free, int remoteAccess, int titles, int connection, boolean uploading) {
        return ConnectionIcons.getIconResource(free, remoteAccess, titles, connection, uploading);
    }

    @Test
    public void iconForEachDeviceState() {
        // Nothing to tell: by the connection (none, direct or STUN, relayed).
        assertEquals(R.drawable.i_status_normal, icon(64, FINE, 4, OFFLINE, false));
        assertEquals(R.drawable.i_status_normal, icon(-1, FINE, 0, OFFLINE, false));    // a device not read yet
        assertEquals(R.drawable.device_status_remote, icon(64, FINE, 4, LAN, false));
        assertEquals(R.drawable.device_status_remote, icon(-1, FINE, 4, STUN, false));  // free space unknown
        assertEquals(R.drawable.device_status_remote_limited, icon(64, FINE, 4, RELAY, false));

        // Warnings: 10% free or less, 100 titles left or fewer, remote access ending, an upload.
        assertEquals(R.drawable.device_status_warning, icon(10, FINE, 4, LAN, false));
        // 11% free and 2899 titles are just short of both warning limits, so the plain LAN icon
        // stays; 10% and 2900 titles are the first values that warn.
        assertEquals(R.drawable.device_status_remote, icon(11, FINE, 2899, LAN, false));
        assertEquals(R.drawable.device_status_warning, icon(64, FINE, 2900, RELAY, false));
        assertEquals(R.drawable.device_status_warning, icon(64, ENDING, 4, LAN, false));
        assertEquals(R.drawable.device_status_warning, icon(64, FINE, 4, LAN, true));

        // Errors: 5% free or less, 50 titles left or fewer, remote access ended; over an upload.
        assertEquals(R.drawable.i_status_error, icon(5, FINE, 4, LAN, false));
        // 0% free with no connection is still an error: the error check comes before the
        // connection icon.
        assertEquals(R.drawable.i_status_error, icon(0, FINE, 4, OFFLINE, false));
        // 2950 titles is an error even though an upload by itself would only warn.
        assertEquals(R.drawable.i_status_error, icon(64, FINE, 2950, LAN, true));
        assertEquals(R.drawable.i_status_error, icon(64, FINE, 3000, LAN, false));
        assertEquals(R.drawable.i_status_error, icon(64, ENDED, 4, RELAY, true));
    }
}
