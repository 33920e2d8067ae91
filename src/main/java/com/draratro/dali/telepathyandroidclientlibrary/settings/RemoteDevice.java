/*
 * Base class for a remote device. It keeps the device key, name, model, MAC and IP strings,
 * capability stats, service icons and event listeners, and sends file operations through a
 * RemoteFileClient that is created on first use. Each file operation is synchronized on the device
 * and calls ensureOpen, which throws once close has run; close also releases the client. Listing
 * records come back through the client's callbacks and become RemoteFile or RemoteDirectory
 * entries, either collected and returned when the listing ends or passed on batch by batch.
 * Setters change each string under that string's own lock, and name and IP changes are then
 * announced to listeners.
 */
package com.draratro.dali.telepathyandroidclientlibrary.settings;

import android.graphics.Bitmap;

import com.draratro.dali.codec.Logger;
import com.draratro.dali.codec.PathUtils;
import com.draratro.dali.telepathyandroidclientlibrary.common.ConnectionSettings;
import com.draratro.dali.telepathyandroidclientlibrary.device.ConnectionManager;
import com.draratro.dali.telepathyandroidclientlibrary.device.DeviceMgrClient;
import com.draratro.dali.telepathyandroidclientlibrary.device.DeviceMgrClient.CapabilitySet;
import com.draratro.dali.telepathyandroidclientlibrary.device.DeviceMgrClient.IconInfo;
import com.draratro.dali.telepathyandroidclientlibrary.device.EchoClient;
import com.draratro.dali.telepathyandroidclientlibrary.device.FileRecord;
import com.draratro.dali.telepathyandroidclientlibrary.device.RangeInfo;
import com.draratro.dali.telepathyandroidclientlibrary.device.RemoteFileClient;
import com.draratro.dali.telepathyandroidclientlibrary.device.RemoteFileClient.ListCallback;
import com.draratro.dali.telepathyandroidclientlibrary.device.StatusHandler;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathySystem;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

abstract public class RemoteDevice implements Cloneable {
	
	public static interface ThumbnailRequest {
	}
	
	public static interface ItemRef {
	}
	
	/**
	 * Driven by listEntriesAsync: onStarted once, onResults for each batch, then onFinished.
	 */
	public static interface DeviceCallback {
		void onStarted();
		void onResults(List<RemoteFile> results);
		void onFinished();
	}

	public static interface DeviceSession {
		long write(ItemRef rec);
		
		long read(ItemRef rec);
		
		boolean isReady();
	}

	/**
	 * Listing records whose path ends in one of these are dropped: "/video/." and "/video/.." are
	 * skipped, "/video/a.ts" is kept.
	 */
	private static final String[] SKIPPED_SUFFIXES = {
		"/.", "/.."
	};

	/**
	 * Null until ensureOpen creates it, and null again after close and in a copy.
	 */
	private RemoteFileClient cache;
	private boolean closed = false;
	
	/**
	 * Final buffers, so each one can serve as its own lock; setters change the contents in place
	 * and getters return a String.
	 */
	private final StringBuffer friendlyName = new StringBuffer();
	private final StringBuffer modelName = new StringBuffer();
	private final StringBuffer macAddress = new StringBuffer();
	private final StringBuffer ipAddress = new StringBuffer();
	
	protected final List<NasneEventListener> deviceListeners = new ArrayList<NasneEventListener>();
	protected final String deviceKey;
	protected final List<IconInfo> services = new ArrayList<DeviceMgrClient.IconInfo>();
	private final CapabilitySet stats = new CapabilitySet();
	
	protected RemoteDevice(String devKey) {
		this.deviceKey = devKey;
	}
	
