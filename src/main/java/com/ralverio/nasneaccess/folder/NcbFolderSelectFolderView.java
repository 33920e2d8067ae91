/*
 * Drives the folder picker: a breadcrumb strip of floor views, a list backed by FolderListAdapter,
 * and an action bar with title, back button and loading icons. loadFolderContents must run first,
 * because it creates the Handler, the FolderItemListManager navigator, the adapter and every
 * listener that later methods use. Navigator callbacks post their UI work to that Handler. They
 * fill itemList and pass it to the adapter through removeFloorView, or build the breadcrumb from
 * an opened path. Moving between floors saves scroll positions in scrollPositions, keyed by the
 * folder's getSize value. onFolderSelected plays a slide animation from a snapshot of the list.
 * Once clearItems sets selectionLocked, setLoading, exitToRoot and showRoot do nothing.
 */
package com.ralverio.nasneaccess.folder;

import android.content.Context;
import android.graphics.Bitmap;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.EntryModels;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.StringPair;
import com.ralverio.nasneaccess.common.ContentEntry;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.DialogFactory;
import com.ralverio.nasneaccess.common.ui.DialogManager;
import com.ralverio.nasneaccess.common.ui.FileInfoDialog;
import com.ralverio.nasneaccess.common.ui.FolderInfoDialog;
import com.ralverio.nasneaccess.common.ui.NasDeviceDialog;
import com.ralverio.nasneaccess.common.ui.NcbFileInformationDialog;
import com.ralverio.nasneaccess.common.ui.NcbListView;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;
import com.ralverio.nasneaccess.common.ui.UiUtility;

import java.util.List;

public class NcbFolderSelectFolderView extends NcbFolderSelectBaseView {
    private FolderListAdapter adapter;
    /**
     * True while a root device-list refresh is allowed. It is false only from the moment
     * loadFolderContents starts opening a given path until the navigator reports that path loaded,
     * cancelled or failed.
     */
    private boolean initialLoadPending;

    public NcbFolderSelectFolderView(Context context) {
        super(context);
        this.initialLoadPending = true;
    }

