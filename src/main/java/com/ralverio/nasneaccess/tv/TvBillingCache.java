/*
 * Caches two billing flags, whether billing is supported and whether the product is purchased,
 * read from BillingServiceManager. Reads happen on a single background thread that first polls
 * until the service is connected or its bind has failed. isSupported and isPurchased return the
 * cached value and then queue another refresh. tryUpdate performs the same read synchronously, but
 * only on a live connection.
 */
package com.ralverio.nasneaccess.tv;

import android.os.SystemClock;

import com.ralverio.nasneaccess.common.BillingServiceManager;
import com.ralverio.nasneaccess.common.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TvBillingCache {

    private static TvBillingCache instance = null;

    /**
     * Written by the background updater or tryUpdate and read by callers on other threads.
     */
    private boolean supported = false;

    private boolean purchased = false;

    /**
     * A single thread runs queued updates one at a time in submission order, so two refreshes
     * never overlap.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private TvBillingCache() {
        // Starting a refresh here means the first getInstance() call kicks off the initial billing
        // check.
        refresh();
    }

    public static TvBillingCache getInstance() {
        if (instance == null) {
            instance = new TvBillingCache();
        }
        return instance;
    }

    public boolean isEnabled() {
        return BillingServiceManager.getInstance().isBindFailed() ? true
                : BillingServiceManager.getInstance().isConnected();
    }

    public boolean isSupported() {
        // Returns the value cached before this call and then queues a refresh, so a change shows
        // up only on a later call.
        boolean checked = supported;
        refresh();
        Logger.logWarning("NcbTvBillingCache",
                "isSupported = " + String.valueOf(checked));
        return checked;
    }

    public boolean isPurchased() {
        boolean checked = purchased;
        refresh();
        Logger.logWarning("NcbTvBillingCache",
                "isPurchased = " + String.valueOf(checked));
        return checked;
    }

    public void refresh() {
        executor.submit(new BillingUpdater());
    }

    /**
     * Runs on the caller's thread and returns true once both flags have been written. When it
     * returns false, the cached values are left as they were.
     */
    public boolean tryUpdate() {
        // 接続済みかつバインド失敗でない場合のみ更新する
        if (!BillingServiceManager.getInstance().isConnected()
                || BillingServiceManager.getInstance().isBindFailed()) {
            return false;
        }
        boolean newSupported =
                BillingServiceManager.getInstance().isBillingSupported();
        // When billing is unsupported, the purchase flag keeps its previous value instead of being
        // queried.
        boolean newPurchased = purchased;
        if (newSupported) {
            newPurchased =
                    BillingServiceManager.getInstance().isProductPurchased();
        }
        // 内部値の更新
        supported = newSupported;
        purchased = newPurchased;
        return true;
    }

    private class BillingUpdater implements Runnable {
        @Override
        public void run() {
            // Polls every 100 ms with no time limit. Unlike tryUpdate, it goes on to read the
            // flags after a failed bind too.
            while (true) {
                if (BillingServiceManager.getInstance().isConnected()
                        || BillingServiceManager.getInstance().isBindFailed()) {
                    break;
                }
                // 接続完了またはバインド失敗まで待つ
                SystemClock.sleep(100);
            }
            boolean newSupported =
                    BillingServiceManager.getInstance().isBillingSupported();
            boolean newPurchased = purchased;
            if (newSupported) {
                newPurchased =
                        BillingServiceManager.getInstance().isProductPurchased();
            }
            // 内部値の更新
            supported = newSupported;
            purchased = newPurchased;
            Logger.logWarning("NcbTvBillingCache",
                    "updated isSupported = " + String.valueOf(supported));
            Logger.logWarning("NcbTvBillingCache",
                    "updated isPurchased = " + String.valueOf(purchased));
        }
    }

}
