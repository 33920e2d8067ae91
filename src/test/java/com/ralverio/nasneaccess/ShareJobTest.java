/*
 * Drives whole share jobs. share() builds the system's share intent, lets ShareActivity hand it on
 * and returns the LaunchActivity it started; pick() opens folders in that screen's destination
 * picker and confirms; await() polls until a dialog or state shows up. The test uploads two files
 * and compares them byte for byte with the device copies, then shares a changed a.jpg again and
 * answers Replace. share, resolve, pick and await are package-level helpers that ShareConflictTest
 * and ShareRulesTest reuse.
 */
package com.ralverio.nasneaccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralverio.nasneaccess.common.ui.ProgressDialog2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standins.DeviceDisk;
import standins.DeviceStandIn;

/**
 * Another app shares two of the phone's files: ShareActivity hands them to LaunchActivity, the
 * user picks a folder on the registered device stand-in and the files are uploaded there; a
 * share of a file that is there already gets the code's file-exists dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {
    private static final String PHOTOS = "/disk0/share/Photos";

    @Test
    public void sharedFilesAreUploadedIntoThePickedFolder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // a.jpg is 6000 bytes of 1 and b.jpg is 3 bytes of 2. share(..., b, a) sends a.jpg last,
        // so the progress dialog's final state comes from the larger file.
        File a = file(pictures, "a.jpg", 6000, 1);
        File b = file(pictures, "b.jpg", 3, 2);
        JobSupport.startWithDevice();
        JobSupport.declineDevicePrompt();
        DeviceDisk disk = DeviceStandIn.get().disk();

        // Two files shared: both are uploaded into the folder picked on the device, with progress
        // (the last one, in two blocks, leaves the progress dialog at 100%).
        ActivityController<LaunchActivity> launch = share(Intent.ACTION_SEND_MULTIPLE, b, a);
        pick(launch, "Living Room Recorder", "share", "Photos");
        // The completion message is polled for, since it appears only after both uploads have
        // ended.
        await(() -> JobSupport.dialogText(launch.get().getString(R.string.msg_send_complete)) != null);
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(disk.file(PHOTOS + "/a.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(disk.file(PHOTOS + "/b.jpg").toPath()));
        assertTrue(progressReached());
        // OK on the completion dialog finishes LaunchActivity. Destroying its controller lets the
        // next share() pick up a new LaunchActivity from openStarted.
        assertTrue(JobSupport.tapDialogButton(launch.get().getString(R.string.btn_ok)));
        assertTrue(launch.get().isFinishing());
        launch.pause().stop().destroy();

        // A file that is there already: the code's file-exists dialog; "Replace" overwrites it.
        file(pictures, "a.jpg", 10, 3);
        // a.jpg was just rewritten as 10 bytes of 3, so it now differs from the device copy; the
        // byte comparison after Replace shows the overwrite happened.
        ActivityController<LaunchActivity> again = share(Intent.ACTION_SEND, a);
        pick(again, "Living Room Recorder", "share", "Photos");
        String exists = again.get().getString(R.string.fmt_confirm_overwrite, "a.jpg");
        // The dialog text is the format string filled with the file name, so it matches only the
        // dialog for a.jpg.
        await(() -> JobSupport.dialogText(exists) != null);
        assertTrue(JobSupport.tapDialogButton(again.get().getString(R.string.btn_replace)));
        await(() -> JobSupport.dialogText(again.get().getString(R.string.msg_send_complete)) != null);
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(disk.file(PHOTOS + "/a.jpg").toPath()));

        // The app-finish broadcast closes the screen.
        LocalBroadcastManager.getInstance(JobSupport.app())
                .sendBroadcast(new Intent("com.ralverio.nasneaccess.action.app_finish"));
        // LocalBroadcastManager delivers only to receivers registered in this process; idling
        // gives LaunchActivity time to react and finish.
        JobSupport.idle(100);
        assertTrue(again.get().isFinishing());
    }

    /**
     * Creates dir if needed and writes size bytes all set to fill, replacing any earlier file of
     * that name. The (byte) cast keeps only the low eight bits of fill.
     */
    private static File file(File dir, String name, int size, int fill) throws Exception {
        dir.mkdirs();
        byte[] data = new byte[size];
        java.util.Arrays.fill(data, (byte) fill);
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    /** Another app's share of the files, as the system delivers it, up to the LaunchActivity it opens. */
    static ActivityController<LaunchActivity> share(String action, File... files) {
        ArrayList<Uri> streams = new ArrayList<>();
        for (File f : files) {
            streams.add(Uri.fromFile(f));
        }
        Intent send = new Intent(action).setType("image/jpeg");
        // One file goes as a single EXTRA_STREAM Uri and several go as a Parcelable ArrayList
        // under the same key: the two forms that ACTION_SEND and ACTION_SEND_MULTIPLE carry.
        if (files.length == 1) {
            send.putExtra(Intent.EXTRA_STREAM, streams.get(0));
        } else {
            send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        }
        // Resolving fills in the component the package manager matched, so the intent reaches the
        // activity the manifest declares for this share.
        ActivityController<ShareActivity> share = Robolectric.buildActivity(ShareActivity.class, resolve(send)).setup();
        JobSupport.idle(300);
        // ShareActivity must be finishing after it hands the files on; openStarted then builds the
        // LaunchActivity it started.
        assertTrue(share.get().isFinishing());
        share.pause().stop().destroy();
        return JobSupport.openStarted(LaunchActivity.class);
    }

    /** The share target that the system picks for the intent (the manifest's ShareActivity). */
    static Intent resolve(Intent send) {
        List<ResolveInfo> found = JobSupport.app().getPackageManager().queryIntentActivities(send, 0);
        // The first match is taken; with no match, get(0) throws and the test fails.
        ResolveInfo target = found.get(0);
        return send.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));
    }

    /** Opens the named folders in the destination picker and taps its select button. */
    static void pick(ActivityController<LaunchActivity> launch, String... folders) {
        ListView list = (ListView) launch.get().findViewById(R.id.floor_list);
        ViewGroup floors = (ViewGroup) launch.get().findViewById(R.id.filter_bar_container);
        JobSupport.openFolders(list, floors, folders);
        // Waits until the select button is enabled, because tapping it earlier would not confirm
        // the folder.
        await(() -> launch.get().findViewById(R.id.select_button_layout).isEnabled());
        JobSupport.tap(launch.get().findViewById(R.id.select_button_layout));
    }

    /**
     * True when any dialog shown so far is a ProgressDialog2 whose percent text reads exactly
     * "100%"; dialogs of other types are skipped.
     */
    private static boolean progressReached() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog2
                    && "100%".contentEquals(((TextView) dialog.findViewById(R.id.dialog_percent)).getText())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fails the test when JobSupport.await gives up with the condition still false.
     */
    static void await(java.util.function.BooleanSupplier condition) {
        assertTrue(JobSupport.await(condition));
    }
}
