/*
 * Runs a background discovery loop that repeatedly asks RemoteDeviceManager for devices and keeps
 * a short list of summaries of those whose model name is "nasne". One instance is created by init
 * and fetched by getInstance. startSearchJob starts a thread that wakes once a second and calls
 * requestSearch only when no search is in flight, the job is not paused and the retry countdown
 * has run out. Each found device is checked against keys already seen, keys excluded in the
 * EXCLUDE_DEVICES preferences and the current list before a summary is added and a device-found
 * broadcast is sent. The list carries a selection index that callers move with selectNext and read
 * with getSelected.
 */
package com.draratro.dali.telepathyandroidclientlibrary.settings;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.draratro.dali.codec.Logger;
import com.draratro.dali.telepathyandroidclientlibrary.TelepathyManager;
import com.draratro.dali.telepathyandroidclientlibrary.common.ConnectionUtils;
import com.draratro.dali.telepathyandroidclientlibrary.common.NetworkStateChangeReceiver;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;

import java.util.ArrayList;
import java.util.List;

public class DeviceDiscovery {

	/**
	 * Snapshot of a device's key, name, addresses and small thumbnail, taken when it is added, so
	 * the list never holds the RemoteDevice itself.
	 */
	public class DeviceSummary {
		
		private Bitmap icon = null;
		private String friendlyName = null;
		private String deviceKey = null;
		private String ipAddress = null;
		private String macAddress = null;
		
		DeviceSummary(String key, String name, String ipaddr, String mac, Bitmap iconImage) {
			deviceKey = key;
			friendlyName = name;
			ipAddress = ipaddr;
			macAddress = mac;
			icon = iconImage;
		}
		
		public String getFriendlyName() {
			return friendlyName;
		}
		public String getDeviceKey() {
			return deviceKey;
		}
		public String getIpAddress() {
			return ipAddress;
		}
		public String getMacAddress() {
			return macAddress;
		}
		public Bitmap getIcon() {
			return icon;
		}
	}


	private static DeviceDiscovery instance = null;

	private boolean searching = false;
	private boolean paused = false;
	private boolean running = false;
	private int START_INDEX = 0;
	/**
	 * Passes of the poll loop to wait before the next request; set to 5 after each finished or
	 * failed search and decremented once per one-second pass.
	 */
	private int retryCountdown = 0;
	
	private List<DeviceSummary> devices = new ArrayList<DeviceSummary>();
	/**
	 * Keys of every nasne seen since the last clearKeys, including excluded or rejected ones, so
	 * each device is examined only once per round.
	 */
	private List<String> foundKeys = new ArrayList<String>();
	/**
	 * Moves to the newest entry on add and goes back to START_INDEX (0) on removal or clearing.
	 */
	private int selectedIndex = START_INDEX;
	private Context context = null;
	private NetworkStateChangeReceiver connectivityReceiver = null; 

	private DeviceDiscovery(Context context) {
		this.context = context;
		initPreferences();
		connectivityReceiver = new NetworkStateChangeReceiver();
	}

	public synchronized static DeviceDiscovery getInstance() {
		return instance;
	}
	
	/**
	 * Only the first call creates the instance; later calls are ignored and keep the first
	 * context.
	 */
	public synchronized static void init(Context context) {
		if (instance == null) {
			instance = new DeviceDiscovery(context);
		}
	}

	/**
	 * Refuses once the list already holds more than eight entries, so it grows to at most nine. A
	 * failed thumbnail load is logged and returns false, and the caller then closes the device.
	 */
	private boolean addDevice(RemoteDevice newDevice) {
		if (devices.size() > 8)
			return false;

		try {
			DeviceSummary dev = new DeviceSummary(newDevice.getDeviceKey(),
					newDevice.getFriendlyName(),								  
					newDevice.getIpAddressOrNull(),        					  
				    newDevice.getMacAddress(),
				    newDevice.loadThumbnail(NasneDevice.ThumbnailFormat.SMALL_PNG));
			// The add and the index change happen under the instance lock, so getSelected never
			// sees an index past the end.
			synchronized (this) {
				devices.add(dev);
				selectedIndex = devices.size() - 1;
			}
			return true;
		} catch (TelepathyException2 e) {
			com.ralverio.nasneaccess.common.Logger.logException(e);
		}

		return false;
	}

