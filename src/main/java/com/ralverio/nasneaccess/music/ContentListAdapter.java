/*
 * Turns a list of mixed items into row views for a music content list. It picks one of three
 * layouts for each item by the item's exact runtime class: a loading row for plain Object items, a
 * group header for MusicListManager.ListEntry, and a track row for everything else, which is read
 * as EntryModels.BaseEntry. Header and track rows hand their views to a MusicDetailLoader or
 * MusicTrackLoader task that runs on the base class's executor. Each task's Future is kept in
 * pendingLoads under its position, so a later bind of that position cancels the earlier load.
 * Every frame built is also recorded in itemViews, which onUpdate walks to move the
 * playing-equalizer indicator without rebinding rows.
 */
package com.ralverio.nasneaccess.music;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.EntryModels;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.MusicListPlayer;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.content.ContentGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class ContentListAdapter extends MusicBaseAdapter {
    /**
     * This listener and dirPath are only forwarded to each MusicDetailLoader created for a header
     * row.
     */
    private ContentGroup listener;
    private String dirPath;
    /**
     * Every FrameLayout built by getView, in creation order. Entries are added here but never
     * removed, and onUpdate reads the ViewHolder tag of each one.
     */
    private List<View> itemViews;

    public ContentListAdapter(Context context, int mode, String dirPath, ContentGroup listener) {
        super(context, mode);
        itemViews = new ArrayList<View>();
        this.dirPath = dirPath;
        this.listener = listener;
    }

    @Override
    public void bindView(View view, int position) {
        if (items.size() > position) {
            EntryModels.BaseEntry rawItem = (EntryModels.BaseEntry) items.get(position);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.content_item_checked);
            checkBox.setChecked(rawItem.enabled);
        }
    }

    /**
     * Caches the child views, which are looked up once per frame; it is stored as the frame's tag,
     * and a frame without a tag is rebuilt. getView uses selectButton as the track artwork,
     * playIcon as the loading indicator, moreButton as the new badge, deleteButton as the status
     * icon and dragHandle as the secondary artwork.
     */
    private class ViewHolder {
        public CheckBox checkBox;
        public ImageView icon;
        public TextView title;
        public TextView artist;
        public TextView album;
        public TextView duration;
        public ImageView selectButton;
        public ImageView playIcon;
        public ImageView moreButton;
        public ImageView deleteButton;
        public ImageView dragHandle;
        public ImageView equalizer;
        public FrameLayout playingContainer;
        public TextView headerText;
        public RelativeLayout headerContainer;
        public ImageView typeIcon;
        public ImageView spinner;
        public TextView indexLabel;
    }

    @Override
    public boolean hasItem(int position) {
        boolean res = false;
        if (items.size() > position) {
            if (items.get(position).getClass() == EntryModels.BaseEntry.class) {
                EntryModels.BaseEntry rawItem = (EntryModels.BaseEntry) items.get(position);
                int status = RemoteDeviceCache.getInstance().getStatusCode(rawItem.label);
                res = (status != 0);
            }
        }
        return res;
    }

    @Override
    public int countTracks() {
        int res = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getClass() == EntryModels.BaseEntry.class) {
                res++;
            }
        }
        return res;
    }

    @Override
    public long getItemId(int position) {
        if (items.size() <= position) {
            return -1;
        }
        if (!items.isEmpty() && items.get(position).getClass() == EntryModels.BaseEntry.class) {
            return (((EntryModels.BaseEntry) items.get(position)).key);
        }
        return (-1);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // An out-of-range position gets a blank View with no tag, so if it comes back as a
        // recycled view the branch below builds a proper frame instead of reusing it.
        if (items.size() <= position) {
            return new View(context);
        }
        ContentListAdapter.ViewHolder viewHolder = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled view is accepted only if it carries a ViewHolder tag. Otherwise a new frame
        // stacks the track, loader and header layouts, and the visibility switches below show just
        // one of them.
        if (view == null || view.getTag() == null) {
            FrameLayout frame = new FrameLayout(context);
            view = frame;
            inflater.inflate(R.layout.content_item, frame);
            inflater.inflate(R.layout.music_detail_loader, frame);
            inflater.inflate(R.layout.content_header, frame);
            viewHolder = new ContentListAdapter.ViewHolder();
            viewHolder.checkBox = (CheckBox) view.findViewById(R.id.content_item_checked);
            viewHolder.icon = (ImageView) view.findViewById(R.id.content_item_icon);
            viewHolder.title = (TextView) view.findViewById(R.id.content_title);
            viewHolder.artist = (TextView) view.findViewById(R.id.content_artist_album);
            viewHolder.album = (TextView) view.findViewById(R.id.content_album);
            viewHolder.duration = (TextView) view.findViewById(R.id.content_duration);
            viewHolder.selectButton = (ImageView) view.findViewById(R.id.content_img_select);
            viewHolder.playIcon = (ImageView) view.findViewById(R.id.content_img_play);
            viewHolder.moreButton = (ImageView) view.findViewById(R.id.content_img_option);
            viewHolder.deleteButton = (ImageView) view.findViewById(R.id.content_img_delete);
            viewHolder.dragHandle = (ImageView) view.findViewById(R.id.content_drag_handle);
            viewHolder.equalizer = (ImageView) view.findViewById(R.id.content_img_equalizer);
            viewHolder.playingContainer = (FrameLayout) view.findViewById(R.id.content_equalizer_layout);
            viewHolder.headerText = (TextView) view.findViewById(R.id.content_header_title);
            viewHolder.headerContainer = (RelativeLayout) view.findViewById(R.id.content_header_container);
            viewHolder.typeIcon = (ImageView) view.findViewById(R.id.detail_item_icon);
            viewHolder.spinner = (ImageView) view.findViewById(R.id.detail_item_spinner);
            viewHolder.indexLabel = (TextView) view.findViewById(R.id.detail_item_index);
            view.setTag(viewHolder);
            itemViews.add(view);
        } else {
            viewHolder = (ContentListAdapter.ViewHolder) view.getTag();
        }
        // Tags are rewritten on every bind so a reused frame never keeps the previous row's
        // values. selectButton carries the position that onUpdate parses back, while title and
        // typeIcon fall back to "-1" until a track key or group type is set further down.
        viewHolder.selectButton.setTag(String.valueOf(position));
        viewHolder.title.setTag(String.valueOf(-1));
        viewHolder.indexLabel.setTag(String.valueOf(position));
        viewHolder.typeIcon.setTag(String.valueOf(-1));
        // Exact-class comparison: only an item that is a plain Object shows the loader layout
        // alone.
        if (items.get(position).getClass() == Object.class) {
            view.findViewById(R.id.content_container).setVisibility(View.GONE);
            view.findViewById(R.id.detail_layout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.content_header_layout).setVisibility(View.GONE);
        } else {
            if (items.get(position).getClass() == MusicListManager.ListEntry.class) {
                view.findViewById(R.id.content_container).setVisibility(View.GONE);
                view.findViewById(R.id.detail_layout).setVisibility(View.GONE);
                view.findViewById(R.id.content_header_layout).setVisibility(View.VISIBLE);
                MusicListManager.ListEntry item = (MusicListManager.ListEntry) items.get(position);
                // Any load still pending for this position is cancelled with interruption before a
                // new one may start; track rows do the same further down.
                Future<?> oldTask = (Future<?>) pendingLoads.get(position);
                if (oldTask != null) {
                    oldTask.cancel(true);
                }
                viewHolder.headerText.setText(item.subtitle);
                // Mode 0 hides the header container and starts no detail load, so no new Future is
                // stored for this position.
                if (mode == 0) {
                    viewHolder.headerContainer.setVisibility(View.GONE);
                } else {
                    viewHolder.headerContainer.setVisibility(View.VISIBLE);

                    // The detail loader gets the index label, type icon and spinner through this
                    // holder. Each one is cleared first so a reused frame shows nothing stale
                    // while the load runs.
                    MusicDetailLoader.DetailViewHolder detailHolder = new MusicDetailLoader.DetailViewHolder();

                    TextView indexLabel = viewHolder.indexLabel;
                    indexLabel.setText(null);
                    detailHolder.titleView = indexLabel;

                    ImageView typeIcon = viewHolder.typeIcon;
                    typeIcon.setImageDrawable(null);
                    typeIcon.clearAnimation();
                    typeIcon.setTag(String.valueOf(item.groupType));
                    detailHolder.thumbView = typeIcon;

                    ImageView spinner = viewHolder.spinner;
                    spinner.clearAnimation();
                    spinner.setVisibility(View.GONE);
                    detailHolder.loadingView = spinner;

                    // The mode picks the initial type icon. Mode 4 instead shows the spinner
                    // running the base class's animation, and any other mode leaves the icon
                    // empty.
                    switch (mode) {
                        case 2:
                            typeIcon.setImageResource(R.drawable.ic_af_album);
                            break;
                        case 5:
                            typeIcon.setImageResource(R.drawable.ic_af_artist);
                            break;
                        case 6:
                            typeIcon.setImageResource(R.drawable.ic_af_genre);
                            break;
                        case 3:
                            typeIcon.setImageResource(R.drawable.ic_af_year);
                            break;
                        case 7:
                            typeIcon.setImageResource(R.drawable.ic_af_play);
                            break;
                        case 4:
                            spinner.setVisibility(View.VISIBLE);
                            spinner.startAnimation(animation);
                            break;
                        default:
                            Logger.logVoid();
                            break;
                    }

                    MusicDetailLoader detailLoader = new MusicDetailLoader(context, handler, detailHolder, item.groupType, mode, this.dirPath, this.listener);
                    // The new Future replaces the cancelled one under the same position key.
                    Future<?> future = executor.submit(detailLoader);
                    pendingLoads.put(position, future);
                }
            } else {
                // Every class other than Object and ListEntry is cast here, so only BaseEntry
                // instances or subclasses may reach this branch.
                EntryModels.BaseEntry rawItem = (EntryModels.BaseEntry) items.get(position);
                view.findViewById(R.id.content_container).setVisibility(View.VISIBLE);
                view.findViewById(R.id.detail_layout).setVisibility(View.GONE);
                view.findViewById(R.id.content_header_layout).setVisibility(View.GONE);
                CheckBox checkBox = viewHolder.checkBox;
                ImageView icon = viewHolder.icon;
                // The base class's attached flag decides whether the check box and icon are shown
                // at all.
                if (attached) {
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setChecked(rawItem.enabled);
                    icon.setVisibility(View.VISIBLE);
                } else {
                    checkBox.setVisibility(View.GONE);
                    icon.setVisibility(View.GONE);
                }
                // The equalizer animates only when play state is 1 and isPlaying() is true; every
                // other state hides it.
                if (MusicListPlayer.getInstance().getCurrentContentId() == rawItem.key) {
                    viewHolder.playingContainer.setVisibility(View.VISIBLE);
                    if (MusicListPlayer.getInstance().getPlayState() == 1 && MusicListPlayer.getInstance().isPlaying()) {
                        // A fresh animation is started on every bind; onUpdate instead starts one
                        // only when none is attached.
                        Animation animation = AnimationUtils.loadAnimation(context,
                                R.anim.equalizer_gif);
                        animation.setInterpolator(new LinearInterpolator());
                        viewHolder.equalizer.startAnimation(animation);
                        viewHolder.equalizer.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.equalizer.clearAnimation();
                        viewHolder.equalizer.setAnimation(null);
                        viewHolder.equalizer.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.playingContainer.setVisibility(View.GONE);
                    viewHolder.equalizer.clearAnimation();
                    viewHolder.equalizer.setAnimation(null);
                }
                Future<?> oldTask = (Future<?>) pendingLoads.get(position);
                if (oldTask != null) {
                    oldTask.cancel(true);
                }
                // Collects the views that MusicTrackLoader fills in for this track.
                MusicTrackLoader.ViewHolder holder = new MusicTrackLoader.ViewHolder();

                TextView title = viewHolder.title;
                // The track key goes on the title tag; for example, key 42 gives "42".
                title.setTag(String.valueOf(rawItem.key));
                title.setText(null);
                holder.titleView = title;

                TextView subtitle = viewHolder.artist ;
                subtitle.setText(null);
                holder.subtitleView = subtitle;

                TextView detail = viewHolder.album;
                detail.setText(null);
                holder.detailView = detail;

                TextView extra = viewHolder.duration;
                extra.setText(null);
                holder.extraView = extra;

                ImageView artwork = viewHolder.selectButton;
                artwork.setImageDrawable(null);
                artwork.clearAnimation();
                holder.artwork = artwork;

                ImageView loadingIndicator = viewHolder.playIcon;
                holder.loadingIndicator = loadingIndicator;

                // A zero status code for the entry's label marks the track inactive: its text is
                // disabled, the disabled thumbnail is shown and the loading indicator is stopped
                // and hidden. Any other code enables the text and runs the indicator animation.
                int status = RemoteDeviceCache.getInstance().getStatusCode(rawItem.label);
                boolean isActive = (status != 0);

                if (isActive) {
                    title.setEnabled(true);
                    subtitle.setEnabled(true);
                    detail.setEnabled(true);
                    extra.setEnabled(true);
                    loadingIndicator.setVisibility(View.VISIBLE);
                    loadingIndicator.startAnimation(animation);
                } else {
                    title.setEnabled(false);
                    subtitle.setEnabled(false);
                    detail.setEnabled(false);
                    extra.setEnabled(false);
                    artwork.setImageResource(R.drawable.ic_thumb_nd_disable);
                    loadingIndicator.clearAnimation();
                    loadingIndicator.setVisibility(View.GONE);
                }

                ImageView newBadge = viewHolder.moreButton;
                // The badge and status icon start hidden on every bind.
                newBadge.setVisibility(View.GONE);
                holder.newBadge = newBadge;

                ImageView statusIcon = viewHolder.deleteButton;
                statusIcon.setVisibility(View.GONE);
                holder.statusIcon = statusIcon;

                ImageView secondaryArtwork = viewHolder.dragHandle;
                secondaryArtwork.setImageDrawable(null);
                secondaryArtwork.clearAnimation();
                // Backgrounds alternate by parity: positions 0, 2, 4 use the _on drawables and
                // positions 1, 3, 5 use the plain ones.
                if (position%2 == 0) {
                    checkBox.setBackgroundResource(R.drawable.bg_list_thumb_on);
                    secondaryArtwork.setBackgroundResource(R.drawable.bg_sv_thumb_on);
                }
                else {
                    checkBox.setBackgroundResource(R.drawable.bg_list_thumb);
                    secondaryArtwork.setBackgroundResource(R.drawable.bg_sv_thumb);
                }
                holder.secondaryArtwork = secondaryArtwork;

                // The loader is told whether the track is active along with its key.
                MusicTrackLoader loader = new MusicTrackLoader(context, handler, holder, rawItem.key, isActive);
                Future<?> future = executor.submit(loader);
                pendingLoads.put(position, future);
            }
        }

        return view;
    }

    @Override
    public void onUpdate() {
        long contentId = MusicListPlayer.getInstance().getCurrentContentId();
        for (View view : itemViews) {
            ContentListAdapter.ViewHolder viewHolder = (ContentListAdapter.ViewHolder)view.getTag();
            int position = Integer.parseInt((String) viewHolder.selectButton.getTag());
            // A frame whose stored position lies past the end of a list that has since shrunk has
            // its indicator cleared.
            if (items.size() <= position) {
                viewHolder.playingContainer.setVisibility(View.GONE);
                viewHolder.equalizer.clearAnimation();
                viewHolder.equalizer.setAnimation(null);
                continue;
            }
            // Only exact BaseEntry rows are touched; header and loading rows keep whatever state
            // they already have.
            if (items.get(position).getClass() == EntryModels.BaseEntry.class) {
                if (contentId == ((EntryModels.BaseEntry)items.get(position)).key) {
                    viewHolder.playingContainer.setVisibility(View.VISIBLE);
                    if (MusicListPlayer.getInstance().getPlayState() == 1 && MusicListPlayer.getInstance().isPlaying()) {
                        viewHolder.equalizer.setVisibility(View.VISIBLE);
                        // The animation starts only when none is attached, so repeated updates
                        // don't restart the equalizer.
                        if (viewHolder.equalizer.getAnimation() == null) {
                            Animation animation = AnimationUtils.loadAnimation(context, R.anim.equalizer_gif);
                            animation.setInterpolator(new LinearInterpolator());
                            viewHolder.equalizer.startAnimation(animation);
                        }
                    } else {
                        viewHolder.equalizer.clearAnimation();
                        viewHolder.equalizer.setAnimation(null);
                        viewHolder.equalizer.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.playingContainer.setVisibility(View.GONE);
                    viewHolder.equalizer.clearAnimation();
                    viewHolder.equalizer.setAnimation(null);
                }
            }
        }
    }
}
