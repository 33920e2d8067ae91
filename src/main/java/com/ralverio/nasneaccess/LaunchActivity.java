/*
 * Lets the user pick a destination folder for the file paths passed in the launching intent, then
 * sends those files there with a QueueTransfer and reports each stage through dialogs. onCreate
 * reads the paths, and onResume builds the header, select button and folder view. The select
 * button starts the transfer, and transferListener then drives the dialogs through the shared
 * fields currentPath, transferCancelled and resultCode. Callbacks post UI work through the Handler
 * made in onCreate, and onStatus blocks its caller until a dialog button sets resultCode. The
 * activity finishes on an empty path list, an app_finish broadcast, completion, cancellation or a
 * disconnect.
 */
package com.ralverio.nasneaccess;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.common.BackgroundTask;
import com.ralverio.nasneaccess.common.ContentEntry;
import com.ralverio.nasneaccess.common.ContentOperationState;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.QueueTransfer;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.StatusbarManager;
import com.ralverio.nasneaccess.common.image.ImageLoader;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.DialogFactory;
import com.ralverio.nasneaccess.common.ui.DialogManager;
import com.ralverio.nasneaccess.common.ui.NcbBaseActivity;
import com.ralverio.nasneaccess.common.ui.ProgressDialog2;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.folder.FolderItem;
import com.ralverio.nasneaccess.folder.NcbFolderSelectBaseView;
import com.ralverio.nasneaccess.folder.NcbFolderSelectFolderView;
import com.ralverio.nasneaccess.header.BaseHeaderView;
import com.ralverio.nasneaccess.header.HeaderClickListener;
import com.ralverio.nasneaccess.header.HeaderViewFactory;
import com.draratro.dali.telepathyandroidclientlibrary.TpServiceClient;

import java.io.File;
import java.util.ArrayList;

/**
 * ラウンチアプリ用のアクティビティクラス
 */
public class LaunchActivity extends NcbBaseActivity {

    // 画面からみた起動状態/終了状態
    private static boolean running = false;

    /**
     * Created in onCreate on the thread that runs onCreate, so every Runnable posted to it runs
     * there; transfer and device callbacks use it to reach the views and dialogs.
     */
    private Handler handler = null;
    private Context appContext;

    /**
     * Only the first onResume loads the initial folder from the intent extras; later resumes just
     * clear the folder view's loading state.
     */
    private boolean initialDisplay = true;
    private NcbFolderSelectFolderView folderSelectView;
    private TextView folderNameView;
    private TextView hintView;
    private RelativeLayout selectLayout;

    /**
     * Guards onDisconnected so the "app in use" dialog is posted at most once, however many
     * disconnect events arrive.
     */
    private boolean finishRequested2 = false;
    private final int maxSelectedFiles = 2;
    /**
     * Paths of the files to send, taken from the intent extra; when it is empty, onResume finishes
     * at once and the device listener is never registered.
     */
    private ArrayList<String> sharedFilePaths = new ArrayList<String>();
    private BackgroundTask transferTask = null;
    /**
     * Last path reported by onStatus or onMessage, expanded with the device id when one is given;
     * shown in the progress dialog and formatted into the default failure message.
     */
    private String currentPath = "";
    /**
     * Set by the pre-total failure branch of onStatus, by the listener's onPause and by the
     * stop-transfer button; once set, later callbacks skip their dialogs and onStatus returns 3
     * without asking.
     */
    private boolean transferCancelled = false;
    /**
     * Answer protocol between onStatus and the dialog buttons: 0 means still waiting, 1 skip, 2
     * retry, 3 cancel, 4 replace.
     */
    private int resultCode;

