/*
 * Builds the rows shown by a TV channel list from channels held in DigitalContentCache for the
 * devices known to RemoteDeviceCache. Callers start a rebuild with requestItemListByType,
 * requestItemList or requestGroupList. Each one bumps requestId, cancels the previous build and
 * submits an ItemListTask or GroupListTask to a single-thread executor. That task waits for
 * devices, builds a fresh list of headers, channels and groups, swaps it into items, checkedItems
 * and groups under listLock, and reports through ListListener. Category-4 cache loads rebuild
 * channelsByDevice through dataListener; that step keeps removed channels out, reapplies queued
 * flag edits from pendingChanges, and then notifies ChangeListener. release unregisters from the
 * cache and shuts the executor down.
 */
package com.ralverio.nasneaccess.tv;

import android.content.Context;
import android.text.format.DateFormat;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.DigitalContentCache;
import com.ralverio.nasneaccess.common.LiveListSettings;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.guide.ProgramInfo;
import com.ralverio.nasneaccess.preferences.SettingsStore;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Each instance registers a cache listener in its constructor, and only release removes it again.
 */
public class TvListManager {
	/**
	 * A section row placed in items; firstPosition is the index in items where the header itself
	 * sits, which getGroupStart and getGroupAt use to map between sections and item positions.
	 */
	public class ListHeader {
		public String title = null;
		public String subtitle = null;
		public int firstPosition = -1;
		public int sourceType = -1;
		
		public ListHeader(String inTitle, String inSubtitle, int inPos) {
			title = inTitle;
			subtitle = inSubtitle;
			firstPosition = inPos;
		}
	}
	
	/**
	 * Both callbacks run on the executor thread with listLock held and carry the id the request
	 * method returned. A build that aborts during or after the device wait sends onRequestStarted
	 * without a matching onRequestFinished.
	 */
	public interface ListListener extends EventListener {
		public void onRequestStarted(int requestId);
		public void onRequestFinished(int requestId);
	}
	
	/**
	 * Called with listenerLock held after every successful cache load, whatever its category, on
	 * the thread the cache uses to report loads.
	 */
	public interface ChangeListener extends EventListener {
		public void onDataChanged(int dataType, String deviceId);
	}
	
	/**
	 * A flag edit on a channel that is reapplied to freshly loaded items until it is confirmed.
	 * done is set by onLoadStart for selected changes, and the following successful load then
	 * discards the change.
	 */
	private class PendingChange {
		public TvItem channel;
		public boolean selected;
		public boolean done;
		
		public PendingChange(TvItem item, boolean state) {
			channel = item;
			selected = state;
			done = false;
		}
	}
	
	/**
	 * Guards changeListener only.
	 */
	private Object listenerLock;
	/**
	 * Guards items, checkedItems, groups, removedChannels, pendingChanges, channelsByDevice and
	 * listListener.
	 */
	private Object listLock;
	private ListListener listListener;
	private ChangeListener changeListener;
	private ExecutorService executor;
	/**
	 * The latest submitted build; each request cancels it before submitting the next one.
	 */
	private Future<?> refreshTask;
	/**
	 * Incremented by every request method on the caller thread and captured by the task, so
	 * listeners can tell which request a callback belongs to.
	 */
	private int requestId;
	private boolean destroyed;
	private Context context;
	/**
	 * Channels taken out by removeChannel; a reload that still reports them leaves them out, and
	 * an entry is forgotten once a reload no longer contains it.
	 */
	private List<TvItem> removedChannels;
	private List<PendingChange> pendingChanges;
	/**
	 * Mixed rows of ListHeader, TvItem, TvItemGroup and a trailing plain Object. Request methods
	 * and release clear it in place, and a finishing task replaces it with a new list.
	 */
	private List<Object> items;
	/**
	 * Bit i marks items row i as checked; toggleChecked only flips bits for TvItem rows.
	 */
	private BitSet checkedItems;
	private List<ListHeader> groups;
	/**
	 * Category-4 channels per device id, seeded in the constructor and replaced as a whole on each
	 * category-4 load.
	 */
	private Map<String,List<TvItem>> channelsByDevice;
	/**
	 * Set by a new request while a build is still running, and by release. waitForDevicesReady and
	 * the task bodies poll it and clear it when they abort.
	 */
	private boolean cancelRequested;
	
	private DigitalContentCache.CacheListener dataListener = new DigitalContentCache.CacheListener() {
		@Override
		public void onLoadStart(int inCategory, String inDeviceId) {
			// Marks every selected pending change whose channel id equals the id being loaded as
			// done, so the success that follows drops it instead of copying its flags again.
			if (inCategory == 4) {
				synchronized (listLock) {
					for (PendingChange pending : pendingChanges) {
						if (pending.selected && pending.channel.getChannelId().compareTo(inDeviceId) == 0) {
							pending.done = true;
						}
					}
				}
			}
		}
		
		@Override
		public void onLoadSuccess(int inCategory, String inDeviceId) {
			// Rebuilds the device's channel list from the fresh category-4 data, with all shared
			// lists touched under listLock.
			if (inCategory == 4) {
				synchronized (listLock) {
					List<ProgramInfo> programs = DigitalContentCache.getInstance().getCategory4Items(inDeviceId);
					List<TvItem> channels = new ArrayList<TvItem>(programs.size());
					List<TvItem> matches = new ArrayList<TvItem>();
					boolean isMatch;

					// A fresh item that matches a removed channel by both channel id and path is
					// held in matches instead of being listed, so a removed channel stays hidden
					// while the device still reports it.
					for (ProgramInfo info : programs) {
						TvItem tvitem = new TvItem(info);
						isMatch = false;
						
						for (TvItem removed : removedChannels) {
							if (removed.getChannelId().compareTo(tvitem.getChannelId()) == 0 && removed.getPath().compareTo(tvitem.getPath()) == 0) {
								isMatch = true;
								matches.add(tvitem);
								break;
							}
						}

						if (!isMatch) {
							channels.add(tvitem);
						}
					}
					
					// Removed entries with no match in this load are forgotten: for example,
					// removed {A, B} and a load that contains only A leaves removedChannels as
					// {A}.
					for (Iterator<TvItem> removedIterator = removedChannels.iterator(); removedIterator.hasNext(); ) {
						TvItem removed = removedIterator.next();
						isMatch = true;

						for (TvItem match : matches) {
							if (removed.getChannelId().compareTo(match.getChannelId()) == 0 && removed.getPath().compareTo(match.getPath()) == 0) {
								isMatch = false;
								break;
							}
						}

						if (isMatch) {
							removedIterator.remove();
						}
					}
					
					// Changes marked done are dropped. The rest copy their flags onto the fresh
					// item with the same channel id and path, so local edits stay visible until a
					// load confirms them. The inner scan stops at the first item whose channel id
					// differs from the change's.
					for (Iterator<PendingChange> pendingIterator = pendingChanges.iterator(); pendingIterator.hasNext(); ) {
						PendingChange pending = pendingIterator.next();
						
						if (pending.done) {
							pendingIterator.remove();
						}
						else {
							for (TvItem item : channels) {
								if (pending.channel.getChannelId().compareTo(item.getChannelId()) == 0) {
									if (pending.channel.getPath().compareTo(item.getPath()) == 0) {
										item.setProtectedFlag(pending.channel.isProtectedFlag());
										item.setRecordingFlag(pending.channel.isRecordingFlag());
										item.setDeletableFlag(pending.channel.isAvailableToWatch());
										break;
									}
								}
								else {
									break;
								}
							}
						}
					}
					
					// Replacing the map entry leaves any list obtained earlier from
					// getChannelsForDevice holding the previous contents.
					channelsByDevice.put(inDeviceId, channels);
				}
			}
			
			// The change listener is told about every successful load, not only category-4 ones.
			synchronized (listenerLock) {
				if (changeListener != null) {
					changeListener.onDataChanged(inCategory, inDeviceId);
				}
			}
		}
		
		// A failed load leaves channelsByDevice, removedChannels and pendingChanges as they were.
		@Override
		public void onLoadFailed(int inCategory, String inDeviceId) {
		}
	};
	
