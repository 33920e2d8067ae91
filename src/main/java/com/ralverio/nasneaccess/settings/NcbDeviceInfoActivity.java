/*
 * Shows and edits the details of one remote device, named by the "DEVICE_ID" intent extra.
 * onCreate builds the header and click listeners and draws the default state; each onResume
 * registers a cache status listener and calls loadDeviceInfo, which reads the device on a worker
 * thread into the shared DeviceInfo and then posts refreshViews to the UI thread. Setting changes
 * and unregistering run network calls on worker threads behind a progress dialog, and report back
 * either through the plain handler or through ActivityHandler's two message codes. Every dialog
 * shown is preceded by DialogManager.onStop with this activity.
 */
package com.ralverio.nasneaccess.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.autoupload.AutoUploader;
import com.ralverio.nasneaccess.common.ActionDispatcher;
import com.ralverio.nasneaccess.common.CompatUtils;
import com.ralverio.nasneaccess.common.ConnectionIcons;
import com.ralverio.nasneaccess.common.ErrorCodeException;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.NcbWebApiAccessor;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.DialogFactory;
import com.ralverio.nasneaccess.common.ui.DialogFactory.ButtonInfo;
import com.ralverio.nasneaccess.common.ui.DialogManager;
import com.ralverio.nasneaccess.common.ui.NcbBaseActivity;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.header.BaseHeaderView;
import com.ralverio.nasneaccess.header.HeaderClickListener;
import com.ralverio.nasneaccess.header.HeaderViewFactory;
import com.ralverio.nasneaccess.preferences.SettingsStore;
import com.draratro.dali.telepathyandroidclientlibrary.TelepathyUriProvider;
import com.draratro.dali.telepathyandroidclientlibrary.TpServiceClient;
import com.draratro.dali.telepathyandroidclientlibrary.device.CaptureException;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.NasneDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDeviceManager;

import java.lang.ref.WeakReference;

/**
 * 機器情報画面アクティビティ
 * 
 */
public class NcbDeviceInfoActivity extends NcbBaseActivity implements HeaderClickListener {
    
    /** ハンドラ */
    private Handler handler = null;

    /** デバイス情報 */
    private DeviceInfo deviceInfo = null;

    /** デバイスID */
    private String deviceId = "";

    /** 画面を終了するかのフラグ */
    private boolean finishing = false;

    /**
     * Message code for ActivityHandler: it marks the device as unregistered, drops it from the
     * cache, and shows a dialog whose OK button closes this screen.
     */
    private static final int STATUS_UNREGISTER = 0;
    /**
     * Message code for ActivityHandler: it shows a choice dialog that offers a forced release.
     * onPlaybackStopped posts the literal 1 after a failed plain release, and that message lands
     * on this same branch.
     */
    private static final int STATUS_STREAM = 1;

    /** アクティビティハンドラ */
    private static class ActivityHandler extends Handler {
        /** アクティビティへの参照 */
        private WeakReference<NcbDeviceInfoActivity> activityRef;

        /**
         * コンストラクタ
         * 
         * @param activity アクティビティへの参照
         */
        ActivityHandler(NcbDeviceInfoActivity activity) {
            // The activity is held weakly, so a message still queued on this handler does not keep
            // a closed screen alive. handleMessage ignores any message that arrives after the
            // reference has been cleared.
            activityRef = new WeakReference<NcbDeviceInfoActivity>(activity);
        }

        /**
         * メッセージをポストする
         * 
         * @param what メッセージ
         */
        public void postMessage(int what) {
            // This may be called from worker threads. The message is handled on the looper the
            // handler was built on, which is the main thread, because onCreate constructs it
            // there.
            sendEmptyMessage(what);
        }

