/*
 * An abstract Android view for browsing folders as a horizontal row of "floors", one
 * FolderItemView per depth level with the root at child index 0, above a list of the open folder's
 * entries. An item's getSize() is its depth and is used as its child index in floorContainer. A
 * list pick (openItemAt), a floor click (createFloorView's listener) and goBack all go through
 * selectItem. selectItem either opens a folder (openFolder, which sets currentItem, rebuilds the
 * floor row with a slide animation and asks the navigator for the file list) or plays content
 * through handleItemSelection. currentItem, scrollPositions and the floor children must stay in
 * step. Subclasses supply loading, folder-selected and exit-to-root behaviour.
 */
package com.ralverio.nasneaccess.folder;

import android.app.Dialog;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ActionDispatcher;
import com.ralverio.nasneaccess.common.BackgroundTask.TaskCallback;
import com.ralverio.nasneaccess.common.FileSystemUtil;
import com.ralverio.nasneaccess.common.FolderCreateTask;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.MediaLauncher;
import com.ralverio.nasneaccess.common.StringPair;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.BaseDialog.DismissListener;
import com.ralverio.nasneaccess.common.ui.DialogFactory;
import com.ralverio.nasneaccess.common.ui.DialogFactory.ButtonInfo;
import com.ralverio.nasneaccess.common.ui.DialogManager;
import com.ralverio.nasneaccess.common.ui.NcbListView;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;
import com.ralverio.nasneaccess.common.ui.TextInputDialog;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteFile;

import java.io.File;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Folder Selection View.
 *
 */
public abstract class NcbFolderSelectBaseView extends FrameLayout {
    private static final String TAG = "NcbFolderSelectBaseView";

    protected final int startFloor = 0;
    private final int defaultFloorCount = 2;
    protected Context context;
    protected Handler handler;
    protected LinearLayout rootContainer;
    protected LinearLayout floorContainer;
    protected FrameLayout animationContainer;
    protected NcbListView listView;
    protected ImageView arrowView;
    protected ImageView overlayIcon;
    protected TextView titleText;
    protected ImageView backButton;
    protected ImageView loadingIcon;
    protected RelativeLayout titleLayout;
    protected HorizontalScrollView scrollView;
    /**
     * Horizontal padding in pixels, subtracted from the window width whenever the trailing blank
     * spacer of the last floor is sized.
     */
    private int sidePadding;
    /**
     * Width threshold in pixels, set in initDimensions: a previous floor only counts its open icon
     * against the spacer when it is wider than this.
     */
    private int floorMinWidth;
    /**
     * Status code from the last folder-creation attempt. It is reset to 0 when a create starts and
     * set by onStatus, so onProgress can tell whether a failure was already reported.
     */
    private int lastErrorCode;

    /**
     * While true, openFolder returns at once, so folders neither open nor change currentItem;
     * listeners are still notified by selectItem.
     */
    protected boolean selectionLocked = false;
    /**
     * The item whose folder is currently open, or null before the first open; its getSize() is the
     * index of the focused floor view.
     */
    protected FolderItem currentItem = null;
    protected List<FolderItem> itemList = new ArrayList<FolderItem>();
    /**
     * Fetches folder contents through requestFileList and reports a busy state; it must be set
     * before any folder is opened.
     */
    protected FolderItemListManager navigator;
    protected int currentFloor = 0;
    /**
     * First visible list position saved per floor, keyed by depth. openItemAt writes it,
     * clearScrollPositionsAbove prunes deeper keys, and clearItems empties it.
     */
    protected SparseIntArray scrollPositions = new SparseIntArray();

    protected Animation showAnimation = null;
    protected Animation hideAnimation = null;

    /**
     * Single listener; setListener replaces any earlier one, and null disables notification.
     */
    protected SelectionListener listener;
    /**
     * Called from selectItem for every picked item except kind 6, before the folder is opened or
     * the content is played.
     */
    public interface SelectionListener extends EventListener {
        /**
         *  The notification of current selected item is changed
         */
        void onItemChanged(FolderItem current);
    }

