package com.ralverio.nasneaccess.tv;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * List adapter for grouped items that starts a thumbnail task for each visible row and cancels
 * them on paging or release.
 */
public class ThumbnailListAdapter extends TvListAdapter
{
	// Additional data structures to handle thumbnail tasks
	protected ExecutorService executor2 = Executors.newSingleThreadExecutor();
	/**
	 * Keyed by row position. Only cancelOutOfRange and release read this map; getView records its
	 * loads in pendingLoads instead.
	 */
	protected SparseArray<Future< ? >> pendingTasks2 = new SparseArray<Future< ? >>();
	// List to hold inflated and tagged item views
	private List<View> inflatedViews = new ArrayList<View>();

	public ThumbnailListAdapter(Context context)
	{
		super(context);
	}

	/**
	 * Cancels with interrupt so that running tasks skip their UI post; shutdown lets queued work
	 * finish but accepts no new tasks.
	 */
	@Override
	public void release()
	{
		// Cancel pending thumbnail load tasks
		for (int i = 0; i < this.pendingTasks2.size(); ++i)
		{
			Future< ? > task = this.pendingTasks2.valueAt(i);
			task.cancel(true);
		}
		this.pendingTasks2.clear();
		this.executor2.shutdown();
		super.release();
	}

	@Override
	public void setCurrentPage(int pageIndex, int itemsPerPage)
	{
		// Cancel queued tasks if entering a new list location.
		if (this.currentPage != pageIndex)
		{
			// The range is pageIndex to pageIndex + itemsPerPage, so with 20 items per page,
			// moving to page 40 keeps positions 40 to 59.
			cancelOutOfRange(this.pendingTasks2, pageIndex, pageIndex + itemsPerPage);
		}
		super.setCurrentPage(pageIndex, itemsPerPage);
	}