        /**
         * ハンドリングする
         * 
         * @param message メッセージ
         */
        @Override
        public void handleMessage(Message message) {
            // Both branches read the activity again through activityRef.get(). This single check
            // only covers the moment the message is handled, not the later dismiss callbacks.
            if (activityRef.get() != null) {
                if (message.what == STATUS_UNREGISTER) {
                    // Records under the "DeviceUnregister" key that a device went away.
                    // onDeviceLost sets the same key.
                    SettingsStore.getInstance().putBoolean("DeviceUnregister", true);
                    // Removes this screen's device from the shared cache before the user is told,
                    // so later cache lookups by deviceId no longer find it.
                    RemoteDeviceCache.getInstance().removeDevice(activityRef.get().deviceId);
                    // The "disconnecting" message dialog shown before the release thread started
                    // is still managed by DialogManager. It is stopped here before the result
                    // dialog is tried, the same order used before every tryShow in this class.
                    DialogManager.getInstance().onStop(activityRef.get());
                    // There is only one button. Its dismiss listener finishes the activity, so the
                    // screen closes only after the user acknowledges the redirect message.
                    ButtonInfo info = new ButtonInfo(R.string.C062_BTN_LABEL_OK, 0, false,
                            new BaseDialog.DismissListener() {
                                @Override
                                public void onDismiss(BaseDialog dialog) {
                                    DialogManager.getInstance().onStop(activityRef.get());
                                    activityRef.get().finish();
                                }
                            });
                    // An option dialog carrying the single OK button built above, with the message
                    // that sends the user back to the settings list.
                    BaseDialog dialog = DialogFactory.createOptionDialog(activityRef.get(),
                            R.string.C062_ERR_MSG_REDIRECT_SETTING_HOME, info);
                    DialogManager.getInstance().tryShow(dialog, activityRef.get());
                } else if (message.what == STATUS_STREAM) {
                    // This branch is reached in two ways: the unregister button when the cached
                    // status code is 0, and a plain release that fails in onPlaybackStopped.
                    DialogManager.getInstance().onStop(activityRef.get());
                    // The message text is the two string resources joined directly, with nothing
                    // inserted between them.
                    String msg = activityRef.get().getString(R.string.C062_ERR_MSG_STREAM_SETTING_HOME_PART1)
                            + activityRef.get().getString(R.string.C062_ERR_MSG_STREAM_SETTING_HOME_PART2);
                    // The choice dialog takes three listeners. The first is the unregister button,
                    // which starts a forced release. The second is the cancel button. The third
                    // only plays sound 1 and stops the dialog when UiUtility.shouldRefresh allows
                    // it.
                    BaseDialog dialog = DialogFactory.createChoiceStyledDialog(activityRef.get(), msg, true, 
                            new ButtonInfo(R.string.C062_BTN_LABEL_UNREGISTER, 0, false,
                                    new BaseDialog.DismissListener() {
                                        @Override
                                        public void onDismiss(BaseDialog dialog) {
                                            DialogManager.getInstance().onStop(activityRef.get());
                                            // A progress-style message dialog covers the screen
                                            // while the worker thread below performs the release.
                                            BaseDialog message = DialogFactory.createMessageDialog(activityRef.get(),
                                                    R.string.C019_DISCONNECTING_HOME);
                                            DialogManager.getInstance().tryShow(message, activityRef.get());
                                            // releaseDevice does network work, so it runs off the
                                            // UI thread. Its outcome comes back either through
                                            // postMessage or through the activity's plain handler.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // This retry follows a plain release that failed in
                                                        // onPlaybackStopped, so the release is forced here;
                                                        // both lead to the same unregister message.
                                                        RemoteDeviceManager.getInstance().releaseDevice(activityRef.get().deviceId,
                                                                true);
                                                        // A forced release that returns normally ends
                                                        // exactly like a successful plain release: the
                                                        // redirect dialog, and then finish.
                                                        postMessage(STATUS_UNREGISTER);
                                                    } catch (CaptureException e) {
                                                        Logger.logException(e);
                                                        // Dialogs must be created on the UI thread, so the
                                                        // network error result is posted through the
                                                        // activity's plain Handler, which was built on the
                                                        // main looper in onCreate.
                                                        activityRef.get().handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                DialogManager.getInstance().onStop(activityRef.get());
                                                                activityRef.get().showResultDialog(1,
                                                                        R.string.C011_NETWORK_ERROR_HOME);
                                                            }
                                                        });
                                                    } catch (TelepathyException2 e) {
                                                        Logger.logException(e);
                                                        // After a TelepathyException2, the outcome depends
                                                        // on whether the cache still lists the device. For
                                                        // example, if getDeviceIds returns {"A", "B"} and
                                                        // targetId is "B", the loop matches at index 1,
                                                        // posts the error dialog and returns. With {"A"} the
                                                        // loop ends without a match and STATUS_UNREGISTER is
                                                        // posted.
                                                        String targetId = activityRef.get().deviceId;
                                                        String[] deviceIds = RemoteDeviceCache.getInstance().getDeviceIds();
                                                        for (int i = 0; i < deviceIds.length; i++) {
                                                            if (deviceIds[i].equals(targetId)) {
                                                                activityRef.get().handler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        DialogManager.getInstance().onStop(activityRef.get());
                                                                        activityRef.get().showResultDialog(1,
                                                                                R.string.C011_NETWORK_ERROR_HOME);
                                                                    }
                                                                });
                                                                // Returning here skips the unregister message at the
                                                                // end of the catch block, so a device that is still
                                                                // listed is reported only as a network error.
                                                                return;
                                                            }
                                                        }
                                                        postMessage(STATUS_UNREGISTER);
                                                    }
                                                }
                                            }).start();
                                        }
                                    }),
                            new ButtonInfo(R.string.A042_BTN_LABEL_CANCEL, 1, true,
                                    new BaseDialog.DismissListener() {
                                        @Override
                                        public void onDismiss(BaseDialog dialog) {
                                            // Cancel only stops the dialog. The device stays
                                            // registered and the screen stays open.
                                            DialogManager.getInstance().onStop(activityRef.get());
                                        }
                                    }), new BaseDialog.DismissListener() {
                                        @Override
                                        public void onDismiss(BaseDialog dialog) {
                                            // When UiUtility.shouldRefresh returns false, this
                                            // dismissal plays no sound and does not call
                                            // DialogManager.onStop.
                                            if (!UiUtility.shouldRefresh()) {
                                                return;
                                            }
                                            SoundEffectManager.getInstance().play(1);
                                            DialogManager.getInstance().onStop(activityRef.get());
                                        }
                                    });
                    DialogManager.getInstance().tryShow(dialog, activityRef.get());
                } else {
                    // Any other message code is passed to the default Handler handling, which does
                    // nothing for these empty messages.
                    super.handleMessage(message);
                }
            }
        }
    }

    /** アクティビティハンドラ */
    private ActivityHandler activityHandler = null;

    /**
     * クラス生成時の処理
     * 
     * @param savedInstanceState savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // telepathyClient is not declared in this class, so it is inherited. It is assigned before
        // super.onCreate, so the field already holds this client when the base class's onCreate
        // runs.
        telepathyClient = new TpServiceClient(this);
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView. Moving this line
        // after the layout call would throw at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.c006_dlna_device_information);
        // Starts a device search on the shared cache. Updates for this screen's device are picked
        // up by the status listener registered in onResume.
        RemoteDeviceCache.getInstance().searchDevices();
        Intent intent = getIntent();
        // The extra must be present. The isEmpty call just below dereferences deviceId, and the
        // listener and click handlers all compare against it.
        deviceId = intent.getStringExtra("DEVICE_ID");
        Logger.logObject(deviceId);
        Logger.logFlag(!deviceId.isEmpty());
        // Only the cached name is known at this point. Every other field keeps its DeviceInfo
        // default until loadDeviceInfo fills it in.
        deviceInfo = new DeviceInfo(RemoteDeviceCache.getInstance().getDeviceName(deviceId));
        // Created on the main thread, so every Runnable that worker threads post through this
        // handler runs on the UI thread, where the views and dialogs may be touched.
        handler = new Handler();
        activityHandler = new ActivityHandler(this);
        // The header shows a back icon and the settings title. Registering this activity as its
        // listener routes header taps to onAction.
        BaseHeaderView header = HeaderViewFactory.createIconTextView(this, R.drawable.a003_header_back,
                this.getString(R.string.C005_HEADER_LABEL_SETTING_HOME_CONNECT), R.drawable.a003_list_detail_editable);
        header.setListener(this);
        ((FrameLayout) findViewById(R.id.a209_header_area)).addView(header);
        // Despite its name, this method only wires the click listeners of the refresh icon, the
        // two radio pairs and the unregister button.
        updateScreenSize();
        // This first draw uses the DeviceInfo defaults: loaded is false, so the fourth line and
        // the warning area stay empty, and the values of -1 leave both radio pairs disabled.
        refreshViews();
    }

    /**
     * ヘッダーのボタン押下時
     * 
     * @param button ボタンのID
     */
    @Override
    public void onAction(int button) {
        // Taps rejected by UiUtility.shouldRefresh are dropped without sound. The refresh and
        // unregister buttons use the same guard.
        if (!UiUtility.shouldRefresh()) {
            return;
        }
        SoundEffectManager.getInstance().play(1);
        finish();
    }
    
    /**
     * イベントの振り分け
     * 
     * @param event イベント
     * @return true or false.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result;
        // Only the back key's ACTION_DOWN is consumed here, playing sound 1 and finishing. It
        // returns false without calling super, so the base class never sees that event. All other
        // events, including the back key's ACTION_UP, go through super.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            SoundEffectManager.getInstance().play(1);
            finish();
            result = false;
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }
    
    /**
     * 各ボタンのリスナーを設定する
     * 
     */
    @SuppressWarnings("deprecation")
    private void updateScreenSize() {
        ImageView refresh = (ImageView) findViewById(R.id.c006_widget_refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UiUtility.shouldRefresh()) {
                    return;
                }
                // If the device is no longer cached, the tap does nothing at all, not even the
                // click sound.
                final RemoteDevice device = RemoteDeviceCache.getInstance().getDeviceObject(deviceId);
                if (device == null) {
                    return;
                }
                SoundEffectManager.getInstance().play(0);
                // The branch depends on the cache's status code. Code 0 shows a message naming the
                // device. Code 1 opens the address held in deviceInfo.folderName. Any other code
                // resolves a home URI from the device key on a worker thread.
                int state = RemoteDeviceCache.getInstance().getStatusCode(deviceId);
                if (state == 0) {
                    String message = deviceInfo.deviceName + getString(R.string.C014_ERR_MSG_SETTING_DEVICE_LIST);
                    showMessageDialog(1, message);
                } else if (state == 1) {
                    // folderName is filled by loadDeviceInfo from getIpAddressOrNull. Before the
                    // first load it is still the empty default.
                    ActionDispatcher.getInstance().openHttpUrl(NcbDeviceInfoActivity.this, deviceInfo.folderName);
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // getHomeUri is called off the UI thread. If it throws
                                // TelepathyException2, the same device-list message as for status
                                // 0 is shown, posted back through the handler.
                                ActionDispatcher.getInstance().openUri(NcbDeviceInfoActivity.this,
                                        TelepathyUriProvider.getInstance().getHomeUri(device.getDeviceKey()));
                            } catch (TelepathyException2 e) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String message = deviceInfo.deviceName + getString(R.string.C014_ERR_MSG_SETTING_DEVICE_LIST);
                                        showMessageDialog(1, message);
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        });
        
        // Tapping the radio that is already selected does nothing. Otherwise the new value (100
        // for this radio, 101 for the other) is written to the device's record flag and to
        // deviceInfo.videoQuality, and the screen is redrawn at once, without waiting for the
        // device.
        final ImageView quality0 = (ImageView) findViewById(R.id.c006_widget_quality_radio_btn0);
        quality0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quality0.isSelected()) {
                    return;
                }
                SoundEffectManager.getInstance().play(8);
                RemoteDevice device = RemoteDeviceCache.getInstance().getDeviceObject(deviceId);
                // When the device is missing from the cache, only the on-screen selection changes
                // and nothing is sent to the device.
                if (device != null) {
                    ConnectionIcons.updateRecordFlag(device, 100);
                }
                // refreshViews selects the first quality radio only for exactly 100. Any other
                // value other than -1 selects the second.
                deviceInfo.videoQuality = 100;
                refreshViews();
            }
        });
        final ImageView quality1 = (ImageView) findViewById(R.id.c006_widget_quality_radio_btn1);
        quality1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quality1.isSelected()) {
                    return;
                }
                SoundEffectManager.getInstance().play(8);
                RemoteDevice device = RemoteDeviceCache.getInstance().getDeviceObject(deviceId);
                if (device != null) {
                    ConnectionIcons.updateRecordFlag(device, 101);
                }
                deviceInfo.videoQuality = 101;
                refreshViews();
            }
        });
        
        // The mobile upload radios change nothing right away. A confirmation dialog is shown
        // first, and only its Continue button calls applySetting. The selection then moves only if
        // the device accepts the new value.
        final ImageView upload0 = (ImageView) findViewById(R.id.c006_widget_mobile_upload_setting_radio_btn0);
        upload0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (upload0.isSelected()) {
                    return;
                }
                SoundEffectManager.getInstance().play(8);
                ButtonInfo[] infoArray = new ButtonInfo[] {
                        new ButtonInfo(R.string.A038_BTN_LABEL_CONTINUE,
                                0, false, new BaseDialog.DismissListener() {
                                    @Override
                                    public void onDismiss(BaseDialog dialog) {
                                        DialogManager.getInstance().onStop(NcbDeviceInfoActivity.this);
                                        applySetting(0);
                                    }
                                }),
                        new ButtonInfo(R.string.A039_BTN_LABEL_CANCEL,
                                1, false, new BaseDialog.DismissListener() {
                                    @Override
                                    public void onDismiss(BaseDialog dialog) {
                                        DialogManager.getInstance().onStop(NcbDeviceInfoActivity.this);
                                    }
                                }) };
                // This radio's dialog uses the low-quality message. The second radio's dialog uses
                // the normal-quality message.
                BaseDialog dialog = DialogFactory.createTwoButtonDialog(NcbDeviceInfoActivity.this,
                        R.string.C006_DIALOG_TITLE_SETTING_MOBILE,
                        R.string.C006_DIALOG_MSG_LOW_QUALITY, infoArray[0], infoArray[1]);
                DialogManager.getInstance().tryShow(dialog, NcbDeviceInfoActivity.this);
            }
        });
        // Mirrors the first upload radio, except that Continue applies the value 1.
        final ImageView upload1 = (ImageView) findViewById(R.id.c006_widget_mobile_upload_setting_radio_btn1);
        upload1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (upload1.isSelected()) {
                    return;
                }
                SoundEffectManager.getInstance().play(8);
                ButtonInfo[] infoArray = new ButtonInfo[] {
                        new ButtonInfo(R.string.A038_BTN_LABEL_CONTINUE,
                                0, false, new BaseDialog.DismissListener() {
                                    @Override
                                    public void onDismiss(BaseDialog dialog) {
                                        DialogManager.getInstance().onStop(NcbDeviceInfoActivity.this);
                                        applySetting(1);
                                    }
                                }),
                        new ButtonInfo(R.string.A039_BTN_LABEL_CANCEL,
                                1, false, new BaseDialog.DismissListener() {
                                    @Override
                                    public void onDismiss(BaseDialog dialog) {
                                        DialogManager.getInstance().onStop(NcbDeviceInfoActivity.this);
                                    }
                                }) };
                BaseDialog dialog = DialogFactory.createTwoButtonDialog(NcbDeviceInfoActivity.this,
                        R.string.C006_DIALOG_TITLE_SETTING_MOBILE,
                        R.string.C006_DIALOG_MSG_NORMAL_QUALITY, infoArray[0], infoArray[1]);
                DialogManager.getInstance().tryShow(dialog, NcbDeviceInfoActivity.this);
            }
        });
        
        // When the cached status code is non-zero, the user confirms first and onPlaybackStopped
        // tries a plain release. When it is 0, STATUS_STREAM is posted directly, which skips the
        // plain release and offers the forced one.
        ImageButton delete = (ImageButton) findViewById(R.id.c006_widget_unregister);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UiUtility.shouldRefresh()) {
                    return;
                }
                SoundEffectManager.getInstance().play(0);
                int state = RemoteDeviceCache.getInstance().getStatusCode(deviceId);
                if (state != 0) {
                    // The name is read from the cache, not from deviceInfo.deviceName, so the
                    // message uses the cached name even after loadDeviceInfo has replaced the
                    // screen title with the friendly name.
                    String name = RemoteDeviceCache.getInstance().getDeviceName(deviceId);
                    String message = name + getString(R.string.C062_MSG_CONFIRM_UNREGISTER);
                    ButtonInfo[] infoArray = new ButtonInfo[] {
                            new ButtonInfo(R.string.C062_BTN_LABEL_UNREGISTER,
                                           0, false,
                                           new BaseDialog.DismissListener() {
                                               @Override
                                               public void onDismiss(BaseDialog dialog) {
                                                   DialogManager.getInstance().onStop(NcbDeviceInfoActivity.this);
                                                   onPlaybackStopped();
                                               }
                                           }),
                            new ButtonInfo(R.string.A042_BTN_LABEL_CANCEL,
                                           1, true,
                                           new BaseDialog.DismissListener() {
                                               @Override
                                               public void onDismiss(BaseDialog dialog) {
                                                   DialogManager.getInstance().onStop(NcbDeviceInfoActivity.this);
                                               }
                                           }) };
                    BaseDialog dialog = DialogFactory.createChoiceStyledDialog(NcbDeviceInfoActivity.this, message, true,
                            infoArray[0], infoArray[1], new BaseDialog.DismissListener() {
                                @Override
                                public void onDismiss(BaseDialog arg0) {
                                    if (!UiUtility.shouldRefresh()) {
                                        return;
                                    }
                                    SoundEffectManager.getInstance().play(1);
                                    DialogManager.getInstance().onStop(NcbDeviceInfoActivity.this);
                                }
                            });
                    DialogManager.getInstance().tryShow(dialog, NcbDeviceInfoActivity.this);
                } else {
                    // The message is queued on the main looper, so the choice dialog appears after
                    // this click handler returns.
                    activityHandler.postMessage(STATUS_STREAM);
                }
            }
        });
    }
    
    /**
     * 結果ダイアログを表示する
     * 
     * @param type ダイアログタイプ
     * @param messageId メッセージID
     */
    private void showResultDialog(final int type, final int messageId) {
        // type is passed through unchanged to DialogFactory.createButtonDialog. Callers in this
        // class pass 0 after a successful setting and 1 for failures. The method must run on the
        // UI thread, so worker threads reach it through handler.post.
        ButtonInfo info = new ButtonInfo(R.string.A142_BTN_LABEL_OK, 0, false,
                new BaseDialog.DismissListener() {
                    @Override
                    public void onDismiss(BaseDialog dialog) {
                        DialogManager.getInstance().onStop(NcbDeviceInfoActivity.this);
                    }
                });
        BaseDialog dialog = DialogFactory.createButtonDialog(this, type, messageId, info);
        DialogManager.getInstance().tryShow(dialog, this);
    }

    /**
     * メッセージダイアログを表示する
     * 
     * @param icon ダイアログタイプ
     * @param message メッセージ
     */
    private void showMessageDialog(int icon, String message) {
        // The icon value is passed to DialogFactory.createIconDialog as given. Every caller in
        // this class passes 1, together with a message built from the device name.
        ButtonInfo info = new ButtonInfo(R.string.A142_BTN_LABEL_OK, 0, false,
                new BaseDialog.DismissListener() {
                    @Override
                    public void onDismiss(BaseDialog dialog) {
                        DialogManager.getInstance().onStop(NcbDeviceInfoActivity.this);
                    }
                });
        BaseDialog dialog = DialogFactory.createIconDialog(this, icon, message, info);
        DialogManager.getInstance().tryShow(dialog, this);
    }

    /**
     * 設定を適用する
     * 
     * @param dto 設定値
     */
    private void applySetting(final int dto) {
        // The progress message stays up until the posted Runnable below calls
        // DialogManager.onStop. It is shown before the worker starts, so it is already managed
        // when the result comes back.
        BaseDialog dialog = DialogFactory.createMessageDialog(this, R.string.C006_DIALOG_MSG_SETTING);
        DialogManager.getInstance().tryShow(dialog, this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The device is looked up again on the worker thread, because the cache may have
                // dropped it while the confirmation dialog was open.
                final RemoteDevice device = RemoteDeviceCache.getInstance().getDeviceObject(deviceId);
                boolean result;
                int errorCode;
                if (device != null) {
                    NcbWebApiAccessor webApiAccessor = new NcbWebApiAccessor(device);
                    try {
                        // setMobileBitrateInfo can return false without throwing. In that case
                        // errorCode stays 0 and the generic failure message is shown.
                        result = webApiAccessor.setMobileBitrateInfo(dto);
                        errorCode = 0;
                    } catch (ErrorCodeException e) {
                        Logger.logException(e);
                        errorCode = e.getErrorCode();
                        result = false;
                    }
                } else {
                    // A missing device is reported the same way as a plain false result: errorCode
                    // 0, which leads to the generic failure text.
                    result = false;
                    errorCode = 0;
                }
                // The anonymous Runnable can only capture final locals, so the result and the code
                // are copied before the post.
                final boolean resultFinal = result;
                final int resultCode = errorCode;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DialogManager.getInstance().onStop(NcbDeviceInfoActivity.this);
                        if (resultFinal) {
                            // uploadSetting is changed only on success. A failure leaves the
                            // previously selected radio in place.
                            deviceInfo.uploadSetting = dto;
                            refreshViews();
                            showResultDialog(0, R.string.C006_DIALOG_MSG_COMPLETED);
                        } else {
                            int resultMessage;
                            // The error code picks the text. For example, an ErrorCodeException
                            // with code 303 shows the mode message; 302, 304 and 309 share the
                            // web-request message; 301 has its own message; every other code,
                            // including 0, shows the generic failure.
                            switch (resultCode) {
                            case 301:
                                resultMessage = R.string.C006_DIALOG_MSG_PARAM_FAILED;
                                break;
                            case 303:
                                resultMessage = R.string.C006_DIALOG_MSG_MODE_FAILED;
                                break;
                            case 302:
                            case 304:
                            case 309:
                                resultMessage = R.string.C006_DIALOG_MSG_WEB_REQUEST_FAILED;
                                break;
                            default:
                                resultMessage = R.string.C006_DIALOG_MSG_FAILED;
                                break;
                            }
                            showResultDialog(1, resultMessage);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 機器の登録を解除する
     */
    private void onPlaybackStopped() {
        // A plain, non-forced release runs off the UI thread behind a disconnecting message.
        // Success continues with STATUS_UNREGISTER. Failure goes through STATUS_STREAM, which
        // offers the forced release.
        BaseDialog dialog = DialogFactory.createMessageDialog(this,
                R.string.C019_DISCONNECTING_HOME);
        DialogManager.getInstance().tryShow(dialog, this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    RemoteDeviceManager.getInstance().releaseDevice(deviceId, false);
                    SettingsStore ss = SettingsStore.getInstance();
                    // The stored upload folder ID is read with a default taken from a string
                    // resource. The cleanup below runs only when that ID equals this device's ID.
                    String uploadFolderId = ss.getString("SettingsUploadFolderId",
                            getResources().getString(R.string.C006_MENU_ITEM_UPLOAD_DEFAULT_FOLDER));
                    if (deviceId.equals(uploadFolderId)) {
                        // When the released device was the auto-upload target, auto-upload is
                        // turned off and the stored folder ID, name and path are emptied, so no
                        // stale target remains. The condition is reset to 0 and the timing to
                        // WIFI_ONLY before AutoUploader is disabled.
                        ss.putBoolean("SettingsAutouploadEnabled", false);
                        ss.putString("SettingsUploadFolderId", "");
                        ss.putString("SettingsUploadFolderName", "");
                        ss.putString("SettingsUploadFolderPath", "");
                        ss.putInt("SettingsAutouploadCondition", 0);
                        AutoUploader.getInstance().setUploadTiming(NcbDeviceInfoActivity.this, 
                                AutoUploader.UploadTiming.WIFI_ONLY);
                        AutoUploader.getInstance().setEnabled(NcbDeviceInfoActivity.this, false);
                    }
                    // Posted from the worker thread. ActivityHandler turns this into cache
                    // removal, the redirect dialog and finish.
                    activityHandler.postMessage(STATUS_UNREGISTER);
                } catch (TelepathyException2 e) {
                    Logger.logException(e);
                    // The literal 1 has the same value as STATUS_STREAM, so a failed plain release
                    // shows the dialog that offers the forced release.
                    activityHandler.postMessage(1);
                }
            }
        }).start();
    }

    /**
     * デバイス情報を読み込む
     * 
     */
    private void loadDeviceInfo() {
        // All device reads run on a worker thread and write straight into the shared deviceInfo.
        // The UI thread reads those fields only in the refreshViews posted at the end. That post
        // runs even when the device is missing or a TelepathyException2 stops the reads partway,
        // so fields already set before the exception are still drawn.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteDevice device = RemoteDeviceCache.getInstance().getDeviceObject(deviceId);
                // check if the device is null.
                if (device != null) {
                    try {
                        // The thumbnail is read first. When it is null, refreshViews falls back to
                        // the default image.
                        deviceInfo.thumbnail = device.loadThumbnail(NasneDevice.ThumbnailFormat.SMALL_PNG);
                        String name = device.getFriendlyName();
                        // A null or empty friendly name keeps whatever name was already there,
                        // initially the cached name from onCreate.
                        if (name != null && !name.isEmpty()) {
                            deviceInfo.deviceName = name;
                        }
                        deviceInfo.subtitle = device.getModelName();
                        // The cast requires the cached object to be a NasneDevice. The field names
                        // do not match their contents: modelName receives the device folder,
                        // serialNumber the MAC address, and folderName the IP address or null.
                        deviceInfo.modelName = ((NasneDevice) device).getDeviceFolder();
                        deviceInfo.serialNumber = device.getMacAddress();
                        deviceInfo.folderName = device.getIpAddressOrNull();
                        // When the device is not available, the whole storage branch is skipped,
                        // hasStorage becomes false, and the quality and upload reads after it are
                        // skipped as well.
                        deviceInfo.available = device.getStats().hasNexTVRA();
                        NcbWebApiAccessor webApiAccessor = new NcbWebApiAccessor(device);
                        if (deviceInfo.available) {
                            long remain = RemoteDeviceCache.getInstance().
                                    getStorageCapacity(device.getDeviceKey(), true);
                            // 0xFFFFFFFF 以上は無効値
                            if (remain >= 4294967295L) {
                                // requestBoxStatusList is called here only for its possible
                                // ErrorCodeException. Its return value is unused, and the caught
                                // code drives the warning texts in refreshViews.
                                deviceInfo.hasStorage = false;
                                try {
                                    webApiAccessor.requestBoxStatusList();
                                } catch (ErrorCodeException e) {
                                    deviceInfo.errorCode = e.getErrorCode();
                                }
                            } else {
                                deviceInfo.hasStorage = true;
                                // remain is multiplied by 1000 before UiUtility.toDaysCeil. If the
                                // result is negative, the same status-list request runs to capture
                                // an error code, and refreshViews shows the no-tuner warning for
                                // that case.
                                deviceInfo.remainingHours = UiUtility.toDaysCeil(remain * 1000L);
                                if (deviceInfo.remainingHours < 0) {
                                    try {
                                        webApiAccessor.requestBoxStatusList();
                                    } catch (ErrorCodeException e) {
                                        deviceInfo.errorCode = e.getErrorCode();
                                    }
                                }
                            }
                        } else {
                            deviceInfo.hasStorage = false;
                        }
                        // loaded becomes true before the quality and upload reads, so the fourth
                        // line and the warning area are drawn even if those reads fail.
                        deviceInfo.loaded = true;
                        if (deviceInfo.hasStorage) {
                            deviceInfo.videoQuality = ConnectionIcons.getRecordingState(device);
                            try {
                                // If getMobileBitrateInfo throws, the exception is only logged and
                                // uploadSetting keeps its previous value. On a first load that is
                                // -1, which leaves both upload radios disabled.
                                deviceInfo.uploadSetting = webApiAccessor.getMobileBitrateInfo();
                            } catch (ErrorCodeException e) {
                                Logger.logException(e);
                            }
                        }
                        RemoteDevice.DeviceSession session = RemoteDeviceCache.getInstance().
                                getDeviceInfo(device.getDeviceKey(), true);
                        if (session != null) {
                            // read() is the volume's total size and write() its free size (GetHDDInfo).
                            deviceInfo.internalTotal = session.read(NasneDevice.StorageLocation.INTERNAL);
                            // Used space is derived as total minus free. For example, a read of
                            // 500 and a write of 120 give internalUsed 380.
                            deviceInfo.internalUsed = deviceInfo.internalTotal - session.write(NasneDevice.StorageLocation.INTERNAL);
                            // External sizes are read only when session.isReady returns true.
                            // Otherwise hasExternal is false and refreshViews hides the external
                            // block.
                            deviceInfo.hasExternal = session.isReady();
                            if (deviceInfo.hasExternal) {
                                deviceInfo.externalTotal = session.read(NasneDevice.StorageLocation.EXTERNAL);
                                deviceInfo.externalUsed = deviceInfo.externalTotal - session.write(NasneDevice.StorageLocation.EXTERNAL);
                            }
                        }
                        // When the connection type is 0, both warning values keep their defaults,
                        // 100 and 0, or whatever an earlier load stored in them.
                        if (ConnectionIcons.getConnectionType(device) != 0) {
                            boolean connected = ConnectionIcons.isConnected(device);
                            deviceInfo.internalWarning = ConnectionIcons.getCapacityPercent(device, connected, session);
                            deviceInfo.externalWarning = RemoteDeviceCache.getInstance().getTimerCount(device.getDeviceKey());
                        }
                        // allowed controls the copy-prohibited icon in refreshViews. The device's
                        // hasItems result decides whether that icon can be hidden.
                        deviceInfo.allowed = ConnectionIcons.hasItems(device);
                    } catch (TelepathyException2 e) {
                        Logger.logException(e);
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshViews();
                    }
                });
            }
        }).start();
    }

    /**
     * 画面のviewを更新する
     * 
     */
    @SuppressWarnings("deprecation")
    private void refreshViews() {
        // Runs only on the UI thread: from onCreate, from the quality radios, and through handler
        // posts. Every status-based choice below uses this one reading of the status code.
        int deviceStatus = RemoteDeviceCache.getInstance().getStatusCode(deviceId);
        ImageView icon = (ImageView) findViewById(R.id.c006_widget_device_icon);
        if (deviceInfo.thumbnail != null) {
            icon.setImageBitmap(deviceInfo.thumbnail);
        } else {
            icon.setImageResource(R.drawable.a005_thumbnail_nasne);
        }
        // The info badge needs a non-zero status plus at least one warning: a non-zero load level
        // for internalWarning, a non-zero grade for externalWarning, an unavailable device, no
        // storage, or 10 or fewer remaining hours. With the defaults (available, storage present,
        // 90 hours), only the two ConnectionIcons results decide.
        if (deviceStatus != 0 && (ConnectionIcons.getLoadLevel(deviceInfo.internalWarning)
                != 0 || ConnectionIcons.getGrade(deviceInfo.externalWarning) 
                != 0 || !deviceInfo.available || !deviceInfo.hasStorage ||
                deviceInfo.remainingHours <= 10)) {
            findViewById(R.id.c006_widget_device_icon_info).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.c006_widget_device_icon_info).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.c006_widget_title)).setText(deviceInfo.deviceName);
        ((TextView) findViewById(R.id.c006_widget_line1)).
                setText(deviceInfo.subtitle);
        ((TextView) findViewById(R.id.c006_widget_line2)).
                setText(deviceInfo.modelName);
        ((TextView) findViewById(R.id.c006_widget_line3)).
                setText(deviceInfo.serialNumber);
        // The fourth line shows text only after a load. If available with storage: a positive
        // value is formatted into the remaining-time string, 0 uses a fixed label, and a negative
        // value leaves it blank. If unavailable: blank when the status code is 0, offline text
        // otherwise.
        TextView line4 = (TextView) findViewById(R.id.c006_widget_line4);
        if (deviceInfo.loaded) {
            if (deviceInfo.available) {
                if (deviceInfo.hasStorage) {
                    if (deviceInfo.remainingHours > 0) {
                        line4.setText(String.format(getString(R.string.C019_REMAIN_TV_TIME_HOME),
                                                    deviceInfo.remainingHours));
                    } else if (deviceInfo.remainingHours == 0) {
                        line4.setText(getString(R.string.C006_OPTION_LABEL_REMAINING_TIME));
                    } else {
                        line4.setText("");
                    }
                } else {
                    line4.setText("");
                }
            } else {
                if (deviceStatus == 0) {
                    line4.setText("");
                } else {
                    line4.setText(R.string.C006_STATUS_LABEL_OFFLINE);
                }
            }
        } else {
            line4.setText("");
        }
        TextView folder = (TextView) findViewById(R.id.c006_widget_line5);
        // An empty or null folderName, for example when getIpAddressOrNull returned null, falls
        // back to the generic device label.
        if (deviceInfo.folderName != null && !deviceInfo.folderName.isEmpty()) {
            folder.setText(deviceInfo.folderName);
        } else {
            folder.setText(getString(R.string.C001_LIST_TYPE_DEVICE));
        }
        ImageView quality0 = (ImageView) findViewById(R.id.c006_widget_quality_radio_btn0);
        ImageView quality1 = (ImageView) findViewById(R.id.c006_widget_quality_radio_btn1);
        // -1 is the not-loaded value. Both radios are then disabled and cleared, so their click
        // listeners never run before a real value arrives.
        if (deviceInfo.videoQuality == -1) {
            quality0.setEnabled(false);
            quality0.setSelected(false);
            quality1.setEnabled(false);
            quality1.setSelected(false);
        } else {
            quality0.setEnabled(true);
            quality1.setEnabled(true);
            if (deviceInfo.videoQuality == 100) {
                quality0.setSelected(true);
                quality1.setSelected(false);
            } else {
                quality0.setSelected(false);
                quality1.setSelected(true);
            }
        }
        ImageView upload0 = (ImageView) findViewById(R.id.c006_widget_mobile_upload_setting_radio_btn0);
        ImageView upload1 = (ImageView) findViewById(R.id.c006_widget_mobile_upload_setting_radio_btn1);
        // Same scheme as the quality radios: -1 disables both radios, 0 selects the first, and any
        // other value selects the second.
        if (deviceInfo.uploadSetting == -1) {
            upload0.setEnabled(false);
            upload0.setSelected(false);
            upload1.setEnabled(false);
            upload1.setSelected(false);
        } else {
            upload0.setEnabled(true);
            upload1.setEnabled(true);
            if (deviceInfo.uploadSetting == 0) {
                upload0.setSelected(true);
                upload1.setSelected(false);
            } else {
                upload0.setSelected(false);
                upload1.setSelected(true);
            }
        }
        // The free percentage is computed in float and truncated. For example, internalTotal 1000
        // and internalUsed 250 give free 750, and 750 / 1000f * 100 = 75.0, so widths is 75.
        long free = deviceInfo.internalTotal - deviceInfo.internalUsed;
        int widths = (int) (free / (float) deviceInfo.internalTotal * 100.0F);
        // A total of 0 would make the float division meaningless, so the percentage is forced to
        // 0. The used text then reads 100.
        if (deviceInfo.internalTotal == 0) {
            widths = 0;
        }
        // The free text is the percentage, the percent sign, the "free" word and the size
        // formatted by UiUtility.formatFileSize between the pre and post texts.
        String text = new StringBuilder().append(widths).append(getString(R.string.C001_STORAGE_LOAD_PERCENT))
                .append(getString(R.string.C019_STORAGE_LOAD_FREE)).append(getString(R.string.C019_STORAGE_LOAD_PRE_TEXT))
                .append(UiUtility.formatFileSize(this, free)).append(getString(R.string.C019_STORAGE_LOAD_POST_TEXT))
                .toString();
        ((TextView) findViewById(R.id.c006_widget_internal_storage_info_free)).setText(text);
        ProgressBar metrics0 = (ProgressBar) findViewById(R.id.c006_widget_internal_storage_progressbar);
        metrics0.setMax(100);
        metrics0.setProgress(widths);
        // widths is reused as the used percentage: 75 free becomes 25 used. The highlight color is
        // then chosen from the load level of that used value.
        widths = 100 - widths;
        String test = new StringBuilder().append(widths).append(getString(R.string.C001_STORAGE_LOAD_PERCENT))
                .append(getString(R.string.C019_STORAGE_LOAD_USED)).append(getString(R.string.C019_STORAGE_LOAD_PRE_TEXT))
                .append(UiUtility.formatFileSize(this, deviceInfo.internalUsed)).append(getString(R.string.C019_STORAGE_LOAD_POST_TEXT))
                .toString();
        TextView info0 = (TextView) findViewById(R.id.c006_widget_internal_storage_info);
        int level = ConnectionIcons.getLoadLevel(widths);
        // The highlight color applies only when the status code is non-zero. A device with status
        // 0 always uses the title color.
        if (deviceStatus != 0 && level != 0) {
            info0.setTextColor(CompatUtils.getColor(this, R.color.a204_text_highlight_color));
        } else {
            info0.setTextColor(CompatUtils.getColor(this, R.color.a204_text_title_color));
        }
        info0.setText(test);
        RelativeLayout usb = (RelativeLayout) findViewById(R.id.c006_widget_external);
        if (!deviceInfo.hasExternal) {
            usb.setVisibility(View.GONE);
        } else {
            usb.setVisibility(View.VISIBLE);
            // The external block repeats the internal math. Unlike the internal block, it has no
            // override for a total of 0.
            free = deviceInfo.externalTotal - deviceInfo.externalUsed;
            widths = (int) (free / (float) deviceInfo.externalTotal * 100.0F);
            text = new StringBuilder().append(widths).append(getString(R.string.C001_STORAGE_LOAD_PERCENT))
                    .append(getString(R.string.C019_STORAGE_LOAD_FREE)).append(getString(R.string.C019_STORAGE_LOAD_PRE_TEXT))
                    .append(UiUtility.formatFileSize(this, free)).append(getString(R.string.C019_STORAGE_LOAD_POST_TEXT))
                    .toString();
            ((TextView) findViewById(R.id.c006_widget_external_storage_info_free)).setText(text);
            ProgressBar metrics1 = (ProgressBar) findViewById(R.id.c006_widget_external_storage_progressbar);
            metrics1.setMax(100);
            metrics1.setProgress(widths);
            widths = 100 - widths;
            test = new StringBuilder().append(widths).append(getString(R.string.C001_STORAGE_LOAD_PERCENT))
                    .append(getString(R.string.C019_STORAGE_LOAD_USED)).append(getString(R.string.C019_STORAGE_LOAD_PRE_TEXT))
                    .append(UiUtility.formatFileSize(this, deviceInfo.externalUsed)).append(getString(R.string.C019_STORAGE_LOAD_POST_TEXT))
                    .toString();
            info0 = (TextView) findViewById(R.id.c006_widget_external_storage_info);
            level = ConnectionIcons.getLoadLevel(widths);
            if (deviceStatus != 0 && level != 0) {
                info0.setTextColor(CompatUtils.getColor(this, R.color.a204_text_highlight_color));
            } else {
                info0.setTextColor(CompatUtils.getColor(this, R.color.a204_text_title_color));
            }
            info0.setText(test);
        }
        // Only status code 4 shows the home-setting result layout. Every other status hides it.
        if (deviceStatus == 4) {
            findViewById(R.id.c006_widget_home_setting_result_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.c006_widget_home_setting_result_layout).setVisibility(View.GONE);
        }
        if (deviceInfo.loaded) {
            if (deviceInfo.available) {
                TextView note = (TextView) findViewById(R.id.c006_widget_warning_message);
                // loadDeviceInfo writes errorCode only when a status-list request throws, and
                // applySetting never touches it. Codes 302, 304 and 309 show the unknown-state
                // warning and 303 the server warning, ahead of any remaining-time checks.
                switch (deviceInfo.errorCode) {
                case 302:
                case 304:
                case 309:
                    note.setText(R.string.C006_WARNING_LABEL_UNKNOWN);
                    findViewById(R.id.c006_widget_warning_layout).setVisibility(View.VISIBLE);
                    break;
                case 303:
                    note.setText(R.string.C014_WARNING_LABEL_SERVER);
                    findViewById(R.id.c006_widget_warning_layout).setVisibility(View.VISIBLE);
                    break;
                default:
                    if (deviceInfo.hasStorage) {
                        // With storage, the remaining-hours value picks the warning: 0 shows the
                        // fixed text; 1 through 10 are formatted into the message, for example 7
                        // gives a text containing 7; a negative value shows the no-tuner text;
                        // more than 10 hides the warning area.
                        if (deviceInfo.remainingHours == 0) {
                            note.setText(R.string.C001_STB_DISABLE_REC_MIDNIGHT);
                            findViewById(R.id.c006_widget_warning_layout).setVisibility(View.VISIBLE);
                        } else if (deviceInfo.remainingHours > 0
                                && deviceInfo.remainingHours <= 10) {
                            note.setText(String.format(getString(R.string.C001_STB_DISABLE_REC_TMPERR),
                                                       deviceInfo.remainingHours));
                            findViewById(R.id.c006_widget_warning_layout).setVisibility(View.VISIBLE);
                        } else if (deviceInfo.remainingHours < 0) {
                            note.setText(getString(R.string.C019_NO_TUNER));
                            findViewById(R.id.c006_widget_warning_layout).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.c006_widget_warning_layout).setVisibility(View.GONE);
                        }
                    } else {
                        // An available device without usable storage, whether from the invalid
                        // capacity value or not, always shows this warning.
                        note.setText(R.string.C001_NASNE_DISABLE_REC_MIDNIGHT);
                        findViewById(R.id.c006_widget_warning_layout).setVisibility(View.VISIBLE);
                    }
                    break;
                }
            } else {
                // An unavailable device shows the disconnected warning unless the status code is
                // 0, in which case nothing is shown.
                if (deviceStatus == 0) {
                    findViewById(R.id.c006_widget_warning_layout).setVisibility(View.GONE);
                } else {
                    ((TextView) findViewById(R.id.c006_widget_warning_message)).setText(R.string.C001_DEVICE_DISCONNECTED);
                    findViewById(R.id.c006_widget_warning_layout).setVisibility(View.VISIBLE);
                }
            }
        } else {
            findViewById(R.id.c006_widget_warning_layout).setVisibility(View.GONE);
        }
        // Both warning areas are updated only when the status code is non-zero. With status 0 they
        // keep whatever visibility they had before.
        if (deviceStatus != 0) {
            level = ConnectionIcons.getLoadLevel(deviceInfo.internalWarning);
            if (level == 0) {
                findViewById(R.id.c006_widget_unstable_icon_area).setVisibility(View.GONE);
            } else {
                ((TextView) findViewById(R.id.c006_widget_unstable_message)).setTextColor(
                        CompatUtils.getColor(this, R.color.a204_text_highlight_color));
                // Level 3 uses a fixed text. Other non-zero levels format internalWarning itself
                // into the message.
                if (level == 3) {
                    ((TextView) findViewById(R.id.c006_widget_unstable_message)).setText(R.string.C001_SMALL_SCREEN_F);
                } else {
                    ((TextView) findViewById(R.id.c006_widget_unstable_message)).setText(String
                            .format(getResources().getString(R.string.C001_SMALL_SCREEN_E), deviceInfo.internalWarning));
                }
                findViewById(R.id.c006_widget_unstable_icon_area).setVisibility(View.VISIBLE);
            }
            
            level = ConnectionIcons.getGrade(deviceInfo.externalWarning);
            if (level == 0) {
                findViewById(R.id.c006_widget_parallel_icon_area).setVisibility(View.GONE);
            } else {
                ((TextView) findViewById(R.id.c006_widget_parallel_message)).setTextColor(
                        CompatUtils.getColor(this, R.color.a204_text_highlight_color));
                // Grade 3 uses a fixed text. Other non-zero grades show 3000 minus
                // externalWarning, so for example 2900 gives 100 in the message.
                if (level == 3) {
                    ((TextView) findViewById(R.id.c006_widget_parallel_message)).setText(R.string.C001_BUSY_LATER_F);
                } else {
                    ((TextView) findViewById(R.id.c006_widget_parallel_message)).setText(
                            String.format(getResources().getString(R.string.C006_MESSAGE_SOON_BUSY),
                                          3000 - deviceInfo.externalWarning));
                }
                findViewById(R.id.c006_widget_parallel_icon_area).setVisibility(View.VISIBLE);
            }
        }
        
        if (deviceInfo.allowed) {
            findViewById(R.id.c006_widget_copy_prohibited_icon_area).setVisibility(View.GONE);
        } else {
            // A device without items still hides the copy-prohibited icon when errorCode is 302,
            // 304 or 309, the same codes that show the unknown-state warning.
            switch (deviceInfo.errorCode) {
            case 302:
            case 304:
            case 309:
                findViewById(R.id.c006_widget_copy_prohibited_icon_area).setVisibility(View.GONE);
                break;
            default:
                findViewById(R.id.c006_widget_copy_prohibited_icon_area).setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * 機器情報
     * 
     */
    private class DeviceInfo {
        
        /** デバイス名 */
        String deviceName = null;
        
        /** サムネイル */
        Bitmap thumbnail = null;
        
        /** サブタイトル1 */
        String subtitle = "";
        
        /** サブタイトル2 */
        String modelName = "";
        
        /** サブタイトル3 */
        String serialNumber = "";
        
        /** サブタイトル4 */
        String folderName = "";
        
        /** ロード状態 */
        boolean loaded = false;
        
        /** 利用可 */
        boolean available = true;
        
        /** ストレージあり */
        boolean hasStorage = true;
        
        /** サブタイトル5 */
        int remainingHours = 90;
        
        /** 画質設定 */
        int videoQuality = -1;
        
        /** アップロード設定 */
        int uploadSetting = -1;
        
        /** 内蔵合計 */
        long internalTotal = 0;
        
        /** 内蔵ファイルサイズ */
        long internalUsed = 0;
        
        /** 外付け有無 */
        boolean hasExternal = false;
        
        /** 外付け合計 */
        long externalTotal = 0;
        
        /** 外付けファイルサイズ */
        long externalUsed = 0;
        
        /** 内蔵警告 */
        int internalWarning = 100;
        
        /** 外付け警告 */
        int externalWarning = 0;
        
        /** コピー可否 */
        boolean allowed = true;
        
        /** エラーコード */
        int errorCode = 0;
        
        /**
         * コンストラクタ
         * 
         * @param deviceName デバイス名
         */
        DeviceInfo(String deviceName) {
            // Only the name comes from the caller. The other defaults are chosen so the first draw
            // is quiet: loaded false blanks the status texts, -1 disables both radio pairs, and 90
            // remaining hours stays above the 10-hour warning range.
            this.deviceName = deviceName;
        }
    }

    /** デバイスリスナー */
    private RemoteDeviceCache.DeviceStatusListener deviceListener = new RemoteDeviceCache.DeviceStatusListener() {
        
        /**
         * 現在の接続を失った
         */
        @Override
        public void onDisconnected() {
        }
        
        /**
         * 機器更新時
         * 
         * @param deviceId デバイスID
         */
        @Override
        public void onDeviceUpdated(String deviceId) {
            // Events for other devices are ignored, and so are events with a null ID on either
            // side. compareTo returns 0 only for equal strings. A matching update starts a fresh
            // worker-thread load.
            if (deviceId == null || NcbDeviceInfoActivity.this.deviceId == null
                    || NcbDeviceInfoActivity.this.deviceId.compareTo(deviceId) != 0) {
                return;
            }
            loadDeviceInfo();
        }
        
        /**
         * デバイス追加時
         * 
         * @param deviceId デバイスID
         */
        @Override
        public void onDeviceAdded(String deviceId) {
        }
        
        /**
         * 機器変更時
         * 
         * @param deviceId デバイスID
         */
        @Override
        public void onDeviceChanged(String deviceId) {
            // Uses the same ID filter as onDeviceUpdated, and a change also triggers a full reload
            // through loadDeviceInfo.
            if (deviceId == null || NcbDeviceInfoActivity.this.deviceId == null
                    || NcbDeviceInfoActivity.this.deviceId.compareTo(deviceId) != 0) {
                return;
            }
            loadDeviceInfo();
        }
        
        /**
         * デバイスが見つからない時
         * 
         * @param deviceId デバイスID
         */
        @Override
        public void onDeviceLost(String deviceId) {
            // Only this screen's device is handled, and it is posted because the listener may be
            // called off the UI thread.
            if (deviceId == null || NcbDeviceInfoActivity.this.deviceId == null
                    || NcbDeviceInfoActivity.this.deviceId.compareTo(deviceId) != 0) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Unlike STATUS_UNREGISTER, a lost device only sets the "DeviceUnregister"
                    // flag and shows a notice. It stays in the cache and the screen stays open.
                    SettingsStore ss = SettingsStore.getInstance();
                    ss.putBoolean("DeviceUnregister", true);
                    ButtonInfo info = new ButtonInfo(
                            R.string.A142_BTN_LABEL_OK, 0, false,
                            new BaseDialog.DismissListener() {
                                @Override
                                public void onDismiss(BaseDialog dialog) {
                                    DialogManager.getInstance().onStop(NcbDeviceInfoActivity.this);
                                }
                            });
                    // Type 1 is the value this class uses for failure dialogs in showResultDialog.
                    BaseDialog dialog = DialogFactory.createButtonDialog(NcbDeviceInfoActivity.this, 1,
                                     R.string.C006_DIALOG_LOST_SETTING_HOME, info);
                    DialogManager.getInstance().tryShow(dialog, NcbDeviceInfoActivity.this);
                }
            });
        }

    };

    /**
     * Every resume either finishes at once, when shouldSkipDialog(true) returns true, or registers
     * the listener and reloads the device, so the screen shows fresh data after returning from
     * another screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The flag is kept so onPause knows whether the listener was ever registered during this
        // resume.
        finishing = shouldSkipDialog(true);
        if (finishing) {
            finish();
        } else {
            resetPending();
            UiUtility.extendRefreshDeadline();
            // The listener is registered before the load starts, so an update arriving during the
            // load triggers another loadDeviceInfo.
            RemoteDeviceCache.addStatusListener(deviceListener);
            loadDeviceInfo();
        }
    }

    @Override
    public void onPause() {
        // Removal mirrors onResume: when onResume finished early, the listener was never added, so
        // nothing is removed here.
        if (!finishing) {
            RemoteDeviceCache.removeStatusListener(deviceListener);
        }
        super.onPause();
    }

}
