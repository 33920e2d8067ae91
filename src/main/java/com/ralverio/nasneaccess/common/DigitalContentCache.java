/*
 * Caches per-device channel lists in four category maps, filled by background ListLoader runs and
 * read through getters that take a shared lock. init() creates the singleton. Its constructor
 * starts a scheduler that calls refreshCache for every known device every five minutes.
 * refreshCache submits a type-5 load that fetches everything and splits it into categories 1 to 3
 * by broadcasting type, while loadCategory4 fetches category 4 separately. Each load runs on that
 * device's own single-thread executor, and registered listeners get start, success and failure
 * callbacks from that thread.
 */
package com.ralverio.nasneaccess.common;

import android.os.SystemClock;

import com.ralverio.nasneaccess.guide.ChannelService;
import com.ralverio.nasneaccess.guide.GuideClient;
import com.ralverio.nasneaccess.guide.ProgramInfo;
import com.ralverio.nasneaccess.guide.RecordedProgram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

// デジタルコンテンツキャッシュ
public class DigitalContentCache {

    // キャッシュ更新リスナ
    public interface CacheListener {
        /**
         * Called on the loader's executor thread, never on the thread that asked for the load.
         */
        void onLoadStart(int category, String deviceId);
        void onLoadSuccess(int category, String deviceId);
        void onLoadFailed(int category, String deviceId);
    }

    // 個別キャッシュ状態
    private class FetchState {
        /**
         * Each FetchState has its own single-thread executor, so loads of one kind for one device
         * run one at a time in submit order.
         */
        public ExecutorService executor = Executors.newSingleThreadExecutor();
        public Future<?> future = null;
        public ListLoader task = null;
        /**
         * Only a successful type-5 store updates this. Starting at 0 means refreshCache's
         * 30-minute check passes on the first call once the system has been up longer than that.
         */
        public long lastRefreshMillis = 0;
    }

    private class ListLoader implements Runnable {
        private int type;
        private String key;
        /**
         * Set by cancel() from another thread, checked after each fetch attempt, and reset to
         * false before run() returns.
         */
        private boolean aborted = false;

        public ListLoader(int category, String deviceId) {
            type = category;
            key = deviceId;
        }

        public void cancel() {
            aborted = true;
        }

