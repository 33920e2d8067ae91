/*
 * Walks one long journey in a single Robolectric test, and each step depends on the state the
 * earlier ones left. The app settings screen changes the nickname, sound and database location,
 * and the TV settings screen changes the channel options. Then the main screen is destroyed and
 * BootUpActivity relaunched, so both the screens and the stores must show the choices. The about
 * screen comes last: the introduction, the manual link and quit. Much of the app's work finishes
 * later than the tap, so results are polled with JobSupport.await and idle rather than read at
 * once.
 */
package com.ralverio.nasneaccess.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draratro.dali.telepathyandroidclientlibrary.database.CacheDataBaseManager;
import com.draratro.dali.telepathyandroidclientlibrary.device.DeviceMgrClient;
import com.ralverio.nasneaccess.BootUpActivity;
import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.LiveListSettings;
import com.ralverio.nasneaccess.common.NicknameManager;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ui.DialogManager;
import com.ralverio.nasneaccess.common.ui.QuitDialog;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;
import com.ralverio.nasneaccess.common.ui.TextInputDialog;
import com.ralverio.nasneaccess.introduction.NcbIntroductionActivity;
import com.ralverio.nasneaccess.main.NcbMainActivity;
import com.ralverio.nasneaccess.preferences.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The settings job from the main screen's menu, with the device stand-in registered: the app
 * settings (nickname, sound, database location), the TV settings (live-list device and its
 * channel options), both kept across a restart and read where the app reads them, and the about
 * screen with its links, paging the introduction through to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    private final Application app = JobSupport.app();

    @Test
    public void settingsAreKeptAndReadAndAboutLinksStartTheirScreens() throws Exception {
        // External storage is reported as mounted before anything starts, so getExternalFilesDir
        // has a directory and the card database choice can be carried out.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        JobSupport.startStandIns();
        JobSupport.passFirstRun();
        ActivityController<NcbMainActivity> main = JobSupport.openMain();
        // The id is kept to compare with the TV settings screen's device name and with the stored
        // live-list id after the restart.
        String deviceId = JobSupport.registerDevice();
        JobSupport.declineDevicePrompt();

        // ---- App settings: nickname, sound, database location.
        ActivityController<NcbSettingsActivity> screen = JobSupport.openFromMenu(main, 3, NcbSettingsActivity.class);
        Activity settings = screen.get();
        // The sound pool is read by reflection from SoundEffectManager's private soundPool field,
        // so its shadow can report which raw resources were played. Clearing it makes the next
        // check see only the tap that follows.
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(SoundEffectManager.getInstance(), "soundPool"));
        sounds.clearPlayed();
        JobSupport.tap(settings.findViewById(R.id.nickname_button));
        assertTrue("the tap sound plays while sounds are on", sounds.wasResourcePlayed(R.raw.se_tune_in_start));
        // The nickname button opens a TextInputDialog, which DialogManager holds for this
        // activity.
        TextInputDialog input = (TextInputDialog) DialogManager.getInstance().getDialog(settings);
        EditText edit = input.findViewById(R.id.editText);
        View ok = input.findViewById(R.id.button1_text);
        edit.setText("");
        // OK is enabled only for non-empty text: cleared it is disabled, and with a name typed it
        // is enabled again.
        assertFalse("an empty nickname leaves OK disabled", ok.isEnabled());
        edit.setText("Kitchen tablet");
        assertTrue(ok.isEnabled());
        JobSupport.tap(ok);
        TextView nickname = settings.findViewById(R.id.nickname);
        // The label changes after OK is handled, so the test polls for the new text.
        assertTrue(JobSupport.await(() -> "Kitchen tablet".contentEquals(nickname.getText())));
        // Read back from the runtime's local device info on a worker thread, through offMain.
        assertEquals("the phone's name on the telepathy runtime", "Kitchen tablet",
                offMain(() -> new DeviceMgrClient().getLocalDeviceInfo().getUserFriendlyName()));

        // Cleared just before, so this checks that the tap on off itself plays no sound.
        sounds.clearPlayed();
        JobSupport.tap(settings.findViewById(R.id.settings_bgm_off));
        assertFalse("sounds are off once chosen", sounds.wasResourcePlayed(R.raw.se_tune_in_start));

        // Both paths name Contents.db: one under the app's database directory, the other under the
        // app's external files directory.
        File internalDb = app.getDatabasePath("Contents.db");
        File cardDb = new File(app.getExternalFilesDir(null), "Contents.db");
        // The internal file must exist first; otherwise the later check that it is gone would pass
        // without any move.
        assertTrue(JobSupport.await(internalDb::exists));
        JobSupport.tap(settings.findViewById(R.id.settings_database_sdcard));
        // Choosing the card shows a confirmation dialog, and its yes button starts the move.
        assertTrue(JobSupport.tapDialogButton(app.getString(R.string.dialog_yes)));
        // The card file appears and the internal one is removed, so the database moved rather than
        // being copied.
        assertTrue("the database is rebuilt on the card", JobSupport.await(() -> cardDb.exists() && !internalDb.exists()));
        assertEquals(CacheDataBaseManager.StorageType.SDCARD, CacheDataBaseManager.getInstance(app).getStorageType());
        JobSupport.closeScreen(screen, main);

        // ---- TV settings: the live-list device is the registered one; its channel options.
        ActivityController<NcbTvSettingActivity> tvScreen = JobSupport.openFromMenu(main, 5, NcbTvSettingActivity.class);
        Activity tv = tvScreen.get();
        // The expected label comes from RemoteDeviceCache for the registered id, so the device's
        // name is not written into the test.
        String deviceName = RemoteDeviceCache.getInstance().getDeviceName(deviceId);
        assertEquals(deviceName, ((TextView) tv.findViewById(R.id.tv_channel_name)).getText().toString());
        JobSupport.tap(tv.findViewById(R.id.tv_channel_select));
        assertTrue("the device list offers the device", JobSupport.dialogTexts().contains(deviceName));
        // The device list is closed with Back instead of a choice, which leaves the live-list
        // device as it was.
        back(DialogManager.getInstance().getDialog(tv));
        // Both taps move the TV options away from their defaults, so the restart below can show
        // that they were stored.
        JobSupport.tap(tv.findViewById(R.id.settings_sub_channel_on));
        JobSupport.tap(tv.findViewById(R.id.settings_disable_channel_off));
        JobSupport.closeScreen(tvScreen, main);

        // ---- Restart: the screens close, a new process reads the settings again.
        main.pause().stop().destroy();
        assertEquals("Kitchen tablet", new NicknameManager().getNickname());
        // Launched with the package's launcher intent, as from the home screen. BootUpActivity
        // must finish at once, and openStarted picks up the main screen it started.
        Activity boot = org.robolectric.Robolectric.buildActivity(BootUpActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        assertTrue(boot.isFinishing());
        ActivityController<NcbMainActivity> again = JobSupport.openStarted(NcbMainActivity.class);
        JobSupport.declineDevicePrompt();
        screen = JobSupport.openFromMenu(again, 3, NcbSettingsActivity.class);
        settings = screen.get();
        assertEquals("Kitchen tablet", ((TextView) settings.findViewById(R.id.nickname)).getText().toString());
        assertTrue(settings.findViewById(R.id.settings_bgm_off).isSelected());
        assertTrue(settings.findViewById(R.id.settings_database_sdcard).isSelected());
        // The card file is still there after the relaunch.
        assertTrue(cardDb.exists());
        JobSupport.closeScreen(screen, again);
        tvScreen = JobSupport.openFromMenu(again, 5, NcbTvSettingActivity.class);
        tv = tvScreen.get();
        assertTrue(tv.findViewById(R.id.settings_sub_channel_on).isSelected());
        assertTrue(tv.findViewById(R.id.settings_disable_channel_off).isSelected());
        assertEquals(deviceId, new LiveListSettings().getLiveListId());
        // Each key is read with the default opposite to the chosen value (false for TvSubChannel,
        // true for TvDisableChannel), so a key that was never written fails the check.
        assertTrue(SettingsStore.getInstance().getBoolean("TvSubChannel", false));
        assertFalse(SettingsStore.getInstance().getBoolean("TvDisableChannel", true));
        JobSupport.closeScreen(tvScreen, again);

        // ---- About: the version, the introduction (paged to its end), the manual, quit.
        Activity about = JobSupport.openFromMenu(again, 6, NcbAboutApplicationActivity.class).get();
        // The label is "Ver " plus the package's versionName, so the expected text reads the same
        // value from the package manager.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals("Ver " + version, ((TextView) about.findViewById(R.id.txt_version)).getText().toString());

        JobSupport.tap(about.findViewById(R.id.icon_ha_license));
        Activity intro = JobSupport.openStarted(NcbIntroductionActivity.class).get();
        // The default of true in this read makes a missing first_boot extra fail, just like a true
        // one.
        assertFalse(intro.getIntent().getBooleanExtra("first_boot", true));
        // The count is read before paging, so the check after the start button can require exactly
        // one more.
        int count = SettingsStore.getInstance().getInt("ApplicationExecuteCount", 0);
        JobSupport.tap(intro.findViewById(R.id.cont1_skip_button));
        JobSupport.tap(intro.findViewById(R.id.cont2_next_button));
        JobSupport.tap(intro.findViewById(R.id.cont3_start_button));
        assertTrue("the last page's start button closes it", intro.isFinishing());
        // getNextStartedActivity returns null when nothing else was started after the
        // introduction.
        assertNull("and opens nothing after it when not on the first run", shadowOf(app).getNextStartedActivity());
        assertEquals(count + 1, SettingsStore.getInstance().getInt("ApplicationExecuteCount", 0));

        JobSupport.tap(about.findViewById(R.id.icon_ha_manual));
        // The manual link is an ACTION_VIEW intent; only its scheme is checked, not the address.
        Intent manual = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertEquals("http", manual.getData().getScheme());

        JobSupport.tap(about.findViewById(R.id.icon_ha_end));
        // The quit dialog is the one DialogManager holds for the about activity, and its yes
        // button must dismiss it.
        QuitDialog quit = (QuitDialog) DialogManager.getInstance().getDialog(about);
        assertTrue(quit.isShowing());
        JobSupport.tap(quit.findViewById(R.id.quit_btn_yes));
        assertFalse(quit.isShowing());
    }

    /**
     * Sends a whole Back press, down and then up, because a Dialog acts on Back when the key goes
     * up; the idle gives the dismissal time to finish.
     */
    private static void back(android.app.Dialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        JobSupport.idle(300);
    }

    /** The telepathy runtime is not called from the main thread. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        // Runs the call on a new thread and polls until it is done. get() then returns the value,
        // or rethrows the call's failure wrapped in an ExecutionException.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        assertTrue(JobSupport.await(task::isDone));
        return task.get();
    }
}
