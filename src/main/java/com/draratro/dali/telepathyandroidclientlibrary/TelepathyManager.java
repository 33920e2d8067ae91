/*
 * Keeps one process-wide manager that ties Android screen and connectivity broadcasts to the
 * TelepathySystem singleton. init registers both receivers. Screen off starts a 30 s polling timer
 * that stops all port forwards and then the system while the screen stays off, and screen on
 * cancels it. Connectivity changes are reduced to connected or not and passed in order on one
 * worker thread to the system while it is active. start(Context) hooks listeners so that a
 * RELAY_TCP connection or port forward on Wi-Fi or Ethernet triggers local discovery, which tears
 * it down once the device is seen, retrying up to five times.
 */
package com.draratro.dali.telepathyandroidclientlibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;

import com.draratro.dali.codec.Logger;
import com.draratro.dali.telepathyandroidclientlibrary.common.ConnectionSettings;
import com.draratro.dali.telepathyandroidclientlibrary.device.ConnectionManager;
import com.draratro.dali.telepathyandroidclientlibrary.device.ListResultListener;
import com.draratro.dali.telepathyandroidclientlibrary.device.PortForwardManager;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathySystem;
import com.draratro.dali.telepathyandroidclientlibrary.device.UdevDiscovery;
import com.draratro.dali.telepathyandroidclientlibrary.settings.DeviceDiscovery;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDeviceManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * システムの起動・停止、画面状態とネットワーク状態の監視を行うクラス。
 * このクラスはシングルトンインスタンスしかプロセスで起動できない。
 */