	/**
	 * The listener is registered before the map is seeded. Seeding wraps each known device's
	 * cached category-4 items without the removed or pending handling the listener applies, since
	 * both of those lists start empty.
	 */
	public TvListManager(Context inCtx) {
		listenerLock = new Object();
		listLock = new Object();
		executor = Executors.newSingleThreadExecutor();
		refreshTask = null;
		requestId = 0;
		destroyed = false;
		cancelRequested = false;
		removedChannels = new ArrayList<TvItem>();
		pendingChanges = new ArrayList<PendingChange>();
		items = new ArrayList<Object>();
		checkedItems = new BitSet();
		groups = new ArrayList<ListHeader>();
		channelsByDevice = new HashMap<String, List<TvItem>>();
		context = inCtx;
		DigitalContentCache.addListener(dataListener);
		String[] deviceIds = RemoteDeviceCache.getInstance().getDeviceIds();
		
		for (int i = 0; i < deviceIds.length; ++i) {
			String deviceId = deviceIds[i];
			List<ProgramInfo> programs = DigitalContentCache.getInstance().getCategory4Items(deviceId);
			List<TvItem> channels = new ArrayList<TvItem>(programs.size());
			
			for (ProgramInfo info : programs) {
				channels.add(new TvItem(info));
			}
			
			channelsByDevice.put(deviceId, channels);
		}
	}
	
	/**
	 * Wraps each cached category-1 item of the device in a new TvItem and returns a new list on
	 * every call; the satellite and cable loaders below do the same for categories 2 and 3.
	 */
	private List<TvItem> loadTerrestrialChannels(String inId) {
		List<TvItem> channels = new ArrayList<TvItem>();
		List<ProgramInfo> items = DigitalContentCache.getInstance().getCategory1Items(inId);
		
		for (ProgramInfo info : items) {
			channels.add(new TvItem(info));
		}
		
		return channels;
	}
	
	private List<TvItem> loadSatelliteChannels(String inId) {
		List<TvItem> channels = new ArrayList<TvItem>();
		List<ProgramInfo> items = DigitalContentCache.getInstance().getCategory2Items(inId);
		
		for (ProgramInfo info : items) {
			channels.add(new TvItem(info));
		}
		
		return channels;
	}
	
	private List<TvItem> loadCableChannels(String inId) {
		List<TvItem> channels = new ArrayList<TvItem>();
		List<ProgramInfo> items = DigitalContentCache.getInstance().getCategory3Items(inId);
		
		for (ProgramInfo info : items) {
			channels.add(new TvItem(info));
		}
		
		return channels;
	}
	
	/**
	 * True for quality 2 or downloadable items; filterVisibleChannels skips these only when the
	 * TvDisableChannel setting is false.
	 */
	private boolean isHiddenChannel(TvItem inItem) {
		return inItem.getQuality() == 2 || inItem.isDownloadable();
	}
	
	/**
	 * Compares a channel with the previous remote channel from the same source list. With no
	 * previous item, or with different durations, it is never a duplicate. Duration 2 needs the
	 * kinds to agree under the 65528 mask and the titles to be equal. Duration 3 needs category,
	 * label and title all to agree. Duration 4, or any other value, never counts. Two nulls count
	 * as equal; a single null counts as different.
	 */
	private boolean isDuplicateChannel(TvItem inItem, TvItem inPrevItem) {
		boolean isDuplicate = false;
		
		if (inPrevItem != null) {
			int duration = inItem.getDuration();
			
			if (duration == inPrevItem.getDuration()) {
				switch (duration) {
				case 2:
					if ((inItem.getKind() & 65528) == (inPrevItem.getKind() & 65528)) {
						String itemName = inItem.getTitle(context);
						String prevName = inPrevItem.getTitle(context);
						
						if (itemName == null && prevName == null) {
							isDuplicate = true;
						}
						else if (itemName != null && prevName != null && itemName.compareTo(prevName) == 0) {
							isDuplicate = true;
						}
					}

					break;
				case 3:
					if (inItem.getCategory() == inPrevItem.getCategory()) {
						String itemLabel = inItem.getLabelText();
						String prevLabel = inPrevItem.getLabelText();
						
						if ((itemLabel == null && prevLabel == null) || (itemLabel != null && prevLabel != null && itemLabel.compareTo(prevLabel) == 0)) {
							String itemName = inItem.getTitle(context);
							String prevName = inPrevItem.getTitle(context);
							
							if (itemName == null && prevName == null) {
								isDuplicate = true;
							}
							else if (itemName != null && prevName != null && itemName.compareTo(prevName) == 0) {
								isDuplicate = true;
							}
						}
					}

					break;
				case 4:
					break;
				}
			}
		}
		
		return isDuplicate;
	}
	
	/**
	 * Keeps the input order. Remote, non-premium channels at level 1 or 165 are listed unless
	 * TvSubChannel is false and they duplicate the previous remote channel. Remote channels at
	 * other levels, and premium ones, are left out. For example, A then a duplicate A' at level 1
	 * gives [A] with TvSubChannel false and [A, A'] with it true.
	 */
	private List<TvItem> filterVisibleChannels(List<TvItem> inChannels) {
		List<TvItem> result = new ArrayList<TvItem>();
		boolean allowSubChannel = SettingsStore.getInstance().getBoolean("TvSubChannel", false);
		boolean disableHidden = SettingsStore.getInstance().getBoolean("TvDisableChannel", true);
		TvItem prevItem = null;
		
		for (TvItem channel : inChannels) {
			if (channel.isRemote()) {
				if (channel.isPremium() == false) {
					// A skipped hidden channel still becomes the comparison item, so a duplicate
					// of it right after it is dropped as well.
					if (disableHidden == false && isHiddenChannel(channel)) {
						prevItem = channel;
						continue;
					}
					
					switch (channel.getLevel()) {
					case 1:
						if (allowSubChannel) {
							result.add(channel);
						}
						else if (isDuplicateChannel(channel, prevItem) == false) {
							result.add(channel);
						}
						
						break;
					case 165:
						if (allowSubChannel) {
							result.add(channel);
						}
						else if (isDuplicateChannel(channel, prevItem) == false) {
							result.add(channel);
						}
						
						break;
					default:
						break;
					}
				}
				
				// Every remote channel, whether listed or not (premium ones included), becomes the
				// item the next remote channel is compared with.
				prevItem = channel;
			}
			else {
				// Non-remote items are always listed and do not replace the comparison item.
				result.add(channel);
			}
		}

		return result;
	}
	
