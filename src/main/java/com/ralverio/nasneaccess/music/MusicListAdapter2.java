package com.ralverio.nasneaccess.music;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.content.ContentGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Album list adapter that runs three background loads for each row: badge, count details and
 * artwork. Each kind keeps its own Futures, keyed by list position, so a rebind or a page change
 * can cancel stale work.
 */
public class MusicListAdapter2 extends MusicBaseAdapter {
    // Future pool
    protected ExecutorService artExecutor = Executors.newSingleThreadExecutor();
    protected SparseArray<Future<?>> artFutures = new SparseArray<Future<?>>();
    protected ExecutorService detailExecutor = Executors.newSingleThreadExecutor();
    protected SparseArray<Future<?>> detailFutures = new SparseArray<Future<?>>();
    private List<View> boundViews = new ArrayList<View>();

    public MusicListAdapter2(Context context, int sort) {
        super(context, sort);
    }

    /**
     * Re-runs the artwork load for every view ever created, using the position stored in its
     * album-art tag.
     */
    @Override
    public void onUpdate() {
        for (View view : boundViews) {
            final ListViewHolder holder = (ListViewHolder) view.getTag();
            // The tag holds the position as a decimal string, as set in getView.
            bindAlbumArt(Integer.parseInt((String) holder.albumArt.getTag()), holder.albumArt,
                         holder.albumContainer);
        }
    }

    @Override
    public void setCurrentPage(int position, int pageSize) {
        // Pending work outside [position, position + pageSize) is cancelled only when the page
        // actually changes.
        if (currentPage != position) {
            cancelOutOfRange(artFutures, position, position + pageSize);
            cancelOutOfRange(detailFutures, position, position + pageSize);
        }
        super.setCurrentPage(position, pageSize);
    }

    /**
     * An index past the end of items hides the container. For a non-group item nothing happens,
     * and any earlier Future for that index is left running.
     */
    protected void bindAlbumArt(int tagNumber, ImageView artwork, FrameLayout container) {
        if (items.size() <= tagNumber) {
            container.setVisibility(View.GONE);
            artwork.clearAnimation();
            artwork.setAnimation(null);
        } else {
            if (items.get(tagNumber).getClass() == ContentGroup.class) {
                final ContentGroup content = (ContentGroup) items.get(tagNumber);
                // Track async tasks
                ArtworkLoadTask.ArtworkHolder holder = new ArtworkLoadTask.ArtworkHolder();
                // Add artwork image view to holder
                artwork.setTag(String.valueOf(tagNumber));
                holder.artwork = artwork;
                // Add container to holder
                container.setTag(content.getDisplayName(context));
                holder.container = container;
                // Check if future already exists for Image View
                Future<?> oldFuture = artFutures.get(tagNumber);
                if (oldFuture != null) {
                    // Cancel future exists
                    oldFuture.cancel(true);
                }
                // Create future for new async task
                Future<?> newFuture = artExecutor.submit(new ArtworkLoadTask(context, handler, holder, content));
                // Save tasks for quick cancelation during scroll
                artFutures.put(tagNumber, newFuture);
            }
        }
    }

