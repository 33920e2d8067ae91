/*
 * Lets the user browse folders, on remote devices or as local files, and returns the chosen one to
 * the calling activity as a result. Each resume reads the caller's intent extras, rebuilds the
 * header, and wires the select button and the folder view's selection listener. Only the first
 * resume loads folder contents. A device status listener is added in onResume and removed in
 * onPause, and it posts device changes to the handler made in onCreate. The select button works
 * only when the current item's getSize() is at least minSelectableLevel; back or header action 1
 * returns RESULT_CANCELED instead.
 */
package com.ralverio.nasneaccess.folder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.StringPair;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.RemoteDeviceCache.DeviceStatusListener;
import com.ralverio.nasneaccess.common.image.ImageLoader;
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
import com.draratro.dali.telepathyandroidclientlibrary.TpServiceClient;

import java.util.ArrayList;

public class NcbFolderSelectActivity extends NcbBaseActivity {
    private Context context;

    private TextView selectedPathText;
    private TextView selectedPathLabel;
    private RelativeLayout selectButtonLayout;
    private NcbFolderSelectFolderView folderView;

    /**
     * Read again from the intent on every resume, but it is only passed to loadFolderContents on
     * the first one.
     */
    private int targetDevice;

    /**
     * Created in onCreate, so the runnables posted by folderListener run on the thread that ran
     * onCreate.
     */
    private Handler handler = null;

    /**
     * Cleared on the first onResume so that later resumes keep the loaded contents instead of
     * reloading them.
     */
    private boolean firstResume = true;

    /**
     * Compared with FolderItem.getSize(): an item of size 1 keeps the select button disabled,
     * while size 2 or more enables it.
     */
    private final int minSelectableLevel = 2;
    
    /**
     * Set in each onResume; when true, the listener was never added and folderView was never
     * wired, so onPause and onDestroy skip their cleanup.
     */
    private boolean shouldFinish = false;

    /**
     * Kept so the next resume can remove the old header before adding a new one; otherwise headers
     * would pile up in header_layout.
     */
    private BaseHeaderView currentHeaderView = null;

    private DeviceStatusListener folderListener = new DeviceStatusListener() {

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onDeviceAdded(final String deviceId) {
            // The null check covers posts that run before onResume has assigned folderView,
            // because the listener is added earlier in onResume.
            handler.post(new Runnable() {
                public void run() {
                    if (folderView != null) {
                        folderView.showRoot(deviceId);
                    }
                }
            });
        }

        @Override
        public void onDeviceChanged(final String deviceId) {
            handler.post(new Runnable() {
                public void run() {
                    if (folderView != null) {
                        folderView.showRoot(deviceId);
                    }
                }
            });
        }

        @Override
        public void onDeviceLost(final String deviceId) {
            handler.post(new Runnable() {
                public void run() {
                    // When a device is lost, an OK dialog is shown; dismissing it calls
                    // DialogManager.onStop and then refreshes the folder view for that same
                    // deviceId.
                    BaseDialog dialog = DialogFactory.createButtonDialog(
                        NcbFolderSelectActivity.this, 1,
                        R.string.DETAIL0083_002, new ButtonInfo(R.string.COMMON_OK, 0, false,
                            new BaseDialog.DismissListener() {
                                @Override
                                public void onDismiss(BaseDialog dlg) {
                                    DialogManager dlgMgr = DialogManager.getInstance();
                                    dlgMgr.onStop(NcbFolderSelectActivity.this);
                                    if (folderView != null) {
                                        folderView.refresh(deviceId);
                                    }
                                }
                            }));
                    DialogManager.getInstance().tryShow(dialog, NcbFolderSelectActivity.this);
                }
            });
        }

        @Override
        public void onDeviceUpdated(String deviceId) {
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        telepathyClient = new TpServiceClient(this);
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.ncb_folder_select_layout);

        context = this;
        handler = new Handler();

        DialogManager.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        if(!shouldFinish){
            // Runs only when onResume got far enough to assign folderView.
            folderView.clearItems();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only acts when isKeyPressed reports the back key as not already pressed. If the folder
        // view can still go back, the key is consumed and its state is tracked, and the activity
        // stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && !isKeyPressed(keyCode)) {
            if(folderView.canGoBack()) {
                trackKeyState(keyCode, event);
                return true;
            }

            // At the top level, back plays sound 1 and finishes with RESULT_CANCELED.
            SoundEffectManager.getInstance().play(1);
            updateScreenSize();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        if(!shouldFinish){
            RemoteDeviceCache.removeStatusListener(folderListener);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        shouldFinish = shouldSkipDialog(true);
        // Returning here skips listener registration and all view setup, which is why shouldFinish
        // gates the cleanup in onPause and onDestroy.
        if(shouldFinish){
            finish();
            return;
        }
        this.resetPending();

        RemoteDeviceCache.addStatusListener(folderListener);

        ImageLoader.getInstance().setGeneration(2);

        UiUtility.extendRefreshDeadline();

        // Defaults to 0 when the extra is absent.
        int headerTitleStringId = getIntent().getIntExtra("SelectFolderHeaderTitleKey", 0);

        targetDevice = getIntent().getIntExtra("SelectFolderTargetDeviceKey", 0);

        @SuppressWarnings("unchecked")
        ArrayList<StringPair> cannotSelectedList = (ArrayList<StringPair>) UiUtility
            .cast(getIntent().getSerializableExtra("SelectFolderCannotSelectedListKey"));

        Logger.logFlag(headerTitleStringId != 0);

        FrameLayout headerLayout = (FrameLayout) findViewById(R.id.header_layout);
        BaseHeaderView headerView = HeaderViewFactory.createTextButton(this,
            getString(headerTitleStringId), getString(R.string.DETAIL0002_002));
        // Removes the header added by the previous resume, since onResume runs again each time the
        // activity returns to the foreground.
        if (currentHeaderView != null) {
            headerLayout.removeView(currentHeaderView);
        }
        headerLayout.addView(headerView);
        currentHeaderView = headerView;
        headerView.setListener(new HeaderClickListener() {
            public void onAction(int actionCode) {
                // Action 1 behaves like back at the top level: it plays a sound and cancels. Other
                // codes only log.
                if (UiUtility.shouldRefresh()) {
                    switch (actionCode) {
                    case 1:
                        SoundEffectManager.getInstance().play(1);
                        updateScreenSize();
                        break;
                    default:
                        Logger.logFlag(false);
                        break;
                    }
                }
            }
        });

        int detailStringId = getIntent().getIntExtra("SelectFolderDetailKey", 0);
        Logger.logFlag(detailStringId != 0);
        ((TextView) findViewById(R.id.detail_text)).setText(detailStringId);

        selectedPathText = (TextView) findViewById(R.id.selected_path_text);
        selectedPathLabel = (TextView) findViewById(R.id.selected_path_label);
        selectButtonLayout = (RelativeLayout) findViewById(R.id.select_button_layout);
        selectButtonLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FolderItem item = folderView.getCurrentItem();
                // Re-checks the size rule on click, so a null item or one below minSelectableLevel
                // returns nothing.
                if (item != null && item.getSize() >= minSelectableLevel) {
                    SoundEffectManager.getInstance().play(0);
                    finishWithSelection(item);
                }
            }
        });

