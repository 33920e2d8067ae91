/*
 * Represents one remote device identified by its device key, built on RemoteDevice. It lazily
 * fetches and caches thumbnail bitmaps, the shared folder name and two storage paths. It reads
 * server state and directory listings as JSON from NasneCdsClient, builds storage usage snapshots
 * from HDD info, and maps DeviceRegistry's private-share and backup records into value objects. A
 * listener registered in the constructor keeps the caches current: name events refresh the storage
 * paths and are relayed to NasneRecordingListener instances, and icon events reload the icon list.
 * release reloads device info and drops every cache, so the next reads fetch again.
 */
package com.draratro.dali.telepathyandroidclientlibrary.settings;

import android.graphics.Bitmap;
import android.os.SystemClock;

import com.draratro.dali.codec.Logger;
import com.draratro.dali.telepathyandroidclientlibrary.device.DeviceMgrClient;
import com.draratro.dali.telepathyandroidclientlibrary.device.DeviceMgrClient.DeviceInfo;
import com.draratro.dali.telepathyandroidclientlibrary.device.DeviceMgrClient.IconInfo;
import com.draratro.dali.telepathyandroidclientlibrary.device.DeviceRegistry;
import com.draratro.dali.telepathyandroidclientlibrary.device.DeviceRegistry.BackupInfo;
import com.draratro.dali.telepathyandroidclientlibrary.device.DeviceRegistry.PrivateShareInfo;
import com.draratro.dali.telepathyandroidclientlibrary.device.DiscoveryException;
import com.draratro.dali.telepathyandroidclientlibrary.device.NasneCdsClient;
import com.draratro.dali.telepathyandroidclientlibrary.device.RemoteFileException;
import com.draratro.dali.telepathyandroidclientlibrary.device.RpcException;
import com.draratro.dali.telepathyandroidclientlibrary.device.StatusHandler;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.device.TpAppWrapper;
import com.draratro.dali.telepathyandroidclientlibrary.device.TpSystemWrapper;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * ローカルデバイスとの関係における Nasne デバイスを表す。
 */
public class NasneDevice extends RemoteDevice {

    /**
     * ナズにより提供されるサムネールイメージの種類を記述
     */
    public enum ThumbnailFormat implements ThumbnailRequest {
        /**
         * 幅48ピクセルのJPEG
         */
        SMALL_JPEG,
        /**
         * 幅120ピクセルのJPEG
         */
        LARGE_JPEG,
        /**
         * 幅48ピクセルのPNG
         */
        SMALL_PNG,
        /**
         * 幅120ピクセルのPNG
         */
        LARGE_PNG
    }

    /**
     * Nasne のストレージの場所を記述します
     */
    public enum StorageLocation implements ItemRef {
        /**
         * 内部ハードディスク(disk0)
         */
        INTERNAL,
        /**
         * 外部ハードディスク(disk1)
         */
        EXTERNAL
    }

    /**
     * Index 0 is the internal location and index 1 the external one, the same mapping that
     * getStoragePath and NasneStorageUsage use. A null slot means not loaded yet, which is what
     * makes getStoragePath refresh.
     */
    private String[] storagePaths = new String[2];
    /**
     * Holds element 0 of getSharedNames, the shared folder name. An empty buffer means not loaded,
     * which is what getDeviceFolder checks.
     */
    private StringBuffer folderBuffer = new StringBuffer();

    /**
     * Instance field initializers run after super returns and before the rest of this body, so
     * nasneListener and thumbnailCache already exist when the listener is registered for this key.
     */
    NasneDevice(String deviceKey) {
        super(deviceKey);
        DeviceRegistry.getInstance().addDeviceInfoListener(getDeviceKey(),
                nasneListener);
    }

    /**
     * Returns the cached bitmap or, on a miss, fetches it, all under the services lock.
     * fetchThumbnail takes that lock again, which is allowed because Java monitors are reentrant.
     * A null result is not served from the cache, so a format the device lacks is fetched again on
     * every call.
     */
    public Bitmap loadThumbnail(final ThumbnailRequest type) throws TelepathyException2 {
        synchronized (services) {

            Bitmap result = thumbnailCache.get(type);
            if (result == null) {
                result = fetchThumbnail(type);
            }

            return result;
        }
    }

