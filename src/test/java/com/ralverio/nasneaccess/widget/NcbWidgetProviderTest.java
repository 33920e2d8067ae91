/*
 * Drives the widget provider through one life cycle on a Robolectric host: a placement before
 * permissions are granted, a tap, a refresh with permissions but no registered device, a boot
 * broadcast and the disable broadcast. After each step it reads from the application's shadow what
 * the app started or stopped, and it checks the widget's views through PlacedWidget. The steps
 * share the app's state and must stay in this order: the boot step expects the widget still
 * placed, and the disable step expects the service that boot started.
 */
package com.ralverio.nasneaccess.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.ralverio.nasneaccess.BootUpActivity;
import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.preferences.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The widget's provider through its broadcasts (enable, update, boot, disable) in the harmless
 * cases that the code checks for: placed before the app has its permissions, and with no device
 * registered. The widget then shows no device and no notice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = standins.ShadowWidgetHost.class)
public class NcbWidgetProviderTest {
    /**
     * Set by the test before assertEmpty runs, since assertEmpty reads the widget from this field.
     */
    private PlacedWidget widget;

    @Test
    public void placedBootedAndRemovedWithoutDevice() throws Exception {
        Application app = JobSupport.app();
        JobSupport.startStandIns();

        // Placed before the app has run (no permissions yet): the app opens to ask for them, and
        // the widget shows nothing yet.
        widget = new PlacedWidget();
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertNotNull(asked);
        assertEquals(BootUpActivity.class.getName(), asked.getComponent().getClassName());
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, so the start caused by the placement must carry it.
        assertTrue((asked.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        JobSupport.idle(500);
        assertEmpty();

        // A tap on the widget opens the app.
        widget.view(R.id.widget_base).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(BootUpActivity.class.getName(), opened.getComponent().getClassName());

        // Permissions granted but no device registered: no device slot and no notice.
        JobSupport.grantPermissions();
        PlacedWidget.refreshNow();
        assertEmpty();

        // The phone restarts: with the widget still placed, its service is started again.
        while (shadowOf(app).getNextStartedService() != null) {
            // the requests of the placement
        }
        // The queue of started services was drained just above, so the next service read after
        // this broadcast is the one the boot caused.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        JobSupport.idle(100);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(NcbWidgetService.class.getName(), started.getComponent().getClassName());

        // The last widget removed: its service is stopped, and the next placement asks again.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setClassName(app, NcbWidgetProvider.class.getName()));
        JobSupport.idle(100);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(NcbWidgetService.class.getName(), stopped.getComponent().getClassName());
        // The default passed is true, so false here can only come from a value stored as false.
        assertFalse(SettingsStore.getInstance().getBoolean("isWidgetEnabled", true));
    }

    private void assertEmpty() {
        String shown = widget.describe();
        // Every device slot and notice panel listed here must be hidden; the describe text becomes
        // the failure message.
        for (int view : new int[] {R.id.widget_device01, R.id.widget_device02, R.id.widget_device08, R.id.widget_hddlow,
                R.id.widget_recordcountlow, R.id.widget_expire, R.id.widget_sharepending, R.id.widget_upload,
                R.id.widget_musicplayer}) {
            assertFalse(shown, widget.shows(view));
        }
    }
}
