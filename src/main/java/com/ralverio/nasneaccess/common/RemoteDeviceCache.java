/*
 * Keeps a process-wide cache of the remote devices stored in up to eight SettingsStore registry
 * slots, and keeps each cached entry current by polling the device. init creates the single
 * instance. Later getInstance or listener-registration calls run rebuildDevices, which loads the
 * registry into DeviceEntry records and starts one DeviceMonitor per entry, plus one
 * DeviceSearcher, on a shared fixed thread pool. Each monitor reads device status, names, shares,
 * tuner state and icon into its entry and notifies the registered DeviceStatusListener and
 * DeviceEventListener objects. Entries and both listener lists are guarded by synchronizing on the
 * devices map. When OperationTracker reports a stop, onNetworkChanged stops the monitors, releases
 * the device objects and schedules a RescanTask 25 seconds later.
 */
package com.ralverio.nasneaccess.common;

import android.content.Context;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.autoupload.AutoUploader;
import com.ralverio.nasneaccess.common.image.ThumbnailLoader;
import com.ralverio.nasneaccess.preferences.SettingsStore;
import com.draratro.dali.telepathyandroidclientlibrary.TelepathyManager;
import com.draratro.dali.telepathyandroidclientlibrary.device.CaptureException;
import com.draratro.dali.telepathyandroidclientlibrary.device.ErrorCodeException;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.DeviceChangeNotifier;
import com.draratro.dali.telepathyandroidclientlibrary.settings.DeviceDiscovery;
import com.draratro.dali.telepathyandroidclientlibrary.settings.NasneDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.NasneRecordingListener;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDeviceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;


/**
 * The constructor is private, so the only instance is the one made by init, and every static
 * helper reaches the cache through that field.
 */
public class RemoteDeviceCache {

	/**
	 * Most callbacks are made on monitor, searcher or refresh threads while synchronized(devices)
	 * is held. Java monitors are reentrant, so a listener can call the synchronized getters from
	 * inside a callback without blocking. onDeviceAdded is the exception: it runs on the thread
	 * that called addDevice, outside the lock.
	 */
	public interface DeviceStatusListener {

		void onDeviceAdded(String deviceID);
		
		void onDeviceUpdated(String deviceID);
		
		void onDeviceChanged(String deviceID);
		
		void onDeviceLost(String deviceID);
		
		void onDisconnected();
	}
	
	/**
	 * These callbacks are fired only from applyStatusUpdate, under the devices lock. Each listener
	 * gets one call for each category that changed in that poll.
	 */
	public interface DeviceEventListener {

		void onNetworkStateChanged(String deviceID);
		
		void onTunerStateChanged(String deviceID);
		
		void onDeviceStatusChanged(String deviceID);
		
		void onActivityChanged(String deviceID);
		
		void onTimerChanged(String deviceID);
	}
	
	/**
	 * Holds the generation counters last read from TuningStatus in applyStatusUpdate. statusValue,
	 * statusDetail and statusExtra hold the three logo generations, timerRevision holds the
	 * recorded-contents generation, and the activity fields hold the three channel generations.
	 * Every field starts at zero, so the first poll that reports a non-zero generation counts as a
	 * change.
	 */
	private class DeviceStatus {

		public int statusValue;
		public int statusDetail;
		public int statusExtra;
		public int timerRevision;
		public int activityValue;
		public int activityDetail;
		public int activityExtra;
		
		public DeviceStatus() {

			statusValue = 0;
			statusDetail = 0;
			statusExtra = 0;
			timerRevision = 0;
			activityValue = 0;
			activityDetail = 0;
			activityExtra = 0;
		}
		
		@Override
		public Object clone() {
			// Delegates to copy instead of super.clone, so no CloneNotSupportedException can arise
			// even though the class does not implement Cloneable.
			return this.copy();
		}
		
		/**
		 * applyStatusUpdate edits a copy outside the lock and stores a new copy back under the
		 * lock, so readers never see a record that is only partly updated.
		 */
		public DeviceStatus copy() {

			DeviceStatus po = new DeviceStatus();
			
			po.statusValue = this.statusValue;
			po.statusDetail = this.statusDetail;
			po.statusExtra = this.statusExtra;
			po.timerRevision = this.timerRevision;
			po.activityValue = this.activityValue;
			po.activityDetail = this.activityDetail;
			po.activityExtra = this.activityExtra;
			
			return po;
		}		
	}
	
	/**
	 * networkState holds the last BCAS status. tunerState starts at -1 so that any first tuner
	 * state from 0 to 5 is reported as a change. primaryValue, secondaryValue and tertiaryValue
	 * hold the network, transport stream and service ids recorded for tuner states 1 to 4.
	 */
	public class ConnectionState {

		public int networkState;
		public boolean enabled;
		public int tunerState;
		public int primaryValue;
		public int secondaryValue;
		public int tertiaryValue;
		
		public ConnectionState() {

			networkState = 0;
			enabled = false;
			tunerState = -1;
			primaryValue = 0;
			secondaryValue = 0;
			tertiaryValue = 0;
		}
		
		@Override
		public Object clone() {
			return this.copy();
		}

		/**
		 * Field-by-field copy, used for the same copy-edit-store pattern as DeviceStatus.copy and
		 * when rebuildDevices carries state over from an old entry.
		 */
		public ConnectionState copy() {
			
			ConnectionState co = new ConnectionState();
			
			co.networkState = this.networkState;
			co.enabled = this.enabled;
			co.tunerState = this.tunerState;
			co.primaryValue = this.primaryValue;
			co.secondaryValue = this.secondaryValue;
			co.tertiaryValue = this.tertiaryValue;
			
			return co;
		}		
	}
	
	/**
	 * The meaning of the fields depends on the caller. For video shares, name is the item name and
	 * size receives the modified time. For audio shares, name receives the recording path and size
	 * receives the start time. ext is 1 when the path was built under the disk1 prefix and 0
	 * otherwise.
	 */
	public class ShareItem {

		public String name;
		public int ext;
		public String sharePath;
		public long size;
		
		public ShareItem(String name, int ext, String path, long size) {

			// The defaults are overwritten at once by the arguments below, so the stored values
			// are exactly what was passed in, nulls included.
			this.name = "";
			this.ext = 0;
			this.sharePath = "";
			this.size = 0;
			
			this.name = name;
			this.ext = ext;
			this.sharePath = path;
			this.size = size;
		}
	}
	

	/**
	 * Mutable per-device record. Every field is read and written under synchronized(devices) by
	 * the monitor, the refresh threads and the public getters.
	 */
	private class DeviceEntry {

		/**
		 * Set for every entry by refreshAllDevices. The monitor clears it once statusCode becomes
		 * non-zero, and until then it polls every 500 ms instead of 3000 ms.
		 */
		public boolean refreshing;
		/**
		 * Set only by addDevice. It makes the monitor do one full initial load of names, listener,
		 * shares and device type, then clear the flag.
		 */
		public boolean newlyAdded;
		
		public String name;
		public String internalStorageName;
		public String externalStorageName;
		public List<ShareItem> videoShares;
		public List<ShareItem> audioShares;
		public int statusCode;
		public int iconResource;
		public RemoteDevice.DeviceSession session;
		public long sessionTime;
		public boolean reachable;
		public int deviceType;
		public long registeredTime;
		public long freeSpace;
		public long freeSpaceTime;
		public ConnectionState connectionState;
		public DeviceStatus deviceStatus;
		public int timerCount;
		public int displayMode;
		public boolean displayModeDirty;
		public boolean uploadEnabled;
		public boolean uploadFlagDirty;
		
		public RemoteDevice device;
		
		public NasneRecordingListener listener;
		DeviceMonitor monitor;
		
		public DeviceEntry(String deviceName) {

			refreshing = false;
			newlyAdded = false;
			name = "";
			internalStorageName = "";
			externalStorageName = "";
			videoShares = new ArrayList<ShareItem>();
			audioShares = new ArrayList<ShareItem>();
			statusCode = 0;
			// default status icon resource
			iconResource = R.drawable.i_status_normal;
			session = null;
			sessionTime = 0;
			reachable = false;
			deviceType = 0;
			registeredTime = 0;
			// -1 means the free space has not been measured. refreshIfStale resets freeSpaceTime
			// to 0 while it is still -1, so the next getStorageCapacity call treats the value as
			// stale.
			freeSpace = -1;
			freeSpaceTime = 0;
			connectionState = new ConnectionState();
			deviceStatus = new DeviceStatus();
			timerCount = 0;
			// 1 matches the fallback used by getDeviceMode and by the registry writers when no
			// entry is found.
			displayMode = 1;
			displayModeDirty = false;
			uploadEnabled = false;
			uploadFlagDirty = false;
			
			device = null;
			
			listener = null;
			monitor = null;
			
			name = deviceName;
		}
	}
	
	/**
	 * Runs on the executor for as long as the searcher exists. It blocks until wakeUp or stop is
	 * called, then runs one library search per wake. Each device the search reports is relayed to
	 * every status listener as onDeviceUpdated.
	 */
	private class DeviceSearcher implements Runnable {

		private boolean stopped;
		private Object lock;
		
		public DeviceSearcher() {

			stopped = false;
			lock = new Object();
		}
		