public class TelepathyManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final TelepathyManager instance = new TelepathyManager();
    /**
     * Both managers are set only by init; the retry tasks started through start(Context) read
     * connectivityManager, so init must run first.
     */
    private PowerManager powerManager;
    private ConnectivityManager connectivityManager;

    /**
     * Read by SleepCheckTask each time it shuts the system down and passed to stopAllPortForwards;
     * false until setStopPortForwardAll changes it.
     */
    private boolean stopPortForwardAll = false;

    /**
     * コンストラクタ
     */
    private TelepathyManager() {
    }

    public static TelepathyManager getInstance() {
        return instance;
    }

    /**
     * 初期化し、画面とネットワークの状態変化の受信を登録する
     */
    void init(Context context) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Logger.setLevel(6);
        RemoteDeviceManager.getInstance().init(context);
        DeviceDiscovery.init(context);

        // Screen on and off broadcasts reach only receivers registered at runtime, so they are
        // registered here on the given context.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(screenReceiver, filter);

        IntentFilter networkFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        // previousNetwork starts null, so the first connectivity event after registration is
        // forwarded unless there is no active network.
        context.registerReceiver(connectivityReceiver, networkFilter);
    }

    /**
     * シスコンの状態をきりかえるメソッド
     */
    public void setStateListener(TelepathySystem.SystemConfig config, boolean reActivate) {
        TelepathySystem.getInstance().applyConfig(config, reActivate);
    }

    /**
     * ウェイクアップリザーバ（オブジェクト）を登録する。
     */
    public void addListener(Object obj) {
        TelepathySystem.getInstance().addWakeUpReserver(obj);
    }

    /**
     * ウェイクアップリザーバ（オブジェクト）棄てるメソッド
     */
    public void removeListener(Object obj) {
        TelepathySystem.getInstance().removeWakeUpReserver(obj);
    }

    /**
     * Reports whether the system itself is running, unlike isActive below, which reports whether a
     * wake-up reserver is registered.
     */
    public boolean isStarted() {
        return TelepathySystem.getInstance().isActive();
    }

    /**
     * ウェイクアップリザーバが登録されているかどうかを返す
     */
    public boolean isActive() {
        return TelepathySystem.getInstance().isWakeUpReserved();
    }

    /**
     * システムのステータスを返す
     */
    public TelepathySystem.SystemConfig getStatus() {
        return TelepathySystem.getInstance().getSysConfig();
    }

    /**
     * Affects only later sleep-check shutdowns, because the flag is read when the shutdown
     * happens.
     */
    public void setStopPortForwardAll(boolean mode) {
        stopPortForwardAll = mode;
    }

    /**
     * Read and replaced only while holding the screenReceiver lock; non-null from the first
     * screen-off until the next screen-on, even after SleepCheckTask cancels it.
     */
    private Timer sleepTimer;

    private boolean isScreenInteractive(PowerManager pm)
    {
        // Releases before KITKAT_WATCH offer only isScreenOn, which later releases deprecate in
        // favour of isInteractive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return pm.isInteractive(); // api 20 or higher (android wear)
        } else {
            return pm.isScreenOn();
        }
    }

    /**
     * Each run first checks the screen. If the system is already inactive, the task cancels its
     * own timer to stop polling. Otherwise it stops the port forwards and then the system. A
     * TelepathyException2 from the port-forward step is ignored so that stopSystem still runs.
     */
    private class SleepCheckTask extends TimerTask {

        @Override
        public void run() {
            if (!isScreenInteractive(powerManager))
            {
                TelepathySystem system = TelepathySystem.getInstance();
                if (!system.isActive()) {
                    // Takes the same lock as the screen broadcast handler, which also cancels and
                    // replaces sleepTimer.
                    synchronized(screenReceiver) {
                        if (sleepTimer != null) {
                            sleepTimer.cancel();
                        }
                    }
                } else {
                    if (!isScreenInteractive(powerManager)) {
                        try {
                            Logger.debug("TpManager", "stopPortForwardAll = " + String.valueOf(stopPortForwardAll));
                            PortForwardManager.getInstance().stopAllPortForwards(stopPortForwardAll);
                        } catch (TelepathyException2 ignore) {
                        }
                        system.stopSystem(false);
                    }
                }
            }
        }
    }
    /**
     * Any earlier timer is cancelled before a new one is made, so only one SleepTimer thread polls
     * at a time. For example, a screen turned off at t=0 is first checked at 30 s, then at 60 s
     * and so on, and turning it back on at 20 s cancels the timer before any check runs.
     */
    private  BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                synchronized(screenReceiver) {
                    if (sleepTimer != null) {
                        sleepTimer.cancel();
                    }
                    sleepTimer = new Timer("SleepTimer");
                    // 30*1000 ms, that is 30 s, serves as both the first delay and the period.
                    sleepTimer.schedule(new SleepCheckTask(), 30*1000, 30*1000);
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                synchronized(screenReceiver) {
                    if (sleepTimer != null) {
                        sleepTimer.cancel();
                        sleepTimer = null;
                    }
                }
            }
        }
    };

    /**
     * システムを活性化させる
     */
    public void start(Context context) {
        TelepathySystem system = TelepathySystem.getInstance();
        // When the system is already active, init and listener registration are both skipped, so a
        // repeated call adds nothing.
        if (!system.isActive()) {
            system.init(context, false);
            ConnectionManager.getInstance().addListener(discoveryListener);
            PortForwardManager.getInstance().addListener(portForwardListener);
        }
    }

    /**
     * Unlike start(Context), this starts the system directly and lets TelepathyException2 reach
     * the caller.
     */
    public void start() throws TelepathyException2 {
        TelepathySystem.getInstance().startSystem(false);
    }

    /**
     * ネットワークの状態変化が起きたときのイベントハンドラ
     */
    private ExecutorService executor =  Executors.newFixedThreadPool(1);
    /**
     * onReceive only compares snapshots and queues work. The system call runs on the one-thread
     * executor above, so events reach notifySysEvent one at a time in the order received.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        class NetworkChangeTask implements Runnable {
            private int state = 0;

            public NetworkChangeTask(int state) {
                this.state = state;
            }

            /**
             * Events arriving while the system is inactive are dropped, not queued for later, and
             * a TelepathyException2 from notifySysEvent is discarded.
             */
            public void run() {
                try {
                    TelepathySystem system = TelepathySystem.getInstance();
                    if (system.isActive()) {
                        system.notifySysEvent(state);
                    }
                } catch (TelepathyException2 invalidState) {
                }
            }
        }

        // The last active-network snapshot, used and replaced only in onReceive; null means no
        // event seen yet or no active network then.
        private NetworkInfo previousNetwork = null;

        // Two null extra-info strings count as equal and one null as different; otherwise the
        // strings are compared by content.
        private boolean isSameExtraInfo(NetworkInfo n1, NetworkInfo n2)
        {
            if (n1.getExtraInfo() == null &&
                    n2.getExtraInfo() == null) {
                return true;
            } else
                return n1.getExtraInfo() != null &&
                        n2.getExtraInfo() != null &&
                        n1.getExtraInfo().compareTo(n2.getExtraInfo()) == 0;
        }

        // Networks match only when both are null or when type, extra info and state all agree. For
        // example, the same Wi-Fi network moving from CONNECTING to CONNECTED differs, so that
        // change is reported.
        private boolean isSameNetwork(NetworkInfo n1, NetworkInfo n2) {
            if (n1 == null && n2 == null) {
                return true;
            }
            if (n1 == null || n2 == null) {
                return false;
            }
            return n1.getType() == n2.getType()
                    && isSameExtraInfo(n1, n2)
                    && n1.getState() == n2.getState();
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug("TpManager", "Network Change event - " + action);
            if (action != null) {
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    NetworkInfo current = connectivityManager.getActiveNetworkInfo();
                    try {
                        // Repeated broadcasts that describe the same network stop here, so the
                        // system sees each change once.
                        if (isSameNetwork(previousNetwork, current)) {
                            return;
                        }
                        // 9: ネットワーク接続あり, 8: ネットワーク接続なし
                        int state =  (current != null && current.isConnected()) ? 9 : 8;
                        executor.submit(new NetworkChangeTask(state));
                    } finally {
                        // Done in finally so the snapshot is also stored on the early return
                        // above.
                        previousNetwork = current;
                    }
                }
            }
        }
    };

    /**
     * 接続時にディスカバリーを行い、Relay経由の接続で機器が見つかれば切断する。
     */
    private final ConnectionManager.ConnectionListener discoveryListener = new ConnectionManager.ConnectionListener() {

        // The relay check runs on a new timer thread with retry count 0 rather than inside the
        // connection callback.
        @Override
        public void onConnected(String deviceKey) {
            Timer timer = new Timer();
            timer.schedule(new RelayRetryTask(deviceKey, 0), 0);
        }

        @Override
        public void onDisconnected(String deviceKey) {

        }
    };

    /**
     * ポートフォワーディング
     */
    private final PortForwardManager.PortForwardListener portForwardListener = new PortForwardManager.PortForwardListener() {

        @Override
        public void onPortForwardStopped(String deviceKey) {
        }

        // Starts the relay check for this forward at retry count 0 on a new timer thread; only the
        // key, protocol and external port are passed on.
        @Override
        public void onPortForwardStarted(String devicekey, String type, int eport, int hport) {

            Timer timer = new Timer();
            timer.schedule(new PortForwardTask(devicekey, type, eport, 0), 0);
        }
    };

    /**
     * The forward is checked only while it is still known, the active network is Wi-Fi or
     * Ethernet, and its transport is RELAY_TCP; it then runs a 3 s discovery. Seeing the device
     * key stops that forward, while a round without it schedules a new task 10 s later. Retry
     * counts 0 to 4 reschedule and 5 ends the chain, so at most six discovery rounds run.
     */
    private class PortForwardTask extends TimerTask {

        private final String deviceKey;
        private final int externalPort;
        private final int retryCount;
        private final String protocol;

        public PortForwardTask(String deviceKey, String protocol, int externalPort, int retryCount) {
            this.deviceKey = deviceKey;
            this.protocol = protocol;
            this.externalPort = externalPort;
            this.retryCount = retryCount;
        }

        @Override
        public void run() {
            // With no active network the task ends without scheduling a retry.
            NetworkInfo current = connectivityManager.getActiveNetworkInfo();
            if (current != null) {
                try {
                    ConnectionSettings s = PortForwardManager.getInstance().getPortForwardStateByAddress(deviceKey, protocol, externalPort);
                    if (s != null) {
                        if (current.getType() == ConnectivityManager.TYPE_WIFI
                                || current.getType() == ConnectivityManager.TYPE_ETHERNET) {
                            if (s.getTransport() == ConnectionSettings.Transport.RELAY_TCP) {
                                Logger.debug("TpManager", "SSDP start because the portforward connection is RELAY_TCP " + deviceKey);
                                UdevDiscovery.getInstance().discover(new ListResultListener() {

                                    // onListUpdated chooses whether to retry from this flag, so a
                                    // match reported before the list update suppresses the retry.
                                    private boolean found = false;

                                    @Override
                                    public void onValueChanged(String name, String address) {
                                        if (PortForwardTask.this.deviceKey.equals(name)) {
                                            Logger.debug("TpManager", "SSDP Found the device. disconecting  portforward..." + PortForwardTask.this.deviceKey);
                                            found = true;
                                            try {
                                                PortForwardManager.getInstance().stopPortForward(deviceKey, protocol, externalPort);
                                            } catch (TelepathyException2 e) {
                                                Logger.warn("TpManager", "", e);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onListUpdated(List<String[]> devices, int hash) {
                                        // The retry is a new task with retryCount + 1, so the
                                        // chain stops once a task with count 5 fails to find the
                                        // device.
                                        if (!found && PortForwardTask.this.retryCount < 5) {
                                            Logger.debug("TpManager", "SSDP couldn't find the device. retry. " + PortForwardTask.this.deviceKey);
                                            Timer timer = new Timer();
                                            timer.schedule(new PortForwardTask(deviceKey, protocol, externalPort, retryCount + 1), 10 * 1000);
                                        } else {
                                            Logger.debug("TpManager", "SSDP finished. " + PortForwardTask.this.deviceKey);
                                        }
                                    }
                                }, 3 * 1000);
                            }
                        }
                    }
                } catch (TelepathyException2 e) {
                    Logger.warn("TpManager", "", e);
                }
            }
        }
    };

    /**
     * Follows the same discovery and retry chain as PortForwardTask, but for a whole connection:
     * it uses a 5 s discovery and disconnects the connection when the device is seen.
     */
    private class RelayRetryTask extends TimerTask {

        private final String deviceKey;
        private final int retryCount;

        public RelayRetryTask(String deviceKey, int retryCount) {
            this.deviceKey = deviceKey;
            this.retryCount = retryCount;
        }

        @Override
        public void run() {
            NetworkInfo current = connectivityManager.getActiveNetworkInfo();
            if (current != null) {
                try {
                    ConnectionSettings s = ConnectionManager.getInstance().getConnectionSettings(deviceKey);
                if (s != null) {
                    if (current.getType() == ConnectivityManager.TYPE_WIFI
                            || current.getType() == ConnectivityManager.TYPE_ETHERNET) {
						if (s.getTransport() == ConnectionSettings.Transport.RELAY_TCP) {
                            Logger.debug("TpManager", "SSDP start because the connection is RELAY_TCP " + deviceKey);
                            UdevDiscovery.getInstance().discover(new ListResultListener() {

								private boolean found = false;

                                @Override
                                public void onValueChanged(String name, String address) {
									if (RelayRetryTask.this.deviceKey.equals(name)) {
                                        Logger.debug("TpManager", "SSDP Found the device. disconecting..." + RelayRetryTask.this.deviceKey);
										found = true;
										// Disconnects by the reported name, which equals deviceKey
										// on this branch.
										ConnectionManager.getInstance().disconnect(name);
									}
								}

								@Override
                                public void onListUpdated(List<String[]> devices,
														int hash) {
                                    if (!found && RelayRetryTask.this.retryCount < 5) {
                                        Logger.debug("TpManager", "SSDP couldn't find the device. retry. " + RelayRetryTask.this.deviceKey);
										Timer timer = new Timer();
                                        timer.schedule(new RelayRetryTask(deviceKey, retryCount + 1), 10 * 1000);
									} else {
                                        Logger.debug("TpManager", "SSDP finished. " + RelayRetryTask.this.deviceKey);
									}
								}
                            }, 5 * 1000);
							}
						}
					}
                } catch (TelepathyException2 e) {
                    Logger.warn("TpManager", "", e);
                }
            }
        }
    }

}
