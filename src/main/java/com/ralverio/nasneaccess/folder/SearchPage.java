/*
 * Runs the search-results mode. onEnter wraps the list manager's search items in a
 * SelectableFolderAdapter, shows their count and attaches the adapter. onConfirm clears the
 * results and starts a new search with the folder view's current item and search text. Results
 * arrive through onItemsLoaded and onCountChanged, and clicks toggle a row's checkbox and report
 * the selected entries to the listener. Back, unlock and restore return through changeState(2,
 * true), and onExit cancels loading and detaches the adapter. The adapter exists only after
 * onEnter, so every callback that uses it needs onEnter first.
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
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;
import com.ralverio.nasneaccess.common.ui.UiUtility;

import java.util.List;

public class SearchPage extends FolderPage {
    private SelectableFolderAdapter adapter;
    
    public SearchPage(Context context, Handler handler, PageViews views) {
        super(context, handler, views);
    }
    
    @Override
    public int getModeId() {
        return 3;
    }
    
    @Override
    public void onDataChanged() {
        this.adapter.notifyDataSetChanged();
    }
    
    @Override
    public void onUnsupported() {
        Logger.logVoid();
    }
    
    @Override
    public void onItemClick(View view, int position, long id) {
        SoundEffectManager.getInstance().play(7);
        // Toggling fails once 999 rows are checked; the user then sees the cannot-select dialog
        // and the listener is not called.
        if (this.adapter.toggleSelection(view, position)) {
            if (this.views.listener != null) {
                // The listener gets the full current selection, not just the clicked entry.
                this.views.listener.onItemsAdded(this.adapter.getSelectedItems());
            }
        } else {
            this.views.folderView.showErrorDialog(R.string.msg_cannot_select_item);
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
    public void onPageSelected(int position) { }
    
    @Override
    public void onCurrentItemChanged(FolderItem folder) {
    }
    
    @Override
    public boolean onBackRequested() {
        // Acts only when UiUtility.shouldRefresh() allows it: the position is saved for the next
        // onEnter and state 2 is entered. Back is always reported as handled.
        if (UiUtility.shouldRefresh()) {
            SoundEffectManager.getInstance().play(1);
            this.views.folderView.setListPosition(this.views.listView.getFirstVisiblePosition());
            this.views.folderView.changeState(2, true);
        }
        
        return true;
    }
    
    @Override
    public void onEnter(boolean preserve) {
        this.views.loadingIndicator.setVisibility(View.VISIBLE);
        this.views.actionBar.setEnabled(false);
        
        for (int i = 0; i < this.views.filterBar.getChildCount(); i++) {
            this.views.filterBar.getChildAt(i).setEnabled(false);
        }
        
        this.views.backButton.setEnabled(false);
        // The first count shown is the size of the search items the list manager already holds.
        this.views.countContainer.setVisibility(View.VISIBLE);
        List<EntryModels.NamedEntry> searchResults = this.views.player.getSearchItems();
        this.views.countText.setText(String.valueOf(searchResults.size()));
        // The adapter keeps this list object itself, not a copy, so clearItems later empties this
        // same list.
        this.adapter = new SelectableFolderAdapter(this.context, searchResults);
        this.views.listView.setAdapter(this.adapter);
        this.views.listView.setSelection(this.views.folderView.getListPosition());
    }
    
    @Override
    public void onRestore() {
        onConfirm(true);
        // onConfirm(true) starts the new search before the state change.
        this.views.folderView.changeState(2, true);
    }
    
    @Override
    public void onNavigateBack() { }
    
    @Override
    public void onFilterChanged(String state) {
        this.adapter.notifyDataSetChanged();
    }
    
    @Override
    public void onConfirm(boolean refresh) {
        if (refresh) {
            // The scroll position is saved while the old rows are still present. The count then
            // hides and the empty icon shows, pending loads stop and the list empties, and only
            // then is the new search started.
            this.views.folderView.setListPosition(this.views.listView.getFirstVisiblePosition());
            this.views.countContainer.setVisibility(View.GONE);
            this.views.emptyIcon.setVisibility(View.VISIBLE);
            this.adapter.clearItems();
            this.views.player.startSearch(this.views.folderView.getCurrentItem(), this.views.folderView.getSearchText());
        }
    }
    
    @Override
    public void onSearchSubmitted(String query) {
        onConfirm(true);
    }
    
    @Override
    public void onLockChanged(boolean locked) {
        Logger.logFlag(!locked);
        
        if (!locked) {
            this.views.folderView.setListPosition(this.views.listView.getFirstVisiblePosition());
            this.views.folderView.changeState(2, true);
        }
    }
    
    @Override
    public void onQueryChanged(String query) {
    }
    
    @Override
    public void onItemsLoaded(List<EntryModels.NamedEntry> items) {
        // setItems notifies the adapter, which updates its cached count.
        this.adapter.setItems(items);
        
        // Only when both count views are present are the empty icon hidden and the saved scroll
        // position reapplied.
        if (this.views.countText != null && this.views.countContainer != null) {
            this.views.emptyIcon.setVisibility(View.GONE);
            this.views.listView.setSelection(this.views.folderView.getListPosition());
        }
    }
    
    @Override
    public void refreshContent() {
        // Updates the now-playing overlays on rows already built, without a rebind.
        this.adapter.refreshAnimations();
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
        return 1;
    }
    
    @Override
    public void resetSelection() {
        this.adapter.clearSelection();
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public List<FolderItem> getSelectedFolders() {
        // Search mode selects entries by id; this logs and returns null, so callers must use
        // getSelectedIds.
        Logger.logVoid();
        return null;
    }
    
    @Override
    public List<Integer> getSelectedIds() {
        return this.adapter.getSelectedIds();
    }
    
    @Override
    public void onCountChanged(int matchCount) {
        if (this.views.countText != null && this.views.countContainer != null) {
            this.views.countContainer.setVisibility(View.VISIBLE);
            this.views.countText.setText(String.valueOf(matchCount));
        }
    }
    
    @Override
    public void onExit() {
        // cancelAll shuts down this adapter's executor; the next onEnter builds a fresh adapter.
        this.adapter.cancelAll();
        this.views.listView.setAdapter(null);
    }
    
}