		@Override
		public void run() {
			
			// The wait comes before the search, so nothing is searched when the thread starts. The
			// first search happens only after searchDevices calls wakeUp.
			while (!stopped) {
				
				if (lock != null) {
					
					synchronized(lock) {
						try {
							// Waits with no timeout. An interrupt is logged and the loop goes on
							// to the stopped check, so an interrupted searcher still runs one
							// search unless stop was requested.
							lock.wait();
						} catch (InterruptedException e) {
							Logger.logException(e);
						}
					}
				}
				
				// stop sets the flag before notifying, so a searcher woken by stop exits here
				// instead of searching.
				if (stopped) {
					break;
				}
				
				Logger.logInfo("NcbRemoteDeviceCache", "searchRemoteDevice");
				
				try {
					
					// The 5000 and false arguments are passed to the library unchanged. Reports
					// arrive through the notifier below, whose onChanged does nothing.
					RemoteDeviceManager.getInstance().searchDevices(5000, false, new DeviceChangeNotifier() {

						@Override
						public void onChanged() {

						}

						@Override
						public void onDeviceChanged(RemoteDevice rd) {

							// statusListeners is changed only under this same lock by the add and
							// remove helpers, so iterating it here cannot meet a concurrent
							// modification from those helpers.
							synchronized (devices) {
								
								String deviceID = rd.getDeviceKey();
								Iterator<DeviceStatusListener> itr = statusListeners.iterator();
								while (itr.hasNext()) {
									DeviceStatusListener listener = itr.next(); 
									listener.onDeviceUpdated(deviceID);
								}
								
							}
						}	
					});
				
				} catch (TelepathyException2 ex) {
					
					Logger.logException(ex);
				}
			}
		}
		
		public void wakeUp() {

			if (lock != null) {

				synchronized (lock) {

					lock.notifyAll();
					
				}
			}
		}
		
		public void stop() {

			stopped = true;
			
			if (lock != null) {
				
				synchronized (lock) {

					lock.notifyAll();
					
				}
			}
		}
	}

	
	/**
	 * Polls one registered device by id, on one executor thread per entry. Each cycle reads the
	 * entry's device object. When it is missing, the cycle resolves it from RemoteDeviceManager
	 * and does a full load. Otherwise it checks status, icon and tuner state. The loop ends when
	 * stop is called or when the device is found to be lost.
	 */
	private class DeviceMonitor implements Runnable {
		
		private String deviceId;
		private boolean stopRequested;
		private Object waitLock;
		
		public DeviceMonitor(String deviceID) {

			// Assigned twice. The stored id is the constructor argument, and every lookup in the
			// devices map uses it.
			deviceId = null;
			stopRequested = false;
			waitLock = new Object();
			
			deviceId = deviceID;
		}
		
		@Override
		public void run() {
			
			while (!stopRequested) {
				
				RemoteDevice rd = null;
				// Only the device reference is read under the lock. The network calls below use
				// the local rd, so slow device I/O never holds the devices lock.
				synchronized (devices) {

					DeviceEntry d = devices.get(deviceId);
					if (d != null) {
						rd = d.device;
					}
					
				}
				
				// While the library is not started, the monitor sleeps 100 ms and retries. It
				// touches neither the device nor waitLock, so stop takes effect only at the next
				// loop check.
				if (!TelepathyManager.getInstance().isStarted()) {

					try {
						Thread.sleep(100);

					} catch (InterruptedException e) {
					}
					continue;
				}

				Logger.logDebug(TAG, "device ID = " + deviceId);
				
				long waitMillis;

				// Overwritten from the entry below. It is passed to updateRecordStatus as the
				// current icon so that only a real icon change is reported.
				int deviceStatusIconResource = R.drawable.i_status_normal;

				// No device object yet, for example for an entry just loaded from the registry.
				// The cycle tries to resolve it and then does a full first-contact load.
				if (rd == null) {

					boolean searchFailed = false;

					try {
						
						rd = RemoteDeviceManager.getInstance().getRegisteredDevice(deviceId);
						
					} catch (CaptureException ce) {
						
						synchronized (devices) {

						    Iterator<DeviceStatusListener> itr = statusListeners.iterator();
						    while (itr.hasNext()) {
						    	
						    	DeviceStatusListener listener = itr.next(); 
						    	listener.onDisconnected();
						    }
						    
						}
						
						searchFailed = true;
						
					} catch (TelepathyException2 ex) {
						
						Logger.logException(ex);
						
						// Any error code other than 501 keeps the device and retries after 500 ms.
						// Code 501, or a null result with no exception, leaves searchFailed false
						// and sends the entry down the lost path below.
						searchFailed = (ex.getErrorCode() != 501);
					}
					
					if (rd == null) {
						
						if (searchFailed) {
							waitMillis = 500;

						} else {

							synchronized (devices) {

								Iterator<DeviceStatusListener> itr = statusListeners.iterator();
								while (itr.hasNext()) {
									DeviceStatusListener listener = itr.next(); 
									listener.onDeviceLost(deviceId);
								}
							}
							
							// removeDevice stops this same monitor and deletes the registry line.
							// The break then ends the thread at once, with no final wait.
							removeDevice(deviceId);
							break;
						}
					} else {
						
						String deviceName = "";
						int previousDeviceStatus = 0;
						
						synchronized (devices) {
							
							DeviceEntry entry = devices.get(deviceId);
							if (entry != null) {
								
								// The resolved device is stored before the loads below, which look
								// the entry up by id and store their results in it.
								entry.device = rd;
								entry.reachable = rd.ping();
								
								deviceName = entry.name;
								previousDeviceStatus = entry.statusCode;
								deviceStatusIconResource = entry.iconResource;
							}
						}
						
						// First-contact load. Each call fetches one piece from the device and
						// writes it into the entry: the friendly name (which also rewrites the
						// registry line), storage names, the change listener, then video and audio
						// shares.
						updateDeviceNameIfChanged(rd, deviceName);
						updateDeviceNames((NasneDevice) rd);
						attachListener((NasneDevice) rd);
						updateVideoShares((NasneDevice) rd);
						updateAudioShares((NasneDevice) rd);
						
						int newDeviceStatus = previousDeviceStatus;
						
						// updateDeviceState stores a changed status code. For example, with a
						// previous code of 0 and a query result of 1, statusCode becomes 1, and
						// the 0-to-non-zero transition then computes deviceType through
						// updateStatusFromDevice.
						if (updateDeviceState(rd, previousDeviceStatus)) {
							
							synchronized (devices) {
								
								DeviceEntry entry = devices.get(deviceId);
								if (entry != null) {
									
									newDeviceStatus = entry.statusCode;
								}
							}
							
							if (previousDeviceStatus == 0 && newDeviceStatus != 0) {
								
								updateStatusFromDevice(rd);
							}
						}
						
						// The return value is ignored on this path because onDeviceChanged is sent
						// below whether or not the icon changed.
						updateRecordStatus(rd, deviceStatusIconResource, newDeviceStatus);
						
						// Tuner polling and the daily reconnect in refreshIfStale run only while
						// the device reports a non-zero status code.
						if (newDeviceStatus != 0) {
							applyStatusUpdate(rd);
							refreshIfStale(rd, false);
						}
						
						synchronized (devices) {

							Iterator<DeviceStatusListener> itr = statusListeners.iterator();
							while (itr.hasNext()) {
								DeviceStatusListener listener = itr.next(); 
								listener.onDeviceChanged(deviceId);
							}
						}
						
						waitMillis = 3000;
					}
					
				} else {
					
					// The device object is already known, so this cycle only checks what may have
					// changed since the last poll.
					int previousDeviceStatus = 0;
					int newDeviceStatus;
					String internalStorageName = null;
					
					synchronized (devices) {
						
						DeviceEntry entry = devices.get(deviceId);
						if (entry != null) {
							
							rd = entry.device;
							previousDeviceStatus = entry.statusCode;
							deviceStatusIconResource = entry.iconResource;
							internalStorageName = entry.internalStorageName;
						}
					}
					
					// The static active flag gates all polling of a known device. While it is
					// false, only the newly-added and dirty-flag handling below runs, followed by
					// the usual wait.
					if (rd != null && isActive()) {
						
						boolean statusChanged = updateDeviceState(rd, previousDeviceStatus);
						
						if (statusChanged) {
							
							synchronized (devices) {
								
								DeviceEntry entry = devices.get(deviceId);
								if (entry != null) {

									newDeviceStatus = entry.statusCode;
								} else {
									
									newDeviceStatus = previousDeviceStatus;
								}
							}
							
							if (previousDeviceStatus == 0 && newDeviceStatus != 0) {

								updateStatusFromDevice(rd);
							}
							
							// From here on, previousDeviceStatus holds the current code, which is
							// used for the icon and for the gate before applyStatusUpdate.
							previousDeviceStatus = newDeviceStatus;
						}
						
						boolean iconChanged = updateRecordStatus(rd, deviceStatusIconResource, previousDeviceStatus);
						
						if (statusChanged || iconChanged) {
							
							Logger.logInfo("NASNE_LOG_TEST", "Ncb RemoteDeviceCache netChange || iconChange. Call onDeviceChanged");

							synchronized (devices) {
								
								Iterator<DeviceStatusListener> itr = statusListeners.iterator();
								while (itr.hasNext()) {
									DeviceStatusListener listener = itr.next(); 
									listener.onDeviceChanged(deviceId);
								}
							}
							
							if (statusChanged) {
								
								// After a status change the device info is reloaded without
								// refreshing shares, and reachability is pinged again.
								// reloadDevice may replace entry.device or remove the device.
								reloadDevice(rd, false);
								
								synchronized (devices) {
									
									DeviceEntry entry = devices.get(deviceId);
									if (entry != null) {

										entry.reachable = rd.ping();
									}
								}
							}
						}
						
						if (previousDeviceStatus != 0) {
							
							applyStatusUpdate(rd);
							
							refreshIfStale(rd, false);
						}
					}

					// addDevice sets newlyAdded, so the first cycle after an add does the same
					// full load as first contact, including deviceType. Entries that are not new
					// retry storage-name lookup on every cycle for as long as the internal name is
					// still empty.
					if (devices.get(deviceId) != null) {
						
						if (devices.get(deviceId).newlyAdded) {
							
							updateDeviceNameIfChanged(rd, devices.get(deviceId).name);
							updateDeviceNames((NasneDevice) rd);
							attachListener((NasneDevice) rd);
							updateVideoShares((NasneDevice) rd);
							updateAudioShares((NasneDevice) rd);
							updateStatusFromDevice(rd);
							
							synchronized (devices) {
								
								devices.get(deviceId).newlyAdded = false;
							}
							
						} else if (internalStorageName == null || internalStorageName.isEmpty()) {
							
							updateDeviceNames((NasneDevice) rd);
						}
						
						// setDeviceMode and setUploadFlag only mark the entry. The rewrite of the
						// registry line happens here, on the monitor thread.
						if (devices.get(deviceId).displayModeDirty) {
							
							updateRegistryEntry();
						}
						
						if (devices.get(deviceId).uploadFlagDirty) {
							
							updateRegistryEntryFlags();
						}
					}
					
					// Wait selection: a refreshing entry whose status is still 0 is polled again
					// in 500 ms. Once it reports non-zero, refreshing is cleared and the normal
					// 3000 ms interval resumes. All other entries use 3000 ms.
					synchronized (devices) {
						
						DeviceEntry entry = devices.get(deviceId);
						if (entry != null && entry.refreshing) {
							
							if (entry.statusCode == 0) {
								
								waitMillis = 500;
								
							} else {
								
								entry.refreshing = false;
								waitMillis = 3000;
							}
						} else {
							
							waitMillis = 3000;
						}
					}
				}
				
				if (waitLock != null) {
					
					synchronized(waitLock) {
						try {
							
							// The timed wait also serves as the stop signal: stop notifies
							// waitLock so that the loop condition is checked at once instead of
							// after the full interval.
							waitLock.wait(waitMillis);
							
						} catch (InterruptedException e) {
							Logger.logException(e);
						}
					}
				}
			}
		}