	/**
	 * Creates a remote file from a given file record
	 * @param fullPath : record path
	 * @param info : item info
	 * @param metaData : metadata information
	 * @return created instance
	 */
	private RemoteFile createEntry(String fullPath, RangeInfo info,
			String metaData) {
		RemoteFile target;
		
		// A directory stat gives a RemoteDirectory; any other stat gives a plain RemoteFile.
		if (RemoteFileClient.isDirectory(info)) {
			target = new RemoteDirectory(fullPath, this);
		} // if
		else {
			target = new RemoteFile(fullPath, this);
		} // else
		
		// The stat's length is the byte size; its size field holds the modified time in seconds,
		// kept here in milliseconds.
		target.setSize(info.length);
		target.setLastModified(info.size * 1000L);
		target.setMetaData(metaData);
		
		return target;
	}
	
	/**
	 * Check if client is open
	 * @throws IllegalStateException : If client is closed
	 */
	private synchronized void ensureOpen() {
		// After close, every operation that calls this fails instead of creating a new client.
		if (closed) {
			throw new IllegalStateException("Already closed.");
		} // if
		
		if (cache == null) {
			cache = new RemoteFileClient(
				getDeviceKey());
		} // if
	}

	/**
	 * Load a device thumbnail
	 * @param requestedFormat : requested format
	 * @return the thumbnail
	 */
	abstract public Bitmap loadThumbnail(
		ThumbnailRequest requestedFormat) throws TelepathyException2;

	abstract StatusHandler createStore();
	
	synchronized List<RemoteFile> listEntries(
		String containerPath, String[] filters) throws FileNotFoundException, TelepathyException2 {
		ensureOpen();
		
		final List<RemoteFile> result =
			new ArrayList<RemoteFile>();
		// A new monitor for each call pairs the wait below with the notify in onEnd.
		final Object lock = new Object();
		
		// The lock is held while the listing starts, so an onEnd from another thread blocks until
		// wait releases it and its notify is not lost.
		synchronized (lock) {
			cache.listDirectory(containerPath, filters, new ListCallback() {
				@Override
				public void onStart() {
				}
				
				@Override
				public void onEntries(List<FileRecord> records) {
					// Labeled loop: a matching suffix continues the outer loop, which drops that
					// record.
					records:
					for (FileRecord rec : records) {
						for (String skipped : SKIPPED_SUFFIXES) {
							if (rec.getPath().endsWith(skipped)) {
								continue records;
							} // if
						} // for
						
						result.add(createEntry(rec.getPath(), rec.getRangeInfo(), rec.getMetaData()));
					} // for
				}
				
				@Override
				public void onEnd() {
					synchronized (lock) {
						lock.notifyAll();
					} // sync
				}
			});
		
			try {
				// Blocks until onEnd; on interrupt, the entries gathered so far are returned.
				lock.wait();
			} catch (InterruptedException e) {
				// noop
			}
		}
		
		return result;		
	}

	public void addListener(NasneEventListener listener) {
		synchronized (deviceListeners) {
			deviceListeners.add(listener);
		} // sync
	}

	void updateStats(CapabilitySet stats) {
		synchronized (this.stats) {
			// Copies into the existing object, so the instance returned by getStats keeps up to
			// date.
			this.stats.copyFrom(stats);
		}
	}
	
	protected abstract void connect(String userName)
			throws  TelepathyException2;
	
	synchronized void setProperty(String attr, String value) throws TelepathyException2 {
		ensureOpen();
		
		cache.rename(attr, value);
	}
	
	synchronized void listEntriesAsync(
		String containerPath, String[] filters,
		final DeviceCallback callback) throws FileNotFoundException, TelepathyException2 {
		ensureOpen();
		
		// Returns at once, unlike listEntries; each batch is filtered, converted and forwarded in
		// its own list.
		cache.listDirectory(containerPath, filters, new ListCallback() {
			@Override
			public void onStart() {
				callback.onStarted();
			}

			@Override
			public void onEntries(List<FileRecord> records) {
				List<RemoteFile> results = new ArrayList<RemoteFile>();
				records: for (FileRecord rec : records) {
					for (String skipped : SKIPPED_SUFFIXES) {
						if (rec.getPath().endsWith(skipped)) {
							continue records;
						} // if
					} // for

					results.add(createEntry(rec.getPath(), rec.getRangeInfo(), rec.getMetaData()));
				} // for
				
				callback.onResults(results);
			}

			@Override
			public void onEnd() {
				callback.onFinished();
			}
		});
	}
	
