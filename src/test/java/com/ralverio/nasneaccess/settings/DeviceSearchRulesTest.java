/*
 * Turns off the device's telepathy discovery and reports software version 150, so the search finds
 * the device only over SSDP and a tap on it goes through the version check. The same row is tapped
 * twice. With 150 it shows the update prompt, whose confirm button opens the device's page. With
 * 200 set on the device it shows the wrong-device message. Rows and dialogs are read through
 * JobSupport.shownTexts, and dialogShowing finds the showing dialog by its exact text so that
 * dialog's own button can be tapped.
 */
package com.ralverio.nasneaccess.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standins.DeviceStandIn;

/**
 * The rules behind a tap on a found device: a device that only SSDP finds is checked by its
 * software version (below 200: the code's "update it" prompt, which opens the device's page;
 * otherwise "not a supported recorder").
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSearchRulesTest {

    @Test
    public void firmwareCheck() throws Exception {
        DeviceStandIn device = JobSupport.startStandIns();
        // Old device software: no telepathy discovery, SSDP and the web API only.
        device.set("telepathyDiscovery", "false");
        // The version value carries its JSON quotes, so it is sent as a string, not a number.
        device.set("softwareVersion", "\"150\"");
        JobSupport.passFirstRun();
        ActivityController<NcbDeviceListActivity> list = Robolectric.buildActivity(NcbDeviceListActivity.class).setup();
        assertTrue(JobSupport.await(() -> com.draratro.dali.telepathyandroidclientlibrary.TelepathyManager.getInstance().isStarted()));
        ListView rows = list.get().findViewById(R.id.devices_list);
        JobSupport.idle(350);
        // This first tap is on the add row and starts the search; tapRow below then taps the found
        // device at the same position.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);

        // SSDP's row: the description's friendly name, the address and the web API's MAC address.
        assertTrue(JobSupport.await(() -> rows.getAdapter().getCount() == 1 && rowText(rows).contains(device.macAddr())));
        // IP and MAC sit in one text view joined by four spaces, while " | " separates distinct
        // views.
        assertEquals("Living Room Recorder | " + String.format(list.get().getString(R.string.ip_addr), "127.0.0.1") + "    "
                + String.format(list.get().getString(R.string.mac_addr), device.macAddr()), rowText(rows));
        tapRow(rows);
        String update = list.get().getString(R.string.msg_tosetstdt);
        assertTrue(JobSupport.await(() -> JobSupport.dialogTexts().contains(update)));
        // Its confirm button opens the device's page.
        JobSupport.tap(dialogShowing(update).findViewById(R.id.button1_text));
        Intent page = shadowOf(JobSupport.app()).getNextStartedActivity();
        assertEquals("http://127.0.0.1", page.getDataString());

        // At 200 the device no longer gets the update prompt, so the same row is now rejected as
        // the wrong kind of device.
        device.set("softwareVersion", "\"200\"");
        tapRow(rows);
        String wrong = list.get().getString(R.string.fail_wrong_device);
        assertTrue(JobSupport.await(() -> JobSupport.dialogTexts().contains(wrong)));
        JobSupport.tapDialogButton(list.get().getString(R.string.btn_ok));
    }

    private static void tapRow(ListView rows) {
        JobSupport.idle(350);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
    }

    private static String rowText(ListView rows) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : JobSupport.shownTexts(rows.getAdapter().getView(0, null, rows))) {
            sb.append(sb.length() == 0 ? "" : " | ").append(t.getText());
        }
        // Unlike DeviceJobTest's rowText, non-breaking spaces are kept as they are.
        return sb.toString();
    }

    private static Dialog dialogShowing(String text) {
        // Only showing dialogs are searched, and each shown text must equal the message whole, so
        // a dialog that merely contains it does not match. When none matches, an AssertionError
        // naming the text fails the caller.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && JobSupport.shownTexts(d.getWindow().getDecorView()).stream()
                    .anyMatch(t -> text.contentEquals(t.getText()))) {
                return d;
            }
        }
        throw new AssertionError("no dialog shows " + text);
    }
}
