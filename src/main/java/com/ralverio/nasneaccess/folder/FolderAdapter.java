/*
 * Backs an Android list of folder entries with per-row checkbox selection, separator rows and
 * three background loads per visible row: an info task, a thumbnail task and a cover loader. Each
 * load's Future is kept in a SparseArray keyed by list position, and any earlier future for that
 * position is cancelled before a new one is submitted. Changing page prunes the info and cover
 * maps. Row views carrying a ViewHolder are remembered in boundViews so reloadCovers can resubmit
 * cover loads without a rebind. release must be called when the adapter is discarded, because it
 * cancels all pending work and shuts down the executors.
 */
package com.ralverio.nasneaccess.folder;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.FileSystemUtil;
import com.ralverio.nasneaccess.common.image.ImageLoader;
import com.ralverio.nasneaccess.common.ui.PagedAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The thumbnail executor, its pendingLoads map, prefetchRange, context, handler and currentPage
 * come from PagedAdapter; this class adds separate single-thread executors for info and covers.
 */
public class FolderAdapter extends PagedAdapter {
    /**
     * Selection lives here and not in the CheckBox, because recycled views are re-checked from
     * this flag in getView.
     */
    private class SelectableItem {
        public FolderItem folder;
        public boolean selected = false;

        public SelectableItem(FolderItem folder) {
            this.folder = folder;
        }
    }

    /**
     * Stored as the row view's tag so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        public CheckBox checkBox;
        public ImageView statusIcon;
        public ImageView loadingIcon;
        public ImageView typeIcon;
        public ImageView badge;
        public ImageView rowBackground;
        public ImageView coverView;
        public FrameLayout coverFrame;
        public TextView titleView;
        public TextView subtitleView;
    }

    private List<SelectableItem> items;
    /**
     * Updated only in notifyDataSetChanged, so between a change to items and the next notify it
     * can differ from items.size(). getItem and getView guard against positions past the end for
     * that reason.
     */
    private int count;
    private boolean enableAll;
    private ExecutorService infoExecutor;
    /**
     * At most one future per position, because each submit first cancels the future already stored
     * for that index.
     */
    private SparseArray<Future<?>> infoFutures;
    private ExecutorService coverExecutor;
    private SparseArray<Future<?>> coverFutures;
    /**
     * Rows are added when inflated or first seen recycled, and dropped in setFolders and release,
     * where their position tags stop matching the data.
     */
    private List<View> boundViews;

    /**
     * new Handler() binds to the calling thread's Looper and throws if that thread has none, so
     * the adapter must be built on a Looper thread.
     */
    public FolderAdapter(Context context, List<FolderItem> folders, boolean enableAll) {
        this.items = new ArrayList<>();
        this.count = 0;
        this.infoExecutor = Executors.newSingleThreadExecutor();
        this.infoFutures = new SparseArray<>();
        this.coverExecutor = Executors.newSingleThreadExecutor();
        this.coverFutures = new SparseArray<>();
        this.boundViews = new ArrayList<>();
        this.context = context;
        this.handler = new Handler();
        this.enableAll = enableAll;
        setFolders(folders);
    }

    /**
     * For each map, futures are cancelled with interruption before its executor is shut down.
     * Executors that are shut down reject new work, so calling getView or reloadCovers after
     * release throws RejectedExecutionException.
     */
    public void release() {
        for (int i = 0; i < this.infoFutures.size(); i++) {
            this.infoFutures.valueAt(i).cancel(true);
        }
        this.infoFutures.clear();
        this.infoExecutor.shutdown();
        for (int i2 = 0; i2 < this.pendingLoads.size(); i2++) {
            this.pendingLoads.valueAt(i2).cancel(true);
        }
        this.pendingLoads.clear();
        this.executor.shutdown();
        for (int i3 = 0; i3 < this.coverFutures.size(); i3++) {
            this.coverFutures.valueAt(i3).cancel(true);
        }
        this.coverFutures.clear();
        this.coverExecutor.shutdown();
        this.boundViews.clear();
    }