    private Bitmap fetchThumbnail(final ThumbnailRequest type) throws TelepathyException2 {
        String mimeType;

        // Width defaults to 120 and only the two SMALL formats set 48. Any request that is not one
        // of the first three formats falls through to PNG at width 120.
        int width = 120;
        if (type == ThumbnailFormat.SMALL_JPEG) {
            mimeType = "image/jpeg";
            width = 48;
        } else if (type == ThumbnailFormat.LARGE_JPEG) {
            mimeType = "image/jpeg";
        } else if (type == ThumbnailFormat.SMALL_PNG) {
            mimeType = "image/png";
            width = 48;
        } else {
            mimeType = "image/png";
        }
        synchronized (services) {
            Bitmap result = null;
            // Every icon is scanned, and each one matching both the MIME type and the width is
            // downloaded and stored. With several matches, the last one wins both in the cache and
            // as the result. For example, LARGE_PNG with icons (image/png, 48) and (image/png,
            // 120) downloads only the second.
            for (IconInfo icon : services) {

                if (!icon.getMimeType().equals(mimeType)) {
                    continue;
                }
                if (icon.getWidth() == width) {
                    DeviceMgrClient parser = new DeviceMgrClient();
                    result = parser.getIcon(getDeviceKey(), icon);
                    thumbnailCache.put((ThumbnailFormat) type, result);
                }
            }
            return result;
        }
    }

    /**
     * getSharedNames is called outside the lock. Element 0 becomes the folder name, and elements 1
     * and 2 fill storagePaths[0] and storagePaths[1]. For example, {"f", "/a", "/b"} gives folder
     * "f", internal path "/a" and external path "/b".
     */
    private void refreshStoragePaths() throws TelepathyException2 {
        String[] namePaths = DeviceRegistry.getInstance().getSharedNames(
                getDeviceKey());
        synchronized (storagePaths) {
            folderBuffer.setLength(0);
            folderBuffer.append(namePaths[0]);
            for (int i = 0; i < namePaths.length && i < storagePaths.length; i++) {
                storagePaths[i] = namePaths[i + 1];
            }
        }
    }

    /**
     * The array is replaced rather than having its slots nulled, so both paths read as null
     * afterwards. The next getStoragePath or getDeviceFolder call then refreshes from the
     * registry.
     */
    private void clearCaches() {
        synchronized (storagePaths) {
            storagePaths = new String[2];
            folderBuffer.setLength(0);
        }
    }

    /**
     * Maps a numeric status to an outcome: 0 returns normally, each value from 1 to 5 throws its
     * own exception type, and any other value, negatives included, throws a plain
     * TelepathyException.
     */
    private StatusHandler resultChecker = new StatusHandler() {
        @Override
        public void handle(int result) throws TelepathyException {
            switch (result) {
            case 0:
                return;

            case 1:
                throw new TpAppWrapper();

            case 2:
                throw new RemoteFileException();

            case 3:
                throw new RpcException();

            case 4:
                throw new DiscoveryException();

            case 5:
                throw new TpSystemWrapper();

            default:
                throw new TelepathyException();
            }
        }
    };

    /**
     * Every call returns the same handler instance owned by this device.
     */
    @Override
    StatusHandler createStore() {
        return resultChecker;
    }

    /**
     * 指定したストレージの場所の共有パスを返します。
     * 
     * @param where
     *            ストレージの場所
     * 
     * @return ストレージの場所の共有パス
     * @throws TelepathyException2
     */
    public String getStoragePath(ItemRef where) throws TelepathyException2 {
        // Any ItemRef other than EXTERNAL, including INTERNAL and null, selects index 0.
        int which = 0;
        if (where == StorageLocation.EXTERNAL) {
            which = 1;
        }
        // The refresh runs only when the cached slot is null, and the method then returns whatever
        // the refresh stored in that slot.
        if (storagePaths[which] != null) {
            return storagePaths[which];
        } else {
            refreshStoragePaths();
            return storagePaths[which];
        }
    }

