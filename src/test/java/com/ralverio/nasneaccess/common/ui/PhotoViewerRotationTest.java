/*
 * Opens NcbPhotoPlayActivity with auto-rotate on and an accelerometer and a magnetic sensor
 * registered, then feeds it sensor events directly through onSensorChanged. Each reading is given
 * twice with 600 ms of clock between, because the viewer acts on a reading only after it has held
 * for 500 ms. After each settled reading the test checks the screen-mode icon that shownIcon
 * reads. This includes the case where the display's own rotation changes and the activity is
 * paused and resumed.
 */
package com.ralverio.nasneaccess.common.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ServiceIdList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The device photo viewer's rotation: with auto-rotate on, the roll of the phone picks the
 * orientation (upright, upside down, landscape left, landscape right, shown by the screen-mode
 * icon), relative to the display's own rotation; a new reading counts only once it has held (for
 * 500 ms), and readings with the phone lying flat (pitch beyond 60 degrees) change nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerRotationTest {
    /**
     * Indexes 0 to 3 are upright, upside down, landscape left and landscape right; shownIcon
     * returns these indexes.
     */
    private static final int[] ICONS = {R.id.image_screen_mode_portrait, R.id.image_screen_mode_portrait_r,
            R.id.image_screen_mode_landscape_l, R.id.image_screen_mode_landscape_r};

    private NcbPhotoPlayActivity viewer;
    private Sensor accelerometer;
    private Sensor magnetic;

    @Test
    public void orientationFollowsRollAfterItSettles() throws Exception {
        JobSupport.startStandIns();
        JobSupport.passFirstRun();
        Context app = JobSupport.app();
        // Turns the system auto-rotate setting on before the activity starts, since the roll rules
        // apply with it on.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Registered before the activity is built so that the viewer finds both sensors when it
        // starts.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetic);
        ServiceIdList.getInstance().markReady();
        ActivityController<NcbPhotoPlayActivity> controller = Robolectric.buildActivity(NcbPhotoPlayActivity.class,
                new Intent(app, NcbPhotoPlayActivity.class).putExtra("content_id", -1L)).setup();
        viewer = controller.get();
        // The surface is shown, then its drawing thread stopped: that thread waits with
        // SystemClock.sleep, which moves Robolectric's clock that the 500 ms rule reads.
        SurfaceView surface = viewer.findViewById(R.id.image_photo_surface);
        JobSupport.showSurface(surface);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface.getHolder());
        }
        // Before any reading, the upright icon is the one shown.
        assertEquals(0, shownIcon());

        // Turned a quarter to the right: the roll reads -90, landscape left once it has held.
        hold(90);
        assertEquals("a new reading alone changes nothing", 0, shownIcon());
        // More than the 500 ms hold, so the same reading given again now counts.
        JobSupport.idle(600);
        hold(90);
        // Index 2 is landscape left; next, 180 degrees gives 1 (upside down) and 270 gives 3
        // (landscape right).
        assertEquals(2, shownIcon());
        settle(180);
        assertEquals(1, shownIcon());
        settle(270);
        assertEquals(3, shownIcon());
        settle(40);
        assertEquals("within 45 degrees of upright", 0, shownIcon());

        // Lying flat: the readings are dropped, whatever their roll.
        flat(90);
        JobSupport.idle(600);
        // Gravity lies mostly along z: an in-plane part of 1 against 9.7 puts the pitch near 84
        // degrees, past the 60 degree limit, so even a held 90 degree roll leaves the icon
        // upright.
        flat(90);
        assertEquals(0, shownIcon());

        // The display itself turned a quarter: the same upright reading is now landscape right.
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        Display display = windows.getDefaultDisplay();
        shadowOf(display).setRotation(Surface.ROTATION_90);
        // The pause and resume let the viewer read the display's new rotation before the next
        // reading.
        controller.pause().resume();
        settle(0);
        // An upright roll of 0 against a display turned 90 degrees shows as index 3, landscape
        // right.
        assertEquals(3, shownIcon());
        controller.pause().stop().destroy();
    }

    /** Index in ICONS of the one screen-mode icon shown. */
    private int shownIcon() {
        int shown = -1;
        for (int i = 0; i < ICONS.length; i++) {
            if (viewer.findViewById(ICONS[i]).getVisibility() == View.VISIBLE) {
                // Fails if a second icon is visible as well; with none visible the result stays
                // -1.
                assertEquals("one icon at a time", -1, shown);
                shown = i;
            }
        }
        return shown;
    }

    /**
     * A reading, then 600 ms of clock, then the same reading, which is what the viewer needs
     * before it changes orientation.
     */
    private void settle(int degrees) {
        hold(degrees);
        JobSupport.idle(600);
        hold(degrees);
    }

    /** The phone upright in its own plane, turned clockwise by the given degrees. */
    private void hold(int degrees) {
        double t = Math.toRadians(degrees);
        // Gravity of 9.81 is split between x and y by the angle, with 0.5 on z so the pitch is
        // about 3 degrees, well inside the 60 degree limit; at 90 degrees x is 9.81 and y is 0.
        report(new float[] {(float) (9.81 * Math.sin(t)), (float) (9.81 * Math.cos(t)), 0.5f});
    }

    /** The phone face up on a table, turned by the given degrees. */
    private void flat(int degrees) {
        double t = Math.toRadians(degrees);
        report(new float[] {(float) Math.sin(t), (float) Math.cos(t), 9.7f});
    }

    private void report(float[] gravity) {
        // A fixed magnetic field is sent before each gravity reading, so only gravity changes from
        // one report to the next; both events carry timestamp 0.
        viewer.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(magnetic)
                .setValues(new float[] {0f, 0f, -40f}).setTimestamp(0).build());
        viewer.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(gravity).setTimestamp(0).build());
    }
}
