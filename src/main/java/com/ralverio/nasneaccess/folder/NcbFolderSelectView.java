/*
 * Shows a browsable list of folders and files from local storage and remote devices, with a
 * breadcrumb bar of visited levels above the list. Most list behaviour is handed to a page object
 * held in `state`, which `changeState` swaps among four implementations that all share one
 * `stateContext` of view references. `loadFolderContents` must run first: it creates `handler`,
 * `navigator` and the first page, and registers navigator callbacks that post every result back to
 * the UI thread. Picking a file goes through `handleItemSelection`, which opens photos in an
 * activity or starts playback; worker threads there can block on a confirmation dialog.
 * `scrollPositions` stores list offsets keyed by each item's `getSize()` value, and
 * `selectionLocked` turns several entry points into no-ops.
 */
package com.ralverio.nasneaccess.folder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.EntryModels;
import com.ralverio.nasneaccess.common.LocalMusicListPlayer;
import com.ralverio.nasneaccess.common.MediaLauncher;
import com.ralverio.nasneaccess.common.MimeTypes;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.FileSystemUtil;
import com.ralverio.nasneaccess.common.ActionDispatcher;
import com.ralverio.nasneaccess.common.MusicListPlayer;
import com.ralverio.nasneaccess.common.ServiceIdList;
import com.ralverio.nasneaccess.common.StringPair;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.DialogFactory;
import com.ralverio.nasneaccess.common.ui.DialogManager;
import com.ralverio.nasneaccess.common.ui.NcbListView;
import com.ralverio.nasneaccess.common.ui.NcbPhotoFilePlayActivity;
import com.ralverio.nasneaccess.common.ui.NcbPhotoPlayActivity;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.content.AlbumItem;
import com.ralverio.nasneaccess.content.ContentQuery;
import com.ralverio.nasneaccess.content.FileRecord;
import com.ralverio.nasneaccess.content.MediaRepository;
import com.ralverio.nasneaccess.media.ContentLoader;
import com.ralverio.nasneaccess.media.MediaRecord;
import com.draratro.dali.codec.PathUtils;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NcbFolderSelectView extends NcbFolderSelectBaseView {

    /**
     * Callbacks this view sends to its host on top of `SelectionListener`. `exitToRoot` calls
     * `onItemChanged`, which is not declared here, so it must come from that parent interface.
     */
    public interface Listener extends SelectionListener {
        /**
         * On the first page change `oldState` is -1, because no page existed yet. `newState` is
         * read from the new page's `getModeId()`, not taken from the number passed to
         * `changeState`.
         */
        void onStateChanged(int oldState, int newState);

        void onSelectionChanged(List<FolderItem> selectedItems);

        /**
         * Fired on the UI thread once an attempt to open a picked file ends, whether it worked,
         * failed or was cancelled. The back button is re-enabled right after this call.
         */
        void onLoadFinished();

        /**
         * Fired as soon as a local file item (kind 5) or a remote file item (kind 3) is picked,
         * before any lookup or dialog.
         */
        void onActionStarted();

        /**
         * Fired only when music playback was set up, right after `onLoadFinished`.
         */
        void onSuccess();

        /**
         * Fired before an item click, an item long click, a back-button press and `exitToRoot`.
         */
        void onBeforeAction();

        /**
         * Fired just before the path-error dialog or the file-list-error dialog is shown.
         */
        void onDialogShown();

        /**
         * Fired only when a file-list error with code 4 has been shown and its dialog is
         * dismissed.
         */
        void onFinish();

        void onItemsAdded(List<EntryModels.NamedEntry> entries);
    }

    /**
     * A typed copy of the listener passed to `setListener`, so the callbacks of `Listener` can be
     * reached. Every call site checks it for null.
     */
    private Listener listener2;
    private String searchText;
    private final int defaultState = 2;
    /**
     * The active page. It stays null until `loadFolderContents` calls `changeState(0, ...)`, and
     * most public methods dereference it without a check, so they need that call to have run
     * first.
     */
    private FolderPage state = null;
    /**
     * One shared bundle of view references, handed to every page `changeState` creates. It is
     * filled once in `loadFolderContents`, so later pages see the same views.
     */
    private FolderPage.PageViews stateContext = new FolderPage.PageViews();
    /**
     * Set to false only while `openPath` is pending. It becomes true again when the path loads,
     * fails or is cancelled; until then `search` drops keywords.
     */
    private boolean loaded = true;

    public NcbFolderSelectView(Context context) {
        super(context);
    }

    public NcbFolderSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void clearItems() {
        super.clearItems();
        selectionLocked = true;

        navigator.shutdown();
        listView.setOnScrollListener(null);
        state.onExit();
    }

    @Override
    public void loadFolderContents(int sourceType, List<StringPair> folderSource, String specifiedPath, String placeholder, int contentMode) {
        // `new Handler()` binds to the calling thread's looper, and every navigator callback posts
        // its work through it. So this method must run on the UI thread.
        handler = new Handler();

        navigator = new FolderItemListManager(context, sourceType);
        navigator.setListener(new FolderItemListManager.FolderListener() {
            @Override
            public void onPathError() {
                loaded = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener2 != null) {
                            listener2.onDialogShown();
                        }
                        BaseDialog dialog = DialogFactory.createOptionDialog(context, R.string.IDS_MSG_A_FOLDER_CANT_HANDL, new DialogFactory.ButtonInfo(R.string.IDS_WED_I_MEDIA, 0, false, new BaseDialog.DismissListener() {
                            @Override
                            public void onDismiss(BaseDialog dialog) {
                                DialogManager.getInstance().onStop(context);
                                exitToRoot();
                            }
                        }));
                        DialogManager.getInstance().tryShow(dialog, context);
                    }
                });
            }

            @Override
            public void onSearchCount(final int index) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        state.onCountChanged(index);
                    }
                });
            }

            @Override
            public void onFileListError(final FolderItem targetFolder, final int errorCode) {
                // The error text is built on the calling thread before posting; only the dialog
                // work runs on the UI thread.
                final String errorMessage = getFloorTitle(targetFolder, errorCode);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener2 != null) {
                            listener2.onDialogShown();
                        }
                        BaseDialog dialog = DialogFactory.createSingleButtonDialog(context, errorMessage, new DialogFactory.ButtonInfo(R.string.IDS_WED_I_MEDIA, 0, false, new BaseDialog.DismissListener() {
                            @Override
                            public void onDismiss(BaseDialog dialog) {
                                DialogManager.getInstance().onStop(context);
                                // Whatever code the error has, the page's selection is reset on
                                // dismiss.
                                state.resetSelection();
                                if (errorCode == 4 && listener2 != null) {
                                    listener2.onFinish();
                                }
                            }
                        }));
                        DialogManager.getInstance().tryShow(dialog, context);
                    }
                });
            }

            @Override
            public void onPathLoaded(final List<FolderItem> navigationPath) {
                loaded = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int depth = navigationPath.size();
                        for (int i = 0; i < depth - 1; ++i) {
                            FolderItemView floor = createFloorView(navigationPath.get(i));
                            floor.findViewById(R.id.filter_frame).setVisibility(View.GONE);

                            floorContainer.addView(floor);
                        }

                        FolderItem targetItem = navigationPath.get(depth - 1);
                        FolderItemView targetFloor = createFloorView(targetItem);
                        targetFloor.setSelected(true);

                        floorContainer.addView(targetFloor);
                        selectItem(targetItem, false);
                    }
                });
            }

            @Override
            public void onDeviceListLoaded(final List<FolderItem> folderItems, final int mode) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The device list replaces `itemList` as a whole before the page is told
                        // which mode to show.
                        itemList = folderItems;
                        state.onPageSelected(mode);
                    }
                });
            }

            @Override
            public void onFileListLoaded(final FolderItem folderInfo, final List<FolderItem> fileItems) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A file list that arrives after `exitToRoot` has set `currentItem` to
                        // null is dropped, so a late result cannot overwrite the root list.
                        if (currentItem != null) {
                            // Restores the scroll offset saved by `setListPosition` for this
                            // item's `getSize()` key, or 0 if none was saved.
                            currentFloor = scrollPositions.get(folderInfo.getSize(), 0);
                            itemList = fileItems;
                            state.onPageSelected(0);
                            state.onCurrentItemChanged(folderInfo);
                        }
                    }
                });
            }

            @Override
            public void onPathCancelled() {
                // Only clears the pending-path flag; no dialog and no list change.
                loaded = true;
            }

            @Override
            public void onSearchFinished(final List<EntryModels.NamedEntry> searchResults) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        state.onItemsLoaded(searchResults);
                    }
                });
            }
        });

        overlayIcon = (ImageView) findViewById(R.id.overlay_icon);
        // Posted so the drawable is attached when it runs. Calling `stop` before `start` makes the
        // animation restart from its first frame, because `start` does nothing on an animation
        // that is already running.
        overlayIcon.post(new Runnable() {
            @Override
            public void run() {
                ((AnimationDrawable) overlayIcon.getDrawable()).stop();
                ((AnimationDrawable) overlayIcon.getDrawable()).start();
            }
        });
        loadingIcon = (ImageView) findViewById(R.id.action_bar_loading);
        animationContainer = (FrameLayout) findViewById(R.id.action_bar_animation_container);
        scrollView = (HorizontalScrollView) findViewById(R.id.filter_bar_scroll_view);
        floorContainer = (LinearLayout) findViewById(R.id.filter_bar_container);

        // The root breadcrumb is child 0 of `floorContainer`; `exitToRoot` relies on that when it
        // removes the other floors.
        final LinearLayout rootItem = (LinearLayout) floorContainer.findViewById(R.id.root_folder_frame);
        rootItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Taps are dropped when `UiUtility.shouldRefresh()` returns false, and also while
                // a dialog for this context is showing.
                if (!UiUtility.shouldRefresh()) {
                    return;
                }

                if (DialogManager.getInstance().getDialog(context) == null || !DialogManager.getInstance().getDialog(context).isShowing()) {
                    // Sound 4 plays when already at the root and sound 5 when leaving a folder,
                    // but `exitToRoot` runs in both cases.
                    if (currentItem == null) {
                        SoundEffectManager.getInstance().play(4);
                    } else {
                        SoundEffectManager.getInstance().play(5);
                    }

                    exitToRoot();
                }
            }
        });

        titleLayout = (RelativeLayout) findViewById(R.id.action_bar_layout);
        // A tap on the title bar ends up in the page's `onConfirm(true)` through `setLoading`,
        // unless selection is locked.
        titleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                if(!UiUtility.shouldRefresh()) {
                    return;
                }

                if (DialogManager.getInstance().getDialog(context) == null || !DialogManager.getInstance().getDialog(context).isShowing()) {
                    SoundEffectManager.getInstance().play(4);
                    setLoading(true);
                }
            }
        });

        backButton = (ImageView) findViewById(R.id.action_bar_back);
        // After `onBeforeAction` and sound 0, the back button calls the base class's
        // `showCreateFolderDialog`.
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    if (DialogManager.getInstance().getDialog(context) == null || !DialogManager.getInstance().getDialog(context).isShowing()) {
                        if (listener2 != null) {
                            listener2.onBeforeAction();
                        }

                        SoundEffectManager.getInstance().play(0);
                        showCreateFolderDialog();
                    }
                }
            }
        });
        listView = (NcbListView) findViewById(R.id.floor_list);
        listView.setMaxOverScroll(context.getResources().getDimensionPixelSize(R.dimen.browse_floor_over_scroll_distance));

        arrowView = (ImageView) findViewById(R.id.down_arrow);
        titleText = (TextView) findViewById(R.id.action_bar_title);
        rootContainer = (LinearLayout) findViewById(R.id.action_bar_container);

        // Filled only after every view above has been found. `listener` takes the value
        // `listener2` has at this moment; `setListener` does not update it later.
        stateContext.player = navigator;
        stateContext.folderView = this;
        stateContext.listener = listener2;
        stateContext.backButton = backButton;
        stateContext.actionBar = titleLayout;
        stateContext.loadingIndicator = loadingIcon;
        stateContext.filterBar = floorContainer;
        stateContext.listView = listView;
        stateContext.emptyIcon = overlayIcon;
        stateContext.countContainer = rootContainer;
        stateContext.countText = titleText;

        // With no path to open, the list starts from `reloadFolderItems()`. Otherwise it stays
        // empty until `onPathLoaded` selects the target.
        itemList.clear();
        if (specifiedPath == null || specifiedPath.isEmpty() || placeholder == null || placeholder.isEmpty()) {
            itemList = navigator.reloadFolderItems();
        }

        // The first page is created before the scroll and click listeners that forward to `state`
        // are attached.
        changeState(0, false);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {
                state.onScroll(absListView, i, i2, i3);
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // When a fling ends in an over-scrolled position, the list is snapped back.
                if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && listView.isOverScrolled()) {
                    listView.resetOverScroll();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Logger.logWarning("NcbFolderSelectView", "onItemClick");
                if (listener2 != null) {
                    listener2.onBeforeAction();
                }
                state.onItemClick(view, position, id);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.logWarning("NcbFolderSelectView", "onItemLongClick");
                if (listener2 != null) {
                    listener2.onBeforeAction();
                }
                return state.onItemLongClick(parent, view, position, id);
            }
        });

        // Opening a path needs both `specifiedPath` and `placeholder` to be non-empty. Otherwise
        // the root is selected and the device list is requested; in the other case the overlay
        // icon shows and `loaded` stays false until a navigator callback.
        if (specifiedPath == null || specifiedPath.isEmpty() || placeholder == null || placeholder.isEmpty()) {
            rootItem.setSelected(true);
            navigator.updateDeviceList(0);
        } else {
            loaded = false;
            overlayIcon.setVisibility(View.VISIBLE);
            navigator.openPath(specifiedPath, placeholder);
        }
    }

    /**
     * Exits the old page, builds the page for ids 0 to 3 around the shared `stateContext`, enters
     * it with `direction`, and reports the previous mode id (-1 when there was none) along with
     * the new one.
     */
    void changeState(int newState, boolean direction) {
        Logger.logWarning("NcbFolderSelectView", "changeState to " + newState + "  is return " + direction);
        int current = -1;
        if (state != null) {
            current = state.getModeId();
            state.onExit();
        }

        switch (newState) {
            case 0:
                state = new FolderBrowseMode(context, handler, stateContext);
                break;

            case 1:
                state = new BrowsePage(context, handler, stateContext);
                break;

            case 2:
                state = new FolderSearchMode(context, handler, stateContext);
                break;

            case 3:
                state = new SearchPage(context, handler, stateContext);
                break;

            default:
                Logger.logFlag(false);
                break;

        }

        state.onEnter(direction);
        // The id reported to the listener is read back from the new page's `getModeId()`.
        newState = state.getModeId();
        if(listener2 != null) {
            listener2.onStateChanged(current, newState);
        }
    }

    public void search(String keyword) {
        // Keywords are ignored while an `openPath` request is still pending.
        if (loaded) {
            state.onFilterChanged(keyword);
        }
    }

    @Override
    public void setLoading(boolean isLoading) {
        // Forwards to the page's `onConfirm` unless `clearItems` has locked selection.
        if (!selectionLocked) {
            state.onConfirm(isLoading);
        }
    }

    @Override
    protected void onFolderSelected(FolderItem newSelection) {
        if (currentItem == null || (newSelection != null && currentItem.getSize() < newSelection.getSize())) {
            hideAnimation = AnimationUtils.loadAnimation(context, R.anim.folder_select_arrow_hide_forward);
            showAnimation = AnimationUtils.loadAnimation(context, R.anim.folder_select_list_show_forward);
        } else if (newSelection == null || currentItem.getSize() > newSelection.getSize()) {
            hideAnimation = AnimationUtils.loadAnimation(context, R.anim.folder_select_arrow_hide_backward);
            showAnimation = AnimationUtils.loadAnimation(context, R.anim.folder_select_list_show_backward);
        }
        if (hideAnimation == null || showAnimation == null) {
            return;
        }

        // A snapshot of the list goes into `arrowView`, so the old contents animate out while the
        // list itself animates in.
        arrowView.setImageBitmap(UiUtility.captureListViewBitmap(listView));
        arrowView.setAnimation(hideAnimation);
        arrowView.setVisibility(View.VISIBLE);
        hideAnimation.start();

        // The list takes no input while it animates; `onAnimationEnd` enables it again.
        listView.setEnabled(false);
        listView.setAnimation(showAnimation);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Dropping the drawable releases the snapshot bitmap once the transition is done.
                arrowView.setImageDrawable(null);
                arrowView.setVisibility(View.GONE);
                listView.setEnabled(true);
            }
        });
        showAnimation.start();
        state.onUnsupported();
    }

    public void applySearch(String keyword) {
        state.onSearchSubmitted(keyword);
    }

    public boolean canGoBack() {
        return state.onBackRequested();
    }

    @Override
    protected void handleItemSelection(FolderItem selectedItem) {
        SoundEffectManager.getInstance().play(2);
        // kind 5: file on local storage
        if (selectedItem.getKind() == 5) {
            if (listener2 != null) {
                listener2.onActionStarted();
            }

            final File sourceFile = selectedItem.getLocalFile();
            if (sourceFile != null) {
                // JPEG files open the photo activity with this file and the current folder's path,
                // so `currentItem` must be non-null here and have a local file.
                if (FileSystemUtil.isJpegFileName(sourceFile.getName())) {
                    Intent intent = new Intent(context, NcbPhotoFilePlayActivity.class);
                    intent.putExtra("current_file_path", sourceFile.getAbsolutePath());
                    intent.putExtra("target_folder_path", currentItem.getLocalFile().getAbsolutePath());
                    ((Activity) context).startActivityForResult(intent, 7);
                    ((Activity) context).overridePendingTransition(R.anim.slide_up_enter, 0);
                } else {
                    // Other local files are handled on a worker thread, because the content lookup
                    // and the confirmation wait would block the UI thread.
                    new Thread(new Runnable() {
                        // Cleared only by the dialog's Cancel button. The worker reads it after
                        // `showErrorAndWait` returns, to decide whether to launch the file.
                        private boolean proceed = true;

                        // Shows a dialog on the UI thread and blocks this worker until it is dismissed.
                        private void showErrorAndWait(final int messageId) {
                            // A new lock for each call. Both dismiss listeners notify it, so
                            // either button wakes the worker.
                            final Object lock = new Object();
                            handler.post(new Runnable() {
                                public void run() {
                                    DialogManager.getInstance().onStop(context);
                                    BaseDialog dialog = DialogFactory.createLabelTwoButtonDialog(context, context.getString(messageId), new DialogFactory.ButtonInfo(R.string.IDS_ERR_BTN_OK, 0, false, new BaseDialog.DismissListener() {
                                        public void onDismiss(BaseDialog dialog) {
                                            DialogManager.getInstance().onStop(context);
                                            synchronized (lock) {
                                                lock.notifyAll();
                                            }
                                        }
                                    }), new DialogFactory.ButtonInfo(R.string.IDS_CANCEL, 1, true, new BaseDialog.DismissListener() {
                                        public void onDismiss(BaseDialog dialog) {
                                            proceed = false;
                                            DialogManager.getInstance().onStop(context);
                                            synchronized (lock) {
                                                lock.notifyAll();
                                            }
                                        }
                                    }));
                                    DialogManager.getInstance().tryShow(dialog, context);
                                }
                            });
                            // Blocks the worker until a button dismisses the dialog. If the wait
                            // is interrupted, the exception is logged and the worker goes on with
                            // `proceed` unchanged.
                            synchronized (lock) {
                                try {
                                    lock.wait();
                                } catch (InterruptedException e) {
                                    Logger.logException(e);
                                }

                            }
                        }

                        @Override
                        public void run() {
                            // A media record found for the path means local playback: any remote
                            // playlist that has a content id of 0 or more is aborted first, then
                            // the local player is queued on the file's parent folder.
                            MediaRecord record = ContentLoader.getInstance().findMediaByPath(context, sourceFile.getAbsolutePath());
                            if (record != null) {
                                if (MusicListPlayer.getInstance().getCurrentContentId() >= 0) {
                                    MusicListPlayer.getInstance().abort();
                                }

                                LocalMusicListPlayer.PlayTarget playTarget = new LocalMusicListPlayer.PlayTarget(-1, sourceFile.getParent());
                                LocalMusicListPlayer.getInstance().setupPlayContentId(record.getMediaId(), playTarget);
                                handler.post(new Runnable() {
                                    public void run() {
                                        if (listener2 != null) {
                                            listener2.onLoadFinished();
                                        }
                                        if (listener2 != null) {
                                            listener2.onSuccess();
                                        }
                                        backButton.setEnabled(true);
                                    }
                                });
                                return;
                            } else {
                                // Takes the text after the last dot; a name without a dot is used
                                // whole. Example: "song.mp3" gives "mp3", and "README" stays
                                // "README".
                                String extension = sourceFile.getName();
                                int dotIndex = extension.lastIndexOf(".");
                                if (dotIndex != -1) {
                                    extension = extension.substring(dotIndex + 1);
                                }
                                String mimeType = ContentLoader.getInstance().getMimeType(context, sourceFile.getAbsolutePath());
                                // An audio extension whose MIME type is not video asks for
                                // confirmation first; Cancel skips the launch.
                                if (FileSystemUtil.isAudioExtension(extension) && !MimeTypes.isVideo(mimeType)) {
                                    showErrorAndWait(R.string.IDS_ERR_CANT_PLAY_WHILE_DOWNLOAD);
                                }

                                if (proceed) {
                                    // Result 1 from the launcher shows the DRM license error and
                                    // result 2 is only logged; other results show nothing here.
                                    final int result = new MediaLauncher(context).performAction(handler, sourceFile.getPath(), 1, R.string.IDS_NOTIFICATION_FAILED_TO_OPEN_FILE);
                                    if (result == 1) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showErrorDialog(R.string.IDS_MSG_A_DRM_LICENSE_NOT_OBTAIN);
                                            }
                                        });
                                    } else if (result == 2) {
                                        Logger.logFlag(false);
                                    }
                                }
                                // Runs whether the file was launched or cancelled, so the host
                                // always gets `onLoadFinished` and the back button comes back.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener2 != null) {
                                            listener2.onLoadFinished();
                                        }
                                        backButton.setEnabled(true);
                                    }
                                });

                            }
                        }
                    }).start();
                }
            } else {
                // A local item whose file is gone reports an error at once on the UI thread; no
                // worker is started.
                if (listener2 != null) {
                    listener2.onLoadFinished();
                }
                showErrorDialog(R.string.IDS_ERR_FILE_NO_LONGER_EXIST);
                backButton.setEnabled(true);
            }
        // kind 3: file on the remote device
        } else if (selectedItem.getKind() == 3) {
            if (listener2 != null) {
                listener2.onActionStarted();
            }

            final RemoteFile remoteFile = selectedItem.getRemoteItem();
            if (remoteFile != null) {
                // The progress dialog stays up until the worker's posted code calls
                // `DialogManager.onStop`.
                BaseDialog progressDialog = DialogFactory.createMessageWithButton(context, R.string.IDS_LC_BODY_PREPARING_WITHOUT_DOTS, R.style.LoadingDialog);
                DialogManager.getInstance().tryShow(progressDialog, context);

                new Thread(new Runnable() {
                    private boolean proceed = true;

                    // Looks up one row matching the item's device key, parent path and file name.
                    // Callers treat a null return as no matching row.
                    private FileRecord queryRecord(FolderItem item) {
                        ContentQuery query = new ContentQuery();
                        query.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
                        query.addColumn(ContentQuery.COLUMN_MIME_TYPE);
                        query.addStringCondition(ContentQuery.COLUMN_TP_DEVICE_ID, item.getSource().getDeviceKey(), false);
                        query.addStringCondition(ContentQuery.COLUMN_PATH, PathUtils.getParentPath(item.getRemoteItem().getPath()), false);
                        query.addStringCondition(ContentQuery.COLUMN_FILE_NAME, item.getRemoteItem().getFileName(), false);
                        query.setLimit(1);

                        return MediaRepository.getInstance().queryFirst(query);
                    }

                    // Shows a dialog on the UI thread and blocks this worker until it is dismissed.
                    private void showErrorAndWait(final int messageId) {

                        // A new lock for each call, notified by either dismiss listener so the
                        // blocked worker resumes.
                        final Object lock = new Object();
                        handler.post(new Runnable() {
                            public void run() {
                                DialogManager.getInstance().onStop(context);
                                BaseDialog dialog = DialogFactory.createLabelTwoButtonDialog(context, context.getString(messageId), new DialogFactory.ButtonInfo(R.string.IDS_ERR_BTN_OK, 0, false, new BaseDialog.DismissListener() {
                                    public void onDismiss(BaseDialog dialog) {
                                        DialogManager.getInstance().onStop(context);
                                        synchronized (lock) {
                                            lock.notifyAll();
                                        }
                                    }
                                }), new DialogFactory.ButtonInfo(R.string.IDS_CANCEL, 1, true, new BaseDialog.DismissListener() {
                                    public void onDismiss(BaseDialog dialog) {
                                        proceed = false;
                                        DialogManager.getInstance().onStop(context);
                                        synchronized (lock) {
                                            lock.notifyAll();
                                        }
                                    }
                                }));
                                DialogManager.getInstance().tryShow(dialog, context);
                            }
                        });
                        synchronized (lock) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                Logger.logException(e);
                            }
                        }
                    }

                    @Override
                    public void run() {
                        // Paging offset used when collecting photo and video ids in the media type
                        // 1 branch.
                        int offset = 0;
                        String source = selectedItem.getSource().getDeviceKey();
                        String folderPath = PathUtils.getParentPath(remoteFile.getPath());
                        String contentFormat = getContentFormat(remoteFile);
                        // A file with no content format counts as media type 0.
                        int mediaType = (contentFormat != null) ? MimeTypes.getMediaType(contentFormat) : 0;

                        switch (mediaType) {
                            // Type 0 shows a confirmation only for audio extensions; after that it
                            // reaches `openTelepathyUri` unless Cancel was pressed.
                            case 0:
                                String extension = remoteFile.getFileName();
                                int dotIndex = extension.lastIndexOf(".");
                                if (dotIndex != -1) {
                                    extension = extension.substring(dotIndex + 1);
                                }
                                if (FileSystemUtil.isAudioExtension(extension)) {
                                    showErrorAndWait(R.string.IDS_ERR_CANT_PLAY_ONLY_FOR_PHOTOS);
                                }
                                break;
                            case 1:
                                // A missing record asks for confirmation and, like an `AlbumItem`
                                // record, falls through to the generic open below.
                                FileRecord fileRecord = queryRecord(selectedItem);
                                if (fileRecord == null) {
                                    showErrorAndWait(R.string.IDS_ERR_CANT_PLAY_AFTER_UPDATING_FOLDER);
                                } else if (!(fileRecord instanceof AlbumItem)) {
                                    // The shared id list is reset before filling and marked ready
                                    // only after the last page, so the photo activity sees a
                                    // complete list.
                                    ServiceIdList.getInstance().reset();

                                    ContentQuery query = new ContentQuery();
                                    query.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
                                    query.addColumn(ContentQuery.COLUMN_MIME_TYPE);
                                    query.addStringCondition(ContentQuery.COLUMN_TP_DEVICE_ID, source, false);
                                    query.addStringCondition(ContentQuery.COLUMN_PATH, folderPath, false);
                                    query.addMediaTypeFilter(ContentQuery.MEDIA_TYPE_PHOTO_VIDEO);
                                    query.addOrder(ContentQuery.COLUMN_FILE_NAME, true, false);
                                    query.setLimit(1000);

                                    ArrayList<Integer> idList = new ArrayList<>();
                                    // Collect all ids page by page until an empty page is returned.
                                    while (true) {
                                        idList.clear();
                                        // With a limit of 1000 and 2300 matching ids, the offsets
                                        // run 0, 1000, 2000 and 2300, giving pages of 1000, 1000,
                                        // 300 and 0 ids.
                                        query.setOffset(offset);
                                        MediaRepository.getInstance().fillIds(idList, query);
                                        if (idList.isEmpty()) {
                                            break;
                                        }
                                        ServiceIdList.getInstance().addIds(idList);
                                        offset += idList.size();
                                    }

                                    ServiceIdList.getInstance().markReady();
                                    // The record id becomes the `content_id` extra of the photo
                                    // activity. The posted code also closes the progress dialog
                                    // before starting it.
                                    final long recordId = fileRecord.getRecordId();
                                    handler.post(new Runnable() {
                                        public void run() {
                                            DialogManager.getInstance().onStop(context);
                                            Intent intent = new Intent(context, NcbPhotoPlayActivity.class);
                                            intent.putExtra("content_id", recordId);
                                            ((Activity) context).startActivityForResult(intent, 7);
                                            ((Activity) context).overridePendingTransition(R.anim.slide_up_enter, 0);
                                        }
                                    });
                                    return;
                                }
                                break;
                            case 2:
                                fileRecord = queryRecord(selectedItem);
                                if (fileRecord == null) {
                                    showErrorAndWait(R.string.IDS_ERR_CANT_PLAY_AFTER_UPDATING_FOLDER);
                                } else if (!(fileRecord instanceof AlbumItem)) {
                                    // Remote music playback first aborts the local player if it
                                    // holds an id of 0 or more, then queues the remote player on
                                    // this device and folder.
                                    if (LocalMusicListPlayer.getInstance().getCurrentId() >= 0) {
                                        LocalMusicListPlayer.getInstance().abort();
                                    }

                                    MusicListPlayer.PlaybackSource playbackSource = new MusicListPlayer.PlaybackSource(-1, source, folderPath, null);
                                    MusicListPlayer.getInstance().setupPlay(fileRecord.getRecordId(), playbackSource);
                                    handler.post(new Runnable() {
                                        public void run() {
                                            if (listener2 != null) {
                                                listener2.onLoadFinished();
                                            }
                                            DialogManager.getInstance().onStop(context);
                                            if (listener2 != null) {
                                                listener2.onSuccess();

                                            }
                                            backButton.setEnabled(true);
                                        }
                                    });
                                    return;
                                } else {
                                    // An `AlbumItem` record here asks for confirmation and then
                                    // falls through to the generic open.
                                    showErrorAndWait(R.string.IDS_ERR_CANT_PLAY_ONLY_FOR_PHOTOS);

                                }
                                break;
                        }
                        // Cancel ends the attempt without opening anything. Otherwise the file is
                        // opened by URI, and results map to dialogs: 1 shows the DRM error, 3 or 4
                        // show that the file no longer exists, and 2 or 5 show that the browser
                        // can't open. Any other result shows nothing.
                        if (!proceed) {
                            handler.post(new Runnable() {
                                public void run() {
                                    if (listener2 != null) {
                                        listener2.onLoadFinished();
                                    }
                                    backButton.setEnabled(true);
                                }
                            });
                        } else {
                            final int result = ActionDispatcher.getInstance().openTelepathyUri(context, selectedItem.getSource().getDeviceKey(), remoteFile.getPath(), contentFormat);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener2 != null) {
                                        listener2.onLoadFinished();
                                    }
                                    DialogManager.getInstance().onStop(context);
                                    if (result == 1) {
                                        showErrorDialog(R.string.IDS_MSG_A_DRM_LICENSE_NOT_OBTAIN);
                                    } else if (result == 4 || result == 3) {
                                        showErrorDialog(R.string.IDS_ERR_FILE_NO_LONGER_EXIST);
                                    } else if (result == 5 || result == 2) {
                                        showErrorDialog(R.string.IDS_ERR_CANT_OPEN_BROWSER);
                                    }
                                    backButton.setEnabled(true);
                                }
                            });
                        }
                    }
                }).start();
            } else {
                // A remote item with no remote file reports an error at once; no progress dialog
                // or worker is started.
                if (listener2 != null) {
                    listener2.onLoadFinished();
                }
                showErrorDialog(R.string.IDS_ERR_FILE_NO_LONGER_EXIST);
                backButton.setEnabled(true);
            }
        }
    }

    public void setSearchText(String keyword) {
        // Keeps the text for `getSearchText` and passes it to the page's `onQueryChanged`.
        searchText = keyword;
        state.onQueryChanged(keyword);
    }

    void exitToRoot() {
        // Returns to the device list. It does nothing once `clearItems` has locked selection, and
        // it plays the backward animation only when a folder was open.
        if (!selectionLocked) {
            if (currentItem != null) {
                onFolderSelected(null);
            }

            // Like the other call sites, this one checks listener2 for null.
            if (listener2 != null) {
                listener2.onBeforeAction();
            }
            backButton.setEnabled(false);
            currentItem = null;
            // The root's saved offset is read before the map is cleared and applied after the page
            // is refreshed. Example: root scrolled to 12, a folder opened, then this call restores
            // position 12.
            int damping = scrollPositions.get(0, 0);
            scrollPositions.clear();
            itemList = navigator.reloadFolderItems();

            state.onPageSelected(0);
            listView.setSelection(damping);

            // Removes every breadcrumb after the root, always at index 1 as the rest shift down.
            // Example: 4 children mean 3 removals.
            int count = floorContainer.getChildCount();
            for (int i = 1; i < count; ++i) {
                floorContainer.removeViewAt(1);
            }

            View rootView = floorContainer.getChildAt(0);
            rootView.setSelected(true);
            // `currentItem` is null at this point, so the host is told that no item is selected.
            if (listener2 != null) {
                listener2.onItemChanged(currentItem);
            }
            navigator.updateDeviceList(0);
        }
    }

    /**
     * The offset last restored by `onFileListLoaded` or stored by `setListPosition`.
     */
    int getListPosition() {
        return currentFloor;
    }

    public int getListType() {
        return state.getFolderKind();
    }

    String getSearchText() {
        return searchText;
    }

    public List<Integer> getSelectedContentIdList() {
        return state.getSelectedIds();
    }

    public List<FolderItem> getSelectedItemList() {
        return state.getSelectedFolders();
    }

    public void initDimensions() {
        if (!selectionLocked) {
            state.onRestore();
        }
    }

    boolean isAtTopLevel() {
        // True at the root, or when the current item's `getSize()` is below 2.
        return currentItem == null || currentItem.getSize() < 2;
    }

    public void pause() {
        state.onNavigateBack();
    }

    public boolean isSelectable() {
        return state.allowsSelection();
    }

    public boolean isLoading() {
        // Reports the page's `hasSelection()`.
        return state.hasSelection();
    }

    public void enterSelectMode() {
        state.onLockChanged(true);
    }

    public void exitSelectMode() {
        // Sound 1 plays only when leaving select mode; entering select mode plays nothing.
        SoundEffectManager.getInstance().play(1);
        state.onLockChanged(false);
    }

    public boolean isGridMode() {
        // Mode ids 0 and 2 count as this mode and 1 and 3 as the alternate; any other id makes
        // both methods return false.
        return state.getModeId() == 0 || state.getModeId() == 2;
    }

    public boolean isAlternateMode() {
        return state.getModeId() == 1 || state.getModeId() == 3;
    }

    public void refreshList() {
        state.onDataChanged();
    }

    public void refreshContent() {
        // The null check lets this be called before `loadFolderContents` has created a page.
        if (state != null) {
            state.refreshContent();
        }
    }

    void setListPosition(int value) {
        // Saves the offset under the current item's `getSize()`, or 0 at the root. Example: with
        // an item of size 3 and value 40, the map holds 3→40, which `onFileListLoaded` reads back
        // for that level.
        currentFloor = value;
        int num = (currentItem != null) ? currentItem.getSize() : 0;
        scrollPositions.put(num, value);
    }

    public void setListener(Listener callback) {
        // The base class gets the listener as a `SelectionListener`, while the typed copy gives
        // this class access to `Listener`'s own callbacks.
        super.setListener(callback);
        listener2 = callback;
    }
}
