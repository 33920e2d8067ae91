/*
 * Hosts the app's main screen: a header strip, a four-tab bar, one content view in
 * main_container_content, a drop-down overlay strip and a dialog layer (main_container_dialog) for
 * popup menus. onResume does most of the work. It registers the device listeners and receiver that
 * onPause removes again, applies any pending action inherited from the base activity, picks the
 * tab saved as LastDisplayedView and builds it through showView, updateTabBar and createView. It
 * then replays an activity result that onActivityResult stored. Device callbacks are posted to a
 * Handler made in onCreate, and onPlaybackStopped empties the dialog layer for every path that
 * opens or closes a menu.
 */
package com.ralverio.nasneaccess.main;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.BootUpActivity;
import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.LocalMusicListPlayer;
import com.ralverio.nasneaccess.common.MusicListPlayer;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.LiveListSettings;
import com.ralverio.nasneaccess.common.StatusbarManager;
import com.ralverio.nasneaccess.common.ThumbnailCache;
import com.ralverio.nasneaccess.common.CompatUtils;
import com.ralverio.nasneaccess.common.ContentOperationState;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.DigitalContentCache;
import com.ralverio.nasneaccess.common.StringPair;
import com.ralverio.nasneaccess.common.ui.NcbBaseActivity;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.common.ui.DialogFactory;
import com.ralverio.nasneaccess.common.ui.DialogManager;
import com.ralverio.nasneaccess.common.ui.PopupMenuView;
import com.ralverio.nasneaccess.common.ui.ConnectionDialogController;
import com.ralverio.nasneaccess.common.ui.ItemListDialog;
import com.ralverio.nasneaccess.controls.EnableableLayout;
import com.ralverio.nasneaccess.header.BaseHeaderView;
import com.ralverio.nasneaccess.header.HeaderViewFactory;
import com.ralverio.nasneaccess.header.HeaderClickListener;
import com.ralverio.nasneaccess.music.MusicTrackView;
import com.ralverio.nasneaccess.folder.FolderBrowserView;
import com.ralverio.nasneaccess.album.AlbumView;
import com.ralverio.nasneaccess.preferences.SettingsStore;
import com.ralverio.nasneaccess.settings.NcbAboutApplicationActivity;
import com.ralverio.nasneaccess.settings.NcbDeviceListActivity;
import com.ralverio.nasneaccess.settings.NcbSettingsActivity;
import com.ralverio.nasneaccess.settings.NcbTvSettingActivity;
import com.ralverio.nasneaccess.settings.NcbUploadSettingActivity;
import com.ralverio.nasneaccess.tv.NcbTvView;
import com.draratro.dali.telepathyandroidclientlibrary.TpServiceClient;
import com.draratro.dali.telepathyandroidclientlibrary.settings.DeviceDiscovery;

import java.util.List;

/**
 * Acts as the listener for the content view and the header views. Any field marked pending is
 * written in one lifecycle callback and read in onResume, so the order Android calls them in
 * matters.
 */
public class NcbMainActivity extends NcbBaseActivity implements HeaderClickListener, NasneAccessListener {
    // Constants
    private final int folderTab = 1;
    /**
     * The tab ids are 1 to 4 (folderTab is 1). They are constant variables, so createView can use
     * them as case labels. They are also the values saved under LastDisplayedView and passed to
     * showTab from the tab-bar click listeners.
     */
    private final int albumTab = 2;
    private final int musicTab = 3;
    private final int tvTab = 4;

    // Instance
    private int currentHeaderMode = 0;
    /**
     * Created in onCreate, so posted Runnables run on the thread that called onCreate. The
     * RemoteDeviceCache listeners use it before touching views.
     */
    private Handler handler = null;
    /**
     * The single child of main_container_content, or null before the first createView and after
     * onDestroy. Several callbacks check it for null before use, but onConfigurationChanged,
     * onKeyDown and onAction call it directly.
     */
    private TransferLayout currentView = null;
    private FrameLayout headerContainer = null;
    /**
     * Once filled by onItemSelected, child 0 is overlayIcon and child 1 is the selected element,
     * which is why other methods reach for getChildAt(1).
     */
    private LinearLayout overlayContainer = null;
    private ImageView overlayIcon = null;
    /**
     * Set to true by every path of onItemSelected and to false by updateScreenSize. The slide-out
     * callback in onItemSelected reads it to decide whether to show the new element.
     */
    private boolean overlayShown = false;
    /**
     * Non-null while a popup menu sits in the dialog layer. onDialogRequested ignores new menus
     * until onPlaybackStopped resets this to null.
     */
    private PopupMenuView actionMenu = null;
    /**
     * Cleared after handleResult consumes the stored result in onResume. onResume also reads
     * pendingRequestCode before that to tell the view whether request 7 came back.
     */
    private boolean pendingResult = false;
    /**
     * Starts false and is reset to false after each showView call in onResume, where it is passed
     * as the allowEmpty argument.
     */
    private boolean pendingRefresh = false;
    private int pendingRequestCode = 0;
    private int pendingResultCode = 0;
    private Intent pendingData = null;
    /**
     * The device ids seen on the previous onResume. It is null before the first resume, so no
     * device can count as removed on that pass.
     */
    private String[] knownDeviceIds = null;

