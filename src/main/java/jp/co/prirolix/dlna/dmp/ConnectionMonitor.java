/*
 * Tracks whether external outputs or links are present and hands out a DeviceState snapshot of
 * them: a connected Wi-Fi Direct peer, HDMI video or audio, a USB audio or video device, or an
 * active cast display. Three broadcast receivers keep boolean flags current as system intents
 * arrive, while USB devices and cast services are polled again on every getDeviceState call.
 * register() must run before getDeviceState(), which otherwise throws IllegalStateException, and
 * unregister() detaches the receivers again. Registration and the snapshot are serialized on one
 * lock, but the receiver callbacks write their flags without it.
 */
package jp.co.prirolix.dlna.dmp;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.view.Display;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.prirolix.util.Logger;

/*
 * 接続およびデバイスチェック 
 */
class ConnectionMonitor {
    /**
     * Serializes register, unregister and getDeviceState; the receivers' onReceive methods do not
     * synchronize on it.
     */
    private Object lock = new Object();
    /**
     * True from register() until unregister(), so each of those runs its body at most once per
     * cycle and getDeviceState can refuse to run before registration.
     */
    private boolean registered = false;

    private boolean nfcDetected = false;

    private boolean wifiDirectEnabled = false;
    private boolean wifiDirectConnected = false;
    /**
     * The only Wi-Fi Direct flag that getDeviceState reads; it is true only while this device's
     * own P2P status is CONNECTED.
     */
    private boolean wifiDirectDeviceConnected = false;

    /**
     * Reset and recomputed by the USB scan in getDeviceState on every call; no receiver sets it.
     */
    private boolean usbAvDetected = false;
    /**
     * HDMI is reported when either this flag or hdmiAudioPlugged is true.
     */
    private boolean hdmiPlugged = false;
    private boolean hdmiAudioPlugged = false;

    private boolean bluetoothDetected = false;

    /**
     * Written both by chromeCastReceiver and by every getDeviceState call, each time from a fresh
     * isChromeCastTransmitting() poll.
     */
    private boolean chromeCastTransmitting = false;

    private Context context = null;

    IntentFilter bluetoothFilter = new IntentFilter();
    
    IntentFilter wifiDirectFilter = new IntentFilter();
    IntentFilter nfcFilter = new IntentFilter();
    IntentFilter hdmiFilter = new IntentFilter();
    IntentFilter usbFilter = new IntentFilter();
    IntentFilter chromeCastFilter = new IntentFilter();