		/**
		 * Computes the icon from capacity, cached free space, timer count, status code and whether
		 * this device is the upload-error device. Returns true and stores the new icon only when
		 * it differs from currentIcon.
		 */
		private boolean updateRecordStatus(RemoteDevice rd, int currentIcon, int deviceStatusCode) {
			
			int timerCount = 0;
			long remainingCapacity = -1;
			RemoteDevice.DeviceSession session = null;
			
			synchronized (devices) {
				
				DeviceEntry entry = devices.get(deviceId);
				if (entry != null) {

					timerCount = entry.timerCount;
					remainingCapacity = entry.freeSpace;
					session = entry.session;
				}
			}
			
			// The session comes from the cache and is not refreshed here, so the capacity figure
			// reflects whatever getDeviceInfo last stored.
			int newIcon = ConnectionIcons.getIconResource(rd, ConnectionIcons.getCapacityPercent(rd, ConnectionIcons.isConnected(rd), session),
				 remainingCapacity, timerCount, deviceStatusCode, isUploadErrorDevice(deviceId));
			
			if (newIcon != currentIcon) {
				
				synchronized (devices) {
					
					DeviceEntry entry = devices.get(deviceId);
					if (entry != null) {

						entry.iconResource = newIcon;						
					}
				}
				
				return true;
			}
			
			return false;
		}
		
		/**
		 * Builds a device listener that relays device-side changes to the status listeners as
		 * onDeviceUpdated. It registers the listener with the device and records it in
		 * entry.listener, which is what removeDevice and stopAllDevices detach.
		 */
		private void attachListener(NasneDevice rd) {
			
			assert rd != null;

			NasneRecordingListener listener = new NasneRecordingListener() {
				
				@Override
				public void onNasNameChanged(String deviceID) {
					
				}
				
				@Override
				public void onIconsChanged(String deviceID) {

					synchronized (devices) {

						Iterator<DeviceStatusListener> itr = statusListeners.iterator();
						while (itr.hasNext()) {
							DeviceStatusListener listener = itr.next(); 
							listener.onDeviceUpdated(deviceID);
						}
						
					}
				}
				
				@Override
				public void onSharedNameChanged(String deviceID) {

					// Storage names are fetched again before listeners are told, so getters called
					// from the callback already return the new names.
					updateDeviceNames(rd);

					synchronized (devices) {

						Iterator<DeviceStatusListener> itr = statusListeners.iterator();
						while (itr.hasNext()) {
							DeviceStatusListener listener = itr.next(); 
							listener.onDeviceUpdated(deviceID);
						}
						
					}
				}
				
				@Override
				public void onDisconnected(String deviceID) {

					synchronized (devices) {

						Iterator<DeviceStatusListener> itr = statusListeners.iterator();
						while (itr.hasNext()) {
							DeviceStatusListener listener = itr.next(); 
							listener.onDeviceUpdated(deviceID);
						}
						
					}
				}
				
				@Override
				public void onFriendlyNameChanged(String deviceID) {

					String deviceName = "";
					
					synchronized (devices) {
						
						DeviceEntry entry = devices.get(deviceID);
						if (entry != null) {

							deviceName = entry.name;
						}
						
					}
					
					// Listeners are told only when the name really changed.
					// updateDeviceNameIfChanged has then already rewritten the registry line.
					if (updateDeviceNameIfChanged(rd, deviceName)) {

						synchronized (devices) {

							Iterator<DeviceStatusListener> itr = statusListeners.iterator();
							while (itr.hasNext()) {
								DeviceStatusListener listener = itr.next(); 
								listener.onDeviceUpdated(deviceID);
							}
							
						}
					}
				}
			}; 
			
			rd.addListener(listener);
			
			synchronized (devices) {

				DeviceEntry entry = devices.get(deviceId);
				if (entry != null) {

					entry.listener = listener;
				}
				
			}
		}
		
		/**
		 * Queries the current status code. When it differs from previousStatusCode, stores it in
		 * the entry and returns true. A failed query yields 0, so losing contact also counts as a
		 * change.
		 */
		private boolean updateDeviceState(RemoteDevice rd, int previousStatusCode) {
			
			int newStatusCode = queryStatus(rd);
			
			if (newStatusCode != previousStatusCode) {

				synchronized (devices) {

					DeviceEntry entry = devices.get(deviceId);
					if (entry != null) {

						entry.statusCode = newStatusCode;
					}
					
				}
				
				return true;
			}
			
			return false;
		}
		
		/**
		 * Combines the ping result with a fresh status query into deviceType. deviceType is later
		 * passed as the mode to TuningStatus and gates updateTimerCount.
		 */
		private void updateStatusFromDevice(RemoteDevice rd) {
			
			boolean mode = rd.ping();
			int connStatus = queryStatus(rd);
			
			int status = ConnectionIcons.getStatusValue(rd, mode, connStatus, false);
			
			synchronized (devices) {

				DeviceEntry entry = devices.get(deviceId);
				if (entry != null) {

					entry.deviceType = status;
				}
				
			}
		}
		
		/**
		 * Internal and external names are fetched separately, so a failure on one is logged
		 * without blocking the other. A null or empty result leaves the stored name untouched.
		 * Returns true if either name was replaced, though callers ignore the result.
		 */
		private boolean updateDeviceNames(NasneDevice rd) {
			
			String currentInternalName = "";
			String currentExternalName = "";

			synchronized (devices) {

				DeviceEntry entry = devices.get(deviceId);
				if (entry != null) {

					currentInternalName = entry.internalStorageName;
					currentExternalName = entry.externalStorageName;
				}
				
			}
			
			boolean changed = false;
			
			try {
				
				String newInternalName = rd.getStoragePath(NasneDevice.StorageLocation.INTERNAL);
				
				if (newInternalName != null && !newInternalName.isEmpty() &&
						!newInternalName.equals(currentInternalName)) {

					synchronized (devices) {

						DeviceEntry entry = devices.get(deviceId);
						if (entry != null) {

							entry.internalStorageName = newInternalName;
						}
						
					}
					
					changed = true;
				}
				
			} catch (TelepathyException2 e) {
				
				Logger.logException(e);
			}

			try {
				
				String newExternalName = rd.getStoragePath(NasneDevice.StorageLocation.EXTERNAL);
				
				if (newExternalName != null && !newExternalName.isEmpty() &&
						!newExternalName.equals(currentExternalName)) {

					synchronized (devices) {

						DeviceEntry entry = devices.get(deviceId);
						if (entry != null) {

							entry.externalStorageName = newExternalName;
						}
						
					}
					
					changed = true;
				}
				
			} catch (TelepathyException2 e) {
				
				Logger.logException(e);
			}
			
			return changed;
		}
		
		/**
		 * When the device reports a non-empty name that differs from currentDeviceName, it updates
		 * the entry and rewrites this device's registry line in the five-field form. For example,
		 * it writes "id\tLiving\t12345\t1\tfalse" from the entry's registeredTime, displayMode and
		 * uploadEnabled.
		 */
		private boolean updateDeviceNameIfChanged(RemoteDevice rd, String currentDeviceName) {

			String newDeviceName = rd.getFriendlyName();
			
			if (newDeviceName != null && !newDeviceName.isEmpty() &&
					!newDeviceName.equals(currentDeviceName)) {
				
				long creationTime = 0;
				int displayMode = 1;
				boolean autoUploadEnabled = false;

				synchronized (devices) {

					DeviceEntry entry = devices.get(deviceId);
					if (entry != null) {

						entry.name = newDeviceName;
						
						creationTime = entry.registeredTime;
						displayMode = entry.displayMode;
						autoUploadEnabled = entry.uploadEnabled;
					}
					
				}
				
				List<String> registeredDevices = loadRegisteredDevices();
				for (int i = 0; i < registeredDevices.size(); ++i) {

					String e = registeredDevices.get(i);
					// split always returns at least one element, so elem[0] exists even for a line
					// with no tab.
					String[] elem = e.split("\t");
					if (elem[0].equals(deviceId)) {
						
						e = deviceId + "\t" + newDeviceName + "\t" + String.valueOf(creationTime) + "\t" +
								String.valueOf(displayMode) + "\t" + String.valueOf(autoUploadEnabled);
						registeredDevices.set(i, e);
						break;
					}
				}
				
				// The whole list is written back, so every slot is rewritten even when only one
				// line changed.
				saveDeviceRegistry(registeredDevices);
				
				return true;
			}
			
			return false;
		}
		
