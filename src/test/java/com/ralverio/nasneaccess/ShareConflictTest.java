/*
 * Shares three phone photos, two of which are already in the device's Photos folder, then opens a
 * second ShareActivity while the first share is still pending and expects its refusal message.
 * Once the folder is picked, the exists dialog comes up for each existing file in share order, so
 * Skip answers sunset.jpg and Cancel answers portrait.jpg. The device file sizes read before the
 * share must be unchanged afterwards. fresh.jpg comes after the cancel and must never arrive.
 */
package com.ralverio.nasneaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import standins.DeviceDisk;
import standins.DeviceStandIn;

/**
 * One share at a time (a share while LaunchActivity is up gets the code's message), and the
 * answers of the file-exists dialog: "Skip" leaves the device's file and goes on, "Cancel" ends
 * the run and sends nothing after it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareConflictTest {
    /**
     * Device folder that pick(launch, "Living Room Recorder", "share", "Photos") selects; every
     * check on the device reads a file under it.
     */
    private static final String PHOTOS = "/disk0/share/Photos";

    @Test
    public void aSecondShareWaitsAndTheExistsDialogSkipsOrCancels() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        File sunset = new File(pictures, "sunset.jpg");
        File portrait = new File(pictures, "portrait.jpg");
        File fresh = new File(pictures, "fresh.jpg");
        for (File f : new File[] {sunset, portrait, fresh}) {
            // Any content will do: what must survive are the device's own copies, whose sizes are
            // read below.
            Files.write(f.toPath(), new byte[] {5, 6, 7});
        }
        JobSupport.startWithDevice();
        JobSupport.declineDevicePrompt();
        DeviceDisk disk = DeviceStandIn.get().disk();
        // Element 1 of stat is taken as the size. Both files exist on the device before the share,
        // which is what brings up the exists dialog for them.
        long sunsetSize = disk.stat(PHOTOS + "/sunset.jpg")[1];
        long portraitSize = disk.stat(PHOTOS + "/portrait.jpg")[1];

        // The order sunset, portrait, fresh is the order in which the exists dialogs appear below.
        ActivityController<LaunchActivity> launch = ShareJobTest.share(Intent.ACTION_SEND_MULTIPLE, sunset, portrait, fresh);

        // While that share is being handled, another one gets the code's message.
        ActivityController<ShareActivity> second = Robolectric.buildActivity(ShareActivity.class,
                ShareJobTest.resolve(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fresh)))).setup();
        // Lets the second ShareActivity show its message, which must be the first dialog text
        // because the device prompt was already declined.
        JobSupport.idle(300);
        assertEquals(JobSupport.app().getString(R.string.str_nagbu_share_size_over), JobSupport.dialogTexts().get(0));
        assertTrue(JobSupport.tapDialogButton(JobSupport.app().getString(R.string.str_nagbu_dialog_ok)));
        assertTrue(second.get().isFinishing());
        second.pause().stop().destroy();

        ShareJobTest.pick(launch, "Living Room Recorder", "share", "Photos");
        String skip = launch.get().getString(R.string.btn_skip);
        String cancel = launch.get().getString(R.string.btn_cancel);
        ShareJobTest.await(() -> JobSupport.dialogText(launch.get().getString(R.string.fmt_confirm_overwrite, "sunset.jpg")) != null);
        assertTrue(JobSupport.tapDialogButton(skip));
        ShareJobTest.await(() -> JobSupport.dialogText(launch.get().getString(R.string.fmt_confirm_overwrite, "portrait.jpg")) != null);
        // Cancel at the second file ends the run, so fresh.jpg, third in the share, is never
        // offered.
        assertTrue(JobSupport.tapDialogButton(cancel));
        ShareJobTest.await(() -> JobSupport.dialogText(launch.get().getString(R.string.msg_send_cancelled)) != null);

        assertEquals(sunsetSize, disk.stat(PHOTOS + "/sunset.jpg")[1]);
        assertEquals(portraitSize, disk.stat(PHOTOS + "/portrait.jpg")[1]);
        // fresh.jpg is absent, so nothing was sent after Cancel; harbour.png, which was never
        // shared, is still in the folder.
        assertNull(disk.stat(PHOTOS + "/fresh.jpg"));
        assertNotNull(disk.stat(PHOTOS + "/harbour.png"));
    }
}
