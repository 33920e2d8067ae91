/*
 * Walks StatusbarManager through a screen resume, a file operation's states, auto upload switched
 * on and off, and leaving the screen. After each step it checks the status that TelepathyManager
 * reports. assertShown waits for that status to be visible with the expected title as appName and
 * a nonzero icon. The tap intent is read, through Robolectric's PendingIntent shadow, from the
 * Notification that NotificationHelper builds.
 */
package com.ralverio.nasneaccess.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.draratro.dali.telepathyandroidclientlibrary.TelepathyManager;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathySystem;
import com.ralverio.nasneaccess.BootUpActivity;
import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.autoupload.AutoUploader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The status-bar notification of the app's services (the settings that StatusbarManager gives
 * the telepathy service, and the notification that NotificationHelper builds from them): shown
 * while a screen of the app is open or an operation runs, with what is going on, and taken down
 * when the app has left the screen with nothing running.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusbarManagerTest {

    @Test
    public void notificationTellsWhatTheAppDoes() {
        Application app = JobSupport.app();
        MusicListPlayer.init(app);
        StatusbarManager.initialize(app);
        StatusbarManager bar = StatusbarManager.getInstance();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        // A screen of the app open.
        bar.onResume(screen);
        assertShown(app.getString(R.string.notify_app_running));
        // With only a screen open there is no subtitle.
        assertNull(TelepathyManager.getInstance().getStatus().subtitle);

        // A delete running, paused, resumed, stopped, then done.
        bar.startFileOperation(4);
        assertShown(app.getString(R.string.notify_deleting));
        bar.pauseFileOperation();
        assertShown(app.getString(R.string.notify_delete_paused));
        bar.resumeFileOperation();
        assertShown(app.getString(R.string.notify_deleting));
        bar.stopFileOperation();
        // Stopping shows the delete-complete message; only finishFileOperation returns to the
        // running title.
        assertShown(app.getString(R.string.msg_delete_complete));
        bar.finishFileOperation();
        assertShown(app.getString(R.string.notify_app_running));

        // Auto upload on: told, and a tap opens the upload settings.
        AutoUploader.getInstance().setEnabled(app, true);
        // onResume is called again so the bar rebuilds its status with auto upload now on.
        bar.onResume(screen);
        assertShown(app.getString(R.string.notify_auto_upload_on));
        NotificationHelper.getInstance().init(app);
        Notification notification = NotificationHelper.getInstance().buildNotification(app);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(BootUpActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("UploadSetting", tap.getStringExtra("BOOT_MODE"));

        // Auto upload off and the app's screen left, nothing running: the notification goes.
        AutoUploader.getInstance().setEnabled(app, false);
        bar.onPause(screen);
        bar.onStop();
        // Hiding is awaited rather than checked at once, and the title is cleared along with it.
        assertTrue(JobSupport.await(() -> !TelepathyManager.getInstance().getStatus().visible));
        assertNull(TelepathyManager.getInstance().getStatus().appName);
    }

    private static void assertShown(String title) {
        // The failure message is built from describe() before the wait starts, so it shows the
        // status as it was when the wait began.
        assertTrue("notification " + describe() + ", expected " + title, JobSupport.await(() -> {
            TelepathySystem.SystemConfig status = TelepathyManager.getInstance().getStatus();
            return status != null && status.visible && title.equals(status.appName);
        }));
        // A shown notification must also carry an icon resource; 0 is no resource.
        assertFalse(TelepathyManager.getInstance().getStatus().iconResId == 0);
    }

    private static String describe() {
        TelepathySystem.SystemConfig status = TelepathyManager.getInstance().getStatus();
        // Gives none when there is no status, or else shown or hidden with the current title, for
        // use in failure messages.
        return status == null ? "none" : (status.visible ? "shown" : "hidden") + " \"" + status.appName + "\"";
    }
}
