/*
 * Builds the rows of the player's track list from a list of FileRecords. An up-arrow row goes
 * before the records when they don't start at the first content id, and a down-arrow row goes
 * after them when they don't end at the last one. Items hold either Integer drawable ids (arrow
 * rows) or FileRecords. getView shows the arrow layout or fills the track layout through a
 * TitleInfoLoader submitted to the inherited executor, tracked per position in pendingLoads. Every
 * row view it creates is kept in boundViews, so refreshCheckmarks can re-mark the playing track
 * without rebinding rows.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.MusicListPlayer;
import com.ralverio.nasneaccess.content.FileRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

public class RecordingListAdapter2 extends PagedAdapter {

	/**
	 * Mixed list: an Integer is an arrow row's drawable id, and a FileRecord is a track row.
	 */
	private ArrayList<Object> items = new ArrayList<Object>();
	/**
	 * Set once by populateItems; getCount reports it even after releaseAll clears items.
	 */
	private int itemCount = 0;
	private boolean itemsEnabled = true;
	/**
	 * Every row view ever inflated by this adapter, visited by refreshCheckmarks.
	 */
	private List<View> boundViews = new ArrayList<View>();

	public RecordingListAdapter2(Context context, ArrayList<FileRecord> records, long currentRecordingId, long lastRecordingId) {
		this.context = context;

		handler = new Handler();

		populateItems(records, currentRecordingId, lastRecordingId);
	}

	/**
	 * The thumbnail view doubles as the "playing" mark: it is visible only on the row whose record
	 * id equals the player's current content id. Arrow rows and positions past the end are left
	 * alone.
	 */
	private void updateCheckmark(int position, ImageView view) {
		if (items.size() <= position) {
			return;
		}
		if (items.get(position) instanceof FileRecord) {
			long currentContentId = MusicListPlayer.getInstance().getCurrentContentId();
			if (((FileRecord)items.get(position)).getRecordId() == currentContentId) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.INVISIBLE);
			}
			view.setEnabled(itemsEnabled);
		}
	}

	private void populateItems(ArrayList<FileRecord> records, long firstRecordingId, long lastRecordingId) {
		if (records == null || records.isEmpty()) {
			items.clear();
        } else {
		    // Example: records with ids 5 through 24 (20 records), first id 1 and last id 100 give
		    // an up arrow, 20 records and a down arrow, so 22 rows. With first id 5 and last id 24
		    // there are just the 20 rows.
		    if (records.get(0).getRecordId() != firstRecordingId) {
			    items.add(Integer.valueOf(R.drawable.arrow_up_icon));
		    }
            items.addAll(records);
		    if (records.get(records.size() - 1).getRecordId() != lastRecordingId) {
			    items.add(Integer.valueOf(R.drawable.arrow_down_icon));
		    }
		    itemCount = items.size();
        }
	}

	/**
	 * Returns -1 for arrow rows and for positions past the end of items.
	 */
	public int getRecordingId(int position) {
		if (items.size() <= position) {
			return -1;
		}
		if (items.get(position) instanceof FileRecord) {
			return ((FileRecord)items.get(position)).getRecordId();
		} else {
			return -1;
		}
	}

	public void releaseAll() {

		// Cancels every pending title load, then stops the executor. The adapter cannot load rows
		// after this and is meant to be replaced.
		for (int i = 0; i < pendingLoads.size(); i++) {
			pendingLoads.valueAt(i).cancel(true);
		}
		pendingLoads.clear();
		executor.shutdown();

		items.clear();
	}

	public void setItemsEnabled(boolean enabled) {
		this.itemsEnabled = enabled;
		notifyDataSetChanged();
	}

	/**
	 * Each row's position is read back from its title view's tag, which getView sets for both
	 * arrow and track rows.
	 */
	public void refreshCheckmarks() {
		if (boundViews != null) {
			Iterator<View> i = boundViews.iterator();
			while (i.hasNext()) {
				View view = i.next();
				ViewHolder holder = (ViewHolder)view.getTag();
				updateCheckmark(Integer.parseInt((String)holder.titleView.getTag()), holder.thumbnailView);
			}
		}
	}

	/**
	 * Returns the first matching item index, counting any leading arrow row, or -1 if the playing
	 * record is not listed.
	 */
	public int findPlayingIndex() {
		int position = -1;
		long playingRecordingId = MusicListPlayer.getInstance().getCurrentContentId();

		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) instanceof FileRecord) {
				if (((FileRecord)items.get(i)).getRecordId() == playingRecordingId) {
					position = i;
					break;
				}
			}
		}

		return position;
	}

	private class ViewHolder {
		public TextView titleView;
		public TextView artistView;
		public TextView albumView;
		public TextView durationView;
		public ImageView thumbnailView;
		public ImageView iconView;
	}

	@Override
	public int getCount() {
		return itemCount;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Positions past the current items, for example after releaseAll, get a blank view.
		if (items.size() <= position) {
			return new View(context); // return an empty view
		}

		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;
		final ViewHolder viewHolder;

		// Only views carrying a ViewHolder tag are reused. A new row is a FrameLayout holding both
		// layouts, and getView shows one of them.
		if (convertView != null && convertView.getTag() != null) {
			view = convertView;
			viewHolder = (ViewHolder)convertView.getTag();
		} else {
			FrameLayout parentLayout = new FrameLayout(context);
			view = parentLayout;

			vi.inflate(R.layout.item_grid_album, parentLayout);
			vi.inflate(R.layout.item_grid_content, parentLayout);

			viewHolder = new ViewHolder();
			viewHolder.titleView = (TextView)view.findViewById(R.id.item_title);
			viewHolder.artistView = (TextView)view.findViewById(R.id.item_artist);
			viewHolder.albumView = (TextView)view.findViewById(R.id.item_album);
			viewHolder.durationView = (TextView)view.findViewById(R.id.item_duration);
			viewHolder.thumbnailView = (ImageView)view.findViewById(R.id.icon);
			viewHolder.iconView = (ImageView)view.findViewById(R.id.arrow);
			view.setTag(viewHolder);

			boundViews.add(view);
		}

		// Arrow rows hide the track layout and show the arrow; the title tag still records the
		// position for refreshCheckmarks.
		if (items.get(position).getClass() == Integer.class) {
			view.findViewById(R.id.music_layout).setVisibility(View.GONE);
			view.findViewById(R.id.arrow_layout).setVisibility(View.VISIBLE);

			int resId = ((Integer)items.get(position)).intValue();
			viewHolder.iconView.setImageResource(resId);
			viewHolder.titleView.setTag(String.valueOf(position));
		} else {
			view.findViewById(R.id.music_layout).setVisibility(View.VISIBLE);
			view.findViewById(R.id.arrow_layout).setVisibility(View.GONE);

			// A load still pending for this position is cancelled, so a slow earlier load cannot
			// fill a row that was rebound.
			Future<?> task = this.pendingLoads.get(position);
			if (task != null) {
				task.cancel(true);
			}

			FileRecord record = (FileRecord)(items.get(position));
			TitleInfoLoader.ViewHolder infoHolder = new TitleInfoLoader.ViewHolder();
			infoHolder.titleView = viewHolder.titleView;
			infoHolder.titleView.setTag(String.valueOf(position));
			infoHolder.titleView.setText(null);
			infoHolder.titleView.setEnabled(itemsEnabled);
			// Views are cleared before the async fill so recycled rows do not show old text.
			infoHolder.artistView = viewHolder.artistView;
			infoHolder.artistView.setText(null);
			infoHolder.artistView.setEnabled(itemsEnabled);
			infoHolder.albumView = viewHolder.albumView;
			infoHolder.albumView.setText(null);
			infoHolder.albumView.setEnabled(itemsEnabled);
			infoHolder.durationView = viewHolder.durationView;
			infoHolder.durationView.setText(null);
			infoHolder.durationView.setEnabled(itemsEnabled);
			task = executor.submit(new TitleInfoLoader(context, this.handler, infoHolder, record));
			pendingLoads.put(position, task);
		}
		// Applied to every row so recycled views never keep a stale playing mark.
		updateCheckmark(position, viewHolder.thumbnailView);

		return view;
	}

	@Override
    public boolean isEnabled(int position) {
		if (items.size() <= position) {
			return false;
		}
		// Arrow rows are never clickable; track rows follow setItemsEnabled.
		if (items.get(position).getClass() == Integer.class) {
			return false;
		}
		return itemsEnabled;
	}

}