	void updateServices(IconInfo[] iconInfos) {
		synchronized (services) {
			services.clear();
			for (IconInfo info : iconInfos) {
				services.add(info);
			} // for
		}
		
		// Listeners are called after the services lock is released, not while holding it.
		synchronized (deviceListeners) {
			for (NasneEventListener listener : deviceListeners) {
				listener.onIconsChanged(deviceKey);
			} // for
		} // sync
	}

	public abstract DeviceSession createSession() throws TelepathyException2;

	public synchronized RemoteFile getEntry(String attr) throws FileNotFoundException, TelepathyException2 {
		ensureOpen();
		
		// A single lookup carries no metadata.
		return createEntry(attr, cache.getStat(attr), null);
	}

	synchronized String getProperty(String resource, String name) throws TelepathyException2 {
		ensureOpen();
		
		return cache.getAttribute(resource, name);
	}

	public void removeListener(NasneEventListener listener) {
		synchronized (deviceListeners) {
			deviceListeners.remove(listener);
		} // sync
	}
	
	public synchronized RemoteDirectory getFolder(String path)
			throws DeviceException, TelepathyException2 {
		ensureOpen();
		
		// An existing directory is returned; an existing non-directory fails the cast and becomes
		// a DeviceException; a missing path falls through to creation.
		try {
			RemoteDirectory existing = (RemoteDirectory) getEntry(path);
			if (existing != null) {
				return existing;
			} // if
		} // try
		catch (FileNotFoundException e) {
			// noop
		} // catch
		catch (ClassCastException e) {
			throw new DeviceException();
		} // catch
		
		String parentPath = PathUtils.getParentPath(path);
		if (parentPath.equals('/')) {
			return null;
		} // if
		
		// ensure that the parent directory exists
		getFolder(parentPath);
	
		// Runs after the recursive parent call, so for "/a/b" with "/a" missing, "/a" is created
		// before "/a/b".
		cache.createDirectory(path); 
		
		return new RemoteDirectory(path, this);
	}

	@Override
	protected Object clone() {
		// Delegates to copy, so subclasses change cloning by overriding copy.
		return copy();
	}

	public abstract void release();

	synchronized void deleteEntry(String containerPath)
			throws TelepathyException2, FileNotFoundException {
		ensureOpen();
		
		// Each child is deleted through RemoteFile.delete before the directory itself; with no
		// children, only the directory delete runs.
		List<RemoteFile> members = listEntries(containerPath, null);
		if (members.size() == 0) {
			cache.deleteDirectory(containerPath);
		} else {
			for (RemoteFile remote : members) {
				remote.delete();
			}
			
			cache.deleteDirectory(containerPath);
		}
	}

	synchronized void purge(String path) throws TelepathyException2 {
		ensureOpen();
		
		cache.deleteFile(path);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} // if
		
