/*
 * Binds a list of TV items to list rows of three kinds: a loading placeholder for plain Object
 * entries, a section header for ListHeader entries and a full content row for TvItem entries.
 * getView builds every row as one FrameLayout that holds all three layouts and switches between
 * them by visibility. It caches the looked-up views in a ViewHolder tag and, for content rows,
 * submits a ThumbnailLoadTask to the inherited executor, keeping its Future in pendingLoads by
 * position. Checkbox state comes from the inherited selection and attached flag, and while
 * attached, isEnabled turns remote items off. hasItemAt and the row text's enabled state both
 * depend on RemoteDeviceCache's status code for the item's channel.
 */
package com.ralverio.nasneaccess.tv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ui.UiUtility;

import java.util.concurrent.Future;

public class ContentListAdapter extends TvListAdapter {

    /**
     * Holds the views looked up once when a row is inflated, stored as the row's tag so recycled
     * rows are rebound without repeated findViewById calls.
     */
    private class ViewHolder {
        public CheckBox checkBox;
        public ImageView thumbnail;
        public TextView titleView;
        public TextView detailView;
        public ImageView iconView;
        public ImageView rowBackground;
        public ImageView loadingIcon;
        public ImageView statusIcon;
        public ImageView flagIcon;
        public ImageView badgeIcon;
        public ImageView dividerView;
        public ImageView disabledOverlay;
        public TextView headerText;
    }

    public ContentListAdapter(Context context) {
        super(context);
    }

    @Override
    public void onItemSelected(View view, int position) {
        // Assumes the view was bound as a content row, and copies this position's selection state
        // onto the row's checkbox.
        CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
        cb.setChecked(this.selection.get(position));
    }

