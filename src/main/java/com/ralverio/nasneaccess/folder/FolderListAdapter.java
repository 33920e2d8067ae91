/*
 * Backs a paged list of folder entries: getView builds each row and starts its background work.
 * Kind 0 rows get a per-device status task, other rows get folder info and thumbnail tasks, and
 * metadata thumbnails load optionally. Built rows are kept in boundViews, and each row's position
 * is stored as a string tag on its views, so setItems, refreshViews and loadVisibleDetails can
 * rebind or reload rows without the list asking again. Futures are tracked per position, or per
 * device key in taskMap, so a new request for the same slot cancels the old one. cancelAllTasks
 * must come last, since it shuts down the executors.
 */
package com.ralverio.nasneaccess.folder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.CompatUtils;
import com.ralverio.nasneaccess.common.FileSystemUtil;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.StringPair;
import com.ralverio.nasneaccess.common.image.ImageLoader;
import com.ralverio.nasneaccess.common.ui.PagedAdapter;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteFile;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FolderListAdapter extends PagedAdapter
{
	/**
	 * Notified at the end of every setItems call, whether or not the list was reset;
	 * cancelAllTasks drops the listener.
	 */
	public interface DataChangedListener extends EventListener
	{
		void onDataChanged();
	}

    /**
     * Caches a row's child views; the roles follow from use: posterImage is the thumbnail,
     * loadingImage the pulsing placeholder, placeholderImage the availability overlay, badgeImage
     * the device state icon, and iconImage the info or status badge.
     */
    private class ViewHolder
    {
        public ImageView posterImage;
        public ImageView loadingImage;
        public ImageView placeholderImage;
        public ImageView iconImage;
        public ImageView badgeImage;
        public ImageView statusImage;
        public ImageView backgroundImage;
        public ImageView thumbImage;
        public FrameLayout progressContainer;
        public TextView titleView;
        public TextView subtitleView;
        public ImageView lockImage;
        /**
         * Whether the row was last drawn as playable; getView sets it from hasPlayableContent, and
         * bindItemView compares against it to choose a transition, updating it only on a soft
         * rebind.
         */
        public boolean enabled;
    }

    /**
     * Holds the FolderStatusTask and Future for one device key, with its own single-thread
     * executor, so status checks for different devices do not queue behind each other.
     */
    private class TaskSlot
    {
    	/**
    	 * Created eagerly with each slot; only cancelAllTasks shuts it down.
    	 */
    	public ExecutorService executor = Executors.newSingleThreadExecutor();
    	public Future<?> future = null;
    	public FolderStatusTask task = null;
    }

	/**
	 * Private copy of the caller's list; setItems replaces it with a new copy instead of sharing
	 * the caller's list.
	 */
	private List<FolderItem> items = new ArrayList<FolderItem>();
	/**
	 * Snapshot of items.size(), taken only in notifyDataSetChanged, so getCount keeps its old
	 * value after a setItems call without reset.
	 */
	private int itemCount = 0;
	private DataChangedListener listener;
	/**
	 * When false, isEnabled lets through only non-hidden directories, and getView skips the
	 * ThumbnailLoader step.
	 */
	private boolean loadMetadata;
	/**
	 * Pairs matched against rows in isEnabled; whether the first pair has a first string decides
	 * between matching by remote device and path or by local path alone.
	 */
	private List<StringPair> devices = null;
	/**
	 * One TaskSlot per device key, so a later row from the same device cancels the earlier row's
	 * status task.
	 */
	private Map<String, TaskSlot> taskMap = new HashMap<String, TaskSlot>();
	private ExecutorService imageExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Keyed by list position; holds the FolderInfoTask futures that getView submits and
	 * setCurrentPage trims.
	 */
	private SparseArray<Future<?>> imageFutures = new SparseArray<Future<?>>();
	private ExecutorService metadataExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Keyed by list position; ThumbnailLoader futures from getView and loadVisibleDetails.
	 */
	private SparseArray<Future<?>> metadataFutures = new SparseArray<Future<?>>();
	/**
	 * Every row view built or recycled by getView, without duplicates; used to rebind visible rows
	 * in place.
	 */
	private List<View> boundViews = new ArrayList<View>();

	/**
	 * Sets the inherited context and handler; new Handler() binds to the calling thread's looper,
	 * so the adapter must be built on a looper thread, normally the UI thread.
	 */
	public FolderListAdapter(Context context, List<FolderItem> items, boolean metadata, List<StringPair> devices)
	{
		this.context = context;
		handler = new Handler();
		loadMetadata = metadata;
		this.devices = devices;

		setItems(items, true);
	}

	public FolderListAdapter(Context context, List<FolderItem> items, boolean metadata, List<StringPair> devices, int range)
	{
		this.context = context;
		handler = new Handler();
		loadMetadata = metadata;
		this.devices = devices;
		// Set before setItems, so its cancelQueue call already uses the requested range.
		prefetchRange = range;

		setItems(items, true);
	}

	/**
	 * Cancels and forgets all background work: status tasks, info, metadata and thumbnail futures,
	 * and the image loader queue. It then shuts down each executor. The executors are not
	 * recreated, so the adapter cannot start tasks afterwards. Clearing boundViews and the
	 * listener stops later rebinds and callbacks.
	 */
	public void cancelAllTasks()
	{
		for (String id : taskMap.keySet())
		{
			TaskSlot slot = taskMap.get(id);

			if (slot.future != null)
			{
				slot.future.cancel(true);
			}
			// The task's own cancel is called as well as the future's, since cancelling the future
			// does not call it.
			if (slot.task != null)
			{
				slot.task.cancel();
			}

			slot.executor.shutdown();
		}
		taskMap.clear();

		for (int i = 0; i < imageFutures.size(); i++)
		{
			imageFutures.valueAt(i).cancel(true);
		}
		imageFutures.clear();
		imageExecutor.shutdown();

		for (int i = 0; i < metadataFutures.size(); i++)
		{
			metadataFutures.valueAt(i).cancel(true);
		}
		metadataFutures.clear();
		metadataExecutor.shutdown();

		ImageLoader.getInstance().cancelQueue(prefetchRange);

		for (int i = 0; i < pendingLoads.size(); i++)
		{
			pendingLoads.valueAt(i).cancel(true);
		}
		pendingLoads.clear();
		executor.shutdown();

		boundViews.clear();
		listener = null;
	}

    /**
     * Only a real page change cancels image and metadata futures, passing screen and screen +
     * prefetch as the range to cancelOutOfRange. currentPage is read before super.setCurrentPage
     * receives the same arguments.
     */
    @Override
    public void setCurrentPage(int screen, int prefetch)
    {
        // Cancel out-of-range tasks
        if (currentPage != screen)
        {
            cancelOutOfRange(imageFutures, screen, screen + prefetch);
            cancelOutOfRange(metadataFutures, screen, screen + prefetch);
        }

        super.setCurrentPage(screen, prefetch);
    }

	public void setListener(DataChangedListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Replaces the items with a copy. With reset, the adapter forgets its bound views and calls
	 * notifyDataSetChanged, which also refreshes itemCount. Without reset, each bound view is
	 * soft-rebound in place and the count is left as it was.
	 */
	public void setItems(List<FolderItem> items, boolean reset)
	{
		ImageLoader.getInstance().cancelQueue(prefetchRange);

		// Empties the old copy first; with a null argument this empty list stays, leaving the
		// adapter without items.
		this.items.clear();

		if (items != null) this.items = new ArrayList<FolderItem>(items);

		if (reset)
		{
			boundViews.clear();
			notifyDataSetChanged();
		}
		else
		{
			// The soft rebind also updates each holder's enabled flag, so later rebinds compare
			// against the new state.
			for (View view : boundViews) bindItemView(view, true);
		}

		if (listener != null) listener.onDataChanged();
	}

    /**
     * Out-of-range positions are not playable. Kind 0 is playable only when its device's status
     * code is nonzero and its share icon is not i_status_normal. Kind 6 never is, and every other
     * kind always is.
     */
    public boolean hasPlayableContent(int position)
    {
    	boolean playable = false;

    	if (items.size() > position)
    	{
    		switch (items.get(position).getKind())
    		{
    		case 0:
    		{
				String deviceId = items.get(position).getSource().getDeviceKey();

    			playable = (RemoteDeviceCache.getInstance().getStatusCode(deviceId) != 0
    					&& UiUtility.getShareIconId(deviceId) != R.drawable.i_status_normal);
    			break;
    		}

			case 6:
				playable = false;
				break;

    		default:
				playable = true;
				break;
    		}
    	}

    	return playable;
    }

	@Override
	public boolean isEnabled(int position)
	{
		boolean enabled = false;

		if (items.size() <= position)
		{
			enabled = false;
		}
		else if (items.get(position).getKind() == 7)
		{
			enabled = false;
		}
		else
		{
			enabled = true;

			// Without metadata loading, only directories are selectable; a name like ".cache" has
			// '.' at index 0 and is disabled, while "a.b" is not.
			if (!loadMetadata)
			{
				enabled = items.get(position).isDirectory();

				if (enabled)
				{
					// Disable hidden directories
					enabled = (items.get(position).getName().indexOf(".") != 0);
				}
			}

			// Disable items that match an entry of the device list
			if (enabled && devices != null && !devices.isEmpty())
			{
				switch (items.get(position).getKind())
				{
				// The mode depends only on the first pair: if it has a first string, remote rows
				// are matched on both path and device id, and kind 5 rows are never checked.
				case 3:
					if (devices.get(0).hasFirst())
					{
						RemoteFile remoteItem = items.get(position).getRemoteItem();

						for (StringPair pair : devices)
						{
							if (remoteItem.getPath().equalsIgnoreCase(pair.getSecond())
									&& remoteItem.getDeviceId().equalsIgnoreCase(pair.getFirst()))
							{
								enabled = false;
								break;
							}
						}
					}
					break;

				// Without a first string, only local files are compared, on path alone and
				// ignoring case.
				case 5:
					if (!devices.get(0).hasFirst())
					{
						for (StringPair pair : devices)
						{
							if (items.get(position).getLocalFile().getPath().equalsIgnoreCase(pair.getSecond()))
							{
								enabled = false;
								break;
							}
						}
					}
					break;

				default:
					break;
				}
			}
		}

		return enabled;
	}

	/**
	 * Ids are positions, so they change whenever the list is replaced.
	 */
	@Override public long getItemId(int position)
	{
		return position;
	}

	@Override public int getCount()
	{
		return itemCount;
	}

	@Override public Object getItem(int position)
	{
		// Positions past the end yield null instead of throwing.
		return (!items.isEmpty() && items.size() > position ? items.get(position) : null);
	}

	@Override
	public void notifyDataSetChanged()
	{
		// The count is refreshed before the superclass notifies observers, so they see the new
		// size.
		itemCount = items.size();

		super.notifyDataSetChanged();
	}

    /**
     * No bounds check: position must be below items.size().
     */
    public boolean isSeparator(int position)
    {
    	return (items.get(position).getKind() == 7);
    }

    /**
     * Hard rebind of every bound row. Unlike the soft pass in setItems, holder.enabled is left
     * unchanged, and rows that become playable start no status task.
     */
    public void refreshViews()
    {
		ImageLoader.getInstance().cancelQueue(prefetchRange);

		for (View view : boundViews) bindItemView(view, false);
    }

    /**
     * Restarts the metadata ThumbnailLoader for every bound row, reading the position from the
     * thumbImage tag set in getView. Rows whose position is now past the end only have their
     * overlay hidden and animation cleared. Any earlier metadata future for the same position is
     * cancelled first, whether or not loadMetadata is set.
     */
    public void loadVisibleDetails()
    {
		for (View view : boundViews)
		{
	    	ViewHolder holder = (ViewHolder) view.getTag();
			int position = Integer.parseInt((String) holder.thumbImage.getTag());

	        if (items.size() <= position)
	        {
				holder.progressContainer.setVisibility(View.GONE);
				holder.thumbImage.clearAnimation();
	        	holder.thumbImage.setAnimation(null);
	        }
	        else
	        {
	    		FolderItem item = items.get(position);
	    		ThumbnailLoader.ThumbnailHolder thumbHolder = new ThumbnailLoader.ThumbnailHolder();
	    		holder.thumbImage.setTag(String.valueOf(position));
	    		thumbHolder.thumbnail = holder.thumbImage;
	    		// The overlay is tagged with the item name, matching what getView does when
	    		// loading metadata.
	    		holder.progressContainer.setTag(item.getName());
	    		thumbHolder.overlay = holder.progressContainer;

		        Future<?> future = metadataFutures.get(position);
		        if (future != null) future.cancel(true);

		        future = metadataExecutor.submit(new ThumbnailLoader(context, handler, thumbHolder, item));
		        metadataFutures.put(position, future);
	        }
		}
    }

	/**
	 * Resets a thumbnail slot to a pulsing placeholder with the available overlay. With isDefault,
	 * the pulse repeats for the configured duration, then ends on an empty slot with the
	 * unavailable overlay. Otherwise no end listener is attached, and the placeholder stays until
	 * something else changes the views.
	 */
	private void crossfadeThumbnail(final ImageView image, final ImageView placeholder,
			final ImageView overlay, boolean isDefault)
	{
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.thumbnail_placeholder_pulse);

		image.clearAnimation();
		// The old pulse's listener is detached before clearAnimation, because clearing a running
		// animation fires onAnimationEnd, which would overwrite the new state.
		if (placeholder.getAnimation() != null) placeholder.getAnimation().setAnimationListener(null);
		placeholder.clearAnimation();

		image.setImageDrawable(null);
		image.setVisibility(View.INVISIBLE);
		placeholder.setVisibility(View.VISIBLE);
		placeholder.startAnimation(animation);
		overlay.setImageResource(R.drawable.badge_available);

		if (isDefault)
		{
		    int duration = context.getResources().getInteger(R.integer.thumbnail_placeholder_duration);
		    // Repeats come from integer division: a 3000 ms duration with a 1000 ms pulse gives a
		    // repeat count of 3, four plays in all; a pulse longer than the duration gives 0, so
		    // it plays once.
		    animation.setRepeatCount(duration / (int) animation.getDuration());
		    animation.setAnimationListener(new Animation.AnimationListener()
		    {
				@Override public void onAnimationEnd(Animation animation)
				{
					image.setImageDrawable(null);
					image.setVisibility(View.INVISIBLE);
					placeholder.clearAnimation();
					placeholder.setVisibility(View.INVISIBLE);
					overlay.setImageResource(R.drawable.thumb_unavailable);
				}

				@Override public void onAnimationRepeat(Animation animation) {}
				@Override public void onAnimationStart(Animation animation) {}
		    });
		}
	}

    /**
     * Redraws a bound device row after a data or status change. It compares holder.enabled with
     * current playability to choose between the default crossfade, a fresh crossfade, an immediate
     * thumbnail redraw, or the unavailable look. soft decides whether holder.enabled is updated
     * and whether a newly playable row starts its status task.
     */
    private void bindItemView(View view, boolean soft)
    {
        ViewHolder holder = (ViewHolder) view.getTag();
	    int position = Integer.parseInt((String) holder.titleView.getTag());

        // Rows whose item no longer exists are left untouched.
        if (items.size() <= position) return;

        FolderItem item = items.get(position);

        ImageView row = holder.backgroundImage;
        TextView title = holder.titleView;
        TextView subtitle = holder.subtitleView;
        ImageView iconView = holder.badgeImage;

        // Only device rows (kinds 0 and 6) are redrawn; other kinds keep their last binding.
        if (item.getKind() == 0 ||
            item.getKind() == 6)
        {
            ImageView thumb = holder.posterImage;
            ImageView placeholder = holder.loadingImage;
            ImageView badge = holder.placeholderImage;
            ImageView statusView = holder.statusImage;
            // Captured before it may change, so the branch below compares old and new playability.
            boolean wasEnabled = holder.enabled;

            int statusCode = 0;
            boolean playable = false;
			if (item.getSource() != null)
			{
				String deviceId = item.getSource().getDeviceKey();

				statusCode = RemoteDeviceCache.getInstance().getStatusCode(deviceId);
				playable = (statusCode != 0 && UiUtility.getShareIconId(deviceId) != R.drawable.i_status_normal);
			}

            String name = item.getName();
            title.setText(name.isEmpty() ? context.getString(R.string.label_unnamed) : name);
            if (playable)
            {
            	title.setEnabled(true);
            	subtitle.setEnabled(true);

                // Backgrounds alternate by position parity; row 3, for example, gets the odd
                // image.
                if (position % 2 == 0)
                	row.setImageResource(R.drawable.folder_row_even);
                else
                	row.setImageResource(R.drawable.folder_row_odd);

	            switch (statusCode)
	            {
	            case 1:
	                iconView.setImageResource(R.drawable.device_state_1_icon);
	                break;

	            case 2:
	                iconView.setImageResource(R.drawable.device_state_2_icon);
	                break;

	            case 3:
	                iconView.setImageResource(R.drawable.device_state_3_icon);
	                break;

	            case 4:
	                iconView.setImageResource(R.drawable.device_state_4_icon);
	                break;

	            // Status codes other than 1 to 4 leave the icon as it was.
	            default:
	            	Logger.logVoid();
	                break;
	            }

                // Only a soft bind records the new state; a hard bind keeps comparing against the
                // state from getView or the last soft bind.
                if (soft) holder.enabled = true;
            }
            else
            {
            	title.setEnabled(false);
            	subtitle.setEnabled(false);

                if (position % 2 == 0)
                	row.setImageResource(R.drawable.folder_row_even_disabled);
                else
                	row.setImageResource(R.drawable.folder_row_odd_disabled);

                iconView.setImageResource(R.drawable.device_state_none_icon);

                if (soft) holder.enabled = false;
            }

            // Four transitions: still unavailable, became playable, stayed playable, or became
            // unavailable.
            if (!wasEnabled && !playable)
            {
            	crossfadeThumbnail(thumb, placeholder, badge, true);
            }
            else if (!wasEnabled && playable)
            {
				crossfadeThumbnail(thumb, placeholder, badge, false);
				subtitle.setText(null);

                // Kind 6 rows never start a status task, and kind 0 only does on a soft bind.
                if (soft && item.getKind() == 0) startThumbnailTask(holder, item, true, true);
            }
            else if (wasEnabled && playable)
            {
                // sync is cleared when the cached thumbnail is drawn at once, so the status task
                // then starts without a crossfade.
                boolean sync = true;

                if (thumb.getVisibility() == View.VISIBLE)
                {
                    thumb.clearAnimation();
                    if (placeholder.getAnimation() != null) placeholder.getAnimation().setAnimationListener(null);
                    placeholder.clearAnimation();

                    // A cached bitmap is cropped to the thumbnail's layout size; without one, the
                    // item's icon resource is decoded instead.
                    Bitmap bitmap = item.loadThumbnail(false);
                    Bitmap img = (bitmap != null ?
	                    	UiUtility.createCroppedThumbnail(context, bitmap, thumb.getLayoutParams().width, thumb.getLayoutParams().height) :
	                    	BitmapFactory.decodeResource(context.getResources(), item.getIconRes()));

                    thumb.setVisibility(View.VISIBLE);
                    thumb.setImageBitmap(img);
                    placeholder.setVisibility(View.INVISIBLE);
                    badge.setImageResource(R.drawable.badge_available);
                    sync = false;
                }

                if (item.getKind() == 0) startThumbnailTask(holder, item, true, sync);
            }
            else
            {
            	crossfadeThumbnail(thumb, placeholder, badge, true);
            	statusView.setVisibility(View.GONE);

                // The subtitle shows a range formatted from zero start and end times.
                String content = UiUtility.formatTimeRangeHtml(context, 0L, 0L, false);

				subtitle.setText(CompatUtils.toSpanned(content));

                if (item.getKind() == 0) startThumbnailTask(holder, item, false, false);
            }
        }
    }

    /**
     * Fills a StatusHolder with the row's views and runs a FolderStatusTask on the executor of the
     * item's device slot; forceRefresh and crossFade pass straight through to the task.
     */
    private void startThumbnailTask(ViewHolder holder, FolderItem item, boolean forceRefresh, boolean crossFade)
    {
		FolderStatusTask.StatusHolder statusHolder = new FolderStatusTask.StatusHolder();
		statusHolder.row = holder.titleView;
		statusHolder.sizeView = holder.subtitleView;
		statusHolder.badge = holder.iconImage;
		statusHolder.thumbnailView = holder.posterImage;
		statusHolder.placeholderView = holder.loadingImage;
		statusHolder.overlayView = holder.placeholderImage;
		statusHolder.statusView = holder.statusImage;

		// Slots are created lazily per device key and are removed only by cancelAllTasks.
		TaskSlot slot = taskMap.get(item.getSource().getDeviceKey());
		if (slot == null)
		{
			slot = new TaskSlot();
			taskMap.put(item.getSource().getDeviceKey(), slot);
		}

		// The previous task for this device is cancelled even if it served another row, so only
		// the latest row per device keeps a live status task.
		if (slot.future != null) slot.future.cancel(true);
		if (slot.task != null) slot.task.cancel();
        slot.task = new FolderStatusTask(context, handler, statusHolder, item, forceRefresh, crossFade);
        slot.future = slot.executor.submit(slot.task);
    }

    /**
     * Builds or recycles a row, draws its static state from the item, then cancels and resubmits
     * that position's background loads. Separators and out-of-range positions get views without a
     * holder, so they never enter boundViews.
     */
    @Override
	public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = null;

        if (items.size() <= position)
        {
			// Positions past the end get a blank view.
			view = new View(context);
        }
        else
        {
        	FolderItem item = items.get(position);

        	if (item.getKind() == 7)
        	{
        		view = ((LayoutInflater) context.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.folder_list_separator, null);
        		TextView sep = (TextView) view.findViewById(R.id.list_separator_view);
        		// The separator is stretched to the parent's full height.
        		sep.getLayoutParams().height = parent.getHeight();
        	}
        	else
        	{
        		ViewHolder holder = null;

				// Separator and blank views carry no tag, so recycling one inflates a new item row
				// instead of reusing it.
				if (convertView == null || convertView.getTag() == null)
				{
					view = ((LayoutInflater) context.getSystemService(
							Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.folder_list_item, null);

	                holder = new ViewHolder();
	                holder.posterImage = (ImageView) view.findViewById(R.id.poster_image);
	                holder.loadingImage = (ImageView) view.findViewById(R.id.loading_image);
	                holder.placeholderImage = (ImageView) view.findViewById(R.id.placeholder_image);
	                holder.iconImage = (ImageView) view.findViewById(R.id.icon_image);
	                holder.badgeImage = (ImageView) view.findViewById(R.id.badge_image);
	                holder.statusImage = (ImageView) view.findViewById(R.id.status_image);
	                holder.backgroundImage = (ImageView) view.findViewById(R.id.background_image);
	                holder.thumbImage = (ImageView) view.findViewById(R.id.thumb_image);
	                holder.progressContainer = (FrameLayout) view.findViewById(R.id.progress_container);
	                holder.titleView = (TextView) view.findViewById(R.id.title_view);
	                holder.subtitleView = (TextView) view.findViewById(R.id.size_view);
	                holder.lockImage = (ImageView) view.findViewById(R.id.lock_image);
	                holder.enabled = false;
	                view.setTag(holder);

					// Freshly inflated rows are registered for later rebinds.
					boundViews.add(view);
				}
				else
				{
					holder = (ViewHolder) convertView.getTag();
					view = convertView;

					boolean newView = true;

					// A linear scan keeps boundViews free of duplicates when the list hands back a
					// row it already holds.
					for (View v : boundViews)
					{
						if (v.equals(view))
						{
							newView = false;
							break;
						}
					}

					if (newView) boundViews.add(view);
				}

				ImageView row = holder.backgroundImage;
				TextView title = holder.titleView;
				// Position is stored as a string tag; bindItemView parses it back from here, and
				// loadVisibleDetails from thumbImage.
				title.setTag(String.valueOf(position));
				TextView subtitle = holder.subtitleView;

				// Recomputed from current data on every getView, so bindItemView's transitions
				// start from this state.
				holder.enabled = hasPlayableContent(position);
	            if (holder.enabled)
	            {
	    			title.setEnabled(true);
	    			subtitle.setEnabled(true);
	                if (position % 2 == 0)
	                	row.setImageResource(R.drawable.folder_row_even);
	                else
	                	row.setImageResource(R.drawable.folder_row_odd);
	            }
	            else
	            {
	    			title.setEnabled(false);
	    			subtitle.setEnabled(false);
	                if (position % 2 == 0)
	                	row.setImageResource(R.drawable.folder_row_even_disabled);
	                else
	                	row.setImageResource(R.drawable.folder_row_odd_disabled);
	            }

				holder.lockImage.setVisibility(View.GONE);
				ImageView iconView = holder.badgeImage;
				iconView.setVisibility(View.GONE);

				ImageView thumb = holder.posterImage;
				thumb.setTag(String.valueOf(position));
				ImageView placeholder = holder.loadingImage;
				if (placeholder.getAnimation() != null) placeholder.getAnimation().setAnimationListener(null);
				ImageView badge = holder.placeholderImage;
				// Rows start with the unavailable overlay until crossfadeThumbnail or a task
				// changes it.
				badge.setImageResource(R.drawable.badge_unavailable);
				holder.thumbImage.setTag(String.valueOf(position));
				// The overlay tag is reset to -1 and replaced by the item name only when metadata
				// loading runs.
				holder.progressContainer.setTag(String.valueOf(-1));

        		// An icon resource of 0 hides both thumbnail and placeholder.
        		if (item.getIconRes() != 0)
        		{
		        	Animation animation = AnimationUtils.loadAnimation(context, R.anim.thumbnail_placeholder_pulse);

					thumb.clearAnimation();

					thumb.setVisibility(View.VISIBLE);
					thumb.setImageResource(item.getIconRes());
					placeholder.clearAnimation();
					placeholder.setVisibility(View.INVISIBLE);

	        		switch (item.getKind())
	        		{
        			case 0:
        			case 6:
        				iconView.setVisibility(View.VISIBLE);

        				// Rows without a source, or not playable, show the neutral state icon;
        				// status code 0 and unknown codes do too.
        				if (item.getSource() == null || !holder.enabled)
        				{
        	                iconView.setImageResource(R.drawable.device_state_none_icon);
        	            }
        				else
        				{
			                switch (RemoteDeviceCache.getInstance().getStatusCode(item.getSource().getDeviceKey()))
			                {
			                case 1:
			                    iconView.setImageResource(R.drawable.device_state_1_icon);
			                    break;

			                case 2:
			                    iconView.setImageResource(R.drawable.device_state_2_icon);
			                    break;

			                case 3:
			                    iconView.setImageResource(R.drawable.device_state_3_icon);
			                    break;

			                case 4:
			                    iconView.setImageResource(R.drawable.device_state_4_icon);
			                    break;

			                case 0:
			                default:
			                    iconView.setImageResource(R.drawable.device_state_none_icon);
			                    break;
			                }
        				}

        				// Unplayable device rows get the timed default pulse that ends on the
        				// unavailable overlay.
        				crossfadeThumbnail(thumb, placeholder, badge, !holder.enabled);
	        			break;

        			case 5:
        				// A disabled local directory is shown locked, with dimmed text and no row
        				// background.
        				if (!isEnabled(position) && item.isDirectory())
        				{
        					holder.lockImage.setVisibility(View.VISIBLE);
        	    			title.setEnabled(false);
        	    			subtitle.setEnabled(false);
        		            row.setImageDrawable(null);
        	            }

        				if (!item.isDirectory() && FileSystemUtil.isMp4Or3gpFileName(item.getName()))
        				{
        					thumb.setImageResource(R.drawable.file_icon_other);
        				}

        				break;

        			case 3:
        				// Image files start with a pulsing placeholder instead of the icon.
        				if (item.isImage())
        				{
        					thumb.setImageDrawable(null);
        					thumb.setVisibility(View.INVISIBLE);
        					placeholder.startAnimation(animation);
        					placeholder.setVisibility(View.VISIBLE);
        					badge.setImageResource(R.drawable.badge_available);
        				}
        				else if (!item.isDirectory() && FileSystemUtil.isMp4Or3gpFileName(item.getName()))
        				{
        					thumb.setImageResource(R.drawable.file_icon_other);
        				}

        				// Disabled remote directories show the lock but keep their text enabled,
        				// unlike the local case.
        				if (!isEnabled(position) && item.isDirectory())
        				{
        					holder.lockImage.setVisibility(View.VISIBLE);
        	    			title.setEnabled(true);
        	    			subtitle.setEnabled(true);
        	            }
        				break;

        			default:
        				break;
	        		}
        		}
        		else
        		{
    				thumb.setVisibility(View.INVISIBLE);
    				placeholder.setVisibility(View.INVISIBLE);
        		}

        		String name = item.getName();
        		if (name.isEmpty()) name = context.getString(R.string.label_unnamed);
        		title.setText(name);

        		holder.statusImage.setVisibility(View.GONE);

        		// Earlier thumbnail and info loads for this position are cancelled before new ones
        		// are submitted, since the row may have been recycled.
        		Future<?> future = pendingLoads.get(position);
                if (future != null) future.cancel(true);
        		future = imageFutures.get(position);
                if (future != null) future.cancel(true);

                if (item.getKind() == 0)
                {
                	subtitle.setText(null);
                	holder.iconImage.setVisibility(View.GONE);

                    // Device rows get only the status task, forced to refresh when the row is
                    // playable.
                    startThumbnailTask(holder, item, holder.enabled, true);
                }
                else
                {
					// Any row except kinds 4 and 6 cancels every device's status task; the slots
					// stay in taskMap for reuse.
					if (item.getKind() != 6 && item.getKind() != 4)
					{
			        	for (String id : taskMap.keySet())
			        	{
			        		TaskSlot slot = taskMap.get(id);
			        		if (slot.future != null) slot.future.cancel(true);
			        		if (slot.task != null) slot.task.cancel();
			        	}
					}

	                FolderInfoTask.InfoHolder infoHolder = new FolderInfoTask.InfoHolder();
	                infoHolder.row = title;
	                infoHolder.infoView = subtitle;
	                subtitle.setText(null);
	                infoHolder.badgeView = holder.iconImage;
	                holder.iconImage.setVisibility(View.GONE);

	                // Info runs on imageExecutor and is tracked in imageFutures; the thumbnail
	                // runs on the inherited executor, tracked in pendingLoads, with the prefetch
	                // range passed along.
	                future = imageExecutor.submit(new FolderInfoTask(context, handler, infoHolder, item));
	                imageFutures.put(position, future);

	                FolderThumbnailTask.ThumbHolder thumbHolder = new FolderThumbnailTask.ThumbHolder();
	                thumbHolder.image = thumb;
	                thumbHolder.placeholder = placeholder;
	                thumbHolder.badge = badge;

	                future = executor.submit(new FolderThumbnailTask(context, handler, thumbHolder, item, prefetchRange));
	                pendingLoads.put(position, future);
                }

                // The metadata thumbnail starts hidden, with its overlay tagged by the display
                // name, which is the unnamed label when the item name is empty.
                if (loadMetadata)
                {
		    		ThumbnailLoader.ThumbnailHolder thumbHolder = new ThumbnailLoader.ThumbnailHolder();
					holder.thumbImage.setTag(String.valueOf(position));
		    		holder.thumbImage.clearAnimation();
		        	holder.thumbImage.setAnimation(null);
		    		holder.thumbImage.setVisibility(View.GONE);
		    		thumbHolder.thumbnail = holder.thumbImage;
					holder.progressContainer.setTag(name);
		    		thumbHolder.overlay = holder.progressContainer;
		    		holder.progressContainer.setVisibility(View.GONE);

			        future = metadataFutures.get(position);
			        if (future != null) future.cancel(true);

			        future = metadataExecutor.submit(new ThumbnailLoader(context, handler, thumbHolder, item));
			        metadataFutures.put(position, future);
                }
        	}
        }

        return view;
    }
}