    @Override
    public void setCurrentPage(int position, int pageSize) {
        // Pruning runs only when the page really changes. The new window is [position, position +
        // pageSize), e.g. position 20 with pageSize 10 gives 20 to 30.
        if (this.currentPage != position) {
            cancelOutOfRange(this.infoFutures, position, position + pageSize);
            cancelOutOfRange(this.coverFutures, position, position + pageSize);
        }
        // The superclass is updated after both maps are pruned.
        super.setCurrentPage(position, pageSize);
    }

    public void setFolders(List<FolderItem> folders) {
        // ImageLoader is a shared singleton, so this cancels its pending work for every caller,
        // not only this list.
        ImageLoader.getInstance().cancelAll();
        this.items.clear();
        for (int i = 0; i < folders.size(); i++) {
            this.items.add(new SelectableItem(folders.get(i)));
        }
        // notifyDataSetChanged below also refreshes count from the new items.
        this.boundViews.clear();
        notifyDataSetChanged();
    }

    public boolean isFolder(int position) {
        // Kind 7 rows are the ones getView draws with the separator layout and isEnabled disables.
        return this.items.get(position).folder.getKind() == 7;
    }

    /**
     * Unchecking is always allowed. Checking is allowed only while fewer than 999 items are
     * selected, so with 999 selected an unchecked box stays unchecked and false is returned. The
     * view must be the row for pos, because the new state is read back from its CheckBox.
     */
    public boolean toggleSelection(View view, int pos) {
        boolean toggled = false;
        CheckBox nycCheckBox = (CheckBox) view.findViewById(R.id.nyc_checkbox);
        // getSelectedFolders builds a new list on each call, so each toggle scans every item.
        if (nycCheckBox.isChecked() || getSelectedFolders().size() < 999) {
            nycCheckBox.setChecked(!nycCheckBox.isChecked());
            this.items.get(pos).selected = nycCheckBox.isChecked();
            toggled = true;
        }
        return toggled;
    }

