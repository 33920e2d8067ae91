/*
 * Extends FolderListAdapter2 with a checkbox per row. Each row's selected state is stored in the
 * entry's own enabled flag, so selection lives in the item list rather than in the views. The
 * constructor adopts the caller's list, sets count from it and clears every flag. toggleSelection
 * flips a checkbox and its flag, getView sets the checkbox back from the flag on every bind, and
 * getSelectedIds, getSelectedItems and hasSelection each scan the list. getView repeats the base
 * binding with selectable_folder_item rows and tracks them in this class's own rowViews, which the
 * overridden refreshAnimations walks.
 */
package com.ralverio.nasneaccess.folder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.EntryModels;
import com.ralverio.nasneaccess.common.MusicListPlayer;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * A folder list adapter that supports multi-selection with checkboxes.
 * Inherits background loading from FolderListAdapter2.
 */
public class SelectableFolderAdapter extends FolderListAdapter2 {
    // === FIELDS ===
    
    private List<View> rowViews = new ArrayList<>();

    // === CONSTRUCTOR ===
    
    public SelectableFolderAdapter(Context context, List<EntryModels.NamedEntry> items) {
        // The base constructor creates the Handler; the items reference is then stored directly,
        // not copied.
        super(context);
        this.items = items;
        // count is set by hand because no notifyDataSetChanged runs here, and getCount reads this
        // field.
        this.count = this.items.size();
        // Starts with every entry unselected, overwriting any enabled flags already set on the
        // caller's entries.
        clearSelection();
    }
    
    // === SELECTION ===
    
    public boolean toggleSelection(View view, int position) {
        boolean result = false;
        // Looks up the checkbox inside the clicked row, so view must be a row built by this
        // adapter's getView.
        CheckBox checkbox = (CheckBox) view.findViewById(R.id.check);
        
        // Unchecking is always allowed; checking is allowed only while fewer than 999 entries are
        // selected. Example: with 999 selected, clicking an unchecked row leaves it unchanged and
        // returns false, which the pages turn into the cannot-select dialog.
        if (checkbox.isChecked() || getSelectedIds().size() < 999) {
            checkbox.setChecked(!checkbox.isChecked());
            EntryModels.NamedEntry entry = this.items.get(position);
            // The flag mirrors the new checkbox state, so getView can restore it after recycling
            // and the scanning getters see it.
            entry.enabled = checkbox.isChecked();
            result = true;
        }
        
        return result;
    }
    
    @Override
    public void refreshAnimations() {
        long playingId = MusicListPlayer.getInstance().getCurrentContentId();
        
        // Walks this class's own rowViews and casts each tag to SelectableViewHolder, which the
        // base version cannot do for these rows.
        for (View row : this.rowViews) {
            SelectableViewHolder holder = (SelectableViewHolder) row.getTag();
            int position = Integer.parseInt((String) holder.thumbnailView.getTag());
            updateRowAnimation(playingId, position, holder.overlayLayout, holder.animatedIcon);
        }
    }
    
