/*
 * Connects to a device on a new background thread and reports the result through a
 * ConnectCallback. connect stores the callback and starts connectAsync, which pauses discovery,
 * looks the device up and pings it. When the device answers, connectSession pairs it, caches it
 * and reports the registration. Discovery is paused here but this class never resumes it, and
 * every callback method is called on the worker thread.
 */
package com.ralverio.nasneaccess.common.ui;

import com.draratro.dali.telepathyandroidclientlibrary.device.ErrorCodeException;
import com.draratro.dali.telepathyandroidclientlibrary.device.ShellException;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.DeviceDiscovery;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDeviceManager;
import com.ralverio.nasneaccess.common.ConnectionIcons;
import com.ralverio.nasneaccess.common.LiveListSettings;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ThumbnailCache;

public class RemoteSessionConnector {

    private static RemoteSessionConnector instance = null;
    /**
     * Each connect overwrites this field, and running threads read it when they report, so results
     * go to the callback given to the latest connect.
     */
    private ConnectCallback callback = null;

    private RemoteSessionConnector() {
    }

    /**
     * Only the first call creates the instance.
     */
    public static synchronized void init() {
        if (instance == null) {
            instance = new RemoteSessionConnector();
        }
    }

    /**
     * Registers the entity, caches it, and on the first registration (empty live list id) makes
     * this device the default and caches its entry. ShellException is logged and reported through
     * onConnected. ErrorCodeException still caches the device and reports its result code.
     */
    private void connectSession(final String deviceKey, final RemoteDevice entity)
            throws TelepathyException, TelepathyException2 {
        try {
            RemoteDeviceManager.getInstance().pairDevice(entity, "");
            LiveListSettings settings = new LiveListSettings();
            String liveListId = settings.getLiveListId();
            // The device is cached under its own key, while the live list id and the callbacks use
            // the deviceKey argument.
            RemoteDeviceCache.getInstance().addDevice(entity.getDeviceKey(), entity);
            // getLiveListId must return non-null for isEmpty; when it is empty, this device
            // becomes the stored id.
            if(liveListId.isEmpty()) {
                settings.setLiveListId(deviceKey);
                ThumbnailCache.getInstance().cacheEntry(entity);
            }
            boolean hasContents = ConnectionIcons.hasItems(entity);
            callback.onRegistered(deviceKey, hasContents);
        } catch (ShellException e) {
            Logger.logException(e);
            callback.onConnected();
        } catch (ErrorCodeException e) {
            Logger.logException(e);
            RemoteDeviceCache.getInstance().addDevice(entity.getDeviceKey(), entity);
            int resultCode = e.getCode();
            // Unlike the success path, hasContents here comes from the device's stats instead of
            // ConnectionIcons.
            boolean hasContents = entity.getStats().hasNexTVRA();
            callback.onRegisteredWithCode(deviceKey, hasContents, resultCode);
        }
    }

    /**
     * Each call starts a new thread with no cancellation. Only entities that answer ping() are
     * registered; others report onConnected straight away.
     */
    private void connectAsync(final String deviceKey, final String desc) {
        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceDiscovery.getInstance().pauseSearch();
                RemoteDeviceManager manager =
                        RemoteDeviceManager.getInstance();
                try {
                    RemoteDevice entity = manager.getDevice(deviceKey);
                    // A false ping skips pairing and caching entirely and is reported as
                    // onConnected.
                    boolean reachable = entity.ping();
                    if(reachable == true) {
                        connectSession(deviceKey, entity);
                    } else {
                        callback.onConnected();
                    }
                } catch (TelepathyException2 e) {
                    Logger.logException(e);
                    int resultCode = e.getErrorCode();
                    callback.onConnectError(resultCode);
                } catch (TelepathyException e) {
                    Logger.logException(e);
                    callback.onException(e, desc);
                }
            }
        }));
        thread.start();
    }

    /**
     * Returns null if init has not been called.
     */
    public static synchronized RemoteSessionConnector getInstance() {
        return instance;
    }

    /**
     * desc is carried unchanged and used only when reporting through onException.
     */
    public void connect(ConnectCallback callback, String deviceKey, String desc) {
        this.callback = callback;
        connectAsync(deviceKey, desc);
    }

    /**
     * Exactly one method is called for each outcome caught by connectAsync and connectSession; all
     * of them run on the connector's worker thread.
     */
    public interface ConnectCallback {
        public void onConnected();
        public void onConnectError(int errorCode);
        public void onException(TelepathyException exception, String desc);
        public void onRegistered(String nas, boolean hasContents);
        public void onRegisteredWithCode(String nas, boolean hasContents, int resultCode);
    }
}