        folderView = (NcbFolderSelectFolderView) findViewById(R.id.ncb_folder_select_view);
        folderView.setListener(new NcbFolderSelectBaseView.SelectionListener() {
            // For an item of size 2 named "Music", this enables select, shows "Music", and fades
            // in the label. For null or size 1, it shows DETAIL0049_001 and hides the label.
            public void onItemChanged(FolderItem item) {
                if (item != null && item.getSize() >= minSelectableLevel) {
                    selectButtonLayout.setEnabled(true);
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.alpha);
                    selectedPathText.setText(item.getName());
                    selectedPathText.startAnimation(animation);
                    selectedPathLabel.setVisibility(View.VISIBLE);
                    selectedPathLabel.startAnimation(animation);
                } else {
                    selectButtonLayout.setEnabled(false);
                    selectedPathText.setText(R.string.DETAIL0049_001);
                    selectedPathText.clearAnimation();
                    selectedPathLabel.setVisibility(View.GONE);
                    selectedPathLabel.clearAnimation();
                }
            }
        });

        if (firstResume) {
            firstResume = false;

            // Starts disabled until the folder view reports a selectable item through
            // onItemChanged.
            selectButtonLayout.setEnabled(false);

            String deviceId = getIntent().getStringExtra("SelectFolderInitialDisplayDeviceIdKey");
            String path = getIntent().getStringExtra("SelectFolderInitialDisplayPathKey");
            // If either initial extra is missing, the placeholder text is shown. Both values are
            // still passed to loadFolderContents, even when null.
            if (deviceId == null || path == null) {
                selectedPathText.setText(R.string.DETAIL0049_001);
                selectedPathLabel.setVisibility(View.GONE);
            }

            folderView.loadFolderContents(targetDevice, cannotSelectedList, deviceId, path,
                minSelectableLevel);
        } else {
            // On later resumes, only the loading state is cleared and the existing contents stay.
            folderView.setLoading(false);
        }
    }

    /**
     * Called when user selects button, finish and return to the parent.
     * 
     * @param item
     *            selected item
     */
    private void finishWithSelection(FolderItem item) {
        Intent intent = new Intent();

        // Kinds 1 to 3 return the device key plus the remote path. Kind 5 returns only the local
        // file path. Any other kind still returns RESULT_OK, but with no extras.
        switch (item.getKind()) {
        case 1:
        case 2:
        case 3:
            intent.putExtra("SelectedDevcieIdKey", item.getSource().getDeviceKey());
            intent.putExtra("SelectedFilePathKey", item.getRemoteItem().getPath());
            break;
        case 5:
            // Need put only path
            intent.putExtra("SelectedFilePathKey", item.getLocalFile().getPath());
            break;
        default:
            Logger.logFlag(false);
            break;
        }

        // The result must be set before finish() so that the caller receives it in
        // onActivityResult.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Exit from this activity.
     */
    private void updateScreenSize(){
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
