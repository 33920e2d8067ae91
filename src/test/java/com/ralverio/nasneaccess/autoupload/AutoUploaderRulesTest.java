/*
 * Checks two auto upload rules against the media store that MediaStoreStandIn installs and the
 * app's shared preferences. The first test switches auto upload on and reads back the switch-on
 * time that setEnabled stored. It then places photos a minute before and after that time and
 * counts pending uploads as ignore entries are added. The second test sets the upload timing, runs
 * one pass for each network type through passAsksForRetry, and judges from the broadcasts whether
 * the pass got past the network check.
 */
package com.ralverio.nasneaccess.autoupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standins.MediaStoreStandIn;
import standins.StandIns;

/**
 * The rules that auto upload rests on: which photos are pending (those after switching it on,
 * less the ignore list, which matches the same path or the same name with the same time), and
 * the upload condition (Wi-Fi only or always) against the phone's active network.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoUploaderRulesTest {
    /**
     * Action of the broadcast a pass sends when it asks to run again; passAsksForRetry looks for
     * it among every intent broadcast during one pass.
     */
    private static final String RETRY = "com.ralverio.nasneaccess.autoupload.retry_autoupload";
    private final Application app = JobSupport.app();
    private final AutoUploader uploader = AutoUploader.getInstance();

    @Test
    public void pendingPhotosAreThoseAfterSwitchingOnLessTheIgnoreList() throws Exception {
        // The clock is moved on an hour before auto upload is switched on, so the time read from
        // the clock later is well past its start.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        MediaStoreStandIn.install(app);
        assertEquals("nothing is pending while auto upload is off", 0, uploader.countPendingUploads(app));
        uploader.setEnabled(app, true);
        // setEnabled has stored the switch-on point under ImageLastUploadedModifiedDate; every
        // photo time below is an offset from it in milliseconds, so 60000 is one minute.
        long on = app.getSharedPreferences(app.getString(R.string.bundle_name), Context.MODE_PRIVATE)
                .getLong("ImageLastUploadedModifiedDate", 0);

        photo("before.jpg", on - 60000);
        File kept = photo("kept.jpg", on + 60000);
        File downloaded = photo("downloaded.jpg", on + 60000);
        File copied = photo("copied.jpg", on + 120000);
        // Of the four photos only before.jpg, a minute before the switch-on point, is left out, so
        // kept, downloaded and copied make 3.
        assertEquals("photos after switching on", 3, uploader.countPendingUploads(app));

        uploader.addToIgnoreList(downloaded.getPath());
        assertEquals("the same path is ignored", 2, uploader.countPendingUploads(app));

        // A copy outside the pictures folder that keeps copied.jpg's name; ignoring its path must
        // still drop the original, because the rule also matches by name and time.
        File elsewhere = new File(app.getExternalFilesDir(null), "copied.jpg");
        Files.copy(copied.toPath(), elsewhere.toPath());
        // Files.copy without COPY_ATTRIBUTES gives the copy a new modification time, so the
        // original's time is set by hand to make name and time match.
        elsewhere.setLastModified(copied.lastModified());
        uploader.addToIgnoreList(elsewhere.getPath());
        assertEquals("the same name with the same time is ignored", 1, uploader.countPendingUploads(app));

        File sameNameOtherTime = new File(app.getExternalFilesDir(null), "kept.jpg");
        Files.copy(kept.toPath(), sameNameOtherTime.toPath());
        // Five seconds off the original's time: same name but a different time, so kept.jpg stays
        // pending and the count stays at 1.
        sameNameOtherTime.setLastModified(kept.lastModified() - 5000);
        uploader.addToIgnoreList(sameNameOtherTime.getPath());
        assertEquals("the same name at another time is not", 1, uploader.countPendingUploads(app));
    }

    @Test
    public void theConditionDecidesWhetherTheUploaderMayRunOnTheActiveNetwork() throws Exception {
        JobSupport.startStandIns();
        uploader.setEnabled(app, true);
        long on = app.getSharedPreferences(app.getString(R.string.bundle_name), Context.MODE_PRIVATE)
                .getLong("ImageLastUploadedModifiedDate", 0);
        // One photo a minute after switching on, so a pass that is allowed to run finds something
        // pending.
        photo("pending.jpg", on + 60000);
        // No destination yet: a pass that may run stops there and asks to be run again (the retry
        // broadcast); a pass that may not run stops before that.
        uploader.setUploadTiming(app, AutoUploader.UploadTiming.WIFI_ONLY);
        assertTrue("Wi-Fi only, on Wi-Fi", passAsksForRetry(ConnectivityManager.TYPE_WIFI));
        assertFalse("Wi-Fi only, on mobile data", passAsksForRetry(ConnectivityManager.TYPE_MOBILE));
        uploader.setUploadTiming(app, AutoUploader.UploadTiming.ALWAYS);
        assertTrue("always, on mobile data", passAsksForRetry(ConnectivityManager.TYPE_MOBILE));
    }

    /**
     * Runs one pass of the uploader on the given active network type and reports whether it sent
     * the retry broadcast. The broadcasts are cleared first so that only this pass's intents are
     * read.
     */
    private boolean passAsksForRetry(int networkType) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(StandIns.network(networkType));
        shadowOf(app).clearBroadcastIntents();
        uploader.start(app);
        // (a quick pass may have ended and cleared its field already)
        Thread pass = ReflectionHelpers.getField(uploader, "uploadThread");
        // Holds until the pass's thread has ended, or was already gone, so all of its broadcasts
        // have been sent before they are read.
        assertTrue("the pass ends", JobSupport.await(() -> pass == null || !pass.isAlive()));
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (RETRY.equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** A photo in the phone's pictures with this time, as the media scanner records it. */
    private File photo(String name, long time) throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        File photo = new File(pictures, name);
        Files.write(photo.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        // The time is set before the scan so the media store records this time rather than the
        // write time.
        photo.setLastModified(time);
        MediaStoreStandIn.scanFile(app, photo);
        return photo;
    }
}