    /**
     * Follows the three Wi-Fi P2P broadcasts added in register(), and each broadcast updates only
     * its own flag.
     */
    public BroadcastReceiver wifiDirectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                // 端末のWi-Fi Directの動作状況をチェックします。
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                // A missing EXTRA_WIFI_STATE yields -1, so anything other than
                // WIFI_P2P_STATE_ENABLED, including no extra at all, counts as disabled.
                if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    Logger.debug(getClass().getSimpleName(), "Wi-Fi Direct enable.");
                    wifiDirectEnabled = true;
                } else {
                    Logger.debug(getClass().getSimpleName(), "Wi-Fi Direct disnable.");
                    wifiDirectEnabled = false;
                }
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                // Wi-Fi Directの接続状態の変化をチェックします。
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                // A missing NetworkInfo is treated the same as a disconnected one.
                if (networkInfo != null && networkInfo.isConnected()) {
                    Logger.debug(getClass().getSimpleName(), "Wi-Fi Direct connection enable.");
                    wifiDirectConnected = true;
                } else {
                    Logger.debug(getClass().getSimpleName(), "Wi-Fi Direct connection disable.");
                    wifiDirectConnected = false;
                }
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                // 端末のWi-Fi Directの状態が変化した際にチェックします。
                WifiP2pDevice deviceInfo = (WifiP2pDevice) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                // Without the device extra, the previous wifiDirectDeviceConnected value is kept
                // unchanged.
                if (deviceInfo != null) {
                    // Only CONNECTED sets the flag; INVITED, FAILED, AVAILABLE, UNAVAILABLE and
                    // any other status clear it, so a pending invitation does not count as a
                    // connection.
                    switch (deviceInfo.status) {
                        case WifiP2pDevice.CONNECTED:
                            Logger.debug(getClass().getSimpleName(), "Wi-Fi Direct connected.");
                            wifiDirectDeviceConnected = true;
                            break;

                        case WifiP2pDevice.INVITED:
                            Logger.debug(getClass().getSimpleName(), "Wi-Fi Direct invited.");
                            wifiDirectDeviceConnected = false;
                            break;

                        case WifiP2pDevice.FAILED:
                            Logger.debug(getClass().getSimpleName(), "Wi-Fi Direct failed.");
                            wifiDirectDeviceConnected = false;
                            break;

                        case WifiP2pDevice.AVAILABLE:
                            Logger.debug(getClass().getSimpleName(), "Wi-Fi Direct available.");
                            wifiDirectDeviceConnected = false;
                            break;

                        case WifiP2pDevice.UNAVAILABLE:
                            Logger.debug(getClass().getSimpleName(), "Wi-Fi Direct unavailable.");
                            wifiDirectDeviceConnected = false;
                            break;

                        default:
                            wifiDirectDeviceConnected = false;
                            break;
                    }
                }
            }
        }
    };

    public BroadcastReceiver hdmiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // HDMI_PLUGGED carries a boolean "state"; a missing extra defaults to false and so
            // reads as unplugged.
            if (action.equals("android.intent.action.HDMI_PLUGGED")) {
                boolean connected = intent.getBooleanExtra("state", false);
                if (connected == true) {
                    Logger.debug(getClass().getSimpleName(), "HDMI connected.");
                    hdmiPlugged = true;
                } else {
                    Logger.debug(getClass().getSimpleName(), "HDMI disconnected.");
                    hdmiPlugged = false;
                }
            } else if (action.equals("android.intent.action.HDMI_AUDIO_PLUG")) {
                // The int "state" defaults to -1 when absent; only 1 and 0 change
                // hdmiAudioPlugged, so -1 or any other value leaves the last known value in place.
                int state = intent.getIntExtra("state", -1 /*invalid value*/);
                if (state == 1) {
                    Logger.debug(getClass().getSimpleName(), "HDMI audio connected.");
                    hdmiAudioPlugged = true;
                } else if (state == 0) {
                    Logger.debug(getClass().getSimpleName(), "HDMI audio disconnected.");
                    hdmiAudioPlugged = false;
                }
            }
        }
    };

    public BroadcastReceiver chromeCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug(getClass().getSimpleName(), "ChromeCast OnReceive " + action);
            // The intent contents are ignored; any Wi-Fi display status change just triggers a
            // fresh poll of running services and displays.
            chromeCastTransmitting = isChromeCastTransmitting();
        }
    };

    /**
     * A context is needed for receiver registration and system service lookups, so null is
     * rejected up front.
     */
    public ConnectionMonitor(Context c) {
        if (c == null) {
            throw new IllegalArgumentException();
        }
        context = c;
    }

    /**
     * Decides in two stages whether casting is active. First it looks for a running service whose
     * short class name is one of the two listed; only if it finds one does it confirm through
     * DisplayManager. On API 19 and later the result is true only when some display has
     * FLAG_PRESENTATION; on API 17 and 18 it is true when more than one display exists; below API
     * 17 it is always false. Example: API 18, service running, displays [built-in] gives false;
     * API 19, service running, displays [built-in, one flagged FLAG_PRESENTATION] gives true.
     */
    private boolean isChromeCastTransmitting() {
        boolean cast = false;
        //Chromecastのキャストサービスの稼働状況を確認します。
        Logger.debug(getClass().getSimpleName(), "sdk.version=" + Build.VERSION.SDK_INT);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
                // Compared by exact equality with ComponentName.getShortClassName(), which uses
                // the leading-dot form when the class lies under the component's package.
                List<String> scannedServices = Arrays.asList(".cast.media.CastRemoteDisplayProviderService", ".cast.service.CastOperationService");
                ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                // Integer.MAX_VALUE as the limit asks for every running service rather than a
                // truncated list.
                List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
                if (runningServices != null) {
                    for (ActivityManager.RunningServiceInfo next : runningServices) {
                        if (scannedServices.contains(next.service.getShortClassName())) {
					        Logger.debug(getClass().getSimpleName(),next.service.getShortClassName());
                            cast = true;
                            break;
                        }
                    }
                }
                // The display check only confirms a service match; without a match, cast stays
                // false.
                if(cast)
                {
                  //Android4.2以上
                   try
                   {
                        DisplayManager mDisplayManager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
                        Display[] displays = mDisplayManager.getDisplays();

                        // On API 19 and later a service match alone is not enough: cast is cleared
                        // and set again only by a display that carries FLAG_PRESENTATION.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // Android4.4以上はChromecastによる表示の確認をFlagにより行う。
                            // 候補のDisplayにこのFlagがある場合は、ChromeCast動作中と確定できる。
                            cast = false;
                            for(Display display : displays){
                                // Tests a single bit of the flag mask, so other flags set on the
                                // same display do not affect the match.
                                if((display.getFlags() & Display.FLAG_PRESENTATION) == Display.FLAG_PRESENTATION) {
                                    cast = true;
                                    break;
                                }
                                Logger.debug(getClass().getSimpleName(), "Display::" + display);
                            }
                        } else {
                            //Android4.2,4.3ではディスプレイが1つ以下の場合はChromecast動作中でないとみなす。
                            if (displays.length <= 1) {
                                cast = false;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Any failure during the display check is logged and swallowed; cast keeps
                        // whatever value it had when the exception occurred.
                        Logger.debug(getClass().getSimpleName(), "Error " + e);
                    }
                }
       }
        return cast;
    }

    /**
     * Does nothing while already registered. Otherwise it adds the actions to the filters and
     * registers the three receivers, and it must run before getDeviceState.
     */
    public void register() {
        synchronized (lock) {
            if (registered == false) {
                wifiDirectFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
                wifiDirectFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
                wifiDirectFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
                context.registerReceiver(wifiDirectReceiver, wifiDirectFilter);

                hdmiFilter.addAction("android.intent.action.HDMI_PLUGGED");
                hdmiFilter.addAction("android.intent.action.HDMI_AUDIO_PLUG");
                context.registerReceiver(hdmiReceiver, hdmiFilter);

                chromeCastFilter.addAction("android.hardware.display.action.WIFI_DISPLAY_STATUS_CHANGED");
                context.registerReceiver(chromeCastReceiver, chromeCastFilter);

                registered = true;
            }
        }
    }

    /**
     * Does nothing unless register() ran earlier, so a second call does not pass
     * unregisterReceiver a receiver that is no longer registered.
     */
    public void unregister() {
        synchronized (lock) {
            if (registered == true) {
                context.unregisterReceiver(wifiDirectReceiver);
                context.unregisterReceiver(hdmiReceiver);
                context.unregisterReceiver(chromeCastReceiver);
                registered = false;
            }
        }
    }

    /**
     * Builds a DeviceState from a fresh USB scan, a fresh cast poll and the flags kept by the
     * receivers, listing types in a fixed order: USB, Bluetooth, NFC, HDMI, Wi-Fi Direct, cast.
     * Example: a USB audio interface plus an HDMI_AUDIO_PLUG state of 1 yields STATE_DETECTED with
     * {DEVICE_TYPE_USB, DEVICE_TYPE_HDMI}; when nothing is found the result is STATE_NOT_DETECTED
     * with an empty array.
     */
    public DeviceState getDeviceState() {
        int state;
        int[] deviceTypes;

        synchronized (lock) {
            // Calling this before register() throws IllegalStateException, because the
            // receiver-fed flags are not tracked until then.
            if (registered == false) {
                throw new IllegalStateException();
            }

            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            Map<String, UsbDevice> devices = usbManager.getDeviceList();
            Collection<UsbDevice> deviceValues = devices.values();
            Iterator<UsbDevice> it = deviceValues.iterator();
            // Cleared first, so a device unplugged since the last call no longer counts.
            usbAvDetected = false;
            while (it.hasNext()) {
                UsbDevice device = it.next();

                final int interfaceCount = device.getInterfaceCount();
                // Every interface of every attached device is checked with no early exit; one
                // audio-class or video-class interface anywhere is enough to set the flag.
                for (int i = 0; i < interfaceCount; i++) {
                    final int interfaceClass = device.getInterface(i).getInterfaceClass();
                    if (interfaceClass == UsbConstants.USB_CLASS_AUDIO || interfaceClass == UsbConstants.USB_CLASS_VIDEO) {
                        if (interfaceClass == UsbConstants.USB_CLASS_AUDIO) {
                            Logger.debug(getClass().getSimpleName(), "USB audio connected.");
                        } else if (interfaceClass == UsbConstants.USB_CLASS_VIDEO) {
                            Logger.debug(getClass().getSimpleName(), "USB video connected.");
                        }
                        usbAvDetected = true;
                    }
                }
            }
            if (usbAvDetected == false) {
                Logger.debug(getClass().getSimpleName(), "USB AV disconnected.");
            }

            // Polled again here under the lock, so the snapshot does not depend on a
            // WIFI_DISPLAY_STATUS_CHANGED broadcast having arrived.
            chromeCastTransmitting = isChromeCastTransmitting();

            List<Integer> deviceList = new ArrayList<Integer>();

            if (true == usbAvDetected) {
                Logger.debug(getClass().getSimpleName(), "USB detected.");
                deviceList.add(DeviceState.DEVICE_TYPE_USB);
            }

            if (true == bluetoothDetected) {
                Logger.debug(getClass().getSimpleName(), "Bluetooth detected.");
                deviceList.add(DeviceState.DEVICE_TYPE_BLUETOOTH);
            }

            if (true == nfcDetected) {
                Logger.debug(getClass().getSimpleName(), "NFC detected.");
                deviceList.add(DeviceState.DEVICE_TYPE_NFC);
            }

            if ((true == hdmiPlugged) || (true == hdmiAudioPlugged)) {
                Logger.debug(getClass().getSimpleName(), "HDMI detected.");
                deviceList.add(DeviceState.DEVICE_TYPE_HDMI);
            }

            if (true == wifiDirectDeviceConnected) {
                Logger.debug(getClass().getSimpleName(), "Wi-Fi Direct detected.");
                deviceList.add(DeviceState.DEVICE_TYPE_WIFI_DIRECT);
            }

            if (true == chromeCastTransmitting) {
                Logger.debug(getClass().getSimpleName(), "ChromeCast Transmit detected.");
                deviceList.add(DeviceState.DEVICE_TYPE_CHROMECAST);
            }

            // A list size is never negative, so this branch is the empty case.
            if (deviceList.size() <= 0) {
                state = DeviceState.STATE_NOT_DETECTED;
                deviceTypes = new int[0];
            } else {
                state = DeviceState.STATE_DETECTED;
                deviceTypes = new int[deviceList.size()];
                for (int i = 0; i < deviceList.size(); i++) {
                    deviceTypes[i] = deviceList.get(i).intValue();
                }
            }

            return (new DeviceState(state, deviceTypes));
        }
    }

}
