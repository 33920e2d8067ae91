package com.ralverio.nasneaccess.common.ui;

import com.ralverio.nasneaccess.common.ConnectionIcons;
import com.ralverio.nasneaccess.common.LiveListSettings;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ThumbnailCache;

/**
 * Singleton that connects to a device on a background thread and reports through one
 * ConnectCallback. Every callback method runs on that worker thread.
 */
public class RemoteSessionConnector {

    private static RemoteSessionConnector instance = null;
    private ConnectCallback callback = null;

    private RemoteSessionConnector() {
    }

    public static synchronized void init() {
        if (instance == null) {
            instance = new RemoteSessionConnector();
        }
    }

    /**
     * Registers the entity, caches it, and on the first registration (empty live list id) makes
     * this device the default and caches its entry. d.f is only logged and sends no callback. d.g
     * still caches the device and reports its result code.
     */
    private void connectSession(final String deviceKey, final com.draratro.dali.telepathyandroidclientlibrary.c.j entity)
            throws com.draratro.dali.telepathyandroidclientlibrary.d.b, com.draratro.dali.telepathyandroidclientlibrary.d.x {
        try {
            com.draratro.dali.telepathyandroidclientlibrary.c.l.a().a(entity, "");
            LiveListSettings settings = new LiveListSettings();
            String session = settings.getLiveListId();
            RemoteDeviceCache.getInstance().addDevice(entity.k(), entity);
            // getLiveListId must not return null here, or isEmpty throws.
            if(session.isEmpty()) {
                settings.setLiveListId(deviceKey);
                ThumbnailCache.getInstance().cacheEntry(entity);
            }
            boolean hasContents = ConnectionIcons.hasItems(entity);
            callback.onRegistered(deviceKey, hasContents);
        } catch (com.draratro.dali.telepathyandroidclientlibrary.d.f e) {
            Logger.logException(e);
        } catch (com.draratro.dali.telepathyandroidclientlibrary.d.g e) {
            Logger.logException(e);
            RemoteDeviceCache.getInstance().addDevice(entity.k(), entity);
            int resultCode = e.a();
            boolean hasContents = entity.m().a();
            callback.onRegisteredWithCode(deviceKey, hasContents, resultCode);
        }
    }

    /**
     * Each call starts a new thread with no cancellation. Only entities whose h() is true are
     * registered; others report onConnected straight away.
     */
    private void connectAsync(final String deviceKey, final String desc) {
        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
                com.draratro.dali.telepathyandroidclientlibrary.c.k.a().f();
                com.draratro.dali.telepathyandroidclientlibrary.c.l manager =
                        com.draratro.dali.telepathyandroidclientlibrary.c.l.a();
                try {
                    com.draratro.dali.telepathyandroidclientlibrary.c.j entity = manager.a(deviceKey);
                    boolean remote = entity.h();
                    if(remote == true) {
                        connectSession(deviceKey, entity);
                    } else {
                        callback.onConnected();
                    }
                } catch (com.draratro.dali.telepathyandroidclientlibrary.d.x e) {
                    Logger.logException(e);
                    int resultCode = e.a();
                    callback.onConnectError(resultCode);
                } catch (com.draratro.dali.telepathyandroidclientlibrary.d.b e) {
                    Logger.logException(e);
                    callback.onException(e, desc);
                }
            }
        }));
        thread.start();
    }

    public static synchronized RemoteSessionConnector getInstance() {
        return instance;
    }

    /**
     * The callback is a single shared field, so a second connect before the first finishes
     * redirects both results to the newer callback.
     */
    public void connect(ConnectCallback callback, String deviceKey, String desc) {
        this.callback = callback;
        connectAsync(deviceKey, desc);
    }

    public interface ConnectCallback {
        public void onConnected();
        public void onConnectError(int errorCode);
        public void onException(com.draratro.dali.telepathyandroidclientlibrary.d.b exception, String desc);
        public void onRegistered(String nas, boolean hasContents);
        public void onRegisteredWithCode(String nas, boolean hasContents, int resultCode);
    }
}
