/*
 * One long scenario test of the home-screen widget, run in order because each stage builds on the
 * state the previous one left. The stages cover the services' notifications, the device slots, the
 * disk and share notices, the music player and auto upload. Each stage changes what DeviceStandIn
 * reports and runs one status poll with poll(). It then waits on PlacedWidget until the widget's
 * views show the change. Services are run from the start requests Robolectric records, through
 * ServiceController, and kept in a list so the After method destroys them.
 */
package com.ralverio.nasneaccess.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import com.draratro.dali.telepathyandroidclientlibrary.TpManageService;
import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.autoupload.AutoUploader;
import com.ralverio.nasneaccess.autoupload.AutoUploaderService;
import com.ralverio.nasneaccess.common.MusicListPlayer;
import com.ralverio.nasneaccess.content.ContentQuery;
import com.ralverio.nasneaccess.content.FileRecord;
import com.ralverio.nasneaccess.content.MediaRepository;
import com.ralverio.nasneaccess.preferences.SettingsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standins.DeviceStandIn;
import standins.MediaStoreStandIn;

/**
 * The widget and the notifications: a widget placed on the home screen while a registered device
 * stand-in runs. The widget's service runs in the foreground with the app's notification; the
 * widget shows the device and follows what the device reports; its share notice opens the
 * device's home page; its music buttons drive the player; it shows an auto upload's progress.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = standins.ShadowWidgetHost.class)
public class NcbWidgetJobTest {
    /**
     * Every service the test builds, so stopServices can destroy each one whatever the test's
     * outcome.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @After
    public void stopServices() {
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
    }

    @Test
    public void widgetShowsTheDeviceAndDrivesTheApp() throws Exception {
        Application app = JobSupport.app();
        DeviceStandIn device = JobSupport.startStandIns();
        JobSupport.passFirstRun();
        ActivityController<?> main = JobSupport.openMain();
        String deviceId = JobSupport.registerDevice();
        main.pause().stop();                        // to the home screen

        // Placing the widget starts its service, which runs in the foreground with the app's
        // notification, and so does the telepathy service that it starts.
        PlacedWidget widget = new PlacedWidget();
        // runStartedService runs only the last pending start of the widget service, passing over
        // earlier ones and other services' requests.
        NcbWidgetService widgetService = runStartedService(NcbWidgetService.class);
        assertEquals(app.getString(R.string.notify_app_running), title(widgetService));
        // By now the widget service has been created and started, so TpManageService's start
        // request is pending.
        assertEquals(app.getString(R.string.notify_app_running), title(runStartedService(TpManageService.class)));

        // The device in the first slot, connected on the local network; the other slots stay empty.
        poll();
        // describe() is the assertion message, so a failure shows the widget's state.
        assertTrue(widget.describe(),
                widget.await(() -> widget.icon(R.id.widget_device01) == R.drawable.device_status_remote));
        assertFalse(widget.shows(R.id.widget_device02));
        assertFalse(widget.shows(R.id.widget_device08));

        // The device's disk fills up: the slot turns to the error icon and the free-space notice shows.
        device.set("hdd", "[{\"total\": 500000000000, \"free\": 20000000000}]");
        poll();
        assertTrue(widget.describe(), widget.await(() -> widget.shows(R.id.widget_hddlow)));
        assertEquals(R.drawable.i_status_error, widget.icon(R.id.widget_device01));
        assertEquals("Living Room Recorder", widget.text(R.id.widget_hddlow_device_name));
        assertEquals("Free space: 4% left", widget.text(R.id.widget_hddlow_status));

        // Space freed and a sharing request waiting: the share notice, whose tap opens the
        // device's home page (on the local network its own address, else the relay's proxy).
        device.set("hdd", "[{\"total\": 500000000000, \"free\": 321000000000}]");
        device.set("registerRequests", "[{\"matchingIdOwner\": 1, \"permitStatus\": 1, \"syncErrorcode\": 0}]");
        poll();
        assertTrue(widget.describe(), widget.await(() -> widget.shows(R.id.widget_sharepending)));
        assertEquals(app.getString(R.string.router_remote_share_pending), widget.text(R.id.widget_sharepending_status));
        assertEquals(R.drawable.device_status_remote, widget.icon(R.id.widget_device01));
        // Drops earlier recorded activity starts, so the next one peeked is the one the share
        // notice's tap makes.
        shadowOf(app).clearNextStartedActivities();
        widget.view(R.id.widget_sharepending).performClick();
        assertTrue(JobSupport.await(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, home.getAction());
        assertEquals("http", home.getData().getScheme());
        assertEquals("127.0.0.1", home.getData().getHost());
        // An empty request list clears the share state before the music stage.
        device.set("registerRequests", "[]");
        poll();

        // The device's music started in the app from its first track (repeat one), and the app goes
        // to the background again: the widget's buttons pause, play and skip to the next track.
        final List<FileRecord> tracks = new ArrayList<>();
        // Polls until the repository holds at least two audio records, in the player's order, so
        // that a next-track step has somewhere to go.
        assertTrue(JobSupport.await(() -> {
            ContentQuery query = new ContentQuery();
            query.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
            query.addMediaTypeFilter(ContentQuery.MEDIA_TYPE_AUDIO);
            query.addOrder(ContentQuery.COLUMN_TITLE_HIRAGANA, true, false);    // the player's track order
            tracks.clear();
            MediaRepository.getInstance().fillList(tracks, query);
            return tracks.size() >= 2;
        }));
        // The app comes to the foreground to set up playback, then goes back, so the widget shows
        // the player.
        main.restart().resume();
        MusicListPlayer player = MusicListPlayer.getInstance();
        player.setLoopPlay(2);
        player.setupPlay(tracks.get(0).getRecordId(), new MusicListPlayer.PlaybackSource(0, null, null));
        main.pause().stop();
        assertTrue(widget.describe(), widget.await(() -> widget.shows(R.id.widget_musicplayer)));
        JobSupport.assertUsable(widget.view(R.id.widget_base).getRootView());
        // After the tap on the player area, the play button must be enabled and show bt_pause
        // while the play state is 1; state 2 goes with bt_play, as the steps below show.
        widget.view(R.id.widget_musicplayer).performClick();
        assertTrue(widget.describe(), widget.await(() -> widget.view(R.id.playbutton).isEnabled()
                && widget.icon(R.id.playbutton) == R.drawable.bt_pause));
        long first = player.getCurrentContentId();
        assertEquals(1, player.getPlayState());
        // (a track still being set up keeps its player running through a pause: the test waits
        // for it to play, as a user hears it)
        assertTrue(JobSupport.await(() -> player.getPlaybackPosition() > 0));
        widget.view(R.id.playbutton).performClick();
        assertTrue(JobSupport.await(() -> player.getPlayState() == 2
                && widget.icon(R.id.playbutton) == R.drawable.bt_play));
        widget.view(R.id.playbutton).performClick();
        assertTrue(JobSupport.await(() -> player.getPlayState() == 1
                && widget.icon(R.id.playbutton) == R.drawable.bt_pause));
        // (while the player reloads its track list it has none to step in: a tap then does nothing)
        assertTrue(JobSupport.await(() -> widget.view(R.id.nextbutton).isEnabled() && !player.isBusy()
                && player.getContentList() != null && player.getContentList().size() > 1));
        widget.view(R.id.nextbutton).performClick();
        // first was read while the first track played, so any other id shows that the skip worked.
        assertTrue(JobSupport.await(() -> player.getCurrentContentId() != first));

        // Auto upload to the device turned on in the app; back on the home screen the widget
        // follows the uploads (its refresh starts the upload service and listens to transfers).
        main.restart().resume();
        // The folder setting and the uploader's target both name the registered device.
        SettingsStore.getInstance().putString("SettingsUploadFolderId", deviceId);
        AutoUploader uploader = AutoUploader.getInstance();
        uploader.setUploadTarget(app, deviceId, "/disk0/share/Photos");
        uploader.setUploadTiming(app, AutoUploader.UploadTiming.ALWAYS);
        uploader.setEnabled(app, true);
        // Discards every pending AutoUploaderService start, so the next one found must come after
        // main stops.
        while (nextStart(AutoUploaderService.class) != null) {
            // the requests that the settings made; the widget's own follows
        }
        main.pause().stop();
        // A one-element array lets the await lambda keep the request it found.
        final Intent[] uploadStart = new Intent[1];
        assertTrue(JobSupport.await(() -> (uploadStart[0] = nextStart(AutoUploaderService.class)) != null));

        // A new photo goes up to the device; the widget shows the upload's progress, and the
        // notification tells that auto upload is on.
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        File photo = new File(camera, "IMG_0001.jpg");
        // Writes 8 * 1024 * 1024 = 8,388,608 bytes of zeros; the checks below need only the path
        // and a percent figure.
        Files.write(photo.toPath(), new byte[8 * 1024 * 1024]);
        // Registers the new file with MediaStoreStandIn before the upload service runs.
        MediaStoreStandIn.scanFile(app, photo);
        assertEquals(app.getString(R.string.notify_auto_upload_on),
                title(run(AutoUploaderService.class, uploadStart[0])));
        assertTrue(widget.describe(),
                JobSupport.await(() -> widget.shows(R.id.widget_upload) && widget.shows(R.id.widget_uploadstatus)));
        assertTrue(widget.text(R.id.widget_uploadpath),
                widget.text(R.id.widget_uploadpath).endsWith("/DCIM/Camera/IMG_0001.jpg"));
        // Only the form is checked, digits followed by %, since the exact value depends on how far
        // the upload has got.
        assertTrue(widget.text(R.id.widget_progressPercent), widget.text(R.id.widget_progressPercent).matches("\\d+%"));
        assertTrue(widget.describe(), widget.shows(R.id.widget_error01_device));    // marks the receiving device
    }

    /**
     * The widget service's next status poll (it polls the devices once a minute), run now: the
     * poll's own work on a worker thread, then the app's widget update broadcast.
     */
    private static void poll() {
        // A new NcbWidgetViewControl does one status update on its own thread; waiting until that
        // thread ends makes sure the update finished before the broadcast.
        Thread poll = new Thread(() -> new NcbWidgetViewControl(JobSupport.app()).updateNasneStatus());
        poll.start();
        assertTrue(JobSupport.await(() -> !poll.isAlive()));
        JobSupport.app().sendBroadcast(new Intent(PlacedWidget.ACTION_UPDATE));
    }

    private static String title(Service service) {
        // The service's last foreground notification; if it is null, startForeground was never
        // called, and the assertion fails with the class name.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertNotNull(service.getClass().getSimpleName() + " is not in the foreground", shown);
        return String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** Runs the last requested start of the service as the system does: created, then started. */
    private <T extends Service> T runStartedService(Class<T> type) {
        Intent request = null;
        // Drains all pending starts of this type and keeps the last; for example, two requests
        // leave the second.
        for (Intent started; (started = nextStart(type)) != null; ) {
            request = started;
        }
        assertNotNull(type.getSimpleName() + " was not started", request);
        return run(type, request);
    }

    /** The next request to start the service, or null (requests of other services are passed over). */
    private static Intent nextStart(Class<? extends Service> type) {
        // getNextStartedService removes each intent it returns, so requests for other services
        // passed over here are gone for later calls.
        for (Intent started; (started = shadowOf(JobSupport.app()).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(type.getName())) {
                return started;
            }
        }
        return null;
    }

    private <T extends Service> T run(Class<T> type, Intent request) {
        // Builds the service with the request, calls onCreate, then onStartCommand with flags 0
        // and start id 1.
        ServiceController<T> service = Robolectric.buildService(type, request).create().startCommand(0, 1);
        // Recorded so that the After method destroys it.
        services.add(service);
        return service.get();
    }
}
