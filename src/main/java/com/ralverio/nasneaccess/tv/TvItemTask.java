/*
 * Deletes a list of recorded programs one after another and reports progress to an optional
 * Listener. start() spawns a thread that runs run(). Each item's program id is sent through
 * NcbWebApiAccessor to the server found by its channel id, while a dim wake lock is held for the
 * whole loop. After a failed deletion, the listener's answer decides whether to go on, retry or
 * stop. onFinished then reports whether the loop was stopped.
 */
package com.ralverio.nasneaccess.tv;

import com.ralverio.nasneaccess.common.ErrorCodeException;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.NcbWebApiAccessor;
import com.ralverio.nasneaccess.common.OperationTracker;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;

import java.util.ArrayList;
import java.util.List;

// 複数の番組の削除をループするThread
public class TvItemTask implements Runnable {

    private Thread thread = null;

    private List<TvItem> items = null;

    /**
     * Set only when the listener answers 2, and checked at the top of each iteration.
     */
    private boolean cancelled = false;

    public interface Listener {
        void onStart();
        void onItemDone(TvItem item);
        /**
         * Return 0 to skip the item, 1 to retry it or 2 to cancel the remaining items.
         */
        int onItemError(TvItem item, int errorCode);
        void onFinished(boolean cancelled);
    }

    private Listener listener = null;

    // コンストラクタ
    //
    public TvItemTask(TvItem item, Listener listener) {
        // Wraps the single item in a list so run() treats both constructors alike.
        this.items = new ArrayList<TvItem>();
        this.items.add(item);
        this.listener = listener;
    }

    public TvItemTask(List<TvItem> items, Listener listener) {
        // The caller's list is kept as given, not copied, so changes made to it during the run are
        // seen by the loop.
        this.items = items;
        this.listener = listener;
    }

    // public interface
    //
    public void start() {
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run() {
        // 開始したことを通知する。
        if (listener != null) {
            listener.onStart();
        }
        // DimWakeLockをセットする。
        OperationTracker.getInstance().acquireDimWakeLock();
        for (int i = 0; i < items.size(); i++) {
            if (cancelled) {
                break;
            }
            TvItem item = items.get(i);
            String path = item.getPath();
            String serverId = item.getChannelId();
            com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice remoteDevice =
                    RemoteDeviceCache.getInstance().getDeviceObject(serverId);
            NcbWebApiAccessor accessor =
                    new NcbWebApiAccessor(remoteDevice);
            boolean isSucceed = false;
            int errorCode = 0;
            try {
                isSucceed = accessor.deleteRecordedTitle(path);
            } catch (ErrorCodeException exception) {
                Logger.logException(exception);
                errorCode = exception.getErrorCode();
            }
            // A false return with no exception also counts as a failure and is reported with
            // errorCode 0. With no listener, a failed item is simply skipped.
            if (!isSucceed || (errorCode != 0)) {
                // 削除失敗時はリスナーの返り値に従い、続行・再試行・中止する。
                if (listener != null) {
                    switch (listener.onItemError(item, errorCode)) {
                    case 0:
                        break;
                    case 1:
                        // Decrementing offsets the loop's i++ so the same item is tried again;
                        // repeated answers of 1 retry it with no limit.
                        i--;
                        break;
                    case 2:
                        // The loop stops before the next item, then still releases the wake lock
                        // and calls onFinished(true).
                        cancelled = true;
                        break;
                    default:
                        // not reached
                        Logger.logVoid();
                        break;
                    }
                }
            } else {
                // 削除されたことを通知する。
                if (listener != null) {
                    listener.onItemDone(item);
                }
            }
        }
        OperationTracker.getInstance().releaseWakeLock();
        // 終了したことを通知する。
        if (listener != null) {
            listener.onFinished(cancelled);
        }
    }

}