        @Override
        public void run() {
            Logger.logWarning("NcbDigitalContentCache",  "GetListRunnable run start type = " + String.valueOf(type) + key);
            for (CacheListener listener : listeners) {
                listener.onLoadStart(type, key);
            }

            // If OperationTracker reports the device as inactive, the load is reported as failed
            // before any fetch is tried.
            if (!OperationTracker.getInstance().isDeviceActive()) {
                for (CacheListener listener : listeners) {
                    listener.onLoadFailed(type, key);
                }
                Logger.logWarning("NcbDigitalContentCache", "GetListRunnable screen off type = " + String.valueOf(type) + key);
                return;
            }

            List<ProgramInfo> itemList = null;
            // Up to five attempts, stopping at the first non-empty list. An unreachable device
            // gives an empty list each time, so after five tries an empty but non-null list is
            // stored and reported as success. If the device object is null or its status code is
            // 0, nothing is assigned; if that holds on every attempt the result stays null and
            // failure is reported.
            for (int retry = 0; retry < 5; retry++) {
                com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice remote = RemoteDeviceCache.getInstance().getDeviceObject(key);
                if (remote != null && RemoteDeviceCache.getInstance().getStatusCode(key) != 0) {
                    if (RemoteDeviceCache.getInstance().isReachable(key)) {
                        Logger.logWarning("NcbDigitalContentCache", "GetListRunnable get list type = " + String.valueOf(type) + key);
                        GuideClient guide = new GuideClient(remote);
                        // Types 1 to 5 map to the guide fetches. Any other type leaves itemList
                        // unchanged, so it stays null unless an earlier attempt set it.
                        switch (type) {
                            case 1:
                                itemList = guide.fetchChannelsOfType2();
                                break;
                            case 2:
                                itemList = guide.fetchChannelsOfType3();
                                break;
                            case 3:
                                itemList = guide.fetchChannelsOfType4();
                                break;
                            case 4:
                                itemList = guide.fetchAllItems();
                                break;
                            case 5:
                                itemList = guide.fetchChannelsOfType99();
                                break;
                            default:
                                Logger.logVoid();
                                break;
                        }
                    } else {
                        itemList = new ArrayList<>();
                    }
                }
                // Cancellation is only seen between attempts. A fetch already running finishes,
                // its result is dropped, and failure is reported instead.
                if (aborted) {
                    aborted = false;
                    for (CacheListener listener : listeners) {
                        listener.onLoadFailed(type, key);
                    }
                    Logger.logWarning("NcbDigitalContentCache", "GetListRunnable abort type = " + String.valueOf(type) + key);
                    return;
                }
                if (itemList != null && !itemList.isEmpty()) {
                    break;
                }
            }
            // Any non-null list, even an empty one, replaces the cached entry for this device and
            // counts as success.
            if (itemList != null) {
                synchronized (lock) {
                    switch (type) {
                        case 1:
                            category1Items.put(key, itemList);
                            break;
                        case 2:
                            category2Items.put(key, itemList);
                            break;
                        case 3:
                            category3Items.put(key, itemList);
                            break;
                        case 4:
                            category4Items.put(key, itemList);
                            break;
                        // Broadcasting type 2 goes to category 1, type 3 to category 2 and type 4
                        // to category 3. Items of any other type are dropped, and category 4 is
                        // left untouched. For example, items of types 2, 2, 4 and 7 give category
                        // lists of sizes 2, 0 and 1.
                        case 5:
                        {
                            List<ProgramInfo> listCategory1 = new ArrayList<>();
                            List<ProgramInfo> listCategory2 = new ArrayList<>();
                            List<ProgramInfo> listCategory3 = new ArrayList<>();
                            for (ProgramInfo item : itemList) {
                                switch (item.getBroadcastingType()) {
                                    case 2:
                                        listCategory1.add(item);
                                        break;
                                    case 3:
                                        listCategory2.add(item);
                                        break;
                                    case 4:
                                        listCategory3.add(item);
                                        break;
                                    default:
                                        Logger.logVoid();
                                        break;
                                }
                            }
                            category1Items.put(key, listCategory1);
                            category2Items.put(key, listCategory2);
                            category3Items.put(key, listCategory3);
                            // The state exists here because type-5 loaders are only created by
                            // refreshCache, after it has put the device's state into
                            // fetchStatesAll.
                            fetchStatesAll.get(key).lastRefreshMillis = android.os.SystemClock.elapsedRealtime();
                            break;
                        }
                        default:
                            Logger.logVoid();
                            break;
                    }
                }
                // Listeners are called after the lock is released, so a listener can call the
                // synchronized getters.
                for (CacheListener listener : listeners) {
                    listener.onLoadSuccess(type, key);
                }
            } else {
                for (CacheListener listener : listeners) {
                    listener.onLoadFailed(type, key);
                }
                Logger.logWarning("NcbDigitalContentCache",  "GetListRunnable itemlist is null type = " + String.valueOf(type) + key);
            }
            aborted = false;
            Logger.logWarning("NcbDigitalContentCache",  "GetListRunnable end type = " + String.valueOf(type) + key);
        }
    }

    private static DigitalContentCache instance = null;

    private List<CacheListener> listeners = new CopyOnWriteArrayList<>();

    private Map<String, FetchState> fetchStatesType1 = new HashMap<>();
    private Map<String, FetchState> fetchStatesType2 = new HashMap<>();
    private Map<String, FetchState> fetchStatesType3 = new HashMap<>();
    /**
     * Per-device state for category-4 loads started by loadCategory4.
     */
    private Map<String, FetchState> fetchStatesType4 = new HashMap<>();
    /**
     * Per-device state for the periodic type-5 loads started by refreshCache. Its
     * lastRefreshMillis drives the 30-minute clear.
     */
    private Map<String, FetchState> fetchStatesAll = new HashMap<>();

