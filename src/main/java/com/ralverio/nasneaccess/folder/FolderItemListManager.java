/*
 * Runs folder browsing and file search in the background, over remote devices from
 * RemoteDeviceCache, the handset's own storage and the MediaRepository index. Each kind of work
 * has a string key (a device key, the local key, the device-list key or the search key) and gets
 * its own TaskState, holding a single-thread executor and cancel/running flags. Every public
 * request first calls cancelAllTasks and then submits one runnable to its key's executor. The
 * runnable checks cancelRequested at set points, swaps its result into folderItems or searchItems,
 * and reports it through FolderListener on that executor's thread.
 */
package com.ralverio.nasneaccess.folder;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ContentComparator;
import com.ralverio.nasneaccess.common.EntryModels.NamedEntry;
import com.ralverio.nasneaccess.common.FileOrderComparator;
import com.ralverio.nasneaccess.common.FileSystemUtil;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.MimeTypes;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.content.ContentQuery;
import com.ralverio.nasneaccess.content.ContentQuery.Condition;
import com.ralverio.nasneaccess.content.FileRecord;
import com.ralverio.nasneaccess.content.MediaRepository;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.NasneDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDirectory;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FolderItemListManager
{
    /**
     * Callbacks are invoked from the executor threads, never from the caller's thread.
     * InitialRunnable fires the path events, GetFilesRunnable the file-list events,
     * UpdateDeviceListRunnable onDeviceListLoaded and SearchRunnable the two search events.
     */
    public interface FolderListener extends EventListener
    {
        /**
         * Receives the value of the first, aggregate search query, sent before the paged fetch
         * begins; it is skipped if a cancel arrived while that query ran.
         */
        void onSearchCount(int a_count);

        void onSearchFinished(List<NamedEntry> a_fileList);

        /**
         * a_updateMode is passed through unchanged from updateDeviceList.
         */
        void onDeviceListLoaded(List<FolderItem> a_items, int a_updateMode);

        void onFileListLoaded(FolderItem a_item, List<FolderItem> a_files);

        /**
         * a_error is 1 for TelepathyException2, 2 for FileNotFoundException, 3 for
         * IllegalStateException and 4 for SecurityException, as set in GetFilesRunnable.
         */
        void onFileListError(FolderItem a_item, int a_error);

        /**
         * a_items runs from the first path segment's item to the item for the full path, one entry
         * per resolved prefix.
         */
        void onPathLoaded(List<FolderItem> a_items);

        void onPathCancelled();

        /**
         * Fired when a path prefix has no matching child, when the device is not in the cache, or
         * when the path has too few segments to resolve.
         */
        void onPathError();
    }

    private Context context; // コンテキスト
    /**
     * One entry per task key, created on the first request for that key and kept until shutdown.
     * Every read or write of the map is done under its own lock.
     */
    private Map<String, TaskState> taskStates = new HashMap<>(); // タスク実行状態

    /**
     * Shared key for all local-storage listings (item kinds 4 and 5), so those listings queue on
     * one executor.
     */
    private final String localDeviceKey = "LocalDevice"; // 端末キー
    private final String deviceListKey = "DeviceList"; // デバイスリストキー
    private final String searchFileListKey = "SearchFileList"; // 条件に合致するファイルリストキー

    /**
     * Read by the runnables without locking; it may be null, and every callback site checks for
     * that.
     */
    private FolderListener listener; // イベントリスナ
    /**
     * Replaced wholesale by each finished listing, so a list reference already handed to a
     * listener keeps its old contents. reloadFolderItems is the one caller that clears it in
     * place.
     */
    private List<FolderItem> folderItems = new ArrayList<>(); // フォルダアイテム
    private List<NamedEntry> searchItems = new ArrayList<>(); // 条件に合致するファイルアイテム
    /**
     * The code treats 0 as both remote devices and the handset model item, 1 as remote devices
     * only, and 2 as the model item only. See addRemoteDevices, addDeviceNames and addModelItem.
     */
    private int filterMode; // フィルタリングモード

    /**
     * コンストラクタ
     *
     * @param a_context コンテクスト
     * @param a_filterMode フィルタリングモード
     */
    public FolderItemListManager(Context a_context, int a_filterMode) {
        context = a_context;
        filterMode = a_filterMode;
    }

    /**
     * タスク状態クラス
     */
    private class TaskState {
        /**
         * Single-threaded, so tasks and queued reset steps for one key run strictly in submission
         * order.
         */
        public ExecutorService executor = Executors.newSingleThreadExecutor();
        /**
         * Future of the most recent submission for this key; older futures are dropped when a new
         * one is stored.
         */
        public Future<?> future = null;
        /**
         * Set by cancelAllTasks and polled by the runnables at checkpoints, because interrupting
         * the thread alone does not stop the blocking calls they make.
         */
        public boolean cancelRequested = false;
        /**
         * True only while a runnable's run body is active. A task still waiting in the queue
         * leaves it false, so isBusy does not count queued work.
         */
        public boolean running = false;
    }

    /**
     * shutdown
     */
    public void shutdown() {
        // タスク停止
        cancelAllTasks();

        // 実行主体停止
        synchronized (taskStates) {
            for (String key : taskStates.keySet()) {
                // shutdown lets already queued work, including pending reset steps, finish, but
                // accepts nothing new.
                taskStates.get(key).executor.shutdown();
            }
            // After clearing, the next request builds a fresh TaskState with a new executor for
            // its key.
            taskStates.clear();
        }

        // ファイルアイテムリスト消去
        synchronized (folderItems) {
            folderItems.clear();
        }
        // 検索アイテムリスト消去
        synchronized (searchItems) {
            searchItems.clear();
        }
    }

    /**
     * デバイスリストを更新
     */
    public void updateDeviceList(int a_updateMode) {
        // Cancelling before submitting matters: cancelAllTasks queues its flag-reset step ahead of
        // the new task, so the new task starts with cancelRequested false.
        cancelAllTasks();
        synchronized (taskStates) {
            TaskState state = taskStates.get(deviceListKey);
            if (state == null) {
                state = new TaskState();
                taskStates.put(deviceListKey, state);
            }
            // Rebuilds the list on the worker thread and delivers it through onDeviceListLoaded.
            // Nothing is delivered when filterMode is 2.
            state.future = state.executor.submit(new UpdateDeviceListRunnable(a_updateMode));
        }
    }

    /**
     * ノード指定
     * ファイルリストを検索
     *
     * @param a_item アイテム
     */
    public void requestFileList(FolderItem a_item) {
        String key;
        // Kinds 0 to 3 list through the item's remote source, so they use its device key. Kinds 4
        // and 5 are local storage. For any other kind the method returns without cancelling
        // anything and without firing a callback.
        switch (a_item.getKind()) {
            case 0:
            case 1:
            case 2:
            case 3:
                key = a_item.getSource().getDeviceKey();
                break;
            case 4:
            case 5:
                key = localDeviceKey;
                break;
            default:
                Logger.logVoid();
                return;
        }
        // タスク停止
        cancelAllTasks();
        // アイテム消去
        synchronized (folderItems) {
            // Clearing happens before the worker starts, so until the result arrives folderItems
            // is an empty list, not the previous folder.
            folderItems = new ArrayList<>();
        }

        // ファイルリスト取得実行主体
        synchronized (taskStates) {
            TaskState state = taskStates.get(key);
            if (state == null) {
                state = new TaskState();
                taskStates.put(key, state);
            }
            // The result or error comes back via onFileListLoaded or onFileListError.
            state.future = state.executor.submit(new GetFilesRunnable(a_item, key));
        }
    }

    /**
     * ユーザークエリ受領
     *
     * @param a_rootItem 起点アイテム（nullで制限なし）
     * @param a_keyWords 検索文字列
     */
    public void startSearch(FolderItem a_rootItem, String a_keyWords) {
        // a_keyWords must be non-null, because SearchRunnable calls isEmpty on it. An empty string
        // drops the file-name condition, so the search then matches every file under the root, or
        // every indexed file when a_rootItem is null.
        cancelAllTasks();

        // 検索結果リスト消去
        synchronized (searchItems) {
            // Search results are replaced the same way as folderItems: a fresh list here, swapped
            // again when the search finishes.
            searchItems = new ArrayList<>();
        }

        // 検索実行主体
        synchronized (taskStates) {
            TaskState state = taskStates.get(searchFileListKey);
            if (state == null) {
                state = new TaskState();
                taskStates.put(searchFileListKey, state);
            }
            // Queued on the search key's executor, so a new search never runs at the same time as
            // a previous one.
            state.future = state.executor.submit(new SearchRunnable(a_rootItem, a_keyWords));
        }
    }

    /**
     * リスナ登録
     *
     * @param a_listener イベントリスナ
     */
    public void setListener(FolderListener a_listener) {
        // Set this before starting any request. Runnables read the field when they reach a
        // callback, so a listener swapped mid-task receives that task's remaining events.
        listener = a_listener;
    }

    /**
     * パス指定
     *
     * @param a_deviceKey　デバイスキー
     * @param a_path　パス
     */
    public void openPath(String a_deviceKey, String a_path) {
        // a_path is expected to start with '/' and have at least two segments, for example
        // "/disk0/video". The walk resolves each prefix against the listing of the previous one.
        cancelAllTasks();
        // アイテム消去
        synchronized (folderItems) {
            folderItems = new ArrayList<>();
        }

        // パス展開実行主体
        synchronized (taskStates) {
            // Path walks share the executor of the device they browse, so they queue behind that
            // device's file listings.
            TaskState state = taskStates.get(a_deviceKey);
            if (state == null) {
                state = new TaskState();
                taskStates.put(a_deviceKey, state);
            }
            state.future = state.executor.submit(new InitialRunnable(a_deviceKey, a_path));
        }
    }

    /**
     * 検索ファイルアイテムリスト取得
     *
     * @return 検索ファイルアイテムリスト
     */
    public List<NamedEntry> getSearchItems() {
        // Returns the current list reference. A finished search swaps in a new list instead of
        // changing this one.
        return searchItems;
    }

    /**
     * フォルダリスト再読み込み
     *
     * @return フォルダアイテムリスト
     */
    public List<FolderItem> reloadFolderItems() {
        // Unlike the other requests, this runs synchronously on the caller's thread and only uses
        // cached names, with no device objects or listings.
        cancelAllTasks();
        synchronized (folderItems) {
            folderItems.clear();
            // Adds name-only items (kind 6) for every cached device id, regardless of whether a
            // device object can be resolved.
            addDeviceNames(folderItems);
            addModelItem(folderItems);
        }
        // Returns the live field, so a later background listing replaces it without changing what
        // this caller holds.
        return folderItems;
    }

    /**
     * 全タスクキャンセル
     */
    public void cancelAllTasks() {
        synchronized (taskStates) {
            for (String key:taskStates.keySet()) {
                TaskState state = taskStates.get(key);
                // Keys whose tasks already completed are left alone; cancel on a finished future
                // has no effect.
                if (state.future != null) {
                    // まだ完了していなければ
                    // キャンセルを記録
                    if (!state.future.isDone()) {
                        // Every exit path of the runnables sets this back to false. A task
                        // cancelled before it starts never runs, so a queued step also clears it
                        // before the next task on the same key.
                        state.cancelRequested = true;
                        final TaskState cancelledState = state;
                        state.executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                cancelledState.cancelRequested = false;
                            }
                        });
                    }
                    // キャンセル要求
                    state.future.cancel(true);
                }
            }
        }
    }

    /**
     * 処理中判定
     *
     * @return 処理中ならtrue
     */
    public boolean isBusy() {
        synchronized (taskStates) {
            for (String key:taskStates.keySet()) {
                // Scans every key; one running task is enough to report busy.
                if (taskStates.get(key).running) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * パスわたり
     */
    private class InitialRunnable implements Runnable {
        /**
         * Holds the resolved items in order. findChildItem lists the children of the last entry,
         * so each lookup depends on the one before.
         */
        private List<FolderItem> pathItems = new ArrayList<>();
        private String deviceKey;
        private String path;

        /**
         * コンストラクタ
         *
         * @param a_deviceKey　デバイスキー
         * @param a_path　パス
         */
        public InitialRunnable(String a_deviceKey, String a_path) {
            deviceKey = a_deviceKey;
            path = a_path;
        }

        @Override
        public void run() {
            Logger.logWarning("NcbFolderItemListManager", "InitialRunnable start");
            TaskState state;
            synchronized (taskStates) {
                state = taskStates.get(deviceKey);
            }
            // Reads the state under the map lock but updates the flags without it, as all the
            // runnables do.
            state.running = true;
            // デバイスを検索
            RemoteDevice nasneDevice = RemoteDeviceCache.getInstance()
                    .getDeviceObject(deviceKey);
            // A null device stops the walk at once with onPathError.
            if (nasneDevice != null) {
                // パス解析
                int previous = 1;
                // Searching from index 1 skips the leading '/'. For "/disk0/a/b" the loop checks
                // "/disk0" and "/disk0/a", and the full path is matched after the loop.
                int next = path.indexOf('/', previous);
                FolderItem lastItem = null;
                while (next != -1) {
                    // 次のセグメントまでのパスをフォルダリストから検索
                    String search = path.substring(0, next);
                    // Only the first prefix can equal these names. For them the device's own item
                    // becomes the root, which is the only place the device is cast to NasneDevice.
                    if (search.equals("/disk0") ||
                            search.equals("/disk1")) {
                        lastItem = new FolderItem((NasneDevice) nasneDevice);
                    }
                    else {
                        // Matches the prefix against the remote paths of the last resolved item's
                        // children. Any listing failure yields null, which sends the walk to
                        // onPathError.
                        lastItem = findChildItem(search);
                    }
                    if (lastItem != null) {
                        // 見つかればそのアイテムをパス群に登録
                        if (state.cancelRequested) {
                            // Cancellation is checked only after a successful lookup. A lookup
                            // that fails reports onPathError even if a cancel was pending.
                            if (listener != null) {
                                listener.onPathCancelled();
                            }
                            state.cancelRequested = false;
                            state.running = false;
                            Logger.logWarning("NcbFolderItemListManager", "InitialRunnable abort");
                            return;
                        }
                        pathItems.add(lastItem);
                        // The next '/' is searched after the current one. With "/disk0/a/b",
                        // previous becomes 7 and next becomes 8, giving the prefix "/disk0/a".
                        previous = next + 1;
                        next = path.indexOf('/', previous);
                    }
                    else {
                        // 見つからない場合はエラー
                        if (listener != null) {
                            listener.onPathError();
                        }
                        state.cancelRequested = false;
                        state.running = false;
                        Logger.logWarning("NcbFolderItemListManager", "InitialRunnable error finish item == null");
                        return;
                    }
                }
                // パス全体をフォルダリストから検索
                lastItem = findChildItem(path);
                // When the loop never ran, as with "/disk0", pathItems is empty, this lookup
                // returns null, and the caller gets onPathError.
                if (lastItem != null) {
                    // 見つかればそのアイテムをパス群に登録
                    if (state.cancelRequested) {
                        if (listener != null) {
                            listener.onPathCancelled();
                        }
                        state.cancelRequested = false;
                        state.running = false;
                        Logger.logWarning("NcbFolderItemListManager", "InitialRunnable last abort");
                        return;
                    }
                    pathItems.add(lastItem);
                    // パスロード完了イベント
                    if (listener != null) {
                        // The list passed here belongs to this runnable instance and is not shared
                        // with folderItems.
                        listener.onPathLoaded(pathItems);
                    }
                    state.cancelRequested = false;
                    state.running = false;
                    Logger.logWarning("NcbFolderItemListManager", "InitialRunnable finish");
                    return;
                }
                else {
                    // 見つからない場合はエラー
                    if (listener != null) {
                        listener.onPathError();
                    }
                    state.cancelRequested = false;
                    state.running = false;
                    Logger.logWarning("NcbFolderItemListManager", "InitialRunnable error finish last item == null");
                    return;
                }
            }
            else {
                if (listener != null) {
                    listener.onPathError();
                }
                state.cancelRequested = false;
                state.running = false;
                Logger.logWarning("NcbFolderItemListManager", "InitialRunnable error finish remoteDevice == null");
                return;
            }
        }

        private FolderItem findChildItem(String a_search) {
            // With no parent resolved yet there is nothing to list, so the result is null.
            if (!pathItems.isEmpty()) {
                try {
                    // 子要素を取得
                    List<FolderItem> list = listChildren(
                            context, pathItems.get(pathItems.size() - 1));
                    // The first child whose remote path equals the search string wins; local items
                    // and items without a remote path are skipped.
                    for (Iterator<FolderItem> iterator = list.iterator();
                         iterator.hasNext(); ) {
                        FolderItem item = iterator.next();
                        // パスを比較
                        if (item.getRemoteItem() != null &&
                                item.getRemoteItem().getPath() != null &&
                                item.getRemoteItem().getPath().equals(a_search)) {
                            return item;
                        }
                    }
                    // Reached when the listing succeeded but nothing matched, which the caller
                    // treats the same as a failed listing.
                    return null;
                } catch (TelepathyException2 e) {
                    // The three caught exceptions are only logged. SecurityException from a local
                    // listing is not caught here and leaves run.
                    Logger.logException(e);
                } catch (FileNotFoundException e) {
                    Logger.logException(e);
                } catch (IllegalStateException e) {
                    Logger.logException(e);
                }
            }
            return null;
        }
    }

    /**
     * ファイルリスト取得
     */
    private class GetFilesRunnable implements Runnable {
        /**
         * May be null. In that case run skips the listing and reports an empty list as a success.
         */
        private FolderItem folderItem;
        private String taskKey;

        /**
         * コンストラクタ
         *
         * @param a_folderItem フォルダアイテム
         * @param a_taskKey タスクキー
         */
        public GetFilesRunnable(FolderItem a_folderItem, String a_taskKey) {
            folderItem = a_folderItem;
            taskKey = a_taskKey;
        }

        @Override
        public void run() {
            // Starts at 1 so that a TelepathyException2, which leaves it unchanged, is reported as
            // error 1. It becomes 0 only when listChildren returns normally.
            int errorCode = 1;
            Logger.logWarning("NcbFolderItemListManager", "GetFilesRunnable start");
            TaskState state;
            synchronized (taskStates) {
                state = taskStates.get(taskKey);
            }
            // Set after looking up the state so isBusy turns true only once the task actually
            // runs.
            state.running = true;
            List<FolderItem> files = null;
            if (folderItem != null) {
                try {
                    files = listChildren(context, folderItem);
                    errorCode = 0;
                } catch (TelepathyException2 e) {
                    // エラーコードは1のまま
                } catch (FileNotFoundException e) {
                    // エラーコード設定
                    errorCode = 2;
                } catch (IllegalStateException e) {
                    // エラーコード設定
                    errorCode = 3;
                } catch (SecurityException e) {
                    // エラーコード設定
                    errorCode = 4;
                }
                // Only reached when folderItem is non-null. A null item leaves errorCode at 1, but
                // its listing skips this check and is treated as an empty success.
                if (errorCode != 0) {
                    Logger.logWarning("NcbFolderItemListManager", "GetFilesRunnable error");
                    // A cancelled task returns without firing onFileListError, so callers never
                    // see an error from a request they replaced.
                    if (state.cancelRequested) {
                        state.running = false;
                        state.cancelRequested = false;
                        Logger.logWarning("NcbFolderItemListManager", "GetFilesRunnable abort");
                        return;
                    }
                    if (listener != null) {
                        listener.onFileListError(folderItem, errorCode);
                    }
                    state.running = false;
                    state.cancelRequested = false;
                    Logger.logWarning("NcbFolderItemListManager", "GetFilesRunnable error finish");
                    return;
                }
            }

            // カレントディレクトリ、親ディレクトリを表すのを削除
            List<FolderItem> folderFiles = new ArrayList<>();
            // files is null only when folderItem was null. Otherwise listChildren returns at least
            // a placeholder.
            if (files != null) {
                for (FolderItem item : files) {
                    String name = item.getName();
                    // Drops the directory entries "." and ".." by name, whatever kind of listing
                    // produced them.
                    if (!".."
                            .equals(name) && !"."
                            .equals(name)) {
                        folderFiles.add(item);
                    }
                }
            }
            // This check comes after the possibly slow listing and before publishing, so a
            // superseded result never reaches folderItems or the listener.
            if (state.cancelRequested) {
                state.running = false;
                state.cancelRequested = false;
                Logger.logWarning("NcbFolderItemListManager", "GetFilesRunnable abort");
                return;
            }
            // アイテムリスト更新
            synchronized (folderItems) {
                // Replaces the reference, as described at the field, and the new list is what the
                // listener receives.
                folderItems = folderFiles;
            }

            // 変更お知らせ
            if (listener != null) {
                listener.onFileListLoaded(folderItem, folderItems);
            }

            state.cancelRequested = false;
            state.running = false;
            Logger.logWarning("NcbFolderItemListManager", "GetFilesRunnable finish");
        }
    }

    /**
     * デバイスリスト更新
     */
    private class UpdateDeviceListRunnable implements Runnable {
        /**
         * Kept only to pass it through to onDeviceListLoaded.
         */
        private int updateMode = 0; // アップデートモード

        /**
         * コンストラクタ
         *
         * @param a_updateMode アップデートモード
         */
        public UpdateDeviceListRunnable(int a_updateMode) {
            updateMode = a_updateMode;
        }

        @Override
        public void run() {
            Logger.logWarning("NcbFolderItemListManager", "UpdateDeviceListRunnable start");
            TaskState state;
            synchronized (taskStates) {
                state = taskStates.get(deviceListKey);
            }
            state.running = true;

            // 端末のみ有効の場合は動作しない
            if (filterMode == 2) {
                // In mode 2 the flags are reset and the task ends without any callback, so the
                // list built by reloadFolderItems stays as it is.
                state.running = false;
                state.cancelRequested = false;
                return;
            }

            // デバイスリストの取得
            List<FolderItem> deviceItems = new ArrayList<>();
            // Unlike reloadFolderItems, this resolves each device object, falling back to a
            // name-only item when the cache has none.
            addRemoteDevices(deviceItems);
            // Appended last, so in mode 0 the handset item follows every remote device.
            addModelItem(deviceItems);
            // Checked after the device lookups and before publishing, so a cancelled refresh
            // leaves folderItems unchanged.
            if (state.cancelRequested) {
                state.running = false;
                state.cancelRequested = false;
                Logger.logWarning("NcbFolderItemListManager", "UpdateDeviceListRunnable abort");
                return;
            }
            // アイテムリスト更新
            synchronized (folderItems) {
                folderItems = deviceItems;
            }

            // 変更お知らせ
            if (listener != null) {
                listener.onDeviceListLoaded(folderItems, updateMode);
            }

            state.running = false;
            state.cancelRequested = false;
            Logger.logWarning("NcbFolderItemListManager", "UpdateDeviceListRunnable finish");
        }
    }

    /**
     * 条件に合致したファイルのユーザーへの通知
     */
    private class SearchRunnable implements Runnable {
        /**
         * When null, neither query gets a device or path condition, so the whole index is
         * searched.
         */
        private FolderItem rootItem;
        private String keyword;

        /**
         * コンストラクタ
         *
         * @param a_rootItem 起点アイテム（nullで制限なし）
         * @param a_keyWords 検索文字列
         */
        public SearchRunnable(FolderItem a_rootItem, String a_keyWords) {
            // Only logs whether a non-empty keyword was given; it does not reject null or empty
            // input.
            Logger.logFlag(a_keyWords != null && !a_keyWords.isEmpty());
            rootItem = a_rootItem;
            keyword = a_keyWords;
        }

        @Override
        public void run() {
            Logger.logWarning("NcbFolderItemListManager", "CreateSearchItemsRunnable start");

            TaskState state;
            synchronized (taskStates) {
                state = taskStates.get(searchFileListKey);
            }
            state.running = true;

            // Collects every page before publishing, so the listener sees all results at once or
            // none.
            List<NamedEntry> tempSearchFileList = new ArrayList<>();
            ArrayList<FileRecord> tempList = new ArrayList<>();

            // 該当ファイルの数を取得
            // クエリ作成
            ContentQuery query = new ContentQuery();
            // The first long value of this aggregate query becomes the count reported through
            // onSearchCount. It is cast to int, so a value above Integer.MAX_VALUE would wrap.
            query.setAggregateType(1);
            query.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
            // Limits the search to the root item's device, using the same device key that
            // requestFileList uses for kinds 0 to 3.
            if (rootItem != null) {
                query.addStringCondition(ContentQuery.COLUMN_TP_DEVICE_ID,
                        rootItem.getSource().getDeviceKey(), false);
                if (rootItem.getRemoteItem() != null) {
                    // By the inline comments, the pair matches the root path itself or anything
                    // that starts with the root path plus a separator. With root "/a" that keeps
                    // "/a/x" and excludes "/ab".
                    query.addOrConditions(new Condition[]{
                            // 一致
                            new Condition(3,
                                    rootItem.getRemoteItem().getPath(), false),
                            // 始まる
                            new Condition(3,
                                    rootItem.getRemoteItem().getPath() + File.separator, true),
                    });
                }
            }
            // Throws NullPointerException when the keyword is null, because this is the first call
            // on it.
            if (!keyword.isEmpty()) {
                query.addStringCondition(ContentQuery.COLUMN_FILE_NAME, keyword, true);
            }
            // クエリ発行
            int num = (int) MediaRepository.getInstance().queryFirstLong(query);
            // Checked once after the count query, and then again before each page.
            if (state.cancelRequested) {
                state.running = false;
                state.cancelRequested = false;
                Logger.logWarning("NcbFolderItemListManager", "CreateSearchItemsRunnable abort before num of content");
                return;
            }

            // 該当ファイルアイテムの数イベント通知
            if (listener != null) {
                listener.onSearchCount(num);
            }

            // Counts rows fetched so far; it doubles as the start position of the next page.
            int offset = 0;
            FileRecord fileRecord;

            // クエリ作成
            ContentQuery query2 = new ContentQuery();
            // These four columns are exactly the ones read back into each NamedEntry below.
            query2.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
            query2.addColumn(ContentQuery.COLUMN_TP_DEVICE_ID);
            query2.addColumn(ContentQuery.COLUMN_MIME_TYPE);
            query2.addColumn(ContentQuery.COLUMN_EXTENSION);
            if (rootItem != null) {
                query2.addStringCondition(ContentQuery.COLUMN_TP_DEVICE_ID,
                        rootItem.getSource().getDeviceKey(), false);
                if (rootItem.getRemoteItem() != null) {
                    query2.addOrConditions(new Condition[]{
                            // 一致
                            new Condition(3,
                                    rootItem.getRemoteItem().getPath(), false),
                            // 始まる
                            new Condition(3,
                                    rootItem.getRemoteItem().getPath() + File.separator, true),
                    });
                }
            }
            if (!keyword.isEmpty()) {
                query2.addStringCondition(ContentQuery.COLUMN_FILE_NAME, keyword, true);
            }
            // Sorting by file name gives the offsets a stable order, so consecutive pages neither
            // overlap nor skip rows while the data stays unchanged.
            query2.addOrder(ContentQuery.COLUMN_FILE_NAME, true, false);

            // Ends only on an empty page or a cancel. If fillList returned 100, 100, 37 and then 0
            // rows, offsets would be 0, 100, 200 and 237, and 237 entries would be collected.
            while (true) {
                if (state.cancelRequested) {
                    state.running = false;
                    state.cancelRequested = false;
                    Logger.logWarning("NcbFolderItemListManager", "CreateSearchItemsRunnable abort");
                    return;
                }

                // The buffer is reused, so it must be emptied before fillList adds the next page.
                tempList.clear();

                // オフセット（最小要素位置）は、毎回更新する
                query2.setOffset(offset);
                // クエリ発行
                MediaRepository.getInstance().fillList(tempList, query2);

                // An empty page is the only end condition; the count from the first query is not
                // used to stop the loop.
                if (!tempList.isEmpty()) {
                    for (int i = 0; i < tempList.size(); i++) {
                        fileRecord = tempList.get(i);
                        tempSearchFileList.add(
                                new NamedEntry(fileRecord.getRecordId(),
                                        fileRecord.getDeviceId(),
                                        MimeTypes.getMediaType(fileRecord.getMimeType()),
                                        fileRecord.getExtension()));
                    }
                    // Moving the offset by the rows actually returned keeps the paging right
                    // whatever batch size fillList uses.
                    offset += tempList.size();

                } else {
                    break;
                }
            }

            // 内部保持リストを更新
            synchronized (searchItems) {
                // Published only after every page has been read.
                searchItems = tempSearchFileList;
            }
            // 変更お知らせ
            if (listener != null) {
                // The listener gets the same list that getSearchItems will return from now on.
                listener.onSearchFinished(searchItems);
            }
            state.running = false;
            state.cancelRequested = false;
            Logger.logWarning("NcbFolderItemListManager", "CreateSearchItemsRunnable finish");
        }
    }

    /**
     * モデルアイテム作成
     */
    private FolderItem createModelItem() {
        // Item for the handset itself, labelled with the device model name. 4 matches the
        // local-root case in requestFileList and listChildren.
        return new FolderItem(4, Build.MODEL);
    }

    /**
     * 子要素リスト取得
     *
     * @param a_context コンテキスト
     * @param a_item 親アイテム
     * @return 子要素アイテムリスト
     * @throws TelepathyException2
     * @throws FileNotFoundException
     */
    private List<FolderItem> listChildren(Context a_context, FolderItem a_item)
            throws TelepathyException2, FileNotFoundException {
        // Every return path yields at least one item, because an empty result is replaced by a
        // placeholder at the end.
        List<FolderItem> files = new ArrayList<>();
        // Children sit one level deeper than their parent, and the parent's getSize value holds
        // that level. A parent at 1 yields children at 2, as do placeholders.
        int depth = a_item.getSize() + 1;
        // A non-directory item is not listed and returns only a placeholder.
        if (a_item.isDirectory()) {
            // ディレクトリのとき内包されるファイルをリスティング
            switch (a_item.getKind()) {
                // Device root: yields up to two storage items. A device missing from the cache
                // produces no exception here, only a placeholder.
                case 0:
                    {
                        RemoteDevice device = RemoteDeviceCache.getInstance().getDeviceObject(
                                a_item.getSource().getDeviceKey());
                        NasneDevice nasneDevice = (NasneDevice) device;
                        if (nasneDevice != null) {
                            // 内蔵ディスク
                            FolderItem internal = createRemoteItem(
                                    nasneDevice, NasneDevice.StorageLocation.INTERNAL, depth);
                            // createRemoteItem always builds a new item, so this check never
                            // filters anything out.
                            if (internal != null) {
                                files.add(internal);
                            }

                            // 外付けディスク
                            RemoteDevice.DeviceSession deviceInfo = RemoteDeviceCache.getInstance()
                                    .getDeviceInfo(nasneDevice.getDeviceKey(), true);
                            // The external storage item is only offered when the device session
                            // reports ready.
                            if (deviceInfo != null && deviceInfo.isReady()) {
                                FolderItem external = createRemoteItem(
                                        nasneDevice, NasneDevice.StorageLocation.EXTERNAL, depth);
                                if (external != null) {
                                    files.add(external);
                                }
                            }
                        }
                    }
                    break;
                // Kinds 1 to 3 are remote folders, listed by looking up the item's remote path on
                // its device.
                case 1:
                case 2:
                case 3:
                {
                    RemoteDevice remoteDevice = RemoteDeviceCache.getInstance()
                            .getDeviceObject(a_item.getSource().getDeviceKey());
                    NasneDevice nasneDevice = (NasneDevice)remoteDevice;
                    if (nasneDevice != null) {
                        // The entry is cast to RemoteDirectory, so the path must name a directory
                        // on the device.
                        RemoteDirectory remoteDirectory = (RemoteDirectory) nasneDevice.getEntry(a_item.getRemoteItem().getPath() );
                        if (remoteDirectory != null) {
                            List<RemoteFile> remoteFileList = remoteDirectory.listFiles();
                            if (remoteFileList != null) {
                                // Sorted with ContentComparator before wrapping, so the listener
                                // receives entries in that order.
                                Collections.sort(remoteFileList, new ContentComparator());
                                for (RemoteFile item:remoteFileList) {
                                    files.add(new FolderItem(nasneDevice, item, depth));
                                }
                            }
                        }
                        else {
                            // Raised as IllegalStateException, which GetFilesRunnable reports as
                            // error 3 and findChildItem turns into a failed lookup.
                            throw new IllegalStateException("Do not get remote file.");
                        }
                    }
                    else {
                        throw new IllegalStateException("Do not get remote device.");
                    }
                }
                    break;
                // Handset root: builds fixed entries for the storage areas and the public media
                // folders.
                case 4:
                    {
                        // 端末のメディア領域が利用可能か否かを調べる
                        String state = Environment.getExternalStorageState();
                        // If shared storage is neither mounted nor mounted read-only, no entry is
                        // added and the result is just the placeholder.
                        if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED) ||
                                state.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                            // 外部ストレージ
                            String externalStoragePath = FileSystemUtil.findExternalStoragePath(a_context);
                            FolderItem builtInDisk = createLocalItem(
                                    Environment.getExternalStorageDirectory(),
                                    a_context.getString(R.string.internal_storage),
                                    externalStoragePath,
                                    depth);
                            // createLocalItem returns null for a directory that does not exist, so
                            // missing folders are left out.
                            if (builtInDisk != null) {
                                files.add(builtInDisk);
                            }
                            // A second storage entry appears only when FileSystemUtil finds a
                            // separate external path.
                            if (externalStoragePath != null) {
                                FolderItem externalDisk = createLocalItem(
                                        new File(externalStoragePath),
                                        a_context.getString(R.string.external_storage),
                                        externalStoragePath,
                                        depth);
                                if (externalDisk != null) {
                                    files.add(externalDisk);
                                }
                            }
                            // Every public folder receives the same storage path, which may be
                            // null when no separate external storage exists.
                            FolderItem camera = createLocalItem(
                                    Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_DCIM),
                                    a_context.getString(R.string.image_capture),
                                    externalStoragePath,
                                    depth);
                            if (camera != null) {
                                files.add(camera);
                            }
                            FolderItem pictures = createLocalItem(
                                    Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_PICTURES),
                                    a_context.getString(R.string.images),
                                    externalStoragePath,
                                    depth);
                            if (pictures != null) {
                                files.add(pictures);
                            }
                            FolderItem movies = createLocalItem(
                                    Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_MOVIES),
                                    a_context.getString(R.string.movies),
                                    externalStoragePath,
                                    depth);
                            if (movies != null) {
                                files.add(movies);
                            }
                            FolderItem music = createLocalItem(
                                    Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_MUSIC),
                                    a_context.getString(R.string.music),
                                    externalStoragePath,
                                    depth);
                            if (music != null) {
                                files.add(music);
                            }
                            FolderItem download = createLocalItem(
                                    Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_DOWNLOADS),
                                    a_context.getString(R.string.downloads),
                                    externalStoragePath,
                                    depth);
                            if (download != null) {
                                files.add(download);
                            }
                        }
                    }
                    break;
                // Local folder: lists its real files.
                case 5:
                    // An item with no File behind it yields only the placeholder.
                    if (a_item.getLocalFile() != null) {
                        // Since API 23 the write permission must have been granted. Otherwise
                        // SecurityException surfaces in GetFilesRunnable as error 4.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && context.checkSelfPermission(Manifest.permission
                                .WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            // 権限がない場合
                            throw new SecurityException();
                        }
                        // listFiles returns null when the path is not a readable directory, which
                        // then leaves only the placeholder.
                        File[] myFiles = a_item.getLocalFile().listFiles();
                        if (myFiles != null) {
                            // Sorted with FileOrderComparator so local listings come back in a
                            // fixed order.
                            Arrays.sort(myFiles, new FileOrderComparator());
                            for (File myFile: myFiles) {
                                files.add(new FolderItem(myFile, depth));
                            }
                        }
                    }
                    break;
            }
        }
        // Also covers kinds with no case here, such as the name-only items, which therefore always
        // list as a single placeholder.
        if (files.isEmpty()) {
            files.add(createPlaceholderItem(depth));
        }
        return files;
    }

    /**
     * プレースホルダアイテム作成
     *
     * @param a_depth 深度
     * @return プレースホルダ
     */
    private FolderItem createPlaceholderItem(int a_depth) {
        // Built with kind 7 at the given depth, to fill an otherwise empty listing.
        return new FolderItem(7, a_depth);
    }

    /**
     * 端末フォルダアイテム作成
     *
     * @param a_localFile ファイル
     * @param a_name 　フォルダ名
     * @param a_storagePath パス
     * @param a_size 深度
     * @return 端末フォルダアイテム
     */
    private FolderItem createLocalItem(File a_localFile, String a_name, String a_storagePath, int a_size) {
        // A missing directory yields null, so listChildren can skip it.
        if (!a_localFile.exists()) {
            return null;
        }
        return new FolderItem(a_localFile, a_name, a_storagePath, a_size);
    }

    /**
     * リモートデバイスアイテム作成
     *
     * @param a_nasneDevice nasne
     * @param a_storageLocation デバイスロケーション
     * @param a_size 深度
     * @return リモートデバイスアイテム
     * @throws TelepathyException2
     */
    private FolderItem createRemoteItem(NasneDevice a_nasneDevice,
                                        RemoteDevice.ItemRef a_storageLocation,
                                        int a_size)
            throws TelepathyException2, FileNotFoundException {
        // Always returns a new item; the declared exceptions can only come from the constructor.
        return new FolderItem(a_nasneDevice, a_storageLocation, a_size);
    }

    /**
     * リモートデバイス追加
     *
     * @param a_items フォルダアイテムリスト
     */
    private void addRemoteDevices(List<FolderItem> a_items) {
        // Only modes 0 and 1 list remote devices; mode 2 adds nothing here.
        if (filterMode == 0 || filterMode == 1) {
            String[] ids = RemoteDeviceCache.getInstance().getDeviceIds();
            for (int i = 0; i < ids.length; i++) {
                // The cache is asked once per id, so a device removed since getDeviceIds shows up
                // as a name-only entry.
                RemoteDevice device = RemoteDeviceCache.getInstance().getDeviceObject(ids[i]);
                if (device != null) {
                    // Every cached object is cast to NasneDevice.
                    a_items.add(new FolderItem((NasneDevice)device));
                }
                else {
                    // 取得できないデバイスは名前のみ
                    a_items.add(createNamedItem(
                            RemoteDeviceCache.getInstance().getDeviceName(ids[i])));
                }
            }
        }
    }

    /**
     * デバイス名アイテム追加
     *
     * @param a_items フォルダアイテムリスト
     */
    private void addDeviceNames(List<FolderItem> a_items) {
        // Uses names only, so the list can be built on the caller's thread without touching device
        // objects.
        if (filterMode == 0 || filterMode == 1) {
            String[] ids = RemoteDeviceCache.getInstance().getDeviceIds();
            for (int i = 0; i < ids.length; i++) {
                a_items.add(createNamedItem(RemoteDeviceCache.getInstance().getDeviceName(ids[i])));
            }
        }
    }

    /**
     * 名前アイテム作成
     *
     * @param a_name 名前
     */
    private FolderItem createNamedItem(String a_name) {
        // Kind 6 appears in no case of requestFileList or listChildren. Requesting such an item
        // only logs and returns.
        return new FolderItem(6, a_name);
    }

    /**
     * モデルアイテム追加
     *
     * @param a_items フォルダアイテムリスト
     */
    private void addModelItem(List<FolderItem> a_items) {
        // Modes 0 and 2 include the handset entry; mode 1 omits it.
        if (filterMode == 0 || filterMode == 2) {
            FolderItem item = createModelItem();
            a_items.add(item);
        }

    }
}
