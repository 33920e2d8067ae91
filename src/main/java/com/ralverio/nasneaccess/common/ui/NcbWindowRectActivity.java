/*
 * Base activity that prepares what every screen needs: no title bar, the secure window flag, an
 * orientation rule, the screen size cached in UiUtility for dialog sizing, and the SettingsStore
 * and SoundEffectManager singletons. onCreate runs the orientation, size and singleton setup, and
 * onResume repeats it, so changes made while the activity was away are picked up. finishApp
 * broadcasts a local finish action and finishes the activity, and requestFinish raises a shared
 * static flag.
 */
package com.ralverio.nasneaccess.common.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.autoupload.AutoUploaderService;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.preferences.SettingsStore;

public class NcbWindowRectActivity extends Activity {
    /**
     * Static, so one flag is shared by every instance and subclass; requestFinish sets it.
     */
    protected static boolean finishRequested = false;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void updateScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        // Display.getSize exists from API 13 on; older systems use the deprecated width and height
        // getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            // Dialogs size themselves from this cached rect in applyLayout, so it must be current
            // before a dialog is laid out.
            UiUtility.setWindowRect(size.x, size.y);
        } else {
            UiUtility.setWindowRect(display.getWidth(), display.getHeight());
        }
    }

    private void initSingletons() {
        SettingsStore.init(this.getApplicationContext());
        SoundEffectManager.init(getApplicationContext());
    }

    protected void finishApp(boolean forceFinish) {
        // Only a forced finish stops AutoUploaderService; otherwise the service is left running.
        if (forceFinish) {
            stopService(new Intent(this, AutoUploaderService.class));
        }
        Intent intent = new Intent();
        intent.setAction("com.ralverio.nasneaccess.action.app_finish");
        // Sent through LocalBroadcastManager, so only receivers registered inside this app's
        // process see the finish action.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        finish();
    }

    protected void applyOrientation() {
        if (getResources().getBoolean(R.bool.isTabLayout)) {
            int accelerometerSetting = 0;
            try {
                // Reads the system auto-rotate switch; a missing setting is logged and treated as
                // 0, meaning off.
                accelerometerSetting = Settings.System.getInt(getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION);
            } catch (Settings.SettingNotFoundException e) {
                Logger.logException(e);
            }
            // With auto-rotate off, the user's orientation choice applies; with it on, all four
            // sensor orientations are allowed.
            if (accelerometerSetting == 0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                Logger.logWarning("NcbWindowRectActivity",
                        "setRequestedOrientation ActivityInfo.SCREEN_ORIENTATION_USER");
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                Logger.logWarning("NcbWindowRectActivity",
                        "setRequestedOrientation ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR");
            }
        } else {
            try {
                // Phone layouts are locked to portrait; an IllegalStateException from the request
                // is logged and startup continues.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (IllegalStateException ex) {
                Logger.logException(ex);
            }
        }
    }

    protected void requestFinish() {
        NcbWindowRectActivity.finishRequested = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.logWarning("NcbWindowRectActivity",
                "onConfigurationChanged newConfig.orientation = %d",
                newConfig.orientation);
        // Refreshes the cached size after a rotation, so dialogs resized afterwards use the new
        // dimensions.
        updateScreenSize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature works only before a content view is set, so subclasses must call
        // super.onCreate before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        applyOrientation();
        Logger.logEmpty();
        updateScreenSize();
        initSingletons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evt) {
        return super.onKeyDown(keyCode, evt);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent evt) {
        return super.onKeyUp(keyCode, evt);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Repeated on every resume because the rotation setting or the screen size may have
        // changed while paused; SoundEffectManager.init does nothing once its instance exists.
        applyOrientation();
        updateScreenSize();
        initSingletons();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
