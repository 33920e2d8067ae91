package com.ralverio.nasneaccess.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.content.ContentGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * The adapter class functioning as the data source for music list
 * <P>
 * This class will assemble item views of different kinds:
 * loading rows, header rows and content rows
 * </P>
 */
public class MusicListAdapter3 extends MusicListAdapter2 {
	/** This list saves all row views created by this adapter */
	private List<View> rows = new ArrayList<View>();
	
	/** View holder for a row */
	private class RowViewHolder {
		public CheckBox checkBox;
		public ImageView selectionIcon;
		public TextView nameText;
		public TextView durationText;
		public ImageView albumArt;
		public ImageView loadingSpinner;
		public ImageView badgeIcon;
		public ImageView rowBackground;
		public TextView headerText;
		public ImageView artwork;
		public FrameLayout artworkFrame;
	}

	/**
	 * Create adapter instance for given context and resource
	 * 
	 * @param context
	 *            The context for adapter, usually the Activity instance
	 * @param resource
	 *            The layout resource
	 */
	public MusicListAdapter3(Context context, int resource) {
		super(context, resource);
	}
	
	/**
	 * Re-binds the artwork of every created row
	 */
	@Override
	public void onUpdate() {
		// Traverse all rows and re-render album art on them
		for (View view : rows) {
			RowViewHolder holder = (RowViewHolder)view.getTag();
			// The artwork tag always holds a decimal position string set by getView, so parseInt
			// gives the row's current position; rows whose artwork tag was never set would throw
			// here.
			bindAlbumArt(Integer.parseInt((String)holder.artwork.getTag()), holder.artwork, holder.artworkFrame);
		}
	}

	/**
	 * Shows the selection state of the item at the given position on its row's check box
	 */
	@Override
	public void bindView(View view, int position) {
		if (items.size() > position) {
			((CheckBox)view.findViewById(R.id.check)).setChecked(((ContentGroup)items.get(position)).isFlagged());
		}
	}