    public boolean hasSelection() {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).selected) {
                return true;
            }
        }
        return false;
    }

    /**
     * The list is new but holds the same FolderItem objects, so changing one changes the adapter's
     * item.
     */
    public List<FolderItem> getSelectedFolders() {
        List<FolderItem> copies = new ArrayList<>();
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).selected) {
                copies.add(this.items.get(i).folder);
            }
        }
        return copies;
    }

    /**
     * Only the flags are reset; visible checkboxes keep their state until the rows are rebound.
     */
    public void clearSelection() {
        for (int i = 0; i < this.items.size(); i++) {
            this.items.get(i).selected = false;
        }
    }

    /**
     * Each bound row's position comes from its cover tag, which getView wrote as a decimal string.
     */
    public void reloadCovers() {
        for (View boundView : this.boundViews) {
            ViewHolder viewHolder = (ViewHolder) boundView.getTag();
            int pos = Integer.parseInt((String) viewHolder.coverView.getTag());
            // A remembered row whose position is now past the end gets its cover hidden and its
            // animation removed instead of a new load.
            if (this.items.size() <= pos) {
                viewHolder.coverFrame.setVisibility(View.GONE);
                viewHolder.coverView.clearAnimation();
                viewHolder.coverView.setAnimation(null);
            } else {
                FolderItem item = this.items.get(pos).folder;
                ThumbnailLoader.ThumbnailHolder thumbHolder = new ThumbnailLoader.ThumbnailHolder();
                viewHolder.coverView.setTag(String.valueOf(pos));
                thumbHolder.thumbnail = viewHolder.coverView;
                viewHolder.coverFrame.setTag(item.getName());
                thumbHolder.overlay = viewHolder.coverFrame;
                // Cancel, then submit, so only the newest cover load for a position stays in the
                // map.
                Future<?> loader = this.coverFutures.get(pos);
                if (loader != null) {
                    loader.cancel(true);
                }
                this.coverFutures.put(pos, this.coverExecutor.submit(new ThumbnailLoader(this.context, this.handler, thumbHolder, item)));
            }
        }
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public Object getItem(int i) {
        // Returns null past the end, which can happen while count is stale.
        if (this.items.isEmpty() || this.items.size() <= i) {
            return null;
        }
        return this.items.get(i).folder;
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it does not follow an item across setFolders.
        return (long) i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        View newView;
        ViewHolder viewHolder;
        // A position past items, possible while count is stale, gets an empty placeholder view.
        if (this.items.size() <= i) {
            newView = new View(this.context);
        } else {
            SelectableItem item = this.items.get(i);
            FolderItem folder = item.folder;
            // Separator rows are inflated on every call and never recycled. Their title is
            // stretched to the parent's height.
            if (folder.getKind() == 7) {
                newView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.separator_listitem, null);
                TextView titleView = (TextView) newView.findViewById(R.id.separator_title);
                titleView.getLayoutParams().height = parent.getHeight();
            } else {
                // Only views tagged with a ViewHolder are reused. Separator and placeholder views
                // have no such tag, so they trigger a fresh inflate.
                if (view != null && view.getTag() instanceof ViewHolder) {
                    viewHolder = (ViewHolder) view.getTag();
                    boolean found = false;
                    // A linear scan keeps each recycled row in boundViews only once.
                    for (View boundView : this.boundViews) {
                        if (boundView.equals(view)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        this.boundViews.add(view);
                    }
                } else {
                    LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    newView = inflater.inflate(R.layout.folder_listitem, null);
                    viewHolder = new ViewHolder();
                    viewHolder.checkBox = (CheckBox) newView.findViewById(R.id.nyc_checkbox);
                    viewHolder.statusIcon = (ImageView) newView.findViewById(R.id.status_icon);
                    viewHolder.loadingIcon = (ImageView) newView.findViewById(R.id.loading_icon);
                    viewHolder.typeIcon = (ImageView) newView.findViewById(R.id.type_icon);
                    viewHolder.badge = (ImageView) newView.findViewById(R.id.badge);
                    viewHolder.rowBackground = (ImageView) newView.findViewById(R.id.row_background);
                    viewHolder.coverView = (ImageView) newView.findViewById(R.id.folder_cover);
                    viewHolder.coverFrame = (FrameLayout) newView.findViewById(R.id.folder_frame);
                    viewHolder.titleView = (TextView) newView.findViewById(R.id.title_text_view);
                    viewHolder.subtitleView = (TextView) newView.findViewById(R.id.sub_title_text_view);
                    newView.setTag(viewHolder);
                    this.boundViews.add(newView);
                    view = newView;
                }
                viewHolder.checkBox.setChecked(item.selected);
                ImageView drawableView = viewHolder.rowBackground;
                // Even positions get the even row and checker drawables and odd positions get the
                // odd ones, e.g. position 4 is even and 5 is odd.
                if (i % 2 == 0) {
                    drawableView.setImageResource(R.drawable.row_even);
                    viewHolder.checkBox.setBackgroundResource(R.drawable.checker_even);
                } else {
                    drawableView.setImageResource(R.drawable.row_odd);
                    viewHolder.checkBox.setBackgroundResource(R.drawable.checker_odd);
                }
                ImageView thumbnailHolder = viewHolder.statusIcon;
                // Each reused view is re-tagged with its current position string, overwriting the
                // tag from its earlier row.
                thumbnailHolder.setTag(String.valueOf(i));
                ImageView anim = viewHolder.loadingIcon;
                ImageView typeIcon = viewHolder.typeIcon;
                typeIcon.setImageResource(R.drawable.filelist_root);
                viewHolder.coverView.setTag(String.valueOf(i));
                viewHolder.coverFrame.setTag(String.valueOf(-1));
                // An icon resource of 0 hides both the icon and the loading indicator.
                if (folder.getIconRes() != 0) {
                    Animation spinning = AnimationUtils.loadAnimation(this.context, R.anim.spinning);
                    thumbnailHolder.clearAnimation();
                    thumbnailHolder.setVisibility(View.VISIBLE);
                    thumbnailHolder.setImageResource(folder.getIconRes());
                    anim.clearAnimation();
                    anim.setVisibility(View.INVISIBLE);
                    switch (folder.getKind()) {
                        // For kind 3 image items the icon is hidden and the spinner is shown in
                        // its place. Other kind 3 items whose names pass the mp4/3gp check get the
                        // video file icon.
                        case 3:
                            if (folder.isImage()) {
                                thumbnailHolder.setImageDrawable(null);
                                thumbnailHolder.setVisibility(View.INVISIBLE);
                                anim.startAnimation(spinning);
                                anim.setVisibility(View.VISIBLE);
                                typeIcon.setImageResource(R.drawable.status_video);
                                break;
                            }
                            if (FileSystemUtil.isMp4Or3gpFileName(folder.getName())) {
                                thumbnailHolder.setImageResource(R.drawable.file_video);
                            }
                            break;
                        // Kind 5 items get the video icon only when they are not directories and
                        // their names pass the mp4/3gp check.
                        case 5:
                            if (!folder.isDirectory()) {
                                if (FileSystemUtil.isMp4Or3gpFileName(folder.getName())) {
                                    thumbnailHolder.setImageResource(R.drawable.file_video);
                                    break;
                                }
                            }
                            break;
                    }
                } else {
                    thumbnailHolder.setVisibility(View.INVISIBLE);
                    anim.setVisibility(View.INVISIBLE);
                }
                TextView titleView2 = viewHolder.titleView;
                titleView2.setTag(String.valueOf(i));
                String title = folder.getName();
                // Empty names are shown as the notitle string, and that same text is later set as
                // the cover frame's tag.
                if (title.isEmpty()) {
                    title = this.context.getString(R.string.notitle);
                }
                titleView2.setText(title);
                Future<?> loader = this.infoFutures.get(i);
                if (loader != null) {
                    loader.cancel(true);
                }
                FolderInfoTask.InfoHolder infoHolder = new FolderInfoTask.InfoHolder();
                infoHolder.row = titleView2;
                infoHolder.infoView = viewHolder.subtitleView;
                // Subtitle and badge are cleared first, so a recycled row does not show the
                // previous item's info before the new task posts.
                infoHolder.infoView.setText(null);
                infoHolder.badgeView = viewHolder.badge;
                infoHolder.badgeView.setVisibility(View.GONE);
                this.infoFutures.put(i, this.infoExecutor.submit(new FolderInfoTask(this.context, this.handler, infoHolder, folder)));
                // The thumbnail load uses the superclass executor and map, which setCurrentPage
                // here does not prune.
                loader = this.pendingLoads.get(i);
                if (loader != null) {
                    loader.cancel(true);
                }
                FolderThumbnailTask.ThumbHolder thumbHolder2 = new FolderThumbnailTask.ThumbHolder();
                thumbHolder2.image = thumbnailHolder;
                thumbHolder2.placeholder = anim;
                thumbHolder2.badge = typeIcon;
                this.pendingLoads.put(i, this.executor.submit(new FolderThumbnailTask(this.context, this.handler, thumbHolder2, folder, this.prefetchRange)));
                ThumbnailLoader.ThumbnailHolder thumbHolder = new ThumbnailLoader.ThumbnailHolder();
                ImageView coverView = viewHolder.coverView;
                coverView.setTag(String.valueOf(i));
                coverView.clearAnimation();
                coverView.setAnimation(null);
                // Cover and frame start hidden each bind, because the view may still show another
                // item's cover.
                coverView.setVisibility(View.GONE);
                thumbHolder.thumbnail = coverView;
                FrameLayout coverFrame = viewHolder.coverFrame;
                coverFrame.setTag(title);
                thumbHolder.overlay = coverFrame;
                coverFrame.setVisibility(View.GONE);
                loader = this.coverFutures.get(i);
                if (loader != null) {
                    loader.cancel(true);
                }
                this.coverFutures.put(i, this.coverExecutor.submit(new ThumbnailLoader(this.context, this.handler, thumbHolder, folder)));
                newView = view;
            }
        }
        return newView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Separators are never enabled. Otherwise enableAll enables every row; without it only
        // directories are enabled, so with enableAll false a file row is disabled.
        if (this.items.get(position).folder.getKind() == 7) {
            return false;
        }
        return this.enableAll ? true : this.items.get(position).folder.isDirectory();
    }

    @Override
    public void notifyDataSetChanged() {
        // count is synced before observers are told, so getCount already returns the new size when
        // the list re-queries.
        this.count = this.items.size();
        super.notifyDataSetChanged();
    }
}
