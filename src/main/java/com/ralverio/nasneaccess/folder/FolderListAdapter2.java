/*
 * Binds a list of NamedEntry rows to folder_list_item views and, for each bound row, submits a
 * ThumbnailLoadTask to the inherited executor. The task's Future is kept in pendingLoads under the
 * row position. getCount reads a cached count that notifyDataSetChanged refreshes, which is why
 * setItems and clearItems go through it. Every bound row view is kept in rowViews, with its
 * position stored as a string tag on the thumbnail, so refreshAnimations can redraw the
 * now-playing overlay from MusicListPlayer without a full rebind. clearItems stops pending loads
 * but keeps the executor; cancelAll also shuts the executor down.
 */
package com.ralverio.nasneaccess.folder;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.EntryModels;
import com.ralverio.nasneaccess.common.MusicListPlayer;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.image.ImageLoader;
import com.ralverio.nasneaccess.common.ui.PagedAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * An adapter for folder listings that loads row contents in the background.
 */
public class FolderListAdapter2 extends PagedAdapter {
    // === FIELDS ===
    
    protected int count = 0;
    /**
     * The rows to show. This may be the caller's own list, since setItems stores the reference
     * rather than a copy.
     */
    protected List<EntryModels.NamedEntry> items = new ArrayList<>();
    /**
     * Each row view that has been bound with data, held once, for refreshAnimations. It is
     * private, so a subclass must keep its own list.
     */
    private List<View> rowViews = new ArrayList<>();

    // === CONSTRUCTOR ===
    
    public FolderListAdapter2(Context context) {
        this.context = context;
        // The no-argument Handler uses the constructing thread's Looper; it is handed to every
        // ThumbnailLoadTask.
        this.handler = new Handler();
    }
    
    // === LIFECYCLE ===
    
    public void cancelAll() {
        this.signalPending = true;
        
        for (int i = 0; i < this.pendingLoads.size(); i++) {
            Future<?> task = this.pendingLoads.valueAt(i);
            // cancel(true) also interrupts a task that is already running, not only queued ones.
            task.cancel(true);
        }
        
        this.pendingLoads.clear();
        // After shutdown the executor accepts no new tasks, so this ends background loading for
        // this adapter. SearchPage calls it in onExit just before detaching.
        this.executor.shutdown();
        this.rowViews.clear();
    }
    
    // === HELPER FOR ANIMATION ===
    
    protected void updateRowAnimation(long playingContentId, int position, FrameLayout overlay, ImageView icon) {
        // A position past the end hides the overlay and stops the icon. Example: a tracked row
        // tagged 5 after items shrank to 3 entries.
        if (this.items.size() <= position) {
            overlay.setVisibility(View.GONE);
            icon.clearAnimation();
            icon.setAnimation(null);
        } else {
            EntryModels.BaseEntry entry = this.items.get(position);
            
            // The row holds the playing content; the overlay shows, and the animated icon runs
            // only while the player reports state 1 and playing.
            if (playingContentId == (long) entry.key) {
                overlay.setVisibility(View.VISIBLE);
                
                if (MusicListPlayer.getInstance().getPlayState() == 1 && MusicListPlayer.getInstance().isPlaying()) {
                    icon.setVisibility(View.VISIBLE);
                    
                    // Starts the fade only when none is attached, so repeated refreshes do not
                    // restart a loop that is already running; getView, by contrast, restarts it on
                    // every bind.
                    if (icon.getAnimation() == null) {
                        Animation fadeAnim = AnimationUtils.loadAnimation(context, R.anim.playing_icon_fade_loop);
                        fadeAnim.setInterpolator(new LinearInterpolator());
                        icon.startAnimation(fadeAnim);
                    }
                } else {
                    icon.clearAnimation();
                    icon.setAnimation(null);
                    icon.setVisibility(View.GONE);
                }
            } else {
                overlay.setVisibility(View.GONE);
                icon.clearAnimation();
                icon.setAnimation(null);
            }
        }
    }
    
    // === PUBLIC API ===
    
    public void setItems(List<EntryModels.NamedEntry> items) {
        // Swaps the reference, then notifyDataSetChanged updates count so getCount matches the new
        // size.
        this.items = items;
        notifyDataSetChanged();
    }
    