    @Override
    public void bindView(View view, int position) {
        // Only group items are expected here; the result of the class check is logged, and the
        // cast that follows throws for any other type.
        if (items.size() > position) {
            Logger.logFlag(items.get(position).getClass() == ContentGroup.class);
            // Get content group
            ContentGroup group = (ContentGroup) items.get(position);
            // Get checkbox
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.list_checkbox);
            // Set checkbox state to value in adapter
            checkBox.setChecked(group.isFlagged());
        }
    }

    @Override
    public ContentGroup getItemAt(int position) {
        if (items.size() > position) {
            Logger.logFlag(items.get(position).getClass() == ContentGroup.class);
            return (ContentGroup) items.get(position);
        } else {
            return null;
        }
    }

    /**
     * After this, both executors refuse new submissions, so the adapter must not bind views again.
     */
    @Override
    public void release() {
        // Clear future objects
        for (int i = 0; i < artFutures.size(); i++) {
            // Cancel and destroy old future
            artFutures.valueAt(i).cancel(true);
        }
        // Destroy all futures
        artFutures.clear();
        // Shutdown executor
        artExecutor.shutdown();
        // Clear future objects
        for (int i = 0; i < detailFutures.size(); i++) {
            // Cancel and destroy old future
            detailFutures.valueAt(i).cancel(true);
        }
        // Destroy all futures
        detailFutures.clear();
        // Shutdown executor
        detailExecutor.shutdown();
        // Call base class release
        super.release();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Validate item count
        if (items.size() <= position) {
            // Return an empty view if out-of-bounds
            convertView = new View(context);
        } else {
            View view = convertView;
            // Check for existing view
            ListViewHolder holder = null;
            // A view without a tag is treated as new and inflated again, not reused.
            if (view != null && view.getTag() != null) {
                // Recycle view holder
                holder = (ListViewHolder) view.getTag();
            } else {
                // Create main layout
                FrameLayout frameLayout = new FrameLayout(context);
                view = frameLayout;
                // Create inflater
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflate internal views
                inflater.inflate(R.layout.music_group_item, frameLayout);
                inflater.inflate(R.layout.music_group_footer, frameLayout);
                inflater.inflate(R.layout.music_group_header, frameLayout);
                // Track views for later reuse
                holder = new ListViewHolder();
                holder.checkBox = (CheckBox) view.findViewById(R.id.list_checkbox);
                holder.thumbnail = (ImageView) view.findViewById(R.id.thumb_view);
                holder.titleView = (TextView) view.findViewById(R.id.text_title);
                holder.artistView = (TextView) view.findViewById(R.id.text_artist);
                holder.durationView = (TextView) view.findViewById(R.id.text_duration);
                holder.statusIcon = (ImageView) view.findViewById(R.id.status_icon);
                holder.iconView = (ImageView) view.findViewById(R.id.image_icon);
                holder.loadingIcon = (ImageView) view.findViewById(R.id.text_icon);
                holder.secondaryThumb = (ImageView) view.findViewById(R.id.thumb_icon);
                holder.backgroundView = (ImageView) view.findViewById(R.id.list_background);
                holder.subtitleView = (TextView) view.findViewById(R.id.subtitle_view);
                holder.albumArt = (ImageView) view.findViewById(R.id.thumb_art);
                holder.albumContainer = (FrameLayout) view.findViewById(R.id.album_container);
                // Add holder to view
                view.setTag(holder);
                // Track bound views for updating
                boundViews.add(view);
            }
            // Update thumbnail tags
            holder.artistView.setTag(String.valueOf(position));
            holder.durationView.setTag(String.valueOf(-1));
            holder.loadingIcon.setTag(String.valueOf(position));
            holder.statusIcon.setTag(String.valueOf(-1));
            holder.albumArt.setTag(String.valueOf(position));
            holder.albumContainer.setTag(String.valueOf(-1));
            // Check for empty item
            if (items.get(position).getClass() == Object.class) {
                // Hide text and list entry layouts
                view.findViewById(R.id.text_layout).setVisibility(View.GONE);
                view.findViewById(R.id.image_layout).setVisibility(View.VISIBLE);
                view.findViewById(R.id.view_layout).setVisibility(View.GONE);
            } else if (items.get(position).getClass() == MusicListManager.ListEntry.class) {
                view.findViewById(R.id.text_layout).setVisibility(View.GONE);
                view.findViewById(R.id.image_layout).setVisibility(View.GONE);
                view.findViewById(R.id.view_layout).setVisibility(View.VISIBLE);
                holder.subtitleView.setText(((MusicListManager.ListEntry) items.get(position)).subtitle);
            } else {
                view.findViewById(R.id.text_layout).setVisibility(View.VISIBLE);
                view.findViewById(R.id.image_layout).setVisibility(View.GONE);
                view.findViewById(R.id.view_layout).setVisibility(View.GONE);

                // Get content group
                ContentGroup group = (ContentGroup) items.get(position);
                // Update checkbox
                CheckBox checkBox = holder.checkBox;
                // Update image view
                ImageView thumb = holder.thumbnail;
                // Check for selection mode change
                if (attached) {
                    // Show checkbox
                    checkBox.setVisibility(View.VISIBLE);
                    // Set checkbox state to value in adapter
                    checkBox.setChecked(group.isFlagged());
                    // Show thumbnail
                    thumb.setVisibility(View.VISIBLE);
                } else {
                    // Hide checkbox
                    checkBox.setVisibility(View.GONE);
                    // Hide thumbnail
                    thumb.setVisibility(View.GONE);
                }
                holder.titleView.setText(group.getDisplayName(context));
                // Set alternate backgrounds
                ImageView background = holder.backgroundView;
                // Even and odd rows use alternating backgrounds, keyed by position and not by
                // item.
                if (position % 2 == 0) {
                    checkBox.setBackgroundResource(R.drawable.music_check_even);
                    background.setBackgroundResource(R.drawable.music_row_even);
                } else {
                    checkBox.setBackgroundResource(R.drawable.music_check_odd);
                    background.setBackgroundResource(R.drawable.music_row_odd);
                }
                //
                // Album art badge
                //
                // Check if future already exists
                Future<?> oldFuture = pendingLoads.get(position);
                if (oldFuture != null) {
                    // Future exists, cancel and destroy it
                    oldFuture.cancel(true);
                }
                // Set up new holder
                AlbumArtBadgeLoader.AlbumArtBadgeHolder badgeHolder = new AlbumArtBadgeLoader.AlbumArtBadgeHolder();
                // Add artwork image view to holder
                ImageView artworkView = holder.statusIcon;
                artworkView.clearAnimation();
                artworkView.setImageResource(R.drawable.badge_available);
                // The display name tag replaces the -1 set above and is what the badge loader
                // checks for staleness.
                artworkView.setTag(group.getDisplayName(context));
                badgeHolder.artworkView = artworkView;
                // Add badge image view to holder
                ImageView badgeView = holder.iconView;
                badgeView.setImageDrawable(null);
                badgeView.setVisibility(View.GONE);
                badgeHolder.badgeView = badgeView;
                // Add placeholder image view to holder
                ImageView placeholderView = holder.loadingIcon;
                badgeHolder.placeholderView = placeholderView;
                placeholderView.setVisibility(View.VISIBLE);
                placeholderView.startAnimation(animation);
                // Create new future
                Future<?> newFuture =
                        executor.submit(new AlbumArtBadgeLoader(context, handler, badgeHolder, group));
                // Save future for quick cancellation
                pendingLoads.put(position, newFuture);

                //
                // Title and duration ("details")
                //
                // Check if future already exists
                oldFuture = detailFutures.get(position);
                if (oldFuture != null) {
                    // Cancel future exists
                    oldFuture.cancel(true);
                }
                // Set up new detail holder
                MusicStatsUpdater.MusicStatsHolder detailHolder = new MusicStatsUpdater.MusicStatsHolder();
                // Add title text view to holder
                TextView textView = holder.artistView;
                // Text is cleared before submitting, so a recycled row never shows the previous
                // group's details while loading.
                textView.setText(null);
                detailHolder.titleText = textView;
                // Add duration text view to holder
                textView = holder.durationView;
                textView.setText(null);
                textView.setVisibility(View.GONE);
                detailHolder.countText = textView;
                // Add view for secondary thumbnail
                ImageView thumbView = holder.secondaryThumb;
                thumbView.setVisibility(View.GONE);
                detailHolder.badgeView = thumbView;
                // Create new future
                newFuture = detailExecutor.submit(new MusicStatsUpdater(context, handler, detailHolder, group));
                // Save future for quick cancellation
                detailFutures.put(position, newFuture);

                //
                // Artwork
                //
                // Check if future already exists for thumbnail
                oldFuture = artFutures.get(position);
                ArtworkLoadTask.ArtworkHolder artworkHolder = new ArtworkLoadTask.ArtworkHolder();
                // Add artwork image view to holder
                ImageView artView = holder.albumArt;
                artView.setTag(String.valueOf(position));
                artView.clearAnimation();
                artView.setAnimation(null);
                artView.setVisibility(View.GONE);
                artworkHolder.artwork = artView;
                // Add container to holder
                FrameLayout container = holder.albumContainer;
                // The container tag likewise becomes the display name, replacing the -1 set above.
                container.setTag(group.getDisplayName(context));
                artworkHolder.container = container;
                container.setVisibility(View.GONE);
                // The old Future is cancelled only after the views are reset and tagged, so a late
                // post from the old task fails its tag check.
                if (oldFuture != null) {
                    // Cancel future exists
                    oldFuture.cancel(true);
                }
                // Create new future
                newFuture = artExecutor.submit(new ArtworkLoadTask(context, handler, artworkHolder, group));
                // Save future for quick cancellation during scroll
                artFutures.put(position, newFuture);
            }
            return view;
        }
        return convertView;
    }

    private class ListViewHolder {
        public CheckBox checkBox;
        public ImageView thumbnail;
        public TextView titleView;
        public TextView artistView;
        public TextView durationView;
        public ImageView statusIcon;
        public ImageView iconView;
        public ImageView loadingIcon;
        public ImageView secondaryThumb;
        public ImageView backgroundView;
        public TextView subtitleView;
        public ImageView albumArt;
        public FrameLayout albumContainer;
    }
}