    /**
     * Keyed by device id. A missing key means the device has never been loaded or its lists were
     * cleared, which isLoaded and isLoading rely on.
     */
    private Map<String, List<ProgramInfo>> category1Items = new HashMap<>();
    private Map<String, List<ProgramInfo>> category2Items = new HashMap<>();
    private Map<String, List<ProgramInfo>> category3Items = new HashMap<>();
    private Map<String, List<ProgramInfo>> category4Items = new HashMap<>();

    /**
     * Guards the category maps and listener registration. The listener list is copy-on-write, so
     * the loops in ListLoader.run iterate a snapshot without holding this lock.
     */
    private Object lock = new Object();

    /**
     * Set together by setCurrentItem. currentDetail is worked out once at that moment from the
     * category lists.
     */
    private ProgramInfo currentItem = null;
    private ChannelService currentDetail = null;

    private ScheduledExecutorService scheduler = null;

    /**
     * DigitalContentCache を初期化します。
     */
    public static void init() {
        // Later calls keep the first instance, so only one refresh scheduler is started.
        if (instance == null) {
            instance = new DigitalContentCache();
        }
    }

    /**
     * リスナを登録します。
     *
     * @param listener リスナ
     */
    public static void addListener(CacheListener listener) {
        DigitalContentCache cache = getInstance();
        Logger.logObject(cache);
        synchronized (cache.lock) {
            // indexOf compares by equals, so adding the same listener twice registers it once.
            if (cache.listeners.indexOf(listener) < 0) {
                cache.listeners.add(listener);
            }
        }
    }

    /**
     * リスナを削除します。
     *
     * @param listener リスナ
     */
    public static void removeListener(CacheListener listener) {
        DigitalContentCache cache = getInstance();
        Logger.logObject(cache);
        synchronized (cache.lock) {
            // Removes only the first equal entry, which is enough because addListener keeps
            // entries unique.
            int index = cache.listeners.indexOf(listener);
            if (index >= 0) {
                cache.listeners.remove(index);
            }
        }
    }

    /**
     * DigitalContentCacheシングルトンを取得します。
     *
     * @return DigitalContentCacheシングルトン
     */
    public static DigitalContentCache getInstance() {
        // Returns null until init() has run.
        return instance;
    }

    // 一覧に表示中のアイテムを設定します。
    public void setCurrentItem(ProgramInfo item) {
        currentItem = item;
        // The detail is not recomputed when the lists refresh later. It is only updated by another
        // setCurrentItem call.
        currentDetail = findDetail(currentItem);
    }

    // 番組のサービスIDに一致するチャンネルのフラグを返します。見つからない場合は true を返します。
    public boolean canUse(RecordedProgram prog) {
        // Picks the category list by broadcasting type (2, 3 and 4 go to categories 1, 2 and 3)
        // and returns the remote-inhibit flag of the channel with the same service id. For
        // example, a type-3 program with service id 101 searches category 2 and returns that
        // channel's flag. An unknown type, an empty list or no matching id all give true.
        String deviceId = prog.getServerId();
        List<ProgramInfo> list = null;
        switch (prog.getBroadcastingType()) {
            case 2:
                list = getCategory1Items(deviceId);
                break;
            case 3:
                list = getCategory2Items(deviceId);
                break;
            case 4:
                list = getCategory3Items(deviceId);
                break;
            default:
                Logger.logVoid();
                break;
        }
        if (list != null && !list.isEmpty()) {
            // サービスIDが一致するチャンネルを探す
            int searchId = prog.getServiceId();
            for (ProgramInfo item : list) {
                // Assumes every item in categories 1 to 3 is a ChannelService, otherwise the cast
                // throws ClassCastException.
                ChannelService channel = (ChannelService)item;
                if (channel.getServiceId() == searchId) {
                    return channel.isRemoteInhibitFlag();
                }
            }
        }
        return true;
    }

