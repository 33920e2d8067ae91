/*
 * Keeps the home-screen widgets of NcbWidgetProvider current and turns widget button broadcasts
 * into player and navigation actions. One receiver handles screen, Wi-Fi, widget and
 * database-update broadcasts. Screen-on starts two polling threads and screen-off stops them. The
 * threads share the widgetUpdater and widgetCountMonitor fields with the main thread and set them
 * to null themselves once no widgets remain. Every widget redraw is skipped unless
 * widgetCountMonitor is non-null, widgets are enabled and at least one widget exists.
 */
package com.ralverio.nasneaccess.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import com.ralverio.nasneaccess.autoupload.AutoUploader;
import com.ralverio.nasneaccess.common.CompatUtils;
import com.ralverio.nasneaccess.common.LocalMusicListPlayer;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.MusicListPlayer;
import com.ralverio.nasneaccess.common.NotificationHelper;
import com.ralverio.nasneaccess.common.image.ThumbnailLoader;
import com.draratro.dali.telepathyandroidclientlibrary.TelepathyUriProvider;
import com.draratro.dali.telepathyandroidclientlibrary.TpServiceClient;
import com.draratro.dali.telepathyandroidclientlibrary.common.ConnectionSettings;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDeviceManager;

public class NcbWidgetService extends Service {
	private static final String tag = "NcbWidgetService";