    @Override
    @TargetApi(17)
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already true while the base class runs.
        running = true;
        // Assigned before super.onCreate, so the client already exists while the base class's
        // onCreate runs.
        telepathyClient = new TpServiceClient(this);
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.ncb_folder_select_layout);

        // The window drawable is cleared and the color is applied to the decor view instead, so
        // one background is drawn.
        getWindow().setBackgroundDrawable(null);
        getWindow().getDecorView().setBackgroundResource(R.color.window_background);

        appContext = this;

        handler = new Handler();

        IntentFilter finishFilter = new IntentFilter();
        finishFilter.addAction("com.ralverio.nasneaccess.action.app_finish");
        // Registered with the application context; LocalBroadcastManager keeps one instance per
        // application, so onDestroy reaches the same manager through appContext.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(finishReceiver, finishFilter);

        final Intent intent = getIntent();
        // The result replaces the empty list the field starts with.
        sharedFilePaths = UiUtility.cast(intent.getSerializableExtra("AppShareFilePathLists"));
        // When the flag is reported as set, the launch is refused: an error dialog is shown, and
        // dismissing it finishes the activity.
        if (true == ContentOperationState.consumeFlag("IsContentOperationRunningFromLaunchActivity")) {
            showErrorAndExit(R.string.msg_operation_running);
        }
    }

    @Override
    protected void onDestroy() {
        StatusbarManager.getInstance().stopAppOperation(this);

        // Matches the condition under which onResume wires up folderSelectView, so item clearing
        // runs only when the view was set up; nulling it also makes later posted device callbacks
        // skip their work.
        if (!sharedFilePaths.isEmpty()) {
            if (folderSelectView != null) {
                folderSelectView.clearItems();
            }
            folderSelectView = null;
        }

        // 終了時には必ずダイアログを閉じる
        DialogManager.getInstance().removeTask(this);

        // Pairs with the registration in onCreate so no finish broadcast reaches a destroyed
        // activity.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(finishReceiver);

        ContentOperationState.clearLaunchContext(appContext);

        super.onDestroy();

        // Cleared after super.onDestroy, so the flag stays true for the whole teardown.
        running = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Handles only the first press of the key, as tracked by isKeyPressed, so a held
                // Back key does not repeat the action.
                if (!isKeyPressed(keyCode)) {

                    // While the folder view can go up a level, the key state is tracked and the
                    // event is consumed; returning true keeps super.onKeyDown from finishing the
                    // activity.
                    if (folderSelectView.canGoBack()) {
                        // ファイル選択画面が、階層をさかのぼれるときは、さかのぼる
                        trackKeyState(keyCode, event);
                        return true;
                    }

                    // ファイル選択画面が、これ以上さかのぼれないときは、アプリを終了する
                    SoundEffectManager.getInstance().play(1);
                    // After finishing here, control falls through to the default case and then to
                    // super.onKeyDown.
                    onPlaybackStopped();
                }

            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Same condition as the registration in onResume, so each pause removes only a listener
        // that was added.
        if (!sharedFilePaths.isEmpty()) {
            RemoteDeviceCache.removeStatusListener(sharedFileListener);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, before the empty-list check.
        ImageLoader.getInstance().setGeneration(3);

        // An empty list means nothing to send, so the activity closes without building any UI.
        if (sharedFilePaths.isEmpty()) {
            finish(); // 選択されたファイルが零なら即座にアプリを終了する
        } else {
            RemoteDeviceCache.addStatusListener(sharedFileListener);

            // Called on every resume before the header is rebuilt; header actions are then gated
            // by UiUtility.shouldRefresh.
            UiUtility.extendRefreshDeadline();

            final String strHome = getString(R.string.title_send_to_device);
            final String strLink = getString(R.string.btn_header_cancel);

            // ヘッダーの作成
            FrameLayout layout = (FrameLayout) findViewById(R.id.header_layout);
            BaseHeaderView header = HeaderViewFactory.createTextButton(this, strHome, strLink);
            // The header is rebuilt on every resume; clearing the container first stops headers
            // from stacking up.
            layout.removeAllViews();
            layout.addView(header);
            header.setListener(new HeaderClickListener() {
                @Override
                public void onAction(int action) {
                    // Actions are handled only when UiUtility.shouldRefresh allows it; action 1,
                    // the text button made from btn_header_cancel, plays sound 1 and closes the
                    // activity.
                    if (UiUtility.shouldRefresh()) {
                        switch (action) {
                            case 1:
                                SoundEffectManager.getInstance().play(1);
                                onPlaybackStopped();
                                break;

                            default:
                                Logger.logFlag(false);
                                break;
                        }
                    }
                }
            });

            // ヘッダーの文字
            TextView headerText = (TextView) findViewById(R.id.detail_text);
            headerText.setText(R.string.detail_select_send_destination);
            folderNameView = (TextView) findViewById(R.id.selected_path_text);
            hintView = (TextView) findViewById(R.id.selected_path_label);

            selectLayout = (RelativeLayout) findViewById(R.id.select_button_layout);
            selectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FolderItem item = folderSelectView.getCurrentItem();
                    // Same rule as onItemChanged below: a null item, or one whose getSize is below
                    // 2, is not a valid destination, so the click is ignored even if the button
                    // were enabled.
                    if ((item == null) || (item.getSize() < 2)) {
                        return;
                    }

                    SoundEffectManager.getInstance().play(0);
                    // 転送キューとして、ファイル転送処理を非同期に実行する
                    startTransfer(item);
                }
            });

            folderSelectView = (NcbFolderSelectFolderView) findViewById(R.id.ncb_folder_select_view);
            folderSelectView.setListener(new NcbFolderSelectBaseView.SelectionListener() {
                @Override
                public void onItemChanged(FolderItem item) {
                    // Below the threshold, the button is disabled and the "no folder" text
                    // replaces the name with no animation; otherwise both labels share one fade-in
                    // animation.
                    if ((item == null) || (item.getSize() < 2)) {
                        selectLayout.setEnabled(false);
                        folderNameView.setText(R.string.hint_no_folder_selected);
                        folderNameView.clearAnimation();
                        hintView.setVisibility(View.GONE);
                        hintView.clearAnimation();
                    } else {
                        selectLayout.setEnabled(true);

                        Animation anime = AnimationUtils.loadAnimation(appContext, R.anim.folder_name_fade_in);
                        folderNameView.setText(item.getName());
                        folderNameView.startAnimation(anime);
                        hintView.setVisibility(View.VISIBLE);
                        hintView.startAnimation(anime);
                    }
                }
            });

            if (initialDisplay == true) {
                initialDisplay = false;
                // Disabled until the folder view reports a valid item through onItemChanged.
                selectLayout.setEnabled(false);

                String deviceId = getIntent().getStringExtra("SelectFolderInitialDisplayDeviceIdKey");
                String path = getIntent().getStringExtra("SelectFolderInitialDisplayPathKey");
                // Either extra may be absent; both values are still passed to loadFolderContents
                // below, and the "no folder" text is shown with the hint hidden.
                if ((deviceId == null) || (path == null)) {
                    folderNameView.setText(R.string.hint_no_folder_selected);
                    // ヒントテキストを抑制
                    hintView.setVisibility(View.GONE);
                }

                folderSelectView.loadFolderContents(0, null, deviceId, path, 3);

            } else {
                // On later resumes the folder view keeps its contents and only has its loading
                // state cleared.
                folderSelectView.setLoading(false);
            }
        }
    }

    /**
     * Device events can come from outside the UI thread, so each handler posts its work through
     * handler; the null checks cover callbacks that land after onDestroy has cleared
     * folderSelectView.
     */
    private RemoteDeviceCache.DeviceStatusListener sharedFileListener = new RemoteDeviceCache.DeviceStatusListener() {
        @Override
        public void onDisconnected() {
            if (!finishRequested2) {
                // Set before the post, so a second disconnect arriving before the Runnable runs is
                // still ignored.
                finishRequested2 = true;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        BaseDialog dialog = DialogFactory
                                .createButtonDialog(LaunchActivity.this, 2, R.string.msg_app_in_use,
                                        new DialogFactory.ButtonInfo(R.string.btn_close, 0, false, new BaseDialog.DismissListener() {
                                            @Override
                                            public void onDismiss(BaseDialog dlg) {
                                                // Closing the dialog sends the task to the
                                                // background and finishes the activity.
                                                DialogManager.getInstance().onStop(LaunchActivity.this);
                                                moveTaskToBack(true);
                                                finish();
                                            }
                                        }));

                        DialogManager.getInstance().tryShow(dialog, LaunchActivity.this);
                    }
                });
            }
        }

        @Override
        public void onDeviceAdded(String deviceId) {
        }

        @Override
        public void onDeviceUpdated(final String deviceId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (folderSelectView != null) {
                        // An updated device sends the folder view back to that device's root.
                        folderSelectView.showRoot(deviceId);
                    }
                }
            });
        }

        @Override
        public void onDeviceChanged(final String deviceId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (folderSelectView != null) {
                        // Handled the same way as onDeviceUpdated.
                        folderSelectView.showRoot(deviceId);
                    }
                }
            });
        }

        @Override
        public void onDeviceLost(final String deviceId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BaseDialog dialog = DialogFactory.createButtonDialog(LaunchActivity.this, 1,
                            R.string.msg_device_lost, new DialogFactory.ButtonInfo(
                            R.string.btn_close, 0, false, new BaseDialog.DismissListener() {
                        @Override
                        public void onDismiss(BaseDialog dlg) {
                            // The folder view is refreshed for the lost device only after the user
                            // dismisses the notice.
                            DialogManager.getInstance().onStop(LaunchActivity.this);
                            if (folderSelectView != null) {
                                folderSelectView.refresh(deviceId);
                            }
                        }
                    }));

                    DialogManager.getInstance().tryShow(dialog, LaunchActivity.this);
                }
            });
        }
    };

    /**
     * Callbacks from the running QueueTransfer; onStatus blocks the calling thread, so the task
     * must call it off the handler's thread, or the posted dialog could never run and the wait
     * would never end.
     */
    private BackgroundTask.TaskCallback transferListener = new BackgroundTask.TaskCallback() {
        // Becomes true in onTotal; before that, any onStatus error is treated as a failure to
        // start and cancels the transfer.
        private boolean totalReceived = false;
        // Percent last posted by onItemProgress, so the dialog is updated only when the
        // whole-number percent changes.
        private int lastPercent = 0;
        // Error from the latest onStatus, reset here; onTotal opens the progress dialog only while
        // it is still 0.
        private int errorCode;

        @Override
        public void onStart() {
            // Per-run state is reset here, since the same listener object serves every transfer
            // this activity starts.
            currentPath = "";
            errorCode = 0;
            transferCancelled = false;
            totalReceived = false;
            resultCode = 0;
            StatusbarManager.getInstance().startAppOperation((Object) LaunchActivity.this);
        }

        @Override
        public int onStatus(String deviceId, String path, int error) {
            // Returned as-is when the transfer is already cancelled, so later errors cancel
            // without showing a dialog.
            int result = 3;
            StatusbarManager.getInstance().pauseAppOperation(LaunchActivity.this);

            if (deviceId != null) {
                currentPath = UiUtility.expandSharePath(deviceId, path);
            } else {
                currentPath = path;
            }

            // キャンセルが未指示であればダイアログを表示する
            if (!transferCancelled) {
                this.errorCode = error;

                // ダイアログによるユーザ入力を待つ
                final Object sync = new Object();
                // Reset before the post so the wait loop below cannot exit on an answer from an
                // earlier error.
                resultCode = 0;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Before the total size is known, there is no choice: the transfer is
                        // marked cancelled, resultCode becomes 3, and an OK-only message is shown
                        // while the waiting thread is woken at once.
                        if (!totalReceived) {
                            DialogManager.getInstance().onStop(appContext);
                            transferCancelled = true;
                            resultCode = 3;
                            showMessage(getMessage());
                            synchronized (sync) {
                                sync.notifyAll();
                            }
                        } else {
                            DialogManager.getInstance().onStop(appContext);
                            // Error -12 gets the replace/skip/cancel dialog; any other error gets
                            // retry/skip/cancel with the text from getMessage.
                            if (errorCode == -12) {
                                showFileExistsDialog(sync);
                            } else {
                                showConflictDialog(sync, getMessage());
                            }
                        }
                    }
                });
                synchronized (sync) {
                    try {
                        // The loop re-checks resultCode after each wake-up, so the thread resumes
                        // only once a button has stored a non-zero answer.
                        while (resultCode == 0) {
                            sync.wait();
                        }
                    } catch (InterruptedException e) {
                        // On interrupt the error is logged, and the code below goes on with
                        // whatever value resultCode holds.
                        Logger.logException(e);
                    }
                }

                StatusbarManager.getInstance().resumeAppOperation((Object) LaunchActivity.this);

                // キャンセル以外なら転送中の表示に戻す
                if (resultCode != 3) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!totalReceived) {
                                // サーバーへの接続中
                                final BaseDialog dialog = DialogFactory.createMessageDialog(appContext,
                                        R.string.msg_connecting);
                                DialogManager.getInstance().tryShow(dialog, appContext);
                            } else {
                                showCancelDialog();
                                ProgressDialog2 dialog = (ProgressDialog2) DialogManager.getInstance().getDialog(
                                        appContext);
                                dialog.setMessage(currentPath);
                                dialog.setProgress(0);
                            }
                        }
                    });
                }

                // The task receives the answer: 1 skip, 2 retry, 3 cancel, 4 replace.
                result = resultCode;
            }

            return result;
        }

        // エラーコードに応じたメッセージを返す
        public String getMessage() {
            // Before onTotal, every error maps to the partial-failure message; afterwards the code
            // picks the message, and unknown codes format currentPath into fmt_send_failed.
            if (!totalReceived) {
                return appContext.getString(R.string.msg_send_partial_failure);
            }
            switch (errorCode) {
                case -11:
                    return appContext.getString(R.string.msg_send_file_not_found);
                case -13:
                    return appContext.getString(R.string.msg_send_write_error);
                case -20:
                    return appContext.getString(R.string.msg_send_device_error);
                case -2:
                    return appContext.getString(R.string.msg_device_lost);
                case -14:
                    return appContext.getString(R.string.msg_send_partial_failure);
                case -3:
                    return appContext.getString(R.string.msg_send_not_started);
                default:
                    return String.format(appContext.getString(R.string.fmt_send_failed), currentPath);
            }
        }

        @Override
        public void onMessage(String deviceId, String path) {
            // Each new item updates currentPath, and the open progress dialog is reset to that
            // path at 0%.
            if (deviceId != null) {
                currentPath = UiUtility.expandSharePath(deviceId, path);
            } else {
                currentPath = path;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Dialog dialog = DialogManager.getInstance().getDialog(appContext);
                    // getClass equality matches ProgressDialog2 exactly, so a subclass or any
                    // other dialog is left unchanged.
                    if ((dialog != null) && (dialog.getClass() == ProgressDialog2.class)) {
                        ((ProgressDialog2) dialog).setMessage(currentPath);
                        ((ProgressDialog2) dialog).setProgress(0);
                    }
                }
            });
        }

        @Override
        public void onTotal(long totalSize) {
            // Set on the calling thread before the post, so an onStatus that follows already takes
            // the post-total branch.
            totalReceived = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!transferCancelled) {
                        DialogManager.getInstance().onStop(appContext);
                        // The connecting dialog is closed unless the run is cancelled; the
                        // progress dialog opens only if no error has been recorded.
                        if ((errorCode == 0) && !transferCancelled) {
                            showCancelDialog();
                        }
                    }
                }
            });
        }

        @Override
        public void onProgress(long currentSize, long totalSize) {
            // This callback treats the run as finished: the status bar operation stops, and unless
            // cancelled, the completion message is shown and closes the activity when dismissed.
            StatusbarManager.getInstance().stopAppOperation(LaunchActivity.this);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!transferCancelled) {
                        DialogManager.getInstance().onStop(appContext);
                        showErrorAndExit(R.string.msg_send_complete);
                    }
                }
            });
        }

        @Override
        public void onStep(long currentSize, long totalSize) {
        }

        @Override
        public void onItemProgress(long currentSize, long totalSize) {
            // Whole-number percent of the current item; for example, 512 of 2048 bytes gives 0.25
            // × 100 = 25, and a post happens only when this differs from lastPercent.
            int cp = (int) ((float) currentSize / totalSize * 100);
            if (lastPercent != cp) {
                lastPercent = cp;
                final int percent = cp;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Dialog dialog = DialogManager.getInstance().getDialog(appContext);
                        if ((dialog != null) && (dialog.getClass() == ProgressDialog2.class)) {
                            ((ProgressDialog2) dialog).setProgress(percent);
                        }
                    }
                });
            }
        }

        @Override
        public void onPause() {
            // Only the first call acts; it marks the run cancelled and shows the cancelled
            // message, whose dismissal finishes the activity.
            if (!transferCancelled) {
                transferCancelled = true;

                // アプリを終了
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorAndExit(R.string.msg_send_cancelled);
                    }
                });
            }
        }

        @Override
        public void onEnd() {
        }
    };

    /**
     * Shows a one-button dialog with the given message; any dismissal closes it and finishes the
     * activity, so every caller ends the activity this way.
     */
    private void showErrorAndExit(int messageId) {
        final BaseDialog dialog = DialogFactory.createOptionDialog(appContext, messageId, new DialogFactory.ButtonInfo(
                R.string.btn_ok, 0, false, new BaseDialog.DismissListener() {
            @Override
            public void onDismiss(BaseDialog dlg) {
                DialogManager.getInstance().onStop(appContext);
                finish();
            }
        }));
        DialogManager.getInstance().tryShow(dialog, appContext);
    }

    /**
     * Returns the shared running flag.
     */
    public static final boolean updateScreenSize() {
        return running;
    }

    private void onPlaybackStopped() {
        // アプリを終了
        finish();
    }

    private void startTransfer(FolderItem item) {
        // One ContentEntry per shared path, in list order, built from a File for that path.
        ContentEntry[] referenceArray = new ContentEntry[sharedFilePaths.size()];
        for (int i = 0; i < sharedFilePaths.size(); ++i) {
            referenceArray[i] = new ContentEntry(new File(sharedFilePaths.get(i)));
        }

        // 接続中
        final BaseDialog dialog = DialogFactory.createMessageDialog(appContext, R.string.msg_connecting);

        switch (item.getKind()) {
            // Kinds 1 to 3 send to a remote destination given by the source's device key and the
            // remote item's path.
            case 1:
            case 2:
            case 3:
                DialogManager.getInstance().tryShow(dialog, appContext);
                transferTask = new QueueTransfer(referenceArray, item.getSource().getDeviceKey(), item.getRemoteItem().getPath(), transferListener);
                transferTask.start(appContext);
                break;

            // Kind 5 sends to a local destination wrapped as a ContentEntry.
            case 5:
                DialogManager.getInstance().tryShow(dialog, appContext);
                transferTask = new QueueTransfer(referenceArray, new ContentEntry(item.getLocalFile()), transferListener);
                transferTask.start(appContext);
                break;

            // Any other kind starts no transfer and closes the activity.
            default:
                Logger.logFlag(false);
                finish();
                break;
        }
    }

    private void showFileExistsDialog(final Object sync) {
        String fileFolderName = currentPath;
        // Keeps only the last path segment; for "a/b/c.txt" with "/" as separator, lastIndexOf
        // returns 3, plus 1 gives 4, leaving "c.txt". With no separator, -1 + 1 = 0 keeps the
        // whole string. A trailing separator leaves an empty name, and the check passed to logFlag
        // is then false.
        int slash = fileFolderName.lastIndexOf(File.separator);
        slash += 1;
        Logger.logFlag(slash < fileFolderName.length());
        fileFolderName = fileFolderName.substring(slash);

        final String ellip = appContext.getString(R.string.path_ellipsis);
        final int shorten = appContext.getResources().getInteger(R.integer.path_display_max_chars);
        // The name is shortened with the ellipsis string to the configured maximum length before
        // it is placed in the message.
        fileFolderName = UiUtility.shortenWithPrefix(fileFolderName, ellip, shorten);

        final String msg = String.format(appContext.getResources().getString(R.string.fmt_confirm_overwrite), fileFolderName);
        // Each button stores its answer (replace 4, skip 1, cancel 3) before notifying sync, so
        // the thread waiting in onStatus sees a non-zero resultCode when it wakes.
        final BaseDialog dialog = DialogFactory.createAltStyledDialog(appContext, msg, true,
                new DialogFactory.ButtonInfo(R.string.btn_replace, 0, false, new BaseDialog.DismissListener() {
                    @Override
                    public void onDismiss(BaseDialog dlg) {
                        resultCode = 4;
                        DialogManager.getInstance().onStop(appContext);
                        // 待機中のスレッドへ通知
                        synchronized (sync) {
                            sync.notifyAll();
                        }
                    }
                }),

                new DialogFactory.ButtonInfo(R.string.btn_skip, 0, false, new BaseDialog.DismissListener() {
                    @Override
                    public void onDismiss(BaseDialog dlg) {
                        resultCode = 1;
                        DialogManager.getInstance().onStop(appContext);
                        // 待機中のスレッドへ通知
                        synchronized (sync) {
                            sync.notifyAll();
                        }
                    }
                }),

                new DialogFactory.ButtonInfo(R.string.btn_cancel, 0, false, new BaseDialog.DismissListener() {
                    @Override
                    public void onDismiss(BaseDialog dlg) {
                        resultCode = 3;
                        DialogManager.getInstance().onStop(appContext);
                        // 待機中のスレッドへ通知
                        synchronized (sync) {
                            sync.notifyAll();
                        }
                    }
                })
        );
        DialogManager.getInstance().tryShow(dialog, appContext);
    }

    private void showConflictDialog(final Object sync, final String message) {
        // Same hand-off as the overwrite dialog, with retry 2, skip 1 and cancel 3.
        final BaseDialog dialog = DialogFactory.createAltStyledDialog(appContext, message, true,
                new DialogFactory.ButtonInfo(R.string.btn_retry, 0, false, new BaseDialog.DismissListener() {
                    @Override
                    public void onDismiss(BaseDialog dlg) {
                        resultCode = 2;
                        DialogManager.getInstance().onStop(appContext);

                        // 待機中のスレッドへ通知
                        synchronized (sync) {
                            sync.notifyAll();
                        }
                    }
                }),

                new DialogFactory.ButtonInfo(R.string.btn_skip, 0, false, new BaseDialog.DismissListener() {
                    @Override
                    public void onDismiss(BaseDialog dlg) {
                        // Skip also clears currentPath.
                        currentPath = "";
                        resultCode = 1;
                        DialogManager.getInstance().onStop(appContext);

                        // 待機中のスレッドへ通知
                        synchronized (sync) {
                            sync.notifyAll();
                        }
                    }
                }),

                new DialogFactory.ButtonInfo(R.string.btn_cancel, 0, false, new BaseDialog.DismissListener() {
                    @Override
                    public void onDismiss(BaseDialog dlg) {
                        resultCode = 3;
                        DialogManager.getInstance().onStop(appContext);

                        // 待機中のスレッドへ通知
                        synchronized (sync) {
                            sync.notifyAll();
                        }
                    }
                })
        );
        DialogManager.getInstance().tryShow(dialog, appContext);
    }

    // 現在のファイルパスを表示するダイアログ
    private void showCancelDialog() {
        // One dialog with two pages: Stop only switches to the confirmation page, Keep
        // transferring switches back, and only the stop-transfer button actually cancels the task.
        final ProgressDialog2 progressDialog = DialogFactory.createThreeButtonDialog(appContext,
                R.string.title_sending_files,
                new DialogFactory.ButtonInfo(R.string.btn_stop, 1, false, new BaseDialog.DismissListener() {
                    @Override
                    public void onDismiss(BaseDialog dlg) {
                        ((ProgressDialog2) dlg).showPage(1,
                                appContext.getString(R.string.msg_confirm_stop_transfer));
                    }
                }),
                new DialogFactory.ButtonInfo(R.string.btn_stop_transfer, 0, false, new BaseDialog.DismissListener() {
                    @Override
                    public void onDismiss(BaseDialog dlg) {
                        // transferTask is set by startTransfer, which runs before any callback can
                        // open this dialog.
                        transferTask.cancel();
                        DialogManager.getInstance().onStop(appContext);
                        // Set after cancel(), so later callbacks such as onProgress and onPause
                        // skip their dialogs.
                        transferCancelled = true;

                        // The activity closes after the user dismisses this message.
                        showErrorAndExit(R.string.msg_send_cancelled);
                    }
                }),
                new DialogFactory.ButtonInfo(R.string.btn_keep_transferring, 1, false, new BaseDialog.DismissListener() {
                    @Override
                    public void onDismiss(BaseDialog dlg) {
                        ((ProgressDialog2) dlg).showPage(0,
                                appContext.getString(R.string.title_sending_files));
                    }
                }));
        progressDialog.showPage(0, appContext.getString(R.string.title_sending_files));
        DialogManager.getInstance().tryShow(progressDialog, appContext);
    }

    // ひとつのボタンのみのダイアログ
    protected void showMessage(final String text) {
        // OK only closes the dialog; it does not finish the activity or touch the transfer state.
        BaseDialog dialog = DialogFactory.createSingleButtonDialog(appContext, text,
                new DialogFactory.ButtonInfo(R.string.btn_ok, 0, false, new BaseDialog.DismissListener() {
                    @Override
                    public void onDismiss(BaseDialog dlg) {
                        DialogManager.getInstance().onStop(appContext);
                    }
                }));
        DialogManager.getInstance().tryShow(dialog, appContext);
    }

    // アプリ終了を伝搬してきた場合の処置
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any app_finish action sent through LocalBroadcastManager closes this activity,
            // whatever state the transfer is in.
            finish();
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