	/**
	 * Returns the stored list itself, not a copy, or a new empty list for an unknown id;
	 * addDeviceItems copies the result before it is sorted.
	 */
	private List<TvItem> getChannelsForDevice(String inId) {
		synchronized (listLock) {
			List<TvItem> channels = channelsByDevice.get(inId);
			
			if (channels == null) {
				channels = new ArrayList<TvItem>();
			}
			
			return channels;
		}
	}
	
	// Waits up to 60 seconds for a device to be loaded and up to 60 more for busy devices; false when cancelled.
	private boolean waitForDevicesReady() {
		// Each pass sleeps one second and then checks cancelRequested. A cancel clears the flag
		// and returns false, while a timeout just moves on to the next phase and finally returns
		// true. An interrupt from cancel(true) only ends the current sleep early; it is logged,
		// and the flag check then ends the wait.
		int waitCount = 0;
		
		while (hasConnectedDevice() == false && waitCount < 60) {
			try {
				Thread.sleep(1000L);
			}
			catch (InterruptedException e) {
				Logger.logException(e);
			}
			
			if (cancelRequested) {
				cancelRequested = false;
				return false;
			}
			
			waitCount++;
		}
		
		waitCount = 0;
		
		while (hasBusyDevice() && waitCount < 60) {
			try {
				Thread.sleep(1000L);
			}
			catch (InterruptedException e) {
				Logger.logException(e);
			}
			
			if (cancelRequested) {
				cancelRequested = false;
				return false;
			}
			
			waitCount++;
		}
		
		return true;
	}
	