		/**
		 * Persists the display mode. The dirty flag is cleared under the lock before the write,
		 * and nothing is written when there is no entry, because the name then stays empty. The
		 * full line is rewritten, so the upload flag is saved as well.
		 */
		private void updateRegistryEntry() {
			
			String deviceName = "";
			long creationTime = 0;
			int displayMode = 1;
			boolean autoUploadEnabled = false;

			synchronized (devices) {

				DeviceEntry entry = devices.get(deviceId);
				if (entry != null) {

					deviceName = entry.name;
					creationTime = entry.registeredTime;
					displayMode = entry.displayMode;
					autoUploadEnabled = entry.uploadEnabled;
					
					entry.displayModeDirty = false;
				}
				
			}
			
			if (!deviceName.isEmpty()) {

				List<String> registeredDevices = loadRegisteredDevices();
				for (int i = 0; i < registeredDevices.size(); ++i) {

					String e = registeredDevices.get(i);
					String[] elem = e.split("\t");
					if (elem[0].equals(deviceId)) {
						
						e = deviceId + "\t" + deviceName + "\t" + String.valueOf(creationTime) + "\t" +
								String.valueOf(displayMode) + "\t" + String.valueOf(autoUploadEnabled);
						registeredDevices.set(i, e);
						break;
					}
				}
				
				saveDeviceRegistry(registeredDevices);
			}
		}
		
		/**
		 * Same rewrite as updateRegistryEntry, but it clears uploadFlagDirty instead. Because both
		 * write all five fields, either method also saves the other's pending value.
		 */
		private void updateRegistryEntryFlags() {
			
			String deviceName = "";
			long creationTime = 0;
			int displayMode = 1;
			boolean autoUploadEnabled = false;

			synchronized (devices) {

				DeviceEntry entry = devices.get(deviceId);
				if (entry != null) {

					deviceName = entry.name;
					creationTime = entry.registeredTime;
					displayMode = entry.displayMode;
					autoUploadEnabled = entry.uploadEnabled;

					entry.uploadFlagDirty = false;
				}
				
			}
			
			if (!deviceName.isEmpty()) {

				List<String> registeredDevices = loadRegisteredDevices();
				for (int i = 0; i < registeredDevices.size(); ++i) {

					String e = registeredDevices.get(i);
					String[] elem = e.split("\t");
					if (elem[0].equals(deviceId)) {
						
						e = deviceId + "\t" + deviceName + "\t" + String.valueOf(creationTime) + "\t" +
								String.valueOf(displayMode) + "\t" + String.valueOf(autoUploadEnabled);
						registeredDevices.set(i, e);
						break;
					}
				}
				
				saveDeviceRegistry(registeredDevices);
			}
		}
		
		/**
		 * Sets the flag and wakes any pending timed wait. A monitor that is inside device calls
		 * finishes its current cycle before it sees the flag.
		 */
		public void stop() {

			stopRequested = true;
			
			if (waitLock != null) {
				
				synchronized(waitLock) {

					waitLock.notifyAll();
					
				}
			}
		}
	}
	
	/**
	 * Runs 25 seconds after onNetworkChanged. When OperationTracker still reports the device as
	 * inactive, it either reschedules itself every 25 seconds while scanEnabled is set, or stops
	 * playback and releases every device. When the device is active, it does nothing, and the next
	 * rebuildDevices reloads because stopAllDevices left resetPending set.
	 */
	private class RescanTask extends TimerTask {
		
		@Override
		public void run() {
			
			if (scanTimer != null) {
				
				// Cancels the Timer that is running this task. The running task still completes,
				// and a fresh Timer is created if another round is needed.
				scanTimer.cancel();
			}
			
			if (!OperationTracker.getInstance().isDeviceActive()) {
				
				if (scanEnabled) {

					scanTimer = new Timer();
					scanTimer.schedule(new RescanTask(), 25000);
					
				} else {
					
					PlaybackControl.stop();
					
					releaseAllDevices();
				}
			}
		}
	}
	
	
	
	private static final String TAG = "RemoteDeviceCache";
	/**
	 * Caps the registry keys at _01 to _08 and the number of cached entries in addDevice. It also
	 * sizes the thread pool: eight monitors plus one searcher.
	 */
	private static final int MAX_REGISTRY_ENTRIES = 8;
	
	
	
	
	/**
	 * Stays null until init runs. getInstance returns it as is, so callers before init receive
	 * null.
	 */
	private static RemoteDeviceCache instance = null;
	/**
	 * Read by every monitor through isActive. Monitors skip status and tuner polling of known
	 * devices while it is false.
	 */
	private static boolean active = false;
	private static Context appContext; 
	
	/**
	 * When true, the next rebuildDevices discards the entries and reloads them from the registry.
	 * The constructor, init and stopAllDevices set it, and a completed reload clears it.
	 */
	private boolean resetPending;
	/**
	 * Set by releaseAllDevices. Once set, rebuildDevices no longer copies sessions, device objects
	 * and status from the old entries. Nothing in this class sets it back to false.
	 */
	private boolean devicesReleased;
	
	private DeviceSearcher searcher;
	/**
	 * LinkedHashMap keeps registry and insertion order for getDeviceIds. The map object is also
	 * the lock for entry fields and for both listener lists.
	 */
	private Map<String, DeviceEntry> devices;
	
	private ExecutorService executor;
	
	private List<DeviceStatusListener> statusListeners;
	private List<DeviceEventListener> eventListeners;
	
	private boolean scanEnabled;
	private boolean stopped;
	
	private Timer scanTimer;
	
	
	private OperationTracker.OperationListener networkListener;
	
	private String uploadErrorDeviceId;

	
	private RemoteDeviceCache() {
		
		resetPending = true;
		devicesReleased = false;
		searcher = null;
		devices = new LinkedHashMap<String, DeviceEntry>();
		
		// Each monitor and the searcher loop until stopped, so each one holds a pool thread for as
		// long as it runs. A ninth monitor would queue behind the others.
		executor = Executors.newFixedThreadPool(MAX_REGISTRY_ENTRIES + 1);
		
		statusListeners = new ArrayList<DeviceStatusListener>();
		eventListeners = new ArrayList<DeviceEventListener>();
		
		scanEnabled = false;
		stopped = false;
		
		scanTimer = null;
		
		// OperationTracker's stop callback is the trigger for tearing down monitors and scheduling
		// the rescan. The start callback does nothing.
		networkListener = new OperationTracker.OperationListener() {
			
			@Override
			public void onStopped() {

				onNetworkChanged();
			}
			
			@Override
			public void onStarted() {

			}
		};
		
		uploadErrorDeviceId = "";
	}
	
	public static boolean isActive() {
		
		return active;
	}
	
	public static void setActive(boolean newValue) {
		
		Logger.logInfo(TAG, "setNasneAccessActive: " + String.valueOf(newValue));
		
		active = newValue;
	}
	
	/**
	 * Every call runs rebuildDevices, so the first call after init or after a network stop reloads
	 * the registry. Later calls return early or skip the reload.
	 */
	public static RemoteDeviceCache getInstance() {
		
		if (instance != null) {
			
			instance.rebuildDevices();
		}
		
		return instance;
	}
	
	/**
	 * Repeated calls keep the existing instance and its threads. They replace the stored context
	 * and clear stopped, and they set resetPending so the next rebuild reloads the registry.
	 */
	public static void init(Context context) {
		
		if (instance == null) {
			
			instance = new RemoteDeviceCache();
		}
		
		instance.resetPending = true;
		instance.stopped = false;
		
		appContext = context;			
	}
	
	public static void addStatusListener(DeviceStatusListener listener) {
		
		assert instance != null;
		
		synchronized (instance.devices) {

			// indexOf uses equals, so adding a listener that is already registered is a no-op. The
			// rebuild below still runs.
			if (instance.statusListeners.indexOf(listener) < 0) {
				
				instance.statusListeners.add(listener);
			}
			
		}
		
		instance.rebuildDevices();
	}
	
	public static void removeStatusListener(DeviceStatusListener listener) {
		
		assert instance != null;
		
		synchronized (instance.devices) {

			int index = instance.statusListeners.indexOf(listener);
			if (index >= 0) {
				
				instance.statusListeners.remove(index);
			}
			
		}
	}
	
	public static void addEventListener(DeviceEventListener listener) {

		assert instance != null;
		
		synchronized (instance.devices) {

			if (instance.eventListeners.indexOf(listener) < 0) {
				
				instance.eventListeners.add(listener);
			}
			
		}
		
		instance.rebuildDevices();
	}
	
	public static void removeEventListener(DeviceEventListener listener) {

		assert instance != null;
		
		synchronized (instance.devices) {

			int index = instance.eventListeners.indexOf(listener);
			if (index >= 0) {
				
				instance.eventListeners.remove(index);
			}
			
		}
	}
	
