package com.ralverio.nasneaccess.tv;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.image.ImageLoader;
import com.ralverio.nasneaccess.common.ui.PagedAdapter;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Adapter for the TV program list.
 *
 */
public class TvListAdapter extends PagedAdapter {
	// Constructor
	public TvListAdapter(Context context) {
		this.context = context;
		// Create the handler to run on the UI thread
		this.handler = new Handler();
		// Initialize animations
		this.fadeAnimation = AnimationUtils.loadAnimation(this.context, R.anim.fade_in);
		// Not attached initially
		this.attached = false;
	}
	// Releases the adapter
	public void release() {
		// Mark as cancelled
		cancelled = true;
		// Flags are set first so callbacks still in flight see the release before tasks are
		// cancelled.
		signalPending = true;
		// Cancel all pending load tasks
		for (int i = 0; i < pendingLoads.size(); ++i) {
			pendingLoads.valueAt(i).cancel(true);
		}
		pendingLoads.clear();
		// Shut down the thread pool
		executor.shutdown();
		// Cancel all image loads
		ImageLoader.getInstance().cancelAll();
		// Clear the list
		items.clear();
	}
	// Called when an item is selected
	public void onItemSelected(View view, int position) {
		Logger.logVoid();
	}
	/**
	 * Replaces the contents of this adapter with items from the specified list.
	 */
	public void setItems(List<Object> list, BitSet selection) {
		// The list is kept by reference, not copied, and getCount changes only after
		// notifyDataSetChanged.
		this.items = list;
		this.selection = selection;
	}
	// Determines whether the specified item exists
	public boolean hasItemAt(int position) {
		return items.size() > position;
	}
	// Returns the number of items
	public int getItemCount() {
		return items.size();
	}
	@Override
	public int getCount() {
		// Returns the size cached at the last notify, so the view never sees a count newer than
		// the data it was told about.
		return itemCount;
	}
	@Override
	public boolean isEnabled(int position) {
		// Header and default items are disabled
		boolean enabled = ((items.size() > position) && (items.get(position).getClass() != Object.class) && (items.get(position).getClass() != TvListManager.ListHeader.class));
		return (enabled && items.size() > position);
	}
	@Override
	public void notifyDataSetChanged() {
		// Get the actual number of items
		itemCount = items.size();
		// Update the actual data set
		super.notifyDataSetChanged();
	}
	// Member variables
	protected boolean cancelled = false;
	protected int itemCount = 0;
	protected List<Object> items = new ArrayList<Object>();
	protected BitSet selection = new BitSet();
	protected Animation fadeAnimation;
}