	/**
	 * True when no devices are known at all, which ends the first wait at once, or when at least
	 * one known device reports itself loaded.
	 */
	public boolean hasConnectedDevice() {
		boolean result = false;
		String[] deviceIds = RemoteDeviceCache.getInstance().getDeviceIds();
		
		if (deviceIds.length == 0) {
			result = true;
		}
		else {
			for (int i = 0; i < deviceIds.length; ++i) {
				if (DigitalContentCache.getInstance().isLoaded(deviceIds[i])) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * True while any known device is still loading; with no devices it is false, so the second
	 * wait is skipped.
	 */
	public boolean hasBusyDevice() {
		boolean isBusy = false;
		String[] deviceIds = RemoteDeviceCache.getInstance().getDeviceIds();
		
		for (int i = 0; i < deviceIds.length; ++i) {
			if (DigitalContentCache.getInstance().isLoading(deviceIds[i])) {
				isBusy = true;
				break;
			}
		}
		
		return isBusy;
	}
	
	/**
	 * Clears the shown rows at once, so readers see an empty list while the new build runs. A
	 * running task is flagged to abort before cancel(true) interrupts it, while a queued one is
	 * only cancelled. After release the id still increments but no task is submitted. Type 0
	 * builds the live-list device's sections, type 1 builds all devices' stored channels by date,
	 * and any other type finishes with an empty list.
	 */
	public int requestItemListByType(int inType) {
		synchronized (listLock) {
			items.clear();
			checkedItems.clear();
			groups.clear();
		}
		
		requestId++;
		
		if (!destroyed) {
			if (refreshTask != null) {
				if (refreshTask.isDone() == false) {
					cancelRequested = true;
				}
				
				refreshTask.cancel(true);
			}
			
			refreshTask = executor.submit(new ItemListTask(requestId, inType));
		}
		
		return requestId;
	}
	
	/**
	 * Same clear, cancel and submit sequence as requestItemListByType, but the task builds from
	 * the group's kind and its first item.
	 */
	public int requestItemList(TvItemGroup inGroup) {
		synchronized (listLock) {
			items.clear();
			checkedItems.clear();
			groups.clear();
		}
		
		requestId++;
		
		if (!destroyed) {
			if (refreshTask != null) {
				if (refreshTask.isDone() == false) {
					cancelRequested = true;
				}
				
				refreshTask.cancel(true);
			}
			
			refreshTask = executor.submit(new ItemListTask(requestId, inGroup));
		}
		
		return requestId;
	}
	
	/**
	 * Same sequence again, building grouped rows with GroupListTask; inGroupBy 2 to 5 pick a
	 * layout, and 4 builds without waiting for devices.
	 */
	public int requestGroupList(int inGroupBy) {
		synchronized (listLock) {
			items.clear();
			checkedItems.clear();
			groups.clear();
		}
		
		requestId++;
			
		if (!destroyed) {
			if (refreshTask != null) {
				if (refreshTask.isDone() == false) {
					cancelRequested = true;
				}
				
				refreshTask.cancel(true);
			}
			
			refreshTask = executor.submit(new GroupListTask(requestId, inGroupBy));
		}
		
		return requestId;
	}
	
	public void release() {
		// destroyed and the cancel flag are set first, so a running build stops at its next check;
		// only then does the method unregister, cancel and shut down the executor.
		destroyed = true;
		cancelRequested = true;
		DigitalContentCache.removeListener(dataListener);
		
		if (refreshTask != null) {
			refreshTask.cancel(true);
		}
		
		executor.shutdown();
		
		// With listListener cleared, a build that still completes after this point swaps in its
		// rows but reports to nobody.
		synchronized (listLock) {
			items.clear();
			checkedItems.clear();
			groups.clear();
			listListener = null;
		}
		
		synchronized (listenerLock) {
			changeListener = null;
		}
	}
	
	public void setListListener(ListListener inListener) {
		synchronized (listLock) {
			listListener = inListener;
		}
	}
	
	public void setChangeListener(ChangeListener inListener) {
		synchronized (listenerLock) {
			changeListener = inListener;
		}
	}

	/**
	 * inPos is a section index, not an item position; the result is that header's index in items,
	 * or 0 when inPos is past the last section.
	 */
	public int getGroupStart(int inPos) {
		int position = 0;
		
		synchronized (listLock) {
			if (inPos < groups.size()) {
				position = groups.get(inPos).firstPosition;
			}
		}
		
		return position;
	}
	
	/**
	 * Finds the section that holds item position inPos by checking consecutive header starts. For
	 * example, headers at 0 and 5 return the first header for positions 0 to 4 and the second for
	 * 5 or more. A position before the first header gives null.
	 */
	public ListHeader getGroupAt(int inPos) {
		ListHeader header = null;

		synchronized (listLock) {
			if (groups.isEmpty()) {
				return header;
			}
			
			for (int i = 0; i < groups.size() - 1; ++i) {
				if (inPos >= groups.get(i).firstPosition && inPos < groups.get(i + 1).firstPosition) {
					header = groups.get(i);
					break;
				}
			}
			
			if (inPos >= groups.get(groups.size() - 1).firstPosition) {
				header = groups.get(groups.size() - 1);
			}
		}
		
		return header;
	}
	
	/**
	 * Returns subtitles in section order; for device sections the subtitle includes the device
	 * name.
	 */
	public ArrayList<String> getGroupTitles() {
		ArrayList<String> titles = new ArrayList<String>();
		
		synchronized (listLock) {
			for (int i = 0; i < groups.size(); ++i) {
				titles.add(groups.get(i).subtitle);
			}
		}
		
		return titles;
	}
	
	/**
	 * Returns the live list: requests and release clear it in place, and a finishing task swaps in
	 * a new one that earlier holders do not see.
	 */
	public List<Object> getItems() {
		synchronized (listLock) {
			return items;
		}
	}
	
	/**
	 * Only bits below items.size() are counted.
	 */
	public boolean hasCheckedItems() {
		boolean result = false;
		
		synchronized (listLock) {
			for (int i = 0; i < items.size(); ++i) {
				if (checkedItems.get(i)) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Collects the checked TvItem rows in list order.
	 */
	public List<TvItem> getCheckedChannels() {
		List<TvItem> checkedChannels = new ArrayList<TvItem>();
		
		synchronized (listLock) {
			for (int i = 0; i < items.size(); ++i) {
				if (checkedItems.get(i) && items.get(i) instanceof TvItem) {
					checkedChannels.add((TvItem)items.get(i));
				}
			}
		}
		
		return checkedChannels;
	}
	
	/**
	 * Returns the live BitSet, which is cleared in place by requests and replaced when a task
	 * finishes, in step with items.
	 */
	public BitSet getCheckedItems() {
		synchronized (listLock) {
			return checkedItems;
		}
	}
	
	/**
	 * Returns true for any position inside items, header or group rows included, although only
	 * TvItem rows flip their bit.
	 */
	public boolean toggleChecked(int inPos) {
		boolean result = false;
		
		synchronized (listLock) {
			if (items.size() > inPos) {
				result = true;
				
				if (items.get(inPos) instanceof TvItem) {
					checkedItems.set(inPos, checkedItems.get(inPos) == false);
				}
			}
		}
		
		return result;
	}
	
	public void clearChecked() {
		synchronized (listLock) {
			checkedItems.clear();
		}
	}
	
	/**
	 * Looks up the device list by the item's channel id, moves the first channel with the same
	 * path into removedChannels and takes it off that list. Rows already built in items are left
	 * unchanged.
	 */
	public void removeChannel(TvItem inChannel) {
		String path = inChannel.getPath();
		String deviceId = inChannel.getChannelId();
		
		synchronized (listLock) {
			List<TvItem> channels = channelsByDevice.get(deviceId);
			
			for (int i = 0; i < channels.size(); ++i) {
				if (channels.get(i).getPath().compareTo(path) == 0) {
					removedChannels.add(channels.get(i));
					channels.remove(i);
					break;
				}
			}
		}
	}
	
	/**
	 * Sets the recording flag on the given item, on the first matching row in items and on the
	 * stored channel. It then queues the item as a pending change unless one with the same path
	 * and channel id already exists, so the next reload copies the flags back.
	 */
	public void setChannelFavorite(TvItem inChannel, boolean inSelected) {
		String path = inChannel.getPath();
		String deviceId = inChannel.getChannelId();
		
		synchronized (listLock) {
			inChannel.setRecordingFlag(inSelected);
			
			for (int i = 0; i < items.size(); ++i) {
				if (items.get(i) instanceof TvItem) {
					TvItem item = (TvItem)items.get(i);
					
					if (item.getPath().compareTo(path) == 0 && item.getChannelId().compareTo(deviceId) == 0) {
						item.setRecordingFlag(inSelected);
						break;
					}
				}
			}
			
			List<TvItem> channels = getChannelsForDevice(deviceId);
			
			for (TvItem item : channels) {
				if (item.getPath().compareTo(path) == 0) {
					item.setRecordingFlag(inSelected);
					break;
				}
			}
			
			boolean isExisting = false;
			
			for (PendingChange change : pendingChanges) {
				if (change.channel.getPath().compareTo(inChannel.getPath()) == 0 && change.channel.getChannelId().compareTo(inChannel.getChannelId()) == 0) {
					isExisting = true;
					break;
				}
			}
			
			if (isExisting == false) {
				pendingChanges.add(new PendingChange(inChannel, true));
			}
		}
	}
	
	/**
	 * Same steps as setChannelFavorite, applied to the deletable flag.
	 */
	public void setChannelLocked(TvItem inChannel, boolean inSelected) {
		String path = inChannel.getPath();
		String deviceId = inChannel.getChannelId();
		
		synchronized (listLock) {
			inChannel.setDeletableFlag(inSelected);
			
			for (int i = 0; i < items.size(); ++i) {
				if (items.get(i) instanceof TvItem) {
					TvItem item = (TvItem)items.get(i);
					
					if (item.getPath().compareTo(path) == 0 && item.getChannelId().compareTo(deviceId) == 0) {
						item.setDeletableFlag(inSelected);
						break;
					}
				}
			}
			
			List<TvItem> channels = getChannelsForDevice(deviceId);
			
			for (TvItem item : channels) {
				if (item.getPath().compareTo(path) == 0) {
					item.setDeletableFlag(inSelected);
					break;
				}
			}
			
			boolean isExisting = false;
			
			for (PendingChange change : pendingChanges) {
				if (change.channel.getPath().compareTo(inChannel.getPath()) == 0 && change.channel.getChannelId().compareTo(inChannel.getChannelId()) == 0) {
					isExisting = true;
					break;
				}
			}
			
			if (isExisting == false) {
				pendingChanges.add(new PendingChange(inChannel, true));
			}
		}
	}
	
	/**
	 * Same steps for the protected flag, skipped entirely once released. An existing pending
	 * change is kept but gets inVisible as its selected state, and a new change is queued with
	 * inVisible; that value decides whether onLoadStart marks it done.
	 */
	public void setChannelHidden(TvItem inChannel, boolean inSelected, boolean inVisible) {
		if (!destroyed) {
			String path = inChannel.getPath();
			String deviceId = inChannel.getChannelId();
			
			synchronized (listLock) {
				inChannel.setProtectedFlag(inSelected);
				
				for (int i = 0; i < items.size(); ++i) {
					if (items.get(i) instanceof TvItem) {
						TvItem item = (TvItem)items.get(i);
						
						if (item.getPath().compareTo(path) == 0 && item.getChannelId().compareTo(deviceId) == 0) {
							item.setProtectedFlag(inSelected);
							break;
						}
					}
				}
				
				List<TvItem> channels = getChannelsForDevice(deviceId);
				
				for (TvItem item : channels) {
					if (item.getPath().compareTo(path) == 0) {
						item.setProtectedFlag(inSelected);
						break;
					}
				}
				
				boolean isExisting = false;
				
				for (PendingChange change : pendingChanges) {
					if (change.channel.getPath().compareTo(path) == 0 && change.channel.getChannelId().compareTo(deviceId) == 0) {
						change.selected = inVisible;
						isExisting = true;
						break;
					}
				}
				
				if (isExisting == false) {
					pendingChanges.add(new PendingChange(inChannel, inVisible));
				}
			}
		}
	}
	
	/**
	 * Builds a flat row list for one request. The constructor used decides whether group or type
	 * drives it, and run checks group first.
	 */
	private class ItemListTask implements Runnable {
		private int requestId;
		private int type;
		private TvItemGroup group;
		
		public ItemListTask(int inRequestId, int inType) {
			group = null;
			type = -1;
			requestId = inRequestId;
			type = inType;
		}
		
		public ItemListTask(int inRequestId, TvItemGroup inGroup) {
			group = null;
			type = -1;
			requestId = inRequestId;
			group = inGroup;
		}
		
		/**
		 * A status code of 0 matches only type 15. Otherwise the status code is used as a count,
		 * and the item matches when any of its first statusCode sub-items maps to inType through
		 * getItemIconIndex. Each item is added at most once.
		 */
		private List<TvItem> filterByType(List<TvItem> inItems, int inType) {
			List<TvItem> matches = new ArrayList<TvItem>();
			
			for (TvItem item : inItems) {
				if (item.getStatusCode() == 0) {
					if (inType == 15) {
						matches.add(item);
					}
				}
				else {
					for (int i = 0; i < item.getStatusCode(); ++i) {
						if (UiUtility.getItemIconIndex(item.getSubItem(i)) == inType) {
							matches.add(item);
							break;
						}
					}
				}
			}
			
			return matches;
		}
		
		/**
		 * Shows the terrestrial, BS and CS sections of the live-list device.
		 */
		private void addDefaultItems(List<Object> inItems, List<ListHeader> inGroups) {
			LiveListSettings settings = new LiveListSettings();
			String defaultId = settings.getLiveListId();
			addDeviceSections(inItems, inGroups, defaultId);
		}
		
		/**
		 * A remote target gets the same rows as addDefaultItems. Otherwise the stored channels of
		 * every device whose start falls in the target's year and month are listed in date
		 * sections.
		 */
		private void addItemsOfSameMonth(List<Object> inItems, List<ListHeader> inGroups, TvItem inTarget) {
			if (inTarget.isRemote()) {
				LiveListSettings settings = new LiveListSettings();
				String defaultId = settings.getLiveListId();
				addDeviceSections(inItems, inGroups, defaultId);
			}
			else {
				Calendar target = UiUtility.getRoundedCalendar(inTarget.getStartTime());
				List<TvItem> sameMonth = new ArrayList<TvItem>();
				String[] deviceIds = RemoteDeviceCache.getInstance().getDeviceIds();
				
				synchronized (listLock) {
					for (int i = 0; i < deviceIds.length; ++i) {
						String id = deviceIds[i];
						List<TvItem> channels = getChannelsForDevice(id);
						
						for (TvItem item : channels) {
							Calendar current = UiUtility.getRoundedCalendar(item.getStartTime());
							
							// Calendar fields 1 and 2 are YEAR and MONTH, so any item from the
							// same month of the same year as the target matches.
							if (target.get(1) == current.get(1) && target.get(2) == current.get(2)) {
								sameMonth.add(item);
							}
						}
					}
				}
				
				addSectionedItems(inItems, inGroups, sameMonth);
			}
		}
		
		/**
		 * A copy of the device list from getChannelsForDevice is taken under listLock, then
		 * passed on and sorted.
		 */
		private void addDeviceItems(List<Object> inItems, List<ListHeader> inGroups, String inId) {
			// The device's live source sections come first, with its stored channels in date
			// sections after them.
			addDeviceSections(inItems, inGroups, inId);
			List<TvItem> channels;
			
			synchronized (listLock) {
				// Without the copy, the in-place sort in addSectionedItems would reorder the list
				// stored in channelsByDevice.
				channels = new ArrayList<TvItem>(getChannelsForDevice(inId));
			}
			
			addSectionedItems(inItems, inGroups, channels);
		}
		
		/**
		 * Sorts inChannels in place with RecordComparator(-1), then adds a date header before an
		 * item whenever its month-day label differs, ignoring case, from the last header so far.
		 * Items whose start time is Long.MIN_VALUE fall under the unknown label. For example,
		 * starts on two different days give header, items, header, items.
		 */
		private void addSectionedItems(List<Object> inItems, List<ListHeader> inGroups, List<TvItem> inChannels) {
			RecordComparator comparator = new RecordComparator(-1);
			Collections.sort(inChannels, comparator);
			
			for (int i = 0; i < inChannels.size(); ++i) {
				TvItem item = inChannels.get(i);
				String name = context.getString(R.string.label_unknown);
				
				if (item.getStartTime() != Long.MIN_VALUE) {
					Calendar current = UiUtility.getRoundedCalendar(item.getStartTime());
					// Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND; zeroing
					// them formats the start of that day.
					current.set(11, 0);
					current.set(12, 0);
					current.set(13, 0);
					current.set(14, 0);
					name = (String)DateFormat.format(context.getString(R.string.date_format_month_day), current);
				}
				
				// firstPosition is where the header goes if it is added, which is before the item
				// that follows it.
				ListHeader group = new ListHeader(name, name, inItems.size());
				
				if (group != null) {
					if (inGroups.isEmpty() == false) {
						if (!inGroups.get(inGroups.size() - 1).title.equalsIgnoreCase(group.title)) {
							inItems.add(group);
							inGroups.add(group);
						}
					}
					else {
						inItems.add(group);
						inGroups.add(group);
					}
				}
				
				inItems.add(item);
			}
		}
		
		/**
		 * Merges the stored channels of every known device, copied under listLock, into one list
		 * of date sections.
		 */
		private void addAllDeviceItems(List<Object> inItems, List<ListHeader> inGroups) {
			List<TvItem> all = new ArrayList<TvItem>();
			String[] deviceIds = RemoteDeviceCache.getInstance().getDeviceIds();
			
			synchronized (listLock) {
				for (int i = 0; i < deviceIds.length; ++i) {
					String id = deviceIds[i];
					List<TvItem> channels = getChannelsForDevice(id);
					all.addAll(channels);
				}
			}
			
			addSectionedItems(inItems, inGroups, all);
		}
		
		/**
		 * For one device, loads the three source lists, filters each one and sorts it with
		 * RecordComparator(1). It then appends a header and that source's channels for each
		 * non-empty source, in terrestrial, BS, CS order. Each header's subtitle is the label, a
		 * space, and the device name.
		 */
		private void addDeviceSections(List<Object> inItems, List<ListHeader> inGroups, String inId) {
			List<TvItem> terrestrial = loadTerrestrialChannels(inId);
			List<TvItem> satellite = loadSatelliteChannels(inId);
			List<TvItem> cable = loadCableChannels(inId);
			terrestrial = filterVisibleChannels(terrestrial);
			satellite = filterVisibleChannels(satellite);
			cable = filterVisibleChannels(cable);
			RecordComparator comparator = new RecordComparator(1);
			Collections.sort(terrestrial, comparator);
			Collections.sort(satellite, comparator);
			Collections.sort(cable, comparator);
			String block = " " + RemoteDeviceCache.getInstance().getDeviceName(inId);

			if (terrestrial.isEmpty() == false) {
				String name = context.getString(R.string.label_terrestrial);
				ListHeader group = new ListHeader(name, name + block, inItems.size());
				inItems.add(group);
				inGroups.add(group);
				inItems.addAll(terrestrial);
			}
			
			if (satellite.isEmpty() == false) {
				String name = context.getString(R.string.label_bs);
				ListHeader group = new ListHeader(name, name + block, inItems.size());
				inItems.add(group);
				inGroups.add(group);
				inItems.addAll(satellite);
			}
			
			if (cable.isEmpty() == false) {
				String name = context.getString(R.string.label_cs);
				ListHeader group = new ListHeader(name, name + block, inItems.size());
				inItems.add(group);
				inGroups.add(group);
				inItems.addAll(cable);
			}
		}
		
		/**
		 * Uses the group's subtype as the filter on the live-list device's filtered channels from
		 * all three sources. These are sorted together, and a source header is added each time the
		 * duration-derived label changes. Matching stored channels of every device follow in date
		 * sections.
		 */
		private void addTypeItems(List<Object> inItems, List<ListHeader> inGroups, TvItem inTarget) {
			int type = group.getSubtype();
			List<TvItem> all = new ArrayList<TvItem>();
			LiveListSettings settings = new LiveListSettings();
			String defaultId = settings.getLiveListId();
			List<TvItem> terrestrial = loadTerrestrialChannels(defaultId);
			terrestrial = filterVisibleChannels(terrestrial);
			all.addAll(terrestrial);
			List<TvItem> satellite = loadSatelliteChannels(defaultId);
			satellite = filterVisibleChannels(satellite);
			all.addAll(satellite);
			List<TvItem> cable = loadCableChannels(defaultId);
			cable = filterVisibleChannels(cable);
			all.addAll(cable);
			
			List<TvItem> matches = filterByType(all, type);
			RecordComparator comparator = new RecordComparator(1);
			Collections.sort(matches, comparator);
			String block = " " + RemoteDeviceCache.getInstance().getDeviceName(defaultId);
			String terrestrialBlock = context.getString(R.string.label_terrestrial);
			String satelliteBlock = context.getString(R.string.label_bs);
			String cableBlock = context.getString(R.string.label_cs);
			
			for (TvItem item : matches) {
				String name = "";
				
				// Durations 2, 3 and 4 pick the terrestrial, BS and CS labels; any other value is
				// logged and leaves the label empty.
				switch (item.getDuration()) {
				case 2:
					name = terrestrialBlock;
					break;
				case 3:
					name = satelliteBlock;
					break;
				case 4:
					name = cableBlock;
					break;
				default:
					Logger.logVoid();
					break;
				}
				
				ListHeader group = new ListHeader(name, name + block, inItems.size());
				
				if (group != null) {
					if (inGroups.isEmpty() == false) {
						if (!inGroups.get(inGroups.size() - 1).title.equalsIgnoreCase(group.title)) {
							inItems.add(group);
							inGroups.add(group);
						}
					}
					else {
						inItems.add(group);
						inGroups.add(group);
					}
				}
				
				inItems.add(item);
			}
			
			List<TvItem> external = new ArrayList<TvItem>();
			String[] deviceIds = RemoteDeviceCache.getInstance().getDeviceIds();
			
			synchronized (listLock) {
				for (int i = 0; i < deviceIds.length; ++i) {
					String id = deviceIds[i];
					List<TvItem> channels = getChannelsForDevice(id);
					external.addAll(channels);
				}
			}
			
			matches = filterByType(external, type);
			addSectionedItems(inItems, inGroups, matches);
		}
		
		/**
		 * In the source list that the target's duration selects on the live-list device, finds the
		 * first filtered channel with the same timestamp and name and adds it under a source
		 * header. It then adds every stored channel of any device with that timestamp and name in
		 * date sections. A duration other than 2, 3 or 4 skips the first part.
		 */
		private void addMatchingItem(List<Object> inItems, List<ListHeader> inGroups, TvItem inTarget) {
			long startTime = inTarget.getTimestamp();
			LiveListSettings settings = new LiveListSettings();
			String defaultId = settings.getLiveListId();
			List<TvItem> channels = null;
			String name = "";
			String block = " " + RemoteDeviceCache.getInstance().getDeviceName(defaultId);
			
			switch (inTarget.getDuration()) {
			case 2:
				channels = loadTerrestrialChannels(defaultId);
				name = context.getString(R.string.label_terrestrial);
				break;
			case 3:
				channels = loadSatelliteChannels(defaultId);
				name = context.getString(R.string.label_bs);
				break;
			case 4:
				channels = loadCableChannels(defaultId);
				name = context.getString(R.string.label_cs);
				break;
			default:
				name = "";
				Logger.logVoid();
				break;
			}
			
			if (channels != null) {
				channels = filterVisibleChannels(channels);
				
				for (TvItem channel : channels) {
					// A match needs both the exact timestamp and an equal name; only the first
					// such channel is added in this part.
					if (startTime == channel.getTimestamp() && inTarget.getName().compareTo(channel.getName()) == 0) {
						ListHeader group = new ListHeader(name, name + block, inItems.size());
						
						if (group != null) {
							if (inGroups.isEmpty() == false) {
								if (!inGroups.get(inGroups.size() - 1).title.equalsIgnoreCase(group.title)) {
									inItems.add(group);
									inGroups.add(group);
								}
							}
							else {
								inItems.add(group);
								inGroups.add(group);
							}
						}
						
						inItems.add(channel);
						break;
					}
				}
			}
			
			List<TvItem> matches = new ArrayList<TvItem>();
			List<TvItem> all = new ArrayList<TvItem>();
			String[] deviceIds = RemoteDeviceCache.getInstance().getDeviceIds();
			
			synchronized (listLock) {
				for (int i = 0; i < deviceIds.length; ++i) {
					String id = deviceIds[i];
					channels = getChannelsForDevice(id);
					all.addAll(channels);
				}
			}
			
			for (TvItem channel : all) {
				if (startTime == channel.getTimestamp() && inTarget.getName().compareTo(channel.getName()) == 0) {
					matches.add(channel);
				}
			}

			addSectionedItems(inItems, inGroups, matches);
		}
		
		@Override
		public void run() {
			// Reports the start, waits for devices, and then builds into local lists, so readers
			// keep seeing the cleared rows until the swap. An abort from the wait, or a cancel
			// seen after it, ends without onRequestFinished.
			Logger.logWarning("NcbTvListManager", "CreateItemListRunnable run id = " + String.valueOf(requestId));
			List<Object> contents = null;
			ArrayList<ListHeader> titles = null;
			boolean isOpen = false;
			
			synchronized (listLock) {
				if (listListener != null) {
					listListener.onRequestStarted(requestId);
				}
			}
			
			isOpen = waitForDevicesReady();

			if (!isOpen) {
				Logger.logWarning("NcbTvListManager", "CreateItemListRunnable abort retry id = " + String.valueOf(requestId));
			}
			else {
				contents = new ArrayList<Object>();
				titles = new ArrayList<ListHeader>();
				
				if (cancelRequested) {
					cancelRequested = false;
					Logger.logWarning("NcbTvListManager", "CreateItemListRunnable abort id = " + String.valueOf(requestId));
				}
				else {
					if (group != null) {
						// Kinds 2, 3 and 5 build from the group's first item, so the group must
						// hold at least one. Kind 4 treats the group name as a device id and
						// builds only when that id is currently known.
						switch (group.getKind()) {
						case 2:
							addItemsOfSameMonth(contents, titles, group.getItems().get(0));
							break;
						case 3:
							addTypeItems(contents, titles, group.getItems().get(0));
							break;
						case 4:
							String deviceId = group.getName();
							String[] deviceIds = RemoteDeviceCache.getInstance().getDeviceIds();

							for (int i = 0; i < deviceIds.length; ++i) {
								if (deviceIds[i].compareTo(deviceId) == 0) {
									addDeviceItems(contents, titles, deviceId);
									break;
								}
							}
							
							break;
						case 5:
							addMatchingItem(contents, titles, group.getItems().get(0));
							break;
						default:
							Logger.logVoid();
							break;
						}
					}
					else {
						switch (type) {
						case 0:
							addDefaultItems(contents, titles);
							break;
						case 1:
							addAllDeviceItems(contents, titles);
							break;
						default:
							Logger.logVoid();
							break;
						}
					}
					
					// A plain Object is appended as a final row after non-empty content; it is not
					// a TvItem, so toggleChecked and getCheckedChannels pass over it.
					if (!contents.isEmpty()) {
						contents.add(new Object());
					}
					
					synchronized (listLock) {
						// The list, the new BitSet sized to it and the section headers are swapped
						// in one listLock block, so positions and checks stay aligned, and the
						// finish callback runs inside the same block.
						items = new ArrayList<Object>(contents);
						checkedItems = new BitSet(items.size());
						groups = titles;
						
						if (listListener != null) {
							listListener.onRequestFinished(requestId);
						}
					}
					
					// Clearing the flag here drops a cancel that arrived during the build, so it
					// cannot abort the next task.
					cancelRequested = false;
					Logger.logWarning("NcbTvListManager", "CreateItemListRunnable end id = " + String.valueOf(requestId));
				}
			}
		}
	}
	
	/**
	 * Builds rows of TvItemGroup objects, with ListHeader rows in some modes, for the grouping
	 * mode in groupType. It follows the same start, wait, swap and finish sequence as
	 * ItemListTask.
	 */
	private class GroupListTask implements Runnable {
		private int requestId;
		private int groupType;
		
		public GroupListTask(int inRequestId, int inGroupBy) {
			requestId = inRequestId;
			groupType = inGroupBy;
		}
		
		/**
		 * Puts all of the live-list device's filtered channels into one group under an
		 * all-channels header. After that come the stored channels of every device, sorted with
		 * ItemSortComparator(groupType, -1), with a year header whenever the year label changes.
		 */
		private void addDeviceTypeGroups(String inId, List<Object> inItems, List<ListHeader> inGroups) {
			List<TvItem> terrestrial = loadTerrestrialChannels(inId);
			List<TvItem> satellite = loadSatelliteChannels(inId);
			List<TvItem> cable = loadCableChannels(inId);
			terrestrial = filterVisibleChannels(terrestrial);
			satellite = filterVisibleChannels(satellite);
			cable = filterVisibleChannels(cable);
			List<TvItem> all = new ArrayList<TvItem>(terrestrial);
			all.addAll(satellite);
			all.addAll(cable);
			
			if (all.isEmpty() == false) {
				String block = context.getString(R.string.label_all_channels);
				String name = block + " " + RemoteDeviceCache.getInstance().getDeviceName(inId);
				ListHeader header = new ListHeader(block, name, inItems.size());
				inItems.add(header);
				inGroups.add(header);
				TvItemGroup group = new TvItemGroup(groupType);
				group.addItems(all);
				inItems.add(group);
			}

			List<TvItem> external = new ArrayList<TvItem>();
			String[] deviceIds = RemoteDeviceCache.getInstance().getDeviceIds();
			
			for (int i = 0; i < deviceIds.length; ++i) {
				String id = deviceIds[i];
				List<TvItem> channels = getChannelsForDevice(id);
				external.addAll(channels);
			}

			ItemSortComparator comparator = new ItemSortComparator(groupType, -1);
			Collections.sort(external, comparator);
			TvItemGroup recent = null;
			
			for (TvItem item : external) {
				Calendar calendar = UiUtility.getRoundedCalendar(item.getStartTime());
				String block = context.getString(R.string.label_year_suffix);
				// Calendar field 1 is YEAR, so a start in year Y gets the title Y followed by the
				// year suffix string.
				String name = String.valueOf(calendar.get(1)) + block;
				ListHeader header = new ListHeader(name, name, inItems.size());
				
				if (header != null) {
					if (inGroups.isEmpty() == false) {
						if (!inGroups.get(inGroups.size() - 1).title.equalsIgnoreCase(header.title)) {
							inItems.add(header);
							inGroups.add(header);
						}
					}
					else {
						inItems.add(header);
						inGroups.add(header);
					}
				}
				
				// Consecutive items that the current group's matchesItem accepts share that group;
				// a rejected item starts a new group.
				if (recent == null || recent.matchesItem(item) == false) {
					recent = new TvItemGroup(groupType);
					recent.addItem(item);
					inItems.add(recent);
				}
				else {
					recent.addItem(item);
				}
			}
		}
		
		/**
		 * Sorts inChannels in place with ItemSortComparator(groupType, 1), then folds each run
		 * that matchesItem accepts into one group.
		 */
		private void addSortedItems(List<Object> inItems, List<TvItem> inChannels) {
			ItemSortComparator comparator = new ItemSortComparator(groupType, 1);
			Collections.sort(inChannels, comparator);
			TvItemGroup recent = null;
			
			for (TvItem channel : inChannels) {
				if (recent == null || recent.matchesItem(channel) == false) {
					recent = new TvItemGroup(groupType);
					recent.addItem(channel);
					inItems.add(recent);
				}
				else {
					recent.addItem(channel);
				}
			}
		}
		
		/**
		 * Status 0 puts the channel in group 15. Otherwise each sub-item's icon index selects a
		 * group, and an index of -1 is skipped. Comparing with the group's last item, using
		 * equals, keeps a channel from landing twice in one group when two of its sub-items map
		 * there. Every index getItemIconIndex returns must have a group in the map.
		 */
		private void assignToChannelGroups(List<TvItem> inChannels, Map<Integer,TvItemGroup> inGroups) {
			for (TvItem channel : inChannels) {
				if (channel.getStatusCode() == 0) {
					TvItemGroup group = inGroups.get(15);
					
					if (group.getItems().isEmpty() == false) {
						if (group.getItems().get(group.getItems().size() - 1).equals(channel) == false) {
							group.addItem(channel);
						}
					}
					else {
						group.addItem(channel);
					}
				}
				else {
					for (int i = 0; i < channel.getStatusCode(); ++i) {
						int code = UiUtility.getItemIconIndex(channel.getSubItem(i));
						
						if (code != -1) {
							TvItemGroup group = inGroups.get(code);
							
							if (group.getItems().isEmpty() == false) {
								if (group.getItems().get(group.getItems().size() - 1).equals(channel) == false) {
									group.addItem(channel);
								}
							}
							else {
								group.addItem(channel);
							}
						}
					}
				}
			}
		}
		
		private void addChannelTypeGroups(String inId, List<Object> inItems, List<ListHeader> inGroups) {
			// The LinkedHashMap keeps insertion order, so non-empty groups come out as 0 to 11,
			// then 16, 17, 18, and 15 last.
			Map<Integer,TvItemGroup> groups = new LinkedHashMap<Integer,TvItemGroup>();
			groups.put(0, new TvItemGroup(groupType, 0));
			groups.put(1, new TvItemGroup(groupType, 1));
			groups.put(2, new TvItemGroup(groupType, 2));
			groups.put(3, new TvItemGroup(groupType, 3));
			groups.put(4, new TvItemGroup(groupType, 4));
			groups.put(5, new TvItemGroup(groupType, 5));
			groups.put(6, new TvItemGroup(groupType, 6));
			groups.put(7, new TvItemGroup(groupType, 7));
			groups.put(8, new TvItemGroup(groupType, 8));
			groups.put(9, new TvItemGroup(groupType, 9));
			groups.put(10, new TvItemGroup(groupType, 10));
			groups.put(11, new TvItemGroup(groupType, 11));
			groups.put(16, new TvItemGroup(groupType, 16));
			groups.put(17, new TvItemGroup(groupType, 17));
			groups.put(18, new TvItemGroup(groupType, 18));
			groups.put(15, new TvItemGroup(groupType, 15));
			List<TvItem> channels = new ArrayList<TvItem>();
			List<TvItem> terrestrial = loadTerrestrialChannels(inId);
			List<TvItem> satellite = loadSatelliteChannels(inId);
			List<TvItem> cable = loadCableChannels(inId);
			terrestrial = filterVisibleChannels(terrestrial);
			satellite = filterVisibleChannels(satellite);
			cable = filterVisibleChannels(cable);
			channels.addAll(terrestrial);
			channels.addAll(satellite);
			channels.addAll(cable);

			// The stored channels of every device are added after the live-list device's channels
			// without visibility filtering.
			String[] deviceIds = RemoteDeviceCache.getInstance().getDeviceIds();
			
			for (int i = 0; i < deviceIds.length; ++i) {
				String id = deviceIds[i];
				channels.addAll(getChannelsForDevice(id));
			}

			assignToChannelGroups(channels, groups);

			for (Integer id : groups.keySet()) {
				TvItemGroup group = groups.get(id);
				
				if (group.getItems().isEmpty() == false) {
					inItems.add(group);
				}
			}
		}
		
		/**
		 * Extends the live-list device's filtered source lists with the stored channels of every
		 * device, sorted in by duration 2, 3 or 4. Each non-empty source then gets a header
		 * followed by its run-grouped channels.
		 */
		private void addBroadcastGroups(String inId, List<Object> inItems, List<ListHeader> inGroups) {
			List<TvItem> terrestrial = new ArrayList<TvItem>();
			List<TvItem> satellite = new ArrayList<TvItem>();
			List<TvItem> cable = new ArrayList<TvItem>();
			terrestrial = loadTerrestrialChannels(inId);
			terrestrial = filterVisibleChannels(terrestrial);
			satellite = loadSatelliteChannels(inId);
			satellite = filterVisibleChannels(satellite);
			cable = loadCableChannels(inId);
			cable = filterVisibleChannels(cable);
			String[] deviceIds = RemoteDeviceCache.getInstance().getDeviceIds();
			
			for (int i = 0; i < deviceIds.length; ++i) {
				String id = deviceIds[i];
				List<TvItem> channels = getChannelsForDevice(id);
				
				for (TvItem channel : channels) {
					switch (channel.getDuration()) {
					case 2:
						terrestrial.add(channel);
						break;
					case 3:
						satellite.add(channel);
						break;
					case 4:
						cable.add(channel);
						break;
					default:
						Logger.logVoid();
						break;
					}
				}
			}
			
			if (terrestrial.isEmpty() == false) {
				String name = context.getString(R.string.label_terrestrial_header);
				ListHeader group = new ListHeader(name, name, inItems.size());
				inItems.add(group);
				inGroups.add(group);
				addSortedItems(inItems, terrestrial);
			}
			
			if (satellite.isEmpty() == false) {
				String name = context.getString(R.string.label_bs_header);
				ListHeader group = new ListHeader(name, name, inItems.size());
				inItems.add(group);
				inGroups.add(group);
				addSortedItems(inItems, satellite);
			}
			
			if (cable.isEmpty() == false) {
				String name = context.getString(R.string.label_cs_header);
				ListHeader group = new ListHeader(name, name, inItems.size());
				inItems.add(group);
				inGroups.add(group);
				addSortedItems(inItems, cable);
			}
		}
		
		/**
		 * Emits one group per known device, ordered by display name. Each group holds that
		 * device's filtered live channels followed by its stored channels.
		 */
		private void addDeviceGroups(String inId, List<Object> inItems, List<ListHeader> inGroups) {
			List<String> sorted = new ArrayList<String>();
			String[] deviceIds = RemoteDeviceCache.getInstance().getDeviceIds();
			
			// Insertion sort of the device ids by their display names.
			if (deviceIds.length > 0) {
				sorted.add(deviceIds[0]);
				
				for (int i = 1; i < deviceIds.length; ++i) {
					String name = RemoteDeviceCache.getInstance().getDeviceName(deviceIds[i]);
					int position = 0;
					
					// Each new id goes after every name that is equal or smaller ignoring case, so
					// equal names keep their original order; for example, names b, a, B come out
					// as a, b, B.
					while (position < sorted.size()) {
						String current = RemoteDeviceCache.getInstance().getDeviceName(sorted.get(position));
						
						if (name.compareToIgnoreCase(current) >= 0) {
							position++;
						}
						else {
							break;
						}
					}
					
					sorted.add(position, deviceIds[i]);
				}
			}
			
			for (int i = 0; i < sorted.size(); ++i) {
				String id = sorted.get(i);
				TvItemGroup group = new TvItemGroup(groupType, id);
				List<TvItem> channels = new ArrayList<TvItem>();
				List<TvItem> terrestrial = loadTerrestrialChannels(id);
				List<TvItem> satellite = loadSatelliteChannels(id);
				List<TvItem> cable = loadCableChannels(id);
				terrestrial = filterVisibleChannels(terrestrial);
				satellite = filterVisibleChannels(satellite);
				cable = filterVisibleChannels(cable);
				channels.addAll(terrestrial);
				channels.addAll(satellite);
				channels.addAll(cable);
				channels.addAll(getChannelsForDevice(id));
				group.addItems(channels);
				inItems.add(group);
			}
		}
		
		@Override
		public void run() {
			Logger.logWarning("NcbTvListManager", "CreateGroupListRunnable run id = " + String.valueOf(requestId));
			List<Object> contents = null;
			ArrayList<ListHeader> titles = null;
			boolean ready = true;
			
			synchronized (listLock) {
				if (listListener != null) {
					listListener.onRequestStarted(requestId);
				}
			}
			
			// Mode 4 builds without the device wait and without the connected-device check that
			// the other modes need once the wait has ended.
			if (groupType != 4) {
				ready = waitForDevicesReady();
			}
			
			if (!ready) {
				Logger.logWarning("NcbTvListManager", "CreateGroupListRunnable abort retry id = " + String.valueOf(requestId));
			}
			else {
				LiveListSettings settings = new LiveListSettings();
				String liveListId = settings.getLiveListId();
				contents = new ArrayList<Object>();
				titles = new ArrayList<ListHeader>();
				
				if (cancelRequested) {
					cancelRequested = false;
					Logger.logWarning("NcbTvListManager", "CreateGroupListRunnable abort id = " + String.valueOf(requestId));
				}
				else {
					if (groupType == 4 || hasConnectedDevice()) {
						switch (groupType) {
						case 2:
							addDeviceTypeGroups(liveListId, contents, titles);
							break;
						case 3:
							addChannelTypeGroups(liveListId, contents, titles);
							break;
						case 4:
							addDeviceGroups(liveListId, contents, titles);
							break;
						case 5:
							addBroadcastGroups(liveListId, contents, titles);
							break;
						default:
							Logger.logVoid();
							break;
						}
					}
					
					// The same trailing Object row, swap and flag clearing as in ItemListTask
					// apply here. A mode that fails the connected check still finishes, with an
					// empty list.
					if (!contents.isEmpty()) {
						contents.add(new Object());
					}
					
					synchronized (listLock) {
						items = new ArrayList<Object>(contents);
						checkedItems = new BitSet(items.size());
						groups = titles;

						if (listListener != null) {
							listListener.onRequestFinished(requestId);
						}
					}
					
					cancelRequested = false;
					Logger.logWarning("NcbTvListManager", "CreateGroupListRunnable end id = " + String.valueOf(requestId));
				}
			}
		}
	}
}