    public boolean isLoaded(String deviceId) {
        synchronized (lock) {
            List<ProgramInfo> list1 = category1Items.get(deviceId);
            List<ProgramInfo> list2 = category2Items.get(deviceId);
            List<ProgramInfo> list3 = category3Items.get(deviceId);
            List<ProgramInfo> list4 = category4Items.get(deviceId);
            // True only when all four maps have an entry for the device, empty lists included.
            // Category 4 comes only from loadCategory4, so periodic refreshes alone never make
            // this true.
            return !(list1 == null || list2 == null || list3 == null || list4 == null);
        }
    }

    // 番組のチャンネル情報を取得します(録画中のみ)。
    public ChannelService findDetail(ProgramInfo item) {
        // Only a RecordedProgram whose recording flag is set is looked up. Anything else,
        // including null, gives null.
        if (item instanceof RecordedProgram) {
            RecordedProgram prog = (RecordedProgram)item;
            if (prog.isRecordingFlag()) {
                String deviceId = prog.getServerId();
                List<ProgramInfo> list = null;
                switch (prog.getBroadcastingType()) {
                    case 2:
                        list = getCategory1Items(deviceId);
                        break;
                    case 3:
                        list = getCategory2Items(deviceId);
                        break;
                    case 4:
                        list = getCategory3Items(deviceId);
                        break;
                    default:
                        Logger.logVoid();
                        break;
                }
                if (list != null && !list.isEmpty()) {
                    // サービスIDが一致するチャンネルを探す
                    int searchId = prog.getServiceId();
                    for (ProgramInfo pi : list) {
                        ChannelService channel = (ChannelService)pi;
                        if (channel.getServiceId() == searchId) {
                            return channel;
                        }
                    }
                }
            }
        }

        return null;
    }

    public boolean isLoading(String deviceId) {
        synchronized (lock) {
            List<ProgramInfo> list1 = category1Items.get(deviceId);
            List<ProgramInfo> list2 = category2Items.get(deviceId);
            List<ProgramInfo> list3 = category3Items.get(deviceId);
            List<ProgramInfo> list4 = category4Items.get(deviceId);
            FetchState state0 = fetchStatesAll.get(deviceId);
            FetchState state3 = fetchStatesType4.get(deviceId);

            // True when at least one category is still missing and a periodic or category-4 load
            // for the device has not finished. Once all four lists exist, this reports false even
            // while a reload is running.
            return !(list1 != null && list2 != null && list3 != null && list4 != null) &&
                    (state0 != null && !state0.future.isDone() || state3 != null && !state3.future.isDone());
        }
    }

    /**
     * 一覧に表示中のアイテムを取得します。
     *
     * @return 一覧に表示中のアイテム
     */
    public ProgramInfo getCurrentItem() {
        return currentItem;
    }

    /**
     * カテゴリ1のアイテムリストを取得します。
     *
     * @return カテゴリ1のアイテムリスト
     */
    public List<ProgramInfo> getCategory1Items(String deviceId) {
        // An unknown device gets a new empty list, never null. A stored list is returned as the
        // same object the cache holds.
        synchronized (lock) {
            List<ProgramInfo> list = category1Items.get(deviceId);
            if (list == null) {
                list = new ArrayList<>();
            }
            return list;
        }
    }

    /**
     * 表示中のアイテムのチャンネル情報を取得します。
     *
     * @return 表示中のアイテムのチャンネル情報
     */
    public ChannelService getCurrentDetail() {
        return currentDetail;
    }

