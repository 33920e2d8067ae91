package com.ralverio.nasneaccess.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ui.TextInputDialog;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.main.NcbMainActivity;
import com.ralverio.nasneaccess.preferences.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

import standins.DeviceStandIn;
import standins.Kv;

/**
 * The devices job from the main screen with the device stand-in running: the phone's nickname is
 * typed in, the menu opens the device list, its search finds the stand-in, pairing registers the
 * phone there under that nickname, the list shows the device with its status icon, the
 * information screen shows its storage and network, follows a change of the stand-in's disk when
 * it comes back to the front, and unregister removes the device.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobTest {

    @Test
    public void findPairRegisterInspectUnregister() throws Exception {
        DeviceStandIn device = JobSupport.startStandIns();
        JobSupport.passFirstRun();
        ActivityController<NcbMainActivity> main = JobSupport.openMain();
        String id = device.nodeIdText();

        // Settings: the nickname input's OK is disabled while the text is empty.
        ActivityController<NcbSettingsActivity> settings = openFromMenu(main, 3, NcbSettingsActivity.class);
        JobSupport.tap(settings.get().findViewById(R.id.nickname_button));
        Dialog nicknameInput = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            nicknameInput = d instanceof TextInputDialog && d.isShowing() ? d : nicknameInput;
        }
        EditText input = nicknameInput.findViewById(R.id.editText);
        TextView ok = nicknameInput.findViewById(R.id.button1_text);
        input.setText("  ");
        assertFalse(ok.isEnabled());
        input.setText("Kitchen Tablet");
        assertTrue(ok.isEnabled());
        JobSupport.tap(ok);
        TextView nickname = settings.get().findViewById(R.id.nickname);
        assertTrue(JobSupport.await(() -> "Kitchen Tablet".contentEquals(nickname.getText())));
        backToMain(main, settings);

        // Device list, then its search (the add-device row after the registered ones).
        ActivityController<NcbDeviceListActivity> list = openFromMenu(main, 2, NcbDeviceListActivity.class);
        ListView rows = list.get().findViewById(R.id.devices_list);
        assertEquals(1, rows.getAdapter().getCount());
        Set<Thread> before = searching();
        JobSupport.idle(350);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertTrue(JobSupport.await(() -> searching().size() > before.size()));
        Set<Thread> search = searching();
        search.removeAll(before);
        // Back within the search's 10 seconds stops it; discovery's list still comes, so the search returns.
        JobSupport.backKey(list.get());
        assertTrue(JobSupport.await(() -> search.stream().noneMatch(Thread::isAlive)));
        JobSupport.idle(350);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertTrue(JobSupport.await(() -> rows.getAdapter().getCount() == 1 && rowText(rows, 0).contains(device.macAddr())));
        assertTrue(rowText(rows, 0), rowText(rows, 0).startsWith("Living Room Recorder | " + String.format(string(R.string.ip_addr), "127.0.0.1")));
        JobSupport.assertUsable(list.get().getWindow().getDecorView());

        // Pairing: the row, "Next", then the mobile quality steps the code asks for.
        JobSupport.idle(350);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertTrue(JobSupport.await(() -> JobSupport.dialogTexts().contains(string(R.string.title_reguser))));
        JobSupport.tapDialogButton(string(R.string.btn_next));
        JobSupport.mobileQualitySteps();
        assertTrue(list.get().isFinishing());
        backToMain(main, list);
        assertTrue(RemoteDeviceCache.getInstance().hasDevice(id));
        assertTrue(SettingsStore.getInstance().getString("RegistRemoteDeviceInfo_01", "").startsWith(id + "\tLiving Room Recorder"));
        assertTrue(device.registeredNames().contains("Kitchen Tablet"));

        // The registered list: the device, its status icon and its storage.
        list = openFromMenu(main, 2, NcbDeviceListActivity.class);
        ListView registered = list.get().findViewById(R.id.devices_list);
        assertTrue(JobSupport.await(() -> registered.getAdapter().getCount() == 2
                && rowText(registered, 0).contains(storage(device))));
        assertEquals("the row that adds a device says so", string(R.string.label_add_device), rowText(registered, 1).trim());
        assertEquals(R.drawable.ic_cnn_others, shadowOf(((ImageView) registered.getAdapter().getView(0, null, registered)
                .findViewById(R.id.IconStatus)).getDrawable()).getCreatedFromResId());

        // Its information screen: name, MAC, IP and the storage the stand-in reports.
        JobSupport.idle(350);
        registered.performItemClick(registered.getAdapter().getView(0, null, registered), 0, 0);
        list.pause();
        ActivityController<NcbDeviceInfoActivity> info = JobSupport.openStarted(NcbDeviceInfoActivity.class);
        JobSupport.assertUsable(info.get().getWindow().getDecorView());
        TextView free = info.get().findViewById(R.id.c006_widget_internal_storage_info_free);
        TextView used = info.get().findViewById(R.id.c006_widget_internal_storage_info);
        assertTrue(JobSupport.await(() -> free.getText().toString().contains(size(device, true))));
        assertTrue(used.getText().toString().contains(size(device, false)));
        assertEquals("Living Room Recorder", text(info, R.id.c006_widget_title));
        assertEquals(device.macAddr(), text(info, R.id.c006_widget_line3));
        assertEquals("127.0.0.1", text(info, R.id.c006_widget_line5));

        // The disk fills up on the device; the screen's refresh opens the device's page and the
        // screen reads the device again when it comes back to the front.
        device.set("hdd", "[{\"total\": 500107862016, \"free\": 25000000000}]");
        JobSupport.tap(info.get().findViewById(R.id.c006_widget_refresh));
        Intent page = shadowOf(JobSupport.app()).getNextStartedActivity();
        assertEquals("http://127.0.0.1", page.getDataString());
        info.pause().resume();
        assertTrue(JobSupport.await(() -> free.getText().toString().contains(size(device, true))));
        assertTrue(used.getText().toString().contains(size(device, false)));

        // Unregister.
        JobSupport.tap(info.get().findViewById(R.id.c006_widget_unregister));
        assertTrue(JobSupport.dialogTexts().contains("Living Room Recorder" + string(R.string.C062_MSG_CONFIRM_UNREGISTER)));
        JobSupport.tapDialogButton(string(R.string.C062_BTN_LABEL_UNREGISTER));
        assertTrue(JobSupport.await(() -> !RemoteDeviceCache.getInstance().hasDevice(id)));
        assertTrue(JobSupport.await(() -> JobSupport.dialogTexts().contains(string(R.string.C062_BTN_LABEL_OK))));
        JobSupport.tapDialogButton(string(R.string.C062_BTN_LABEL_OK));
        assertTrue(info.get().isFinishing());
        assertEquals("", SettingsStore.getInstance().getString("RegistRemoteDeviceInfo_01", ""));
        // Back on the device list: only the add-device row is left.
        info.pause();
        list.resume();
        info.stop().destroy();
        ListView left = list.get().findViewById(R.id.devices_list);
        assertTrue(JobSupport.await(() -> left.getAdapter().getCount() == 1));
    }

    /** The main screen's menu (the header button's popup), item {@code item}, and the screen it opens over it. */
    private static <T extends android.app.Activity> ActivityController<T> openFromMenu(
            ActivityController<NcbMainActivity> main, int item, Class<T> type) {
        main.get().onLoadingChanged(false);
        JobSupport.tap(main.get().findViewById(item));
        main.pause();
        ActivityController<T> opened = JobSupport.openStarted(type);
        main.stop();
        return opened;
    }

    /** Back from a screen to the main screen under it, as the system does. */
    private static void backToMain(ActivityController<NcbMainActivity> main, ActivityController<?> top) {
        top.pause();
        main.restart().resume();
        top.stop().destroy();
        JobSupport.idle(300);
    }

    private static String rowText(ListView list, int position) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : JobSupport.shownTexts(list.getAdapter().getView(position, null, list))) {
            sb.append(sb.length() == 0 ? "" : " | ").append(t.getText());
        }
        return sb.toString().replace('\u00a0', ' ');
    }

    private static String text(ActivityController<?> a, int id) {
        return ((TextView) a.get().findViewById(id)).getText().toString();
    }

    /** The free or used size of the stand-in's first volume, as the app writes sizes. */
    private static String size(DeviceStandIn device, boolean free) {
        Kv hdd = device.hddInfo();
        long freeBytes = hdd.getLong("FreeVolumeSize[0]", 0);
        long bytes = free ? freeBytes : hdd.getLong("TotalVolumeSize[0]", 0) - freeBytes;
        return UiUtility.formatFileSize(JobSupport.app(), bytes);
    }

    /** The device list's storage line (UiUtility.formatTimeRangeHtml, without its markup). */
    private static String storage(DeviceStandIn device) {
        return String.format(string(R.string.fmt_storage_free), size(device, true)) + "    "
                + String.format(string(R.string.fmt_storage_used), size(device, false));
    }

    private static String string(int id) {
        return JobSupport.app().getString(id);
    }

    /** Threads in RemoteDeviceManager.searchDevices, which waits for discovery's list. */
    private static Set<Thread> searching() {
        Set<Thread> found = new HashSet<>();
        Thread.getAllStackTraces().forEach((t, stack) -> {
            for (StackTraceElement f : stack) {
                if (f.getMethodName().equals("searchDevices")) found.add(t);
            }
        });
        return found;
    }
}