	@Override
	public Object getItem(int position)
	{
		// Only TvItemGroup entries are exposed. Placeholders, headers and out-of-range positions
		// return null.
		if (this.items.size() <= position || this.items.isEmpty())
		{
			return null;
		}
		if (!(this.items.get(position) instanceof TvItemGroup))
		{
			return null;
		}
		return this.items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Positions beyond the list get a bare View with no tag, so it is inflated again if it
		// comes back as convertView.
		if (this.items.size() <= position)
		{
			// Empty view for positions beyond the item list.
			convertView = new View(this.context);
		}
		else
		{
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Reuse the existing view if possible.
			ListItemViewHolder holder;
			// A view without a holder tag, such as the bare filler view, cannot be reused and is
			// rebuilt.
			if ((convertView == null) || (convertView.getTag() == null))
			{
				// Inflate a new view with the item layout.
				FrameLayout v = new FrameLayout(this.context);
				convertView = v;

				inflater.inflate(R.layout.thumbnail_view, v);
				inflater.inflate(R.layout.text_view, v);
				inflater.inflate(R.layout.detail_view, v);

				holder = new ListItemViewHolder();
				holder.titleText = (TextView) convertView.findViewById(R.id.thumbtext);
				holder.subtitleText = (TextView) convertView.findViewById(R.id.thumbcount);
				holder.thumbnailView = (ImageView) convertView.findViewById(R.id.thumbnail);
				holder.thumbnailOverlay = (ImageView) convertView.findViewById(R.id.dim);
				holder.alertIcon = (ImageView) convertView.findViewById(R.id.alert_icon);
				holder.stripeView = (ImageView) convertView.findViewById(R.id.background);
				holder.detailText = (TextView) convertView.findViewById(R.id.detail_text);
				convertView.setTag(holder);

				// Keep a reference to the inflated view.
				this.inflatedViews.add(convertView);
			}
			else
			{
				holder = (ListItemViewHolder) convertView.getTag();
			}
			// The position tag is what ThumbnailLoadTask compares against to detect that the row
			// was recycled; the overlay tag "-1" is the matching title tag.
			holder.thumbnailView.setTag(String.valueOf(position));
			holder.thumbnailOverlay
					.setTag(String.valueOf(-1));
			// Populate the item descriptions.
			if (this.items.get(position).getClass() == Object.class)
			{
				/*
				 * This is a placeholder item whose information is not loaded yet.
				 */
				// Disable the text label container.
				convertView.findViewById(R.id.text_container).setVisibility(View.GONE);
				// Enable the loading view.
				convertView.findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
				// Disable the details view.
				convertView.findViewById(R.id.detail_view).setVisibility(View.GONE);
			}
			else if (this.items.get(position).getClass() == TvListManager.ListHeader.class)
			{
				/*
				 * This is a list header with detailed information.
				 */
				// Disable the text label container.
				convertView.findViewById(R.id.text_container).setVisibility(View.GONE);
				// Disable the loading view.
				convertView.findViewById(R.id.loading_view).setVisibility(View.GONE);
				// Enable the details view.
				convertView.findViewById(R.id.detail_view).setVisibility(View.VISIBLE);
				// Populate the header info.
				holder.detailText
						.setText(((TvListManager.ListHeader) this.items.get(position)).subtitle);
			}
			else
			{
				// Enable the text label container.
				convertView.findViewById(R.id.text_container).setVisibility(View.VISIBLE);
				// Disable the loading view.
				convertView.findViewById(R.id.loading_view).setVisibility(View.GONE);
				// Disable the details view.
				convertView.findViewById(R.id.detail_view).setVisibility(View.GONE);

				// Cancel the thumbnail load task.
				Future< ? > pending = this.pendingLoads.get(position);
				// Any earlier load for this position is interrupted so that a stale result cannot
				// land on the rebound view.
				if (pending != null)
				{
					pending.cancel(true);
				}

				TvItemGroup item = (TvItemGroup) this.items.get(position);
				ImageView thumbnail = holder.thumbnailView;
				thumbnail.clearAnimation();
				// Prepare the thumbnail view.
				final int size = this.context.getResources().getDimensionPixelSize(R.dimen.list_thumbnail_size);
				thumbnail.getLayoutParams().width = size;
				thumbnail.getLayoutParams().height = size;
				// Clear the existing thumbnail view bitmap.
				thumbnail.setImageBitmap(null);
				// Create the item description.
				holder.titleText.setText(item.getTitle(this.context));
				TextView subtitle = holder.subtitleText;
				String subtext = "";
				switch (item.getKind())
				{
				// Kind 2 shows either the first-unread index or the unread count depending on
				// whether the first child is remote; this needs at least one child or get(0)
				// throws.
				case 2:
					if (item.getItems().get(0).isRemote())
					{
						subtext = String.format(this.context.getString(R.string.tv_titlelist_episode_new_of),
												item.indexOfFirstUnread());
					}
					else
					{
						subtext = String.format(this.context.getString(R.string.tv_titlelist_episode_count),
												item.countUnread());
					}
					break;
				case 3:
				case 4:
				case 5:
					subtext = String.format(this.context.getString(R.string.tv_titlelist_episode_of),
											item.indexOfFirstUnread(), item.countUnread());
					break;
				default:
					Logger.logVoid();
				}
				subtitle.setText(subtext);
				ImageView stripe = holder.stripeView;
				// Even positions take the odd background; row 0 is the first, odd-looking row.
				if ((position % 2) == 0)
				{
					stripe.setBackgroundResource(R.drawable.bg_list_odd);
				}
				else
				{
					stripe.setBackgroundResource(R.drawable.bg_list_even);
				}
				IconLoader.ViewHolder viewHolder = new IconLoader.ViewHolder();
				viewHolder.imageView = thumbnail;
				ImageView overlay = holder.thumbnailOverlay;
				overlay.setVisibility(View.VISIBLE);
				// The overlay fades in as a loading badge; the load task hides it once a bitmap is
				// applied.
				overlay.startAnimation(ThumbnailListAdapter.this.fadeAnimation);
				viewHolder.placeholderView = overlay;
				ImageView alert = holder.alertIcon;
				if (item.hasProtectedItem())
				{
					alert.setVisibility(View.VISIBLE);
				}
				else
				{
					alert.setVisibility(View.GONE);
				}
				Future<?> loadTask =
						this.executor
								.submit(new IconLoader(this.context, this.handler, viewHolder, item));
				this.pendingLoads.put(position, loadTask);
			}
		}
		return convertView;
	}

	private class ListItemViewHolder
	{
		public TextView titleText;
		public TextView subtitleText;
		public ImageView thumbnailView;
		public ImageView thumbnailOverlay;
		public ImageView alertIcon;
		public ImageView stripeView;
		public TextView detailText;
	}
}