    /**
     * Nasne サーバーの現状態を取得
     * 
     * @throws TelepathyException2
     */
    public JSONObject getServerInfo() throws TelepathyException2 {
        // The reply bytes are decoded as UTF-8 JSON. On a decoding or parse failure the error is
        // logged and an empty JSONObject is returned instead of throwing, so callers see the same
        // result as an empty reply.
        NasneCdsClient parser = new NasneCdsClient();
        byte[] byteArrays = parser.getDirectoryUpdateId(getDeviceKey());

        JSONObject serverStatus = new JSONObject();
        try {
            serverStatus = new JSONObject(new String(byteArrays, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Logger.warn("Nasne", "", e);
        } catch (JSONException e) {
            Logger.warn("Nasne", "", e);
        }
        return serverStatus;
    }

    /**
     * Nasne内にあるディレクトリのリストを取得
     * 
     * <p>
     * result が null で error が返された場合は、最大10回まで2秒おきに再取得する。
     * 
     * @param id
     *            ChildCount : array number (根のパスが"0") array number
     *            ("/disk0/share/REC_TSフォルダ" の場合, ("/"が"0", "disk0"が"1", "share"が"2", "REC_TSフォルダ"が"3"の相対的な数字)
     * @param offset
     *            ChildOffset : 今回のパスから子供パスの持つ着手位置
     * @param count
     *            Count: 取得する子供パスの数
     * @param sortKey
     *            key : ソートキー
     * @throws TelepathyException2
     */

    public JSONObject getDirectoryList(int id, int offset, int count,
            int sortKey) throws TelepathyException2 {
        NasneCdsClient parser = new NasneCdsClient();
        JSONObject directoryList = new JSONObject();

        // At most 10 attempts are made, with a 2-second sleep after each attempt whose reply has
        // an error but no result. A persistent error therefore costs about 20 seconds and returns
        // the last error reply.
        for (int i = 0; i < 10; i++) {
            byte[] byteArrays = parser.getDirectoryList(getDeviceKey(), id,
                    offset, count, sortKey);
            try {
                directoryList = new JSONObject(new String(byteArrays, "UTF-8"));

                // isNull is true for both a missing key and a JSON null. A non-null result ends
                // the loop, and so does a reply with neither result nor error; only a reply with a
                // null result and a set error retries.
                if (!directoryList.isNull("result")) {
                    break;
                } else if (directoryList.isNull("error")) {
                    break;
                } else {
                    Logger.debug("Nasne", "getDirectoryList result = null && error != null. retry = " + String.valueOf(i));
                    SystemClock.sleep(2000);
                }
            } catch (UnsupportedEncodingException e) {
                // Encoding and parse failures stop retrying at once and return the previous
                // attempt's reply, or the empty object if the first attempt fails.
                Logger.warn("Nasne", "", e);
                break;
            } catch (JSONException e) {
                Logger.warn("Nasne", "", e);
                break;
            }
        }
        return directoryList;
    }

    /**
     * The local device name is not passed on; the method only asks DeviceRegistry to broadcast a
     * device-info change.
     */
    @Override
    protected void connect(String localDeviceName) throws TelepathyException2 {
        DeviceRegistry.getInstance().notifyDeviceInfoChanged();
    }

    /**
     * Cached thumbnails are cleared before the new icon list is handed to RemoteDevice, so bitmaps
     * fetched for the old icons are not kept.
     */
    @Override
    void updateServices(IconInfo[] newServices) {
        synchronized (services) {
            thumbnailCache.clear();
        }
        super.updateServices(newServices);
    }

    /**
     * Volume sizes are read from DeviceRegistry each time, and the result is a new snapshot
     * object.
     */
    @Override
    public DeviceSession createSession() throws TelepathyException2 {
        // Storage is reported ready only when the HDD info has exactly two entries. Each entry i
        // supplies its first two longs to index i of the two lists. With fewer entries, the
        // missing slot stays null, and read and write then return -1 for it.
        Long[][] hddInfo = DeviceRegistry.getInstance().getHddInfo(
                getDeviceKey());
        boolean ready = true;
        if (hddInfo.length != 2) {
            ready = false;
        }
        Long[] usedList = new Long[2];
        Long[] freeList = new Long[2];
        for (int i = 0; i < hddInfo.length; i++) {
            usedList[i] = hddInfo[i][0];
            freeList[i] = hddInfo[i][1];
        }
        // The lists are named the other way round from what they hold (usedList has each volume's
        // free size, freeList its total) and go into (mFreeBytes, mTotalBytes), so read() returns
        // the total and write() the free bytes.
        return new NasneStorageUsage(ready, freeList, usedList);
    }

    /**
     * Holds the two arrays built by createSession and never updates them, so callers need a new
     * createSession call to get fresh figures.
     */
    public class NasneStorageUsage implements DeviceSession {

        private Long[] freeBytes;
        private Long[] totalBytes;
        private boolean available;

        private NasneStorageUsage(boolean isReady, Long[] mFreeBytes,
                Long[] mTotalBytes) {

            freeBytes = mFreeBytes;
            totalBytes = mTotalBytes;
            available = isReady;
        }

        @Override
        public long read(ItemRef where) {
            int which = 0;
            if (where == StorageLocation.EXTERNAL) {
                which = 1;
            }
            // A null slot, such as a missing second volume, yields -1 instead of a size. EXTERNAL
            // selects index 1 and every other value selects index 0.
            return freeBytes[which] == null ? -1 : freeBytes[which];
        }

        @Override
        public boolean isReady() {
            return available;
        }

        @Override
        public long write(ItemRef where) {
            int which = 0;
            if (where == StorageLocation.EXTERNAL) {
                which = 1;
            }
            // Follows the same index and -1 rules as read, applied to the other array.
            return totalBytes[which] == null ? -1 : totalBytes[which];
        }

    }

    /**
     * Uses the fixed path "/disk1/share" for EXTERNAL and "/disk0/share" otherwise, without
     * consulting storagePaths. The cast throws ClassCastException if getEntry returns something
     * other than a RemoteDirectory.
     */
    public RemoteDirectory getStorageDirectory(final ItemRef which) throws FileNotFoundException, TelepathyException2 {
        return (RemoteDirectory) getEntry((which == StorageLocation.EXTERNAL) ? "/disk1/share"
                : "/disk0/share");
    }

    /**
     * @hide
     */
    @Override
    @SneakyThrows
    public void release() {
        // Reloads the model name, friendly name, capabilities, icons and MAC address from
        // DeviceMgrClient. Lombok's @SneakyThrows lets the checked TelepathyException2 escape even
        // though release declares no checked exceptions.
        DeviceMgrClient mgr = new DeviceMgrClient();
        DeviceInfo deviceInfo = mgr.getDeviceInfo(getDeviceKey());

        setModelName(deviceInfo.getModelName());
        setFriendlyName(deviceInfo.getUserFriendlyName());

        updateStats(deviceInfo.getCapabilities());
        updateServices(deviceInfo.getIcons());
        // When no MAC address is reported, the stored MAC address is set to an empty string rather
        // than null.
        if (deviceInfo.getMacAddressCount() > 0) {
            setMacAddress(deviceInfo.getMacAddress(0));
        } else {
            setMacAddress("");
        }

        // updateServices already cleared the thumbnails. clearCaches additionally drops the
        // storage paths and folder name so they reload on next use.
        synchronized (services) {
            thumbnailCache.clear();
        }
        clearCaches();
    }
    
    /**
     * ナズネデバイスにあります録画エントリ一覧を記述する不変のクラス
     */
    public class RecordingEntry {
        /**
         * 録画の名前
         */
        private String title;
        /**
         * 録音の副題
         */
        private String subtitle;
        /**
         * 記録するチャンネルナンバー
         */
        private int channel = -1;
        /**
         * 残り識別
         */
        private int extraNumber = -1;
        /**
         * 開始時刻
         */
        private long startTime = 0;
        /**
         * These fields and extraNumber are set only through the constructor and have no getters in
         * this class.
         */
        private String description;
        private String path;
        private String extra;
        private String extraText;

        /**
         * The constructor is private, so entries are built only inside NasneDevice, by
         * getRecordings. With no setters, an entry does not change after construction.
         */
        private RecordingEntry(String title, String subtitle, int channel,
                String description, String path, String extra,
                String extraText, int extraNumber, long timestamp) {
            this.title = title;
            this.subtitle = subtitle;
            this.channel = channel;
            this.description = description;
            this.path = path;
            this.extra = extra;
            this.extraText = extraText;
            this.extraNumber = extraNumber;
            this.startTime = timestamp;
        }

        /**
         * 録画の名前を返す
         */
        public String getTitle() {
            return title;
        }

        /**
         * 記録された番組のチャンネルのナンバー
         */
        public int getChannel() {
            return channel;
        }

        /**
         * この録画にアクセスすることができるディスクのパスです。
         */
        public String getPath() {
            return path;
        }

        /**
         * 開始時刻
         */
        public long getStartTime() {
            return startTime;
        }
    }

    /**
     * バックアップされたコンテンツのエントリを記述する不変のクラス
     */
    public class ContentItem2 {
        /**
         * 識別番号
         */
        private int index;
        /**
         * バックアップの種類
         */
        private String category;
        /**
         * 親ナスネ装置のユーザーフレンドリー名
         */
        private String name;
        /**
         * バックアップされたファイルのパス
         */
        private String path;
        private String extra;
        /**
         * バックアップコンテンツの再生時間
         */
        private int duration = -1;
        /**
         * 更新時刻
         */
        private long modifiedTime = 0;

        /**
         * The constructor is private and used only by getContentItems, one item per BackupInfo
         * record.
         */
        private ContentItem2(int index, String type, String fromDevice,
                String path, String extra, int duration, long modifyTime) {
            this.index = index;
            this.category = type;
            this.name = fromDevice;
            this.path = path;
            this.extra = extra;
            this.duration = duration;
            this.modifiedTime = modifyTime;
        }

        public int getIndex() {
            return index;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

        public int getDuration() {
            return duration;
        }

        public long getModifiedTime() {
            return modifiedTime;
        }
    }

    /**
     * 録画の一覧を返す。
     * 
     * @return 記録コレクション。取得できない場合は null
     * @throws TelepathyException2
     */
    public RecordingEntry[] getRecordings() throws TelepathyException2 {
        DeviceRegistry registry = DeviceRegistry.getInstance();
        PrivateShareInfo[] privateShareInfo = registry.getPrivateShareInfo(getDeviceKey());

        // A null from the registry is passed on as null, while an empty array yields an empty
        // result array, so callers must handle both cases.
        if (privateShareInfo == null) {
            return null;
        }
        final int count = privateShareInfo.length;
        RecordingEntry[] results = new RecordingEntry[count];

        for (int i = 0; i < count; i++) {
            // Each PrivateShareInfo becomes the entry at the same index, with its values passed to
            // the constructor in the order shown.
            results[i] = new RecordingEntry(privateShareInfo[i]
                    .getMyFolderName(), privateShareInfo[i].getMySharedName(),
                    privateShareInfo[i].getMyStorageId(),
                    privateShareInfo[i].getYourNasName(),
                    privateShareInfo[i].getYourUserFriendlyName(),
                    privateShareInfo[i].getYourFolderName(),
                    privateShareInfo[i].getYourSharedName(),
                    privateShareInfo[i].getYourStorageId(),
                    privateShareInfo[i].getLastSyncTime());
        }
        return results;
    }

    /**
     * バックアップされたコンテンツの一覧を返す。
     * 
     * @return コンテンツ一覧。取得できない場合は null
     * @throws TelepathyException2
     */
    public ContentItem2[] getContentItems() throws TelepathyException2 {
        DeviceRegistry registry = DeviceRegistry.getInstance();
        BackupInfo[] backupInfo = registry.getBackupInfo(getDeviceKey());
        // Uses the same null versus empty handling as getRecordings.
        if (backupInfo == null) {
            return null;
        }
        final int count = backupInfo.length;
        ContentItem2[] results = new ContentItem2[count];
        for (int i = 0; i < count; i++) {
            // Each BackupInfo becomes the item at the same index, with its values passed to the
            // constructor in the order shown.
            results[i] = new ContentItem2(backupInfo[i].getMode(),
                    backupInfo[i].getYourNasName(),
                    backupInfo[i].getYourUserFriendlyName(),
                    backupInfo[i].getBackupFolderName(),
                    backupInfo[i].getBackupSharedName(),
                    backupInfo[i].getStorageId(),
                    backupInfo[i].getLastSyncTime());
        }
        return results;
    }

    /**
     * 共有フォルダ名を返す。
     * 
     * @return フォルダ名
     * @throws TelepathyException2
     * @see #getStoragePath
     */
    public String getDeviceFolder() throws TelepathyException2 {
        // An empty buffer counts as not loaded, so a folder name that really is empty triggers a
        // refresh on every call.
        if (folderBuffer.length() != 0) {
            return folderBuffer.toString();
        } else {
            refreshStoragePaths();
            return folderBuffer.toString();
        }
    }

    /**
     * Registered with DeviceRegistry in the constructor. Both name events refresh the storage
     * paths first and then relay the event only to registered NasneRecordingListener instances,
     * holding the deviceListeners lock while relaying. If the refresh fails, the error is logged
     * and the relay is skipped.
     */
    private NasneRecordingListener nasneListener = new NasneRecordingListener() {

        @Override
        public void onNasNameChanged(String deviceKey) {
            try {
                refreshStoragePaths();
                synchronized (deviceListeners) {
                    for (NasneEventListener listener : deviceListeners) {
                        if (listener instanceof NasneRecordingListener) {
                            ((NasneRecordingListener) listener).onNasNameChanged(deviceKey);
                        }
                    }
                }
            } catch (TelepathyException2 e) {
                Logger.warn("Nasne", "", e);
            }
        }

        @Override
        public void onSharedNameChanged(String deviceKey) {
            try {
                refreshStoragePaths();
                synchronized (deviceListeners) {
                    for (NasneEventListener listener : deviceListeners) {
                        if (listener instanceof NasneRecordingListener) {
                            ((NasneRecordingListener) listener).onSharedNameChanged(deviceKey);
                        }
                    }
                }
            } catch (TelepathyException2 e) {
                Logger.warn("Nasne", "", e);
            }
        }

        @Override
        public void onIconsChanged(String deviceKey) {
            try {
                // Reloads the icons for the event's key through updateServices, which also clears
                // the thumbnail cache, before the loop below runs.
                DeviceMgrClient mgr = new DeviceMgrClient();
                DeviceInfo info = mgr.getDeviceInfo(deviceKey);
                
                updateServices(info.getIcons());
                
                synchronized (services) {
                    for (ThumbnailRequest key : thumbnailCache.keySet()) {
                        fetchThumbnail(key);
                    }
                }
            } catch (TelepathyException2 e) {
                Logger.warn("Nasne", "", e);
            }
        }

        // Disconnect events take no action here and are not relayed to listeners.
        @Override
        public void onDisconnected(String deviceKey) {}

        @Override
        public void onFriendlyNameChanged(String deviceKey) {
            // Looks up the device named by the event's key and stores its friendly name on this
            // object. This event is not relayed to listeners.
            try {
                DeviceMgrClient mgr = new DeviceMgrClient();
                DeviceInfo info = mgr.getDeviceInfo(deviceKey);
                
                NasneDevice.this.setFriendlyName(info.getUserFriendlyName());
            } catch (TelepathyException2 e) {
                Logger.warn("Nasne", "", e);
            }
        }
    };

    /**
     * Keyed by format. Every access in this class happens under the services lock.
     */
    private final Map<ThumbnailFormat, Bitmap> thumbnailCache = new HashMap<ThumbnailFormat, Bitmap>();
}
