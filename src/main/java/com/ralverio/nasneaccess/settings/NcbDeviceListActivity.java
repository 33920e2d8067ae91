/*
 * Shows devices in two modes on one screen: the registered-device list and a device search. Each
 * mode is driven by a ListViewController that is built fresh whenever that mode is shown.
 * Switching mode snapshots the current list into an ImageView, rebuilds the list and header for
 * the new mode, and slides the new list in while the snapshot slides out. The back key and header
 * clicks go from search back to the registered list, or close the activity from the registered
 * list. While resumed, RemoteDeviceCache events reload the current controller, and a lost device
 * also stores a flag and posts a network-error dialog.
 */
package com.ralverio.nasneaccess.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.DialogFactory;
import com.ralverio.nasneaccess.common.ui.DialogManager;
import com.ralverio.nasneaccess.common.ui.NcbBaseActivity;
import com.ralverio.nasneaccess.common.ui.NcbListView;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.header.BaseHeaderView;
import com.ralverio.nasneaccess.header.HeaderClickListener;
import com.ralverio.nasneaccess.header.HeaderViewFactory;
import com.ralverio.nasneaccess.preferences.SettingsStore;
import com.draratro.dali.telepathyandroidclientlibrary.TpServiceClient;
import com.draratro.dali.telepathyandroidclientlibrary.settings.DeviceDiscovery;

public class NcbDeviceListActivity extends NcbBaseActivity implements HeaderClickListener, ListViewController.ItemClickListener {
    /**
     * Holds the result of shouldSkipDialog(true) at the last resume; when it is true, repoListener
     * is neither registered nor removed.
     */
    private boolean shouldFinish = false;
    private Handler handler = null;
    /**
     * Either REGISTERED_DEVICE or DEVICE_SEARCH. animateSlide and onPlaybackStopped both read it,
     * so it must be set before they run.
     */
    private int mode = REGISTERED_DEVICE;
    /**
     * Replaced each time onPlaybackStopped runs, and null until the first normal resume builds it.
     */
    private ListViewController listController = null;
    private static final int REGISTERED_DEVICE = 0;
    private static final int DEVICE_SEARCH = 1;

