/*
 * Runs the folder-browsing mode. onEnter builds a FolderAdapter over the folder view's current
 * item list and attaches it to the shared ListView. Later callbacks route clicks, scrolls and
 * selection queries to that adapter, and onExit releases it and detaches it. Back, unlock, restore
 * and navigate-back all lead to changeState(0, true), while onConfirm either returns to the root
 * or asks the list manager for the current item's file list again. The adapter field is null until
 * the first onEnter, so every callback that touches it needs onEnter to have run first.
 */
package com.ralverio.nasneaccess.folder;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.EntryModels;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.image.ImageLoader;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;
import com.ralverio.nasneaccess.common.ui.UiUtility;

import java.util.List;

public class BrowsePage extends FolderPage {
    /**
     * Created anew on each onEnter; onExit releases it and unsets it from the list, but the field
     * still holds the old instance.
     */
    private FolderAdapter adapter;
    
    public BrowsePage(Context context, Handler handler, PageViews views) {
        super(context, handler, views);
    }
    
    @Override
    public int getModeId() {
        return 1;
    }
    
    @Override
    public void onItemsLoaded(List<EntryModels.NamedEntry> items) {
    }
    
    @Override
    public void onCountChanged(int count) {
    }
    
    @Override
    public void onQueryChanged(String query) {
    }
    
    @Override
    public void onDataChanged() {
    }
    
    @Override
    public void onExit() {
        this.adapter.release();
        this.views.listView.setAdapter(null);
    }
    
    @Override
    public void onItemClick(View view, int position, long id) {
        // Folder rows are not selectable here: a click on one plays no sound and changes nothing.
        if (!this.adapter.isFolder(position)) {
            SoundEffectManager.getInstance().play(7);
            // A false result means the row could not change state, so the user gets the
            // cannot-select message and the listener is not called.
            if (this.adapter.toggleSelection(view, position)) {
                // The listener is optional; without one, the new selection simply stays in the
                // adapter.
                if (this.views.listener != null) {
                    this.views.listener.onSelectionChanged(getSelectedFolders());
                }
            } else {
                this.views.folderView.showErrorDialog(R.string.msg_cannot_select_item);
            }
        }
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return true;
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.adapter.setCurrentPage(firstVisibleItem, visibleItemCount);
    }
    
    @Override
    public void onPageSelected(int position) {
        // At the top level this page hands over to state 0 instead of filling the list.
        if (this.views.folderView.isAtTopLevel()) {
            this.views.folderView.changeState(0, true);
        } else {
            // Only the teardown's onExit (clearItems) leaves this page current with its adapter
            // released and detached, so a late listing is dropped.
            if (this.views.listView.getAdapter() == null) {
                return;
            }
            
            // Replaces the adapter's rows with the folder view's current list; the empty icon is
            // hidden because a listing has now arrived.
            this.adapter.setFolders(this.views.folderView.getCurrentItemList());
            this.views.emptyIcon.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onCurrentItemChanged(FolderItem item) {
        this.views.folderView.updateBackButton(item);
    }
    
    @Override
    public boolean onBackRequested() {
        // Back is acted on only when UiUtility.shouldRefresh() allows it. The scroll position is
        // saved first so that onEnter can reapply it through getListPosition. The method returns
        // true either way, so the back press is always consumed.
        if (UiUtility.shouldRefresh()) {
            SoundEffectManager.getInstance().play(1);
            this.views.folderView.setListPosition(this.views.listView.getFirstVisiblePosition());
            this.views.folderView.changeState(0, true);
        }
        
        return true;
    }
    
    @Override
    public void onEnter(boolean preserve) {
        // Pending image loads from the previous page are cancelled before the new adapter is
        // built.
        ImageLoader.getInstance().cancelAll();
        // Inputs are disabled while loading; nothing in this class enables them again.
        this.views.loadingIndicator.setVisibility(View.VISIBLE);
        this.views.actionBar.setEnabled(false);
        
        for (int i = 0; i < this.views.filterBar.getChildCount(); i++) {
            this.views.filterBar.getChildAt(i).setEnabled(false);
        }
        
        this.views.backButton.setEnabled(false);
        // Browse mode shows no result count, unlike SearchPage.
        this.views.countContainer.setVisibility(View.GONE);
        this.adapter = new FolderAdapter(this.context, this.views.folderView.getCurrentItemList(), true);
        this.views.listView.setAdapter(this.adapter);
        // Reapplies the scroll position saved by onBackRequested, onConfirm or onLockChanged.
        this.views.listView.setSelection(this.views.folderView.getListPosition());
    }
    
    @Override
    public void onRestore() {
        // onConfirm(true) may already have reset to the root; changeState(0, true) runs afterwards
        // regardless.
        onConfirm(true);
        this.views.folderView.changeState(0, true);
    }
    
    @Override
    public void onNavigateBack() {
        this.views.emptyIcon.setVisibility(View.GONE);
        this.views.folderView.changeState(0, true);
        this.views.folderView.exitToRoot();
    }
    
    @Override
    public void onFilterChanged(String state) {
    }
    
    @Override
    public void onConfirm(boolean refresh) {
        // Only refresh=true does anything; false is a no-op.
        if (refresh) {
            FolderItem currentFolder = this.views.folderView.getCurrentItem();
            // Example: no current item gives true, and so does content whose source device is
            // missing from RemoteDeviceCache; both lead back to the root. A non-content folder, or
            // content whose device is still cached, gives false, so the listing is requested
            // again.
            boolean safeToRefresh = currentFolder == null || (currentFolder.isContent()
                    && !RemoteDeviceCache.getInstance().hasDevice(
                    currentFolder.getSource().getDeviceKey()));
            
            if (safeToRefresh) {
                this.views.folderView.changeState(0, true);
                this.views.folderView.exitToRoot();
            } else {
                this.views.folderView.setListPosition(this.views.listView.getFirstVisiblePosition());
                // Saves the scroll position first, then asks the list manager for the current
                // item's file list again.
                this.views.player.requestFileList(this.views.folderView.getCurrentItem());
            }
        }
    }
    
    @Override
    public void onSearchSubmitted(String query) {
        // In browse mode a submitted search only triggers the same refresh as onConfirm(true); the
        // query itself is not used.
        onConfirm(true);
    }
    
    @Override
    public void onLockChanged(boolean locked) {
        Logger.logFlag(!locked);
        
        // Only unlocking acts: it saves the scroll position and returns to state 0. Locking only
        // logs.
        if (!locked) {
            this.views.folderView.setListPosition(this.views.listView.getFirstVisiblePosition());
            this.views.folderView.changeState(0, true);
        }
    }
    
    @Override
    public void onUnsupported() {
        Logger.logVoid();
    }
    
    @Override
    public void refreshContent() {
        this.adapter.reloadCovers();
    }
    
    @Override
    public boolean allowsSelection() {
        return false;
    }
    
    @Override
    public boolean hasSelection() {
        return this.adapter.hasSelection();
    }
    
    @Override
    public int getFolderKind() {
        return 2;
    }
    
    @Override
    public void resetSelection() {
        this.adapter.clearSelection();
        // notifyDataSetChanged follows so the rows are rebound after the selection is cleared.
        this.adapter.notifyDataSetChanged();
    }
    
    @Override
    public List<FolderItem> getSelectedFolders() {
        return this.adapter.getSelectedFolders();
    }
    
    @Override
    public List<Integer> getSelectedIds() {
        // Browse mode selects folders, not ids; this logs and returns null, so callers must use
        // getSelectedFolders.
        Logger.logVoid();
        return null;
    }
    
}