    public NcbFolderSelectFolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initialLoadPending = true;
    }

    /**
     * Re-attaches the adapter if clearItems detached it, then hands it the current itemList. The
     * second setItems argument is false only when currentFloor is 1; exitToRoot and
     * onFileListLoaded pass 0, so they get true.
     */
    private void removeFloorView(int currentFloor) {
        if (this.listView.getAdapter() == null) {
            this.listView.setAdapter(this.adapter);
        }
        this.adapter.setItems(this.itemList, currentFloor == 1 ? false : true);
    }

    @Override // com.ralverio.nasneaccess.folder.NcbFolderSelectBaseView
    public void clearItems() {
        super.clearItems();
        this.selectionLocked = true;
        this.navigator.shutdown();
        this.listView.setOnScrollListener(null);
        this.adapter.cancelAllTasks();
        this.listView.setAdapter(null);
    }

    @Override // com.ralverio.nasneaccess.folder.NcbFolderSelectBaseView
    public void loadFolderContents(int deviceSourceType, List<StringPair> items, String title, String viewType, int currentFloor) {
        // The Handler is bound to the thread calling loadFolderContents, and every navigator
        // callback below posts its view work to it.
        this.handler = new Handler();
        this.navigator = new FolderItemListManager(this.context, deviceSourceType);
        this.navigator.setListener(new FolderItemListManager.FolderListener() {

            @Override // com.ralverio.nasneaccess.folder.FolderItemListManager.FolderListener
            public void onPathCancelled() {
                // Re-arms initialLoadPending so showRoot can again trigger a device-list update.
                NcbFolderSelectFolderView.this.initialLoadPending = true;
            }

            @Override // com.ralverio.nasneaccess.folder.FolderItemListManager.FolderListener
            public void onPathError() {
                NcbFolderSelectFolderView.this.initialLoadPending = true;
                // The dialog's only button leaves to the root after stopping the DialogManager for
                // this context.
                NcbFolderSelectFolderView.this.handler.post(new Runnable() {

                    public void run() {
                        BaseDialog dialog = DialogFactory.createOptionDialog(NcbFolderSelectFolderView.this.context, R.string.msg_live_view_timeout, new DialogFactory.ButtonInfo(R.string.label_exit, 0, false, new BaseDialog.DismissListener() {

                            @Override // com.ralverio.nasneaccess.common.ui.BaseDialog.DismissListener
                            public void onDismiss(BaseDialog dialog) {
                                DialogManager.getInstance().onStop(NcbFolderSelectFolderView.this.context);
                                NcbFolderSelectFolderView.this.exitToRoot();
                            }
                        }));
                        DialogManager.getInstance().tryShow(dialog, NcbFolderSelectFolderView.this.context);
                    }
                });
            }

            @Override // com.ralverio.nasneaccess.folder.FolderItemListManager.FolderListener
            public void onSearchCount(int progress) {
                // Search progress and results are not used by this view; they are only logged.
                Logger.logVoid();
            }

            @Override // com.ralverio.nasneaccess.folder.FolderItemListManager.FolderListener
            public void onPathLoaded(final List<FolderItem> path) {
                // Expects at least one path element. Each element but the last becomes a
                // breadcrumb view with its name hidden. The last one keeps its name, is marked
                // selected and is then selected as the current item without the usual extra step
                // selectItem's second argument controls.
                NcbFolderSelectFolderView.this.initialLoadPending = true;
                NcbFolderSelectFolderView.this.handler.post(new Runnable() {

                    public void run() {
                        int pathSize = path.size();
                        for (int i = 0; i < pathSize - 1; i++) {
                            FolderItemView view = NcbFolderSelectFolderView.this.createFloorView(path.get(i));
                            view.findViewById(R.id.folderItemName).setVisibility(View.GONE);
                            NcbFolderSelectFolderView.this.floorContainer.addView(view);
                        }
                        FolderItem lastItem = path.get(pathSize - 1);
                        FolderItemView view2 = NcbFolderSelectFolderView.this.createFloorView(lastItem);
                        view2.setSelected(true);
                        NcbFolderSelectFolderView.this.floorContainer.addView(view2);
                        NcbFolderSelectFolderView.this.selectItem(lastItem, false);
                    }
                });
            }

            @Override // com.ralverio.nasneaccess.folder.FolderItemListManager.FolderListener
            public void onDeviceListLoaded(final List<FolderItem> updatedDevices, final int currentFloor) {
                NcbFolderSelectFolderView.this.handler.post(new Runnable() {

                    public void run() {
                        // Replaces itemList with the navigator's list and pushes it to the
                        // adapter; currentFloor decides the setItems flag in removeFloorView.
                        NcbFolderSelectFolderView.this.itemList = updatedDevices;
                        NcbFolderSelectFolderView.this.removeFloorView(currentFloor);
                    }
                });
            }

            @Override // com.ralverio.nasneaccess.folder.FolderItemListManager.FolderListener
            public void onFileListLoaded(final FolderItem itemPath, final List<FolderItem> itemList) {
                NcbFolderSelectFolderView.this.handler.post(new Runnable() {

                    public void run() {
                        // A listing that arrives after the view has returned to the root
                        // (currentItem null) is dropped. Otherwise the scroll position saved under
                        // the folder's getSize key is read back, defaulting to 0, so onDataChanged
                        // can restore it.
                        if (NcbFolderSelectFolderView.this.currentItem != null) {
                            NcbFolderSelectFolderView.this.currentFloor = NcbFolderSelectFolderView.this.scrollPositions.get(itemPath.getSize(), 0);
                            NcbFolderSelectFolderView.this.itemList = itemList;
                            NcbFolderSelectFolderView.this.removeFloorView(0);
                            NcbFolderSelectFolderView.this.updateBackButton(itemPath);
                        }
                    }
                });
            }

            @Override // com.ralverio.nasneaccess.folder.FolderItemListManager.FolderListener
            public void onFileListError(FolderItem itemPath, int errorResources) {
                // The title is computed on the callback's thread before posting. The dialog itself
                // is built and shown on the Handler's thread.
                String title = NcbFolderSelectFolderView.this.getFloorTitle(itemPath, errorResources);
                NcbFolderSelectFolderView.this.handler.post(new Runnable() {

                    public void run() {
                        BaseDialog dialog = DialogFactory.createSingleButtonDialog(NcbFolderSelectFolderView.this.context, title, new DialogFactory.ButtonInfo(R.string.label_exit, 0, false, new BaseDialog.DismissListener() {

                            @Override // com.ralverio.nasneaccess.common.ui.BaseDialog.DismissListener
                            public void onDismiss(BaseDialog dialog) {
                                DialogManager.getInstance().onStop(NcbFolderSelectFolderView.this.context);
                                NcbFolderSelectFolderView.this.exitToRoot();
                            }
                        }));
                        DialogManager.getInstance().tryShow(dialog, NcbFolderSelectFolderView.this.context);
                    }
                });
            }

            @Override // com.ralverio.nasneaccess.folder.FolderItemListManager.FolderListener
            public void onSearchFinished(List<EntryModels.NamedEntry> arrayList) {
                Logger.logVoid();
            }
        });
        // The overlay's drawable is cast to AnimationDrawable, so the overlay_icon layout must
        // give it an animation-list drawable.
        this.overlayIcon = (ImageView) findViewById(R.id.overlay_icon);
        // Restart the loading animation once the view has been laid out.
        this.overlayIcon.post(new Runnable() {

            public void run() {
                ((AnimationDrawable) NcbFolderSelectFolderView.this.overlayIcon.getDrawable()).stop();
                ((AnimationDrawable) NcbFolderSelectFolderView.this.overlayIcon.getDrawable()).start();
            }
        });
        this.loadingIcon = (ImageView) findViewById(R.id.action_bar_loading);
        this.animationContainer = (FrameLayout) findViewById(R.id.action_bar_animation_container);
        this.scrollView = (HorizontalScrollView) findViewById(R.id.filter_bar_scroll_view);
        this.floorContainer = (LinearLayout) findViewById(R.id.filter_bar_container);
        LinearLayout rootFloorLayout = (LinearLayout) this.floorContainer.findViewById(R.id.root_folder_frame);
        rootFloorLayout.setOnClickListener(new View.OnClickListener() {

            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                ((InputMethodManager) NcbFolderSelectFolderView.this.context.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(view.getWindowToken(), 0);
                // Taps on the root breadcrumb act only when UiUtility.shouldRefresh() returns
                // true. The sound differs: effect 4 when already at the root, 5 when a folder is
                // open.
                if (UiUtility.shouldRefresh()) {
                    if (NcbFolderSelectFolderView.this.currentItem == null) {
                        SoundEffectManager.getInstance().play(4);
                    } else {
                        SoundEffectManager.getInstance().play(5);
                    }
                    NcbFolderSelectFolderView.this.exitToRoot();
                }
            }
        });
        this.titleLayout = (RelativeLayout) findViewById(R.id.action_bar_layout);
        this.titleLayout.setOnClickListener(new View.OnClickListener() {

            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                ((InputMethodManager) NcbFolderSelectFolderView.this.context.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(view.getWindowToken(), 0);
                // Tapping the action bar reloads the current folder through setLoading, which
                // falls back to exitToRoot when no folder is open.
                if (UiUtility.shouldRefresh()) {
                    SoundEffectManager.getInstance().play(4);
                    NcbFolderSelectFolderView.this.setLoading(true);
                }
            }
        });
        this.backButton = (ImageView) findViewById(R.id.action_bar_back);
        this.backButton.setOnClickListener(new View.OnClickListener() {

            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    SoundEffectManager.getInstance().play(0);
                    NcbFolderSelectFolderView.this.goBack();
                }
            }
        });
        this.listView = (NcbListView) findViewById(R.id.floor_list);
        this.listView.setMaxOverScroll(this.context.getResources().getDimensionPixelSize(R.dimen.list_max_over_scroll));
        this.arrowView = (ImageView) findViewById(R.id.down_arrow);
        this.titleText = (TextView) findViewById(R.id.action_bar_title);
        this.rootContainer = (LinearLayout) findViewById(R.id.action_bar_container);
        // itemList is emptied first. When no path is given it is refilled from the navigator. When
        // a path is given it stays empty until onPathLoaded's selectItem leads to a listing.
        this.itemList.clear();
        if (title == null || title.isEmpty() || viewType == null || viewType.isEmpty()) {
            this.itemList = this.navigator.reloadFolderItems();
        }
        this.loadingIcon.setVisibility(View.GONE);
        this.titleLayout.setEnabled(true);
        // Re-enables every breadcrumb child, including the root frame at index 0.
        for (int i = 0; i < this.floorContainer.getChildCount(); i++) {
            this.floorContainer.getChildAt(i).setEnabled(true);
        }
        updateBackButton(this.currentItem);
        this.rootContainer.setVisibility(View.GONE);
        this.adapter = new FolderListAdapter(this.context, this.itemList, false, items, currentFloor);
        this.listView.setAdapter(this.adapter);
        // After each adapter data change the list jumps to currentFloor, the saved first-visible
        // position, and the loading overlay is hidden.
        this.adapter.setListener(new FolderListAdapter.DataChangedListener() {

            @Override // com.ralverio.nasneaccess.folder.FolderListAdapter.DataChangedListener
            public void onDataChanged() {
                NcbFolderSelectFolderView.this.listView.setSelection(NcbFolderSelectFolderView.this.currentFloor);
                NcbFolderSelectFolderView.this.overlayIcon.setVisibility(View.GONE);
            }
        });
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override // android.widget.AbsListView.OnScrollListener
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Reports the visible window, for example first row 20 with 8 visible rows, so the
                // adapter knows which rows are on screen.
                NcbFolderSelectFolderView.this.adapter.setCurrentPage(firstVisibleItem, visibleItemCount);
            }

            @Override // android.widget.AbsListView.OnScrollListener
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Scroll state 0 is AbsListView.SCROLL_STATE_IDLE, so any over-scroll offset is
                // cleared only after scrolling stops.
                if (scrollState == 0 && NcbFolderSelectFolderView.this.listView.isOverScrolled()) {
                    NcbFolderSelectFolderView.this.listView.resetOverScroll();
                }
            }
        });
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override // android.widget.AdapterView.OnItemClickListener
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (UiUtility.shouldRefresh()) {
                    ((InputMethodManager) NcbFolderSelectFolderView.this.context.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(view.getWindowToken(), 0);
                    // Separator rows and rows the adapter reports as disabled do not open
                    // anything, even when shouldRefresh passes.
                    if (!NcbFolderSelectFolderView.this.adapter.isSeparator(position) && NcbFolderSelectFolderView.this.adapter.isEnabled(position)) {
                        NcbFolderSelectFolderView.this.openItemAt(position);
                    }
                }
            }
        });
        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override // android.widget.AdapterView.OnItemLongClickListener
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The handler always returns true, so a long press is consumed even when no dialog
                // opens. The item's kind picks the dialog: 0 opens NasDeviceDialog with the
                // source's device key, 4 opens it with a null key, and 1, 2, 3 and 5 open a folder
                // or file information dialog. Any other kind is only logged.
                if (UiUtility.shouldRefresh() && !NcbFolderSelectFolderView.this.adapter.isSeparator(position) && NcbFolderSelectFolderView.this.adapter.isEnabled(position)) {
                    SoundEffectManager.getInstance().play(3);
                    FolderItem item = (FolderItem) ((ListView) parent).getItemAtPosition(position);
                    switch (item.getKind()) {
                        case 0:
                            {
                                NasDeviceDialog deviceDialog = new NasDeviceDialog(NcbFolderSelectFolderView.this.context,
                                        item.getSource().getDeviceKey(), false);
                                DialogManager.getInstance().tryShow(deviceDialog, NcbFolderSelectFolderView.this.context);
                                break;
                            }
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                            {
                                ContentEntry entry;
                                // Content items build the ContentEntry from their source and
                                // remote item; the rest build it from their local file.
                                if (item.isContent()) {
                                    entry = new ContentEntry(item.getSource(), item.getRemoteItem());
                                } else {
                                    entry = new ContentEntry(item.getLocalFile());
                                }
                                if (item.isDirectory()) {
                                    FileInfoDialog folderDialog = new FileInfoDialog(NcbFolderSelectFolderView.this.context,
                                            entry, false, new FolderInfoDialog.DoneListener() {
                                        @Override // com.ralverio.nasneaccess.common.ui.FolderInfoDialog.DoneListener
                                        public void onDone() {
                                            // When the dialog reports done, the current folder is
                                            // reloaded on the Handler's thread.
                                            NcbFolderSelectFolderView.this.handler.post(new Runnable() {
                                                public void run() {
                                                    NcbFolderSelectFolderView.this.setLoading(true);
                                                }
                                            });
                                        }
                                    });
                                    DialogManager.getInstance().tryShow(folderDialog, NcbFolderSelectFolderView.this.context);
                                    break;
                                }
                                NcbFileInformationDialog fileDialog = new NcbFileInformationDialog(NcbFolderSelectFolderView.this.context,
                                        entry, new FolderInfoDialog.DoneListener() {
                                    @Override // com.ralverio.nasneaccess.common.ui.FolderInfoDialog.DoneListener
                                    public void onDone() {
                                        NcbFolderSelectFolderView.this.handler.post(new Runnable() {
                                            public void run() {
                                                NcbFolderSelectFolderView.this.setLoading(true);
                                            }
                                        });
                                    }
                                });
                                DialogManager.getInstance().tryShow(fileDialog, NcbFolderSelectFolderView.this.context);
                                break;
                            }
                        case 4:
                            {
                                NasDeviceDialog deviceDialog = new NasDeviceDialog(NcbFolderSelectFolderView.this.context,
                                        null, false);
                                DialogManager.getInstance().tryShow(deviceDialog, NcbFolderSelectFolderView.this.context);
                                break;
                            }
                        default:
                            Logger.logFlag(false);
                            break;
                    }
                }
                return true;
            }
        });
        // Open the given path directly when both parts are present; otherwise list the devices.
        if (title != null && !title.isEmpty() && viewType != null && !viewType.isEmpty()) {
            // Clearing initialLoadPending keeps showRoot from starting a device-list update while
            // the path is being opened.
            this.initialLoadPending = false;
            this.overlayIcon.setVisibility(View.VISIBLE);
            this.navigator.openPath(title, viewType);
        } else {
            // Without a full path the root breadcrumb is marked selected and the device list is
            // requested with floor 0, whose callback later sets the adapter flag to true.
            rootFloorLayout.setSelected(true);
            this.navigator.updateDeviceList(0);
        }
    }

    @Override // com.ralverio.nasneaccess.folder.NcbFolderSelectBaseView
    public void setLoading(boolean loadingMessage) {
        // The parameter is not read. Every call does the same reload, or does nothing while
        // selection is locked.
        if (!this.selectionLocked) {
            if (this.context == null || this.floorContainer == null) {
                Logger.logVoid();
                return;
            }
            // True when no folder is open, or when the open folder is content whose device key is
            // not in RemoteDeviceCache. In either case the view returns to the root instead of
            // requesting a listing.
            boolean missingDevice = (this.currentItem != null && (!this.currentItem.isContent() || RemoteDeviceCache.getInstance().hasDevice(this.currentItem.getSource().getDeviceKey()))) ? false : true;
            if (missingDevice) {
                exitToRoot();
                return;
            }
            this.overlayIcon.setVisibility(View.VISIBLE);
            // Saves the first visible row under the folder's getSize key, for example position 12
            // under key 3. onFileListLoaded reads it back when the listing for that folder
            // arrives.
            this.currentFloor = this.listView.getFirstVisiblePosition();
            int currentSize = this.currentItem != null ? this.currentItem.getSize() : 0;
            this.scrollPositions.put(currentSize, this.currentFloor);
            this.navigator.requestFileList(this.currentItem);
        }
    }

    @Override // com.ralverio.nasneaccess.folder.NcbFolderSelectBaseView
    protected void onFolderSelected(FolderItem newItem) {
        // Direction comes from comparing getSize values. Going from 2 to 3, or from no folder to
        // any folder, loads the slide-right pair. Going from 3 to 2, or to null, loads the
        // slide-left pair. Equal sizes load neither and reuse whatever pair is stored from before.
        if (this.currentItem == null || (newItem != null && this.currentItem.getSize() < newItem.getSize())) {
            this.hideAnimation = AnimationUtils.loadAnimation(this.context, R.anim.slide_out_right);
            this.showAnimation = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_right);
        } else if (newItem == null || this.currentItem.getSize() > newItem.getSize()) {
            this.hideAnimation = AnimationUtils.loadAnimation(this.context, R.anim.slide_out_left);
            this.showAnimation = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_left);
        }
        if (this.hideAnimation != null && this.showAnimation != null) {
            // A snapshot of the old list is shown in arrowView and slides out while the real list
            // slides in. The list stays disabled until the show animation ends, which blocks taps
            // during the transition.
            Bitmap snapshotBitmap = UiUtility.captureListViewBitmap(this.listView);
            this.arrowView.setImageBitmap(snapshotBitmap);
            this.arrowView.setAnimation(this.hideAnimation);
            this.arrowView.setVisibility(View.VISIBLE);
            this.hideAnimation.start();
            this.listView.setEnabled(false);
            this.listView.setAnimation(this.showAnimation);
            this.showAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override // android.view.animation.Animation.AnimationListener
                public void onAnimationEnd(Animation animation) {
                    NcbFolderSelectFolderView.this.arrowView.setImageDrawable(null);
                    NcbFolderSelectFolderView.this.arrowView.setVisibility(View.GONE);
                    NcbFolderSelectFolderView.this.listView.setEnabled(true);
                }

                @Override // android.view.animation.Animation.AnimationListener
                public void onAnimationRepeat(Animation animation) {
                }

                @Override // android.view.animation.Animation.AnimationListener
                public void onAnimationStart(Animation animation) {
                }
            });
            this.showAnimation.start();
            // The adapter is emptied so the incoming list animates in blank until the next listing
            // arrives.
            this.adapter.setItems(null, true);
        }
    }

    public void showRoot(String device) {
        // Acts only at the root, with no path open or pending, and while selection is unlocked. It
        // then refreshes the adapter's views and requests the device list with floor 1, which
        // makes removeFloorView pass false to setItems.
        if (this.currentItem == null && this.initialLoadPending && !this.selectionLocked) {
            this.adapter.refreshViews();
            this.navigator.updateDeviceList(1);
        }
    }

    public void refresh(String device) {
        // The device argument is not used; this only reloads the current folder.
        setLoading(false);
    }

    @Override // com.ralverio.nasneaccess.folder.NcbFolderSelectBaseView
    public boolean canGoBack() {
        // While UiUtility.shouldRefresh() returns false, back presses are reported as handled
        // without moving; otherwise goBack decides the result.
        return !UiUtility.shouldRefresh() || goBack();
    }

    @Override // com.ralverio.nasneaccess.folder.NcbFolderSelectBaseView
    void exitToRoot() {
        if (!this.selectionLocked) {
            // The slide-left animation plays only if a folder was open.
            if (this.currentItem != null) {
                onFolderSelected(null);
            }
            this.backButton.setEnabled(false);
            this.currentItem = null;
            // The root's saved position, key 0 with default 0, is read before the map is cleared
            // and reapplied after the root items are reloaded.
            int savedPosition = this.scrollPositions.get(0, 0);
            this.scrollPositions.clear();
            this.itemList = this.navigator.reloadFolderItems();
            removeFloorView(0);
            this.listView.setSelection(savedPosition);
            int count = this.floorContainer.getChildCount();
            // Removes index 1 count-1 times, so the children shift down each time and only the
            // root breadcrumb at index 0 remains. For example, 4 children lead to 3 removals.
            for (int i = 1; i < count; i++) {
                this.floorContainer.removeViewAt(1);
            }
            this.floorContainer.getChildAt(0).setSelected(true);
            if (this.listener != null) {
                // The listener receives null here, since currentItem was cleared above.
                this.listener.onItemChanged(this.currentItem);
            }
            this.navigator.updateDeviceList(0);
        }
    }
}
