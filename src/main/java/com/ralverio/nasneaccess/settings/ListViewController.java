package com.ralverio.nasneaccess.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.NasneDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Produces and manages a ListView
 *
 */
public abstract class ListViewController {
	// Item click interface
	public interface ItemClickListener {
		void onItemClick(int position);
	}
	// Member variables
	protected Context context = null;
	protected ListView listView = null;
	protected ItemAdapter adapter = null;
	protected List<ListItem> items = new ArrayList<>();
	protected Handler handler = null;
	// Returns a matching item
	protected ListItem findItem(String key) {
		// Lookups lock on items, so callers on worker threads and the UI thread can share the
		// list.
		synchronized (items) {
			for (int i = 0; i < items.size(); ++i) {
				// Matches with equals, so a null key passed in is never found; an item whose own
				// key is null throws here.
				if (items.get(i).key.equals(key)) {
					return items.get(i);
				}
			}
			return null;
		}
	}
	// Creates a list item
	protected ListItem createItem(String key, String friendlyName) {
		// New items start with no icon and a null friendly name, so the first updateItem call
		// always fills both and reports a change.
		return new ListItem(key, null, friendlyName, "", 0, false);
	}
	// Constructor
	public ListViewController(Context context, ListView listView) {
		this.context = context;
		this.listView = listView;
		// The Handler binds to the constructing thread's looper, so the controller must be built
		// on the UI thread for notifyAdapterChanged to reach the UI.
		this.handler = new Handler();
	}
	// Returns the key for an item
	public String getKeyAt(int position) {
		String key = null;
		synchronized (items) {
			// A position at or past the end returns null rather than throwing; a negative position
			// is not guarded.
			if (items.size() > position) {
				key = items.get(position).key;
			}
		}
		return key;
	}
	// Sets an item click listener
	public void setItemClickListener(final ItemClickListener listener) {
		// The adapter is attached here, so a subclass must create it before registering the
		// listener or the list stays empty.
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicks pass only when shouldRefresh allows it and the subclass accepts the
				// position; a null listener just swallows them.
				if (UiUtility.shouldRefresh()) {
					if (canSelectItem(view, position)) {
						if (listener != null) {
							listener.onItemClick(position);
						}
					}
				}
			}
		});
	}
	// Updates an item
	protected boolean updateItem(ListItem item, RemoteDevice remote) {
		boolean changed = false;
		// Icon
		if (item.icon == null) {
			try {
				// The thumbnail is fetched once; after a failure the icon stays null and the fetch
				// is retried on the next update.
				item.icon = remote.loadThumbnail(NasneDevice.ThumbnailFormat.SMALL_PNG);
				changed = true;
			} catch (TelepathyException2 e) {
				Logger.logException(e);
			}
		}
		// Friendly name
		if (item.friendlyName == null) {
			item.friendlyName = remote.getFriendlyName();
			changed = true;
		} else if (!item.friendlyName.equals(remote.getFriendlyName())) {
			item.friendlyName = remote.getFriendlyName();
			changed = true;
		}
		// Address, subtitle
		try {
			String subtitle = getSubtitle(remote);
			// The address is overwritten on every pass but never sets changed, so an address change
			// alone does not trigger a redraw.
			item.ipAddress = remote.getIpAddressOrNull();
			if (item.subtitle == null) {
				item.subtitle = subtitle;
				changed = true;
			} else if (!item.subtitle.equals(subtitle)) {
				item.subtitle = subtitle;
				changed = true;
			}
		} catch (TelepathyException2 e) {
			Logger.logException(e);
		}
		// Status code
		int statusCode = RemoteDeviceCache.getInstance().getStatusCode(remote.getDeviceKey());
		if (item.statusCode != statusCode) {
			item.statusCode = statusCode;
			changed = true;
		}
		// Changed
		try {
			boolean flagged = isFlagged(remote);
			if (item.changed != flagged) {
				item.changed = flagged;
				changed = true;
			}
		} catch (TelepathyException2 e) {
			Logger.logException(e);
		}
		// True if any shown field differed, letting callers skip notifying the adapter when
		// nothing moved.
		return changed;
	}
	// Returns the subtitle
	protected abstract String getSubtitle(RemoteDevice remote) throws TelepathyException2;
	// Determines whether an item is flagged
	protected abstract boolean isFlagged(RemoteDevice remote) throws TelepathyException2;
	// Refreshes the list
	public abstract void refresh();
	// Reloads the list
	public abstract void reload();
	// Determines whether an item can be selected
	protected abstract boolean canSelectItem(View view, int position);
	// Notifies the adapter that the data set has changed
	protected void notifyAdapterChanged() {
		// Posting keeps notifyDataSetChanged on the handler's thread even when updates run on a
		// worker thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	// List item
	protected class ListItem {
		public boolean selected = false;
		public String key = null;
		public Bitmap icon = null;
		public String friendlyName = null;
		public String subtitle = null;
		public int statusCode = 0;
		public boolean changed = false;
		public String ipAddress = null;
		/**
		 * The changed argument is not stored, so the flag stays false until updateItem sets it.
		 */
		public ListItem(String key, Bitmap icon, String friendlyName, String subtitle, int statusCode, boolean changed) {
			this.key = key;
			this.icon = icon;
			this.friendlyName = friendlyName;
			this.subtitle = subtitle;
			this.statusCode = statusCode;
		}
		// Additional constructor
		public ListItem(Bitmap icon, String friendlyName, String ipAddress, String subtitle) {
			// Initialize
			selected = false;
			key = null;
			// Set properties
			this.icon = icon;
			this.friendlyName = friendlyName;
			this.subtitle = subtitle;
			// This constructor always marks the item with status 1 and changed true, and leaves
			// the key null.
			statusCode = 1;
			// Set the address and changed state
			this.ipAddress = ipAddress;
			this.changed = true;
		}
	};
	// List adapter
	protected abstract class ItemAdapter extends BaseAdapter {
		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so stable ids cannot tell rows apart.
			return 0;
		}
		@Override
		public Object getItem(int position) {
			synchronized (items) {
				if (items.size() > position) {
					return items.get(position);
				} else {
					return null;
				}
			}
		}
	};
}
