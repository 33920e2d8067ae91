/*
 * Keeps one process-wide cache of remote devices, keyed by address, with a found flag for the
 * latest search and a registered flag for captured devices. searchDevices starts a discovery,
 * blocks until its listener reports back, then refreshes or creates cache entries through
 * getOrCreateDevice and reports devices to the caller's DeviceChangeNotifier. The network-state
 * listener and the session-loss listener are attached in init, which must run first because device
 * creation and the Wi-Fi check read the application context it stores. Pairing, release and
 * session loss update the registered flag, and every public getter hands out copies of the cached
 * devices.
 */
package com.draratro.dali.telepathyandroidclientlibrary.settings;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.draratro.dali.codec.Logger;
import com.draratro.dali.telepathyandroidclientlibrary.device.DeviceCaptureClient;
import com.draratro.dali.telepathyandroidclientlibrary.device.DeviceMgrClient;
import com.draratro.dali.telepathyandroidclientlibrary.device.ErrorCodeException;
import com.draratro.dali.telepathyandroidclientlibrary.device.ListResultListener;
import com.draratro.dali.telepathyandroidclientlibrary.device.NameCallback;
import com.draratro.dali.telepathyandroidclientlibrary.device.ShellException;
import com.draratro.dali.telepathyandroidclientlibrary.device.StatusHandler;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathySystem;
import com.draratro.dali.telepathyandroidclientlibrary.device.UdevDiscovery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteDeviceManager {
	/**
	 * Holds one discovery row: address is its first string and becomes the cache key, while name
	 * is its second string and is what processFoundDevices passes to setIpAddress.
	 */
	public class FoundDevice {
		public String address = "";
		public String name = "";

		public FoundDevice(String ip, String devName) {
			address = ip;
			name = devName;
		}
	}

	/**
	 * A cache entry: found means the latest search reported the device, and registered means it
	 * appears in the capture list or was paired through this manager.
	 */
	private static class DeviceState {
		RemoteDevice device;
		boolean found = false;
		boolean registered = false;
	}

	private static RemoteDeviceManager instance;
	private NasneDeviceFactory loaders;

	private Context appContext;
	/**
	 * Every access to this map, reads included, happens while holding the manager's monitor.
	 */
	private Map<String, DeviceState> deviceStates;
	/**
	 * Set to true in the constructor and checked by the network listener before it starts any
	 * work.
	 */
	private boolean enabled;

	private class RegisteredDevicesTask extends Thread {
		private final List<DeviceChangeNotifier> callbacks = new ArrayList<>();

		public RegisteredDevicesTask() {
			super("GetRegisteredRemoteDevicesTask");
			this.setDaemon(true);
		}

		@Override
		public synchronized void start() {
			throw new IllegalArgumentException("start method must have callback");
		}

		/**
		 * Sleeps while no callbacks are queued; once some are queued, it reloads the registered
		 * devices and notifies every queued callback.
		 */
		public void run() {
			for (;;) {
				boolean missing;
				synchronized (this) {
					if (callbacks.size() == 0) {
						try {
							this.wait();
						} catch (InterruptedException e) {
							// Ignored
						}
						// After any wake-up the loop goes back and checks the list again, so a
						// spurious wake-up or an interrupt never runs a round with no callbacks.
						missing = true;
					} else
						missing = false;
				}
				if (missing)
					continue;

				try {
					loadRegisteredDevices();
					// Takes the manager lock first and the task lock inside it, so other code that
					// needs both locks must take them in the same order.
					synchronized (RemoteDeviceManager.this) {
						for (DeviceState state : deviceStates.values()) {
							if (!state.registered)
								continue;
							synchronized (this) {
								for (DeviceChangeNotifier callback : callbacks) {
									if (callback != null)
										callback.notifyDeviceChanged(state.device.copy());
								}
							}
						}
					}
				} catch (TelepathyException2 ex) {
					Logger.warn("RemoteDeviceManager", "", ex);
				} finally {
					// Runs even when loading fails, so each queued callback always gets
					// notifyChanged exactly once before the list is cleared.
					synchronized (this) {
						for (DeviceChangeNotifier callback : callbacks) {
							if (callback != null)
								callback.notifyChanged();
						}
						callbacks.clear();
					}
				}
			}
		}
	}

	private final RegisteredDevicesTask registeredTask = new RegisteredDevicesTask();

	private RemoteDeviceManager() {
		enabled = true;
		deviceStates = new HashMap<>();
		loaders = new NasneDeviceFactory();
	}

	/**
	 * Creates the instance lazily; the synchronized accessor ensures that concurrent first calls
	 * share one manager.
	 */
	public static synchronized RemoteDeviceManager getInstance() {
		if (instance == null) {
			instance = new RemoteDeviceManager();
		}
		return instance;
	}

	/**
	 * Reacts to system state changes: onStop starts a new search, onPreNotify blanks the cached
	 * addresses, and onPostNotify restarts discovery.
	 */
	private final TelepathySystem.SystemState networkListener = new TelepathySystem.SystemState() {
		@Override
		public void onStop() {
			if (!enabled)
				return;

			new Thread() {
				@Override
				public void run() {
					// Reads the context stored by init; that is safe to rely on here because this
					// listener is only registered inside init.
					WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
					if (!wifiManager.isWifiEnabled())
						return;
					try {
						// Uses a 10000 ms timeout with whenNull set to true, so found flags are
						// reset and cached entries are fetched again; with no callback, no one is
						// notified.
						searchDevices(10000, true, null);
					} catch (TelepathyException2 ex) {
						Logger.warn("RemoteDeviceManager", "", ex);
					}
				}
			}.start();
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onPreNotify() {
			if (!enabled)
				return;

			new Thread() {
				@Override
				public void run() {
					synchronized (RemoteDeviceManager.this) {
						for (DeviceState state : deviceStates.values()) {
							// Each device gets the address "0", the same value
							// resetUnlistedDevices gives to devices that a search did not report.
							state.device.setIpAddress("0");
						}
					}
				}
			}.start();
		}

		@Override
		public void onPostNotify() {
			startDiscovery();
		}
	};

	/**
	 * Runs after each successful search, so any device whose found flag is still false loses its
	 * address.
	 */
	private void resetUnlistedDevices(DeviceChangeNotifier callback) {
		synchronized (this) {
			for (DeviceState state : deviceStates.values()) {
				if (!state.found) {
					state.device.setIpAddress("0");
				}
			}
		}
		// The callback is notified once, outside the lock, after all addresses are reset.
		if (callback != null)
			callback.notifyChanged();
	}

	private void processFoundDevices(List<FoundDevice> devices, List<String> existingDevices,
									 boolean whenNull, DeviceChangeNotifier callback) {
		for (int i = 0, limit = devices.size(); i < limit; ++i) {
			FoundDevice result = devices.get(i);
			DeviceState state;
			try {
				state = getOrCreateDevice(result.address, whenNull);
			} catch (TelepathyException2 e) {
				// A failure for one device is logged and skipped, so the rest of the batch is
				// still processed.
				Logger.verbose("RemoteDeviceManager", "", e);
				continue;
			}
			if (state == null)
				continue;
			state.found = true;
			state.device.setIpAddress(result.name);
			// Devices already in the capture list are marked registered without a notification;
			// only unregistered devices are reported through notifyDeviceChanged.
			if (existingDevices.contains(result.address)) {
				state.registered = true;
			} else {
				if (callback != null)
					callback.notifyDeviceChanged(state.device.copy());
			}
		}
	}

	/**
	 * When an entry exists and whenNull is false, it returns the cached entry without a network
	 * call. Otherwise it fetches fresh device info and applies it to a new or existing entry.
	 */
	private DeviceState getOrCreateDevice(String ip, boolean whenNull) throws TelepathyException2 {
		RemoteDevice result;

		synchronized (this) {
			DeviceState state = deviceStates.get(ip);
			if ((state != null) && !whenNull)
				return state;
			// The info request runs while the manager lock is held, so other synchronized methods
			// wait until it finishes.
			DeviceMgrClient.DeviceInfo raw = buildDeviceRequest(ip);

			try {
				if (state == null) {
					state = new DeviceState();
					result = loaders.getNasneDevice(appContext, ip, raw);
					if (result == null)
						result = new DeviceFactory().getOrCreateDevice(appContext, ip, raw);
					if (result != null) {
						state.device = result;
						deviceStates.put(ip, state);
					}
				} else {
					result = state.device;
				}
				if (result != null) {
					result.setFriendlyName(raw.getUserFriendlyName());
					result.setModelName(raw.getModelName());
					if (raw.getMacAddressCount() > 0) {
						result.setMacAddress(raw.getMacAddress(0));
					}
					result.updateStats(raw.getCapabilities());
					result.updateServices(raw.getIcons());
					return state;
				}
			} catch (TelepathyException2 e) {
				throw e;
			} catch (Exception e) {
				// Any other failure from the factories or setters is wrapped unchecked, so callers
				// only need to declare TelepathyException2.
				throw new RuntimeException(e);
			}
		}
		// Reached only for a new address where both factories returned null; nothing is cached,
		// and callers treat null as not found.
		return null;
	}

	private void clearRegistered(String ip) {
		synchronized (this) {
			DeviceState state = deviceStates.get(ip);
			if (state != null) {
				state.registered = false;
			}
		}
	}

	/**
	 * Marks a device registered only if the capture list contains it, creating the cache entry if
	 * needed.
	 */
	private void markRegistered(String ip) throws TelepathyException2 {
		if (DeviceCaptureClient.getInstance().getCapturedDeviceList().contains(ip)) {
			DeviceState state = getOrCreateDevice(ip, false);
			if (state != null) {
				state.registered = true;
			}
		}
	}

	private DeviceMgrClient.DeviceInfo buildDeviceRequest(String ip) throws TelepathyException2 {
		DeviceMgrClient deviceMgrClient = new DeviceMgrClient();
		return deviceMgrClient.getDeviceInfo(ip);
	}

	/**
	 * If reading the capture list fails, that error propagates; a failure for a single address is
	 * logged, and the loop goes on to the next one.
	 */
	private void loadRegisteredDevices() throws TelepathyException2 {
		List<String> registered = DeviceCaptureClient.getInstance().getCapturedDeviceList();
		for (String ip : registered) {
			try {
				DeviceState state = getOrCreateDevice(ip, false);
				if (state != null)
					state.registered = true;
			} catch (TelepathyException2 e) {
				Logger.warn("RemoteDeviceManager", "", e);
			}
		}
	}

	public RemoteDevice getDevice(String ip) throws TelepathyException2 {
		DeviceState state = getOrCreateDevice(ip, false);
		return (state == null) ? null : state.device.copy();
	}

	/**
	 * whenNull true starts a fresh search: found flags are cleared and entries are re-fetched.
	 * When whenNull is false, existing entries are reused and a callback first hears about devices
	 * already found but unregistered.
	 */
	public void searchDevices(long timeout, boolean whenNull, final DeviceChangeNotifier callback) throws TelepathyException2 {
		Logger.debug("RemoteDeviceManager", "searchRemoteDevice Start timeout = " + timeout + ", callback = " + callback);
		synchronized (this) {
			if (whenNull) {
				for (DeviceState state : deviceStates.values()) {
					state.found = false;
				}
			} else if (callback != null) {
				for (DeviceState state : deviceStates.values()) {
					if (state.found && !state.registered)
						callback.notifyDeviceChanged(state.device.copy());
				}
			}
		}

		final List<FoundDevice> udevList = new ArrayList<>();
		// Single-element arrays act as writable holders, because the anonymous listener can only
		// capture effectively final locals.
		final int[] tpErrorCode = new int[]{0};
		final Object udevThreadObj = new Object();
		final boolean[] udevDone = new boolean[]{false};

		// The capture list is read once before discovery starts, and processFoundDevices
		// classifies every result against this snapshot.
		final List<String> existingDevices = DeviceCaptureClient.getInstance().getCapturedDeviceList();

		UdevDiscovery udevDiscovery = UdevDiscovery.getInstance();

		udevDiscovery.discover(new ListResultListener() {
			@Override
			public void onValueChanged(String device, String changeType) {
			}

			@Override
			public void onListUpdated(List<String[]> data, int tpErrorCodeTmp) {
				Logger.debug("RemoteDeviceManager", "searchRemoteDevice onFinish tpErrorCode = "
								+ tpErrorCodeTmp + ", callback = " + callback);

				if (data != null) {
					int dataSize = data.size();
					if (dataSize > 0) {
						for (int i = 0; i < dataSize; i++) {
							String[] oneData = data.get(i);
							FoundDevice dev = new FoundDevice(oneData[0], oneData[1]);
							Logger.debug("RemoteDeviceManager", "searchRemoteDevice onFinish onDeviceFoundList.add("
											+ oneData[0] + " and " + oneData[1] + ")");
							udevList.add(dev);
						}
					}
				}
				tpErrorCode[0] = tpErrorCodeTmp;
				// The flag is set under the same lock the caller waits on, so the notifyAll cannot
				// be missed between the check and the wait.
				synchronized (udevThreadObj) {
					udevDone[0] = true;
					udevThreadObj.notifyAll();
				}
			}
		}, timeout);

		synchronized (udevThreadObj) {
			try {
				// The loop re-checks the flag after every wake-up. An interrupt ends the wait
				// early, and the method then goes on with whatever results were collected so far.
				while (!udevDone[0]) {
					udevThreadObj.wait();
				}
			} catch (InterruptedException e) {
				Logger.verbose("RemoteDeviceManager", "", e);
			}
		}

		// A non-zero code throws before processing and before resetUnlistedDevices, so cached
		// addresses are not touched; after a whenNull reset the found flags stay false.
		if (tpErrorCode[0] != 0) {
			Logger.debug("RemoteDeviceManager", "searchRemoteDevice throw new TelepathyNativeException(" + tpErrorCode[0] +")");
			throw new TelepathyException2(tpErrorCode[0]);
		}

		if (udevList.size() != 0) {
			processFoundDevices(udevList, existingDevices, whenNull, callback);
		}

		// Runs even when no devices were found; after a whenNull reset, that gives every cached
		// device the address "0".
		resetUnlistedDevices(callback);
	}

	/**
	 * Keeps the application context rather than the given one, then attaches the network listener
	 * and the session-loss listener.
	 */
	public void init(Context appContext) {
		this.appContext = appContext.getApplicationContext();
		TelepathySystem.getInstance().addStateListener(this.networkListener);
		DeviceCaptureClient.getInstance().addRevokeListener(deviceListener);
	}

	public void connectDevice(RemoteDevice selectedDevice)
			throws ErrorCodeException, TelepathyException2 {
		// Only asks the capture client to capture the device; the registered flag is set later,
		// when the capture list is reloaded or checked.
		DeviceCaptureClient.getInstance().captureDevice(selectedDevice.getDeviceKey(), appContext);
	}

	public void pairDevice(RemoteDevice selectedDevice, String modelEnv)
			throws TelepathyException, ShellException, ErrorCodeException, TelepathyException2 {
		StatusHandler dlnaConf = selectedDevice.createStore();

		DeviceMgrClient.CapabilitySet nasneConf = selectedDevice.getStats();

		// A null environment string is sent to the capture call as an empty string.
		if (modelEnv == null)
			modelEnv = "";

		DeviceCaptureClient.getInstance().captureDeviceWithSubsystems(selectedDevice.getDeviceKey(), modelEnv,
				dlnaConf, nasneConf.hasNexTVRA(), appContext);

		// Reached only when the capture call returns normally, so a failed pairing leaves the flag
		// unchanged.
		getOrCreateDevice(selectedDevice.getDeviceKey(), false).registered = true;
	}

	public void releaseDevice(RemoteDevice selectedDevice, boolean forceRelease)
			throws TelepathyException2 {
		DeviceCaptureClient deviceCaptureClient = DeviceCaptureClient.getInstance();

		// On failure the registered flag is cleared only when forceRelease is true, and the error
		// is still rethrown.
		try {
			deviceCaptureClient.releaseDevice(selectedDevice.getDeviceKey(), forceRelease);
		} catch (TelepathyException2 e) {
			if (forceRelease) {
				clearRegistered(selectedDevice.getDeviceKey());
			}
			throw e;
		}
		clearRegistered(selectedDevice.getDeviceKey());
	}

	/**
	 * Handles the flag the same way as the RemoteDevice overload, but takes the device id
	 * directly.
	 */
	public void releaseDevice(String deviceId, boolean forceRelease) throws TelepathyException2 {
		DeviceCaptureClient deviceCaptureClient = DeviceCaptureClient.getInstance();
		try {
			deviceCaptureClient.releaseDevice(deviceId, forceRelease);
		} catch (TelepathyException2 e) {
			if (forceRelease) {
				clearRegistered(deviceId);
			}
			throw e;
		}
		clearRegistered(deviceId);
	}

	/**
	 * Returns a cached registered device without a network call; otherwise it checks the capture
	 * list and returns a copy, or null when the device is still not registered.
	 */
	public RemoteDevice getRegisteredDevice(String ip) throws TelepathyException2 {
		DeviceState oldState;
		synchronized (this) {
			oldState = deviceStates.get(ip);
		}

		if ((oldState != null) && oldState.registered) {
			return oldState.device.copy();
		}

		markRegistered(ip);

		DeviceState newState;
		synchronized (this) {
			newState = deviceStates.get(ip);
		}
		return (newState != null) && newState.registered ? newState.device.copy() : null;
	}

	public void startDiscovery() {
		UdevDiscovery.getInstance().onNetworkChanged();
	}

	public void stopDiscovery() throws TelepathyException2 {
		UdevDiscovery.getInstance().stop();
	}

	/**
	 * When a session is lost, the device is looked up, which may fetch its info, and released with
	 * force so its registered flag is cleared even if the release fails; errors are logged.
	 */
	private final NameCallback deviceListener = new NameCallback() {
		@Override
		public void onSessionLost(String deviceId) {
			try {
				RemoteDevice device = getDevice(deviceId);
				RemoteDeviceManager.this.releaseDevice(device, true);
			} catch (TelepathyException2 e) {
				Logger.warn("RemoteDeviceManager", "", e);
			}
		}
	};

	/**
	 * Copies are made under the lock, so callers can change the returned devices without touching
	 * the cache.
	 */
	public List<RemoteDevice> getRegisteredDevices() throws TelepathyException2 {
		List<RemoteDevice> result = new ArrayList<>();
		synchronized (this) {
			for (DeviceState state : deviceStates.values()) {
				if (state.registered)
					result.add(state.device.copy());
			}
		}
		// An empty cache triggers one reload from the capture list; the second pass reads the map
		// under the manager lock.
		if (result.size() == 0) {
			loadRegisteredDevices();
			synchronized (this) {
				for (DeviceState state : deviceStates.values()) {
					if (state.registered)
						result.add(state.device.copy());
				}
			}
		}
		return result;
	}

}
