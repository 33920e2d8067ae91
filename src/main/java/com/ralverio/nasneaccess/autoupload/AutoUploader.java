/*
 * Uploads newly added photos and videos from the media store to a remote device, one file at a
 * time. The single AutoUploader holds shared state: the listener lists, the ignore list, the
 * running thread and the last upload time. Its settings live in the SharedPreferences named by
 * R.string.bundle_name. start() creates an UploadThread when none is running. The thread checks
 * settings, network and device reachability, picks the next image (or, if no image was queued, a
 * video) by comparing media-store times with the last recorded upload, submits it to
 * LoadingManager and waits until UploadEventListener reports the transfer finished.
 */
package com.ralverio.nasneaccess.autoupload;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.NotificationHelper;
import com.ralverio.nasneaccess.common.PermissionHelper;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.StatusbarManager;
import com.draratro.dali.codec.Logger;
import com.draratro.dali.codec.PathUtils;
import com.draratro.dali.telepathyandroidclientlibrary.TelepathyManager;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.loading.LoadingManager;
import com.draratro.dali.telepathyandroidclientlibrary.loading.PrioritizedTask;
import com.draratro.dali.telepathyandroidclientlibrary.loading.ResultCallback;
import com.draratro.dali.telepathyandroidclientlibrary.loading.UploadRequest;
import com.draratro.dali.telepathyandroidclientlibrary.settings.DeviceException;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDeviceManager;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDirectory;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 自動アップロードを担当するクラス.<br>
 * 新しく追加された画像・動画を順にアップロードする。<br>
 */
public class AutoUploader {

    /**
     * Formats an upload's DATE_TAKEN milliseconds as the yyyyMMdd subdirectory name in
     * getRemoteDir, using the default locale and time zone of SimpleDateFormat.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

    /**
     * Progress listeners from addListener, guarded by their own monitor; UploadEventListener
     * copies the list before dispatching so callbacks run without the lock.
     */
    private List<ResultCallback> listeners = new ArrayList<ResultCallback>();
    /**
     * The running upload thread, or null when none runs; start() sets it and the thread's finally
     * block clears it, both under the AutoUploader monitor, so at most one thread is created at a
     * time.
     */
    private UploadThread uploadThread = null;
    /**
     * Created eagerly at class load; getInstance always returns this one object.
     */
    private static AutoUploader instance = new AutoUploader();
    /**
     * Retry counts and timeouts passed to each UploadRequest: images get 10 and 500, videos 50 and
     * 3000, in the units UploadRequest defines.
     */
    private int imageMaxRetries = 10;
    private int imageTimeout = 500;
    private int videoMaxRetries = 50;
    private int videoTimeout = 3000;
    /**
     * Task most recently reported as started; onTransferStarted sets it and the failed and
     * finished callbacks reset it to null.
     */
    private PrioritizedTask lastUploadItem = null;
    // 自動アップロードから除外するファイルのリスト
    private final List<String> ignoreList = new ArrayList<String>();
    /**
     * Used when AutoUploadTiming is absent, so an unconfigured app uploads only on Wi-Fi; timings
     * are stored by enum name, so renaming a constant makes getUploadTiming's valueOf throw for
     * old stored values.
     */
    private static final String defaultTiming = UploadTiming.WIFI_ONLY.name();
    /**
     * Permission callback: onQueryComplete reports a grant after each media-store query that does
     * not throw, and onError forwards the SecurityException; when null, nobody is told.
     */
    private PermissionHelper.PermissionResultCallback listener;
    /**
     * Wall-clock millis of the last submitted upload, taken at submit time rather than when the
     * transfer ends; mirrored in the LastUploadedTime preference, reloaded by start() and reset to
     * 0 by setEnabled(false).
     */
    private long lastUploadedTime = 0;

    /**
     * 自動アップロードのタイミング
     */
    public enum UploadTiming {
        /**
         * 常に転送.<br>
         * 移動体回線での転送も行う<br>
         */
        ALWAYS,
        /**
         * Wi-FI接続時のみ転送.<br>
         */
        WIFI_ONLY;
    }

    /**
     * シングルトン.
     * 
     * @return マネージャ
     */
    public static AutoUploader getInstance() {
        return instance;
    }

    /**
     * Private so the eager instance stays the only one.
     */
    private AutoUploader() {
    }

    /**
     * Receives the SecurityException from a failed media-store query; each caller then behaves as
     * if the query returned no rows.
     */
    private void onError(Throwable e) {
        if (listener != null) {
            listener.onPermissionsError(e);
        }
    }

    /**
     * ignoreListに含まれているかを調べる
     */
    private String findIgnoredMatch(String path) {
        // Returns the stored ignore entry matching path, either by equal string or by equal
        // PathUtils.stripDirectory result plus equal File.lastModified, so callers can remove
        // exactly that entry. A null path or no match gives null, and entries are scanned in
        // insertion order, first match winning.
        synchronized (ignoreList) {
            if (path != null) {
                File target = new File(path);

                for (String ignore : ignoreList) {
                    // File.lastModified returns 0 for a file that does not exist, so two missing
                    // files with the same stripped name also match here.
                    File ignoreFile = new File(ignore);
                    // 同じパス
                    boolean matchStrings = ignore.equals(path);
                    // 同じファイル
                    boolean matchFiles = PathUtils.stripDirectory(ignore).equals(PathUtils.stripDirectory(path)) &&
                            ignoreFile.lastModified() == target.lastModified();
                    if (matchStrings || matchFiles) {
                        return ignore;
                    }
                }
            }
            return null;
        }
    }