	/**
	 * Set by the enable and disable broadcasts. While true, every widget redraw in this service is
	 * skipped, but the polling threads keep running.
	 */
	private boolean widgetDisabled = false;
	/**
	 * Non-null only while a count monitor is considered running. The redraw methods check it, so
	 * broadcasts received while the screen is off change no widget.
	 */
	private WidgetCountMonitor widgetCountMonitor = null;
	private WidgetUpdater widgetUpdater = null;
	/**
	 * Created, started and bound in onCreate. onDestroy only unbinds it and then drops the
	 * reference.
	 */
	private TpServiceClient telepathyClient = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can be started but not bound.
		return null;
	}

	@Override
	public void onCreate() {
		Logger.logDebug(tag, "onCreate");
		super.onCreate();
		widgetDisabled = false;

		// The same receiver instance is registered once per filter, so the single
		// unregisterReceiver call in onDestroy removes all of these registrations.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		registerReceiver(receiver, filter);
		filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(receiver, filter);
		filter = new IntentFilter("com.ralverio.nasneaccess.action.widget_update");
		registerReceiver(receiver, filter);
		filter = new IntentFilter("com.ralverio.nasneaccess.action.widget_enable");
		registerReceiver(receiver, filter);
		filter = new IntentFilter("com.ralverio.nasneaccess.action.widget_disable");
		registerReceiver(receiver, filter);
		filter = new IntentFilter(
				"com.ralverio.nasneaccess.action.widget_music_show");
		registerReceiver(receiver, filter);
		filter = new IntentFilter(
				"com.ralverio.nasneaccess.action.widget_music_prev");
		registerReceiver(receiver, filter);
		filter = new IntentFilter(
				"com.ralverio.nasneaccess.action.widget_music_play");
		registerReceiver(receiver, filter);
		filter = new IntentFilter(
				"com.ralverio.nasneaccess.action.widget_music_next");
		registerReceiver(receiver, filter);
		filter = new IntentFilter(
				"com.draratro.dali.telepathyandroidclientlibrary.action.dbupdate_status_changed");
		registerReceiver(receiver, filter);
		filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(receiver, filter);
		filter = new IntentFilter("com.ralverio.nasneaccess.action.widget_home_show");
		registerReceiver(receiver, filter);

		telepathyClient = new TpServiceClient(this);
		telepathyClient.startService();
		telepathyClient.bindService();
	}

	@Override
	public void onDestroy() {
		Logger.logDebug(tag, "onDestroy");
		// The polling threads are told to stop before the receiver is unregistered, so no
		// screen-on broadcast can restart them during teardown.
		stopMonitoring();
		unregisterReceiver(receiver);
		telepathyClient.unbindService();
		telepathyClient = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.logDebug(tag, "onStartCommand");

		// Support for Android 8.0 (API Level 26)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationHelper notificationHelper = NotificationHelper
					.getInstance();
			notificationHelper.init(this);
			startForeground(1, notificationHelper.buildNotification(this));
		}

		startMonitoring();
		// START_STICKY asks the system to recreate the service after it is killed. The redelivered
		// intent may then be null, which is harmless because the intent is never read.
		return START_STICKY;
	}

	private void startMonitoring() {
		Logger.logDebug(tag, "startMonitoring");

		final PowerManager powerManager = (PowerManager) getApplicationContext()
				.getSystemService(Context.POWER_SERVICE);
		// Threads start only while the screen is interactive. The null checks keep repeated calls,
		// such as a start command followed by SCREEN_ON, from starting a second thread of either
		// kind.
		if (CompatUtils.isScreenInteractive(powerManager)) {
			if (widgetUpdater == null) {
				widgetUpdater = new WidgetUpdater();
				(new Thread(widgetUpdater)).start();
			}

			if (widgetCountMonitor == null) {
				widgetCountMonitor = new WidgetCountMonitor();
				(new Thread(widgetCountMonitor)).start();
			}
		}

		// The auto uploader is started here whatever the screen state is, and stopMonitoring never
		// stops it.
		if (AutoUploader.getInstance().isEnabled(getApplicationContext())) {
			AutoUploader.getInstance().start(getApplicationContext());
		}
	}

	private void stopMonitoring() {
		Logger.logDebug(tag, "stopMonitoring");
		// stop only sets a flag, so each thread exits after its current sleep of up to 60 s.
		// Clearing the fields at once lets the next startMonitoring create new threads even while
		// the old ones are still sleeping.
		if (widgetCountMonitor != null) {
			widgetCountMonitor.stop();
			widgetCountMonitor = null;
		}
		if (widgetUpdater != null) {
			widgetUpdater.stop();
			widgetUpdater.releaseRenderer();
			widgetUpdater = null;
		}

		// Cleared on a background thread
		(new Thread(new Runnable() {
			@Override
			public void run() {
				ThumbnailLoader.clearPending();
			}
		})).start();
	}

	/**
	 * Uses the same three-part gate as the refresh methods, then passes the play state and the
	 * track-change flag straight to updateForMusic.
	 */
	private void updateWidget(boolean isPlaying, boolean next) {
		if (widgetCountMonitor != null && !widgetDisabled
				&& getWidgetCount() > 0) {
			new NcbWidgetViewControl(getApplicationContext()).updateForMusic(
					isPlaying, next);
		}
	}

	/**
	 * Counts the widget ids bound to NcbWidgetProvider and returns 0 when none are placed. Both
	 * threads use a count of 0 as their exit condition.
	 */
	private int getWidgetCount() {
		Context context = getApplicationContext();
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, NcbWidgetProvider.class);
		int[] appWidgetIds = mgr.getAppWidgetIds(cn);
		return appWidgetIds.length;
	}

	/**
	 * Returns false whenever the gate fails. Otherwise it returns the control's busy state after a
	 * normal update.
	 */
	private boolean refreshWidget() {
		boolean isBusy = false;
		if (widgetCountMonitor != null && !widgetDisabled
				&& getWidgetCount() > 0) {
			final NcbWidgetViewControl control = new NcbWidgetViewControl(
					getApplicationContext());
			control.update();
			isBusy = control.isBusy();
		}
		return isBusy;
	}

	/**
	 * Differs from refreshWidget by calling updateNow. The busy flag it returns is what switches
	 * the count monitor to fast polling.
	 */
	private boolean refreshMusicWidget() {
		boolean isPlaying = false;
		if (widgetCountMonitor != null && !widgetDisabled
				&& getWidgetCount() > 0) {
			final NcbWidgetViewControl control = new NcbWidgetViewControl(
					getApplicationContext());
			control.updateNow();
			isPlaying = control.isBusy();
		}
		return isPlaying;
	}

	/**
	 * Every 60 s it calls updateNasneStatus on one renderer, which is created on the first pass
	 * and reused until it is released.
	 */
	private class WidgetUpdater implements Runnable {
		private static final int interval = 60000; // 60[sec]
		private boolean stopped = false;
		private NcbWidgetViewControl widgetRenderer = null;

		public void stop() {
			stopped = true;
		}

		public void releaseRenderer() {
			if (widgetRenderer != null) {
				widgetRenderer.reset();
				widgetRenderer = null;
			}
		}

		public void run() {
			while (!stopped) {
				// With no widgets left, the thread releases its renderer through the outer field
				// and clears that field, so the next startMonitoring starts a fresh updater.
				if (getWidgetCount() <= 0) {
					widgetUpdater.releaseRenderer();
					widgetUpdater = null;
					break;
				}

				if (widgetRenderer == null) {
					widgetRenderer = new NcbWidgetViewControl(
							getApplicationContext());
				}
				if (widgetRenderer != null) {
					widgetRenderer.updateNasneStatus();
				}

				// Sleeping after the work means the first status update happens as soon as the
				// thread starts.
				SystemClock.sleep(interval);
			}
		}
	}

	/**
	 * Each pass redraws the music widget and picks the next delay from the result. For example,
	 * while busy it redraws at 0, 5, 10 s and so on; otherwise it redraws every 60 s.
	 */
	private class WidgetCountMonitor implements Runnable {
		private static final int interval = 60000; // 60[sec]
		private boolean stopped = false;

		public void stop() {
			stopped = true;
		}

		public void run() {
			while (!stopped) {
				int updateInterval = interval;
				if (refreshMusicWidget()) {
					updateInterval = 5000;
				}
				int count = getWidgetCount();
				Logger.logDebug(tag, "MonitoringService run getWidgetCount = "
						+ String.valueOf(count));
				// Clearing the field here also turns off every gated redraw until monitoring
				// starts again.
				if (count <= 0) {
					ThumbnailLoader.clearPending();

					widgetCountMonitor = null;
					Logger.logDebug(tag, "MonitoringService run stopMonitoring");
					break;
				}
				SystemClock.sleep(updateInterval);
			}
		}
	}

	/**
	 * Registered without a handler, so onReceive runs on the main thread. Anything that touches
	 * the network is therefore moved to a new thread below.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			if (intent != null) {
				action = intent.getAction();
				if (action.equals(Intent.ACTION_SCREEN_ON)) {
					Logger.logDebug(tag, "ACTION_SCREEN_ON");
					startMonitoring();
				} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					Logger.logDebug(tag, "ACTION_SCREEN_OFF");
					stopMonitoring();
				} else if (action
						.equals("com.ralverio.nasneaccess.action.widget_update")) {
					Logger.logDebug(tag, "ACTION_WIDGET_UPDATE");
					refreshWidget();
				} else if (action
						.equals("com.ralverio.nasneaccess.action.widget_enable")) {
					Logger.logDebug(tag, "ACTION_WIDGET_ENABLE");
					widgetDisabled = false;
				} else if (action
						.equals("com.ralverio.nasneaccess.action.widget_disable")) {
					Logger.logDebug(tag, "ACTION_WIDGET_DISABLE");
					widgetDisabled = true;
				} else if (action
						.equals("com.ralverio.nasneaccess.action.widget_music_play")) {
					Logger.logDebug(tag, "ACTION_WIDGET_MUSIC_PLAY");
					MusicListPlayer player = MusicListPlayer.getInstance();
					LocalMusicListPlayer localPlayer = LocalMusicListPlayer
							.getInstance();
					// MusicListPlayer is used when it has a current item (id of 0 or more).
					// Otherwise LocalMusicListPlayer is used, and when neither has an item the
					// press does nothing. A play state of 1 counts as playing, so the press
					// toggles between pause and play.
					if (player != null && player.getCurrentContentId() >= 0) {
						boolean isPlaying;
						if (player.getPlayState() == 1) {
							player.pause();
							isPlaying = false;
						} else {
							player.play();
							isPlaying = true;
						}
						// If the widget already shows music, only its music part is updated.
						// Otherwise a refresh is requested and the whole widget is redrawn.
						if (NcbWidgetViewControl.isMusicActive()) {
							updateWidget(isPlaying, false);
						} else {
							NcbWidgetViewControl.requestRefresh();
							refreshWidget();
						}
					} else if (localPlayer != null
							&& localPlayer.getCurrentId() >= 0) {
						boolean isPlaying;
						if (localPlayer.getPlayState() == 1) {
							localPlayer.pause();
							isPlaying = false;
						} else {
							localPlayer.play();
							isPlaying = true;
						}
						if (NcbWidgetViewControl.isMusicActive()) {
							updateWidget(isPlaying, false);
						} else {
							NcbWidgetViewControl.requestRefresh();
							refreshWidget();
						}
					}
				} else if (action
						.equals("com.ralverio.nasneaccess.action.widget_music_show")) {
					Logger.logDebug(tag, "ACTION_WIDGET_MUSIC_SHOW");
					// Requests a forced refresh, unlike the play path, which requests a normal
					// one; then redraws the widget.
					NcbWidgetViewControl.requestForcedRefresh();
					refreshWidget();
				} else if (action
						.equals("com.ralverio.nasneaccess.action.widget_music_prev")) {
					Logger.logDebug(tag, "ACTION_WIDGET_MUSIC_PREV");
					MusicListPlayer player = MusicListPlayer.getInstance();
					LocalMusicListPlayer localPlayer = LocalMusicListPlayer
							.getInstance();
					if (player != null && player.getCurrentContentId() >= 0) {
						// previousContent's result is passed on as the track-change flag. The next
						// action below always passes true.
						boolean next = player.previousContent();
						boolean isPlaying = (player.getPlayState() == 1);
						updateWidget(isPlaying, next);
					} else if (localPlayer != null
							&& localPlayer.getCurrentId() >= 0) {
						boolean next = localPlayer.previousContent();
						boolean isPlaying = (localPlayer.getPlayState() == 1);
						updateWidget(isPlaying, next);
					}
				} else if (action
						.equals("com.ralverio.nasneaccess.action.widget_music_next")) {
					Logger.logDebug(tag, "ACTION_WIDGET_MUSIC_NEXT");
					MusicListPlayer player = MusicListPlayer.getInstance();
					LocalMusicListPlayer localPlayer = LocalMusicListPlayer
							.getInstance();
					if (player != null && player.getCurrentContentId() >= 0) {
						player.nextContent();
						boolean isPlaying = player.getPlayState() == 1;
						updateWidget(isPlaying, true);
					} else if (localPlayer != null
							&& localPlayer.getCurrentId() >= 0) {
						localPlayer.nextContent();
						boolean isPlaying = localPlayer.getPlayState() == 1;
						updateWidget(isPlaying, true);
					}
				} else if (action
						.equals("com.draratro.dali.telepathyandroidclientlibrary.action.dbupdate_status_changed")) {
					// A missing status extra defaults to 0 and is handled as a finished update.
					// Statuses 0 and 1 both redraw the widget. Any other value only logs the
					// message of a serialized Throwable, if one is present.
					int dbupdateStatus = intent
							.getIntExtra(
									"com.draratro.dali.telepathyandroidclientlibrary.extra.dbupdate_status",
									0);
					String updated_deviceId = intent
							.getStringExtra("com.draratro.dali.telepathyandroidclientlibrary.extra.updated_deviceId");

					if (dbupdateStatus == 0) {
						Logger.logDebug(tag, "update finished "
								+ updated_deviceId);
						refreshWidget();
					} else if (dbupdateStatus == 1) {
						Logger.logDebug(tag, "update started "
								+ updated_deviceId);
						refreshWidget();
					} else {
						Throwable e = (Throwable) intent
								.getSerializableExtra("com.draratro.dali.telepathyandroidclientlibrary.extra.updated_err");
						String eMsg = "";
						if (e != null) {
							eMsg = e.getMessage();
							Logger.logWarning(tag, "Error: " + eMsg);
						}
					}
				} else if (action
						.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					Logger.logDebug(tag, "NETWORK_STATE_CHANGED_ACTION");

					// Any Wi-Fi network state change redraws the widget, so the device status it
					// shows follows connectivity.
					refreshWidget();
				} else if (action
						.equals("com.ralverio.nasneaccess.action.widget_home_show")) {
					// The extras are copied into final locals so the worker thread can read them
					// after onReceive returns. The ping and device lookup run off the main thread.
					final String deviceId = intent.getStringExtra("DeviceId");
					final String ipAddress = intent.getStringExtra("IpAddress");

					(new Thread(new Runnable() {
						public void run() {
							Logger.logDebug(tag, "ACTION_WIDGET_HOME_SHOW");

							Uri uri = null;
							RemoteDevice remoteDevice = null;
							try {
								remoteDevice = RemoteDeviceManager
										.getInstance().getDevice(deviceId);
								// Device info is read only after a ping succeeds. A missing device
								// and a failed ping share one warning.
								if (remoteDevice != null
										&& remoteDevice.ping()) {
									ConnectionSettings networkState = remoteDevice
											.getDeviceInfo();
									if (networkState != null) {
										if ((networkState.getTransport() == ConnectionSettings.Transport.RELAY_TCP)
												|| (networkState.getTransport() == ConnectionSettings.Transport.STUN_UDP)) {
											TelepathyUriProvider provider = TelepathyUriProvider
													.getInstance();
											uri = provider.getHomeUri(deviceId);
										} else if (networkState.getTransport() == ConnectionSettings.Transport.DIRECT_TCP) {
											if (ipAddress != null) {
												uri = Uri.parse("http://"
														+ ipAddress);
											} else {
												TelepathyUriProvider provider = TelepathyUriProvider
														.getInstance();
												uri = provider
														.getHomeUri(deviceId);
											}
										}
										if (uri != null) {
											Intent intent = new Intent(
													"android.intent.action.VIEW",
													uri);
											// An activity started from a Service context needs
											// FLAG_ACTIVITY_NEW_TASK, because there is no calling
											// task to join.
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(intent);
										}
									} else {
										Logger.logWarning(tag,
												"networkState = null");
									}
								} else {
									Logger.logWarning(
											tag,
											"remoteDevice = null or remoteDevice.isConnected() == false");
								}
							} catch (TelepathyException2 e) {
								Logger.logException(e);
							} finally {
								// The device is closed whether the ping failed, no URI was found
								// or a TelepathyException2 was thrown. Other exceptions still
								// propagate after this close.
								if (remoteDevice != null) {
									remoteDevice.close();
								}
							}
						}
					})).start();
				}
			}
		}
	};
}