	private boolean isNasne(String modelName) {
		return modelName != null && modelName.equals("nasne");
	}

	private boolean isNew(String deviceId) {
		return !isExcluded(deviceId) && !containsDevice(deviceId);
	}

	private boolean isExcluded(String deviceId) {
		SharedPreferences sp = context.getSharedPreferences("EXCLUDE_DEVICES",
				Context.MODE_PRIVATE);
		return sp.getBoolean(deviceId, false);
	}

	private synchronized boolean containsDevice(String deviceKey) {
		for (DeviceSummary dev : devices) {
			if (dev.getDeviceKey().equals(deviceKey))
				return true;
		}
		return false;
	}
	
	private boolean containsKey(String deviceKey) {
		for (String k : foundKeys) {
			if (k.equals(deviceKey))
				return true;
		}
		return false;
	}

	private void resetSearch() {
		running = true;
		retryCountdown = 0;
	}

	private void requestSearch() {
		// Returns without setting searching, so the poll loop tries again on its next pass.
		if (!TelepathyManager.getInstance().isStarted())
			return;
		if (!ConnectionUtils.isNetworkAvailable(context))
			return;
		if (ConnectionUtils.isSearchRestricted(context))
			return;

		// Set before the request so the loop starts no second search; the finish callback and the
		// failure path both clear it.
		searching = true;
		try {
			RemoteDeviceManager.getInstance().searchDevices(10000L, true, new DeviceChangeNotifier() {

				@Override
				public void onChanged() {
					Logger.verbose("AUTO_DISCOVERY_TEST", "searchRemoteDevice onFinish");
					// Example: the countdown starts at 5, the loop lowers it to 0 over five
					// one-second passes, and the pass after that issues the next request, about
					// five seconds after this search ends.
					retryCountdown = 5;
					searching = false;
				}

				@Override
				public void onDeviceChanged(RemoteDevice remoteDevice) {
					if (!isNasne(remoteDevice.getModelName()) ||
							containsKey(remoteDevice.getDeviceKey())) {
						remoteDevice.close();
						return;
					}
					// Recorded before the exclusion and capacity checks, so a rejected device is
					// not processed again until clearKeys runs.
					foundKeys.add(remoteDevice.getDeviceKey());

					// A rejected device is closed here; one that is added is not closed.
					if (!isNew(remoteDevice.getDeviceKey()) || !addDevice(remoteDevice)) {
						remoteDevice.close();
						return;
					}
					Logger.verbose("AUTO_DISCOVERY_TEST", "searchRemoteDevice onDeviceFound " + remoteDevice.getFriendlyName());
					context.sendBroadcast(new Intent("com.draratro.dali.telepathyandroidclientlibrary.action.remote_device_found"));
				}
			});
			Logger.verbose("AUTO_DISCOVERY_TEST", "searchRemoteDevice Request");
		} catch (TelepathyException2 e) {
			Logger.verbose("AUTO_DISCOVERY_TEST", "searchRemoteDevice Request Error", e);
			// A failed request waits out the same five-pass countdown as a finished one.
			retryCountdown = 5;
			searching = false;
		}
	}

	private void initPreferences() {
		SharedPreferences sp = context.getSharedPreferences("EXCLUDE_DEVICES", Context.MODE_PRIVATE);
		sp.edit().apply();
	}

	public synchronized void removeDevice(String deviceId) {
		if (devices == null || devices.isEmpty())
			return;

		// Returns right after the removal, so the for-each iterator is never advanced past the
		// change.
		for (DeviceSummary dev : devices)
			if (dev.getDeviceKey().equals(deviceId)) {
				devices.remove(dev);
				selectedIndex = START_INDEX;
				return;
			}
	}
	