    @Override
    public boolean hasItemAt(int position) {
        // True only when position is inside items, the entry there is a TvItem and
        // RemoteDeviceCache reports a non-zero status code for its channel; headers, loading
        // placeholders and out-of-range positions give false.
        boolean hasItem = false;
        if (this.items.size() > position) {
            if ((this.items.get(position) instanceof TvItem)) {
                TvItem item = (TvItem) this.items.get(position);
                hasItem = RemoteDeviceCache.getInstance().getStatusCode(item.getChannelId()) != 0;
            }
        }
        return hasItem;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for out-of-range positions, loading placeholders and headers, so callers
        // only ever get TvItem entries.
        return (this.items.size() > position && !this.items.isEmpty() && (this.items.get(position) instanceof TvItem)) ?
                this.items.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View view = convertView;

        // Positions past the end of items get a bare, untagged View; because it has no tag, a
        // later reuse of it as convertView takes the inflate branch instead of being cast to a
        // ViewHolder.
        if (this.items.size() <= position) {
            view = new View(context);
        } else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A row is inflated when there is nothing to recycle or the recycled view has no
            // holder; all three layouts go into one FrameLayout so any row can later be shown as
            // any kind by visibility alone.
            if (view == null || view.getTag() == null) {
                FrameLayout layout = new FrameLayout(context);
                view = layout;
                inflater.inflate(R.layout.item_content, layout);
                inflater.inflate(R.layout.item_content_thumbnail, layout);
                inflater.inflate(R.layout.item_content_header, layout);

                holder = new ViewHolder();
                holder.checkBox        = (CheckBox) view.findViewById(R.id.checkbox);
                holder.thumbnail       = (ImageView) view.findViewById(R.id.thumbnail);
                holder.titleView       = (TextView) view.findViewById(R.id.title_textview);
                holder.detailView      = (TextView) view.findViewById(R.id.detail_textview);
                holder.iconView        = (ImageView) view.findViewById(R.id.contentImage_imageview);
                holder.rowBackground   = (ImageView) view.findViewById(R.id.row_bg);
                holder.loadingIcon     = (ImageView) view.findViewById(R.id.nasnePresenceImage_imageview);
                holder.statusIcon      = (ImageView) view.findViewById(R.id.statusImage_imageview);
                holder.flagIcon        = (ImageView) view.findViewById(R.id.transferImage_imageview);
                holder.badgeIcon       = (ImageView) view.findViewById(R.id.availableImage_imageview);
                holder.dividerView     = (ImageView) view.findViewById(R.id.divider_image_view);
                holder.disabledOverlay = (ImageView) view.findViewById(R.id.disabled_overlay);
                holder.headerText      = (TextView) view.findViewById(R.id.list_header_text_view);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Both tags are reset on every bind so a recycled row never keeps the values set for
            // the row it showed before.
            holder.iconView.setTag(String.valueOf(position));
            holder.loadingIcon.setTag(String.valueOf(-1));

            // Exact class checks pick the row kind: a bare Object entry shows the loading layout,
            // a ListHeader shows the header layout, and every other entry is cast to TvItem. A
            // loading row does not cancel any pending thumbnail task.
            if (this.items.get(position).getClass() == Object.class) {
                view.findViewById(R.id.content_item_layout).setVisibility(View.GONE);
                view.findViewById(R.id.loading_item_layout).setVisibility(View.VISIBLE);
                view.findViewById(R.id.header_item_layout).setVisibility(View.GONE);
            } else if (this.items.get(position).getClass() == TvListManager.ListHeader.class) {
                view.findViewById(R.id.content_item_layout).setVisibility(View.GONE);
                view.findViewById(R.id.loading_item_layout).setVisibility(View.GONE);
                view.findViewById(R.id.header_item_layout).setVisibility(View.VISIBLE);

                TvListManager.ListHeader header = (TvListManager.ListHeader) this.items.get(position);
                // A header now occupies this position, so any thumbnail load still queued for it
                // is cancelled.
                Future task = pendingLoads.get(position);
                if (task != null){
                    task.cancel(true);
                }
                holder.headerText.setText(header.subtitle);
            } else {
                view.findViewById(R.id.content_item_layout).setVisibility(View.VISIBLE);
                view.findViewById(R.id.loading_item_layout).setVisibility(View.GONE);
                view.findViewById(R.id.header_item_layout).setVisibility(View.GONE);
                TvItem item = (TvItem) this.items.get(position);

                CheckBox checkbox = holder.checkBox;
                ImageView back = holder.thumbnail;
                // In attached mode the checkbox and thumbnail frame are shown and the checkbox
                // mirrors the selection; otherwise both are removed from the layout.
                if (this.attached) {
                    checkbox.setVisibility(View.VISIBLE);
                    checkbox.setChecked(this.selection.get(position));
                    back.setVisibility(View.VISIBLE);
                } else {
                    checkbox.setVisibility(View.GONE);
                    back.setVisibility(View.GONE);
                }

                ImageView disabledOverlay = holder.disabledOverlay;
                if (isEnabled(position)) {
                    disabledOverlay.setVisibility(View.GONE);
                } else {
                    disabledOverlay.setVisibility(View.VISIBLE);
                }

                // Cancel previous task if not canceled
                Future task = pendingLoads.get(position);
                if (task != null){
                    task.cancel(true);
                }

                TextView titleView = holder.titleView;
                // Prefixes the title with the normalized channel number and two spaces.
                String subtitle = String.format(context.getString(R.string.tv_days), UiUtility.getNormalizedTime(item.getItem())) + "  ";
                // The prefix is R.string.tv_days formatted with the normalized value of getItem(),
                // followed by two spaces, so the title reads as prefix then title.
                titleView.setText(subtitle + item.getTitle(context));

                TextView detailView = holder.detailView;
                detailView.setText(item.getLabel(context));

                ImageView statusIcon = holder.statusIcon;
                // Quality only matters for remote items: 0 hides the icon, 1 shows the HD picture
                // and 2 the SD picture, while any other value is logged and leaves the icon as the
                // previous binding set it. Non-remote items show the on-air icon only when their
                // recording flag is set.
                int quality = item.getQuality();
                if (item.isRemote()) {
                    switch (quality) {
                        case 0:
                            statusIcon.setVisibility(View.GONE);
                            break;
                        case 1:
                            statusIcon.setVisibility(View.VISIBLE);
                            statusIcon.setImageResource(R.drawable.tv_ic_picture_hd);
                            break;
                        case 2:
                            statusIcon.setVisibility(View.VISIBLE);
                            statusIcon.setImageResource(R.drawable.tv_ic_picture_sd);
                            break;
                        default:
                            Logger.logVoid();
                            break;
                    }
                } else if (item.isRecordingFlag()){
                    statusIcon.setVisibility(View.VISIBLE);
                    statusIcon.setImageResource(R.drawable.tv_ic_on_air);
                } else {
                    statusIcon.setVisibility(View.GONE);
                }

                ImageView flagIcon = holder.flagIcon;
                if (item.isDownloadable()) {
                    flagIcon.setVisibility(View.VISIBLE);
                } else {
                    flagIcon.setVisibility(View.GONE);
                }

                ImageView badgeIcon = holder.badgeIcon;
                // The badge is hidden first so a recycled row drops its old badge; availability to
                // watch takes priority over the protected icon when both apply.
                badgeIcon.setVisibility(View.GONE);
                if (item.isAvailableToWatch()) {
                    badgeIcon.setImageResource(R.drawable.tv_ic_toytvvod_icon);
                    badgeIcon.setVisibility(View.VISIBLE);
                } else if (item.isProtectedFlag()) {
                    badgeIcon.setImageResource(R.drawable.tv_ic_protected);
                    badgeIcon.setVisibility(View.VISIBLE);
                }

                // The thumbnail, loading icon and title view reach the load task through this
                // holder; the thumbnail is cleared and its animation stopped first so the previous
                // row's image does not linger while loading.
                ThumbnailLoadTask.ThumbnailViewHolder tHolder = new ThumbnailLoadTask.ThumbnailViewHolder();

                ImageView thumbnail = holder.iconView;
                thumbnail.setImageDrawable(null);
                thumbnail.clearAnimation();
                tHolder.thumbnail = thumbnail;

                ImageView loadingIcon = holder.loadingIcon;
                tHolder.badge = loadingIcon;
                tHolder.titleView = titleView;

                // With a non-zero status code, text is enabled only when the item is neither
                // downloadable nor of quality 2, so a non-downloadable quality 1 item gets enabled
                // text, and the loading icon fades in. With a zero code the text is disabled and
                // the broken thumbnail is shown without the loading icon. The load task is
                // submitted in both cases.
                if (RemoteDeviceCache.getInstance().getStatusCode(item.getChannelId()) != 0) {
                    if (!item.isDownloadable() && item.getQuality() != 2) {
                        titleView.setEnabled(true);
                        detailView.setEnabled(true);
                    } else {
                        titleView.setEnabled(false);
                        detailView.setEnabled(false);
                    }
                    loadingIcon.setVisibility(View.VISIBLE);
                    loadingIcon.startAnimation(fadeAnimation);
                } else {
                    titleView.setEnabled(false);
                    detailView.setEnabled(false);
                    thumbnail.setImageResource(R.drawable.tv_cell_broken_thumbnail);
                    loadingIcon.clearAnimation();
                    loadingIcon.setVisibility(View.GONE);
                }

                ImageView divider = holder.dividerView;
                divider.setImageDrawable(null);

                ImageView bg = holder.rowBackground;
                // Rows alternate by position parity: position 4 gets tv_row_bg_0 with
                // tv_row_bg_divider, and position 5 gets tv_row_bg_1 with tv_row_bg_divider_0; the
                // checkbox background matches the row.
                if (position % 2 == 0) {
                    bg.setBackgroundResource(R.drawable.tv_row_bg_0);
                    checkbox.setBackgroundResource(R.drawable.tv_row_bg_0);
                    divider.setBackgroundResource(R.drawable.tv_row_bg_divider);
                } else {
                    bg.setBackgroundResource(R.drawable.tv_row_bg_1);
                    checkbox.setBackgroundResource(R.drawable.tv_row_bg_1);
                    divider.setBackgroundResource(R.drawable.tv_row_bg_divider_0);
                }

                // Start new thumbnail loading task
                task = executor.submit(new
                        ThumbnailLoadTask(context, this.handler, tHolder, item));
                // The Future is stored by position so the next bind of this position, as content
                // or as header, can cancel it.
                pendingLoads.put(position, task);

            }
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Starts from the inherited result and can only narrow it: while attached, a remote item
        // is disabled and a non-remote one stays enabled; when not attached the inherited result
        // is returned unchanged. The cast assumes a TvItem at any position the inherited check
        // enables.
        boolean status = super.isEnabled(position);

        if (attached && status) {
            if (!((TvItem) this.items.get(position)).isRemote()) {
                status = true;
            } else {
                status = false;
            }
        }

        return status;
    }
}
