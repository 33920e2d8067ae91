/*
 * Runs device discovery as a singleton that allows one discovery thread at a time; later discover
 * calls add their listeners to the running thread. The thread enables the protocol, starts the
 * service if it is not started, subscribes to discovery events and starts discovery. It then waits
 * until the timeout or stop. Each OnDiscovered event is posted to every listener and recorded. At
 * the end, the setup steps are undone in reverse order and the full list is posted. Device and
 * list callbacks are posted to a separate looper thread; the first error is reported instead of
 * the list and stops that looper.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

import android.os.Handler;
import android.os.Looper;

import com.draratro.dali.codec.Logger;
import com.draratro.telepathy.common.core.NodeId;
import com.draratro.telepathy.common.core.TpKeyValueContainer;
import com.draratro.telepathy.common.core.TpMsg;

import java.util.ArrayList;
import java.util.List;

/** Discovers devices through the udev discovery service */
public class UdevDiscovery {
	private class DiscoverThread extends Thread {
		/**
		 * Owns a Looper so device and list callbacks run in order on one thread; its Handler
		 * exists only after run has started.
		 */
		private class CallbackThread extends Thread {
			private Handler handler;

			public CallbackThread() {
				super("UdevDiscoverCallback");
			}

			/**
			 * Blocks until run has created the Handler; an interrupt is swallowed and the wait
			 * repeats.
			 */
			private Handler getHandler() {
				synchronized (this) {
					while (null == handler) {
						try {
							this.wait();
						} catch (final InterruptedException e) {
						}
					}
					return handler;
				}
			}

			/**
			 * Quits through a posted task, so callbacks posted earlier still run first.
			 */
			public void quit() {
				final Handler h = getHandler();
				h.post(new Runnable() {
					@Override
					public void run() {
						Looper.myLooper().quit();
					}
				});
			}

			/**
			 * Runs the listener on the caller's thread rather than posting it; a null list signals
			 * the error code.
			 */
			public void deliverError(final ListResultListener listener, int error) {
				listener.onListUpdated(null, error);
			}

			public void deliverDevice(final ListResultListener listener,
					final String tpDeviceId, final String tpIpAddress) {
				final Handler h = getHandler();
				h.post(new Runnable() {
					@Override
					public void run() {
						listener.onValueChanged(tpDeviceId, tpIpAddress);
					}
				});
			}

			public void deliverDevices(final List<String[]> found,
					final ListResultListener listener) {
				final Handler h = getHandler();
				h.post(new Runnable() {
					@Override
					public void run() {
						listener.onListUpdated(found, 0);
					}
				});
			}

			/**
			 * Quits at once and drops messages still queued, unlike quit.
			 */
			public void stopLooper() {
				getHandler().getLooper().quit();
			}

			@Override
			public void run() {
				// The Handler is created after prepare so it binds to this thread's Looper;
				// notifyAll wakes the getHandler waiters.
				Looper.prepare();
				synchronized (this) {
					this.handler = new Handler();
					this.notifyAll();
				}
				Looper.loop();
			}
		}

		private final long timeout;
		/**
		 * Pairs of device ID and IP address, guarded by the listeners lock.
		 */
		private final List<String[]> devices = new ArrayList<String[]>();
		private final List<ListResultListener> listeners = new ArrayList<ListResultListener>();
		private CallbackThread callbackThread;
		/**
		 * Guarded by this thread's monitor; requestStop sets it so run skips or ends its wait.
		 */
		private boolean stopped = false;
		/**
		 * Set by onNetworkChanged; the next discovered event clears the found list first.
		 */
		private boolean networkChanged = false;

		public DiscoverThread(final long timeout) {
			super("UdevDiscover");
			this.timeout = timeout;
			callbackThread = new CallbackThread();
			callbackThread.setDaemon(true);
			callbackThread.start();
		}

		/**
		 * Only the first error is recorded and reported, because lastError[0] is then non-zero;
		 * run later skips delivering the list.
		 */
		private void reportError(int[] lastError, TelepathyException2 ex){
			if(lastError[0] == 0){
				lastError[0] = ex.getErrorCode();
				synchronized(listeners){
					for(ListResultListener listener : listeners){
						callbackThread.deliverError(listener, lastError[0]);
					}
				}
				callbackThread.stopLooper();
			}
		}

		public void markNetworkChanged() {
			networkChanged = true;
		}

		public void addListener(ListResultListener listener){
			synchronized(listeners){
				listeners.add(listener);
			}
		}