	/**
	 * DeviceSummary doesn't override equals, so indexOf finds only the same instance.
	 */
	public synchronized boolean containsEntry(DeviceSummary key) {
		if (devices.isEmpty())
			return false;
		int index = devices.indexOf(key);
		return index == -1 ? false : true;
	}

	public synchronized DeviceSummary getSelected() {
		if (devices.isEmpty())
			return null;
		else
			return devices.get(selectedIndex);
	}
	
	/**
	 * Example: with three entries, key at index 1 selects 2 and key at index 2 wraps to 0; a key
	 * that is not in the list leaves the selection as it is.
	 */
	public synchronized void selectNext(DeviceSummary key) {
		if (devices.isEmpty())
			return;
		
		int index = devices.indexOf(key);
		if (index != -1) {
			if (index < devices.size() - 1) {
				index += 1;
				selectedIndex = index;
			}
			else if (index == devices.size() - 1) {
				selectedIndex = START_INDEX;
			}
		}
	}

	/**
	 * The exclusion is saved before removal, so later searches skip the key even after clearKeys.
	 */
	public void excludeDevice(String deviceId) {
		SharedPreferences sp = context.getSharedPreferences("EXCLUDE_DEVICES", Context.MODE_PRIVATE);
		sp.edit().putBoolean(deviceId, true).apply();
		removeDevice(deviceId);
	}

	public synchronized void clearDevices() {
		if (devices == null || devices.isEmpty())
			return;

		devices.clear();
		Logger.verbose("AUTO_DISCOVERY_TEST", "clearRemoteDeviceInfos");
		selectedIndex = START_INDEX;

		Intent intent = new Intent("com.draratro.dali.telepathyandroidclientlibrary.action.remote_device_lost");
		context.sendBroadcast(intent);
		Logger.verbose("AUTO_DISCOVERY_TEST", "Intent com.draratro.dali.telepathyandroidclientlibrary.action.remote_device_lost");
	}

	public void clearKeys() {
		if (foundKeys == null || foundKeys.isEmpty())
			return;

		foundKeys.clear();
	}

	/**
	 * Clearing searching lets the loop issue a fresh request on its next pass once the countdown
	 * is zero.
	 */
	public void resumeSearch() {
		if (paused) {
			searching = false;
			paused = false;
		}
	}

	/**
	 * Only stops new requests; a search in flight runs on until it finishes or is cancelled.
	 */
	public void pauseSearch() {
		paused = true;
	}

	public void cancelSearch() {
		if (running && searching) {
			try {
				Logger.verbose("AUTO_DISCOVERY_TEST", "searchRemoteDevice Request");
				RemoteDeviceManager.getInstance().stopDiscovery();
			} catch (TelepathyException2 e) {
				com.ralverio.nasneaccess.common.Logger.logException(e);
			}
			searching = false;
		}
	}

	/**
	 * running is set before the thread starts, so its loop condition holds at once; a call while
	 * the job is running does nothing.
	 */
	public void startSearchJob() {
		if (!running) {
			Logger.verbose("AUTO_DISCOVERY_TEST", "startSearchJob");
			context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			resetSearch();
			new Thread(new Runnable() {

				@Override
				public void run() {
					while (running) {
						if (!searching && !paused && retryCountdown <= 0)
							requestSearch();

						if (retryCountdown > 0)
							retryCountdown -= 1;

						SystemClock.sleep(1000);
					}
				}
			}).start();
		}
	}

	public void stopSearchJob() {
		// cancelSearch needs running still true to stop discovery, so running is cleared
		// afterwards and the thread exits after its current sleep; the receiver is unregistered
		// only if startSearchJob registered it.
		boolean wasRunning = running;
		pauseSearch();
		cancelSearch();
		running = false;
		if (wasRunning)
			context.unregisterReceiver(connectivityReceiver);
		Logger.verbose("AUTO_DISCOVERY_TEST", "stopSearchJob");
	}
}
