/*
 * Keeps one process-wide manager that turns device events into refreshes of the cache database
 * held by CacheDataBaseManager. start registers three listeners with DeviceRegistry and
 * DeviceCaptureClient and then lets CacheDataBaseManager register its own listener. stop asks
 * CacheDataBaseManager to update all devices. Each listener reacts to a device id by calling
 * startUpdate with a second argument of 0 or 1. The capture and session-lost listeners start a new
 * thread for each event, while the directory-update observer runs on the thread that calls it. The
 * enabled flag starts true and no method here changes it.
 */
package com.draratro.dali.telepathyandroidclientlibrary.database;

import android.content.Context;

import com.draratro.dali.codec.Logger;
import com.draratro.dali.telepathyandroidclientlibrary.device.DeviceCaptureClient;
import com.draratro.dali.telepathyandroidclientlibrary.device.DeviceRegistry;
import com.draratro.dali.telepathyandroidclientlibrary.device.NameCallback;
import com.draratro.dali.telepathyandroidclientlibrary.device.StringCallback;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.device.TopicListener;

import java.util.ArrayList;

/**
 * Databaseで使うTpDeviceIDを取得し、アプリイベント通知を受けとるメソッドでデータベse
 * DBの更新処理を行う.
 *
 */

public class MediaCacheManager {

    private final Context context;
    private boolean enabled = true;
    /**
     * Created by the first getInstance call using that call's Context. Later calls return the same
     * object and ignore their Context argument, so the first caller's Context is the one kept for
     * the life of the process.
     */
    private static MediaCacheManager instance = null;

    private MediaCacheManager(Context context){
        this.context = context;
    }

    /**
     * The method is synchronized so that concurrent first calls see the null check one at a time
     * and create only one instance.
     */
    public synchronized static MediaCacheManager getInstance(Context context){
        if (instance == null) {
            instance = new MediaCacheManager(context);
        }
        return instance;
    }

    /**
     * CacheDbの更新処理
     */
    public void stop() {
        // Asks every device's cache to refresh. NasneDeviceFactory calls this on a timer 3 seconds
        // after start.
        if (enabled) {
            CacheDataBaseManager.getInstance(context).updateAllDevices();
        }
    }

    /**
     * The listeners are registered first and only then does CacheDataBaseManager register. If a
     * registration throws TelepathyException2, the steps after it are skipped and the exception
     * reaches the caller.
     */
    public void start() throws TelepathyException2 {
        if (enabled) {
            // KOAの状態通知イベント受取の設定
            DeviceRegistry.getInstance().addDirectoryUpdateListener(observer);
            DeviceCaptureClient.getInstance().addCaptureListener(contentListener);
            DeviceCaptureClient.getInstance().addRevokeListener(addListener);

            // CacheDbの状態を初期化
            CacheDataBaseManager.getInstance(context).registerListener();
        }
    }

    /**
     * KOAの状態通知イベント受け取り、更新処理
     *
     */
    private StringCallback observer = new StringCallback() {
        @Override
        public void onCallback(final String tpDeviceId) {

            ArrayList<String> tpDeviceList;
            // Only ids found in the captured device list trigger an update. If fetching that list
            // fails, the event is logged and dropped without retrying.
            DeviceCaptureClient oClient = DeviceCaptureClient.getInstance();
            try {
                tpDeviceList = (ArrayList<String>) oClient.getCapturedDeviceList();
            } catch (TelepathyException2 exception) {
                Logger.warn("ObserverForCacheDb", "", exception);
                return;
            }

            // If the same id appears more than once in the list, startUpdate runs once for each
            // match.
            for (String id : tpDeviceList) {
                if (tpDeviceId.equals(id)) {
                	CacheDataBaseManager.getInstance(context).startUpdate(tpDeviceId, 0);
                }
            }
        }
    };

    /**
     * アプリ接続の状態を受け取る
     *
     */
    private TopicListener contentListener = new TopicListener() {

        // Each event starts a fresh thread, so updates for several devices, or repeated events for
        // one device, can run at the same time. Additions pass 1 and removals pass 0.
        @Override
        public void onAdded(final String tpDeviceId) {
        	new Thread( new Runnable() { public void run()  { 
        		CacheDataBaseManager.getInstance(context).startUpdate(tpDeviceId, 1);
        	}}).start();
        }

        @Override
        public void onRemoved(final String tpDeviceId) {
        	new Thread( new Runnable() { public void run()  { 
        		CacheDataBaseManager.getInstance(context).startUpdate(tpDeviceId, 0);
        	}}).start();
        }
    };

    /**
     * ドライブの状態を受け取る
     *
     */
    private NameCallback addListener = new NameCallback() {
        // Handled like onAdded: it triggers an update with 1, again on its own new thread.
        @Override
        public void onSessionLost(final String tpDeviceId) {
        	new Thread( new Runnable() { public void run()  { 
        		CacheDataBaseManager.getInstance(context).startUpdate(tpDeviceId, 1);
        	}}).start();
        }
    };
}
