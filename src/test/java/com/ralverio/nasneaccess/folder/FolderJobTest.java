package com.ralverio.nasneaccess.folder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ui.ProgressDialog2;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.main.NcbMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standins.DeviceDisk;
import standins.DeviceStandIn;

/**
 * The folder tab of the main screen with a registered device stand-in: the device's shares and
 * the phone's folders, file and folder information, copy and move both ways through the
 * destination picker, the selection bar's Send and Move, rename, delete, a new folder and the
 * search by name; a photo's thumbnail shows in the browse list and in the search results.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderJobTest {
    private static final String DEVICE = "Living Room Recorder";
    private ActivityController<NcbMainActivity> main;
    private Activity current;

    @Test
    public void folderTabBrowsesEditsAndTransfersBetweenPhoneAndDevice() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        Files.write(new File(pictures, "phone.jpg").toPath(), new byte[] {1, 2, 3, 4, 5});
        DeviceStandIn device = JobSupport.startStandIns();
        DeviceDisk disk = device.disk();
        // The device with a second (external) disk and its share.
        device.set("hdd", "[{\"total\": 500107862016, \"free\": 321000000000}, {\"total\": 2000000000000, \"free\": 1500000000000}]");
        device.set("shares", "{\"nasName\": \"LivingRoomNAS\", \"sharedNames\": [\"share\", \"usbshare\"]}");
        disk.mkdir("/disk1");
        disk.mkdir("/disk1/share");
        // A file with an audio name that the media server knows no type for.
        Files.write(disk.file("/disk0/share/Music/untagged.m4a").toPath(), new byte[] {1, 2, 3, 4});
        long modified = new java.util.GregorianCalendar(2024, 2, 15, 9, 30).getTimeInMillis();
        assertTrue(disk.file("/disk0/share/Photos").setLastModified(modified));
        JobSupport.passFirstRun();
        main = JobSupport.openMain();
        current = main.get();
        JobSupport.registerDevice();
        JobSupport.declineDevicePrompt();
        ListView list = (ListView) current.findViewById(R.id.floor_list);
        String phone = Build.MODEL;
        String images = current.getString(R.string.images);

        // The tab lists the device and the phone; the device its internal and external shares.
        await(() -> JobSupport.folderRow(list, DEVICE) >= 0 && JobSupport.folderRow(list, phone) >= 0);
        JobSupport.assertUsable(current.getWindow().getDecorView());
        // The device's row shows both disks' used and free space, as the device list does.
        String used = current.getString(R.string.fmt_storage_used, UiUtility.formatFileSize(current, 679107862016L));
        String free = current.getString(R.string.fmt_storage_free, UiUtility.formatFileSize(current, 1821000000000L));
        await(() -> screenText().contains(used) && screenText().contains(free));
        openPath(list, DEVICE);
        await(() -> JobSupport.folderRow(list, "share") >= 0 && JobSupport.folderRow(list, "usbshare") >= 0);
        // Folder and file information (the folder's counts come from the media cache's crawl).
        await(() -> JobSupport.contents("path = '/disk0/share/Photos'") == 3);
        openPath(list, DEVICE, "share");
        await(() -> JobSupport.folderRow(list, "Photos") >= 0 && JobSupport.folderRow(list, "Music") >= 0 && screenText().contains("3 items"));
        longClick(list, "Photos");
        String date = android.text.format.DateFormat.getDateFormat(current).format(new java.util.Date(modified));
        await(() -> dialogText().contains("3 items") && dialogText().contains(date));
        back();
        openPath(list, DEVICE, "share", "Photos");
        list.setSelection(JobSupport.folderRow(list, "sunset.jpg"));
        await(() -> thumbnailShown(list, "sunset.jpg", R.id.poster_image));
        longClick(list, "sunset.jpg");
        await(() -> dialogText().contains("sunset.jpg") && dialogText().contains("797 B"));
        back();
        // The back key goes up one level at a time (at the top it is left to the activity, below).
        ViewGroup floors = (ViewGroup) current.findViewById(R.id.filter_bar_container);
        backKey();
        await(() -> floors.getChildCount() == 3 && JobSupport.folderRow(list, "Photos") >= 0);
        backKey();
        await(() -> floors.getChildCount() == 2 && JobSupport.folderRow(list, "usbshare") >= 0);
        backKey();
        await(() -> floors.getChildCount() == 1 && JobSupport.folderRow(list, phone) >= 0);
        assertFalse(current.isFinishing());

        // Copy device -> phone, with progress.
        transfer(list, R.string.btn_copy, new String[] {DEVICE, "share", "Photos"}, "sunset.jpg", phone, images);
        assertArrayEquals(Files.readAllBytes(disk.file("/disk0/share/Photos/sunset.jpg").toPath()),
                Files.readAllBytes(new File(pictures, "sunset.jpg").toPath()));
        assertTrue(progressReached(100));
        // Copy phone -> device.
        transfer(list, R.string.btn_copy, new String[] {phone, images}, "phone.jpg", DEVICE, "share", "Photos");
        assertNotNull(disk.stat("/disk0/share/Photos/phone.jpg"));
        assertTrue(new File(pictures, "phone.jpg").exists());
        // Move device -> phone, then phone -> device (into the external share).
        transfer(list, R.string.btn_move, new String[] {DEVICE, "share", "Photos"}, "portrait.jpg", phone, images);
        assertTrue(new File(pictures, "portrait.jpg").exists());
        assertNull(disk.stat("/disk0/share/Photos/portrait.jpg"));
        transfer(list, R.string.btn_move, new String[] {phone, images}, "portrait.jpg", DEVICE, "usbshare");
        assertEquals(816L, disk.stat("/disk1/share/portrait.jpg")[1]);
        assertFalse(new File(pictures, "portrait.jpg").exists());

        // The selection bar (the menu's first entry selects rows): Send copies and keeps the
        // source, Move moves it; each opens the destination picker under its own title.
        selectionBar(list, R.string.label_send, R.string.title_send_to_device, "sunset.jpg", DEVICE, "share");
        assertNotNull(disk.stat("/disk0/share/sunset.jpg"));
        assertTrue(new File(pictures, "sunset.jpg").exists());
        selectionBar(list, R.string.btn_move, R.string.title_move_to_device, "phone.jpg", DEVICE, "share");
        assertNotNull(disk.stat("/disk0/share/phone.jpg"));
        assertFalse(new File(pictures, "phone.jpg").exists());

        // Rename and delete on the device.
        openPath(list, DEVICE, "share", "Photos");
        longClick(list, "harbour.png");
        await(() -> dialogText().contains("harbour.png"));
        press(R.id.txtRename);
        ((EditText) topDialog().findViewById(R.id.editText)).setText("bay.png");
        press(R.id.button1_text);
        await(() -> JobSupport.folderRow(list, "bay.png") >= 0 && dialogs().isEmpty());
        assertNotNull(disk.stat("/disk0/share/Photos/bay.png"));
        longClick(list, "phone.jpg");
        await(() -> dialogText().contains("phone.jpg"));
        press(R.id.txtDelete);
        press(R.id.button1_text);
        await(() -> dialogText().contains(current.getString(R.string.STR_DEL_SUCCESS_ID)));
        press(R.id.button1_text);
        await(() -> JobSupport.folderRow(list, "phone.jpg") < 0);
        assertNull(disk.stat("/disk0/share/Photos/phone.jpg"));

        // A new folder: an empty name leaves the code's OK disabled.
        tapUntil(current.findViewById(R.id.action_bar_back), () -> !dialogs().isEmpty());
        TextView create = (TextView) topDialog().findViewById(R.id.button1_text);
        assertFalse(create.isEnabled());
        ((EditText) topDialog().findViewById(R.id.editText)).setText("Album");
        assertTrue(create.isEnabled());
        press(R.id.button1_text);
        await(() -> JobSupport.folderRow(list, "Album") >= 0);
        assertTrue(disk.file("/disk0/share/Photos/Album").isDirectory());

        // Search by name.
        ((EditText) current.findViewById(R.id.ImportSearchField)).setText("bay");
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1
                && screenText().contains("bay.png"));
        ((EditText) current.findViewById(R.id.ImportSearchField)).setText("sunset");
        await(() -> thumbnailShown(list, "sunset.jpg", R.id.icon));
        // A hit with an audio name and no media information asks first; Play opens it.
        ((EditText) current.findViewById(R.id.ImportSearchField)).setText("");
        openPath(list, DEVICE, "share", "Music");
        ((EditText) current.findViewById(R.id.ImportSearchField)).setText("untagged");
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 && screenText().contains("untagged.m4a"));
        shadowOf(JobSupport.app()).clearNextStartedActivities();
        JobSupport.touch(list.getChildAt(0));
        await(() -> JobSupport.dialogText(current.getString(R.string.no_meta_data_in_content)) != null);
        assertTrue(JobSupport.tapDialogButton(current.getString(R.string.play)));
        await(() -> {
            Intent view = shadowOf(JobSupport.app()).peekNextStartedActivity();
            return view != null && Intent.ACTION_VIEW.equals(view.getAction());
        });

        // At the top of the tab, the back key closes the main screen.
        ((EditText) current.findViewById(R.id.ImportSearchField)).setText("");
        openPath(list, DEVICE);
        backKey();
        await(() -> floors.getChildCount() == 1 && JobSupport.folderRow(list, phone) >= 0);
        backKey();
        assertTrue(current.isFinishing());
    }

    /** Long-presses an item, presses Copy (a send) or Move in its information by its word, and picks a destination. */
    private void transfer(ListView list, int word, String[] from, String name, String... to) throws Exception {
        openPath(list, from);
        longClick(list, name);
        String label = current.getString(word);
        await(() -> JobSupport.dialogText(label) != null && JobSupport.dialogText(label).isEnabled());
        tapUntil(JobSupport.dialogText(label), () -> shadowOf(current).peekNextStartedActivityForResult() != null);
        pick(word == R.string.btn_copy ? R.string.msg_send_complete : R.string.msg_move_complete, to);
    }

    /** Selects a phone picture through the main menu's first entry, then taps a selection bar word. */
    private void selectionBar(ListView list, int word, int title, String name, String... to) throws Exception {
        openPath(list, Build.MODEL, current.getString(R.string.images));
        JobSupport.tap(current.findViewById(R.id.header_icon_back));
        tapUntil(JobSupport.shownText(current.findViewById(R.id.main_container_dialog), current.getString(R.string.menu_select_items)),
                () -> current.findViewById(R.id.control_import_menu_all_button) != null);
        JobSupport.tapFolderRow(list, name);
        tapUntil(JobSupport.shownText(current.getWindow().getDecorView(), current.getString(word)),
                () -> shadowOf(current).peekNextStartedActivityForResult() != null);
        assertEquals(title, shadowOf(current).peekNextStartedActivityForResult().intent
                .getIntExtra("SelectFolderHeaderTitleKey", 0));
        pick(word == R.string.label_send ? R.string.msg_send_complete : R.string.msg_move_complete, to);
    }

    /** In the destination picker that the main screen started: opens the folders, selects, and waits for the result. */
    private void pick(int complete, String... to) throws Exception {
        ShadowActivity.IntentForResult picker = shadowOf(current).getNextStartedActivityForResult();
        main.pause();
        ActivityController<NcbFolderSelectActivity> select =
                Robolectric.buildActivity(NcbFolderSelectActivity.class, picker.intent).setup();
        current = select.get();
        JobSupport.openFolders((ListView) current.findViewById(R.id.floor_list),
                (ViewGroup) current.findViewById(R.id.filter_bar_container), to);
        await(() -> current.findViewById(R.id.select_button_layout).isEnabled());
        tapUntil(current.findViewById(R.id.select_button_layout), () -> current.isFinishing());
        int result = shadowOf(current).getResultCode();
        Intent data = shadowOf(current).getResultIntent();
        select.pause().stop().destroy();
        current = main.get();
        shadowOf(current).receiveResult(picker.intent, result, data);
        main.resume();
        String done = current.getString(complete);
        await(() -> dialogText().contains(done));
        press(R.id.button1_text);
    }

    /** The named row shows the picture that its loader made (64 x 64), the view and its parents shown. */
    private boolean thumbnailShown(ListView list, String name, int id) {
        int size = current.getResources().getDimensionPixelSize(R.dimen.list_thumbnail_size);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ImageView image = (ImageView) row.findViewById(id);
            if (JobSupport.shownText(row, name) != null && image != null && image.isShown()
                    && image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == size) {
                return true;
            }
        }
        return false;
    }

    private boolean progressReached(int percent) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog2
                    && (percent + "%").contentEquals(((TextView) dialog.findViewById(R.id.dialog_percent)).getText())) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- the user's hands

    /** Opens the root, then each named folder in turn, and waits for the last one's list. */
    private void openPath(ListView list, String... names) throws Exception {
        ViewGroup floors = (ViewGroup) current.findViewById(R.id.filter_bar_container);
        tapUntil(current.findViewById(R.id.root_folder_frame), () -> floors.getChildCount() == 1);
        JobSupport.openFolders(list, floors, names);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) != null
                && ((FolderItem) list.getAdapter().getItem(0)).getSize() == names.length + 1);
    }

    private void longClick(ListView list, String name) throws Exception {
        await(() -> JobSupport.folderRow(list, name) >= 0);
        JobSupport.longPressFolderRow(list, name);
    }

    /** Taps until the tap shows its effect (a tap lost to the app's own 300 ms guard is repeated). */
    private void tapUntil(View view, BooleanSupplier effect) throws Exception {
        for (int i = 0; i < 5 && !effect.getAsBoolean(); i++) {
            JobSupport.tap(view);
        }
        assertTrue(effect.getAsBoolean());
    }

    private void press(int button) throws Exception {
        Dialog dialog = topDialog();
        tapUntil(dialog.findViewById(button), () -> dialogs().isEmpty() || topDialog() != dialog);
    }

    /** The phone's back key on the main screen. */
    private void backKey() {
        JobSupport.backKey(current);
    }

    private void back() throws Exception {
        Dialog dialog = topDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        JobSupport.idle(300);
    }

    private static void await(BooleanSupplier condition) {
        assertTrue(JobSupport.await(condition));
    }

    private static List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                showing.add(dialog);
            }
        }
        return showing;
    }

    private static Dialog topDialog() {
        List<Dialog> showing = dialogs();
        return showing.isEmpty() ? null : showing.get(showing.size() - 1);
    }

    private static String dialogText() {
        Dialog dialog = topDialog();
        return dialog == null ? "" : texts(dialog.getWindow().getDecorView());
    }

    private String screenText() {
        return texts(current.getWindow().getDecorView());
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                out.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }
}
