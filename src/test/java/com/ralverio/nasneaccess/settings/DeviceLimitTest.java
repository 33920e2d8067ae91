/*
 * Fills all eight registry slots in SettingsStore before the device list opens, so
 * RemoteDeviceCache reads eight devices and the list shows eight rows plus the add row. Tapping
 * that add row must raise the unregister-first message and leave the list as it was. The search
 * status stays gone, no search dialog appears, and after OK the header keeps the registered-list
 * title.
 */
package com.ralverio.nasneaccess.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.preferences.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * At most 8 devices, as the code counts them: with 8 registered, the device list's add row
 * answers with the code's "unregister one first" message instead of a search.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLimitTest {

    @Test
    public void eightRegisteredDevicesLeaveNoRoomForASearch() {
        JobSupport.passFirstRun();
        // The registry as RemoteDeviceCache writes it: one "id<TAB>name" line per slot, 8 slots.
        for (int i = 1; i <= 8; i++) {
            // Slot keys run RegistRemoteDeviceInfo_01 to _08, and each id ends in its slot number,
            // so all eight ids differ.
            SettingsStore.getInstance().putString(String.format("RegistRemoteDeviceInfo_%02d", i),
                    String.format("05A1C2E3-0000-0000-0000-00000000B00%d\tRecorder %d", i, i));
        }
        ActivityController<NcbDeviceListActivity> list = Robolectric.buildActivity(NcbDeviceListActivity.class).setup();
        JobSupport.idle(500);
        // The cache count is checked before the rows, so a failure here points to reading the
        // registry rather than to drawing the list.
        assertEquals(8, RemoteDeviceCache.getInstance().getDeviceIds().length);
        ListView rows = list.get().findViewById(R.id.devices_list);
        assertTrue(JobSupport.await(() -> rows.getAdapter().getCount() == 9));
        // The footer's count label is hidden at 8 devices.
        assertEquals(View.INVISIBLE, list.get().findViewById(R.id.footer_label).getVisibility());

        JobSupport.idle(350);
        // Position 8 is the ninth row, the add row after the eight devices.
        rows.performItemClick(rows.getAdapter().getView(8, null, rows), 8, 0);
        JobSupport.idle(300);
        assertTrue(JobSupport.dialogTexts().contains(list.get().getString(R.string.msg_UnregisterCurrentNcbBeforeAddingNew)));
        // Still the registered list: no search was started.
        assertEquals(View.GONE, list.get().findViewById(R.id.status_text).getVisibility());
        assertNull(JobSupport.dialogText(list.get().getString(R.string.hd_DeviceSearch)));
        // The result of tapDialogButton is asserted, so a missing OK button fails here.
        assertTrue(JobSupport.tapDialogButton(list.get().getString(R.string.btn_Ok)));
        assertEquals(list.get().getString(R.string.hd_RegisteredDeviceList),
                ((TextView) list.get().findViewById(R.id.header_title)).getText().toString());
    }
}
