/*
 * Manages one process-wide native Telepathy system and app. init reads settings from resources and
 * starts it; startSystem brings up the master service, then TpSystem, then TpApp, and stopSystem
 * tears them down in reverse. Callers register AppEventListeners per listener name, and the first
 * listener for a name registers a NativeListener that passes native callbacks to a copy of the
 * current listener set. Clients attach through TelepathyUser with a hold object that stopSystem
 * waits to see released, while wake-up reservers keep a non-forced stop from running. Lifecycle
 * state is guarded by the shared lock, and the listener collections by their own monitors.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.draratro.dali.codec.Logger;
import com.draratro.dali.telepathyandroidclientlibrary.R;
import com.draratro.telepathy.common.core.NodeId;
import com.draratro.telepathy.common.core.TpApp;
import com.draratro.telepathy.common.core.TpAppListener;
import com.draratro.telepathy.common.core.TpKeyValueContainer;
import com.draratro.telepathy.common.core.TpLog;
import com.draratro.telepathy.common.core.TpMsg;
import com.draratro.telepathy.common.core.TpRPC;
import com.draratro.telepathy.common.core.TpSystem;
import com.draratro.telepathy.system.android.TpSystemAndroid;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

public class TelepathySystem extends SharedLockBase {

	/**
	 * System wide configuration parameters.
	 */
	public static class SystemConfig {
		/**
		 * startSystem and applyConfig copy these into the notification settings: appName becomes
		 * the notification title, title its text, helpText the channel id, subtitle and message
		 * the intent package and class, extra the intent user data, and visible the foreground
		 * flag.
		 */
		public String appName;
		public int iconResId;
		public String title;
		public String subtitle;
		public String message;
		public String extra;
		public String helpText;
		public String summary;
		public String description;
		public String footer;
		public boolean visible;
	}

	/**
	 * Eager singleton; getInstance always returns this object.
	 */
	private static final TelepathySystem INSTANCE = new TelepathySystem();
	
	public static TelepathySystem getInstance() {
		return INSTANCE;
	}

	/**
	 * startSystem calls onStart before building the system and onStop once the app has started;
	 * stopSystem calls onPreNotify before teardown and onPostNotify after it; notifySysEvent
	 * brackets events 8 and 9 with onPreNotify and onPostNotify, and for events 7 and 9 calls
	 * onStart then onStop at the end.
	 */
	public interface SystemState {
		/**
		 * Called before the system starts.
		 */
		void onStart();
		/**
		 * Called after the system has started.
		 */
		void onStop();
		/**
		 * Called before a system event is notified or the system is stopped.
		 */
		void onPreNotify();
		/**
		 * Called after a system event is notified or the system is stopped.
		 */
		void onPostNotify();
	}

	/**
	 * system and app are null while stopped; startSystem sets system and then app, and stopSystem
	 * or a service disconnect clears them. isActive looks only at app.
	 */
	private TpSystem system;
	private TpApp app;
	private Context context = null;
	private boolean logToLogcat = false;
	/**
	 * Filled by init from resource integers and passed to TpSystem start as its thread settings.
	 */
	private final NodeId threadPolicy = new NodeId();
	/**
	 * True only while stopSystem runs; holdObject refuses new holds and a nested stopSystem
	 * returns at once while it is set.
	 */
	private boolean stopping = false;
	private final Set<TelepathyUser> clients = new HashSet<TelepathyUser>();
	/**
	 * Objects held by attached users; stopSystem waits on lock until releaseHold has emptied this
	 * set.
	 */
	private final Set<Object> pendingHolds = new HashSet<Object>();
	/**
	 * While non-empty, stopSystem(false) does nothing; stopSystem(true) ignores it.
	 */
	private final Set<Object> wakeUpReservers = new HashSet<Object>();
	/**
	 * Guarded by its own monitor and copied before callbacks run, so listeners may add or remove
	 * themselves during a callback.
	 */
	private final Set<SystemState> stateListeners = new HashSet<SystemState>();

	/**
	 * Read from resources by init and passed to initializeTp.
	 */
	private int primaryValue = 0;
	private int secondaryValue = 0;
	private String dataPath = null;
	private String appIdentifier = null;
	private SystemConfig sysConfig = null;
	/**
	 * Each notifySysEvent call sets this before blocking on lock; the call currently holding the
	 * lock watches it to learn whether a further call has arrived.
	 */
	private boolean callPending = false;

	/**
	 * One per listener name registered with the app. Each callback copies that name's
	 * AppEventListener set under the eventListeners monitor, then calls the listeners outside it,
	 * so a listener may add or remove listeners while being notified. If the name has no set, the
	 * callback does nothing. Every callback returns 0.
	 */
	private class NativeListener extends TpAppListener {
		private final String listenerName;

		public NativeListener(String name) {
			listenerName = name;
		}
		@Override
		public int onMessage(String pubName, String from, TpMsg message) {
			try {
				Collection<AppEventListener> listeners;
				synchronized (eventListeners) {
					Collection<AppEventListener> tmp = eventListeners.get(listenerName);
					if (tmp == null) return 0;
					listeners = new ArrayList<AppEventListener>(tmp);
				}
				for (AppEventListener listener : listeners) {
					listener.onMessage(pubName, from, message);
				}
			} finally {
				// The message is closed after all listeners return, even if one throws, so
				// listeners must not keep it.
				if (message != null) message.close();
			}
			return 0;
		}

		@Override
		public int onRpc(String proc, String from, TpRPC rpc) {
			try {
				Collection<AppEventListener> listeners;
				synchronized (eventListeners) {
					Collection<AppEventListener> tmp = eventListeners.get(listenerName);
					if (tmp == null) return 0;
					listeners = new ArrayList<AppEventListener>(tmp);
				}
				for (AppEventListener listener : listeners) {
					listener.onRpc(proc, from, rpc);
				}
			} finally {
				// As in onMessage, the RPC is closed once dispatch ends, so listeners must finish
				// with it before returning.
				if (rpc != null) rpc.close();
			}
			return 0;
		}

		@Override
		public int onSystemEvent(int id, TpKeyValueContainer event) {
			Collection<AppEventListener> listeners;
			synchronized (eventListeners) {
				Collection<AppEventListener> tmp = eventListeners.get(listenerName);
				if (tmp == null) return 0;
				listeners = new ArrayList<AppEventListener>(tmp);
			}
			for (AppEventListener listener : listeners) {
				listener.onEvent(id, event);
			}
			return 0;
		}

		/**
		 * A native open is reported to listeners as onReset.
		 */
		@Override
		public int onOpen() {
			Collection<AppEventListener> listeners;
			synchronized (eventListeners) {
				Collection<AppEventListener> tmp = eventListeners.get(listenerName);
				if (tmp == null) return 0;
				listeners = new ArrayList<AppEventListener>(tmp);
			}
			for (AppEventListener listener : listeners) {
				listener.onReset();
			}
			return 0;
		}

		/**
		 * A native close is reported to listeners as onStarted.
		 */
		@Override
		public int onClose() {
			Collection<AppEventListener> listeners;
			synchronized (eventListeners) {
				Collection<AppEventListener> tmp = eventListeners.get(listenerName);
				if (tmp == null) return 0;
				listeners = new ArrayList<AppEventListener>(tmp);
			}
			for (AppEventListener listener : listeners) {
				listener.onStarted();
			}
			return 0;
		}
	}

	/**
	 * Only disconnects are acted on. The native handles are dropped without stop or free, and
	 * native listener registrations and bound forwarded ports are cleared, so isActive turns false
	 * and the next startSystem builds a new system.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.warn("TelepathySystem", "TpMasterAndroidService finished!!!");
			synchronized (lock) {
				app = null;
				system = null;
				nativeListeners.clear();
				PortForwardManager.getInstance().clearBoundPorts();
			}
		}
	};

	/**
	 * nativeListeners is guarded by lock; eventListeners keeps its names across restarts so
	 * startSystem can register them again.
	 */
	private Map<String, NativeListener> nativeListeners = new HashMap<String, NativeListener>();
	private Map<String, Set<AppEventListener>> eventListeners = new HashMap<String, Set<AppEventListener>>();

	/**
	 * Runs once during class initialization, while INSTANCE is still null, so the JNI library is
	 * loaded exactly once.
	 */
	private TelepathySystem() {
		if (INSTANCE == null) {
			// Loading the native library.
			System.loadLibrary("telepathyjni");
		}
	}

	/**
	 * Starts the system if no app exists, records the user so stopSystem can detach it, and
	 * returns the app. The lock is reentrant, so startSystem can take it again here; if the start
	 * fails, the exception propagates and the user is not recorded.
	 */
	private TpApp acquireApp(TelepathyUser user) {
		synchronized (lock) {
			startSystem(false);
			clients.add(user);
			return app;
		}
	}

	/**
	 * Does nothing when no app exists or the name is already registered, so calling it for every
	 * name after a start does no harm. A non-zero return from addListener is thrown as
	 * TelepathyException2, and the name stays unregistered.
	 */
	private void addNativeListener(String listenerName) throws TelepathyException2 {
		synchronized (lock) {
			if (app != null) {
				NativeListener listener = nativeListeners.get(listenerName);
				if (listener == null) {
					listener = new NativeListener(listenerName);

					int ret = app.addListener(listenerName, listener, true);
					if (ret != 0) {
						Logger.warn("TelepathySystem", "fail to add listener "+listenerName);
						throw new TelepathyException2(ret);
					}
					nativeListeners.put(listenerName, listener);
					Logger.debug("TelepathySystem", "add NativeListener "+listenerName);
				}
			}
		}
	}

	private void removeClient(TelepathyUser user) {
		synchronized (lock) {
			clients.remove(user);
		}
	}

	/**
	 * The map entry is dropped even when no app exists; the native side is told and the listener
	 * disposed only when both the app and the entry are present. A failed removal is logged, not
	 * thrown.
	 */
	private void removeNativeListener(String listenerName) {
		synchronized (lock) {
			NativeListener listener = nativeListeners.remove(listenerName);
			if (app != null) {
		        if (listener != null) {
		            int ret = app.removeListener(listenerName, listener, true);
		            if (ret != 0) {
		                Logger.warn("TelepathySystem", "fail to delete listener "+listenerName);
		            }
		            listener.dispose();
		            Logger.debug("TelepathySystem", "delete NativeListener "+listenerName);
		        }
			}
		}
	}

	/**
	 * Refuses new holds with code 1 while a stop is in progress, checking the flag before taking
	 * the lock; SneakyThrows lets the checked exception escape without a throws clause.
	 */
	@SneakyThrows
	private void holdObject(Object hold) {
		if (stopping) throw new TelepathyException2(1);
		synchronized (lock) {
			pendingHolds.add(hold);
		}
	}
	
	/**
	 * Removing a hold wakes stopSystem, which waits on lock until no holds remain.
	 */
	private void releaseHold(Object hold) {
		synchronized (lock) {
			pendingHolds.remove(hold);
			lock.notifyAll();
		}
	}

	/**
	 * Passes a system event to TpSystem, then keeps the lock for up to 6 seconds (60 sleeps of 100
	 * ms) to see whether another notifySysEvent call arrives. A later call shows itself by setting
	 * callPending before it blocks on the lock. If no call arrives, the ConnectionManager is
	 * detached. Throws code 3 when no system exists, or the native return code on failure.
	 */
	public void notifySysEvent(int ev) throws TelepathyException2 {
		callPending = true;
		synchronized (lock) {
			if (system == null)
				throw new TelepathyException2(3);
			// Cleared only once this call owns the lock, so from here on the flag can only signal
			// a later caller.
			callPending = false;
			Set<SystemState> listeners;
			synchronized (stateListeners) {
				listeners = new HashSet<SystemState>(stateListeners);
			}
			Logger.debug("TelepathySystem", "notifySysEvent - "+String.valueOf(ev));

			for (SystemState listener : listeners) {
				if (ev == 8 || ev == 9) listener.onPreNotify();
			}

			int ret = system.notifySysEvent(ev, null);
			if (ret != 0) throw new TelepathyException2(ret);

			for (SystemState listener : listeners) {
				if (ev == 8 || ev == 9) listener.onPostNotify();
			}

			// give a following call up to 6 seconds to arrive before detaching
			int wait = 0;
			while (wait < 60 && !callPending) {
				SystemClock.sleep(100);
				wait++;
			}
			// Example: a second call made 2 s into the wait ends it after about 20 sleeps and
			// skips the detach; with no second call all 60 sleeps run and the detach follows.
			if (!callPending) {
				Logger.debug("TelepathySystem", "deactivate call");
				ConnectionManager.getInstance().detach();
			} else {
				Logger.debug("TelepathySystem", "deactivate no-call");
			}

			// For event 9, listeners therefore see onPreNotify, onPostNotify, onStart and onStop
			// in that order; for 7 only the last two; for 8 only the first two.
			for (SystemState listener : listeners) {
				if (ev == 7 || ev == 9) {
					listener.onStart();
					listener.onStop();
				}
			}
		}
	}

	/**
	 * Must run before startSystem. It keeps the application context, reads its settings from
	 * resources and then force-restarts the system. A TelepathyException2 from the start is logged
	 * and swallowed; any other exception propagates.
	 */
	public void init(Context context, boolean logToLogcat) {
		this.context = context.getApplicationContext();
		this.logToLogcat = logToLogcat;
		primaryValue = this.context.getResources().getInteger(R.integer.primary_value);
		secondaryValue = this.context.getResources().getInteger(R.integer.secondary_value);
		// The definitions directory sits under the app's files directory, named by a string
		// resource.
		dataPath = new File(this.context.getFilesDir(), this.context.getResources().getString(R.string.definitions_jsondir)).getPath();
		appIdentifier = this.context.getResources().getString(R.string.appidentifier);
		threadPolicy.setFields(
			this.context.getResources().getInteger(R.integer.thread_num),
			0,
			this.context.getResources().getInteger(R.integer.worker_num),
			this.context.getResources().getInteger(R.integer.normal_num),
			2);
		try {
			startSystem(true);
		} catch (Exception e) {
			// startSystem throws TelepathyException2 without declaring it
			if (!(e instanceof TelepathyException2)) throw e;
			Logger.warn("TelepathySystem", "", e);
		}
	}

	/**
	 * Stores the config for the next start; when update is true, the app is active and the config
	 * is non-null, the settings are also pushed to the running service at once.
	 */
	public void applyConfig(SystemConfig config, boolean update) {
		this.sysConfig = config;
		if (update && isActive() && this.sysConfig != null) {
			TpSystemAndroid.NotificationSettings ns = new TpSystemAndroid.NotificationSettings();
			ns.foreground = sysConfig.visible;
			ns.notificationTitle = sysConfig.appName;
			ns.notificationText = sysConfig.title;
			ns.notificationChannelId = sysConfig.helpText;
			ns.notificationIcon = sysConfig.iconResId;
			ns.notificationIntentPackage = sysConfig.subtitle;
			ns.notificationIntentClass = sysConfig.message;
			ns.notificationIntentUserData = sysConfig.extra;
			TpSystemAndroid.setServiceSettings(context, ns);
		}
	}

	public void addStateListener(SystemState listener) {
		synchronized (stateListeners) {
			if (!stateListeners.contains(listener)) {
				stateListeners.add(listener);
			}
		}
	}
	public void addWakeUpReserver(Object reserver) {
		synchronized (lock) {
			wakeUpReservers.add(reserver);
		}
	}
	/**
	 * The first listener for a name creates its set and registers a native listener outside the
	 * eventListeners monitor. A registration failure is swallowed; startSystem registers every
	 * stored name again on its next run.
	 */
	void addEventListener(String listenerName, AppEventListener listener) {
		boolean doAdd = false;
		synchronized (eventListeners) {
			Set<AppEventListener> set = eventListeners.get(listenerName);
			if (set == null) {
				doAdd = true;
			}
			if (doAdd) {
				set = new HashSet<AppEventListener>();
				eventListeners.put(listenerName, set);
			}
			set.add(listener);
		}
		if (doAdd) {
			try {
				addNativeListener(listenerName);
			} catch (TelepathyException2 e) {}
		}
	}

	/**
	 * Needs init first and throws on the main thread. With forceRestart it stops the system first;
	 * if an app exists afterwards, nothing is rebuilt. Otherwise it sets two native paths,
	 * initializes the master service, starts TpSystem, then creates and starts the app, undoing
	 * earlier steps on a failure and throwing the return code. In every successful path it then
	 * registers native listeners for each stored name.
	 */
	@SneakyThrows
	public void startSystem(boolean forceRestart) {
		if (context == null) throw new IllegalStateException("TelepathySystem must be initialized");
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			throw new TelepathyRuntimeException();
		}

		synchronized (lock) {
			// stopSystem(true) may wait here for outstanding holds; waiting on lock releases it,
			// so releaseHold can still run.
			if (forceRestart) stopSystem(true);
			if (app == null) {
				Set<SystemState> listeners;
				synchronized (stateListeners) {
					listeners = new HashSet<SystemState>(stateListeners);
				}
				for (SystemState listener : listeners) {
					listener.onStart();
				}
				long ret;
				// The files path plus a trailing slash is copied into a buffer one byte longer and
				// ended with a 0 byte: a 20-byte path becomes a 21-byte array whose last byte is
				// 0.
				byte[][] pathParams = new byte[1][1];
				// secure path(flash)
				String path = context.getFilesDir().getPath() + "/";
				pathParams[0] = new byte[path.getBytes().length + 1];
				byte[] tmpPath = path.getBytes();
				for (int i = 0; i < tmpPath.length; i++) pathParams[0][i] = tmpPath[i];
				pathParams[0][tmpPath.length] = 0; // terminate
				long pathParamNum = pathParams.length;

				byte[][] outParams = new byte[1][1];
				long[] outParamNum = { 1 };
				// The same path buffer is passed for both call codes; a non-zero result aborts the
				// start with that code.
				ret = TpSystem.dalCallFunc(512L, pathParams, pathParamNum, outParams, 1, outParamNum);
				if (ret != 0) {
					Logger.warn("TelepathySystem", "flash secure path set failed :"+ret);
					throw new TelepathyException2((int)ret);
				}
				// secure path(storage)
				ret = TpSystem.dalCallFunc(513L, pathParams, pathParamNum, outParams, 1, outParamNum);
				if (ret != 0) {
					Logger.warn("TelepathySystem", "storage secure path set failed :"+ret);
					throw new TelepathyException2((int)ret);
				}
				TpSystemAndroid.NotificationSettings ns = new TpSystemAndroid.NotificationSettings();
				ns.finishWithApp = true;
				if (sysConfig != null) {
					ns.foreground = sysConfig.visible;
					ns.notificationTitle = sysConfig.appName;
					ns.notificationText = sysConfig.title;
					ns.notificationChannelId = sysConfig.helpText;
					ns.notificationIcon = sysConfig.iconResId;
					ns.notificationIntentPackage = sysConfig.subtitle;
					ns.notificationIntentClass = sysConfig.message;
					ns.notificationIntentUserData = sysConfig.extra;
				} else {
					// Without a config, the service runs in the foreground with the library's own
					// title, icon and channel id string.
					ns.foreground = true;
					ns.notificationTitle = context.getString(R.string.a_dali_app);
					ns.notificationIcon = R.drawable.dali;
					ns.notificationChannelId = context.getString(R.string.telepathy_system_running);
				}
				int[] tpreturn = new int[1];
				Logger.debug("TelepathySystem", "TpMasterProcess initializing... ");
				// tpreturn[0] is filled here and passed on to TpSystem start; this failure is
				// thrown as CaptureException with the return code.
				ret = TpSystemAndroid.initializeTp(context, dataPath, appIdentifier,
						primaryValue, secondaryValue, logToLogcat?"logcat":"null",
						1, null, tpreturn, ns, serviceConnection, false);
				if (ret != 0) {
					Logger.warn("TelepathySystem", "TpMasterProcess initialize failed. "+ret);
					throw new CaptureException((int)ret);
				}
				Logger.debug("TelepathySystem", "TpSystem initializing..."+String.valueOf(tpreturn[0]));
				ret = TpSystem.startup();
				if (ret != 0) {
					Logger.warn("TelepathySystem", "TpSystem initialize failed. "+ret);
					throw new TelepathyException2((int)ret);
				}
				TpLog.setLogFile(logToLogcat?"logcat":"");
				Logger.debug("TelepathySystem", "TpSystem instantiating...");
				TpSystem[] systems = new TpSystem[1];
				ret = TpSystem.create(systems);
				if (ret != 0) {
					Logger.warn("TelepathySystem", "TpSystem instantiate failed. "+ret);
					throw new TelepathyException2((int)ret);
				}
				Logger.debug("TelepathySystem", "TpSystem starting...");
				byte[] dummyA = new byte[1];
				ret = systems[0].start(dataPath, appIdentifier,
						NodeId.createZero(), threadPolicy,
						dummyA, dummyA.length,
						tpreturn[0], 1L, null, 0L);
				if (ret != 0) {
					Logger.warn("TelepathySystem", "TpSystem start failed."+ret);
					// Only the new TpSystem is freed here, because this.system has not been set
					// yet.
					systems[0].free();
					throw new TelepathyException2((int)ret);
				}
				this.system = systems[0];

				Logger.debug("TelepathySystem", "TpApp creating...");
				TpApp[] apps = new TpApp[1];
				ret = TpApp.create(apps, system, NodeId.createZero(),
							4);
				if (ret != 0) {
					Logger.warn("TelepathySystem", "TpApp create failed. "+ret);
					// system is already stored, so it is freed and nulled to leave the object in
					// its stopped state.
					system.free();
					system = null;
					throw new TelepathyException2((int)ret);
				}
				Logger.debug("TelepathySystem", "TpApp starting...");
				ret = apps[0].start(0L,
						6L,
						5000,
						256L);
				if (ret != 0) {
					Logger.warn("TelepathySystem", "TpApp start failed. "+ret);
					apps[0].free();
					system.free();
					system = null;
					throw new TelepathyException2((int)ret);
				}
				// app is set last, so isActive turns true only once every step has succeeded.
				this.app = apps[0];
				Logger.debug("TelepathySystem", "TpApp started");

				// These are the listeners copied before the start; any added since then get no
				// onStop.
				for (SystemState listener : listeners) {
					listener.onStop();
				}
			}
		}

		// Runs after the lock is released on every call, including when the system was already
		// running; a failure in addNativeListener propagates through SneakyThrows.
		Set<String> keys;
		synchronized (eventListeners) {
			keys = new HashSet<String>(eventListeners.keySet());
		}
		for (String listenerName : keys) {
			addNativeListener(listenerName);
		}
	}

	public void removeStateListener(SystemState listener) {
		synchronized (stateListeners) {
			stateListeners.remove(listener);
		}
	}
	public void removeWakeUpReserver(Object reserver) {
		synchronized (lock) {
			wakeUpReservers.remove(reserver);
		}
	}
	/**
	 * Removing the last listener for a name drops the name and then unregisters its native
	 * listener outside the eventListeners monitor.
	 */
	void removeEventListener(String listenerName, AppEventListener listener) {
		boolean doRemove = false;
		synchronized (this.eventListeners) {
			Set<AppEventListener> set = eventListeners.get(listenerName);
			if (set == null) return;
			set.remove(listener);
			if (set.size() == 0) doRemove = true;
			if (doRemove) eventListeners.remove(listenerName);
		}
		if (doRemove) {
			removeNativeListener(listenerName);
		}
	}
	/**
	 * Returns at once if a stop is already running, for example when a detaching user or state
	 * listener calls back into it. Tears down only when forced or when no wake-up reserver exists.
	 * It waits for all holds to be released (an interrupt ends the wait early); then, if an app
	 * exists, it calls onPreNotify, removes native listeners, detaches clients, and stops and
	 * frees the app and system. The master service is finalized whether or not an app existed, and
	 * onPostNotify runs only if one was torn down.
	 */
	public void stopSystem(boolean force) {
		if (stopping) return;
		synchronized (lock) {
			stopping = true;  // avoid recursive shutdown
			try {
				if (force || wakeUpReservers.size() == 0) {
					while (pendingHolds.size() != 0) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							Logger.error("TelepathySystem", "Interrupted", e);
							break;
						}
					}
					Set<SystemState> listeners = null;
					if (app != null) {
						synchronized (stateListeners) {
							listeners = new HashSet<SystemState>(stateListeners);
						}
						for (SystemState listener : listeners) {
							listener.onPreNotify();
						}

						Set<String> keys = new HashSet<String>(nativeListeners.keySet());
						for (String key : keys) {
							removeNativeListener(key);
						}

						// Iterates a copy because each detach removes the user from clients.
						Set<TelepathyUser> copy = new HashSet<TelepathyUser>(clients);
						for (TelepathyUser user : copy) {
							user.detach();
						}

						int ret;
						Logger.debug("TelepathySystem", "TpApp stopping...");
						// Each stop or free failure is only logged; teardown goes on and the
						// fields are cleared regardless.
						ret = app.stop();
						if (ret != 0) {
							Logger.warn("TelepathySystem", "TpApp stop failed. "+ret);
						}
						Logger.debug("TelepathySystem", "TpApp free...");
						ret = app.free();
						if (ret != 0) {
							Logger.warn("TelepathySystem", "TpApp free failed. "+ret);
						}
						app = null;

						Logger.debug("TelepathySystem", "TpSystem cancel...");
						system.cancel();
						Logger.debug("TelepathySystem", "TpSystem stopping...");
						ret = system.stop();
						if (ret != 0) {
							Logger.warn("TelepathySystem", "TpSystem stop failed. "+ret);
						}
						Logger.debug("TelepathySystem", "TpSystem free...");
						ret = system.free();
						if (ret != 0) {
							Logger.warn("TelepathySystem", "TpApp free failed. "+ret);
						}
						system = null;
						TpSystem.shutdown();
					}
					Logger.debug("TelepathySystem", "TpMasterProcess finalizing...");
					TpSystemAndroid.finalizeTp(context);
					Logger.debug("TelepathySystem", "TpMasterProcess finalized");
					if (listeners != null) {
						for (SystemState listener : listeners) {
							listener.onPostNotify();
						}
					}
				}
			} finally {
				// Cleared even when teardown throws, so later stops and holds are accepted again.
				stopping = false;
			}
		}
	}

	/**
	 * True while at least one wake-up reserver is registered.
	 */
	public boolean isWakeUpReserved(){
		synchronized (lock) {
			Logger.debug("TelepathySystem", "isReserveWakeUp mWakeUpReservers.size()="+String.valueOf(wakeUpReservers.size()));
			return wakeUpReservers.size() == 0 ? false : true;
		}
	}
	public boolean isActive() {
		synchronized (lock) {
			return app != null;
		}
	}

	/**
	 * Raw native pointer of the app, or 0 when none exists.
	 */
	public long getAppValue() {
		synchronized (lock) {
			return app != null ? app.getRawPointer() : 0;
		}
	}
	/**
	 * Returns a new NodeId filled from the app, or null when no app exists.
	 */
	public NodeId getAppConfig() {
		synchronized (lock) {
			NodeId nodeId;
			if (app != null) {
				nodeId = new NodeId();
				app.getNodeId(nodeId);
			} else {
				nodeId = null;
			}
			return nodeId;
		}
	}

	public SystemConfig getSysConfig() {
		return sysConfig;
	}

	/**
	 * Client user of the Telepathy system.
	 */
	static abstract class TelepathyUser extends SharedLockBase {
		protected TelepathyUser() {
		}
		/**
		 * Registers the hold before acquiring the app, so a concurrent stopSystem waits for it;
		 * the hold is refused while a stop is running. release removes the hold and wakes a
		 * waiting stopSystem.
		 */
		protected TpApp attach(Object hold) throws TelepathyException2 {
			TelepathySystem system = TelepathySystem.getInstance();
			system.holdObject(hold);
            return system.acquireApp(this);
		}
		/**
		 * Only forgets this user; the app itself keeps running.
		 */
		public void detach() {
			TelepathySystem.getInstance().removeClient(this);
		}
		protected void release(Object hold) {
			TelepathySystem.getInstance().releaseHold(hold);
		}
	}
}
