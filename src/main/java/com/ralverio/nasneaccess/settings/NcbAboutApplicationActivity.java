/*
 * Shows the about screen: the app version, plus three icons that open the introduction screen, the
 * manual or the quit dialog. A header click or the back key closes it. While resumed it listens to
 * RemoteDeviceCache and, when a device is lost, posts a network-error dialog through a Handler
 * created on the first normal resume. onResume and onPause pair the listener registration through
 * shouldFinish, so a resume that finishes at once never registers it and the pause that follows
 * never removes it.
 */
package com.ralverio.nasneaccess.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ActionDispatcher;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.DialogFactory;
import com.ralverio.nasneaccess.common.ui.DialogManager;
import com.ralverio.nasneaccess.common.ui.NcbBaseActivity;
import com.ralverio.nasneaccess.common.ui.QuitDialog;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.header.BaseHeaderView;
import com.ralverio.nasneaccess.header.HeaderClickListener;
import com.ralverio.nasneaccess.header.HeaderViewFactory;
import com.ralverio.nasneaccess.introduction.NcbIntroductionActivity;
import com.draratro.dali.telepathyandroidclientlibrary.TpServiceClient;

public class NcbAboutApplicationActivity extends NcbBaseActivity implements HeaderClickListener {

    /**
     * Holds the result of shouldSkipDialog(true) at the last resume; when it is true, the activity
     * finishes without registering statusListener.
     */
    private boolean shouldFinish;
    /**
     * Created once in onResume; the device-lost callback posts its dialog work to it.
     */
    private Handler handler;

    public NcbAboutApplicationActivity() {
        shouldFinish = false;
        handler = null;
    }

    private RemoteDeviceCache.DeviceStatusListener statusListener = new RemoteDeviceCache.DeviceStatusListener() {
        @Override
        public void onDeviceAdded(String deviceId) {
        }

        @Override
        public void onDeviceLost(String deviceId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A dialog is built only when this activity has none or its current one isn't
                    // showing, so repeated losses don't stack dialogs.
                    if (DialogManager.getInstance().getDialog(NcbAboutApplicationActivity.this) == null || !DialogManager.getInstance().getDialog(NcbAboutApplicationActivity.this).isShowing()) {
                        final BaseDialog dialog = DialogFactory.createButtonDialog(NcbAboutApplicationActivity.this,
                                1,
                                R.string.msg_UnableToCommunicatewithNASneDueToNetworkIssues,
                                new DialogFactory.ButtonInfo(R.string.btn_Ok, 0, false, new BaseDialog.DismissListener() {
                                    @Override
                                    public void onDismiss(BaseDialog baseDialog) {
                                        // Pressing OK reports the dismissal to DialogManager
                                        // through onStop for this activity.
                                        DialogManager.getInstance().onStop(NcbAboutApplicationActivity.this);
                                    }
                                }));
                        DialogManager.getInstance().tryShow(dialog, NcbAboutApplicationActivity.this);
                    }
                }
            });
        }

        @Override
        public void onDeviceChanged(String deviceId) {
        }

        @Override
        public void onDeviceUpdated(String deviceId) {
        }

        @Override
        public void onDisconnected() {
        }
    };

    @Override
    public void onAction(int id) {
        // Header click: closes the screen only when the UiUtility.shouldRefresh() gate passes,
        // playing the same sound id as the back key.
        if (UiUtility.shouldRefresh()) {
            SoundEffectManager.getInstance().play(1);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The client is assigned before super.onCreate, so it is already set while the base
        // class's onCreate runs.
        telepathyClient = new TpServiceClient(this);
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, because Android rejects it once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about_application);

        BaseHeaderView header = HeaderViewFactory.createIconTextView(this, R.drawable.ic_title_on, getString(R.string.hd_AboutApplication), R.drawable.ic_title_arrow_right);
        header.setListener(this);
        LinearLayout container = (LinearLayout) findViewById(R.id.header_container);
        container.addView(header);
    }

    @Override
    protected void onPause() {
        // Removes the listener only when onResume actually added it.
        if (!shouldFinish) {
            RemoteDeviceCache.removeStatusListener(statusListener);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        shouldFinish = shouldSkipDialog(true);
        if (shouldFinish) {
            finish();
        } else {
            // On a normal resume: reset pending state, reuse or create the handler, fill in the
            // version and click handlers, and register for device events last.
            resetPending();
            if (handler == null) {
                handler = new Handler();
            }

            updateScreenSize();
            onPlaybackStopped();
            RemoteDeviceCache.addStatusListener(statusListener);
        }
    }

    private void updateScreenSize() {
        // Fills R.id.txt_version with "Ver " followed by the package's versionName; a failed
        // lookup is only logged.
        final String packageName = getPackageName();
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(e);
        }

        TextView version = (TextView) (findViewById(R.id.txt_version));
        version.setText("Ver " + packageInfo.versionName);
    }

    private void onPlaybackStopped() {
        // Extends the UiUtility refresh deadline and then sets the three icon click handlers. This
        // runs on every normal resume, so the handlers are simply replaced. Each handler acts only
        // when shouldRefresh() passes, and each plays sound id 8.
        UiUtility.extendRefreshDeadline();

        ((ImageView) findViewById(R.id.icon_ha_license)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    SoundEffectManager.getInstance().play(8);

                    // Opens the introduction screen with the first_boot extra set to false.
                    final Intent intent = new Intent(NcbAboutApplicationActivity.this, NcbIntroductionActivity.class);
                    intent.putExtra("first_boot", false);
                    startActivity(intent);
                }
            }
        });

        ((ImageView) findViewById(R.id.icon_ha_manual)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    SoundEffectManager.getInstance().play(8);

                    ActionDispatcher.getInstance().openManual(NcbAboutApplicationActivity.this);
                }
            }
        });

        ((ImageView) findViewById(R.id.icon_ha_end)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    SoundEffectManager.getInstance().play(8);

                    QuitDialog dialog = DialogFactory.createQuitDialog(NcbAboutApplicationActivity.this);
                    DialogManager.getInstance().tryShow(dialog, NcbAboutApplicationActivity.this);
                }
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // On key-down, back plays sound id 1 and finishes, returning false. Every other key-down,
        // and every non-down event including the back key's release, goes to the base class.
        boolean result = false;
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = keyEvent.getKeyCode();

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    SoundEffectManager.getInstance().play(1);
                    finish();
                    break;
                default:
                    result = super.dispatchKeyEvent(keyEvent);
                    break;
            }
        } else {
            result = super.dispatchKeyEvent(keyEvent);
        }
        return result;
    }
}