		RemoteDevice other = (RemoteDevice) obj;
		// Equality rests on the device key alone.
		return getDeviceKey().equals(other.getDeviceKey());
	}

	void setFriendlyName(String name) {
		synchronized (this.friendlyName) {
			// An unchanged name returns early, so listeners hear only real changes, and only after
			// the name lock is released.
			if (this.friendlyName.toString().equals(name)) {
				return;
			}

			this.friendlyName.setLength(0);
			this.friendlyName.append(name);
			Logger.debug("RemoteDevice", "friendlyName:  " + this.friendlyName.toString());
		}

		synchronized (deviceListeners) {
			for (NasneEventListener listener : deviceListeners) {
				listener.onFriendlyNameChanged(deviceKey);
			} // for
		} // sync
	}

	void setModelName(String name) {
		synchronized (this.modelName) {
			// Model and MAC changes are stored without notifying any listener.
			if (!this.modelName.toString().equals(name)) {
				this.modelName.setLength(0);
				this.modelName.append(name);
				Logger.debug("RemoteDevice", "modelName:  " + this.modelName.toString());
			}
		}
	}

	void setIpAddress(String ipAddress) {
		synchronized (this.ipAddress) {
			if (this.ipAddress.toString().equals(ipAddress)) {
				return;
			}

			this.ipAddress.setLength(0);
			this.ipAddress.append(ipAddress);
			Logger.debug("RemoteDevice", "ipAddress:  " + this.ipAddress.toString());
		}

		synchronized (deviceListeners) {
			for (NasneEventListener listener : deviceListeners) {
				// A changed IP address is reported to listeners as onDisconnected.
				listener.onDisconnected(deviceKey);
			} // for
		} // sync
	}

	public boolean ping() {
		try {
			// The system is started before the echo; a TelepathyException2 from either step gives
			// false.
			TelepathySystem.getInstance().startSystem(false);
			new EchoClient().echo(getDeviceKey());
			return true;
		} 
		catch (TelepathyException2 e) {
			return false;
		}
	}

	@Override
	public int hashCode() {
		assert false : "hashCode not designed";
		return -1;
	}

	public String getFriendlyName() {
		synchronized (friendlyName) {
			return friendlyName.toString();
		}
	}

	void setMacAddress(String macAddress) {
		synchronized (this.macAddress) {
			if (!this.macAddress.toString().equals(macAddress)) {
				this.macAddress.setLength(0);
				this.macAddress.append(macAddress);
				Logger.debug("RemoteDevice", "macAddress:  " + this.macAddress.toString());
			}
		}
	}

	public String getModelName() {
		synchronized (modelName) {
			return modelName.toString();
		}
	}
	
	public String getDeviceKey() {
		return deviceKey;
	}

	public String getIpAddressOrNull() {
		synchronized (ipAddress) {
			if (ipAddress.toString().equals(""))
				return null;
			if (ipAddress.toString().equals("0"))
				return "";
			return ipAddress.toString();
		}
	}

	public CapabilitySet getStats() {
		// Returns the shared instance that updateStats fills in place.
		return stats;
	}

	public long getLatency() {
		// Returns 0 without the NexTVRA capability, -1 when the query fails, and otherwise the
		// client's value.
		if (this.stats.hasNexTVRA()) {
			DeviceMgrClient client = new DeviceMgrClient();
			try {
				return client.getNexTVRAExpireInfo(getDeviceKey());
			}
			catch (TelepathyException2 e) {
				// noop
			}
			
			return -1;
		}
		else {
			return 0;
		}
	}

	synchronized public ConnectionSettings getDeviceInfo() throws TelepathyException2 {
		ensureOpen();
		// The connection check goes through the client before the settings are read.
		cache.checkConnection();
		
		return ConnectionManager.getInstance().getConnectionSettings(getDeviceKey());
	}

	public String getMacAddress() {
		synchronized (macAddress) {
			return macAddress.toString();
		}
	}

	public synchronized void close() {
		// closed is set first, so the device stays closed even if closing the client fails; the
		// reference is dropped either way, and a second call only sets the flag again.
		this.closed = true;
		
		if (cache != null) {
			try {
				cache.close();
			} catch (TelepathyException2 e) {
				Logger.warn("RemoteDevice", "", e);
			}
			
			cache = null;
		} // if
	}

	protected RemoteDevice copy() {
		RemoteDevice target;
		
		try {
			// Object.clone copies shallowly, so the final lists, buffers and stats are shared with
			// the original; clearing cache gives the copy its own client on first use, while
			// closed is copied as it is.
			target = (RemoteDevice) super.clone();
			target.cache = null;
		} catch (CloneNotSupportedException e) {
			target = null;
		}

		return target;
	}
}