    /**
     * 前回に転送した画像ＩＤ達（,区切り）をパースします。
     */
    private static List<Long> parseIds(String stored, String separator) {
        // Splits on separator, which String.split treats as a regular expression, and parses each
        // piece with Long.valueOf. Null input gives null, not an empty list, and a piece that is
        // not a number throws NumberFormatException. Example: "7,9,12" with "," gives [7, 9, 12].
        List<Long> ids = null;
        if (stored != null) {
            ids = new ArrayList<Long>();
            String[] parsed = stored.split(separator);
            for (String id : parsed) {
                ids.add(Long.valueOf(id));
            }
        }
        return ids;
    }

    /**
     * 転送スレッド.<br>
     * 新しく追加された画像・動画を一件ずつアップロードします。<br>
     * 画像を優先し、転送する画像がないときに動画を転送する<br>
     */
    class UploadThread extends Thread {

        /**
         * Used for preferences, resources, system services and media-store queries; the thread
         * keeps it for its whole run.
         */
        private final Context context;
        /**
         * Set true by onTransferFinished when a transfer fails; the loop checks it at the top of
         * each pass and then ends with retry set.
         */
        private boolean cancelled = false;

        public UploadThread(Context context) {
            this.context = context;
        }

        /**
         * Returns the smallest value of column among rows matching where, as text, or null when no
         * row matches or the query throws SecurityException. LIMIT 1 is appended to the sort
         * order, and only the first row is read in any case. Callers splice the result into SQL,
         * where a null gives "= null", which matches no row.
         */
        private String queryMinValue(Uri uri, String column, String where) {
            String result = null;
            try {
                Cursor cursor = context.getContentResolver().query(uri, new String[] {
                        column
                        },
                        where, null,
                        column
                                + " ASC"
                                + " LIMIT 1");
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToNext();
                        result = cursor.getString(0);
                    }
                    cursor.close();
                }
                onQueryComplete();
            } catch (SecurityException e) {
                onError(e);
            }
            return result;
        }

        /**
         * 画像アップロードを終えたあとに、転送済みの日時とIDを記録します。
         */
        final void recordImageUpload(long id, long dateModified) {
            // Persists a finished image so later passes skip it: ImageLastUploadedModifiedDate
            // holds the newest recorded time and ImageLastUploadedIds the ids recorded at that
            // time. Example: stored 5000 with "7,9"; recording (12, 5000) gives "7,9,12", and then
            // (13, 6000) moves the date to 6000 and the ids to "13".
            SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.bundle_name),
                    Context.MODE_PRIVATE);
            String stored = null;// カンマ区切りで前回にアップロードした画像ＩＤを記録する
            long generationDate = settings.getLong("ImageLastUploadedModifiedDate", 0);
            if (dateModified == generationDate) {
                // 以前にうまくいった次の画像なので、それまでに転送した画像IDに追記していく
                stored = settings.getString("ImageLastUploadedIds", null);
            } else if (dateModified > generationDate) {
                // 前回取得時よりも新しい画像。より最近の画像に更新したので前回までに転送した画像IDも以後は更新していきます。
                settings.edit().putLong("ImageLastUploadedModifiedDate", dateModified).commit();
            }
            // When dateModified is older than the stored date, stored stays null, so the id list
            // becomes just this id while the date is left unchanged.
            String newIdList = stored == null ? String.valueOf(id) : stored + "," + id; // ","は{@link parseIds}定義に合わせてある。
            settings.edit().putString("ImageLastUploadedIds", newIdList).commit();
        }

        private void enqueueUpload(ResultCallback listener, String filename, String server, String destination, long dateModified, long dateTaken, int maxRetry,
                int timeout) {
            // Builds an UploadRequest for one local file, submits it to LoadingManager with the
            // given callback and records the submit time; the remote directory is computed in the
            // overridden getRemoteDir, not here.
            LoadingManager manager = LoadingManager.getInstance();
            UploadRequest request = new UploadRequest(filename, server, "", null, dateModified, PrioritizedTask.ConflictPolicy.RENAME, maxRetry,
                    timeout, true) {

                @Override
                public String getRemoteDir() {

                    // Opens the target device from RemoteDeviceCache when one exists, else from
                    // RemoteDeviceManager, and returns the path of destination's subdirectory
                    // named by the taken date in yyyyMMdd form. A missing subdirectory, or any of
                    // the four caught exceptions, gives null; the exceptions go to
                    // onTransferFailed, or to the log when there is no callback.
                    RemoteDevice remoteDevice = null;
                    boolean fromCache = false;
                    try {
                        if (RemoteDeviceCache.getInstance() == null) {
                            remoteDevice = RemoteDeviceManager.getInstance().getDevice(server);
                        } else {
                            remoteDevice = RemoteDeviceCache.getInstance().getDeviceObject(server);
                            fromCache = true;
                        }
                        // 撮影日ごとのYYYYMMDDディレクトリへ転送する
                        RemoteDirectory directory = ((RemoteDirectory) remoteDevice.getEntry(destination)).getSubDirectory(dateFormat.format(dateTaken));
                        return directory == null ? null : directory.getPath();
                    } catch (ClassCastException e) {
                        if (listener != null) {
                            listener.onTransferFailed(this, e);
                        } else {
                            Logger.info("AutoUploader", "", e);
                        }
                    } catch (TelepathyException2 e) {
                        if (listener != null) {
                            listener.onTransferFailed(this, e);
                        } else {
                            Logger.info("AutoUploader", "", e);
                        }
                    } catch (DeviceException e) {
                        if (listener != null) {
                            listener.onTransferFailed(this, e);
                        } else {
                            Logger.info("AutoUploader", "", e);
                        }
                    } catch (FileNotFoundException e) {
                        if (listener != null) {
                            listener.onTransferFailed(this, e);
                        } else {
                            Logger.info("AutoUploader", "", e);
                        }
                    } finally {
                        // Only a device opened through RemoteDeviceManager is closed here; a
                        // cached device is left open for the cache.
                        if (!fromCache && remoteDevice != null) {
                            remoteDevice.close();
                        }
                    }
                    return null;
                }
            };
            Logger.debug("AutoUploader", "add " + request.getLocalPath() + "  dateTaken: " + dateTaken);
            manager.submitUpload(request, listener);
            // Taken when the request is queued, before any result, and committed to
            // LastUploadedTime so start() can restore it.
            lastUploadedTime = System.currentTimeMillis();
            context.getSharedPreferences(context.getString(R.string.bundle_name), Context.MODE_PRIVATE).edit()
                    .putLong("LastUploadedTime", lastUploadedTime).commit();
        }

        /**
         * True only when auto upload is enabled, an active network and a WifiManager exist, and,
         * for WIFI_ONLY, Wi-Fi is enabled with connection info and the active network's type name
         * is not "mobile". Checked before each pass, after the thread ends, and from transfer
         * start and progress callbacks.
         */
        private boolean canUpload() {
            // 自動アップロードが設定されていない
            if (!isEnabled(context)) {
                return false;
            }
            // ネットワークがすべて切断されている。
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo network = cm.getActiveNetworkInfo();
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (network == null || wm == null) {
                return false;
            }
            // Wi-Fiが使えないがWi-Fi転送を指定している
            if (getUploadTiming(context) == UploadTiming.WIFI_ONLY &&
                    (wm.getConnectionInfo() == null || !wm.isWifiEnabled())) {
                return false;
            }
            // 3Gの接続なのにWi-Fi転送を指定している
            if ("mobile".equalsIgnoreCase(network.getTypeName()) && getUploadTiming(context) == UploadTiming.WIFI_ONLY) {
                return false;
            }
            return true;
        }

        /**
         * Reports whether server answers a ping. A device from RemoteDeviceManager is closed after
         * the ping; one from RemoteDeviceCache stays open. A null device or a caught
         * ClassCastException or TelepathyException2 gives false.
         */
        private boolean isRemoteDeviceConnected(String server) {

            RemoteDeviceCache remoteDeviceCache = RemoteDeviceCache.getInstance();
            if (remoteDeviceCache == null) {
                RemoteDevice remoteDevice;
                try {
                    remoteDevice = RemoteDeviceManager.getInstance().getDevice(server);
                } catch (ClassCastException e) {
                    Logger.info("AutoUploader", "", e);
                    remoteDevice = null;
                } catch (TelepathyException2 e) {
                    Logger.info("AutoUploader", "", e);
                    remoteDevice = null;
                }
                if (remoteDevice == null) {
                    return false;
                }
                boolean ping = remoteDevice.ping();
                remoteDevice.close();

                if (!ping) {
                    return false;
                }

            } else {
                RemoteDevice remoteDevice = remoteDeviceCache.getDeviceObject(server);
                if (remoteDevice == null) {
                    return false;
                }
                boolean ping = remoteDevice.ping();
                if (!ping) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Queues at most one image: the first row, in ascending DATE_MODIFIED then DATE_TAKEN
         * order, whose id is not in excludeList. Returns true when an upload was submitted, and
         * false when nothing matched, the query threw SecurityException, or the first eligible row
         * was on the ignore list.
         */
        private boolean uploadNextImage(String server, String destination, String sql, List<Long> excludeList) {
            Cursor cursor;
            try {
                cursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] {
                                MediaStore.Images.Media._ID,
                                MediaStore.Images.Media.DATA,
                                MediaStore.Images.Media.DATE_MODIFIED,
                                MediaStore.Images.Media.DATE_TAKEN
                        },
                        sql, null, MediaStore.Images.Media.DATE_MODIFIED
                                + " ASC, "
                                + MediaStore.Images.Media.DATE_TAKEN
                                + " ASC");
                onQueryComplete();
            } catch (SecurityException e) {
                onError(e);
                return false;
            }

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(0);
                        String filename = cursor.getString(1);
                        // date_modifiedが0の場合はdatetakenを使う
                        long dateModified = cursor.getLong(2) == 0L ? cursor.getLong(3) : 1000 * cursor.getLong(2);
                        long dateTaken = cursor.getLong(3);
                        // Ids already recorded at the stored date are passed over so the same file
                        // is not sent twice; a null list excludes nothing.
                        if (excludeList != null && excludeList.contains(id)) {
                            continue;
                        }
                        // ignoreListにあるものはリストから除くだけで転送しない
                        synchronized (ignoreList) {
                            // Holding the ignore list's lock across lookup and removal keeps
                            // addToIgnoreList from changing the list in between; the monitor is
                            // reentrant, so findIgnoredMatch's own lock does not block. An ignored
                            // file is recorded as uploaded and its entry consumed, and returning
                            // false lets run go on to its next query.
                            String path = findIgnoredMatch(filename);
                            if (path != null) {
                                Logger.info("AutoUploader", "ignored " + filename);
                                ignoreList.remove(path);
                                // 転送済みとして記録だけする
                                recordImageUpload(id, dateModified);
                                return false;
                            }
                        }
                        // Image Auto Upload
                        enqueueUpload(new UploadEventListener(null) {

                            @Override
                            public void onTransferFinished(boolean succeeded, PrioritizedTask task) {
                                // Recording before calling super means the preferences already
                                // hold this id when super wakes the waiting thread, so the next
                                // pass excludes it; a failed transfer records nothing.
                                if (succeeded) {
                                    recordImageUpload(id, dateModified);
                                }
                                super.onTransferFinished(succeeded, task);
                            }
                        }, filename, server, destination, dateModified, dateTaken, imageMaxRetries, imageTimeout);
                        // Only the first eligible row is handled per call; run waits for its
                        // transfer to finish before asking for the next.
                        return true;
                    }
                } finally {
                    cursor.close();
                }
            }
            return false;
        }

        /**
         * 動画アップロードを終えたあとに、転送済みの日時とIDを記録します。
         */
        final void recordVideoUpload(long id, long dateModified) {
            // Same bookkeeping as recordImageUpload under the VideoLastUploaded keys: an equal
            // time appends the id, a newer time replaces the date and restarts the list with this
            // id.
            SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.bundle_name),
                    Context.MODE_PRIVATE);
            long latestDate = settings.getLong("VideoLastUploadedModifiedDate", 0);
            String stored = null;// カンマ区切りで前回にアップロードした動画ＩＤを記録する
            if (dateModified == latestDate) {
                // 以前にうまくいった次の動画なので、それまでに転送した動画IDに追記していく
                stored = settings.getString("VideoLastUploadedIds", null);
            } else if (dateModified > latestDate) {
                // 前回取得時よりも新しい動画。より最近の画像に更新したので前回までに転送した動画IDも以後は更新していきます。
                settings.edit().putLong("VideoLastUploadedModifiedDate", dateModified).commit();
            }
            String newIdList = stored == null ? String.valueOf(id) : stored + "," + id; // ","は{@link parseIds}定義に合わせてある。
            settings.edit().putString("VideoLastUploadedIds", newIdList).commit();
        }

        /**
         * Video counterpart of uploadNextImage, using the video table, recordVideoUpload and the
         * video retry count and timeout; the SQL that run builds for it has no futureBase cutoff.
         */
        private boolean uploadNextVideo(String server, String destination, String sql, List<Long> excludeList) {
            Cursor cursor;
            try {
                cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.DATE_MODIFIED,
                        MediaStore.Video.Media.DATE_TAKEN
                },
                        sql, null, MediaStore.Video.Media.DATE_MODIFIED
                                +
                                " ASC,"
                                +
                                MediaStore.Video.Media.DATE_TAKEN
                                +
                                " ASC");
                onQueryComplete();
            } catch (SecurityException e) {
                onError(e);
                return false;
            }

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(0);
                        String filename = cursor.getString(1);
                        // date_modifiedが0の場合はdatetakenを使う
                        long dateModified = cursor.getLong(2) == 0L ? cursor.getLong(3) : 1000 * cursor.getLong(2);
                        long dateTaken = cursor.getLong(3);

                        if (excludeList != null && excludeList.contains(id)) {
                            continue;
                        }
                        // ignoreListにあるものはリストから除くだけで転送しない
                        synchronized (ignoreList) {
                            String path = findIgnoredMatch(filename);
                            if (path != null) {
                                Logger.info("AutoUploader", "ignored " + filename);
                                ignoreList.remove(path);
                                // 転送済みとして記録だけする
                                recordVideoUpload(id, dateModified);
                                return false;
                            }
                        }
                        // Video Auto Upload
                        enqueueUpload(new UploadEventListener(null) {

                            @Override
                            public void onTransferFinished(boolean succeeded, PrioritizedTask task) {
                                if (succeeded) {
                                    recordVideoUpload(id, dateModified);
                                }
                                super.onTransferFinished(succeeded, task);
                            }
                        }, filename, server, destination, dateModified, dateTaken, videoMaxRetries, videoTimeout);
                        return true;
                    }
                } finally {
                    cursor.close();
                }
            }
            return false;
        }

        @Override
        public void run() {
            // Makes sure TelepathyManager is started, then repeats checks, a sleep and one
            // submission, waiting for each transfer to finish. It ends when a check fails, a
            // transfer fails, or nothing is left to queue; retry records whether the exit may
            // trigger the retry broadcast at the end.
            Logger.info("AutoUploader", "AutoUpload thread start.");

            boolean retry = false;
            try {
                // Starts TelepathyManager with the notification listener if it is not running;
                // TelepathyException2 from start is ignored, and IllegalStateException leads to
                // start(context) followed by start() again.
                if (!TelepathyManager.getInstance().isStarted()) {
                    if (StatusbarManager.getInstance() == null) {
                        StatusbarManager.initialize(context.getApplicationContext());
                    }
                    NotificationHelper.getInstance().init(context);
                    TelepathyManager.getInstance().setStateListener(NotificationHelper.getInstance().getConfig(), false);
                    try {
                        TelepathyManager.getInstance().start();
                    } catch (TelepathyException2 e) {
                        // 失敗してもいい
                    } catch (IllegalStateException e) {
                        // まだ起動してなかったようなのでTelepathyManagerを起動
                        try {
                            TelepathyManager.getInstance().start(context);
                            TelepathyManager.getInstance().start();
                        } catch (TelepathyException2 e2) {
                            // 失敗してもいい
                        }
                    }
                }
                // Registers this thread with TelepathyManager; the finally block removes it on
                // every exit, including exceptions.
                TelepathyManager.getInstance().addListener(this);

                while (true) {
                    if (cancelled) {
                        // 転送失敗で終了した場合もリトライの対象にする
                        retry = true;
                        break;
                    }
                    if (!canUpload()) {
                        // 転送できる状態ではない
                        retry = true;
                        break;
                    }
                    // Target device and directory are reread on each pass, so a change made
                    // through setUploadTarget applies to the next submission.
                    String server = getDevice(context);
                    String destination = getDirectory(context);
                    if (server == null) {
                        // 転送先デバイスが設定されていない
                        retry = true;
                        break;
                    } else if (destination == null) {
                        // 転送先ディレクトリが設定されていない
                        retry = true;
                        break;
                    }

                    // Unlike the other exits, an unreachable device leaves retry false, so no
                    // retry broadcast follows.
                    if (!isRemoteDeviceConnected(server)) {
                        // リモートデバイスが接続されていないor接続できない
                        Logger.debug("AutoUploader", "RemoteDevice is not connected.");
                        break;
                    }

                    // スレッドの休眠
                    long wait = context.getResources().getInteger(R.integer.autoupload_thread_wait);
                    // Sleeps for the autoupload_thread_wait integer resource, as milliseconds,
                    // before each round of queries; an interrupt restarts the loop with all
                    // checks.
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        Logger.error("AutoUploader", "Thread interrupted", e);
                        continue;
                    }

                    // The thread's own monitor is held from the queries through wait();
                    // onTransferFinished must take the same monitor to call notifyAll, so a finish
                    // reported from another thread cannot come before wait() starts.
                    synchronized (this) {
                        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.bundle_name),
                                Context.MODE_PRIVATE);

                        // Without a stored date the current time is used, so only media newer than
                        // now qualifies; the millisecond value is compared with DATE_TAKEN and the
                        // seconds copy with DATE_MODIFIED.
                        final long IMAGE_LAST_DATE = settings.getLong("ImageLastUploadedModifiedDate", System.currentTimeMillis());
                        final long IMAGE_LAST_DATE_IN_SECONDS = IMAGE_LAST_DATE / 1000L;
                        List<Long> downloadedImages = parseIds(settings.getString("ImageLastUploadedIds", null), ",");

                        boolean executedPendingImages = false;
                        boolean executedSyncedImages = false;
                        boolean executedVideo = false;
                        boolean executedSyncedVideo = false;

                        // 1. 前回転送した日時と同じ日時の、未転送のファイル
                        // 2. 前回転送した日時より後で、最も古い日時のファイル
                        // date_modifiedがない場合はdatetakenで比較する

                        // これより後のdate_modifiedは対象外とする
                        long futureBase = 32503647600l; // 3000/01/01 00:00:00 JST

                        // Step 1: images modified in the same second as the last recorded upload
                        // and not yet in ImageLastUploadedIds. Example: stored 5000000 with ids
                        // [3, 4]; rows 3, 4 and 5 have DATE_MODIFIED 5000, so id 5 is queued.
                        executedPendingImages = uploadNextImage(server, destination, Images.Media.DATE_MODIFIED + " IS NULL AND " +
                                Images.Media.DATE_TAKEN + " = " + IMAGE_LAST_DATE + " AND " + Images.Media.DATE_MODIFIED + " < " + futureBase +
                                " OR " + Images.Media.DATE_MODIFIED + " IS NOT NULL AND " + Images.Media.DATE_MODIFIED + " < " + futureBase + " AND " +
                                Images.Media.DATE_MODIFIED +
                                " = " + IMAGE_LAST_DATE_IN_SECONDS,
                                downloadedImages);

                        // Preparing step 2: the smallest DATE_TAKEN after the stored millis and
                        // the smallest DATE_MODIFIED after the stored seconds; despite their names
                        // both results are minimums, and both queries run on every pass.
                        String sqlImage = Images.Media.DATE_TAKEN + " > " + IMAGE_LAST_DATE;
                        // 前回より後で最も古い撮影日時
                        String maxDateTaken = queryMinValue(Images.Media.EXTERNAL_CONTENT_URI, Images.Media.DATE_TAKEN, sqlImage);

                        long IMAGE_LAST_DATE_ADJUSTED = IMAGE_LAST_DATE / 1000;
                        String sqlImage2 = Images.Media.DATE_MODIFIED + " > " + IMAGE_LAST_DATE_ADJUSTED;

                        // 前回より後で最も古い更新日時
                        String maxDateModified = queryMinValue(Images.Media.EXTERNAL_CONTENT_URI, Images.Media.DATE_MODIFIED, sqlImage2);

                        // Runs only when step 1 queued nothing and picks the first image at the
                        // next modified time. Example: after 5000 the smallest later modified time
                        // is 5060, so the oldest image at 5060 goes; no exclude list is needed,
                        // since ids are only recorded for the stored time.
                        if (!executedPendingImages) {
                            executedSyncedImages = uploadNextImage(server, destination, "(" + Images.Media.DATE_MODIFIED + " IS NULL" + " AND " +
                                    Images.Media.DATE_TAKEN +
                                    " = " + maxDateTaken + ") OR (" + Images.Media.DATE_MODIFIED +
                                    " IS NOT NULL" + " AND " + Images.Media.DATE_MODIFIED + " < " + futureBase + " AND " +
                                    Images.Media.DATE_MODIFIED + " = " + maxDateModified + ")", null);
                        }
                        // Videos are considered only when no image was queued, so images go first;
                        // the stored video date defaults to now, like the image one.
                        long lastVideoDate = settings.getLong("VideoLastUploadedModifiedDate", System.currentTimeMillis());
                        if (!executedPendingImages && !executedSyncedImages) {
                            long lastVideoDateInSeconds = lastVideoDate / 1000L;
                            List<Long> downloadedVideo = parseIds(settings.getString("VideoLastUploadedIds", null), ",");
                            // 動画があれば転送する
                            executedVideo = uploadNextVideo(
                                    server,
                                    destination,
                                    Video.Media.DATE_MODIFIED + " IS NULL AND " +
                                            Video.Media.DATE_TAKEN
                                            + " = " + lastVideoDate + " OR " + Video.Media.DATE_MODIFIED + " IS NOT NULL AND " +
                                            Video.Media.DATE_MODIFIED + " = " + lastVideoDateInSeconds,
                                    downloadedVideo);
                        }

                        // These minimum queries run whether or not a video was queued above; only
                        // the next step uses their results.
                        String sql2 = Video.Media.DATE_TAKEN + " > " + lastVideoDate;
                        // 前回より後で最も古い撮影日時
                        String maxDateTaken2 = queryMinValue(Video.Media.EXTERNAL_CONTENT_URI, Video.Media.DATE_TAKEN, sql2);

                        long lastVideoDateAdjusted = lastVideoDate / 1000L;
                        // 前回より後で最も古い更新日時
                        String sql2v2 = Video.Media.DATE_MODIFIED + " > " + lastVideoDateAdjusted;
                        String maxDateModified2 = queryMinValue(Video.Media.EXTERNAL_CONTENT_URI, Video.Media.DATE_MODIFIED, sql2v2);

                        // Last step: the first video at the next modified time after the stored
                        // one.
                        if (!executedPendingImages && !executedSyncedImages && !executedVideo) {
                            executedSyncedVideo = uploadNextVideo(server, destination, "(" + Video.Media.DATE_MODIFIED + " IS NULL" + " AND " +
                                    Video.Media.DATE_TAKEN +
                                    " = " + maxDateTaken2 + ") OR (" + Video.Media.DATE_MODIFIED +
                                    " IS NOT NULL" + " AND " + Video.Media.DATE_MODIFIED + " = " + maxDateModified2 + ")", null);
                        }
                        // Nothing was queued in any of the four steps, so the loop ends with retry
                        // set and the check after the loop decides on a retry.
                        if (!executedPendingImages && !executedSyncedImages &&
                                !executedVideo && !executedSyncedVideo) {
                            retry = true;
                            break;
                        } else {
                            // Blocks until onTransferFinished calls notifyAll; an interrupt is
                            // only logged, and the loop starts its next pass.
                            try {
                                // 転送完了まで待機
                                this.wait();
                            } catch (InterruptedException e) {
                                Logger.info("AutoUploader", "", e);
                            }
                        }
                    }
                }
            } finally {
                // Cleared under the AutoUploader monitor that start() also takes, so any later
                // start() creates a new thread.
                synchronized (AutoUploader.this) {
                    AutoUploader.this.uploadThread = null;
                }
                TelepathyManager.getInstance().removeListener(this);
            }
            Logger.info("AutoUploader", "AutoUpload thread end.");

            // 転送可能で未転送のファイルが残っていれば自身をRetry
            if (canUpload()) {
                // Asks for a new run by broadcast only when uploads are still allowed,
                // countPendingUploads finds files left and the exit set retry; an unreachable
                // device therefore never triggers it.
                if (countPendingUploads(context) > 0 && retry) {
                    Logger.debug("AutoUploader", "AutoUpload thread Retry.");
                    Intent intent = new Intent("com.ralverio.nasneaccess.autoupload.retry_autoupload");
                    context.sendBroadcast(intent);
                }
            }
        }

        /**
         * 転送リスナー.<br>
         * 転送の経過を登録済みのリスナーへ中継する
         */
        abstract class UploadEventListener extends ResultCallback {

            /**
             * Base callback for this thread's uploads: relays each event to the registered
             * progress listeners, cancels the task when uploading is no longer allowed, tracks the
             * device that failed, and wakes the waiting loop on finish. The subclasses in
             * uploadNextImage and uploadNextVideo add the upload record.
             */
            public UploadEventListener(Handler handler) {
                super(handler);
            }

            @Override
            public void onTransferProgress(long startPos, long totalSize, PrioritizedTask task) {
                // Copied under the lock and dispatched outside it, so a listener may add or remove
                // listeners during dispatch and no lock is held while callbacks run.
                List<ResultCallback> listenerList;
                synchronized (listeners) {
                    listenerList = new ArrayList<ResultCallback>(listeners);
                }
                for (ResultCallback listener : listenerList) {
                    listener.dispatchProgress(startPos, totalSize, task);
                }

                // アップロード中に転送タイミングが変更されたが、既にLoadingManagerにキューに追加されている
                // このときに転送をできなくして諦めさせる
                if (!canUpload()) {
                    LoadingManager.getInstance().cancel(task.getSequence());
                }
            }

            @Override
            public void onTransferStarted(final long request, PrioritizedTask task) {
                List<ResultCallback> listenerList;
                synchronized (listeners) {
                    listenerList = new ArrayList<ResultCallback>(listeners);
                }
                for (ResultCallback listener : listenerList) {
                    listener.dispatchStarted(request, task);
                }
                lastUploadItem = task;

                // アップロード中に転送タイミングが変更されたが、既にLoadingManagerにキューに追加されている
                // このときに転送をできなくして諦めさせる
                if (!canUpload()) {
                    LoadingManager.getInstance().cancel(task.getSequence());
                }
            }

            @Override
            public void onTransferFailed(final PrioritizedTask task, Throwable e) {
                List<ResultCallback> listenerList;
                synchronized (listeners) {
                    listenerList = new ArrayList<ResultCallback>(listeners);
                }
                for (ResultCallback listener : listenerList) {
                    listener.dispatchFailed(task, e);
                }
                // エラーになった接続先を設定
                RemoteDeviceCache remoteDeviceCache = RemoteDeviceCache.getInstance();
                if (remoteDeviceCache != null) {
                    // Assumes task is an UploadRequest, as each request built by enqueueUpload is;
                    // any other task type throws ClassCastException here.
                    remoteDeviceCache.setUploadErrorDeviceId(((UploadRequest) task).getServer());
                }
                lastUploadItem = null;
            }

            @Override
            public void onTransferFinished(final boolean succeeded, final PrioritizedTask task) {
                List<ResultCallback> listenerList;
                synchronized (listeners) {
                    listenerList = new ArrayList<ResultCallback>(listeners);
                }

                // エラーフラグをクリア
                if (succeeded) {
                    // エラーになった接続先のフラグをクリアする
                    RemoteDeviceCache remoteDeviceCache = RemoteDeviceCache.getInstance();
                    if (remoteDeviceCache != null) {
                        remoteDeviceCache.clearUploadErrorDeviceId();
                    }
                }

                for (ResultCallback listener : listenerList) {
                    listener.dispatchFinished(succeeded, task);
                }

                lastUploadItem = null;
                // 待機スレッドの解除 => 次やる
                synchronized (UploadThread.this) {
                    if (!succeeded) {
                        // エラー発生時は転送ループを終了する
                        cancelled = true;
                    }
                    UploadThread.this.notifyAll();
                }
            }
        }
    }

    /**
     * 自動アップロードスレッドを開始します。
     * 
     * @param context アプリコンテキスト
     */
    public void start(Context context) {
        // Reloads lastUploadedTime from preferences on every call, then starts a thread only if
        // none is running; the thread's finally block clears uploadThread under this same monitor.
        synchronized (this) {
            SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.bundle_name),
                    Context.MODE_PRIVATE);
            lastUploadedTime = pref.getLong("LastUploadedTime", 0);
            if (uploadThread == null) {
                uploadThread = new UploadThread(context);
                uploadThread.start();
            }
        }
    }

    /**
     * listener登録
     */
    public void setListener(PermissionHelper.PermissionResultCallback listener) {
        // Replaces any earlier permission callback; null turns the reports off.
        this.listener = listener;
    }

    /**
     * 転送進捗を通知するリスナーを追加する。
     */
    public void addListener(ResultCallback listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * ファイルをこれから自動アップロードされないようにします。
     * 
     * @param filename 自動アップロードしないファイル
     */
    public void addToIgnoreList(String filename) {

        // A null name throws at once. Duplicates are kept; an entry stays until a media row
        // matches it during upload, which removes one entry, while countPendingUploads leaves out
        // matched files but keeps the entries.
        if (filename == null) {
            throw new NullPointerException();
        }

        synchronized (ignoreList) {
            Logger.info("AutoUploader", "add to IgnoreList " + filename);
            ignoreList.add(filename);
        }
    }

    /**
     * 自動アップロードの実行タイミングを設定します。
     * 
     * @param context アプリケーションコンテキスト
     * @param timing 自動アップロードするタイミング（Wi-Fi / 移動体）
     * @return 設定が成功したときにtrue
     */
    public boolean setUploadTiming(Context context, UploadTiming timing) {
        // Writes the timing only when it differs from the stored name, returning the commit
        // result; an unchanged value returns true with no write. Only a switch to ALWAYS starts
        // AutoUploaderService.
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.bundle_name),
                Context.MODE_PRIVATE);
        String prevTiming = settings.getString("AutoUploadTiming", null);
        if (!timing.name().equals(prevTiming)) {
            if (timing == UploadTiming.ALWAYS) {
                // 設定の更新時にはAutoUploaderService起動
                Intent intent = new Intent(context, AutoUploaderService.class);
                // From API 26 a background caller starts the service with startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            }
            return settings.edit().putString("AutoUploadTiming", timing.name()).commit();
        }
        return true;
    }

    /**
     * 自動アップロードの転送先を設定します。
     * 
     * @param context アプリケーションコンテキスト
     * @param destDeviceId 転送先デバイスId
     * @param destDir 転送先ディレクトリ
     * @return 実行結果
     */
    public boolean setUploadTarget(Context context, String destDeviceId, String destDir) {
        // Both arguments are required; device id and directory are written together in one commit,
        // and the method returns true when it skips the write.
        if (destDeviceId == null || destDir == null) {
            throw new NullPointerException();
        }

        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.bundle_name),
                Context.MODE_PRIVATE);
        String prevDeviceId = settings.getString("AutoUploadDevice", null);
        String prevDir = settings.getString("AutoUploadDir", null);
        if (!destDeviceId.equals(prevDeviceId) || !destDeviceId.equals(prevDir)) {
            return settings.edit().putString("AutoUploadDevice", destDeviceId).putString("AutoUploadDir", destDir).commit();
        }
        return true;
    }

    /**
     * 自動アップロードの設定を変更します。
     * 
     * @param context アプリケーションコンテキスト
     * @param enabled 変更する設定
     * @return 設定が成功したときにtrue
     */
    public boolean setEnabled(Context context, boolean enabled) {
        boolean result = true;
        // Acts only when the flag actually changes and returns true without writing otherwise;
        // each change starts AutoUploaderService.
        if (isEnabled(context) != enabled) {
            SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.bundle_name),
                    Context.MODE_PRIVATE)
                    .edit();
            editor.putBoolean("AutoUploadEnabled", enabled);
            if (enabled) { // On
                // Enabling stamps both last-upload dates with now, so media already on the device
                // counts as uploaded and only newer files are sent.
                editor.putLong("ImageLastUploadedModifiedDate",
                        System.currentTimeMillis());
                editor.putLong("VideoLastUploadedModifiedDate",
                        System.currentTimeMillis());
            } else { // Off
                // Disabling removes the dates, so countPendingUploads finds neither key and
                // returns 0, and the in-memory last upload time is reset.
                editor.remove("ImageLastUploadedModifiedDate");
                editor.remove("VideoLastUploadedModifiedDate");
                editor.remove("LastUploadedTime");
                lastUploadedTime = 0;
            }

            // Committed synchronously; the result becomes the return value.
            result = editor.commit();
            // ON/OFF問わず毎回AutoUploaderServiceを起動
            Intent intent = new Intent(context, AutoUploaderService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
        return result;
    }

    /**
     * 最終転送日時を取得
     * 
     * @return 最終転送日時
     */
    public long getLastUploadedTime() {
        // In-memory value: 0 until start() loads it, updated by each submission, and reset by
        // setEnabled(false).
        return lastUploadedTime;
    }

    /**
     * 自動アップロードの転送先デバイスを取得します。
     * 
     * @param context アプリケーションコンテキスト
     * @return 設定されているデバイスId
     */
    public String getDevice(Context context) {
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.bundle_name),
                Context.MODE_PRIVATE);
        // Null when no target device has been set; run then ends with retry set.
        return settings.getString("AutoUploadDevice", null);
    }

    /**
     * listener解除
     */
    public void removeListener(ResultCallback listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * 自動アップロードの転送先ディレクトリを取得します。
     * 
     * @param context アプリケーションコンテキスト
     * @return 設定されている転送先ディレクトリ
     */
    public String getDirectory(Context context) {
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.bundle_name),
                Context.MODE_PRIVATE);
        return settings.getString("AutoUploadDir", null);
    }

    /**
     * 自動アップロードの有効状態を取得します。
     * 
     * @param context アプリケーションコンテキスト
     * @return 自動アップロードが有効な場合にtrue
     */
    public boolean isEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.bundle_name),
                Context.MODE_PRIVATE);
        return settings.getBoolean("AutoUploadEnabled", false);
    }

    /**
     * 自動アップロードのタイミングを取得します。
     * 
     * @param context アプリケーションコンテキスト
     * @return 設定されている自動アップロードのタイミング
     */
    public UploadTiming getUploadTiming(Context context) {
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.bundle_name),
                Context.MODE_PRIVATE);
        // A stored name must match an UploadTiming constant, or valueOf throws
        // IllegalArgumentException; the default is WIFI_ONLY.
        return UploadTiming.valueOf(settings.getString("AutoUploadTiming", defaultTiming));
    }

    /**
     * 未転送のファイル件数を数えます。
     * ローカルのメディアDBを検索します。
     * 
     * @param context アプリケーションコンテキスト
     * @return 自動アップロードのファイル件数
     **/
    public int countPendingUploads(Context context) {
        // Counts media rows modified or taken at or after the stored dates, minus recorded ids and
        // ignored files. Each media type is counted only when its date key exists, so a disabled
        // uploader reports 0; run uses the count to decide on the retry broadcast.
        int count = 0;
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.bundle_name),
                Context.MODE_PRIVATE);
        if (settings.contains("ImageLastUploadedModifiedDate")) {
            Cursor cursor;
            long last = settings.getLong("ImageLastUploadedModifiedDate", 0);
            List<Long> exclude = parseIds(settings.getString("ImageLastUploadedIds", null), ",");

            // 前回の転送後に変更されたファイルがあるか検索します。
            final long future = 32503647600l; // 3000/01/01 00:00:00 JST
            StringBuilder sb = new StringBuilder();
            // The comparisons use >=, so files at the stored time itself are counted too;
            // DATE_MODIFIED is compared with last / 1000 and DATE_TAKEN with last, and modified
            // times at or above future are left out. Example: last 5000000 gives DATE_MODIFIED >=
            // 5000.
            sb.append("(")
                    .append("(")
                    .append(MediaStore.Images.Media.DATE_MODIFIED)
                    .append(" IS NULL AND ")
                    .append(MediaStore.Images.Media.DATE_TAKEN)
                    .append(" >= ")
                    .append(last)
                    .append(") AND (")
                    .append(MediaStore.Images.Media.DATE_MODIFIED)
                    .append(" < ")
                    .append(future)
                    .append(")")
                    .append(") OR (")
                    .append("(")
                    .append(MediaStore.Images.Media.DATE_MODIFIED)
                    .append(" IS NOT NULL AND ")
                    .append(MediaStore.Images.Media.DATE_MODIFIED)
                    .append(" >= ")
                    .append((last / 1000L))
                    .append(") AND (")
                    .append(MediaStore.Images.Media.DATE_MODIFIED)
                    .append(" < ")
                    .append(future)
                    .append("))");
            if (exclude != null) {
                for (long id : exclude) {
                    // Each recorded id appends an "AND _ID != id" clause, so the SQL grows with
                    // the id list.
                    sb.append(" AND ").append(MediaStore.Images.Media._ID).append(" != ").append(id);
                }
            }
            try {
                cursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] {
                                MediaStore.Images.Media.DATA
                        },
                        sb.toString(), null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Ignored files are not counted, but their ignore entries stay; only the
                        // upload path removes them.
                        if (findIgnoredMatch(cursor.getString(0)) == null) {
                            count++;
                        }
                    }
                    cursor.close();
                }
                onQueryComplete();
            } catch (SecurityException e) {
                onError(e);
            }
        }
        // Video count built the same way, without the future cutoff.
        if (settings.contains("VideoLastUploadedModifiedDate")) {
            Cursor cursor;
            long last = settings.getLong("VideoLastUploadedModifiedDate", 0);
            List<Long> exclude = parseIds(settings.getString("VideoLastUploadedIds", null), ",");
            StringBuilder sb = new StringBuilder();
            sb.append("(")
                    .append("(")
                    .append(MediaStore.Video.Media.DATE_MODIFIED)
                    .append(" IS NULL AND ")
                    .append(MediaStore.Video.Media.DATE_TAKEN)
                    .append(" >= ")
                    .append(last)
                    .append(") OR (")
                    .append(MediaStore.Video.Media.DATE_MODIFIED)
                    .append(" IS NOT NULL AND ")
                    .append(MediaStore.Video.Media.DATE_MODIFIED)
                    .append(" >= ")
                    .append((last / 1000L))
                    .append("))");
            if (exclude != null) {
                for (long id : exclude) {
                    sb.append(" AND ").append(MediaStore.Video.Media._ID).append(" != ").append(id);
                }
            }
            try {
                cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {
                        MediaStore.Video.Media.DATA
                }, sb.toString(), null,
                        null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        if (findIgnoredMatch(cursor.getString(0)) == null) {
                            count++;
                        }
                    }
                    cursor.close();
                }
                onQueryComplete();
            } catch (SecurityException e) {
                onError(e);
            }
        }
        return count;
    }

    /**
     * Reports a permission grant to the callback after each query that returns without
     * SecurityException, including queries that find nothing.
     */
    private void onQueryComplete() {
        if (listener != null) {
            listener.onPermissionsGranted();
        }
    }
}