	/**
	 * Adapter function which gets item view for given position
	 * 
	 * @param position the position of view in adapter
	 * @param convertView the recyclable view instance 
	 * @param parent the underline parent view
	 * @return the view instance
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Positions past the end of items get an empty placeholder view instead of a row, so no
		// index error is thrown.
		if (items.size() <= position) {
			convertView = new View(context);
		} else {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RowViewHolder holder;
			// A recycled view without a holder tag is rebuilt, since every view created below
			// carries a RowViewHolder tag.
			if (convertView == null || convertView.getTag() == null) {
				// Inflate new view
				FrameLayout layout = new FrameLayout(context);
				convertView = layout;
				layoutInflater.inflate(R.layout.music_list_item, layout);
				layoutInflater.inflate(R.layout.music_list_item_floater, layout);
				layoutInflater.inflate(R.layout.music_list_item_detail, layout);
				holder = new RowViewHolder();
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.check);
				holder.selectionIcon = (ImageView)convertView.findViewById(R.id.select_icon);
				holder.nameText = (TextView)convertView.findViewById(R.id.text);
				holder.durationText = (TextView)convertView.findViewById(R.id.duration);
				holder.albumArt = (ImageView)convertView.findViewById(R.id.albumArt);
				holder.loadingSpinner = (ImageView)convertView.findViewById(R.id.loadingSpinner);
				holder.badgeIcon = (ImageView)convertView.findViewById(R.id.badgeIcon);
				holder.rowBackground = (ImageView)convertView.findViewById(R.id.background);
				holder.headerText = (TextView)convertView.findViewById(R.id.header);
				holder.artwork = (ImageView)convertView.findViewById(R.id.artwork);
				holder.artworkFrame = (FrameLayout)convertView.findViewById(R.id.artworkContainer);
				convertView.setTag(holder);
				// Every inflated row is kept so onUpdate can re-bind artwork later; rows are only
				// ever added, never removed.
				rows.add(convertView);
			} else {
				holder = (RowViewHolder)convertView.getTag();
			}
			
			// Tag row views with the current position
			holder.durationText.setTag(String.valueOf(position));
			// Reset every tag before binding, so a task queued for this view's previous position
			// no longer matches and drops its result.
			holder.badgeIcon.setTag(String.valueOf(-1));
			holder.loadingSpinner.setTag(String.valueOf(position));
			holder.albumArt.setTag(String.valueOf(-1));
			holder.artwork.setTag(String.valueOf(position));
			holder.artworkFrame.setTag(String.valueOf(-1));
			
			// An item of exact class Object marks a loading row; subclasses fall through to the
			// content branch.
			if (items.get(position).getClass() == Object.class) {
				// Show loading row
				convertView.findViewById(R.id.item).setVisibility(View.GONE);
				convertView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.header_container).setVisibility(View.GONE);
			} else if (items.get(position).getClass() == MusicListManager.ListEntry.class) {
				// Show header row
				convertView.findViewById(R.id.item).setVisibility(View.GONE);
				convertView.findViewById(R.id.loading).setVisibility(View.GONE);
				convertView.findViewById(R.id.header_container).setVisibility(View.VISIBLE);
				holder.headerText.setText(((MusicListManager.ListEntry)items.get(position)).subtitle);
			} else {
				// Prepare item view element
				convertView.findViewById(R.id.item).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.loading).setVisibility(View.GONE);
				convertView.findViewById(R.id.header_container).setVisibility(View.GONE);				
				ContentGroup item = (ContentGroup)items.get(position);
				CheckBox checkBox = holder.checkBox;
				ImageView selectionIcon = holder.selectionIcon;
				// Update check box value according to selection status
				if (attached) {
					checkBox.setVisibility(View.VISIBLE);
					checkBox.setChecked(item.isFlagged());
					selectionIcon.setVisibility(View.VISIBLE);
				} else {
					checkBox.setVisibility(View.GONE);
					selectionIcon.setVisibility(View.GONE);
				}
				holder.nameText.setText(item.getDisplayName(context));
				// Update item view elements
				ImageView rowBackground = holder.rowBackground;
				// Even and odd rows alternate the check box and background drawables, e.g.
				// position 4 gets the white background and 5 the grey one.
				if (position % 2 == 0) {
					checkBox.setBackgroundResource(R.drawable.list_check_even);
					rowBackground.setBackgroundResource(R.drawable.white_187_background);
				} else {
					checkBox.setBackgroundResource(R.drawable.list_check_odd);
					rowBackground.setBackgroundResource(R.drawable.grey_187_background);
				}
				// Cancel album art task
				Future<?> future = pendingLoads.get(position);
				if (future != null) {
					future.cancel(true);
				}
				// Populate album art bitmap
				AlbumArtLoader.AlbumArtHolder albumArtHolder = new AlbumArtLoader.AlbumArtHolder();
				ImageView albumArt = holder.albumArt;
				albumArt.setImageDrawable(null);
				albumArt.clearAnimation();
				// The display name is the key the loader checks before writing its bitmap into
				// this view.
				albumArt.setTag(item.getDisplayName(context));
				albumArtHolder.artworkView = albumArt;
				ImageView loadingSpinner = holder.loadingSpinner;
				albumArtHolder.placeholderView = loadingSpinner;
				loadingSpinner.setVisibility(View.VISIBLE);
				loadingSpinner.startAnimation(animation);
				// Schedule album art task
				future = executor.submit(new AlbumArtLoader(context, handler, albumArtHolder, item));
				// Storing the future lets the next bind of this position cancel it.
				pendingLoads.put(position, future);
				// Cancel item detail task
				future = detailFutures.get(position);
				if (future != null) {
					future.cancel(true);
				}
				// Populate item detail string
				MusicCountUpdater.MusicCountHolder detailHolder = new MusicCountUpdater.MusicCountHolder();
				TextView titleText = holder.durationText;
				titleText.setTag(String.valueOf(position));
				titleText.setText(null);
				detailHolder.titleText = titleText;
				ImageView badgeView = holder.badgeIcon;
				badgeView.setVisibility(View.GONE);
				detailHolder.badgeView = badgeView;
				// Schedule item detail task
				future = detailExecutor.submit(new MusicCountUpdater(context, handler, detailHolder, item));
				detailFutures.put(position, future);
				// Cancel task updating artwork border
				future = artFutures.get(position);
				if (future != null) {
					future.cancel(true);
				}
				// Reset artwork border
				ArtworkLoadTask.ArtworkHolder artworkHolder = new ArtworkLoadTask.ArtworkHolder();
				ImageView view = holder.artwork;
				// ArtworkLoadTask reads this tag and the container tag in its constructor, so both
				// must be set before it is created below.
				view.setTag(String.valueOf(position));
				view.clearAnimation();
				view.setAnimation(null);
				view.setVisibility(View.GONE);
				artworkHolder.artwork = view;
				FrameLayout layout = holder.artworkFrame;
				layout.setTag(item.getDisplayName(context));
				artworkHolder.container = layout;
				// The border stays hidden until the task decides the item holds the current
				// content.
				layout.setVisibility(View.GONE);
				// Schedule task updating artwork border
				future = artExecutor.submit(new ArtworkLoadTask(context, handler, artworkHolder, item));
				artFutures.put(position, future);
			}
		}
		return convertView;
	}
}