    /**
     * Inflates the shared layout into this FrameLayout, then reads the pixel sizes used for spacer
     * calculations; the context is kept for string, resource and dialog lookups.
     */
    public NcbFolderSelectBaseView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.ncb_folder_select_view_layout, this);
        initDimensions();
    }

    /**
     * XML constructor; it does the same inflation and dimension setup as the single-argument one.
     */
    public NcbFolderSelectBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.ncb_folder_select_view_layout, this);
        initDimensions();
    }

    /**
     * Drops the floors deeper than the given one and focuses it.
     * @param floor
     */
    private void removeFloorView(int floor) {
        // Precondition: floor must index an existing child of floorContainer, otherwise getChildAt
        // returns null and the focus steps below fail.
        Logger.logWarning(TAG, "removeFloorView floor = " + String.valueOf(floor));

        int floorCount = floorContainer.getChildCount();
        int lastFloor = floorCount - 1;
        // Children after index floor are dropped. Each pass removes at floor + 1 because the later
        // children shift down. Example: 5 children (lastFloor 4), floor 2 makes two passes that
        // remove at index 3, leaving children 0 to 2.
        if (floor < lastFloor) {
            for (int i = floor; i < lastFloor; i++) {
                floorContainer.removeViewAt(floor + 1);
            }
        }

        // unfocus root item
        floorContainer.getChildAt(0).setSelected(false);

        //Save current floor
        View currentFloorView = floorContainer.getChildAt(floor);
        // unfocus other items
        for (int i = 1; i < floor; i++) {
            // Intermediate floors 1 to floor - 1 lose their open icon and spacer. The root at
            // index 0 is only deselected above, and the focused floor is handled below.
            floorContainer.getChildAt(i).findViewById(R.id.open_icon_view).setVisibility(View.GONE);
            floorContainer.getChildAt(i).findViewById(R.id.blank_view).setVisibility(View.GONE);
            floorContainer.getChildAt(i).setSelected(false);
        }

        // focus current floor
        currentFloorView.findViewById(R.id.open_icon_view).setVisibility(View.VISIBLE);
        currentFloorView.findViewById(R.id.label_view).setVisibility(View.VISIBLE);
        currentFloorView.findViewById(R.id.blank_view).setVisibility(View.VISIBLE);
        // The spacer's width is zeroed so that it measures 0 after the next layout. The posted
        // runnable in updateFloorLayout only resizes a spacer whose measured width is 0, so this
        // lets the row be padded again for its new last floor.
        currentFloorView.findViewById(R.id.blank_view).getLayoutParams().width = 0;
        currentFloorView.setSelected(true);
    }

    /**
     * Forgets the saved list positions of the floors deeper than the given one.
     * @param floor
     */
    private void clearScrollPositionsAbove(int floor) {
        // Keys are gathered first and deleted afterwards, because deleting while walking keyAt
        // would shift the indices and skip entries. Example: keys {0,1,2,3} with floor 1 removes 2
        // and 3.
        List<Integer> floorList = new ArrayList<Integer>();
        for (int i = 0; i < scrollPositions.size(); i++) {
            int key = scrollPositions.keyAt(i);
            if (key > floor) {
                floorList.add(key);
            }
        }
        for (int i = 0; i < floorList.size(); i++) {
            scrollPositions.delete(floorList.get(i));
        }
    }

    /**
     * Makes the floor row match the item's depth: it trims deeper floors or appends one, moves
     * focus, sizes the last floor's spacer, and slides a copy of a newly added floor in from the
     * back button. currentItem must already be the item, because the animation end checks it.
     */
    private void updateFloorLayout(FolderItem item) {
        Logger.logWarning(TAG, "updateFloorLayout floor = " + String.valueOf(item.getSize()));

        int floor = item.getSize();
        // Saved positions for depths beyond this one belong to folders that are no longer open, so
        // they are forgotten.
        clearScrollPositionsAbove(floor);

        // A fresh view is built on every call, but it is only added when the row grows. Otherwise
        // the existing child at that index is reused.
        FolderItemView newFloorView = createFloorView(item);

        boolean isExpand = false;
        int floorCount = floorContainer.getChildCount();
        int lastFloor = floorCount - 1;
        // The row grows when the item is deeper than the last child. Example: 3 children
        // (lastFloor 2) and an item of size 3 appends the new view at index 3. The item may be at
        // most one level deeper, because only one view is added before getChildAt(floor).
        if (floor > lastFloor) {
            isExpand = true;
        }
        // A shallower item trims the row. An item at the same depth changes no children.
        if (floor < lastFloor) {
            for (int i = floor; i < lastFloor; i++) {
                floorContainer.removeViewAt(floor + 1);
            }
        } else if (floor > lastFloor) {
            floorContainer.addView(newFloorView);
        }

        // unfocus root item
        floorContainer.getChildAt(0).setSelected(false);

        //Save current floor
        final View currentFloorView = floorContainer.getChildAt(floor);

        // unfocus other items
        for (int i = 1; i < floor; i++) {
            floorContainer.getChildAt(i).findViewById(R.id.open_icon_view).setVisibility(View.GONE);
            floorContainer.getChildAt(i).findViewById(R.id.blank_view).setVisibility(View.GONE);
            floorContainer.getChildAt(i).setSelected(false);
        }

        // focus current floor
        currentFloorView.findViewById(R.id.open_icon_view).setVisibility(View.VISIBLE);
        currentFloorView.findViewById(R.id.label_view).setVisibility(View.VISIBLE);
        currentFloorView.findViewById(R.id.blank_view).setVisibility(View.VISIBLE);
        currentFloorView.setSelected(true);

        // For floor 0 this is getChildAt(-1), which is null, so every later use is guarded by
        // floor > 1 or by the expand path.
        final View previousFloorView = floorContainer.getChildAt(floor - 1);

        // The real new floor stays INVISIBLE, keeping its space in the layout so its left edge can
        // be read, while the animated copy slides over it. Floors beyond the first show their
        // parent's open icon during the slide.
        if (isExpand) {
            currentFloorView.setVisibility(View.INVISIBLE);
            if (floor > 1) {
                previousFloorView.findViewById(R.id.open_icon_view).setVisibility(View.VISIBLE);
            }
        }

        // for animation
        if (animationContainer != null && animationContainer.getChildAt(0) != null) {
            animationContainer.getChildAt(0).clearAnimation();
            animationContainer.removeAllViews();
        }

        // A separate view used only as the sliding copy in animationContainer. The real floor view
        // stays in floorContainer.
        final FolderItemView floorView = new FolderItemView(this.context, item, this.handler);
        floorView.setBackgroundResource(R.drawable.ncb_navi_floor_bg);

        // These are final copies so the anonymous Runnable and AnimationListener can read them
        // after this method returns.
        final FolderItem finalItem = item;
        final boolean shouldExpand = isExpand;

        // set animation parameters
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                // Posted to the scroll view's queue so that positions and widths are read after
                // the pending layout of the added or removed floor.
                int leftMargin = currentFloorView.getLeft();
                int containerWidth = floorContainer.getWidth();

                View blankView = currentFloorView.findViewById(R.id.blank_view);
                // The spacer is sized only when it currently measures 0 wide, which
                // removeFloorView and a freshly created floor guarantee.
                if (blankView != null && blankView.getWidth() == 0) {
                    int currentFloorWidth = containerWidth;
                    // When the parent floor is wider than floorMinWidth, its open icon's width is
                    // subtracted from the row width, because the expand path hides that icon when
                    // the slide ends.
                    if (floor > 1 && previousFloorView.getWidth() > floorMinWidth) {
                        currentFloorWidth -= previousFloorView.findViewById(R.id.open_icon_view).getWidth();
                    }

                    // The spacer fills what the row leaves of the window after side padding.
                    // Example: window 1080, sidePadding 40, row 700 and no icon adjustment gives
                    // 340; with a 60-pixel icon subtracted the row counts as 640 and the spacer
                    // becomes 400. A row wider than the window is clamped to 0.
                    int blankViewWidth = UiUtility.getWindowWidth() - sidePadding - currentFloorWidth;
                    if (blankViewWidth < 0) {
                        blankViewWidth = 0;
                    }
                    blankView.getLayoutParams().width = blankViewWidth;
                }

                if (shouldExpand) {
                    if (floor > 1) {
                        // The target position is moved left by the parent's open icon width, since
                        // that icon becomes GONE when the slide ends and the floor then shifts
                        // left by that amount.
                        leftMargin -= previousFloorView.findViewById(R.id.open_icon_view).getWidth();
                    }

                    animationContainer.addView(floorView);

                    // The copy slides horizontally from the back button's right edge to the new
                    // floor's left position, with no vertical movement.
                    Animation scrollToAnimation = new TranslateAnimation(
                            backButton.getRight(),
                            leftMargin,
                            0.0F,
                            0.0F);
                    scrollToAnimation.setDuration(context.getResources().getInteger(R.integer.selectable_folder_animation_duration));
                    scrollToAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Removal of the copy is deferred to the handler so it happens after
                            // this animation callback has returned.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    animationContainer.removeAllViews();
                                }
                            });
                            // If another item was opened during the slide, currentItem no longer
                            // matches, and this stale animation neither reveals the floor nor
                            // scrolls.
                            if (finalItem == currentItem) {
                                // Ends VISIBLE. Passing through GONE makes the framework request a
                                // fresh layout of the row.
                                currentFloorView.setVisibility(View.GONE);
                                currentFloorView.setVisibility(View.VISIBLE);
                                if (floor > 1) {
                                    previousFloorView.findViewById(R.id.open_icon_view).setVisibility(View.GONE);
                                    // Scroll target: the floor's current left edge minus the icon
                                    // width just hidden, which predicts where the floor lands
                                    // after the next layout.
                                    int toX = currentFloorView.getLeft()
                                            - previousFloorView.findViewById(R.id.open_icon_view).getWidth();
                                    scrollView.smoothScrollTo(toX, 0);
                                }
                            }
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    });

                    animationContainer.getChildAt(0).startAnimation(scrollToAnimation);
                } else {
                    // With no new floor there is no animation: the view is laid out again and the
                    // row scrolls straight to the focused floor's left edge.
                    currentFloorView.setVisibility(View.GONE);
                    currentFloorView.setVisibility(View.VISIBLE);
                    scrollView.smoothScrollTo(leftMargin, 0);
                }
            }
        });
    }

    private void initDimensions() {
        sidePadding = getResources().getDimensionPixelSize(R.dimen.ncb_folder_selector_side_padding);
        // Smallest useful floor width: icon minimum plus open icon plus label padding on both
        // sides. Example: 48 + 24 + 2 × 8 gives 88 pixels.
        floorMinWidth = getResources().getDimensionPixelSize(R.dimen.ncb_folder_selector_icon_min_width)
                        + getResources().getDimensionPixelSize(R.dimen.ncb_folder_selector_open_icon_width)
                        + getResources().getDimensionPixelSize(R.dimen.ncb_folder_selector_label_padding) * 2;
    }

    /**
     * Starts from the default folder title and only overrides it for modes 2 and 4; any other mode
     * returns the default.
     */
    protected String getFloorTitle(FolderItem item, int mode) {
        String title = context.getString(R.string.ncb_folder_view_title);

        switch (mode) {
            case 2:
                // In mode 2 the kind picks the title: kind 0 uses the generic device string, kinds
                // 1 to 3 embed the item's name, and any other kind is logged and keeps the
                // default.
                switch (item.getKind()) {
                    case 0:
                        title = context.getString(R.string.ncb_device);
                        break;
                    case 1:
                    case 2:
                    case 3:
                        String targetName = context
                                .getString(R.string.ncb_transfer_placeholder_device_name);
                        int maxLength = context
                                .getResources()
                                .getInteger(
                                        R.integer.ncb_transfer_content_list_view_device_name_max_length);

                        // The device name is shortened to the configured maximum length using the
                        // placeholder name as prefix, then substituted into the format string.
                        String deviceName = UiUtility.shortenWithPrefix(item.getName(), targetName, maxLength);

                        title = String.format(context.getString(R.string.ncb_selector_device_placeholder),
                                deviceName);
                        break;
                    default:
                        Logger.logVoid();
                        break;
                }
                break;
            case 4:
                title = context.getString(R.string.ncb_already_at_top);
                break;
            default:
                break;
        }

        return title;
    }

    /**
     * Performs a remote metadata fetch, so callers here run it off the UI thread. It returns the
     * content format from DLNA metadata, or the MIME type guessed from the path when none is
     * found.
     */
    protected String getContentFormat(RemoteFile remoteFile) {
        String metadata = null;
        try {
            String path = "DLNA.Browse.item:format=JSON";
            JSONObject json = remoteFile.fetchMetaData(path);

            if (json != null) {
                Logger.logWarning(TAG, "MetaData = %s", json.toString());
                // Reads item[0].res[0].protocolInfo. A missing key or empty array throws
                // JSONException, which is logged and leads to the path-based fallback.
                JSONObject temp = json.getJSONArray("item").getJSONObject(0);

                if (temp != null) {
                    temp = temp.getJSONArray("res").getJSONObject(0);

                    if (temp != null) {
                        // protocolInfo has colon-separated fields, of which the third is the
                        // content format. Example: "a:b:c:d" yields "c". Fewer than three fields
                        // leaves metadata null.
                        String[] metas = temp.getString("protocolInfo").split(":");
                        if (metas.length > 2) {
                            metadata = metas[2];
                        }
                    }
                }
            }
        } catch (TelepathyException2 e) {
            Logger.logException(e);
        } catch (IllegalStateException e) {
            Logger.logException(e);
        } catch (JSONException e) {
            Logger.logException(e);
        }

        // if meta data is null, guess it from its file name
        if (metadata == null) {
            metadata = FileSystemUtil.getMimeType(remoteFile
                    .getPath());
        }

        return metadata;
    }

    /**
     * Clear the item list and the saved list positions.
     */
    public void clearItems() {
        // Only the list data and saved positions are cleared; the floor views and currentItem are
        // left as they are.
        itemList.clear();
        scrollPositions.clear();
    }

    /**
     * Select the specific item at position.
     *
     * @param position
     */
    void openItemAt(int position) {
        // Local depth that shadows the field; it is 0 when nothing is open yet, so root-level
        // positions are saved under key 0.
        int currentFloor = 0;
        if(currentItem != null) {
            currentFloor = currentItem.getSize();
        }
        // The current folder's scroll position is saved under its own depth before the selection
        // moves to another folder.
        int scrollPos = listView.getFirstVisiblePosition();
        scrollPositions.put(currentFloor, scrollPos);

        // The list adapter must hold FolderItem objects, otherwise this cast throws.
        FolderItem item = (FolderItem) listView.getItemAtPosition(position);
        selectItem(item, true);
    }

    /**
     * Load folder contents with no selection and order 1.
     */
    public void loadFolder(int mode, String path, String value) {
        loadFolderContents(mode, null, path, value, 1);
    }

    public abstract void loadFolderContents(int mode, List<StringPair> selection, String path, String value, int order);

    void updateBackButton(FolderItem item) {
        // Back is enabled only from depth 2 upward. Example: size 1, a first-level floor, disables
        // it, because going back from there exits to the root instead of reaching a parent floor.
        if (item == null || item.getSize() < 2) {
            backButton.setEnabled(false);
        } else {
            backButton.setEnabled(true);
        }
    }

    /**
     * Opens a folder item, or plays a content item.
     */
    protected void selectItem(FolderItem item, boolean isFromSystemClick) {
        // Kind 6 items are ignored completely: no listener call, no button change, no navigation.
        if (item.getKind() == 6) {
            return;
        }
        if (listener != null) {
            listener.onItemChanged(item);
        }

        // Disabled while the selection is handled. In this class, handleItemSelection turns it
        // back on for kinds 5 and 3, including the remote path's failure branches.
        backButton.setEnabled(false);

        // Directories go through openFolder. Everything else is treated as playable content.
        if (item.isDirectory()) {
            openFolder(item, isFromSystemClick);
        } else {
            handleItemSelection(item);
        }
    }

    public abstract void setLoading(boolean loading);

    protected abstract void onFolderSelected(FolderItem item);

    /**
     * Shows a message with a single OK button whose dismissal stops the managed dialog;
     * DialogManager decides whether it is actually shown.
     */
    void showErrorDialog(int resId) {
        BaseDialog dialog = DialogFactory.createOptionDialog(context,
                resId,
                new ButtonInfo(R.string.ncb_ok,
                        0,
                        false,
                        new DismissListener() {

                            @Override
                            public void onDismiss(BaseDialog dialog) {
                                DialogManager.getInstance().onStop(context);
                            }
                        }));

        DialogManager.getInstance().tryShow(dialog, context);
    }

    protected void openFolder(FolderItem item, boolean isFromSystemClick) {
        // A locked selection leaves currentItem, the floors and the navigator untouched, and plays
        // no sound.
        if (selectionLocked) {
            return;
        }

        // Sound 4 plays when going deeper or opening the first folder, and sound 5 when going up.
        // A same-depth move plays nothing. Example: current size 2 and item size 3 plays 4.
        if(currentItem == null || currentItem.getSize() < item.getSize()) {
            SoundEffectManager.getInstance().play(4);
        } else if(currentItem != null && currentItem.getSize() > item.getSize()) {
            SoundEffectManager.getInstance().play(5);
        }

        // onFolderSelected is only called for user-driven selections; programmatic opens skip it.
        if (isFromSystemClick) {
            onFolderSelected(item);
        }

        // The overlay icon is shown for content items and is not hidden on this path.
        if (item.isContent()) {
            overlayIcon.setVisibility(View.VISIBLE);
        }
        // currentItem must be set before updateFloorLayout, because the slide's end callback
        // compares its item with currentItem.
        currentItem = item;
        updateFloorLayout(item);
        // Contents are requested only after the floor row is updated, so the new floor exists when
        // the list arrives.
        navigator.requestFileList(item);
    }

    public boolean canGoBack() {
        return false;
    }

    /**
     * Reloads icons on every floor except the root at index 0. Each non-root child must be a
     * FolderItemView.
     */
    public void refreshFloorViews() {
        if (floorContainer != null) {
            for (int i = 1; i < floorContainer.getChildCount(); i++) {
                ((FolderItemView) floorContainer.getChildAt(i)).loadIconAsync();
            }
        }
    }

    protected void handleItemSelection(FolderItem item) {
        SoundEffectManager.getInstance().play(2);

        // Kind 5 is a local file passed to MediaLauncher on the calling thread. Result 1 means no
        // player was found; result 2 is only logged.
        if (item.getKind() == 5) {
            File file = item.getLocalFile();

            MediaLauncher launcher = new MediaLauncher(context);

            int result = launcher.performAction(handler, file.getPath(),
                    1,
                    R.string.ncb_movie_view_title);

            if (result == 1) {
                showErrorDialog(R.string.ncb_dialog_message_no_player);
            } else if (result == 2) {
                Logger.logFlag(false);
            }

            backButton.setEnabled(true);
        } else if (item.getKind() == 3) {

            // Kind 3 is a remote file. A missing RemoteFile shows a play error at once and
            // restores the back button.
            final RemoteFile remoteFile = item.getRemoteItem();

            if (remoteFile == null) {
                showErrorDialog(R.string.ncb_dialog_movie_play_error);
                backButton.setEnabled(true);
                return;
            }

            // A loading dialog stays up while the metadata lookup and the open request run on a
            // worker thread.
            BaseDialog dialog = DialogFactory.createMessageWithButton(context, R.string.ncb_dialog_movie_play_playing, R.style.LoadingDialog);
            DialogManager.getInstance().tryShow(dialog, context);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Both calls run on the worker thread because getContentFormat fetches
                    // metadata remotely.
                    String metadata = getContentFormat(remoteFile);

                    final int status = ActionDispatcher.getInstance().openTelepathyUri(
                            context,
                            item.getSource().getDeviceKey(),
                            remoteFile.getPath(),
                            metadata);

                    // Results are handed back to the handler, because dialogs and the back button
                    // must be touched on the thread that owns them.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogManager.getInstance().onStop(context);

                            // Status 1 means no player, 3 or 4 a play error, and 2 or 5 a
                            // cancellation. Any other status shows no dialog, but the loading
                            // dialog is still closed and back re-enabled.
                            if (status == 1) {
                                showErrorDialog(R.string.ncb_dialog_message_no_player);
                            } else if (status == 4 || status == 3) {
                                showErrorDialog(R.string.ncb_dialog_movie_play_error);
                            } else if (status == 5 || status == 2) {
                                showErrorDialog(R.string.ncb_dialog_movie_play_cancenled);
                            }

                            backButton.setEnabled(true);
                        }
                    });
                }
            }).start();
        }
    }

    protected FolderItemView createFloorView(FolderItem floorItem) {
        final FolderItemView floorView = new FolderItemView(context, floorItem, this.handler);
        Logger.logWarning(TAG, "floorView.isSoundEffectsEnabled() = " + floorView.isSoundEffectsEnabled());

        // On API 19 and below the framework click sound is switched off for floor views. Their
        // clicks play effects through SoundEffectManager in this class.
        if ((android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) && (true == floorView.isSoundEffectsEnabled())) {
            floorView.setSoundEffectsEnabled(false);
        }

        floorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored whenever UiUtility.shouldRefresh returns false.
                if(!UiUtility.shouldRefresh())
                    return;

                boolean isDialogVisible = false;

                // Floor clicks are ignored while the dialog DialogManager holds for this context
                // is showing.
                Dialog dlg = DialogManager.getInstance().getDialog(context);
                if(dlg != null) {
                    isDialogVisible = dlg.isShowing();
                }

                if (!isDialogVisible) {
                    // hidden the keyboard
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // The soft keyboard is dismissed before navigation, so it does not stay over
                    // the new folder view.
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    FolderItem item = ((FolderItemView) view).getItem();
                    Logger.logWarning(TAG, "onClick floor = " + String.valueOf(item.getSize()));
                    // Clicking the floor that is already open plays sound 4 and asks the subclass
                    // to show loading. Other floors first drop the deeper floors, then select that
                    // floor's item.
                    if (currentItem != null && currentItem.getSize() == item.getSize()) {
                        // same floor: reload it
                        SoundEffectManager.getInstance().play(4);
                        // Nothing in this branch clears the loading state; the subclass's
                        // setLoading implementation decides what a reload does.
                        setLoading(true);
                    } else {
                        removeFloorView(item.getSize());
                        selectItem(item, true);
                    }
                }
            }
        });

        return floorView;
    }

    /**
     * Returns the navigator's busy flag as it is.
     */
    public boolean isNavigable() {
        return this.navigator.isBusy();
    }

    abstract void exitToRoot();

    /**
     * Returns false only when nothing is open. At depth 1 the view exits to the root; deeper, it
     * reopens the parent floor. Example: depth 3 trims the row to index 2 and selects the item of
     * child 2.
     */
    boolean goBack() {
        boolean shouldBreak = false;

        if (this.currentItem == null) {
            return false;
        }

        int floor = this.currentItem.getSize() - 1;
        if (floor == 0) {
            SoundEffectManager.getInstance().play(5);
            // back on root list item, close whole view.
            exitToRoot();
            shouldBreak = true;

        } else {
            removeFloorView(floor);

            // The parent floor's view already holds its FolderItem, so that item is reselected as
            // a user action and onFolderSelected fires.
            selectItem(((FolderItemView) floorContainer.getChildAt(floor)).getItem(), true);
            shouldBreak = true;
        }

        return shouldBreak;
    }

    boolean isSelectionLocked() {
        return selectionLocked;
    }

    public FolderItem getCurrentItem() {
        return this.currentItem;
    }

    List<FolderItem> getCurrentItemList() {
        return this.itemList;
    }

    /**
     * Asks for a folder name, checks it, then creates the folder in the current folder with
     * FolderCreateTask. Failures show mapped messages; success reloads through setLoading.
     * currentItem must be non-null when Create is pressed.
     */
    protected void showCreateFolderDialog() {
        Logger.logWarning(TAG, "showCreateNewFolderDialog");

        TextInputDialog dialog = DialogFactory.createTextInputDialog(
                context,
                R.string.ncb_create_new_folder_message,
                "",
                false,
                false,
                0,
                new ButtonInfo(R.string.ncb_create, 0, false, new DismissListener() {
                    @Override
                    public void onDismiss(final BaseDialog baseDialog) {
                        DialogManager.getInstance().onStop(context);
                        lastErrorCode = 0;
                        String displayFolderName = ((TextInputDialog) baseDialog).getText();
                        // Content items build the path from the remote file and send the device
                        // key as source. Local folders leave sourcePath null and use the local
                        // file path.
                        String targetPath = "";
                        String sourcePath = null;
                        if (currentItem.isContent()) {
                            targetPath = currentItem.getRemoteItem().getPath() + File.separator
                                    + displayFolderName;
                            sourcePath = currentItem.getSource().getDeviceKey();
                        } else {
                            targetPath = currentItem.getLocalFile().getPath() + File.separator
                                    + displayFolderName;
                        }

                        int errorStringId = 0;
                        // An invalid name, or a full path longer than 1024 characters, shows an
                        // error whose button reopens this input dialog instead of creating
                        // anything.
                        if (UiUtility.isInvalidFileName(displayFolderName)) {
                            errorStringId = R.string.ncb_new_folder_string_status_invalid;
                        }  else if (targetPath.length() > 1024) {
                            errorStringId = R.string.ncb_new_folder_string_status_too_long;
                        }

                        if (errorStringId != 0) {
                            BaseDialog dialog = DialogFactory.createButtonDialog(context,
                                    1,
                                    errorStringId,
                                    new ButtonInfo(R.string.ncb_create,
                                            0,
                                            false,
                                            new DismissListener() {
                                                @Override
                                                public void onDismiss(BaseDialog baseDialog) {
                                                    DialogManager.getInstance().onStop(context);
                                                    showCreateFolderDialog();
                                                }
                                            }));

                            DialogManager.getInstance().tryShow(dialog, context);
                        } else {

                            // A progress message is shown while the task runs; onStatus or
                            // onProgress closes it.
                            BaseDialog dialog = DialogFactory.createMessageDialog(context, R.string.ncb_create_folder);
                            DialogManager.getInstance().tryShow(dialog, context);

                            new FolderCreateTask(sourcePath, targetPath,
                                    new TaskCallback() {
                                        @Override
                                        public void onStart() {
                                            // do nothing
                                        }

                                        @Override
                                        public int onStatus(String message, String title, int code) {
                                            // Every onStatus call is treated as a failure. The
                                            // code is stored so that a later onProgress does not
                                            // treat the task as successful.
                                            lastErrorCode = code;

                                            handler.post(new Runnable() {
                                                public void run() {
                                                    DialogManager.getInstance().onStop(context);
                                                    int id = R.string.ncb_dialog_message_create_failed_unknown;
                                                    // Known codes map to specific messages: -30 access
                                                    // denied, -20 unsupported server, -12 communication
                                                    // error, -3 already exists. Any other code shows the
                                                    // generic failure.
                                                    switch(lastErrorCode) {
                                                        case -30:
                                                            id = R.string.msg_access_denied;
                                                            break;
                                                        case -20:
                                                            id = R.string.ncb_dialog_message_create_failed_unsupported_server;
                                                            break;
                                                        case -12:
                                                            id = R.string.ncb_dialog_message_create_failed_communication;
                                                            break;
                                                        case -3:
                                                            id = R.string.ncb_dialog_message_create_failed_already_exist;
                                                            break;
                                                        default:
                                                            // nothing
                                                            break;
                                                    }

                                                    BaseDialog dialog = DialogFactory.createOptionDialog(context,
                                                            id,
                                                            new ButtonInfo(R.string.ncb_ok,
                                                                    0,
                                                                    false,
                                                                    new DismissListener() {

                                                                        @Override
                                                                        public void onDismiss(BaseDialog dialog) {
                                                                            DialogManager.getInstance().onStop(context);
                                                                        }
                                                                    }));

                                                    DialogManager.getInstance().tryShow(dialog, context);
                                                };
                                            });
                                            return 0;
                                        }

                                        @Override
                                        public void onMessage(String message, String title) {
                                            // do nothing
                                        }

                                        @Override
                                        public void onEnd() {
                                            // do nothing
                                        }

                                        @Override
                                        public void onPause() {
                                            // do nothing
                                        }

                                        @Override
                                        public void onTotal(long total) {
                                            // do nothing
                                        }

                                        @Override
                                        public void onItemProgress(long progress,
                                                                   long total) {
                                            // do nothing
                                        }

                                        @Override
                                        public void onProgress(long item, long total) {
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    // Progress only counts as success when no status
                                                    // code has been recorded. The progress dialog is
                                                    // then closed and the subclass asked to reload.
                                                    if (lastErrorCode == 0) {
                                                        DialogManager.getInstance().onStop(context);
                                                        setLoading(true);
                                                    }
                                                };
                                            });
                                        }

                                        @Override
                                        public void onStep(long items, long total) {
                                            // do nothing
                                        }
                                    }).start(context);
                        }
                    }
                }), new ButtonInfo(
                        R.string.ncb_cancelled, 1, true, new DismissListener() {
                            @Override
                            public void onDismiss(BaseDialog baseDialog) {
                                DialogManager.getInstance().onStop(context);
                            }
                        }));

        DialogManager.getInstance().tryShow(dialog, context);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Resizes the last floor's spacer for the new window width. The container width minus the
        // spacer's width gives the width of the floors alone.
        if (currentItem != null) {
            int currentFloor = currentItem.getSize();

            // for blank view, need change layout parameter, otherwise the width
            // is unregulated.
            View currentFloorView = floorContainer.getChildAt(currentFloor);
            final View blankView = currentFloorView
                    .findViewById(R.id.blank_view);
            if (blankView != null) {
                int currentFloorWidth = floorContainer.getWidth();
                currentFloorWidth -= blankView.getLayoutParams().width;

                // Example: window 1920, sidePadding 40, container 1080 with a 340 spacer gives
                // floors 740, so the spacer becomes 1140. The result is clamped at 0 when the
                // floors are wider than the window.
                int blankViewWidth = UiUtility.getWindowWidth() - sidePadding - currentFloorWidth;
                if (blankViewWidth < 0) {
                    blankViewWidth = 0;
                }
                blankView.getLayoutParams().width = blankViewWidth;
            }
        }

        // After the next layout pass, scroll to the end of the floors.
        floorContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    public void onGlobalLayout() {
                        // The listener removes itself on its first call, so the scroll happens
                        // once per configuration change. API 16 and above use the newer removal
                        // method, and earlier versions the older name.
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            floorContainer.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        } else {
                            floorContainer.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        }
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Scrolling to the full container width lands at the end, because
                                // HorizontalScrollView clamps scrollTo to its maximum scroll.
                                scrollView.scrollTo(floorContainer.getWidth(), 0);
                            }
                        });
                    }
                });
    }

    /**
     * Set listener.
     */
    public void setListener(SelectionListener listener) {
        // Replaces any earlier listener. Passing null stops notifications, since selectItem checks
        // for null.
        this.listener = listener;
    }
}