    /**
     * カテゴリ2のアイテムの一覧を取得します。
     *
     * @return カテゴリ2のアイテムの一覧
     */
    public List<ProgramInfo> getCategory2Items(String deviceId) {
        synchronized (lock) {
            List<ProgramInfo> list = category2Items.get(deviceId);
            if (list == null) {
                list = new ArrayList<>();
            }
            return list;
        }
    }

    /**
     * カテゴリ3のアイテムの一覧を取得します。
     *
     * @return カテゴリ3のアイテムの一覧
     */
    public List<ProgramInfo> getCategory3Items(String deviceId) {
        synchronized (lock) {
            List<ProgramInfo> list = category3Items.get(deviceId);
            if (list == null) {
                list = new ArrayList<>();
            }
            return list;
        }
    }

    /**
     * カテゴリ4のアイテムの一覧を取得します。
     *
     * @return カテゴリ4のアイテムの一覧
     */
    public List<ProgramInfo> getCategory4Items(String deviceId) {
        synchronized (lock) {
            List<ProgramInfo> list = category4Items.get(deviceId);
            if (list == null) {
                list = new ArrayList<>();
            }
            return list;
        }
    }

    /**
     * コンストラクタ
     */
    private DigitalContentCache() {
        // 説明：5分周期で各デバイスのコンテンツアイテムを更新するスレッド
        scheduler = Executors.newScheduledThreadPool(1);
        // The first run starts at once. Each later run starts 300,000 ms (5 minutes) after the
        // previous one ends, because the delay is fixed rather than the rate.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                String[] deviceIds = RemoteDeviceCache.getInstance().getDeviceIds();
                for (int i = 0; i < deviceIds.length; i++) {
                    String deviceId = deviceIds[i];
                    refreshCache(deviceId);
                }
            }
        }, 0, 1000 * 60 * 5, TimeUnit.MILLISECONDS);
    }

    /**
     * カテゴリ4のアイテムを読み込みます。
     */
    public void loadCategory4(final String deviceId) {
        // Reuses or creates the device's category-4 state. It cancels the previous future with
        // interruption and flags the previous task aborted before submitting a new type-4 loader.
        // On the single-thread executor the new task waits until the old one returns.
        FetchState state3 = fetchStatesType4.get(deviceId);
        if (state3 == null) {
            state3 = new FetchState();
            fetchStatesType4.put(deviceId, state3);
        }
        if (state3.future != null) {
            state3.future.cancel(true);
        }
        if (state3.task != null) {
            state3.task.cancel();
        }
        state3.task = new ListLoader(4, deviceId);
        state3.future = state3.executor.submit(state3.task);
    }

    /**
     * コンテンツアイテムを更新します（定期）。
     */
    public void refreshCache(String deviceId) {
        FetchState state0 = fetchStatesAll.get(deviceId);
        if (state0 == null) {
            state0 = new FetchState();
            fetchStatesAll.put(deviceId, state0);
        }
        if (state0.future != null) {
            state0.future.cancel(true);
        }
        if (state0.task != null) {
            state0.task.cancel();
        }

        // 30 * 60 * 1000 = 1,800,000 ms, compared against elapsedRealtime, which counts from boot
        // and is unaffected by wall-clock changes.
        final long CLEAR_INTERVAL_MILLIS = 30 * 60 * 1000;
        long now = android.os.SystemClock.elapsedRealtime();
        // With a last refresh at 1,000,000 and now at 2,900,000, the sum 2,800,000 is earlier than
        // now, so categories 1 to 3 are dropped before reloading. Category 4 is never cleared
        // here.
        if (state0.lastRefreshMillis + CLEAR_INTERVAL_MILLIS < now) {
            // 30分以上更新されていなければ、リストをクリアする
            synchronized (lock) {
                category1Items.remove(deviceId);
                category2Items.remove(deviceId);
                category3Items.remove(deviceId);
            }
        }
        // Submitted after the old run is cancelled. The new run starts only when the executor's
        // previous task has returned.
        state0.task = new ListLoader(5, deviceId);
        state0.future = state0.executor.submit(state0.task);
    }
}
