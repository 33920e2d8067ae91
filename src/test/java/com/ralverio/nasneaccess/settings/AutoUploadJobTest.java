/*
 * Drives the auto-upload settings through the UI, then checks real uploads against DeviceStandIn's
 * disk. The first half switches upload on in NcbUploadSettingActivity, which sends the test
 * through NcbFolderSelectActivity and back by an activity result. It then restarts through
 * BootUpActivity to check that AutoUploader still returns the same folder and timing. The second
 * half plays the system's part for AutoUploaderService: the fields service and servicesSeen carry
 * one instance and a cursor into the started-service list across calls, so each start intent is
 * delivered once. Photos are copied into the pictures directory and scanned, and the test waits
 * until each appears under its day folder.
 */
package com.ralverio.nasneaccess.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.ralverio.nasneaccess.BootUpActivity;
import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.autoupload.AutoUploader;
import com.ralverio.nasneaccess.autoupload.AutoUploaderService;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.folder.FolderItem;
import com.ralverio.nasneaccess.folder.NcbFolderSelectActivity;
import com.ralverio.nasneaccess.main.NcbMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standins.DeviceStandIn;
import standins.MediaStoreStandIn;

/**
 * Auto upload from the main screen's menu with the device stand-in registered: switched on, its
 * destination folder picked on the device, its condition set to always, all kept across a
 * restart; then each new photo in the phone's pictures goes to the chosen folder (into the
 * folder of its day, as the app files it), and none goes twice.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoUploadJobTest {
    /**
     * The one application instance, used for settings reads, the started-service list and media
     * scans.
     */
    private final Application app = JobSupport.app();
    /**
     * The running AutoUploaderService, or null when none has been created or the last one stopped
     * itself. Only runStartedServices creates or destroys it.
     */
    private ServiceController<AutoUploaderService> service;
    /**
     * Index of the next started-service intent not yet delivered. It only grows, so an intent
     * already handled is never delivered again, even though every call sees the whole list.
     */
    private int servicesSeen;

    @Test
    public void newPhotosGoToTheChosenFolderOnce() throws Exception {
        JobSupport.startStandIns();
        JobSupport.passFirstRun();
        ActivityController<NcbMainActivity> main = JobSupport.openMain();
        JobSupport.registerDevice();
        JobSupport.declineDevicePrompt();

        ActivityController<NcbUploadSettingActivity> screen = JobSupport.openFromMenu(main, 4, NcbUploadSettingActivity.class);
        Activity upload = screen.get();
        // "On" with no folder yet opens the folder picker; the folder picked there switches it on.
        JobSupport.tap(upload.findViewById(R.id.autoupload_on_btn));
        // Robolectric does not start the picker on its own. The intent the settings screen started
        // for a result is taken here and built into a real NcbFolderSelectActivity.
        ShadowActivity.IntentForResult pick = shadowOf(upload).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(NcbFolderSelectActivity.class, pick.intent).setup().get();
        ListView list = picker.findViewById(R.id.floor_list);
        // Each open waits until the first row's size exceeds the given depth, so the taps go down
        // one level at a time: device, then share, then Photos.
        open(list, deviceName(), 1);
        open(list, "share", 2);
        open(list, "Photos", 3);
        JobSupport.tap(picker.findViewById(R.id.select_button_layout));
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are handed back to the settings screen by hand, as
        // the system would do on return.
        shadowOf(upload).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The idle time lets the settings screen apply the returned folder before the always
        // button is tapped.
        JobSupport.idle(500);
        JobSupport.tap(upload.findViewById(R.id.upload_always_btn));
        assertUploadScreen(upload);
        JobSupport.closeScreen(screen, main);

        // Restart: the settings come back.
        main.pause().stop().destroy();
        Robolectric.buildActivity(BootUpActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        ActivityController<NcbMainActivity> again = JobSupport.openStarted(NcbMainActivity.class);
        JobSupport.declineDevicePrompt();
        screen = JobSupport.openFromMenu(again, 4, NcbUploadSettingActivity.class);
        assertUploadScreen(screen.get());
        // The stored folder keeps the disk prefix of the picked path, while the screen's label
        // shows it from /share on; both forms are checked.
        assertEquals("/disk0/share/Photos", AutoUploader.getInstance().getDirectory(app));
        assertEquals(AutoUploader.UploadTiming.ALWAYS, AutoUploader.getInstance().getUploadTiming(app));

        // The system runs the service that the app starts; the phone takes two photos.
        runStartedServices();
        File first = takePhoto("IMG_0001.jpg");
        // Uploads are filed by day: the folder name is the photo's last-modified time formatted as
        // yyyyMMdd in the default locale.
        File day = DeviceStandIn.get().disk().file("/disk0/share/Photos/"
                + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(first.lastModified()));
        // Equal length is taken as the upload being complete rather than still in progress; the
        // byte comparison after it then checks the content.
        assertTrue("the photo is uploaded", await(() -> new File(day, "IMG_0001.jpg").length() == first.length()));
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(new File(day, "IMG_0001.jpg").toPath()));

        File second = takePhoto("IMG_0002.jpg");
        assertTrue("the next photo is uploaded", await(() -> new File(day, "IMG_0002.jpg").length() == second.length()));
        // The extra idle gives any duplicate upload time to land before the folder is listed, so a
        // second copy would show in the count.
        JobSupport.idle(500);
        // day.list() holds every name in the day folder. Exactly two means no photo was written
        // twice under another name and nothing else was written there.
        List<String> onDevice = Arrays.asList(day.list());
        assertEquals("each photo once: " + onDevice, 2, onDevice.size());
    }

    /**
     * The name is read from RemoteDeviceCache, so the picker row and the settings label are
     * matched against whatever name the registered device carries.
     */
    private static String deviceName() {
        return RemoteDeviceCache.getInstance().getDeviceName(JobSupport.deviceId());
    }

    /**
     * Shared by the first visit and the visit after the restart, so the same checks show the
     * settings were kept. The path label is awaited because it may be filled after the screen
     * opens; the other checks are read at once.
     */
    private void assertUploadScreen(Activity upload) {
        assertTrue(upload.findViewById(R.id.autoupload_on_btn).isSelected());
        assertTrue(upload.findViewById(R.id.upload_always_btn).isSelected());
        assertEquals(deviceName(), ((TextView) upload.findViewById(R.id.upload_folder_device_name)).getText().toString());
        assertTrue(JobSupport.await(() -> "/share/Photos".contentEquals(((TextView) upload.findViewById(R.id.upload_folder_path)).getText())));
        assertTrue(AutoUploader.getInstance().isEnabled(app));
    }

    /** Taps the picker's row with this name and waits for the level below it. */
    private static void open(ListView list, String name, int depth) {
        assertTrue("the picker shows " + name, JobSupport.await(() -> row(list, name) >= 0));
        // The row is looked up again after the wait because the adapter may have been replaced
        // while it loaded.
        int row = row(list, name);
        JobSupport.idle(350);
        // The click builds the row's view from the adapter and passes the adapter's own item id,
        // as a real tap on that row would.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        // This wait's result is not asserted. A level that never loads shows up as a failed lookup
        // at the next open or at the selection.
        JobSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && ((FolderItem) list.getAdapter().getItem(0)).getSize() > depth);
    }

    private static int row(ListView list, String name) {
        // Linear search by exact name over the current adapter. It returns -1 when the name is
        // absent or when the list has no adapter yet, which the callers' waits treat as not ready.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (name.equals(((FolderItem) list.getAdapter().getItem(i)).getName())) {
                return i;
            }
        }
        return -1;
    }

    /** A photo saved into the phone's pictures and found by the media scanner. */
    private File takePhoto(String name) throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        File photo = new File(pictures, name);
        // Every photo gets the same sunset.jpg content, so the two uploads differ only in name.
        try (InputStream in = DeviceStandIn.class.getResourceAsStream("/standins/disk/disk0/share/Photos/sunset.jpg")) {
            Files.copy(in, photo.toPath());
        }
        MediaStoreStandIn.scanFile(app, photo);
        JobSupport.idle(100);
        // Serving started services right after the scan delivers any start that the new picture
        // caused.
        runStartedServices();
        return photo;
    }

    /**
     * The system's part for AutoUploaderService: each start the app asked for reaches one running
     * instance, created on the first; one that stopped itself is destroyed.
     */
    private void runStartedServices() {
        // getAllStartedServices returns every start since the test began, in order. servicesSeen
        // skips those already delivered, and starts for other services are stepped over but still
        // counted.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        for (; servicesSeen < started.size(); servicesSeen++) {
            Intent intent = started.get(servicesSeen);
            if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(AutoUploaderService.class.getName())) {
                continue;
            }
            if (service == null) {
                // The service is created only when none is running, so repeated starts reach the
                // same instance, as with a real started service.
                service = Robolectric.buildService(AutoUploaderService.class, intent).create();
            }
            // The start id is the intent's position in the started list plus one, giving ids 1, 2,
            // 3 in order; the flags argument is 0.
            service.withIntent(intent).startCommand(0, servicesSeen + 1);
            // A service that stopped itself is destroyed and forgotten, so the next start creates
            // a fresh instance.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
    }

    /** The uploads run on the app's threads against the stand-in: a bounded poll, serving started services. */
    private boolean await(java.util.function.BooleanSupplier condition) {
        // Four rounds of JobSupport.await, each serving started services on every check, so a
        // service started while an upload runs is picked up during the wait.
        for (int i = 0; i < 4; i++) {
            if (JobSupport.await(() -> {
                runStartedServices();
                return condition.getAsBoolean();
            })) {
                return true;
            }
        }
        return false;
    }
}