    /**
     * Replays one stored activity result. It runs only from onResume, after showView has built the
     * content view, so currentView is the view the user now sees. Request codes without a branch
     * are ignored.
     */
    private void handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // Speech recognition
            if (resultCode == RESULT_OK) {
                // With exactly one recognition candidate the text goes straight to the view. With
                // more, a list dialog lets the user pick: for candidates ["a", "b"], tapping row 1
                // passes "b" to onDestination.
                final List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (results.size() == 1) {
                    currentView.onDestination(results.get(0));
                } else {
                    ItemListDialog dialog = DialogFactory.createItemListDialog(this, results.toArray(new String[0]), new ItemListDialog.ItemListListener() {
                        @Override
                        public void onCancel() {
                            // Cancelling the picker ends the transfer, just as a failed
                            // recognition does at the outer else branch.
                            currentView.onTransferEnd();
                        }

                        @Override
                        public void onItemClicked(ItemListDialog dialog, int index) {
                            // The managed dialog is stopped before the choice is forwarded, so the
                            // view acts with no dialog still registered for this activity.
                            DialogManager.getInstance().onStop(NcbMainActivity.this);
                            currentView.onDestination(results.get(index));
                        }
                    });
                    DialogManager.getInstance().tryShow(dialog, this);
                }
            } else {
                // Any result other than RESULT_OK, including a cancelled recognizer, ends the
                // transfer.
                currentView.onTransferEnd();
            }
        } else if (requestCode == 2) {
            // Select transfer source
            if (resultCode == RESULT_OK) {
                // These extra keys are read exactly as spelled, so they must match the keys the
                // picking activity puts into its result Intent, or both values come back null.
                final String deviceId = data.getStringExtra("SelectedDevcieIdKey");
                final String filePath = data.getStringExtra("SelectedFilePathKey");
                currentView.onSourceSelected(new StringPair(deviceId, filePath));
            } else {
                // A cancelled source pick restarts the view through onStart instead of passing a
                // source.
                currentView.onStart();
            }
        } else if (requestCode == 7) {
            // Device error
            if (resultCode == 100) {
                // Only resultCode 100 is handled for request 7. The steps mirror onDeviceLost:
                // refresh the header, report the error to the view, then show a lost-device dialog
                // whose close button sends onMessage.
                final String removedDeviceId = data.getStringExtra("RemovedDeviceId");

                if (headerContainer != null && headerContainer.getChildCount() > 0) {
                    BaseHeaderView header = (BaseHeaderView) headerContainer.getChildAt(0);
                    // Only the first header child is refreshed; onProgressChanged keeps at most
                    // one header view in the container.
                    header.refresh();
                }

                if (currentView != null) {
                    currentView.onError(removedDeviceId);
                }

                BaseDialog dialog = DialogFactory.createButtonDialog(this, 1, R.string.msg_device_lost,
                        new DialogFactory.ButtonInfo(R.string.btn_close, 0, false, new BaseDialog.DismissListener() {
                            public void onDismiss(BaseDialog dialog) {
                                DialogManager.getInstance().onStop(NcbMainActivity.this);

                                if (currentView != null) {
                                    // The dismiss listener reads currentView at dismiss time, so
                                    // the view current when the dialog closes gets the message,
                                    // not necessarily the one that got onError.
                                    currentView.onMessage(removedDeviceId);
                                }
                            }
                        }));
                DialogManager.getInstance().tryShow(dialog, this);
            }
        } else if (requestCode == 8) {
            if (currentView != null) {
                // The raw result code is passed on unchanged, whatever its value.
                currentView.onStateChanged(resultCode);
            }
        } else if (requestCode == 9) {
            if (currentView != null) {
                // The view is stopped whatever result code came back.
                currentView.onStop();
            }
        }
    }

    /**
     * Shows the tab with the given id. When reset is false and the current view already has the
     * exact class for that tab, it returns with no sound and no rebuild. For example, with a
     * MusicTrackView on screen, id 3 and reset false, nothing changes, but with reset true the
     * music view is rebuilt. getClass is compared exactly, so a subclass instance never counts as
     * a match.
     */
    private void showView(int id, boolean reset, String restoreScheme, String restorePath, boolean allowEmpty, boolean destinationDevice) {
        if (!reset && currentView != null) {
            if ((currentView.getClass() == FolderBrowserView.class && id == folderTab)
                    || (currentView.getClass() == AlbumView.class && id == albumTab)
                    || (currentView.getClass() == MusicTrackView.class && id == musicTab)
                    || (currentView.getClass() == NcbTvView.class && id == tvTab)) {
                return;
            }

            // The switch sound plays only when replacing a different existing view without reset.
            // It does not play on the first view or on forced rebuilds from onResume.
            SoundEffectManager.getInstance().play(8);
        }

        // The dialog layer is emptied before the swap, so a popup opened for the old view cannot
        // stay over the new one.
        onPlaybackStopped();
        updateTabBar(id);
        createView(id, reset, restoreScheme, restorePath, allowEmpty, destinationDevice);
    }

    private void createView(int id, boolean reset, String scheme, String path, boolean allowEmpty, boolean destinationDevice) {
        FrameLayout content = (FrameLayout) findViewById(R.id.main_container_content);

        // Release the previous view
        currentView = (TransferLayout) content.getChildAt(0);
        // The old view is taken from the container itself rather than from the field. It is null
        // on the first call, when the container is empty. Its session is released before removal
        // so the replacement can start its own.
        if (currentView != null) {
            currentView.releaseSession();
        }
        content.removeAllViews();

        switch (id) {
        case folderTab: {
            // Only the folder view gets the restore scheme and path and the destinationDevice
            // flag. Only the TV view gets allowEmpty, and only the music view gets the reset flag.
            currentView = new FolderBrowserView(this, scheme, path, destinationDevice);
            break;
        }

        case albumTab: {
            currentView = new AlbumView(this);
            break;
        }

        case musicTab: {
            if (reset) {
                currentView = new MusicTrackView(this, true);
            } else {
                currentView = new MusicTrackView(this, false);
            }
            break;
        }

        case tvTab: {
            currentView = new NcbTvView(this, allowEmpty);
            break;
        }

        default: {
            Logger.logVoid();
        }
        }

        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any soft keyboard left open by the previous view before the new one is attached.
        inputManager.hideSoftInputFromWindow(currentView.getWindowToken(), 0);

        // Saving the id here makes the next onResume reopen this tab. It is the default route
        // back, unless onResume overwrites the key for a pending action.
        SettingsStore.getInstance().putInt("LastDisplayedView", id);

        // The listener and host are set before addView, so the view has both by the time it is
        // attached to the window.
        currentView.setListener(this);
        currentView.onHostActivity(this);

        content.addView(currentView);
    }

    /**
     * The tab-bar click path: no forced rebuild, no restore location and no device or empty flags.
     */
    private void showTab(int id) {
        showView(id, false, null, null, false, false);
    }

    /**
     * Rebuilds the four tab cells from widget_switcher_item on every call, then styles the
     * selected one. A tab id outside 1 to 4 leaves all four freshly inflated cells without
     * background, icon colour or divider changes.
     */
    private void updateTabBar(int id) {
        RelativeLayout folderTab = (RelativeLayout) findViewById(R.id.main_switcher_tab_root1);
        RelativeLayout albumTab = (RelativeLayout) findViewById(R.id.main_switcher_tab_root2);
        RelativeLayout musicTab = (RelativeLayout) findViewById(R.id.main_switcher_tab_root3);
        RelativeLayout tvTab = (RelativeLayout) findViewById(R.id.main_switcher_tab_root4);

        // The cells are emptied before inflating, because inflate with a root appends; without
        // this, each call would add another item to every cell.
        folderTab.removeAllViews();
        albumTab.removeAllViews();
        musicTab.removeAllViews();
        tvTab.removeAllViews();

        View.inflate(this, R.layout.widget_switcher_item, folderTab);
        View.inflate(this, R.layout.widget_switcher_item, albumTab);
        View.inflate(this, R.layout.widget_switcher_item, musicTab);
        View.inflate(this, R.layout.widget_switcher_item, tvTab);

        ImageView folderTabIcon = (ImageView) folderTab.findViewById(R.id.widget_switcher_item_icon);
        ImageView albumTabIcon = (ImageView) albumTab.findViewById(R.id.widget_switcher_item_icon);
        ImageView musicTabIcon = (ImageView) musicTab.findViewById(R.id.widget_switcher_item_icon);
        ImageView tvTabIcon = (ImageView) tvTab.findViewById(R.id.widget_switcher_item_icon);

        TextView folderTabLabel = (TextView) folderTab.findViewById(R.id.widget_switcher_item_label);
        TextView albumTabLabel = (TextView) albumTab.findViewById(R.id.widget_switcher_item_label);
        TextView musicTabLabel = (TextView) musicTab.findViewById(R.id.widget_switcher_item_label);
        TextView tvTabLabel = (TextView) tvTab.findViewById(R.id.widget_switcher_item_label);

        folderTabLabel.setText(R.string.tab_folder);
        albumTabLabel.setText(R.string.tab_album);
        musicTabLabel.setText(R.string.tab_music);
        tvTabLabel.setText(R.string.tab_tv);

        // Dividers
        ImageView divider1 = (ImageView) findViewById(R.id.main_switcher_tab_divider1);
        ImageView divider2 = (ImageView) findViewById(R.id.main_switcher_tab_divider2);
        ImageView divider3 = (ImageView) findViewById(R.id.main_switcher_tab_divider3);

        // The case labels are the literals 1 to 4, which equal folderTab through tvTab; the two
        // must change together.
        switch (id) {
        case 1: {
            folderTab.setBackgroundResource(R.drawable.tab_bg_selected);
            albumTab.setBackgroundResource(R.drawable.tab_bg_normal);
            musicTab.setBackgroundResource(R.drawable.tab_bg_normal);
            tvTab.setBackgroundResource(R.drawable.tab_bg_normal);

            folderTabIcon.setImageResource(R.drawable.tab_icon_folder_selected);
            albumTabIcon.setImageResource(R.drawable.tab_icon_album);
            musicTabIcon.setImageResource(R.drawable.tab_icon_music);
            tvTabIcon.setImageResource(R.drawable.tab_icon_tv);

            // The selected label gets one fixed colour from getColor, while the others get the
            // tab_label_text colour state list, so only they follow the state list.
            folderTabLabel.setTextColor(CompatUtils.getColor(this, R.color.tab_label_selected));
            albumTabLabel.setTextColor(CompatUtils.getColorStateList(this, R.color.tab_label_text));
            musicTabLabel.setTextColor(CompatUtils.getColorStateList(this, R.color.tab_label_text));
            tvTabLabel.setTextColor(CompatUtils.getColorStateList(this, R.color.tab_label_text));

            // Divider k is hidden when tab k+1 is selected and all three show for the folder tab.
            // For example, id 3 hides only divider2.
            divider1.setVisibility(View.VISIBLE);
            divider2.setVisibility(View.VISIBLE);
            divider3.setVisibility(View.VISIBLE);

            break;
        }

        case 2: {
            folderTab.setBackgroundResource(R.drawable.tab_bg_normal);
            albumTab.setBackgroundResource(R.drawable.tab_bg_selected);
            musicTab.setBackgroundResource(R.drawable.tab_bg_normal);
            tvTab.setBackgroundResource(R.drawable.tab_bg_normal);

            folderTabIcon.setImageResource(R.drawable.tab_icon_folder);
            albumTabIcon.setImageResource(R.drawable.tab_icon_album_selected);
            musicTabIcon.setImageResource(R.drawable.tab_icon_music);
            tvTabIcon.setImageResource(R.drawable.tab_icon_tv);

            folderTabLabel.setTextColor(CompatUtils.getColorStateList(this, R.color.tab_label_text));
            albumTabLabel.setTextColor(CompatUtils.getColor(this, R.color.tab_label_selected));
            musicTabLabel.setTextColor(CompatUtils.getColorStateList(this, R.color.tab_label_text));
            tvTabLabel.setTextColor(CompatUtils.getColorStateList(this, R.color.tab_label_text));

            divider1.setVisibility(View.GONE);
            divider2.setVisibility(View.VISIBLE);
            divider3.setVisibility(View.VISIBLE);

            break;
        }

        case 3: {
            folderTab.setBackgroundResource(R.drawable.tab_bg_normal);
            albumTab.setBackgroundResource(R.drawable.tab_bg_normal);
            musicTab.setBackgroundResource(R.drawable.tab_bg_selected);
            tvTab.setBackgroundResource(R.drawable.tab_bg_normal);

            folderTabIcon.setImageResource(R.drawable.tab_icon_folder);
            albumTabIcon.setImageResource(R.drawable.tab_icon_album);
            musicTabIcon.setImageResource(R.drawable.tab_icon_music_selected);
            tvTabIcon.setImageResource(R.drawable.tab_icon_tv);

            folderTabLabel.setTextColor(CompatUtils.getColorStateList(this, R.color.tab_label_text));
            albumTabLabel.setTextColor(CompatUtils.getColorStateList(this, R.color.tab_label_text));
            musicTabLabel.setTextColor(CompatUtils.getColor(this, R.color.tab_label_selected));
            tvTabLabel.setTextColor(CompatUtils.getColorStateList(this, R.color.tab_label_text));

            divider1.setVisibility(View.VISIBLE);
            divider2.setVisibility(View.GONE);
            divider3.setVisibility(View.VISIBLE);

            break;
        }

        case 4: {
            folderTab.setBackgroundResource(R.drawable.tab_bg_normal);
            albumTab.setBackgroundResource(R.drawable.tab_bg_normal);
            musicTab.setBackgroundResource(R.drawable.tab_bg_normal);
            tvTab.setBackgroundResource(R.drawable.tab_bg_selected);

            folderTabIcon.setImageResource(R.drawable.tab_icon_folder);
            albumTabIcon.setImageResource(R.drawable.tab_icon_album);
            musicTabIcon.setImageResource(R.drawable.tab_icon_music);
            tvTabIcon.setImageResource(R.drawable.tab_icon_tv_selected);

            folderTabLabel.setTextColor(CompatUtils.getColorStateList(this, R.color.tab_label_text));
            albumTabLabel.setTextColor(CompatUtils.getColorStateList(this, R.color.tab_label_text));
            musicTabLabel.setTextColor(CompatUtils.getColorStateList(this, R.color.tab_label_text));
            tvTabLabel.setTextColor(CompatUtils.getColor(this, R.color.tab_label_selected));

            divider1.setVisibility(View.VISIBLE);
            divider2.setVisibility(View.VISIBLE);
            divider3.setVisibility(View.GONE);

            break;
        }

        default: {
            Logger.logVoid();
        }
        }
    }

    /**
     * Hides the overlay strip if it is showing. Its selected element is disabled first so it
     * cannot take input while leaving.
     */
    @Override
    public void updateScreenSize() {
        if (overlayShown) {
            if (overlayContainer.getChildCount() > 1) {
                overlayContainer.getChildAt(1).setEnabled(false);
            }

            // A zero height means the strip has not been laid out, so there is nothing to animate.
            // The children go at once, and clearAnimation drops any slide-in still attached.
            if (overlayContainer.getHeight() == 0) {
                overlayContainer.removeAllViews();
                overlayContainer.setVisibility(View.GONE);
                overlayContainer.clearAnimation();
            } else {
                // Removal waits for the slide-out to end, so the element stays visible while it
                // moves away. The container is hidden only once the animation finishes.
                Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.overlay_slide_out);
                slideOut.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        overlayContainer.removeAllViews();
                        overlayContainer.setVisibility(View.GONE);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });
                overlayContainer.startAnimation(slideOut);
            }

            // Set before the slide-out ends, so a pending re-show in onItemSelected() sees the
            // overlay as hidden and does not add its element back.
            overlayShown = false;
        }
    }

    /**
     * Action type 1 asks the current view to dismiss; any other type is only logged.
     */
    @Override
    public void onAction(int type) {
        switch (type) {
        case 1: {
            currentView.onDismiss();

            break;
        }

        default:
            Logger.logVoid();
        }
    }

    /**
     * Only the database-update status action is handled, and only when a header exists; the header
     * reads the Intent itself.
     */
    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        if (intent.getAction().equals("com.draratro.dali.telepathyandroidclientlibrary.action.dbupdate_status_changed")) {
            if (headerContainer != null && headerContainer.getChildCount() > 0) {
                BaseHeaderView header = (BaseHeaderView) headerContainer.getChildAt(0);
                header.handleIntent(intent);
            }
        }
    }

    /**
     * Places an element in the overlay strip in one of three ways. With no header height yet, it
     * swaps at once and leaves the strip GONE, and onWindowFocusChanged later makes it visible.
     * With the strip hidden, it slides the strip in with the new element. With the strip showing,
     * it slides the old element out, then slides the new one in.
     */
    @Override
    public void onItemSelected(final EnableableLayout element) {
        // Swap without animation while the header has no height yet
        if (headerContainer.getHeight() == 0) {
            overlayContainer.removeAllViews();
            overlayContainer.addView(overlayIcon);
            overlayContainer.addView(element);
            overlayIcon.setVisibility(View.VISIBLE);

            overlayContainer.setVisibility(View.GONE);
            element.setEnabled(true);
        } else {
            // The element stays disabled until its slide-in ends, so it cannot be tapped while
            // moving.
            element.setEnabled(false);

            // Create animation for dropping down the container
            final Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.overlay_slide_in);
            slideIn.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    element.setEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });

            if (!overlayShown) {
                // Drop down the container
                overlayContainer.setVisibility(View.VISIBLE);
                // The animation belongs to the container, so children swapped in right after
                // startAnimation still move with it.
                overlayContainer.startAnimation(slideIn);
                overlayContainer.removeAllViews();
                overlayContainer.addView(overlayIcon);
                overlayIcon.setVisibility(View.VISIBLE);
                overlayContainer.addView(element);
            } else {
                // Disable the current element
                if (overlayContainer.getChildCount() > 1) {
                    // Index 1 is the element being replaced; index 0 is always overlayIcon.
                    overlayContainer.getChildAt(1).setEnabled(false);
                }

                // Create animation for hiding the container
                final Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.overlay_slide_out);

                // Hide the container
                overlayContainer.startAnimation(slideOut);
                // Attaching the listener just after startAnimation still catches the end, because
                // the animation only runs on later drawing passes.
                slideOut.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        // If updateScreenSize hid the strip during this slide-out, overlayShown is
                        // false here and the new element is not put back.
                        if (overlayShown) {
                            overlayContainer.removeAllViews();
                            overlayContainer.addView(overlayIcon);
                            overlayContainer.addView(element);
                            overlayContainer.startAnimation(slideIn);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
            }
        }

        // Set in all three paths, including the no-height path where the strip stays GONE for now.
        overlayShown = true;
    }

    /**
     * A null menu only reveals the dialog layer. A non-null menu is added with a click-to-close
     * backdrop, but only if no menu is already shown; otherwise the new menu is dropped without
     * being shown.
     */
    @Override
    public void onDialogRequested(PopupMenuView menu) {
        if (menu == null) {
            RelativeLayout base = (RelativeLayout) findViewById(R.id.main_container_dialog);
            base.setVisibility(View.VISIBLE);
        } else {
            if (actionMenu == null) {
                SoundEffectManager.getInstance().play(3);

                actionMenu = menu;

                // Add menu view to dialog layout
                RelativeLayout base = (RelativeLayout) findViewById(R.id.main_container_dialog);
                // A tap on the backdrop plays sound 11 and empties the layer through
                // onPlaybackStopped, which also resets actionMenu so the next menu can open.
                base.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SoundEffectManager.getInstance().play(11);
                        onPlaybackStopped();
                    }

                });
                base.addView(actionMenu);

                base.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the header menu popup. Its anchor is the menu button's horizontal screen centre and
     * its top is the header's bottom edge. Item 1 is enabled only when loadingStarted is true; the
     * other items are always enabled.
     */
    @Override
    public void onLoadingChanged(final boolean loadingStarted) {
        if (currentView != null) {
            // Get the menu button position
            Point buttonPosition = new Point();
            // The header height is used as the y coordinate, so the popup opens just below the
            // header.
            buttonPosition.y = headerContainer.getHeight();

            View buttonView = headerContainer.findViewById(R.id.main_button_header);
            buttonPosition.x = UiUtility.getCenterOnScreen(buttonView)[0];

            // Item 4 gets -1 as its sub id while auto upload is enabled and the off label
            // otherwise. For example, with SettingsAutouploadEnabled false the item carries
            // menu_sub_auto_upload_off.
            int ccSubId = SettingsStore.getInstance().getBoolean("SettingsAutouploadEnabled", false) ? -1 : R.string.menu_sub_auto_upload_off;

            // Create combo menu
            PopupMenuView.MenuItem[] items = {
                    new PopupMenuView.MenuItem(1, R.drawable.menu_icon_stop_loading, R.string.menu_select_items, loadingStarted, false),
                    new PopupMenuView.MenuItem(2, R.drawable.menu_icon_select_device, R.string.menu_select_device, true, false),
                    new PopupMenuView.MenuItem(3, R.drawable.menu_icon_settings, R.string.menu_settings, true, false),
                    new PopupMenuView.MenuItem(4, R.drawable.menu_icon_upload_settings, R.string.menu_upload_settings, ccSubId, true, false),
                    new PopupMenuView.MenuItem(5, R.drawable.menu_icon_tv_settings, R.string.menu_tv_settings, true, false),
                    new PopupMenuView.MenuItem(6, R.drawable.menu_icon_about, R.string.menu_about, true, false), };

            // Show Menu
            final PopupMenuView popup = new PopupMenuView(this, 0, buttonPosition, items,
                    new PopupMenuView.SelectionListener() {
                        @Override
                        public void onSelect(int id) {
                            // Each choice plays sound 0 and empties the dialog layer before
                            // acting, so the popup is gone before a new activity starts.
                            switch (id) {
                            case 1: {
                                // loadingStarted is the value captured when the menu was built. If
                                // loading has since ended, item 1 still calls onFinish, and if it
                                // was false, tapping item 1 does nothing.
                                if (loadingStarted) {
                                    // Stop loading
                                    SoundEffectManager.getInstance().play(0);
                                    onPlaybackStopped();
                                    currentView.onFinish();
                                }

                                break;
                            }

                            case 2: {
                                // Select device
                                SoundEffectManager.getInstance().play(0);
                                onPlaybackStopped();

                                Intent intent = new Intent(NcbMainActivity.this, NcbDeviceListActivity.class);
                                startActivity(intent);

                                break;
                            }

                            case 3: {
                                // Show settings
                                SoundEffectManager.getInstance().play(0);
                                onPlaybackStopped();

                                Intent intent = new Intent(NcbMainActivity.this, NcbSettingsActivity.class);
                                // FIRST_FLG is put as false when the settings screen is opened
                                // from this menu.
                                intent.putExtra("FIRST_FLG", false);
                                startActivity(intent);

                                break;
                            }

                            case 4: {
                                // Show upload settings
                                SoundEffectManager.getInstance().play(0);
                                onPlaybackStopped();

                                Intent intent = new Intent(NcbMainActivity.this, NcbUploadSettingActivity.class);
                                startActivity(intent);

                                break;
                            }

                            case 5: {
                                // Show TV settings
                                SoundEffectManager.getInstance().play(0);
                                onPlaybackStopped();
                                Intent intent = new Intent(NcbMainActivity.this, NcbTvSettingActivity.class);
                                startActivity(intent);

                                break;
                            }

                            case 6: {
                                // Show about application activity
                                SoundEffectManager.getInstance().play(0);
                                onPlaybackStopped();

                                Intent intent = new Intent(NcbMainActivity.this, NcbAboutApplicationActivity.class);
                                startActivity(intent);

                                break;
                            }

                            }
                        }
                    });
            // Goes through onDialogRequested, so the popup is dropped if another menu is already
            // open.
            onDialogRequested(popup);
        }
    }

    /**
     * Switches the header between mode 1, a logo icon, and mode 2, a cancel button. Any other new
     * mode is recorded but leaves the existing header in place. Asking for the current mode again
     * only refreshes the existing header.
     */
    @Override
    public void onProgressChanged(final int mode) {
        if (currentHeaderMode != mode) {
            // Create header view, not executed when the same header is set
            currentHeaderMode = mode;

            if (mode == 1) {
                headerContainer.removeAllViews();
                BaseHeaderView icon = HeaderViewFactory.createIconView(this, R.drawable.header_logo_icon);
                headerContainer.addView(icon);
                // This activity becomes the listener for the new header view.
                icon.setListener(this);
            } else if (mode == 2) {
                headerContainer.removeAllViews();

                BaseHeaderView button = HeaderViewFactory.createButton(this, R.drawable.header_button_bg, getString(R.string.btn_header_cancel));
                headerContainer.addView(button);
                button.setListener(this);
            }
        } else {
            BaseHeaderView header = (BaseHeaderView) headerContainer.getChildAt(0);
            header.refresh();
        }
    }

    @Override
    public void requestFinish() {
        // Passes true to finishApp; the exit-confirm dialog in onResume passes false.
        finishApp(true);
    }

    /**
     * Empties and hides the dialog layer and drops its backdrop listener. Every menu-closing path
     * uses it, and resetting actionMenu is what lets onDialogRequested accept a new menu.
     */
    @Override
    public void onPlaybackStopped() {
        RelativeLayout base = (RelativeLayout) findViewById(R.id.main_container_dialog);
        base.removeAllViews();
        base.setOnClickListener(null);
        base.setVisibility(View.GONE);
        actionMenu = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are ignored while a pending action of type 1 to 5 is set, because onResume will
        // act on that action instead.
        super.onActivityResult(requestCode, resultCode, data);

        if (pendingActionType == 1
                || pendingActionType == 2
                || pendingActionType == 3
                || pendingActionType == 4
                || pendingActionType == 5) {
            return;
        }

        // Keep the result until onResume()
        pendingResult = true;
        pendingRequestCode = requestCode;
        pendingResultCode = resultCode;
        pendingData = data;

        resetPending();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Configuration changed
        onPlaybackStopped();
        // The popup is closed before forwarding, because its position came from the old layout's
        // header and button geometry.
        currentView.onConfigChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the client is already set while the superclass's
        // onCreate runs.
        telepathyClient = new TpServiceClient(this);

        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden whenever this window gets focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_main);

        handler = new Handler();

        int bootCount = SettingsStore.getInstance().getInt("ApplicationExecuteCount", 0);
        // At first launch the boot-up activity is started and this one finishes. finish() does not
        // stop the rest of onCreate, so the views below are still fetched.
        if (bootCount == 0) {
            // Show boot up activity at first launch
            Intent intent = new Intent(this, BootUpActivity.class);
            startActivity(intent);
            finish();
        }

        // Fetch views
        headerContainer = (FrameLayout) findViewById(R.id.main_container_header);
        overlayContainer = (LinearLayout) findViewById(R.id.main_container_overlay);
        overlayIcon = (ImageView) findViewById(R.id.main_overlay_icon);

        // When the flag for this activity reads true, a one-button notice is shown and closed
        // through DialogManager.
        if (true == ContentOperationState.consumeFlag("IsContentOperationRunningFromNcbMainActivity")) {
            // Show simple message that running content operation
            final BaseDialog dialog = DialogFactory.createOptionDialog(this, R.string.msg_operation_running,
                    new DialogFactory.ButtonInfo(R.string.btn_ok, 0, false, new BaseDialog.DismissListener() {
                        public void onDismiss(BaseDialog dialog) {
                            DialogManager.getInstance().onStop(NcbMainActivity.this);
                        }
                    }));
            DialogManager.getInstance().tryShow(dialog, this);
        }

        // Start device search
        DeviceDiscovery.getInstance().startSearchJob();
    }

    @Override
    protected void onDestroy() {
        // wakeWaiter is called before releaseSession. The field is then nulled, so later
        // callbacks' null checks skip the view.
        if (currentView != null) {
            currentView.wakeWaiter();
            currentView.releaseSession();
            currentView = null;
        }

        // Undoes onCreate: the device search started there is stopped here.
        ContentOperationState.clearLaunchContext(NcbMainActivity.this);
        StatusbarManager.getInstance().reset();
        DeviceDiscovery.getInstance().stopSearchJob();

        super.onDestroy();
    }

    /**
     * Back closes the dialog layer if it is visible, or is swallowed while the view is busy;
     * otherwise it falls through to the default handling. Menu opens the view's menu through
     * onCancel when the layer is hidden, or closes the layer. isKeyPressed and trackKeyState make
     * only the first down event of a key count, not auto-repeats.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (headerContainer != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK && !isKeyPressed(keyCode)) {
                RelativeLayout dialog = (RelativeLayout) findViewById(R.id.main_container_dialog);
                if (dialog.getVisibility() == View.VISIBLE) {
                    // Hide dialog
                    SoundEffectManager.getInstance().play(11);
                    onPlaybackStopped();
                    trackKeyState(keyCode, event);
                    return true;
                } else if (currentView.isBusy()) {
                    // Ignore key event
                    trackKeyState(keyCode, event);
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_MENU && !isKeyPressed(keyCode)) {
                RelativeLayout dialog = (RelativeLayout) findViewById(R.id.main_container_dialog);
                if (dialog.getVisibility() != View.VISIBLE) {
                    currentView.onCancel();
                } else {
                    // Hide dialog
                    SoundEffectManager.getInstance().play(11);
                    onPlaybackStopped();
                }

                trackKeyState(keyCode, event);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        if (currentView != null) {
            currentView.onResume();
        }

        // Removes exactly what onResume added, with the same listener objects. The pairs must stay
        // balanced, because unregisterReceiver throws IllegalArgumentException for a receiver that
        // is not registered.
        RemoteDeviceCache.removeEventListener(deviceStateListener);
        RemoteDeviceCache.removeStatusListener(deviceEventListener);
        unregisterReceiver(deviceFoundReceiver);

        super.onPause();
    }

    /**
     * The local flags filled by the pending-action step feed the showView call below.
     * startPlayback becomes its reset argument, and restoreScheme, restorePath and
     * destinationDevice go to the folder view.
     */
    @Override
    protected void onResume() {
        boolean startPlayback = false;
        String restoreScheme = null;
        String restorePath = null;
        boolean destinationDevice = false;
        super.onResume();

        // Registered on every resume and unregistered in onPause, so device-found broadcasts are
        // handled only while this screen is in front.
        IntentFilter deviceFilter = new IntentFilter("com.draratro.dali.telepathyandroidclientlibrary.action.remote_device_found");
        registerReceiver(deviceFoundReceiver, deviceFilter);

        RemoteDeviceCache.addStatusListener(deviceEventListener);
        RemoteDeviceCache.addEventListener(deviceStateListener);

        // Apply the pending intent
        if (pendingActionType != 0) {
            // modeless decides whether the pending action is applied now. It is true when no
            // dialog shows. With a dialog showing and the action not type 3 with a blocking
            // dialog, it is true when DialogManager refuses a new dialog, and the view's own
            // dialog is then dismissed. Type 3 with a blocking dialog follows the branch below.
            Dialog current = DialogManager.getInstance().getDialog(this);
            boolean modeless;
            if (current != null && current.isShowing()) {
                if (pendingActionType == 3 && DialogManager.getInstance().isShowingBlockingDialog(this)) {
                    if (currentView != null) {
                        MusicListPlayer.PlaybackSource source = MusicListPlayer.getInstance().getPlaybackSource();
                        if (source != null) {
                            // A type of -1 pairs the source with the folder tab; any other type
                            // pairs it with the music tab. The same pairing picks
                            // LastDisplayedView further down.
                            if (source.type == -1 && currentView instanceof FolderBrowserView) {
                                // There is same playback source
                                modeless = false;
                            } else if (source.type != -1 && currentView instanceof MusicTrackView) {
                                // There is same playback source
                                modeless = false;
                            } else {
                                modeless = true;
                            }
                        } else {
                            modeless = true;
                        }

                        // A local play target overrides the source check: if the folder view is on
                        // screen, the dialog is kept.
                        if (LocalMusicListPlayer.getInstance().getPlayTarget() != null) {
                            if (currentView instanceof FolderBrowserView) {
                                modeless = false;
                            }
                        }
                    } else {
                        modeless = true;
                    }
                } else {
                    if (!DialogManager.getInstance().canShowDialog(this)) {
                        modeless = true;
                    } else {
                        modeless = false;
                    }

                    if (modeless && currentView != null) {
                        currentView.dismissDialog();
                    }
                }
            } else {
                modeless = true;
            }

            if (modeless) {
                if (pendingActionType == 1 && pendingUri != null) {
                    startPlayback = true;
                    restoreScheme = pendingUri.getScheme();
                    restorePath = pendingUri.getEncodedPath();

                    // Writing LastDisplayedView here is how the action chooses the tab: showView
                    // below reads this key, and startPlayback forces a rebuild even if that tab is
                    // already on screen.
                    SettingsStore.getInstance().putInt("LastDisplayedView", folderTab);
                } else if (pendingActionType == 2) {
                    startPlayback = true;

                    SettingsStore.getInstance().putInt("LastDisplayedView", folderTab);
                } else if (pendingActionType == 3) {
                    MusicListPlayer.PlaybackSource source = MusicListPlayer.getInstance().getPlaybackSource();
                    LocalMusicListPlayer.PlayTarget target = LocalMusicListPlayer.getInstance().getPlayTarget();

                    if (source != null && currentView != null) {
                        // Playing music
                        if (source.type == -1) {
                            if (currentView instanceof FolderBrowserView) {
                                currentView.onPause();
                            } else {
                                startPlayback = true;
                                destinationDevice = true;
                                SettingsStore.getInstance().putInt("LastDisplayedView", folderTab);
                            }
                        } else {
                            if (currentView instanceof MusicTrackView) {
                                currentView.onPause();
                            } else {
                                startPlayback = true;
                                SettingsStore.getInstance().putInt("LastDisplayedView", musicTab);
                            }
                        }
                    } else if (target != null && currentView != null) {
                        // Playing music in home device
                        if (currentView instanceof FolderBrowserView) {
                            currentView.onPause();
                        } else {
                            startPlayback = true;
                            destinationDevice = true;
                            SettingsStore.getInstance().putInt("LastDisplayedView", folderTab);
                        }
                    } else {
                        // With no source, no target or no view, pendingIndex picks the tab: -1
                        // opens the folder tab and any other index the music tab, both rebuilt.
                        if (pendingIndex == -1) {
                            startPlayback = true;
                            SettingsStore.getInstance().putInt("LastDisplayedView", folderTab);
                        } else {
                            startPlayback = true;
                            SettingsStore.getInstance().putInt("LastDisplayedView", musicTab);
                        }
                    }
                } else if (pendingActionType == 4) {
                    Intent intent = new Intent(this, NcbUploadSettingActivity.class);
                    startActivity(intent);
                } else if (pendingActionType == 5) {
                    // Confirm to exit the app
                    BaseDialog dialog = DialogFactory.createConfirmDialog(this, R.string.msg_confirm_exit,
                            new DialogFactory.ButtonInfo(R.string.btn_yes, -1, false, new BaseDialog.DismissListener() {
                                @Override
                                public void onDismiss(BaseDialog dialog) {
                                    DialogManager.getInstance().onStop(NcbMainActivity.this);

                                    finishApp(false);
                                }
                            }), new DialogFactory.ButtonInfo(R.string.btn_no, 1, true, new BaseDialog.DismissListener() {
                                @Override
                                public void onDismiss(BaseDialog dialog) {
                                    DialogManager.getInstance().onStop(NcbMainActivity.this);
                                }
                            }));
                    DialogManager.getInstance().tryShow(dialog, this);
                }
            }

            // Cleared whether or not the action was applied, so an action held back by a dialog is
            // not retried on the next resume.
            pendingActionType = 0;
        }

        // The finish request is acted on once here and then cleared.
        if (finishRequested) {
            finishApp(true);
            finishRequested = false;
        }

        if (currentView != null) {
            // This must be read before handleResult clears pendingResult further down. It is true
            // only when the stored result is for request 7.
            boolean changed = pendingResult && pendingRequestCode == 7;
            currentView.onStatusFlag(changed);
        }

        // Check device changes
        boolean removed = false;
        // A device counts as removed when an id from the last resume is missing now. For example,
        // known [A, B] and current [A] sets removed; known [A] and current [A, B] does not, since
        // additions are ignored.
        String[] deviceIds = RemoteDeviceCache.getInstance().getDeviceIds();
        if (knownDeviceIds != null) {
            for (int i = 0; i < knownDeviceIds.length; i++) {
                int j = 0;
                for (j = 0; j < deviceIds.length; j++) {
                    if (knownDeviceIds[i].equals(deviceIds[j])) {
                        break;
                    }
                }

                if (j == deviceIds.length) {
                    removed = true;
                    break;
                }
            }
        }
        knownDeviceIds = deviceIds;

        // Reload on device updated
        removed = removed || SettingsStore.getInstance().getBoolean("DeviceUnregister", false);
        SettingsStore.getInstance().putBoolean("DeviceUnregister", false);

        boolean dbUpdateChanged = SettingsStore.getInstance().getBoolean("SettingsDatabaseChanged", false);
        SettingsStore.getInstance().putBoolean("SettingsDatabaseChanged", false);

        boolean channelUpdateChanged = SettingsStore.getInstance().getBoolean("SettingsLiveListChanged", false);
        SettingsStore.getInstance().putBoolean("SettingsLiveListChanged", false);

        if (currentView != null) {
            currentView.onFlagsChanged(removed, dbUpdateChanged, channelUpdateChanged);
        }

        // Defaults to the folder tab when nothing is saved. The view gets the flags above before
        // showView, so if showView replaces it, the new view does not receive them.
        showView(SettingsStore.getInstance().getInt("LastDisplayedView", folderTab), startPlayback, restoreScheme, restorePath,
                pendingRefresh, destinationDevice);

        pendingRefresh = false;

        // Register callback to switch tab
        findViewById(R.id.main_switcher_tab_root1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tab tap is ignored while a managed dialog is showing, and acts only when
                // UiUtility.shouldRefresh() returns true. These listeners are set again on every
                // resume, replacing the previous ones.
                Dialog current = DialogManager.getInstance().getDialog(NcbMainActivity.this);
                if (current == null || !current.isShowing()) {
                    if (UiUtility.shouldRefresh()) {
                        showTab(1);
                    }
                }
            }

        });

        findViewById(R.id.main_switcher_tab_root2).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Dialog current = DialogManager.getInstance().getDialog(NcbMainActivity.this);
                if (current == null || !current.isShowing()) {
                    if (UiUtility.shouldRefresh()) {
                        showTab(2);
                    }
                }
            }

        });

        findViewById(R.id.main_switcher_tab_root3).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Dialog current = DialogManager.getInstance().getDialog(NcbMainActivity.this);
                if (current == null || !current.isShowing()) {
                    if (UiUtility.shouldRefresh()) {
                        showTab(3);
                    }
                }
            }

        });

        findViewById(R.id.main_switcher_tab_root4).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Dialog current = DialogManager.getInstance().getDialog(NcbMainActivity.this);
                if (current == null || !current.isShowing()) {
                    if (UiUtility.shouldRefresh()) {
                        showTab(4);
                    }
                }
            }

        });

        // Update views
        if (headerContainer.getChildCount() != 0) {
            BaseHeaderView header = (BaseHeaderView) headerContainer.getChildAt(0);
            // The header's visibility and content are brought up to date after returning to this
            // screen.
            header.updateVisibility();
            header.refresh();
        }

        // Dismiss the action menu
        RelativeLayout base = (RelativeLayout) findViewById(R.id.main_container_dialog);
        // The layer can be visible with no menu when onDialogRequested(null) revealed it; such a
        // leftover layer is closed on resume.
        if (actionMenu == null && base.getVisibility() != View.GONE) {
            onPlaybackStopped();
        }

        // Handle the result
        if (pendingResult) {
            pendingResult = false;
            // Replayed last, so the result reaches the view built by showView above and any dialog
            // it opens sits above the new screen.
            handleResult(pendingRequestCode, pendingResultCode, pendingData);
        }

        // Stale connection dialogs are dismissed before start() checks the connection again for
        // the current view.
        ConnectionDialogController.getInstance().dismissIfDisconnected();
        ConnectionDialogController.getInstance().start(this, currentView);

        // Resumes the device search started in onCreate; onDestroy stops it.
        DeviceDiscovery.getInstance().resumeSearch();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Any active connection dialog is dismissed when the screen stops; onResume starts the
        // check again.
        ConnectionDialogController.getInstance().dismissIfActive();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // On each focus gain the header and tab-bar heights are set from dimension resources and
        // the overlay strip is made visible. This is what reveals an element that onItemSelected
        // placed while the header had no height.
        if (hasFocus) {
            // Apply the header and tab bar heights
            int headerHeight = getResources().getDimensionPixelSize(R.dimen.main_header_height);
            if (headerContainer != null) {
                headerContainer.getLayoutParams().height = headerHeight;
                int tabContainerHeight = getResources().getDimensionPixelSize(R.dimen.main_tab_bar_height);
                LinearLayout tabContainer = (LinearLayout) findViewById(R.id.main_container_switcher);
                tabContainer.getLayoutParams().height = tabContainerHeight;

                overlayContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Registered only between onResume and onPause. Each device-found broadcast repeats the
     * connection check for the current view.
     */
    private BroadcastReceiver deviceFoundReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts without an action are ignored instead of failing on equals.
            if (action == null) {
                return;
            }

            if (action.equals("com.draratro.dali.telepathyandroidclientlibrary.action.remote_device_found")) {
                ConnectionDialogController.getInstance().start(NcbMainActivity.this, currentView);
            }
        }

    };

    /**
     * A RemoteDeviceCache.DeviceStatusListener, despite its field name. Every callback posts its
     * work to handler, so header and view updates run on the thread that ran onCreate.
     */
    private RemoteDeviceCache.DeviceStatusListener deviceEventListener = new RemoteDeviceCache.DeviceStatusListener() {

        @Override
        public void onDeviceAdded(final String deviceId) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (headerContainer != null && headerContainer.getChildCount() > 0) {
                        BaseHeaderView header = (BaseHeaderView) headerContainer.getChildAt(0);
                        header.refresh();
                    }
                }

            });
        }

        @Override
        public void onDeviceUpdated(final String deviceId) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (headerContainer != null && headerContainer.getChildCount() > 0) {
                        BaseHeaderView header = (BaseHeaderView) headerContainer.getChildAt(0);
                        header.refresh();
                    }

                    if (currentView != null) {
                        // Both the header and the view are told about the updated device.
                        currentView.onPathChanged(deviceId);
                    }
                }

            });
        }

        @Override
        public void onDeviceChanged(final String deviceId) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (currentView != null) {
                        // A changed device is only passed to the view as a warning; the header is
                        // not refreshed.
                        currentView.onWarning(deviceId);
                    }
                }

            });
        }

        @Override
        public void onDeviceLost(final String deviceId) {
            // Handled like request 7 in handleResult: refresh the header, report the error, show
            // the lost-device dialog, and send onMessage when it is closed.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (headerContainer != null && headerContainer.getChildCount() > 0) {
                        BaseHeaderView header = (BaseHeaderView) headerContainer.getChildAt(0);
                        header.refresh();
                    }

                    if (currentView != null) {
                        currentView.onError(deviceId);
                    }

                    BaseDialog dialog = DialogFactory.createButtonDialog(NcbMainActivity.this, 1,
                            R.string.msg_device_lost, new DialogFactory.ButtonInfo(R.string.btn_close, 0, false, new BaseDialog.DismissListener() {
                                @Override
                                public void onDismiss(BaseDialog dialog) {
                                    DialogManager.getInstance().onStop(NcbMainActivity.this);

                                    if (currentView != null) {
                                        currentView.onMessage(deviceId);
                                    }
                                }
                            }));
                    DialogManager.getInstance().tryShow(dialog, NcbMainActivity.this);
                }

            });
        }

        @Override
        public void onDisconnected() {
            // Do nothing
        }

    };

    /**
     * A RemoteDeviceCache.DeviceEventListener, despite its field name. Only activity, device
     * status and timer changes are acted on; these calls update shared caches and touch no views.
     */
    private RemoteDeviceCache.DeviceEventListener deviceStateListener = new RemoteDeviceCache.DeviceEventListener() {

        @Override
        public void onTunerStateChanged(String deviceId) {
            // Do nothing
        }

        @Override
        public void onActivityChanged(String deviceId) {
            // An activity change on a device refreshes that device's digital content cache.
            DigitalContentCache.getInstance().refreshCache(deviceId);
        }

        @Override
        public void onNetworkStateChanged(String deviceId) {
            // Do nothing
        }

        @Override
        public void onDeviceStatusChanged(String deviceId) {
            // A new LiveListSettings is read on each event. Thumbnails are dropped only when the
            // changed device is the one whose id equals the live list id (compareTo returns 0).
            LiveListSettings settings = new LiveListSettings();
            if (settings.getLiveListId().compareTo(deviceId) == 0) {
                // Clear cached thumbnails for the Live List
                ThumbnailCache.getInstance().removeEntry(deviceId);
            }
        }

        @Override
        public void onTimerChanged(String deviceId) {
            // A timer change reloads category 4 in that device's digital content cache.
            DigitalContentCache.getInstance().loadCategory4(deviceId);
        }

    };

}