    public boolean isItemAvailable(int position) {
        boolean available = false;
        
        // getClass() equality excludes subclasses of NamedEntry, so only plain NamedEntry rows can
        // report available; any other class reports false.
        if (this.items.get(position).getClass() == EntryModels.NamedEntry.class) {
            EntryModels.NamedEntry entry = this.items.get(position);
            // Available means the device cache returns a non-zero status for the entry's label,
            // the same test getView uses.
            available = (RemoteDeviceCache.getInstance().getStatusCode(entry.label) != 0);
        }
        
        return available;
    }
    
    public void clearItems() {
        // Unlike cancelAll, this keeps the executor running, so later getView calls can still
        // submit loads.
        for (int i = 0; i < this.pendingLoads.size(); i++) {
            Future<?> task = this.pendingLoads.valueAt(i);
            task.cancel(true);
        }
        
        this.pendingLoads.clear();
        ImageLoader.getInstance().cancelAll();
        // Clears the list in place, so a list handed in from outside is emptied for its owner too.
        // notifyDataSetChanged then drops count to 0.
        this.items.clear();
        notifyDataSetChanged();
    }
    
    public List<EntryModels.NamedEntry> getItems() {
        return this.items;
    }
    
    public void refreshAnimations() {
        long playingId = MusicListPlayer.getInstance().getCurrentContentId();
        
        // Every tracked row has passed through getView's data branch, which sets the thumbnail
        // tag. Parsing the tag back gives the position last bound, e.g. "7" gives 7.
        for (View row : this.rowViews) {
            ItemViewHolder holder = (ItemViewHolder) row.getTag();
            int position = Integer.parseInt((String) holder.thumbnailView.getTag());
            updateRowAnimation(playingId, position, holder.overlayLayout, holder.animatedIcon);
        }
    }
    
    // === ADAPTER OVERRIDES ===
    
