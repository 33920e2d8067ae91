package com.ralverio.nasneaccess.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.draratro.dali.telepathyandroidclientlibrary.database.CacheDataBaseManager;
import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.autoupload.AutoUploader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The defaults of a fresh install, as each settings screen shows them, agree with what the code
 * that reads those settings assumes when nothing is stored: nickname the phone's model, sounds
 * on, database in internal memory, sub-channels hidden, disabled channels shown, auto upload off
 * and on Wi-Fi only.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsDefaultsTest {
    /**
     * Taken from the support class; the same application supplies the expected strings and is
     * passed to the readers.
     */
    private final Application app = JobSupport.app();

    @Test
    public void aFreshInstallShowsTheDefaultsThatTheReadersAssume() throws Exception {
        JobSupport.startStandIns();
        JobSupport.passFirstRun();

        Activity settings = Robolectric.buildActivity(NcbSettingsActivity.class).setup().get();
        // No nickname has ever been saved, so the field shows the Build.MODEL string.
        assertEquals(Build.MODEL, ((TextView) settings.findViewById(R.id.nickname)).getText().toString());
        assertOn(settings, R.id.settings_bgm_on, R.id.settings_bgm_off);
        assertOn(settings, R.id.settings_database_internal, R.id.settings_database_sdcard);
        // Checked on the manager as well, because the selected button only reflects the screen's
        // own view of the setting.
        assertEquals(CacheDataBaseManager.StorageType.INT_MEMORY, CacheDataBaseManager.getInstance(app).getStorageType());

        Activity tv = Robolectric.buildActivity(NcbTvSettingActivity.class).setup().get();
        assertOn(tv, R.id.settings_sub_channel_off, R.id.settings_sub_channel_on);
        assertOn(tv, R.id.settings_disable_channel_on, R.id.settings_disable_channel_off);
        // With no live-list device chosen, the name label is INVISIBLE, which keeps its space,
        // rather than GONE.
        assertEquals("no live-list device yet", View.INVISIBLE, tv.findViewById(R.id.tv_channel_name).getVisibility());

        Activity upload = Robolectric.buildActivity(NcbUploadSettingActivity.class).setup().get();
        assertOn(upload, R.id.autoupload_off_btn, R.id.autoupload_on_btn);
        assertOn(upload, R.id.upload_wifi_btn, R.id.upload_always_btn);
        assertEquals(app.getString(R.string.UPLOAD_CONDITION_WIFI_ONLY),
                ((TextView) upload.findViewById(R.id.setting_cappedLabel)).getText().toString());
        // The uploader's own reads must agree with the buttons above: not enabled, and WIFI_ONLY
        // timing.
        assertFalse(AutoUploader.getInstance().isEnabled(app));
        assertEquals(AutoUploader.UploadTiming.WIFI_ONLY, AutoUploader.getInstance().getUploadTiming(app));
    }

    /**
     * Checks a toggle pair: the first id must be selected and the second not, so a screen showing
     * both or neither selected fails.
     */
    private static void assertOn(Activity screen, int selected, int other) {
        assertTrue(screen.findViewById(selected).isSelected());
        assertFalse(screen.findViewById(other).isSelected());
    }
}
