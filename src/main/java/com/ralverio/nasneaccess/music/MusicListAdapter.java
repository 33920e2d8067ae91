/*
 * Adapts a mixed list of footer placeholders, group headers and tracks to rows, telling them apart
 * by the exact class of each item: plain Object for the footer, ListEntry for a header, BaseEntry
 * for a track. getView inflates all three layouts into one FrameLayout per row and shows the one
 * that fits. It then submits an ArtLoadTask or a TrackInfoLoader to the shared executor and keeps
 * the future in pendingLoads by position, so a rebind cancels the previous load. Row views carry
 * string tags holding a position or key; the loaders compare these before writing, and onUpdate
 * reads them to find each row's item. onUpdate walks every row created so far and refreshes the
 * now-playing indicator from the player's state.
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
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.EntryModels.BaseEntry;
import com.ralverio.nasneaccess.common.MusicListPlayer;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.content.ContentGroup;
import com.ralverio.nasneaccess.music.MusicListManager.ListEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class MusicListAdapter extends MusicBaseAdapter {
	
	/**
	 * Cached child views of a row, set as the row's tag so a reused row skips the findViewById
	 * calls; it spans the track, header and footer layouts at once.
	 */
	private class TrackViewHolder {
		public CheckBox checkBox;
		
		public ImageView thumbnail;
		public TextView idView;
		
		public TextView titleView;
		public TextView artistView;
		public TextView albumView;
		public TextView durationView;
		
		public ImageView badgeView;
		public ImageView badgeIconView;
		
		public ImageView artworkView;
		public ImageView playingIndicator;
		public FrameLayout playingContainer;
		
		public ImageView coverView;
		public ImageView headerIcon;
		public TextView headerTitle;
		public TextView headerSubtitle;
	}
	
	/**
	 * Search key passed to each ArtLoadTask for header counts.
	 */
	private String category;
	private ContentGroup server;
	/**
	 * Every row view this adapter has inflated; onUpdate walks this list, and rows are added once
	 * when created and never removed.
	 */
	private List<View> views = new ArrayList<View>();

	/**
	 * creates new instance
	 * @param context current application context
	 * @param mode group mode
	 * @param category search key passed on to header loads
	 * @param server content group used as filter for header loads
	 */
	public MusicListAdapter(Context context, int mode,
			String category, ContentGroup server) {
		super(context, mode);
		
		this.category = category;
		this.server = server;
	}
	
	@Override
	public void onUpdate() {
		// Each row's item key is compared with the player's current content ID to show or hide the
		// playing marker.
		long currentID = MusicListPlayer.getInstance().getCurrentContentId();
		// update list which is currently in use
		for (View tempView: views) {
			TrackViewHolder holder = (TrackViewHolder)tempView.getTag();
			// getView tags the title view of every row with its position as a decimal string.
			int idx = Integer.parseInt((String)holder.titleView.getTag());
			
			// A row whose position lies past the end of the list, for example after the list
			// shrank, has its playing marker hidden.
			if (items.size() <= idx) {
				holder.playingContainer.setVisibility(View.GONE);
				holder.playingIndicator.clearAnimation();
				holder.playingIndicator.setAnimation(null);
				
				continue;
			}
			
			// Exact class match: header rows, footer rows and any subclass of BaseEntry are left
			// unchanged.
			if (items.get(idx).getClass() == BaseEntry.class) {
				long itemID = ((BaseEntry)items.get(idx)).key;
				
				if (currentID == itemID) {
					holder.playingContainer.setVisibility(View.VISIBLE);
					
					// A play state of 1 together with isPlaying makes the indicator blink. Any
					// other state hides it while keeping the container visible on the current
					// track.
					if (MusicListPlayer.getInstance().getPlayState() == 1) {
						if (MusicListPlayer.getInstance().isPlaying()) {
							holder.playingIndicator.setVisibility(View.VISIBLE);
							
							// The blink starts only when none is attached yet, so repeated updates
							// do not restart it.
							if (holder.playingIndicator.getAnimation() == null) {
								Animation blinkAnim = AnimationUtils.loadAnimation(context, R.anim.blink);
								blinkAnim.setInterpolator(new LinearInterpolator());
								holder.playingIndicator.startAnimation(blinkAnim);
							}
						} else {
							holder.playingIndicator.clearAnimation();
							holder.playingIndicator.setAnimation(null);
							holder.playingIndicator.setVisibility(View.GONE);
						}
					} else {
						holder.playingIndicator.clearAnimation();
						holder.playingIndicator.setAnimation(null);
						holder.playingIndicator.setVisibility(View.GONE);
					}
				} else {
					holder.playingContainer.setVisibility(View.GONE);
					holder.playingIndicator.clearAnimation();
					holder.playingIndicator.setAnimation(null);
				}
			}
		}
	}
	
	/**
	 * binds given data to layout elements
	 * @param view view for binding
	 * @param pos position in adapter
	 */
	@Override
	public void bindView(final View view, final int pos) {
		// Positions past the end are ignored; any other position must hold a BaseEntry, or the
		// cast fails.
		if (items.size() > pos) {
			BaseEntry entry = (BaseEntry)items.get(pos);
			
			CheckBox checkBox = (CheckBox)view.findViewById(R.id.chkSelect);
			checkBox.setChecked(entry.enabled);
		}
	}

	/**
	 * checks whether a track exists at the position and its device is available
	 * @param pos required position
	 */
	@Override
	public boolean hasItem(final int pos) {
		boolean result = false;
		
		if (items.size() > pos) {
			// Headers and footers never count as items; a track counts only when its device,
			// looked up by the entry's label, has a nonzero status.
			if (items.get(pos).getClass() == BaseEntry.class) {
				BaseEntry entry = (BaseEntry)items.get(pos);
				int statusCode = RemoteDeviceCache.getInstance().getStatusCode(entry.label);
				
				result = (statusCode != 0);
			}
		}
		
		return result;
	}
	
	/**
	 * counts available tracks in adapter data
	 * @return count of available items in data
	 */
	@Override
	public int countTracks() {
		int result = 0;
		
		// Counts only exact BaseEntry items, so a list with a header, three tracks and a footer
		// gives 3.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getClass() == BaseEntry.class) {
				result++;
			}
		}
		
		return result;
	}

	/**
	 * returns ID for given position
	 * @param position position in list
	 * @return key or -1 as fallback
	 */
	@Override
	public long getItemId(final int position) {
		// Headers, footers and out-of-range positions all return -1.
		long result = -1;
		
		if (items.size() > position) {
			if (!items.isEmpty()) {
				if (items.get(position).getClass() == BaseEntry.class) {
					result = ((BaseEntry)items.get(position)).key;
				}
			}
		}
		
		return result;
	}

	/**
	 * generates a view for given position
	 * @param position 0-based position
	 * @param convertView old view
	 * @param parentView parent view for reference
	 */
	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parentView) {
		View result = convertView;
		
		// Positions past the end get a bare untagged View, which a later call will not reuse
		// because it has no tag.
		if (items.size() <= position) {
			return new View(context);
		}
		
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TrackViewHolder holder;
			
		// All three layouts go into one FrameLayout, so any row can be reused for a track, header
		// or footer by toggling visibility.
		if (result == null || result.getTag() == null) {
			result = new FrameLayout(context);
			layoutInflater.inflate(R.layout.music_track_layout, (FrameLayout)result);
			layoutInflater.inflate(R.layout.music_footer_layout, (FrameLayout)result);
			layoutInflater.inflate(R.layout.music_header_layout, (FrameLayout)result);
			
			holder = new TrackViewHolder();
			holder.checkBox = (CheckBox)result.findViewById(R.id.chkSelect);
			holder.thumbnail = (ImageView)result.findViewById(R.id.imgSelect);
			holder.idView = (TextView)result.findViewById(R.id.txtTrackId);
			holder.titleView = (TextView)result.findViewById(R.id.txtTrackTitle);
			holder.artistView = (TextView)result.findViewById(R.id.artist);
			holder.albumView = (TextView)result.findViewById(R.id.album);
			holder.durationView = (TextView)result.findViewById(R.id.duration);
			holder.badgeView = (ImageView)result.findViewById(R.id.badge);
			holder.badgeIconView = (ImageView)result.findViewById(R.id.icon);
			holder.artworkView = (ImageView)result.findViewById(R.id.artwork);
			holder.playingIndicator = (ImageView)result.findViewById(R.id.imgPlaying);
			holder.playingContainer = (FrameLayout)result.findViewById(R.id.layoutPlaying);
			holder.coverView = (ImageView)result.findViewById(R.id.cover);
			holder.headerIcon = (ImageView)result.findViewById(R.id.progress);
			holder.headerTitle = (TextView)result.findViewById(R.id.txtHeaderTitle);
			holder.headerSubtitle = (TextView)result.findViewById(R.id.txtHeaderSubtitle);
			
			result.setTag(holder);
			// Registered for onUpdate only when first created; reused rows are already in the
			// list.
			views.add(result);
		} else {
			holder = (TrackViewHolder)result.getTag();
		}
		
		// Retagging on every bind lets loads still running for this row's earlier position see a
		// changed tag and skip their writes; the header or track branch below then sets the tag it
		// needs.
		holder.titleView.setTag(String.valueOf(position));
		holder.idView.setTag(String.valueOf(-1));
		holder.coverView.setTag(String.valueOf(position));
		holder.headerSubtitle.setTag(String.valueOf(-1));
		
		if (items.get(position).getClass() == Object.class) {
			// footer
			result.findViewById(R.id.encoding).setVisibility(View.GONE);
			result.findViewById(R.id.footer).setVisibility(View.VISIBLE);
			result.findViewById(R.id.header).setVisibility(View.GONE);
		} else if (items.get(position).getClass() == ListEntry.class) {
			// header
			result.findViewById(R.id.encoding).setVisibility(View.GONE);
			result.findViewById(R.id.footer).setVisibility(View.GONE);
			result.findViewById(R.id.header).setVisibility(View.VISIBLE);

			ListEntry entry = (ListEntry)items.get(position);
			
			// clear old background load tasks
			Future<?> oldTask = pendingLoads.get(position);
			
			// Loads are keyed by position; cancel(true) interrupts a running load so it stops
			// writing into a row that now shows another entry.
			if (oldTask != null) {
				oldTask.cancel(true);
			}
			
			TextView titleView = holder.headerTitle;
			titleView.setText(entry.subtitle);
			
			ArtLoadTask.ThumbnailHolder tempHolder = new ArtLoadTask.ThumbnailHolder();
			
			TextView subtitleView = holder.headerSubtitle;
			// The subtitle tag becomes the group type, which ArtLoadTask captures as its text tag.
			subtitleView.setTag(String.valueOf(entry.groupType));
			subtitleView.setText(null);
			tempHolder.titleView = subtitleView;
			
			ImageView coverView = holder.coverView;
			coverView.setImageDrawable(null);
			coverView.clearAnimation();
			tempHolder.imageView = coverView;

			ImageView progressView = holder.headerIcon;
			tempHolder.progressView = progressView;
			
			titleView.setEnabled(true);
			subtitleView.setEnabled(true);
			// The spinning progress icon runs until ArtLoadTask hides it on the main thread.
			progressView.setVisibility(View.VISIBLE);
			progressView.startAnimation(animation);
			
			// The group type is passed as the value ArtLoadTask matches against the sync ID
			// column.
			Future<?> prod = executor.submit(new ArtLoadTask(context, handler, tempHolder, entry.groupType, category, server));
			pendingLoads.put(position, prod);
		} else {
			// normal track
			result.findViewById(R.id.encoding).setVisibility(View.VISIBLE);
			result.findViewById(R.id.footer).setVisibility(View.GONE);
			result.findViewById(R.id.header).setVisibility(View.GONE);
	
			BaseEntry entry = (BaseEntry)items.get(position);
			
			CheckBox checkBox = holder.checkBox;
			ImageView thumbView = holder.thumbnail;
			
			// The selection checkbox and thumb are shown only while the base class's attached flag
			// is set.
			if (attached) {
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setChecked(entry.enabled);
				thumbView.setVisibility(View.VISIBLE);
			} else {
				checkBox.setVisibility(View.GONE);
				thumbView.setVisibility(View.GONE);
			}
			
			// A fresh binding always starts the blink when this is the current track and the
			// player reports state 1 and is playing; otherwise the marker is hidden.
			if (MusicListPlayer.getInstance().getCurrentContentId() == entry.key) {
				FrameLayout currentLayout = holder.playingContainer;
				currentLayout.setVisibility(View.VISIBLE);
				
				if (MusicListPlayer.getInstance().getPlayState() == 1) {
					if (MusicListPlayer.getInstance().isPlaying()) {
						Animation blinkAnim = AnimationUtils.loadAnimation(context, R.anim.blink);
						blinkAnim.setInterpolator(new LinearInterpolator());
						holder.playingIndicator.startAnimation(blinkAnim);
						holder.playingIndicator.setVisibility(View.VISIBLE);
					} else {
						holder.playingIndicator.clearAnimation();
						holder.playingIndicator.setAnimation(null);
						holder.playingIndicator.setVisibility(View.GONE);
					}
				} else {
					holder.playingIndicator.clearAnimation();
					holder.playingIndicator.setAnimation(null);
					holder.playingIndicator.setVisibility(View.GONE);
				}
			} else {
				holder.playingContainer.setVisibility(View.GONE);
				holder.playingIndicator.clearAnimation();
				holder.playingIndicator.setAnimation(null);
			}
			
			// clear old background load tasks
			Future<?> oldTask = pendingLoads.get(position);
			
			// Same cancel-and-replace step as for headers, using the same position key.
			if (oldTask != null) {
				oldTask.cancel(true);
			}
			
			TrackInfoLoader.TrackInfoHolder tempHolder = new TrackInfoLoader.TrackInfoHolder();
			
			TextView titleView = holder.titleView;
			titleView.setText(null);
			tempHolder.subtitleText = titleView;
			
			TextView artistView = holder.artistView;
			artistView.setText(null);
			tempHolder.trailingText = artistView;
			
			TextView albumView = holder.albumView;
			albumView.setText(null);
			tempHolder.extraText = albumView;
			
			TextView durationView = holder.durationView;
			durationView.setText(null);
			tempHolder.detailText = durationView;
			
			TextView idView = holder.idView;
			// The ID view is tagged with the track key, replacing the -1 set above.
			idView.setTag(String.valueOf(entry.key));
			idView.setText(null);
			tempHolder.titleText = idView;
			
			boolean connected = false;
			// Availability is looked up by the entry's label, as in hasItem; a nonzero status
			// enables the text views and a zero status greys them out.
			int statusCode = RemoteDeviceCache.getInstance().getStatusCode(entry.label);
			
			if (statusCode != 0) {
				connected = true;
			}
			
			if (connected) {
				titleView.setEnabled(true);
				artistView.setEnabled(true);
				albumView.setEnabled(true);
				durationView.setEnabled(true);
				idView.setEnabled(true);
			} else {
				titleView.setEnabled(false);
				artistView.setEnabled(false);
				albumView.setEnabled(false);
				durationView.setEnabled(false);
				idView.setEnabled(false);
			}
			
			ImageView badge = holder.badgeView;
			// Badge and icon start hidden; the loader receives them through the holder.
			badge.setVisibility(View.GONE);
			tempHolder.badgeView = badge;
	
			ImageView icon = holder.badgeIconView;
			icon.setVisibility(View.GONE);
			tempHolder.iconView = icon;
			
			ImageView artwork = holder.artworkView;
			artwork.setImageDrawable(null);
			artwork.clearAnimation();
	
			// Alternating backgrounds: even positions, starting at 0, use the odd resources, and
			// odd positions use the even ones.
			if (position % 2 == 0) {
				checkBox.setBackgroundResource(R.drawable.bg_music_list_selector_odd);
				artwork.setBackgroundResource(R.drawable.bg_music_thumb_overlay_odd);
			} else {
				checkBox.setBackgroundResource(R.drawable.bg_music_list_selector_even);
				artwork.setBackgroundResource(R.drawable.bg_music_thumb_overlay_even);
			}
			
			// enqueue background load
			Future<?> currentLoad = executor.submit(new TrackInfoLoader(context, handler, tempHolder, entry.key, connected));
	
			// The loader gets the track key and the availability computed above, and its future
			// replaces the cancelled one under this position.
			pendingLoads.put(position, currentLoad);
		}
		
		return result;
	}
}
