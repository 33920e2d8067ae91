/*
 * Declares the callbacks each folder-list mode implements, so list events, navigation, search,
 * locking and selection queries can be forwarded to whichever page is current. Each page keeps the
 * context, a handler and a PageViews bundle from its constructor and drives those widgets
 * directly.
 */
package com.ralverio.nasneaccess.folder;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.common.EntryModels;

import java.util.List;

/**
 * Abstract base class for page mode implementations.
 * Defines the contract for page active/inactive state and the user interactions.
 */
public abstract class FolderPage {
    protected Context context;
    protected Handler handler;
    protected PageViews views;
    
    /**
     * A bundle of widgets and collaborators filled in by the page's creator. The pages read these
     * fields without null checks, except listener, countText and countContainer.
     */
    public static class PageViews {
        public NcbFolderSelectView folderView;
        public FolderItemListManager player;
        public RelativeLayout actionBar;
        public ImageView backButton;
        public LinearLayout filterBar;
        public ListView listView;
        public LinearLayout countContainer;
        public TextView countText;
        public ImageView loadingIndicator;
        public ImageView emptyIcon;
        /**
         * Optional: both pages check it for null before reporting a selection change.
         */
        public NcbFolderSelectView.Listener listener;
    }
    
    public FolderPage(Context context, Handler handler, PageViews views) {
        this.context = context;
        this.handler = handler;
        this.views = views;
    }
    
    /**
     * The mode number: 1 for BrowsePage, 3 for SearchPage.
     */
    public abstract int getModeId();
    public abstract void onItemsLoaded(List<EntryModels.NamedEntry> items);
    public abstract void onCountChanged(int count);
    public abstract void onQueryChanged(String query);
    public abstract void onDataChanged();
    public abstract void onExit();

    public abstract void onItemClick(View view, int position, long id);
    public abstract boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id);
    public abstract void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    public abstract void onPageSelected(int position);
    public abstract boolean onBackRequested();
    
    public abstract void onEnter(boolean preserve);
    public abstract void onRestore();
    public abstract void onNavigateBack();
    public abstract void onFilterChanged(String state);
    public abstract void onConfirm(boolean refresh);
    public abstract void onSearchSubmitted(String query);
    public abstract void onLockChanged(boolean locked);
    
    public abstract void onUnsupported();
    public abstract void refreshContent();
    public abstract boolean allowsSelection();
    public abstract boolean hasSelection();
    /**
     * BrowsePage returns 2, SearchPage returns 1.
     */
    public abstract int getFolderKind();
    public abstract void resetSelection();
    /**
     * Each page implements only one of these two getters; the other logs and returns null.
     */
    public abstract List<FolderItem> getSelectedFolders();
    public abstract List<Integer> getSelectedIds();
    public abstract void onCurrentItemChanged(FolderItem item);
}
