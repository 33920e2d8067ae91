package com.ralverio.nasneaccess.music;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.image.ImageLoader;
import com.ralverio.nasneaccess.common.ui.PagedAdapter;
import com.ralverio.nasneaccess.content.ContentGroup;
import com.ralverio.nasneaccess.music.MusicListManager.ListEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * base adapter for music lists
 */
public class MusicBaseAdapter extends PagedAdapter {
	/**
	 * Base for music list adapters; subclasses decide the row kinds. The count stays stale until
	 * notifyDataSetChanged.
	 */
	protected boolean released = false;
	protected int count = 0;
	protected List<Object> items = new ArrayList<>();
	protected int mode;
	protected Animation animation;

	/**
	 * creates new instance
	 * @param context current application context
	 * @param mode group mode
	 */
	public MusicBaseAdapter(final Context context, final int mode) {
		this.context = context;
		handler = new Handler();
		this.mode = mode;
		animation = AnimationUtils.loadAnimation(this.context, R.anim.rotate);
		attached = false;
	}
	
	/**
	 * called on periodic update
	 */
	public void onUpdate() {
		Logger.logVoid();
	}
	
	/**
	 * binds data to layout elements
	 * @param view view for binding
	 * @param pos position in adapter
	 */
	public void bindView(final View view, final int pos) {
		Logger.logVoid();
	}
	
	/**
	 * replaces list of items
	 * @param newList replacement
	 */
	public void setItems(final List<Object> newList) {
		// Keeps a reference, not a copy; release clears this same list.
		items = newList;
	}
	
	/**
	 * check array bounds
	 * @param pos required position
	 */
	public boolean hasItem(final int pos) {
		return items.size() > pos;
	}
	
	/**
	 * returns content group at given position
	 * @param position position in list
	 * @return content group or null as fallback
	 */
	public ContentGroup getItemAt(final int position) {
		// Base adapters expose no groups.
		return null;
	}
	
	public int countTracks() {
		return 0;
	}
	
	/**
	 * clean up all internal resources next to items
	 */
	public void release() {
		// After this the executor is shut down, so any later getView that submits a task will be
		// rejected.
		released = true;
		signalPending = true;
		
		// Cancels with interrupt so running loaders can check Thread.interrupted before posting.
		for (int i = 0; i < pendingLoads.size(); i++) {
			pendingLoads.valueAt(i).cancel(true);
		}
		
		pendingLoads.clear();
		executor.shutdown();
		ImageLoader.getInstance().cancelAll();
		items.clear();
	}

	public int getItemCount() { return items.size(); }
	
	@Override
	public int getCount() { return count; }
	
	@Override
	public boolean isEnabled(final int position) {
		// Headers and footers cannot be clicked; the repeated size check has no effect.
		return (items.size() > position
				&& items.get(position).getClass() != Object.class // footer
				&& items.get(position).getClass() != ListEntry.class // header
				&& items.size() > position);
	}
	
	@Override
	public void notifyDataSetChanged() {
		count = items.size();
		super.notifyDataSetChanged();
	}
}