    @Override
    public int getCount() {
        // Returns the cached size, not items.size(). If a shared list changes before the next
        // notify, the two differ, which is why getItem, getItemId and getView guard against
        // positions past the end.
        return this.count;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for positions beyond the list.
        return !this.items.isEmpty() && this.items.size() > position
            ? this.items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Uses the entry key as the id, falling back to the position itself when out of range.
        return !this.items.isEmpty() && this.items.size() > position
            ? (long) this.items.get(position).key : (long) position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        ItemViewHolder holder;
        
        // Out-of-range positions get an empty placeholder view that is neither tracked nor given a
        // load task.
        if (this.items.size() <= position) {
            rowView = new View(this.context);
        } else {
            // Reuse or inflate row view
            if (convertView != null && convertView.getTag() instanceof ItemViewHolder) {
                rowView = convertView;
                holder = (ItemViewHolder) rowView.getTag();
                
                // Ensure row is tracked
                boolean found = false;
                for (View v : this.rowViews) {
                    // View equality here is identity, so this is a membership check that keeps
                    // each row once in rowViews.
                    if (v.equals(rowView)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    this.rowViews.add(rowView);
                }
            } else {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.folder_list_item, null);
                
                // Build holder
                holder = new ItemViewHolder();
                holder.thumbnailView = (ImageView) rowView.findViewById(R.id.icon);
                holder.playIcon = (ImageView) rowView.findViewById(R.id.placeholder);
                holder.typeIcon = (ImageView) rowView.findViewById(R.id.devicetype);
                holder.recordIcon = (ImageView) rowView.findViewById(R.id.recordicon);
                holder.badgeIcon = (ImageView) rowView.findViewById(R.id.badge);
                holder.animatedIcon = (ImageView) rowView.findViewById(R.id.loading_icon);
                holder.overlayLayout = (FrameLayout) rowView.findViewById(R.id.focus_layout);
                holder.titleView = (TextView) rowView.findViewById(R.id.title);
                holder.subtitleView = (TextView) rowView.findViewById(R.id.subtitle);
                
                rowView.setTag(holder);
                this.rowViews.add(rowView);
            }
            
            // Update views
            TextView titleView = holder.titleView;
            TextView subtitleView = holder.subtitleView;
            ImageView badgeIcon = holder.badgeIcon;
            
            // Stripes rows by parity: position 4 gets the even background, position 5 the odd one.
            if (position % 2 == 0) {
                badgeIcon.setImageResource(R.drawable.folder_row_even);
            } else {
                badgeIcon.setImageResource(R.drawable.folder_row_odd);
            }
            
            ImageView thumbnailView = holder.thumbnailView;
            ImageView playIcon = holder.playIcon;
            ImageView typeIcon = holder.typeIcon;
            EntryModels.BaseEntry entry = this.items.get(position);
            
            // A status code of 0 from the device cache marks the row as unavailable; any other
            // code counts as available.
            boolean available = (RemoteDeviceCache.getInstance().getStatusCode(entry.label) != 0);
            
            if (available) {
                titleView.setEnabled(true);
                subtitleView.setEnabled(true);
                // An available row starts with its thumbnail blank and hidden and the placeholder
                // pulsing.
                thumbnailView.setImageDrawable(null);
                thumbnailView.clearAnimation();
                thumbnailView.setVisibility(View.INVISIBLE);
                
                Animation playAnim = AnimationUtils.loadAnimation(this.context, 
                    R.anim.thumbnail_placeholder_pulse);
                playIcon.startAnimation(playAnim);
                playIcon.setVisibility(View.VISIBLE);
                typeIcon.setImageResource(R.drawable.badge_available);
            } else {
                titleView.setEnabled(false);
                subtitleView.setEnabled(false);
                thumbnailView.clearAnimation();
                thumbnailView.setImageResource(R.drawable.thumb_unavailable);
                playIcon.clearAnimation();
                playIcon.setVisibility(View.INVISIBLE);
                typeIcon.setImageResource(R.drawable.badge_unavailable);
            }
            
            // Animation
            if (MusicListPlayer.getInstance().getCurrentContentId() == (long) entry.key) {
                holder.overlayLayout.setVisibility(View.VISIBLE);
                
                if (MusicListPlayer.getInstance().getPlayState() == 1 && 
                    MusicListPlayer.getInstance().isPlaying()) {
                    Animation fadeAnim = AnimationUtils.loadAnimation(this.context, 
                        R.anim.playing_icon_fade_loop);
                    fadeAnim.setInterpolator(new LinearInterpolator());
                    holder.animatedIcon.startAnimation(fadeAnim);
                    holder.animatedIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.animatedIcon.clearAnimation();
                    holder.animatedIcon.setAnimation(null);
                    holder.animatedIcon.setVisibility(View.GONE);
                }
            } else {
                holder.overlayLayout.setVisibility(View.GONE);
                holder.animatedIcon.clearAnimation();
                holder.animatedIcon.setAnimation(null);
            }
            
            // Submit background load task
            Future<?> existingTask = this.pendingLoads.get(position);
            // Keeps one load per position: a task still pending for this position is cancelled
            // before a new one is queued.
            if (existingTask != null) {
                existingTask.cancel(true);
            }
            
            ThumbnailLoadTask.ViewHolder viewHolder = new ThumbnailLoadTask.ViewHolder();
            
            // The text is cleared so a recycled row shows nothing of its previous entry. The views
            // then go to ThumbnailLoadTask with the entry key and its availability.
            titleView.setText((CharSequence)null);
            viewHolder.titleView = titleView;
            
            subtitleView.setText((CharSequence)null);
            viewHolder.subtitleView = subtitleView;
            
            // refreshAnimations reads this tag back to match the row to an entry.
            thumbnailView.setTag(String.valueOf(position));
            viewHolder.thumbnailView = thumbnailView;
            
            viewHolder.loadingView = playIcon;
            viewHolder.placeholderView = typeIcon;
            
            ImageView recordIcon = holder.recordIcon;
            recordIcon.setVisibility(View.GONE);
            viewHolder.newBadge = recordIcon;
            
            Future<?> loadTask = this.executor.submit(
                new ThumbnailLoadTask(this.context, this.handler, viewHolder, entry.key, available));
            // Overwrites this position's slot with the new Future.
            this.pendingLoads.put(position, loadTask);
        }
        
        return rowView;
    }
    
    @Override
    public boolean isEnabled(int position) {
        // Every row, including unavailable ones, stays clickable.
        return true;
    }
    
    @Override
    public void notifyDataSetChanged() {
        // Syncs the cached count before the list is told to re-query, so getCount never reports
        // the size from before the change.
        this.count = this.items.size();
        super.notifyDataSetChanged();
    }
    
    // === INNER CLASS ===
    
    private class ItemViewHolder {
        public FrameLayout overlayLayout;
        public ImageView animatedIcon;
        public ImageView badgeIcon;
        public ImageView recordIcon;
        public ImageView thumbnailView;
        public ImageView typeIcon;
        public ImageView playIcon;
        public TextView subtitleView;
        public TextView titleView;
    }
}