	/**
	 * Returns the connection type from ConnectionIcons, or 0 for a null device or a failed query.
	 * A failure with error code 501 also tells every listener the device is lost and removes it
	 * from the cache and the registry.
	 */
	private int queryStatus(RemoteDevice rd) {
		
		if (rd != null) {
			
			String deviceID = rd.getDeviceKey();
			
			try {
				
				return ConnectionIcons.getConnectionType(rd);

			} catch (TelepathyException2 ex) {
				
				Logger.logException(ex);

				if (ex.getErrorCode() == 501) {
					
					synchronized (devices) {

						Iterator<DeviceStatusListener> itr = statusListeners.iterator();
						while (itr.hasNext()) {
							DeviceStatusListener listener = itr.next(); 
							listener.onDeviceLost(deviceID);
						}
						
					}
					
					removeDevice(deviceID);
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Acts only when the device answers ping and reports connection type 1. It reconnects when
	 * forced, or when registeredTime is more than a day from now in either direction, then stamps
	 * the entry and rewrites its registry line. Returns true for a type-1 device even when no
	 * reconnect was needed, and false on any failure.
	 */
	private boolean refreshIfStale(RemoteDevice rd, boolean forceRefresh) {

		Logger.logObject(rd);
		
		boolean updated = false;
		
		if (rd.ping()) {
			
			int connectStatus = 0;

			try {
				
				connectStatus = ConnectionIcons.getConnectionType(rd);

			} catch (TelepathyException2 ex) {
				
				Logger.logException(ex);
			}
			
			if (connectStatus == 1) {
				
				String deviceId = rd.getDeviceKey();
				long deviceEntryCreationTime = 0;
				int deviceEntryDisplayMode = 1;
				boolean autoUploadEnabled = false;
				
				synchronized (devices) {

					DeviceEntry entry = devices.get(deviceId);
					if (entry != null) {
						
						deviceEntryCreationTime = entry.registeredTime;
						deviceEntryDisplayMode = entry.displayMode;
						autoUploadEnabled = entry.uploadEnabled;
					}
					
				}
				
				long now = System.currentTimeMillis();
				long elapsed = now - deviceEntryCreationTime;
				
				// 24*60*60*1000 is 86,400,000 ms and fits in an int. Math.abs makes a clock moved
				// backwards also count as stale. A registeredTime of 0, from a two-field registry
				// line, always triggers the reconnect.
				if (forceRefresh || Math.abs(elapsed) > (24 * 60 * 60 * 1000)) {
					
					try {
						
						RemoteDeviceManager.getInstance().connectDevice(rd);
						
						String deviceName = rd.getFriendlyName();
						
						synchronized (devices) {

							DeviceEntry entry = devices.get(deviceId);
							if (entry != null) {
								
								entry.registeredTime = System.currentTimeMillis();
								// The name comes from the device first but is replaced by the
								// entry's name, so the registry keeps the cached name rather than
								// the one just read.
								deviceName = entry.name;
								deviceEntryCreationTime = entry.registeredTime;
								
								if (entry.freeSpace == -1) {

									entry.freeSpaceTime = 0;
								}
							}
							
						}
						
						List<String> registeredDevices = loadRegisteredDevices();
						for (int i = 0; i < registeredDevices.size(); ++i) {
							
							String e = registeredDevices.get(i);
							String[] elem = e.split("\t");
							
							if (elem[0].equals(deviceId)) {
								
								e = deviceId + "\t" + deviceName + "\t" + String.valueOf(deviceEntryCreationTime) + "\t" +
										String.valueOf(deviceEntryDisplayMode) + "\t" + String.valueOf(autoUploadEnabled);
								registeredDevices.set(i, e);
								break;
							}
						}
						
						saveDeviceRegistry(registeredDevices);

					} catch (TelepathyException2 ex) {
						Logger.logException(ex);
						return false;

					} catch (ErrorCodeException ex) {
						Logger.logException(ex);
						return false;

					}
				}

				updated = true;
			}
		}
		
		return updated;
	}
	
	/**
	 * Skipped while deviceType is still 0, before updateStatusFromDevice has run. Otherwise it
	 * stores the recorded count from ConnectionIcons as timerCount.
	 */
	private void updateTimerCount(RemoteDevice rd) {

		int mode = 0;

		synchronized (devices) {

			DeviceEntry entry = devices.get(rd.getDeviceKey());
			if (entry != null) {
				
				mode = entry.deviceType;				
			}
			
		}
		
		if (mode != 0) {
			
			int statusCode = ConnectionIcons.getRecordedCount(rd, ConnectionIcons.isConnected(rd), -1, mode, false);

			synchronized (devices) {

				DeviceEntry entry = devices.get(rd.getDeviceKey());
				if (entry != null) {
					
					entry.timerCount = statusCode;				
				}
				
			}
		}
	}
	
	/**
	 * Rebuilds the video share list from the device's content items, keeping only items whose
	 * index is 1. An item with path "a" and zero duration becomes "/disk0/share/a" with ext 0, and
	 * a non-zero duration gives "/disk1/share/a" with ext 1. A null result or an exception leaves
	 * the previous list untouched.
	 */
	private void updateVideoShares(NasneDevice rd) {

		String deviceId = rd.getDeviceKey();
		
		try {
			
			NasneDevice.ContentItem2 [] items = rd.getContentItems();
			if (items != null) {
				
				synchronized (devices) {
	
					DeviceEntry entry = devices.get(deviceId);
					if (entry != null) {
						
						entry.videoShares.clear();

						for (int i = 0; i < items.length; ++i) {

							if (items[i].getIndex() == 1) {
								
								String path = "/disk0/share/" + items[i].getPath();
								int ext = 0;
								
								if (items[i].getDuration() != 0) {
									
									ext = 1;
									path = "/disk1/share/" + items[i].getPath();
								}
								
								ShareItem item = new ShareItem(items[i].getName(), ext, path, items[i].getModifiedTime());
								entry.videoShares.add(item);
							}
						}
					}
					
				}
			}
			
		} catch (TelepathyException2 e) {
			Logger.logException(e);
		}
	}
	
	/**
	 * Only marks the entry dirty. The owning monitor writes the mode to the registry on its next
	 * cycle. An unknown id is ignored.
	 */
	void setDeviceMode(String deviceId, int mode) {
		
		synchronized (devices) {

			DeviceEntry entry = devices.get(deviceId);
			if (entry != null) {
				
				entry.displayMode = mode;
				entry.displayModeDirty = true;			}
			
		}
	}
	
	int getDeviceMode(String deviceId) {
		
		synchronized (devices) {

			DeviceEntry entry = devices.get(deviceId);
			if (entry != null) {
				
				return entry.displayMode;
			}
			
		}
		
		return 1;
	}
	
	/**
	 * Rebuilds the audio share list from every recording, using the disk1 prefix and ext 1 when
	 * the channel is non-zero. A failure with error code 501 treats the device as lost and removes
	 * it. Other failures leave the list unchanged.
	 */
	private void updateAudioShares(NasneDevice rd) {

		String deviceId = rd.getDeviceKey();
		
		try {
			
			NasneDevice.RecordingEntry [] items = rd.getRecordings();
			if (items != null) {
				
				synchronized (devices) {
	
					DeviceEntry entry = devices.get(deviceId);
					if (entry != null) {
						
						entry.audioShares.clear();

						for (int i = 0; i < items.length; ++i) {
							
							String path = "/disk0/share/" + items[i].getTitle();
							int ext = 0;
							
							if (items[i].getChannel() != 0) {
								
								ext = 1;

								path = "/disk1/share/" + items[i].getTitle();
							}
							
							ShareItem item = new ShareItem(items[i].getPath(), ext, path, items[i].getStartTime());
							entry.audioShares.add(item);
						}
					}
					
				}
			}
			
		} catch (TelepathyException2 e) {

			Logger.logException(e);
			
			if (e.getErrorCode() == 501) {
				
				synchronized (devices) {

					Iterator<DeviceStatusListener> itr = statusListeners.iterator();
					while (itr.hasNext()) {
						DeviceStatusListener listener = itr.next(); 
						listener.onDeviceLost(deviceId);
					}
					
				}
				
				removeDevice(deviceId);
			}
		}
	}
	
	/**
	 * Polls TuningStatus for a device that answers ping and still has an entry. The changes are
	 * applied to copies of the entry's connection and status records, the copies are stored back,
	 * and each event listener is then called once for each changed category. If update returns
	 * false or throws, the copies are stored unchanged and no event fires.
	 */
	private void applyStatusUpdate(RemoteDevice rd) {

		Logger.logObject(rd);
		
		boolean networkChanged = false;
		int mode = 0;
		boolean timerEntryCountChanged = false;
		boolean deviceStatusChanged = false;
		boolean stateChanged = false;
		boolean activityChanged = false;
		
		if (rd.ping()) {
			
			String deviceID = rd.getDeviceKey();
			
			ConnectionState currentConnectionState;
			DeviceStatus currentDeviceStatus;
			
			synchronized (devices) {

				DeviceEntry entry = devices.get(deviceID);
				if (entry != null) {

					currentConnectionState = entry.connectionState.copy();
					currentDeviceStatus = entry.deviceStatus.copy();
					
					mode = entry.deviceType;
				} else {
					
					currentConnectionState = null;
					currentDeviceStatus = null;
					
					mode = 0;
				}
				
			}

			if (currentConnectionState != null && currentDeviceStatus != null) {

				TuningStatus tuningStatus =
				         new TuningStatus(rd, mode);

				try {

					if (tuningStatus.update()) {

						if (currentConnectionState.networkState != tuningStatus.getBcasStatus()) {

							networkChanged = true;
							currentConnectionState.networkState = tuningStatus.getBcasStatus();
						}

						// States 0 and 5 record only the state, while states 1 to 4 also record
						// the three ids. A repeated state 3 is the only repeat that compares ids.
						// For example, state 3 with ids (1,2,3) followed by a poll of 3 with
						// (1,2,4) sets stateChanged and stores the new ids.
						int state = tuningStatus.getTuningStatus();
						if (state == 0 && currentConnectionState.tunerState != 0) {

							stateChanged = true;
							currentConnectionState.tunerState = 0;
						} else if (state == 1 && currentConnectionState.tunerState != 1) {

							stateChanged = true;
							currentConnectionState.tunerState = 1;
							currentConnectionState.primaryValue = tuningStatus.getNetworkId();
							currentConnectionState.secondaryValue = tuningStatus.getTransportStreamId();
							currentConnectionState.tertiaryValue = tuningStatus.getServiceId();
						} else if (state == 2 && currentConnectionState.tunerState != 2) {

							stateChanged = true;
							currentConnectionState.tunerState = 2;
							currentConnectionState.primaryValue = tuningStatus.getNetworkId();
							currentConnectionState.secondaryValue = tuningStatus.getTransportStreamId();
							currentConnectionState.tertiaryValue = tuningStatus.getServiceId();
						} else if (state == 3 && currentConnectionState.tunerState != 3) {

							stateChanged = true;
							currentConnectionState.tunerState = 3;
							currentConnectionState.primaryValue = tuningStatus.getNetworkId();
							currentConnectionState.secondaryValue = tuningStatus.getTransportStreamId();
							currentConnectionState.tertiaryValue = tuningStatus.getServiceId();
						} else if (state == 4 && currentConnectionState.tunerState != 4) {

							stateChanged = true;
							currentConnectionState.tunerState = 4;
							currentConnectionState.primaryValue = tuningStatus.getNetworkId();
							currentConnectionState.secondaryValue = tuningStatus.getTransportStreamId();
							currentConnectionState.tertiaryValue = tuningStatus.getServiceId();
						} else if (state == 5 && currentConnectionState.tunerState != 5) {

							stateChanged = true;
							currentConnectionState.tunerState = 5;
						} else if (state == 3) {

							int primaryValue = tuningStatus.getNetworkId();
							int secondaryValue = tuningStatus.getTransportStreamId();
							int tertiaryValue = tuningStatus.getServiceId();

							if (currentConnectionState.primaryValue != primaryValue ||
						        currentConnectionState.secondaryValue != secondaryValue ||
						        currentConnectionState.tertiaryValue != tertiaryValue) {

								stateChanged = true;
								currentConnectionState.primaryValue = primaryValue;
								currentConnectionState.secondaryValue = secondaryValue;
								currentConnectionState.tertiaryValue = tertiaryValue;
							}
						}

						if (currentDeviceStatus.statusValue != tuningStatus.getDtvChannelLogoGeneration() ||
							currentDeviceStatus.statusDetail != tuningStatus.getBsChannelLogoGeneration() ||
							currentDeviceStatus.statusExtra != tuningStatus.getCsChannelLogoGeneration()) {

							deviceStatusChanged = true;
							currentDeviceStatus.statusValue = tuningStatus.getDtvChannelLogoGeneration();
							currentDeviceStatus.statusDetail = tuningStatus.getBsChannelLogoGeneration();
							currentDeviceStatus.statusExtra = tuningStatus.getCsChannelLogoGeneration();
						}

						if (currentDeviceStatus.timerRevision != tuningStatus.getRecContentsGeneration()) {

							timerEntryCountChanged = true;
							currentDeviceStatus.timerRevision = tuningStatus.getRecContentsGeneration();

							// The timer count is recomputed on this thread as soon as the
							// recorded-contents generation moves, so onTimerChanged listeners
							// already see the new count.
							updateTimerCount(rd);
						}

						if (currentDeviceStatus.activityValue != tuningStatus.getDtvChannelGeneration() ||
							currentDeviceStatus.activityDetail != tuningStatus.getBsChannelGeneration() ||
							currentDeviceStatus.activityExtra != tuningStatus.getCsChannelGeneration()) {

							activityChanged = true;
							currentDeviceStatus.activityValue = tuningStatus.getDtvChannelGeneration();
							currentDeviceStatus.activityDetail = tuningStatus.getBsChannelGeneration();
							currentDeviceStatus.activityExtra = tuningStatus.getCsChannelGeneration();

						}
					}

				} catch (JSONException e1) {

					Logger.logException(e1);
				}

				synchronized (devices) {

					DeviceEntry entry = devices.get(deviceID);
					if (entry != null) {

						// The entry may have been removed during the poll, in which case the
						// results are dropped.
						entry.connectionState = currentConnectionState.copy();
						entry.deviceStatus = currentDeviceStatus.copy();
					}

				}

				synchronized (devices) {

					Iterator<DeviceEventListener> itr = eventListeners.iterator();
					// For each listener the calls go in a fixed order: network, tuner, device
					// status, timer, activity.
					while (itr.hasNext()) {

						DeviceEventListener listener = itr.next(); 
						if (networkChanged) {

							listener.onNetworkStateChanged(deviceID);
						}
						if (stateChanged) {

							listener.onTunerStateChanged(deviceID);
						}
						if (deviceStatusChanged) {

							listener.onDeviceStatusChanged(deviceID);
						}
						if (timerEntryCountChanged) {

							listener.onTimerChanged(deviceID);
						}
						if (activityChanged) {

							listener.onActivityChanged(deviceID);
						}
					}

				}
			}
		}
	}
	
	/**
	 * Synchronized on the instance, which is a different lock from devices. It returns early when
	 * stopped or when OperationTracker reports the device as inactive. Otherwise it registers the
	 * network listener, starts a searcher if none exists and, when resetPending is set, rebuilds
	 * every entry from the registry.
	 */
	private synchronized void rebuildDevices() {
		
		if (stopped) {
			
			return;
		}
		
		if (!OperationTracker.getInstance().isDeviceActive()) {
			
			return;
		}
		
		OperationTracker.getInstance().addListener(networkListener);
		
		if (searcher == null) {
			
			startSearch();
		}
		
		if (resetPending) {

			Logger.logInfo(TAG, "reset devices");
			
			Map<String, DeviceEntry> oldDevices = null;
			
			if (!devicesReleased) {
				
				// Taken before the map is cleared so that runtime state can be carried over to the
				// rebuilt entries with the same ids.
				oldDevices = new LinkedHashMap<String, DeviceEntry>(devices);
			}
			
			synchronized (devices) {

				for (DeviceEntry o : devices.values()) {

					if (o.monitor != null) {

						// Each old monitor exits at its next loop check. Its entry is dropped
						// below and replaced by a new entry with its own monitor.
						o.monitor.stop();
					}
				}
			}
			
			devices.clear();

			List<String> registeredDevices = loadRegisteredDevices();
			
			for (int i = 0; i < registeredDevices.size(); ++i) {
				
				String e = registeredDevices.get(i);
				String[] elem = e.split("\t");
				
				// A line needs at least an id and a name. Shorter lines are skipped without being
				// removed from the registry.
				if (elem.length < 2) {
					
					continue;
				}
				
				DeviceEntry d = devices.get(elem[0]);
				// The map was just cleared, so d is null unless the same id appears earlier in the
				// registry. In that case the later duplicate is skipped, because fresh entries are
				// never refreshing.
				if (d == null || d.refreshing) {
					
					d = new DeviceEntry(elem[1]);
					// Two-field lines, as written by saveDeviceEntry, keep the defaults:
					// registeredTime 0, display mode 1 and upload off. A non-numeric time or mode
					// throws NumberFormatException out of this method.
					if (elem.length == 5) {
						
						d.registeredTime = Long.parseLong(elem[2]);
						d.displayMode = Integer.parseInt(elem[3]);
						d.uploadEnabled = Boolean.parseBoolean(elem[4]);
					}	
					
					d.monitor = new DeviceMonitor(elem[0]);
					
					if (!devicesReleased && oldDevices != null) {
						
						DeviceEntry o = oldDevices.get(elem[0]);
						
						if (o != null) {
							
							// Name, status code, icon, device type, shares, storage names and
							// listener are not carried over, so the new monitor fetches them
							// again.
							d.session = o.session;
							d.reachable = o.reachable;
							
							d.freeSpace = o.freeSpace;
							d.freeSpaceTime = o.freeSpaceTime;
							
							d.connectionState = o.connectionState.copy();
							d.deviceStatus = o.deviceStatus.copy();
							
							d.timerCount = o.timerCount;
							d.displayModeDirty = o.displayModeDirty;
							d.uploadFlagDirty = o.uploadFlagDirty;	
							
							d.device = o.device;
						}
					}
					
					synchronized (devices) {

						devices.put(elem[0], d);
						
					}
					
					executor.submit(d.monitor);
				}
			}
			
			// The searcher is guaranteed to exist at this point, so this always starts the refresh
			// thread that marks every entry refreshing.
			refreshAllDevices();
			
			resetPending = false;
		}
	}
	
	/**
	 * Tears down in this order: monitors and device listeners, the network listener, the searcher,
	 * then the device objects and pending thumbnails. It finishes by scheduling a RescanTask in 25
	 * seconds. The entries stay in the map with no monitor until the next rebuild replaces them.
	 */
	private void onNetworkChanged() {
		
		stopAllDevices();
		
		OperationTracker.getInstance().removeListener(networkListener);
		
		if (searcher != null) {
			
			searcher.stop();
			searcher = null;
		}
		
		releaseAllDevices();
		
		ThumbnailLoader.clearPending();
		
		if (scanTimer != null) {
			
			scanTimer.cancel();
		}
		
		scanTimer = new Timer();
		scanTimer.schedule(new RescanTask(), 25000);
	}
	
	private void startSearch() {
		
		searcher = new DeviceSearcher();
		executor.submit(searcher);
	}
	
	private void stopAllDevices() {
		
		synchronized (devices) {

			Iterator<String> itr = devices.keySet().iterator();
			while (itr.hasNext()) {
				
				String key = itr.next();
				DeviceEntry entry = devices.get(key);
				
				if (entry != null) {
					
					if (entry.monitor != null) {
						
						entry.monitor.stop();
					}
					
					if (entry.listener != null) {
						
						entry.device.removeListener(entry.listener);
					}

					entry.monitor = null;
				}
			}
			
		}
		
		// Set after the monitors are stopped, so the next rebuildDevices that gets past its guards
		// recreates every entry and monitor.
		resetPending = true;
	}
	
	// Each registry entry is a tab-separated line: id, name, registration time, display mode, upload flag.
	private List<String> loadRegisteredDevices() {

		// Reads slots _01 to _08 in order and stops at the first empty slot, so a line stored
		// after a gap is never returned.
		List<String> devices = new ArrayList<String>();
		
		for (int i = 0; i < MAX_REGISTRY_ENTRIES; ++i) {
			
			// %02d pads to two digits, so i = 0 reads key "RegistRemoteDeviceInfo_01" and i = 7
			// reads "_08".
			String v = SettingsStore.getInstance().getString(String.format("RegistRemoteDeviceInfo_%02d", i + 1), "");
			if (v.isEmpty()) {
				
				break;
			}

			devices.add(v);
		}
		
		return devices;
	}
	
	/**
	 * Writes the list into slots from the start and blanks the remaining slots. Removing a line
	 * therefore shifts later lines down, and anything past eight lines is not stored.
	 */
	private void saveDeviceRegistry(List<String> registeredDevices) {

		for (int i = 0; i < MAX_REGISTRY_ENTRIES; ++i) {
	
			if (i < registeredDevices.size()) {
				
				SettingsStore.getInstance().putString(String.format("RegistRemoteDeviceInfo_%02d", i + 1),
					     registeredDevices.get(i));
				
			} else {
				
				SettingsStore.getInstance().putString(String.format("RegistRemoteDeviceInfo_%02d", i + 1),
						"");				
			}
		}		
	}
	
	/**
	 * Device objects are collected under the lock but released outside it, so release calls never
	 * hold the devices lock. The entries themselves stay in the map.
	 */
	private void releaseAllDevices() {
		
		List<RemoteDevice> clashedDevices = new ArrayList<RemoteDevice>();
		
		synchronized (devices) {

			Iterator<String> itr = devices.keySet().iterator();
			while (itr.hasNext()) {
				
				String key = itr.next();
				DeviceEntry entry = devices.get(key);
				
				if (entry != null && entry.device != null) {
					
					clashedDevices.add(entry.device);
				}
			}
			
		}
		
		Iterator<RemoteDevice> itr = clashedDevices.iterator();
		while (itr.hasNext()) {
			
			RemoteDevice rd = itr.next();
			rd.release();
		}
		
		devicesReleased = true;
	}
	
	/**
	 * Stores newEntry in the first empty slot. When all eight slots are full, nothing is written.
	 * Callers pass a two-field line, which later registry rewrites expand to five fields.
	 */
	private void saveDeviceEntry(String newEntry) {
		
		for (int i = 0; i < MAX_REGISTRY_ENTRIES; ++i) {
			
			String v = SettingsStore.getInstance().getString(String.format("RegistRemoteDeviceInfo_%02d", i + 1), "");
			if (v.isEmpty()) {
				
				SettingsStore store = SettingsStore.getInstance(); 
				store.putString(String.format("RegistRemoteDeviceInfo_%02d", i + 1), newEntry);
				break;
			}
		}
	}
	
	/**
	 * Removes the first line whose id matches and compacts the remaining slots. If this device is
	 * the configured upload folder, auto-upload is also switched off and the folder settings are
	 * cleared.
	 */
	private void unregisterDevice(String deviceID) {
		
		List<String> registeredDevices = loadRegisteredDevices();
		
		for (int i = 0; i < registeredDevices.size(); ++i) {

			String e = registeredDevices.get(i);
			String[] elem = e.split("\t");
			
			if (elem[0].equals(deviceID)) {
				
				registeredDevices.remove(i);
				break;
			}
		}
		
		saveDeviceRegistry(registeredDevices);
		
		SettingsStore store = SettingsStore.getInstance();
		
		String folderID = store.getString("SettingsUploadFolderId", "");
		int compareResult = deviceID.compareTo(folderID);
		
		if (compareResult == 0) {
			
			store.putBoolean("SettingsAutouploadEnabled", false);
			store.putString("SettingsUploadFolderId", "");
			store.putString("SettingsUploadFolderName", "");
			store.putString("SettingsUploadFolderPath", "");
		}
	}
	
	/**
	 * Returns the cached free space unless forceRefresh is set or the last measurement is more
	 * than a day away from now. In that case it stores the value returned by rd.getLatency() with
	 * a new timestamp. Returns -1 for an unknown id or an entry with no device object.
	 */
	public long getStorageCapacity(String deviceID, boolean forceRefresh) {
		
		long now = 0;
		long entryCreationTime = 0;
		long availableCapacity = -1;
		RemoteDevice rd = null;

		synchronized (devices) {

			DeviceEntry entry = devices.get(deviceID);
			if (entry != null) {

				now = System.currentTimeMillis();
				entryCreationTime = entry.freeSpaceTime;
				availableCapacity = entry.freeSpace;
				rd = entry.device;
			}
			
		}

		if (rd != null) {
			
			long elapsed = now - entryCreationTime;

			// A freeSpaceTime of 0, for a value never measured, always exceeds the day limit and
			// forces a query.
			if (forceRefresh || Math.abs(elapsed) > (24 * 60 * 60 * 1000)) {

				availableCapacity = rd.getLatency();

				synchronized (devices) {

					DeviceEntry entry = devices.get(deviceID);
					if (entry != null) {
						
						entry.freeSpace = availableCapacity;
						entry.freeSpaceTime = System.currentTimeMillis();
					}
					
				}
			}
		}
		
		return availableCapacity;
	}
	
	public String getDeviceName(String deviceID) {
		
		synchronized (devices) {

			DeviceEntry entry = devices.get(deviceID);
			if (entry != null) {
				
				return entry.name;				
			}
			
		}
		
		// An empty string is returned for unknown ids. Like the other getters, it reads the entry
		// under the lock.
		return "";
	}
	
	public int getDeviceType(String deviceID) {
		
		synchronized (devices) {

			DeviceEntry entry = devices.get(deviceID);
			if (entry != null) {
				
				return entry.deviceType;
			}
			
		}
		
		return 0;
	}
	
	public int getTimerCount(String deviceID) {
		
		synchronized (devices) {

			DeviceEntry entry = devices.get(deviceID);
			if (entry != null) {
				
				return entry.timerCount;
			}
			
		}
		
		return 0;
	}	
	
	public String getInternalDeviceName(String deviceID) {
		
		synchronized (devices) {

			DeviceEntry entry = devices.get(deviceID);
			if (entry != null) {
				
				return entry.internalStorageName;				
			}
			
		}
		
		return "";
	}
	
	public String getExternalDeviceName(String deviceID) {
		
		synchronized (devices) {

			DeviceEntry entry = devices.get(deviceID);
			if (entry != null) {
				
				return entry.externalStorageName;				
			}
			
		}
		
		return "";
	}
	
	public int getStatusCode(String deviceID) {
		
		synchronized (devices) {

			DeviceEntry entry = devices.get(deviceID);
			if (entry != null) {
				
				return entry.statusCode;
			}
			
		}
		
		return 0;
	}

	public int getStateValue(String deviceID) {
		
		synchronized (devices) {

			DeviceEntry entry = devices.get(deviceID);
			if (entry != null) {
				
				return entry.connectionState.networkState;
			}
			
		}

		return 0;
	}
	
	public int getStateSubType(String deviceID) {
		
		synchronized (devices) {

			DeviceEntry entry = devices.get(deviceID);
			if (entry != null) {
				
				return entry.connectionState.tunerState;
			}
			
		}

		// Unknown ids give 0. A known entry that has not had a tuner poll yet holds -1, so callers
		// can tell the two cases apart.
		return 0;
	}
	
	public int getStatePrimaryValue(String deviceID) {
		
		synchronized (devices) {

			DeviceEntry entry = devices.get(deviceID);
			if (entry != null) {
				
				return entry.connectionState.primaryValue;
			}
			
		}

		return 0;
	}
	
	public int getStateSecondaryValue(String deviceID) {
		
		synchronized (devices) {

			DeviceEntry entry = devices.get(deviceID);
			if (entry != null) {
				
				return entry.connectionState.secondaryValue;
			}
			
		}

		return 0;
	}	
	
	public int getStateTertiaryValue(String deviceID) {
		
		synchronized (devices) {

			DeviceEntry entry = devices.get(deviceID);
			if (entry != null) {
				
				return entry.connectionState.tertiaryValue;
			}
			
		}

		return 0;
	}
	
	public boolean isReachable(String deviceID) {
		
		synchronized (devices) {

			DeviceEntry entry = devices.get(deviceID);
			if (entry != null) {
				
				return entry.reachable;
			}
			
		}

		return false;
	}
	
	public int getIconResource(String deviceID) {
		
		synchronized (devices) {

			DeviceEntry entry = devices.get(deviceID);
			if (entry != null) {
				
				return entry.iconResource;
			}
			
		}
		
		// Same default icon a fresh entry starts with.
		return R.drawable.i_status_normal;
	}
	
	public String[] getDeviceIds() {
		
		// The order follows the LinkedHashMap: registry order after a rebuild, then devices added
		// later.
		return devices.keySet().toArray(new String[devices.size()]);
	}
	
	/**
	 * Returns the cached session, creating a new one when forced or when the cached one is more
	 * than 60,000 ms old. If creation fails, the error is logged and the previous session,
	 * possibly null, is returned. Unknown ids and entries without a device object return null.
	 */
	public RemoteDevice.DeviceSession getDeviceInfo(String deviceID, boolean forceRefresh) {
		
		long now = 0;
		long entryCreationTime = 0;
		RemoteDevice.DeviceSession session = null;
		RemoteDevice rd = null;

		synchronized (devices) {

			DeviceEntry entry = devices.get(deviceID);
			if (entry != null) {
				
				now = System.currentTimeMillis();
				entryCreationTime = entry.sessionTime;
				session = entry.session;
				rd = entry.device;
			}
			
		}
		
		if (rd != null) {
			
			long elapsed = now - entryCreationTime;

			if (forceRefresh || Math.abs(elapsed) > (60 * 1000)) {

				try {
					
					session = rd.createSession();

					synchronized (devices) {

						DeviceEntry entry = devices.get(deviceID);
						if (entry != null) {
							
							entry.session = session;				
							entry.sessionTime = System.currentTimeMillis();
						}
						
					}

				} catch (TelepathyException2 e) {
					
					Logger.logException(e);
				}
			}
		}
		
		return session;
	}
	
	public RemoteDevice getDeviceObject(String deviceID) {
		
		synchronized (devices) {
			
			DeviceEntry entry = devices.get(deviceID);
			if (entry != null) {
				
				// Null until the monitor has resolved the device on first contact, and also after
				// the entry is rebuilt without carried-over state.
				return entry.device;				
			}
			
		}

		return null;
	}
	
	public boolean hasDevice(String deviceID) {
		
		boolean available = false;
		
		synchronized (devices) {

			DeviceEntry entry = devices.get(deviceID);
			if (entry != null) {
				
				available = true;
			}
			
		}
		
		return available;
	}
	
	public boolean isUploadEnabled(String deviceID) {
		
		synchronized (devices) {

			DeviceEntry entry = devices.get(deviceID);
			if (entry != null) {
				
				return entry.uploadEnabled;
			}
			
		}
		
		return false;
	}
	
	/**
	 * Only marks the entry. The monitor persists the flag through updateRegistryEntryFlags on its
	 * next cycle. An unknown id is ignored.
	 */
	public void setUploadFlag(String deviceID, boolean newValue) {

		synchronized (devices) {

			DeviceEntry entry = devices.get(deviceID);
			if (entry != null) {
				
				entry.uploadEnabled = newValue;
				entry.uploadFlagDirty = true;
			}
			
		}
	}
	
	public void clearUploadErrorDeviceId() {
		
		Logger.logInfo(TAG, "ClearUploadErrorDeviceId");
		
		uploadErrorDeviceId = "";
	}
	
	public void setUploadErrorDeviceId(String deviceId) {
		
		Logger.logInfo(TAG, "SetUploadErrorDeviceId");
		
		uploadErrorDeviceId = deviceId;
	}
	
	/**
	 * True only when AutoUploader reports auto-upload as enabled and deviceId equals the stored
	 * id. updateRecordStatus uses it to pick the icon. deviceId must be non-null because compareTo
	 * is called on it.
	 */
	public boolean isUploadErrorDevice(String deviceId) {
		
		return AutoUploader.getInstance().isEnabled(appContext) && deviceId.compareTo(uploadErrorDeviceId) == 0;
	}
	
	/**
	 * Sets the flag that makes RescanTask keep rescheduling itself every 25 seconds instead of
	 * stopping playback and releasing devices.
	 */
	public void pauseScanning() {
		
		scanEnabled = true;
	}
	
	/**
	 * Clears that flag, so the next RescanTask that finds the device inactive stops playback and
	 * releases every device.
	 */
	public void resumeScanning() {
		
		scanEnabled = false;
	}
	
	/**
	 * Does nothing without a searcher. Otherwise, on a new thread, it marks every entry
	 * refreshing, resets its status code to 0 and its icon to the no-device icon, and tells
	 * listeners. It then reloads each device with its shares outside the lock, while the monitors
	 * poll every 500 ms until each device reports a non-zero status.
	 */
	public void refreshAllDevices() {

		if (searcher != null) {

			Thread th = new Thread(new Runnable() {

				@Override
				public void run() {

					List<RemoteDevice> devices = new ArrayList<RemoteDevice>();

					synchronized (RemoteDeviceCache.this.devices) {
						
						Iterator<String> itr = RemoteDeviceCache.this.devices.keySet().iterator();
						while (itr.hasNext()) {
							
							String deviceID = itr.next();
							DeviceEntry entry = RemoteDeviceCache.this.devices.get(deviceID);
							
							if (entry != null) {
								
								if (entry.device != null) {
									
									devices.add(entry.device);
								}
								
								entry.refreshing = true;
								entry.statusCode = 0;
								entry.iconResource = ConnectionIcons.getIconResource(null, -1, 0, 0, 0, false);
								
								Iterator<DeviceStatusListener> itr2 = statusListeners.iterator();
								while (itr2.hasNext()) {
									DeviceStatusListener listener = itr2.next(); 
									listener.onDeviceChanged(deviceID);
								}
							}
						}
						
					}

					Iterator<RemoteDevice> itr2 = devices.iterator();
					while (itr2.hasNext()) {
						
						RemoteDevice rd = itr2.next();
						reloadDevice(rd, true);
					}
				}
			});

			th.start();
		}
	}
	
	/**
	 * Removes the entry, detaches its listener, stops its monitor and deletes its registry line,
	 * releasing the device on a separate thread. Returns false for an unknown id. The
	 * upload-folder reset below runs before that check, so it applies even when the id is not
	 * cached.
	 */
	public boolean removeDevice(String deviceID) {
		
		SettingsStore store = SettingsStore.getInstance();
		String resString = appContext.getResources().getString(R.string.default_upload_folder_id);
		
		// When no upload folder is stored, the comparison uses the default id from resources, so a
		// device whose id equals that default also triggers the reset.
		if (deviceID.equals(store.getString("SettingsUploadFolderId", resString))) {

			store.putBoolean("SettingsAutouploadEnabled", false);
			store.putString("SettingsUploadFolderId", "");
			store.putString("SettingsUploadFolderName", "");
			store.putString("SettingsUploadFolderPath", "");
			store.putInt("SettingsAutouploadCondition", 0);
			
			AutoUploader.getInstance().setUploadTiming(appContext, AutoUploader.UploadTiming.WIFI_ONLY);
			AutoUploader.getInstance().setEnabled(appContext, false);
		}
			
		// Taken inside the lock but released on a separate thread after the lock is dropped, so
		// the release call never blocks callers waiting on devices.
		final RemoteDevice rd;
		
		synchronized (devices) {

			DeviceEntry entry = devices.get(deviceID);
			
			if (entry == null) {
				
				return false;
			}
			
			if (entry.device != null) {
				
				rd = entry.device;
				
				if (entry.listener != null) {
					
					entry.device.removeListener(entry.listener);
				}
			} else {
				
				rd = null;
			}
			
			if (entry.monitor != null) {
				
				entry.monitor.stop();
			}
			devices.remove(deviceID);
			
		}

		if (rd != null) {
			
			Thread th = new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					rd.release();
				}
			});
			
			th.start();
		}
		
		unregisterDevice(deviceID);
		
		DeviceDiscovery.getInstance().removeDevice(deviceID);
		
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				MusicListPlayer.getInstance().abort();
			}
		});
		
		th.start();
		
		return true;
	}
	
	/**
	 * Forces refreshIfStale for one device. Returns false for an unknown id, for an entry with no
	 * device object yet, or when the refresh does not succeed.
	 */
	public boolean refreshDevice(String deviceID) {
		
		RemoteDevice rd = null;

		synchronized (devices) {
			
			DeviceEntry entry = devices.get(deviceID);
			
			if (entry == null) {
				
				return false;
			}
			
			if (entry.device != null) {
				
				rd = entry.device;
			} else {
				
				rd = null;
			}
			
		}

		if (rd != null) {
			
			return refreshIfStale(rd, true);
		}
		
		return false;
	}
	
	/**
	 * Rejects the add when eight entries are already cached or the id is already present. A new
	 * entry is marked newlyAdded so its monitor does the full first load. The new id then gets a
	 * two-field registry line, status listeners are told on the calling thread, and discovery is
	 * told to exclude the id.
	 */
	public boolean addDevice(String deviceId, final RemoteDevice rd) {
		
		if (devices.size() >= MAX_REGISTRY_ENTRIES) {
			
			return false;
		}
		
		String deviceName = rd.getFriendlyName();
		DeviceMonitor monitor = new DeviceMonitor(deviceId);
		
		synchronized (devices) {

			if (devices.get(deviceId) != null) {
				
				return false;
			}

			DeviceEntry d = new DeviceEntry(deviceName);
			
			d.device = rd;
			// The status code and reachability are captured at creation, so the monitor's first
			// updateDeviceState compares against a real value instead of 0.
			d.statusCode = queryStatus(rd);
			d.reachable = rd.ping();
			
			d.registeredTime = System.currentTimeMillis();
			d.newlyAdded = true;
			
			d.monitor =  monitor;
			
			devices.put(deviceId, d);
			
		}
		
		executor.submit(monitor);
		
		saveDeviceEntry(deviceId + "\t" + deviceName);
	
		Iterator<DeviceStatusListener> itr = statusListeners.iterator();
		while (itr.hasNext()) {
			DeviceStatusListener listener = itr.next(); 
			listener.onDeviceAdded(deviceId);
		}
		
		DeviceDiscovery.getInstance().excludeDevice(deviceId);
		
		return true;
	}
	
	/**
	 * Only wakes an existing searcher, from a short-lived thread. Without a searcher, nothing
	 * happens.
	 */
	public void searchDevices() {

		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {

				if (searcher != null) {

					searcher.wakeUp();
				}
			}
		});
		
		th.start();
	}

	/**
	 * Returns the entry's own list, not a copy, and updateVideoShares clears and refills that same
	 * list under the lock. Null is returned for an unknown id.
	 */
	public List<ShareItem> getVideoShares(String deviceID) {
		
		synchronized (devices) {

			DeviceEntry entry = devices.get(deviceID);
			if (entry != null) {
				
				return entry.videoShares;				
			}
			
		}
		
		return null;
	}

	public List<ShareItem> getAudioShares(String deviceID) {
		
		synchronized (devices) {

			DeviceEntry entry = devices.get(deviceID);
			if (entry != null) {
				
				return entry.audioShares;				
			}
			
		}
		
		return null;
	}
	
	/**
	 * Calls getDeviceInfo only to test the device, and the result is discarded. On failure it
	 * looks the device up again: a null lookup removes the device as lost, and a new object
	 * replaces entry.device. The shares are then refreshed from whichever object rd now holds, or
	 * from the old one if the lookup itself threw.
	 */
	private void reloadDevice(RemoteDevice rd, boolean updateShares) {
		
		try {
			
			rd.getDeviceInfo();
			
		} catch (TelepathyException2 e) {
			
			Logger.logException(e);
			
			String deviceID = rd.getDeviceKey();
			
			try {
				
				rd = RemoteDeviceManager.getInstance().getRegisteredDevice(deviceID);
				
				if (rd == null) {
					
					synchronized (devices) {

						Iterator<DeviceStatusListener> itr = statusListeners.iterator();
						while (itr.hasNext()) {
							DeviceStatusListener listener = itr.next(); 
							listener.onDeviceLost(deviceID);
						}
						
					}
					
					removeDevice(deviceID);
					
				} else {
					
					synchronized (devices) {
						
						DeviceEntry entry = devices.get(deviceID);
						if (entry != null) {
							
							entry.device = rd;
						}
						
					}
				}
				
			} catch (TelepathyException2 ex) {
				
				Logger.logException(ex);
			}
		}
		
		if (rd != null && updateShares) {

			updateVideoShares((NasneDevice) rd);
			updateAudioShares((NasneDevice) rd);
		}
	}
}