		/**
		 * Only ends the wait; run still delivers the final list and then quits the looper.
		 */
		public void requestStop() {
			synchronized (this) {
				this.stopped = true;
				this.notifyAll();
			}
		}

		/**
		 * Records a device only for OnDiscovered with a readable container and DeviceID; the
		 * container is closed in every case.
		 */
		private AppEventListener eventListener = new AppEventListener() {
			@Override
			public void onMessage(final String eventName,
					final String eventType, final TpMsg msg) {
				if (eventName.equals("OnDiscovered")) {
					final TpKeyValueContainer container = new TpKeyValueContainer();
					try {
						synchronized (listeners) {
							// A pending network change clears earlier results before this device
							// is added.
							if (networkChanged) {
								Logger.debug("TelepathyUdevDiscovery",
										"By reason of network change, mDiscoveredDevices.clear() call");
								devices.clear();
								networkChanged = false;
							}
						}
						if (0 == msg.getContainer(container)) {
							final NodeId foundDeviceId = new NodeId();
							if (0 == container.getId("DeviceID", foundDeviceId)) {
								final String deviceId = DeviceIdUtil
										.toText(foundDeviceId);
								final String ipAddr = container
										.getString("IpAddr");
								Logger.debug("TelepathyUdevDiscovery",
										"onMsg OnDiscovered (tpDeviceId, ipAddr) = ("
												+ deviceId
												+ ", "
												+ ipAddr
												+ ")");
								// A new thread copies the listeners under the lock and posts the
								// device to each, so this event handler is not held up by
								// getHandler.
								new Thread() {
									@Override
									public void run() {
										List<ListResultListener> listenercopy;
										synchronized(listeners){
											listenercopy = new ArrayList<ListResultListener>(listeners);
										}
										for(ListResultListener listener : listenercopy){
											callbackThread.deliverDevice(
												listener,
												deviceId, ipAddr);
										}
									}
								}.start();
								synchronized (listeners) {
									devices.add(new String[] { deviceId,
											ipAddr });
								}
							}
						}
					} finally {
						container.close();
					}
				}
			}
		};

		@Override
		public void run() {
			// A single-element array lets reportError record the first failure code from any step.
			final int[] retCode = new int[] { 0 };
			RpcCall rpc = null;
			try {
				rpc = new RpcCall();
				setProtocolEnabled(rpc, true);
				startService(rpc);
				subscribe(rpc, eventListener);
				startDiscovery(rpc);
				// stopped is checked under the same monitor requestStop uses, so a stop that comes
				// before the wait skips it instead of being missed.
				synchronized (this) {
					if (!this.stopped) {
						try {
							this.wait(this.timeout);
						} catch (final InterruptedException e) {
						}
					}
				}
			} catch (final TelepathyException2 ex) {
				Logger.warn("TelepathyUdevDiscovery",
						"", ex);
				reportError(retCode, ex);
			} finally {
				if (null != rpc) {
					// Any might throw so try to call all of them
					try{
						// Teardown reverses the setup order: stop discovery, unsubscribe, stop the
						// service, then disable the protocol.
						stopDiscovery(rpc);
					}catch(TelepathyException2 ex){
						Logger.warn("TelepathyUdevDiscovery",
								"", ex);
						reportError(retCode, ex);
					}
					try{
						unsubscribe(rpc, eventListener);
					}catch(TelepathyException2 ex){
						Logger.warn("TelepathyUdevDiscovery",
								"", ex);
						reportError(retCode, ex);
					}
					try{
						stopService(rpc);
					}catch(TelepathyException2 ex){
						Logger.warn("TelepathyUdevDiscovery",
								"", ex);
						reportError(retCode, ex);
					}
					try{
						setProtocolEnabled(rpc, false);
					}catch(TelepathyException2 ex){
						Logger.warn("TelepathyUdevDiscovery",
								"", ex);
						reportError(retCode, ex);
					}
					rpc.detach();
				}
				// Clearing dt under the instance lock lets the next discover call start a new
				// thread.
				synchronized (UdevDiscovery.this) {
					UdevDiscovery.this.dt = null;
				}
				// On success, each listener gets the full list and the looper then quits after
				// delivering it; on error, reportError has already stopped the looper.
				if(0 == retCode[0]){
					synchronized(listeners){
						for(ListResultListener listener : listeners){
							callbackThread.deliverDevices(devices, listener);
						}
					}
					callbackThread.quit();
				}
			}
		}
	}