    private RemoteDeviceCache.DeviceStatusListener repoListener = new RemoteDeviceCache.DeviceStatusListener() {
        @Override
        public void onDeviceAdded(String deviceId) {
        }

        @Override
        public void onDeviceUpdated(String deviceId) {
            // Update and change events reload the current list through refreshList.
            refreshList();
        }

        @Override
        public void onDeviceLost(String deviceId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Stores DeviceUnregister = true in SettingsStore and then shows the
                    // network-error dialog. The list reload after the post runs directly, not
                    // through the handler.
                    SettingsStore.getInstance().putBoolean("DeviceUnregister", true);
                    final BaseDialog dialog = DialogFactory.createButtonDialog(NcbDeviceListActivity.this,
                            1,
                            R.string.msg_UnableToCommunicatewithNASneDueToNetworkIssues,
                            new DialogFactory.ButtonInfo(R.string.btn_Ok, 0, false, new BaseDialog.DismissListener() {
                                @Override
                                public void onDismiss(BaseDialog baseDialog) {
                                    DialogManager.getInstance().onStop(NcbDeviceListActivity.this);
                                }
                            })
                    );
                    DialogManager.getInstance().tryShow(dialog, NcbDeviceListActivity.this);
                }
            });

            refreshList();
        }

        @Override
        public void onDeviceChanged(String deviceId) {
            refreshList();
        }

        @Override
        public void onDisconnected() {
        }
    };

    @Override
    public void onAction(int id) {
        // Header clicks and the back key share updateScreenSize: leave search mode, or finish.
        if (UiUtility.shouldRefresh()) {
            updateScreenSize();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Back on key-down is handled here and returns false; other keys and non-down events go to
        // the base class.
        boolean result = false;
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = keyEvent.getKeyCode();

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    updateScreenSize();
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so it is set while the base onCreate runs. The handler is
        // created here, before any resume registers repoListener.
        telepathyClient = new TpServiceClient(this);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.device_list);
        handler = new Handler();
    }

    @Override
    protected void onPause() {
        if (!shouldFinish) {
            // Removes repoListener only when onResume registered it, that is, when
            // shouldSkipDialog(true) returned false.
            RemoteDeviceCache.removeStatusListener(repoListener);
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
            // The listener is registered before onPlaybackStopped builds listController, so an
            // event can arrive while the controller is still null; refreshList checks for that.
            resetPending();
            UiUtility.extendRefreshDeadline();
            RemoteDeviceCache.addStatusListener(repoListener);
            onPlaybackStopped();
        }
    }

    private void updateScreenSize() {
        // Plays sound id 1. In search mode it then returns to the registered list; in registered
        // mode it finishes.
        SoundEffectManager.getInstance().play(1);
        if (mode == DEVICE_SEARCH) {
            switchMode(REGISTERED_DEVICE);
        } else {
            finish();
        }
    }

    private void openDeviceInfo(String deviceId) {
        Intent intent = new Intent(this, NcbDeviceInfoActivity.class);
        intent.putExtra("DEVICE_ID", deviceId);
        startActivity(intent);
    }

    private void switchMode(int newMode) {
        // Order matters here. The old controller is refreshed first, and mode is set before
        // animateSlide so the slide direction matches the target mode. animateSlide also snapshots
        // the list before onPlaybackStopped rebuilds it, so the sliding image shows the previous
        // list.
        listController.refresh();
        mode = newMode;
        animateSlide();
        onPlaybackStopped();
    }

    private void onPlaybackStopped() {
        // Rebuilds the screen for the current mode: scroll handling, which labels show, a new
        // controller and the header. headerTitle stays empty if mode is neither value.
        String headerTitle = "";
        final NcbListView listView = (NcbListView) findViewById(R.id.devices_list);
        listView.setMaxOverScroll(getResources().getDimensionPixelSize(R.dimen.offset_header_top));
        // When the scroll state changes while the list is over-scrolled, the over-scroll is reset;
        // the limit comes from offset_header_top.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (listView.isOverScrolled()) {
                    listView.resetOverScroll();
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        final ImageView ringIcon = (ImageView) findViewById(R.id.ic_ringicon);
        final TextView footerLabel = (TextView) findViewById(R.id.footer_label);
        final TextView emptyLabel = (TextView) findViewById(R.id.empty_label);
        emptyLabel.setVisibility(View.GONE);
        final TextView statusLabel = (TextView) findViewById(R.id.status_text);
        final ImageView spinner = (ImageView) findViewById(R.id.icon_spinner);

        if (mode == REGISTERED_DEVICE) {
            // Each controller receives this activity as its item-click listener, so onItemClick
            // below handles taps in both modes.
            listController = new RegisteredDeviceAdapter(this, listView, footerLabel, this);
            statusLabel.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
            headerTitle = getString(R.string.hd_RegisteredDeviceList);
        } else if (mode == DEVICE_SEARCH) {
            // Discovery search is paused before the search controller is created.
            DeviceDiscovery.getInstance().pauseSearch();
            listController = new DeviceSearchAdapter(this, listView, ringIcon, emptyLabel, statusLabel, this);
            footerLabel.setVisibility(View.GONE);
            statusLabel.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.VISIBLE);
            headerTitle = getString(R.string.hd_DeviceSearch);
        }

        FrameLayout headerContainer = (FrameLayout) findViewById(R.id.header_container);
        // The old header is removed first, so repeated calls leave exactly one header.
        headerContainer.removeAllViews();

        BaseHeaderView header = HeaderViewFactory.createIconTextView(this, R.drawable.ic_title_on, headerTitle, R.drawable.ic_title_arrow_right);
        header.setListener(this);
        headerContainer.addView(header);
    }

    private void refreshList() {
        // Covers events that arrive before the first controller exists.
        if (listController != null) {
            listController.reload();
        }
    }

    // Slides the new list in while a snapshot of the previous list slides out
    private void animateSlide() {
        final LinearLayout listLayout = (LinearLayout) findViewById(R.id.list_layout);
        // The drawing cache is switched on only long enough to copy it with createBitmap, so the
        // snapshot no longer depends on the view's cache once caching is turned off again.
        listLayout.setDrawingCacheEnabled(true);

        Bitmap curr = listLayout.getDrawingCache();
        Bitmap oldSnapshot = null;
        if (curr != null) {
            oldSnapshot = Bitmap.createBitmap(curr);
        }
        listLayout.setDrawingCacheEnabled(false);

        final ImageView slideView = (ImageView) findViewById(R.id.slide_view);
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        int start = 0;
        int end = 0;
        // Example with widthPixels 1080: going to the registered list, the list enters from x =
        // -1080 and the snapshot leaves toward +1080; going to search, the list enters from +1080
        // and the snapshot leaves toward -1080.
        if (mode == REGISTERED_DEVICE) {
            start = -1 * displayMetrics.widthPixels;
            end = displayMetrics.widthPixels;
        } else if (mode == DEVICE_SEARCH) {
            start = displayMetrics.widthPixels;
            end = -1 * displayMetrics.widthPixels;
        }

        // Both animations last 200 ms, and the snapshot view is hidden when the list's entry
        // animation ends. With no snapshot, only the list slides.
        TranslateAnimation inAnimation = new TranslateAnimation(start, 0.0f, 0.0f, 0.0f);
        inAnimation.setDuration(200);
        inAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                slideView.setVisibility(View.GONE);
            }
        });
        listLayout.startAnimation(inAnimation);

        if (oldSnapshot != null) {
            slideView.setImageBitmap(oldSnapshot);
            slideView.setVisibility(View.VISIBLE);
            TranslateAnimation outAnimation = new TranslateAnimation(0.0f, end, 0.0f, 0.0f);
            outAnimation.setDuration(200);
            slideView.startAnimation(outAnimation);
        }
    }

    @Override
    public void onItemClick(int position) {
        // In registered mode, a null key starts a search unless 8 or more devices are registered,
        // in which case a dialog asks for one to be unregistered first; with 8 ids the dialog
        // shows, and with 7 the screen switches to search. A non-null key opens
        // NcbDeviceInfoActivity with the DEVICE_ID extra. Any click in search mode finishes the
        // activity.
        String deviceId = listController.getKeyAt(position);
        if (mode == REGISTERED_DEVICE) {
            SoundEffectManager.getInstance().play(0);
            if (deviceId == null) {
                if (RemoteDeviceCache.getInstance().getDeviceIds().length >= 8) {
                    final BaseDialog dialog = DialogFactory.createButtonDialog(this,
                            1,
                            R.string.msg_UnregisterCurrentNcbBeforeAddingNew,
                            new DialogFactory.ButtonInfo(R.string.btn_Ok, 0, false, new BaseDialog.DismissListener() {
                                @Override
                                public void onDismiss(BaseDialog dialog) {
                                    DialogManager.getInstance().onStop(NcbDeviceListActivity.this);
                                }
                            }));
                    DialogManager.getInstance().tryShow(dialog, this);
                } else {
                    switchMode(DEVICE_SEARCH);
                }
            } else {
                openDeviceInfo(deviceId);
            }
        } else {
            finish();
        }
    }
}
