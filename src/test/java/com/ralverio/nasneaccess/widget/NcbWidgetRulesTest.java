/*
 * Walks one registered device through states that each raise one widget notice. After every change
 * it refreshes the widget and checks which panel is shown, its status text, the colour of its
 * figure and of the whole text, and the icon of the first device slot. Device values are set
 * through the DeviceStandIn that startStandIns returns. The free-space, titles and remote-access
 * blocks each put their value back at the end, so the next block starts with no notice left over
 * from the one before.
 */
package com.ralverio.nasneaccess.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;

import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standins.DeviceStandIn;

/**
 * The rules under the widget: which notice and which slot icon each state of a device shows
 * (free space, recorded titles, remote access term, sharing).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = standins.ShadowWidgetHost.class)
public class NcbWidgetRulesTest {
    /**
     * Free space in GB: %d fills the leading digits of a byte count, so 40 gives 40000000000 of
     * 500000000000 bytes, which is 8%, and 20 gives 4%.
     */
    private static final String HDD = "[{\"total\": 500000000000, \"free\": %d000000000}]";
    /**
     * The four panels a device state can raise; assertNotice expects exactly one of them to be
     * shown.
     */
    private static final int[] NOTICES = {R.id.widget_hddlow, R.id.widget_recordcountlow, R.id.widget_expire,
            R.id.widget_sharepending};

    private PlacedWidget widget;

    @Test
    public void eachDeviceStateShowsItsNotice() throws Exception {
        DeviceStandIn device = JobSupport.startStandIns();
        JobSupport.passFirstRun();
        ActivityController<?> main = JobSupport.openMain();
        JobSupport.registerDevice();
        // Registration happens while the main screen is open, and the widget is placed only after
        // it.
        main.pause().stop();                        // to the home screen, where the widget is
        widget = new PlacedWidget();
        Application app = JobSupport.app();
        // Expected colours: normal for a status text whose figure is highlighted, error for a
        // whole text shown as an error.
        int normal = app.getColor(R.color.UITxt02);
        int error = app.getColor(R.color.UITxtError);

        // Connected on the local network, 64% free, 4 titles, nothing waiting: no notice.
        PlacedWidget.refreshNow();
        assertEquals(R.drawable.device_status_remote, widget.icon(R.id.widget_device01));
        assertNoNotice();

        // Free space: 10% or less is a warning, 5% or less an error.
        device.set("hdd", String.format(HDD, 40));
        PlacedWidget.refreshNow();
        assertNotice(R.id.widget_hddlow, R.id.widget_hddlow_status,
                "Free space: 8% left", Color.YELLOW, normal, R.drawable.device_status_warning);
        device.set("hdd", String.format(HDD, 20));
        PlacedWidget.refreshNow();
        assertNotice(R.id.widget_hddlow, R.id.widget_hddlow_status,
                "Free space: 4% left", Color.RED, normal, R.drawable.i_status_error);
        assertEquals("Living Room Recorder", widget.text(R.id.widget_hddlow_device_name));
        // 321 of 500 GB is about 64% free, which is the starting state with no free-space notice.
        device.set("hdd", String.format(HDD, 321));

        // Recorded titles, of 3000 at most: 100 left or fewer is a warning, 50 or fewer an error.
        device.set("titles", titles(2899));
        // 2899 titles leave 101 of 3000, one above the warning limit, so no notice is shown.
        PlacedWidget.refreshNow();
        assertNoNotice();
        device.set("titles", titles(2920));
        PlacedWidget.refreshNow();
        assertNotice(R.id.widget_recordcountlow, R.id.widget_recordcountlow_status,
                "Titles: 80 titles left", Color.YELLOW, normal, R.drawable.device_status_warning);
        device.set("titles", titles(2960));
        PlacedWidget.refreshNow();
        assertNotice(R.id.widget_recordcountlow, R.id.widget_recordcountlow_status,
                "Titles: 40 titles left", Color.RED, normal, R.drawable.i_status_error);
        // At 3000 there is no figure to highlight (highlight 0), and the whole text takes the
        // error colour.
        device.set("titles", titles(3000));
        PlacedWidget.refreshNow();
        assertNotice(R.id.widget_recordcountlow, R.id.widget_recordcountlow_status,
                app.getString(R.string.router_remote_recordcount_nomore), 0, error, R.drawable.i_status_error);
        device.set("titles", titles(4));

        // Remote access: its last 10 days are counted down (a day begun counts whole), then it has ended.
        device.set("remoteAccessDays", "11");
        // 11 days is one more than the 10 that are counted down, so there is no notice yet.
        PlacedWidget.refreshNow();
        assertNoNotice();
        device.set("remoteAccessDays", "3");
        PlacedWidget.refreshNow();
        assertNotice(R.id.widget_expire, R.id.widget_expire_status,
                "Remote access: 3 days left", Color.YELLOW, normal, R.drawable.device_status_warning);
        device.set("remoteAccessDays", "0");
        PlacedWidget.refreshNow();
        assertNotice(R.id.widget_expire, R.id.widget_expire_status,
                app.getString(R.string.router_remote_expire_expired), 0, error,
                R.drawable.i_status_error);
        // 90 days takes the expiry notice away again before the sharing block.
        device.set("remoteAccessDays", "90");

        // Sharing: a request waiting, or a tuner whose sync failed (codes 1114-1116 and 1118 are no failure).
        device.set("registerRequests", "[{\"matchingIdOwner\": 1, \"permitStatus\": 1, \"syncErrorcode\": 0}]");
        // A pending request and a failed sync both raise the sharing panel and leave the slot icon
        // unchanged; only the panel's own icon tells them apart. Their text colour is not checked
        // (null).
        PlacedWidget.refreshNow();
        assertNotice(R.id.widget_sharepending, R.id.widget_sharepending_status,
                app.getString(R.string.router_remote_share_pending), 0, null,
                R.drawable.device_status_remote);
        assertEquals(R.drawable.i_share_pending, widget.icon(R.id.widget_sharepending_icon));
        // 1114 is one of the codes the block counts as no failure, so nothing is shown.
        device.set("registerRequests", "[{\"matchingIdOwner\": 0, \"permitStatus\": 0, \"syncErrorcode\": 1114}]");
        PlacedWidget.refreshNow();
        assertNoNotice();
        device.set("registerRequests", "[{\"matchingIdOwner\": 0, \"permitStatus\": 0, \"syncErrorcode\": 7}]");
        PlacedWidget.refreshNow();
        assertNotice(R.id.widget_sharepending, R.id.widget_sharepending_status,
                app.getString(R.string.router_remote_share_error), 0, null,
                R.drawable.device_status_remote);
        assertEquals(R.drawable.i_share_error, widget.icon(R.id.widget_sharepending_icon));
    }

    /** The one notice shown, its status text (and the colours of the text and of its figure), the slot's icon. */
    private void assertNotice(int panel, int status, String text, int highlight, Integer color, int slotIcon) {
        // Every assertion fails with the describe text, so a mismatch shows everything the widget
        // displayed.
        String shown = widget.describe();
        for (int notice : NOTICES) {
            assertEquals(shown, notice == panel, widget.shows(notice));
        }
        assertEquals(shown, text, widget.text(status));
        assertEquals(shown, highlight, widget.highlight(status));
        if (color != null) {
            assertEquals(shown, (int) color, widget.textColor(status));
        }
        assertEquals(shown, slotIcon, widget.icon(R.id.widget_device01));
    }

    private void assertNoNotice() {
        for (int notice : NOTICES) {
            assertFalse(widget.describe(), widget.shows(notice));
        }
    }

    /** A title list of the given length (the widget reads only its count). */
    private static String titles(int count) {
        StringBuilder list = new StringBuilder("[");
        for (int i = 0; i < count; i++) {
            // Entries are joined by commas, with none before the first, and their ids run 1000,
            // 1001, ..., so titles(3) gives three entries.
            list.append(i == 0 ? "" : ",").append("{\"id\": \"").append(1000 + i).append("\"}");
        }
        return list.append(']').toString();
    }
}