    /**
     * Stops at the first enabled entry; an empty list gives false.
     */
    public boolean hasSelection() {
        boolean hasSelection = false;
        
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).enabled) {
                hasSelection = true;
                break;
            }
        }
        
        return hasSelection;
    }
    
    /**
     * Collects keys in list order, one per selected entry.
     */
    public List<Integer> getSelectedIds() {
        List<Integer> ids = new ArrayList<>();
        
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).enabled) {
                ids.add(this.items.get(i).key);
            }
        }
        
        return ids;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        SelectableViewHolder holder;
        
        if (this.items.size() <= position) {
            rowView = new View(this.context);
        } else {
            // Reuse or inflate row view
            if (convertView != null && convertView.getTag() instanceof SelectableViewHolder) {
                // Only rows tagged with a SelectableViewHolder are recycled, so a base-class row
                // or a blank placeholder is never reused here.
                rowView = convertView;
                holder = (SelectableViewHolder) rowView.getTag();
                
                // Ensure row is tracked
                boolean found = false;
                for (View v : this.rowViews) {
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
                // Inflates the checkbox layout; the holder keeps the checkbox so its state can be
                // reset on each bind.
                rowView = inflater.inflate(R.layout.selectable_folder_item, null);
                
                // Build holder
                holder = new SelectableViewHolder();
                holder.selectBox = (CheckBox) rowView.findViewById(R.id.check);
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
            
            // Get entry and update views
            EntryModels.BaseEntry entry = this.items.get(position);
            
            CheckBox selectBox = holder.selectBox;
            // Resets the checkbox from the entry's flag on every bind, so a recycled row never
            // carries over another entry's check.
            selectBox.setChecked(entry.enabled);
            
            TextView titleView = holder.titleView;
            TextView subtitleView = holder.subtitleView;
            ImageView badgeIcon = holder.badgeIcon;
            ImageView thumbnailView = holder.thumbnailView;
            ImageView playIcon = holder.playIcon;
            ImageView typeIcon = holder.typeIcon;
            
            if (position % 2 == 0) {
                badgeIcon.setImageResource(R.drawable.folder_row_even);
                // Parity picks matching backgrounds for both the badge and the checkbox; e.g. row
                // 3 gets the odd pair.
                selectBox.setBackgroundResource(R.drawable.folder_row_even_disabled);
            } else {
                badgeIcon.setImageResource(R.drawable.folder_row_odd);
                selectBox.setBackgroundResource(R.drawable.folder_row_odd_disabled);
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
            
            // Availability is checked after the now-playing overlay here, the reverse of the base
            // order; the two steps touch different views, so the order does not change the result.
            boolean available = (RemoteDeviceCache.getInstance().getStatusCode(
                entry.label) != 0);
            
            if (available) {
                titleView.setEnabled(true);
                subtitleView.setEnabled(true);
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
            
            // Submit background load task
            Future<?> existingTask = this.pendingLoads.get(position);
            // Cancels the earlier load for this position, so at most one task per position stays
            // queued.
            if (existingTask != null) {
                existingTask.cancel(true);
            }
            
            ThumbnailLoadTask.ViewHolder viewHolder = new ThumbnailLoadTask.ViewHolder();
            
            titleView.setText((CharSequence)null);
            viewHolder.titleView = titleView;
            
            subtitleView.setText((CharSequence)null);
            viewHolder.subtitleView = subtitleView;
            
            // The string position tag that refreshAnimations reads back.
            thumbnailView.setTag(String.valueOf(position));
            viewHolder.thumbnailView = thumbnailView;
            
            viewHolder.loadingView = playIcon;
            viewHolder.placeholderView = typeIcon;
            
            ImageView recordIcon = holder.recordIcon;
            recordIcon.setVisibility(View.GONE);
            viewHolder.newBadge = recordIcon;
            
            // Uses the base class's executor and handler.
            Future<?> loadTask = this.executor.submit(
                new ThumbnailLoadTask(this.context, this.handler, viewHolder, entry.key, available));
            this.pendingLoads.put(position, loadTask);
        }
        
        return rowView;
    }
    
    // === ADAPTER OVERRIDES ===
    
    @Override
    public boolean isEnabled(int position) {
        // All rows stay enabled so clicks reach toggleSelection, including rows whose device is
        // unavailable.
        return true;
    }
    
    public List<EntryModels.NamedEntry> getSelectedItems() {
        // Uses a raw list type. The entries added are the NamedEntry objects from items
        // themselves, so callers get the same instances whose enabled flag is set.
        List selected = new ArrayList<>();
        
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).enabled) {
                selected.add(this.items.get(i));
            }
        }
        
        return selected;
    }

    public void clearSelection() {
        for (int i = 0; i < this.items.size(); i++) {
            // Clears the flags only; the checkboxes follow only after a redraw, which the pages
            // trigger with notifyDataSetChanged.
            this.items.get(i).enabled = false;
        }
    }
    
    // === INNER CLASS ===
    
    private class SelectableViewHolder {
        public FrameLayout overlayLayout;
        /**
         * Set from entry.enabled on each bind.
         */
        public CheckBox selectBox;
        public ImageView animatedIcon;
        public ImageView thumbnailView;
        public ImageView badgeIcon;
        public ImageView recordIcon;
        public ImageView typeIcon;
        public ImageView playIcon;
        public TextView titleView;
        public TextView subtitleView;
    }
}