	private static UdevDiscovery instance;

	private DiscoverThread dt;

	private UdevDiscovery() {
	}

	public static UdevDiscovery getInstance() {
		synchronized (UdevDiscovery.class) {
			if (null == instance) {
				instance = new UdevDiscovery();
			}
			return instance;
		}
	}

	/**
	 * Calls startSystem first, then sends EnableProtocol to the max node ID with Enable set to 1
	 * or 0.
	 */
	private static void setProtocolEnabled(RpcCall rpc, boolean status)
			throws TelepathyException2 {
		TelepathySystem.getInstance().startSystem(false);
		final TpKeyValueContainer container = new TpKeyValueContainer();
		try {
			container.setString("Protocol", "Telepathy");
			container.setUInt32("Enable", status ? 1L : 0L);
			rpc.call(
					"telepathy.device.udevdiscovery.EnableProtocol",
					container, null, NodeId.createMax(), null);
		} finally {
			container.close();
		}
	}

	/**
	 * The event listener is added before the Subscribe call, and unsubscribe removes it only after
	 * the Unsubscribe call.
	 */
	private static void subscribe(RpcCall rpc, AppEventListener listener) throws TelepathyException2 {
		TelepathySystem.getInstance().addEventListener(
				"telepathy.device.udevdiscovery.event", listener);
		rpc.call("telepathy.device.udevdiscovery.Subscribe", null,
				null, NodeId.createMax(), null);
	}

	private static void unsubscribe(RpcCall rpc, AppEventListener listener) throws TelepathyException2 {
		rpc.call("telepathy.device.udevdiscovery.Unsubscribe", null,
				null, NodeId.createMax(), null);
		TelepathySystem.getInstance().removeEventListener(
				"telepathy.device.udevdiscovery.event", listener);
	}

	/**
	 * Returns true only when GetStatus reports IsStarted with value type 32 and value 1; any other
	 * type throws.
	 */
	private static boolean isStarted(RpcCall rpc) throws TelepathyException2 {
		TelepathySystem.getInstance().startSystem(false);
		final TpKeyValueContainer container = new TpKeyValueContainer();
		try {
			rpc.call("telepathy.device.udevdiscovery.GetStatus", null,
					container, NodeId.createMax(), null);
			final int valtype = container.getValueType("IsStarted");
			if (32 != valtype) {
				throw new TelepathyException2(1);
			}
			final int isStarted = (int) container.getUInt32("IsStarted");
			return (1 == isStarted);
		} finally {
			container.close();
		}
	}

	/**
	 * Start is sent only when the service reports that it is not started.
	 */
	private static void startService(RpcCall rpc) throws TelepathyException2 {
		if (!isStarted(rpc)) {
			rpc.call("telepathy.device.udevdiscovery.Start", null, null,
					NodeId.createMax(), null);
		}
	}

	private static void stopService(RpcCall rpc) throws TelepathyException2 {
		rpc.call("telepathy.device.udevdiscovery.Stop", null, null,
				NodeId.createMax(), null);
	}

	private static void startDiscovery(RpcCall rpc) throws TelepathyException2 {
		rpc.call("telepathy.device.udevdiscovery.StartDiscovery", null, null,
				NodeId.createMax(), null);
	}

	private static void stopDiscovery(RpcCall rpc) throws TelepathyException2 {
		rpc.call("telepathy.device.udevdiscovery.StopDiscovery", null, null,
				NodeId.createMax(), null);
	}

	/**
	 * Start a discovery thread if one is not already started, and add the
	 * listener to it. Call {@link #stop()} to end discovery early.
	 * @param listener
	 * 
	 * @param timeMillis
	 */
	public void discover(final ListResultListener listener, final long timeMillis) {
		// The timeout applies only when a thread is created here; a listener that joins a running
		// thread shares that thread's remaining wait.
		synchronized (this) {
			if (null == dt) {
				dt = new DiscoverThread(timeMillis);
				dt.setDaemon(true);
				dt.addListener(listener);
				dt.start();
			} else {
				dt.addListener(listener);
			}
		}
	}

	/** Stop discovery if in progress. */
	public void stop() {
		synchronized (this) {
			if (null != dt) {
				dt.requestStop();
			}
		}
	}

	/**
	 * Has effect only while discovery runs; the flag is acted on at the next discovered event.
	 */
	public void onNetworkChanged() {
		synchronized (this) {
			if (null != dt) {
				dt.markNetworkChanged();
			}
		}
	}
}
