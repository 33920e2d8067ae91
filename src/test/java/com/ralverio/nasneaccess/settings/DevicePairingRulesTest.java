/*
 * Sets the device's registration result to 218 before the device list opens, then runs search and
 * pairing from the list directly, without the main screen. The list's private listController field
 * is read by reflection to check that the found row is keyed by the device's node id. The device
 * is already in RemoteDeviceCache when the registration dialog shows, before Next is tapped. After
 * the mobile quality steps, OK on the licence message finishes the list.
 */
package com.ralverio.nasneaccess.settings;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standins.DeviceStandIn;

/**
 * The rule behind a pairing that the device answers with an error code: the code still keeps
 * the device and goes on through the registration steps; code 218 ends in the licence-check
 * message instead of the success confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePairingRulesTest {

    @Test
    public void pairingErrorCodeKeepsTheDeviceAndCode218EndsInTheLicenceMessage() throws Exception {
        DeviceStandIn device = JobSupport.startStandIns();
        device.set("raRegisterResult", "218");
        JobSupport.passFirstRun();
        ActivityController<NcbDeviceListActivity> list = Robolectric.buildActivity(NcbDeviceListActivity.class).setup();
        // The first tap waits until TelepathyManager has started, so the search it starts can use
        // discovery.
        assertTrue(JobSupport.await(() -> com.draratro.dali.telepathyandroidclientlibrary.TelepathyManager.getInstance().isStarted()));
        ListView rows = list.get().findViewById(R.id.devices_list);
        tapRow(rows);
        ListViewController search = org.robolectric.util.ReflectionHelpers.getField(list.get(), "listController");
        // Telepathy's row carries the device id as its key.
        assertTrue(JobSupport.await(() -> device.nodeIdText().equals(search.getKeyAt(0))));

        // The second tap on position 0, now the found device, starts pairing.
        tapRow(rows);
        String next = list.get().getString(R.string.btn_next);
        assertTrue(JobSupport.await(() -> JobSupport.dialogTexts().contains(list.get().getString(R.string.title_reguser))));
        assertTrue(RemoteDeviceCache.getInstance().hasDevice(device.nodeIdText()));
        JobSupport.tapDialogButton(next);
        JobSupport.mobileQualitySteps();
        String licence = list.get().getString(R.string.msg_licensecheckerror);
        assertTrue(JobSupport.await(() -> JobSupport.dialogTexts().contains(licence)));
        JobSupport.tapDialogButton(list.get().getString(R.string.btn_ok));
        assertTrue(list.get().isFinishing());
    }

    private static void tapRow(ListView rows) {
        // The 350 ms idle before each tap lets the list settle, matching the other device tests.
        JobSupport.idle(350);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
    }
}
