/*
 * Keeps a local SQLite cache of the media files found on remote devices. Contents holds one row
 * per file, and UpdateHistroy records import progress for each device and share (/disk0/share or
 * /disk1/share). The onDirectory* and onFile* callbacks patch rows directly, while startUpdate and
 * updateAllDevices queue jobs for one background UpdateThread: it runs a breadth-first full import
 * the first time, and later imports only the directories the server lists for a range of change
 * ids. Writes go through mWritableDB under mLockW and reads through mReadableDB under mLockR; the
 * monitor of this guards database creation, the worker thread and the broadcast state. Most
 * database methods first call ensureDatabase, and status broadcasts tell listeners when rows start
 * to change (1) and when a device's job ends (0).
 */
package com.draratro.dali.telepathyandroidclientlibrary.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import com.draratro.dali.codec.Logger;
import com.draratro.dali.codec.PathUtils;
import com.draratro.dali.telepathyandroidclientlibrary.R;
import com.draratro.dali.telepathyandroidclientlibrary.common.ConnectionSettings;
import com.draratro.dali.telepathyandroidclientlibrary.device.ConnectionManager;
import com.draratro.dali.telepathyandroidclientlibrary.device.DeviceCaptureClient;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathySystem;
import com.draratro.dali.telepathyandroidclientlibrary.settings.NasneDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDeviceManager;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDirectory;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheDataBaseManager {
    private final static String TAG = "CacheDataBaseManager";
    /**
     * Name of the SharedPreferences file that holds the chosen StorageType under
     * KEY_DATA_BASE_FILE_PATH.
     */
    private final static String FILE_CAPTURE_DATA_BASE = "CacheDataBaseFilePath";
    /**
     * Name of the marker file in the internal files directory; ensureDatabase treats its absence
     * as a reason to delete the external database file and build a new helper.
     */
    private final static String FILE_FILE_MANAGER_FILE_PATH = "FileManager";
    /**
     * Preference key whose value is a StorageType name; getStorageType reads it and changeStorage
     * writes it after the old files are deleted.
     */
    private final static String KEY_DATA_BASE_FILE_PATH = "databasepath";

    /**
     * Where Contents.db lives: INT_MEMORY uses the app database directory, SDCARD the app external
     * files directory.
     */
    public enum StorageType {
        INT_MEMORY,
        SDCARD,
    }
    
    /**
     * Value for metadata that has none and for parentDirName at a share root, so those columns
     * hold an empty string rather than null.
     */
    private final static String DEFAULT_NULL_STRING = "";
    private int mDbRecordLimit;
    
    /**
     * Process-wide instance built lazily by getInstance; the Context passed on the first call is
     * the one kept for the life of the process.
     */
    private static CacheDataBaseManager sInstance = null;    
    
    /**
     * Read handle used by rawQuery, updateAllDevices, collectDevicePaths and getImportPath;
     * assigned by ensureDatabase and guarded by mLockR.
     */
    private SQLiteDatabase mReadableDB = null;
    /**
     * Write handle guarded by mLockW; each writer checks it for null after ensureDatabase, because
     * creation can fail and changeStorage sets it to null.
     */
    private SQLiteDatabase mWritableDB = null;
    /**
     * Opens Contents.db at the path for the current StorageType; null until ensureDatabase
     * succeeds and again after changeStorage drops it.
     */
    private DatabaseHelper mDatabaseHelper = null;
    private Context mContext = null;
    /**
     * Worker that drains the job queue; startUpdate replaces it with a new thread once the
     * previous one is no longer alive.
     */
    private UpdateThread mUpdateThread = null;
    /**
     * True only while VACUUM runs in vacuumDatabase; rawQuery checks it and throws instead of
     * reading.
     */
    private boolean mIsVacuuming = false;
    /**
     * Monitor for mWritableDB and for each statement run on it, including the transactions the
     * upload callbacks open.
     */
    private final Object mLockW = new Object();
    /**
     * Monitor for mReadableDB; taken separately from mLockW so readers do not wait on the write
     * lock.
     */
    private final Object mLockR = new Object();
    /**
     * Broadcast state for sendUpdateStatus: set by the first status 1 and cleared by the next
     * status 0; isUpdating returns it.
     */
    private boolean mUpdateStatusTransitStarted = false;

    /**
     * Fallback tag texts from resources that buildContentValues writes into audio rows whose tags
     * are empty.
     */
    private String mDefaultTitle = null;
    private String mDefaultTitleHiragana = null;
    private String mDefaultAlbum = null;
    private String mDefaultAlbumHiragana = null;
    private String mDefaultArtist = null;
    private String mDefaultArtistHiragana = null;
    private String mDefaultGenre = null;
    private String mDefaultGenreHiragana = null;

    /**
     * Error raised inside an uploadFiles callback; the import thread clears it before an upload
     * and throws it after onFinished, because the callback itself cannot throw into the import.
     */
    private Exception mUpdateError = null;
    
    /**
     * Synchronized on the class, so concurrent first calls build only one instance.
     */
    public static synchronized CacheDataBaseManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CacheDataBaseManager(context);
        }
        return sInstance;
    }

    /**
     * Reads the record limit and the default tag texts from resources, then opens the database; a
     * failure to open is only logged, and later calls try again through ensureDatabase.
     */
    private CacheDataBaseManager(Context context) {
        mContext = context;
        mDbRecordLimit = mContext.getResources().getInteger(
                R.integer.record_limit);

        mDefaultTitle = context.getResources().getString(R.string.initial_title);
        mDefaultTitleHiragana = context.getResources().getString(R.string.initial_title_hiragana);

        mDefaultAlbum = context.getResources().getString(R.string.initial_album);
        mDefaultAlbumHiragana = context.getResources().getString(R.string.initial_album_hiragana);

        mDefaultArtist = context.getResources().getString(R.string.initial_artist);
        mDefaultArtistHiragana = context.getResources().getString(R.string.initial_artist_hiragana);

        mDefaultGenre = context.getResources().getString(R.string.initial_genre);
        mDefaultGenreHiragana = context.getResources().getString(R.string.initial_genre_hiragana);
        
        try {
            ensureDatabase();
        } catch (IllegalArgumentException iae) {
            Logger.warn(TAG, "", iae);
        } catch (SQLiteException e) {
            Logger.warn(TAG, "", e);
        }

        // Ends any transaction still open on the write handle before the manager is handed out.
        synchronized (mLockW) {
            if (mWritableDB != null && mWritableDB.inTransaction()) {
                mWritableDB.endTransaction();
            }
        }
    }

    /**
     * Opens the database eagerly under the monitor of this; unlike the other entry points,
     * exceptions from ensureDatabase are not caught here and reach the caller.
     */
    public void openDatabase(){
        synchronized (this) {
            ensureDatabase();
            if (mDatabaseHelper != null) {
                mDatabaseHelper.getWritableDatabase();
            }
        }
    }
    
    /**
     * Removes the rows of the directory and of everything below it for that device.
     */
    public void onDirectoryDeleted(RemoteDirectory directory) {
        Logger.debug(TAG, "updateRecordByDirDelete " + directory.getFileName());

        deleteDirectoryRecords(directory.getDeviceId(), directory.getPath());
    }

    /**
     * Rewrites the path prefix of each row under the renamed directory. Example: renaming
     * /disk0/share/a to b gives oldSubPath /disk0/share/a, and a row with path /disk0/share/a/x
     * becomes /disk0/share/b/x.
     */
    public void onDirectoryRenamed(RemoteDirectory directory, String oldName) {
        Logger.debug(TAG, "updateRecordByDirRename from " + oldName + " to " + directory.getPath());

        try {
            ensureDatabase();
        } catch (IllegalArgumentException iae) {
            Logger.warn(TAG, "", iae);
            return;
        } catch (SQLiteException e) {
            Logger.warn(TAG, "", e);
            return;
        }
        
        synchronized (mLockW) {
            if (mWritableDB == null) {
                return;
            }
            // modifiedTime 0 and an empty thumbnail make isChanged report these rows as changed,
            // so the next diff import fetches their metadata again.
            ContentValues values = new ContentValues();
            values.put("modifiedTime", 0);
            values.put("thumbnail", "");
    
            String deviceId = directory.getDeviceId();
            String oldSubPath = PathUtils.getParentPath(directory.getPath()) + "/" + oldName;
            String selection = "tpDeviceId = ? AND (path = ? OR path like ?)";
            
            // Must run before the path rewrite below, because it selects the rows by their old
            // path.
            mWritableDB.update("Contents", values, selection, new String[] { deviceId, oldSubPath, oldSubPath + "/%" });

            // SQLite replace() swaps occurrences of the old path for the new one in the matched
            // rows, which are the directory itself (path = ?) and its descendants (path like ?/%).
            mWritableDB.execSQL(
                    "update Contents set path = replace(path, ?, ?) where tpDeviceId = ? AND (path = ? OR path like ?)", 
                    new String[] { oldSubPath, directory.getPath(), deviceId, oldSubPath, oldSubPath + "/%" });
        }
    }

    public void onFileDeleted(RemoteFile file) {
        Logger.debug(TAG, "updateRecordByFileDelete " + file.getFileName());

        // In this table the fileName column holds file.getFileName(), and the path column holds
        // the parent of file.getPath().
        deleteFileRecord(file.getDeviceId(), PathUtils.getParentPath(file.getPath()), file.getFileName());
    }

    /**
     * Moves the row of a file into another directory by rewriting its device, path and location
     * columns in place; fileName is kept and the metadata columns stay as they were.
     */
    public void onFileMoved(RemoteFile file, RemoteDirectory directory) {
        Logger.debug(TAG, "updateRecordByFileMove " + file.getPath() + " to " + directory.getPath());

        try {
            ensureDatabase();
        } catch (IllegalArgumentException iae) {
            Logger.warn(TAG, "", iae);
            return;
        } catch (SQLiteException e) {
            Logger.warn(TAG, "", e);
            return;
        }

        synchronized (mLockW) {
            if (mWritableDB == null) {
                return;
            }
            // Looks for a row that already carries the same name in the target directory; it is
            // deleted before the move so two rows never share one location.
            Cursor cursor = mWritableDB.query("Contents", 
                    new String[] { "_id" },
                    "tpDeviceId = ? AND path = ? AND fileName = ?",
                    new String[] { directory.getDeviceId(), directory.getPath(), file.getFileName() }, null, null, null);
    
            boolean exists = cursor != null ? (cursor.getCount() != 0) : false;
            if (cursor != null) {
                cursor.close();
            }
    
            ContentValues values = new ContentValues();

            // Storage type 0 for paths under /disk0/share and 1 for all others, the same rule
            // buildContentValues applies.
            int storageType = directory.getPath().indexOf("/disk0/share") >= 0 ? 0 : 1;
            // parentDirName is the last segment of the target directory, left empty when that
            // segment is share, as for a share root.
            String parentName = PathUtils.getFileName(directory.getPath());
            String parentNameHiragana = toHiragana(parentName);
            if (parentName.equals("share")) {
                parentName = DEFAULT_NULL_STRING;
                parentNameHiragana = DEFAULT_NULL_STRING;
            }

            values.put("tpDeviceId", directory.getDeviceId());
            values.put("storageType", storageType);
            values.put("path", directory.getPath());
            values.put("modifiedTime", 0);
            values.put("thumbnail", "");

            values.put("parentDirName", parentName);
            values.put("parentDirNameHiragana", parentNameHiragana);
            
            // The delete of the conflicting row and the move share one transaction, so an
            // exception between them rolls both back.
            try {
                mWritableDB.beginTransaction();
                if (exists) {
                    mWritableDB.delete("Contents", "tpDeviceId = ? AND path = ? AND fileName = ?",
                            new String[] { directory.getDeviceId(), directory.getPath(), file.getFileName() });
                }
                String where = "tpDeviceId = ? AND path = ? AND fileName = ?";
                String[] whereArgs = new String[] { file.getDeviceId(), PathUtils.getParentPath(file.getPath()), file.getFileName() };

                // Selects the source row by its old device, parent path and name; if no source row
                // exists nothing is updated, and a target row deleted above stays deleted.
                mWritableDB.update("Contents", values, where, whereArgs);
                mWritableDB.setTransactionSuccessful();
            } finally {
                mWritableDB.endTransaction();
            }
        }
    }

    /**
     * Creates or overwrites the row for newFileName in the target directory, copying the metadata
     * columns of the source row; with modifiedTime 0 the copy is still refreshed by the next diff
     * import.
     */
    public void onFileCopied(RemoteFile file, RemoteDirectory directory, String newFileName) {
        Logger.debug(TAG, "updateRecordByFileCopy " + file.getPath());

        try {
            ensureDatabase();
        } catch (IllegalArgumentException iae) {
            Logger.warn(TAG, "", iae);
            return;
        } catch (SQLiteException e) {
            Logger.warn(TAG, "", e);
            return;
        }

        synchronized (mLockW) {
            if (mWritableDB == null) {
                return;
            }
            // Checked first so the end of the method can choose between updating and inserting the
            // target row.
            Cursor cursor = mWritableDB.query("Contents", 
                    new String[] { "_id" },
                    "tpDeviceId = ? AND path = ? AND fileName = ?",
                    new String[] { directory.getDeviceId(), directory.getPath(), newFileName }, null, null, null);
    
            boolean exists = false;
            if (cursor != null) {
                exists = cursor.getCount() != 0;
                cursor.close();
            }
                    
            ContentValues values = new ContentValues();
            
            int storageType = directory.getPath().indexOf("/disk0/share") >= 0 ? 0 : 1;

            String parentName = PathUtils.getFileName(directory.getPath());
            String parentNameHiragana = toHiragana(parentName);
            if (parentName.equals("share")) {
                parentName = DEFAULT_NULL_STRING;
                parentNameHiragana = DEFAULT_NULL_STRING;
            }
            
            values.put("tpDeviceId", directory.getDeviceId());
            values.put("storageType", storageType);
            values.put("path", directory.getPath());
            values.put("fileName", newFileName);
            values.put("modifiedTime", 0);
            values.put("thumbnail", "");

            values.put("parentDirName", parentName);
            values.put("parentDirNameHiragana", parentNameHiragana);
            
            // Time the copy row was written, in epoch milliseconds.
            values.put("updatedDbDate", System.currentTimeMillis());

            // The indexes read below follow this projection: 3 mimeType, 4 extension, 6 size, 7
            // duration, 9 to 20 title through trackNumber. Columns 0 to 2, 5, 8, 21 and 22 are
            // selected, but the copy keeps the values set above for them.
            Cursor metaDataCursor = mWritableDB.query("Contents", new String[] {
                    "tpDeviceId",
                    "storageType",
                    "path",
                    "mimeType",
                    "extension",
                    "fileName",
                    "size", 
                    "duration", 
                    "modifiedTime", 
                    "title",
                    "titleHiragana",
                    "releasedTime",
                    "TimeDiff",                    
                    "genre",
                    "genreHiragana",
                    "artist",
                    "artistHiragana",
                    "album",
                    "albumHiragana",
                    "description",
                    "trackNumber",
                    "thumbnail",
                    "updatedDbDate" },
                    "tpDeviceId= ? AND path= ? AND fileName= ?",
                    new String[] { file.getDeviceId(), PathUtils.getParentPath(file.getPath()), file.getFileName() }, null, null, null);
    
            // With no source row only the location columns set above are written, so an inserted
            // copy has no metadata until it is refreshed.
            if (metaDataCursor != null) {
                if (metaDataCursor.getCount() != 0) {
                    metaDataCursor.moveToFirst();
        
                    values.put("mimeType", metaDataCursor.getString(3));
                    values.put("extension", metaDataCursor.getString(4));
                    values.put("size", metaDataCursor.getLong(6));
                    values.put("duration", metaDataCursor.getInt(7));
                    values.put("title", metaDataCursor.getString(9));
                    values.put("titleHiragana", metaDataCursor.getString(10));
                    values.put("releasedTime", metaDataCursor.getLong(11));
                    values.put("TimeDiff", metaDataCursor.getDouble(12));
                    values.put("genre", metaDataCursor.getString(13));
                    values.put("genreHiragana", metaDataCursor.getString(14));
                    values.put("artist", metaDataCursor.getString(15));
                    values.put("artistHiragana", metaDataCursor.getString(16));
                    values.put("album", metaDataCursor.getString(17));
                    values.put("albumHiragana", metaDataCursor.getString(18));
                    values.put("description", metaDataCursor.getString(19));
                    values.put("trackNumber", metaDataCursor.getInt(20));
                }
                metaDataCursor.close();
            }               
            
            // An existing target row is overwritten in place and keeps its _id.
            if (exists) {
                mWritableDB.update("Contents", values, 
                        "tpDeviceId = ? AND path = ? AND fileName = ?", 
                        new String[] { directory.getDeviceId(), directory.getPath(), newFileName });
            } else {
                mWritableDB.insert("Contents", null, values);
            }
        }
    }

    /**
     * Renames one row in place; the row is found by its parent path and the old name.
     */
    public void onFileRenamed(RemoteFile file, String oldFileName) {
        Logger.debug(TAG, "updateRecordByFileRename " + file.getPath());

        try {
            ensureDatabase();
        } catch (IllegalArgumentException iae) {
            Logger.warn(TAG, "", iae);
            return;
        } catch (SQLiteException e) {
            Logger.warn(TAG, "", e);
            return;
        }
        
        synchronized (mLockW) {
            if (mWritableDB == null) {
                return;
            }
            ContentValues values = new ContentValues();
            // The new name goes into fileName, which holds getFileName() in this table.
            // modifiedTime 0 forces a metadata refresh later.
            values.put("fileName", file.getFileName());
            values.put("modifiedTime", 0);
            values.put("thumbnail", "");
            
            String deviceId = file.getDeviceId();
            String path = PathUtils.getParentPath(file.getPath());
            String where = "tpDeviceId = ? AND path = ? AND fileName = ?";
    
            mWritableDB.update("Contents", values, where, new String[] { deviceId, path, oldFileName });
        }
    }

    /**
     * Queues work for the device and creates a new UpdateThread when none is alive. Status 0
     * queues two entries, one per share; any other status queues a single entry with the external
     * flag false. The status value is handed to each entry.
     */
    public void startUpdate(String deviceId, int status){
        boolean enqueued;
        synchronized (this) {
            boolean isStart = false;
            if (mUpdateThread == null || !mUpdateThread.isAlive()) {
                mUpdateThread = new UpdateThread();
                isStart = true;
            }
            if (status == 0) {
                // Update both internal and external storage
                enqueued = mUpdateThread.enqueue(new SortableEntry(deviceId, false, status));
                enqueued = mUpdateThread.enqueue(new SortableEntry(deviceId, true, status));

            } else {
                enqueued = mUpdateThread.enqueue(new SortableEntry(deviceId, false, status));
            }
            // A new thread starts only after its first entries are queued, so it does not find an
            // empty queue and end at once.
            if (isStart) {
                mUpdateThread.start();
            }
        }
        // enqueue refuses entries once the running thread has found its queue empty and set mDone.
        // The caller then polls every 500 ms until that thread dies and calls itself again, which
        // creates a fresh thread.
        if (!enqueued) {
            while (mUpdateThread != null && mUpdateThread.isAlive()) {
                SystemClock.sleep(500);
            }
            startUpdate(deviceId, status);
        }
    }

    /**
     * Moves the cache by dropping it: stops the worker, closes both handles, deletes the current
     * database files, stores the new type and queues an update of all devices, which rebuilds the
     * database at the new place. Returns true at once when the type is unchanged, false when the
     * wait is interrupted or the old file cannot be deleted.
     */
    public boolean changeStorage(CacheDataBaseManager.StorageType storageType) {
        boolean result = true;

        StorageType currStorageType = getStorageType();

        if (currStorageType.name().equals(storageType.name())) {
            return result;
        }

        synchronized (this) {
            // requestStop makes the worker leave its loop; its run ends with notifyAll on this
            // manager, which wakes this wait.
            if (mUpdateThread != null && mUpdateThread.isAlive()) {
                mUpdateThread.requestStop();
                try {
                    wait();
                } catch (InterruptedException ie) {
                    Logger.error(TAG, "", ie);
                    result = false;
                    return result;
                }
            }

            // Each handle is closed under its own lock, and the helper is dropped so the next
            // ensureDatabase builds one for the new path.
            mUpdateThread = null;
            synchronized (mLockR) {
                if (mReadableDB != null) {
                    mReadableDB.close();
                    mReadableDB = null;
                }
            }
            synchronized (mLockW) {
                if (mWritableDB != null) {
                    mWritableDB.close();
                    mWritableDB = null;
                }
            }
            mDatabaseHelper = null;

            // Deletes the files at the old location; when that fails the preference is left as it
            // was and no update is queued.
            result = deleteDatabaseFiles(currStorageType);
            if(result){
                // Store current selection
                SharedPreferences preference = mContext.getSharedPreferences(FILE_CAPTURE_DATA_BASE, 
                        Context.MODE_PRIVATE);
                preference.edit().putString(KEY_DATA_BASE_FILE_PATH, storageType.name()).commit();
                Logger.debug(TAG, "database storage changed.");
            }else { 
                return result;
            }
            // Reopens the database at the new location through ensureDatabase and queues jobs for
            // each known device.
            updateAllDevices();
        }
        return result;
    }
        
    /**
     * When TelepathySystem reports onStop, updateAllDevices runs on a new thread, so the listener
     * returns without waiting for the device list or the database.
     */
    void registerListener() {
        TelepathySystem system = TelepathySystem.getInstance();
        TelepathySystem.SystemState listener = new TelepathySystem.SystemState() {

            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        updateAllDevices();
                    }
                });
                t.start();
            }

            @Override
            public void onPreNotify() {
            }

            @Override
            public void onPostNotify() {
            }

        };
        system.addStateListener(listener);
    }

    /**
     * No stored value gives INT_MEMORY; any stored value other than the INT_MEMORY name gives
     * SDCARD.
     */
    public CacheDataBaseManager.StorageType getStorageType() {
        SharedPreferences preference = mContext.getSharedPreferences(FILE_CAPTURE_DATA_BASE, 
                Context.MODE_PRIVATE);
        String storageTypeString = preference.getString(KEY_DATA_BASE_FILE_PATH,
                StorageType.INT_MEMORY.name());
        if (storageTypeString.equals(StorageType.INT_MEMORY.name())){
            return StorageType.INT_MEMORY;
        } else {
            return StorageType.SDCARD;
        }
    }

    /**
     * True between the first status 1 broadcast of a run and the next status 0 broadcast.
     */
    public boolean isUpdating(){
        synchronized (this) {
            return mUpdateStatusTransitStarted;
        }
    }

    /**
     * Builds the union of the devices currently captured and the devices that have rows in
     * UpdateHistroy, then calls startUpdate with status 0 for captured devices and status 1 for
     * the others. If the captured list cannot be fetched, nothing is queued.
     */
    public void updateAllDevices(){
        ArrayList<String> keepDeviceList;
        HashSet<String> cleanupDeviceList;

        DeviceCaptureClient client = DeviceCaptureClient.getInstance();

        try {
            // The cast requires getCapturedDeviceList to return an ArrayList.
            keepDeviceList = (ArrayList<String>) client.getCapturedDeviceList();
            cleanupDeviceList = new HashSet<String>(keepDeviceList);
        } catch (TelepathyException2 e) {
            return;
        }

        // Get all deviceId from DB
        try {
            ensureDatabase();
        } catch (IllegalArgumentException iae) {
            Logger.warn(TAG, "", iae);
        } catch (SQLiteException e) {
            Logger.warn(TAG, "", e);
        }
        // A failed ensureDatabase is only logged, so the history lookup is skipped when no read
        // handle exists and only captured devices get jobs.
        synchronized (mLockR) {
            if (mReadableDB != null) {
                Cursor cursor = mReadableDB.query(true, "UpdateHistroy",
                        new String[] { "deviceId" }, null, null,
                        null, null, null, null);
                if (cursor != null) {
                    if (cursor.getCount() != 0) {
                        while (cursor.moveToNext()) {
                            cleanupDeviceList.add(cursor.getString(0));
                        }
                    }
                    cursor.close();
                }
            }
        }
        
        for (String id : cleanupDeviceList) {
            if (!keepDeviceList.contains(id)) {
                startUpdate(id, 1);
            } else {
                startUpdate(id, 0);
            }
        }
    }

    /**
     * Status 1 is broadcast once per run of changes: repeats are ignored while the flag is set.
     * Status 0 is broadcast only after a status 1 and clears the flag. Example: calls with 1, 1,
     * 0, 0 broadcast the first 1 and the first 0 only. A non-null error is added to the intent as
     * a serializable extra.
     */
    private void sendUpdateStatus(int status, String deviceId, Throwable error) {
        synchronized (this) {
            if (status == 1) {
                if (mUpdateStatusTransitStarted) {
                    return;
                }
                mUpdateStatusTransitStarted = true;
            }
            if (mUpdateStatusTransitStarted) {
                if (status == 0) {
                    mUpdateStatusTransitStarted = false;
                }
                Intent intent = new Intent("com.draratro.dali.telepathyandroidclientlibrary.action.dbupdate_status_changed");
                intent.putExtra("com.draratro.dali.telepathyandroidclientlibrary.extra.dbupdate_status", status);
                intent.putExtra("com.draratro.dali.telepathyandroidclientlibrary.extra.updated_deviceId", deviceId);
                if (error != null) {
                    intent.putExtra("com.draratro.dali.telepathyandroidclientlibrary.extra.updated_err", error);
                }
                mContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * Orders RemoteFile objects by String.compareTo of their paths, so collectDirectoryList queues
     * subdirectories in that order.
     */
    private class PathComparator implements Comparator {
        public int compareByPath(RemoteFile o1, RemoteFile o2) {
            return o1.getPath().compareTo(o2.getPath());
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByPath((RemoteFile)o1, (RemoteFile)o2);
        }
    }

    /**
     * Single worker that takes the head of a sorted queue of SortableEntry jobs until the queue is
     * empty or requestStop is called; action 0 runs an update with retries and action 1 removes
     * the device's data. The queue has its own monitor, and mDone tells enqueue to refuse work
     * once the loop has decided to end.
     */
    private class UpdateThread extends Thread {
        /**
         * Sorted after each enqueue; its head is the next job and the entry shouldYield compares
         * the running job against.
         */
        private List<SortableEntry> mQueue = new ArrayList<SortableEntry>();
        /**
         * Cleared by requestStop; the loop checks it before taking each entry.
         */
        private boolean mRunning = true;
        /**
         * Set by requestStop; makes shouldYield return true, so checkInterrupted aborts the
         * running job.
         */
        private boolean mStop = false;
        /**
         * Set under the queue lock when the loop finds the queue empty; from then on enqueue
         * returns false.
         */
        private boolean mDone = false;
        
        public UpdateThread() {
        }

        /**
         * True when a removal (action 1) for the device is queued; enqueue uses it to drop retries
         * of that device.
         */
        private boolean contains(String deviceId){
            for (SortableEntry entry : mQueue) {
                if (deviceId.equals(entry.getDeviceId()) && 
                        entry.getAction() == 1) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Runs one update and turns a failure into a new retry count: most errors add one, while
         * error code 501, SQLiteDiskIOException and exceptions not listed set it to 10, which ends
         * retries. A failed job still under 10 goes back into the queue with its new count.
         */
        private void runUpdateWithRetry(SortableEntry saveEntry) {
            Logger.debug(TAG, "start update " + saveEntry.getDeviceId() + 
                    "retry count: " + saveEntry.getRetryCount());
            int remainCount = saveEntry.getRetryCount();

            boolean isBusy = false;
            Exception error = null;
            try {
                runUpdate(saveEntry);
            } catch (FileNotFoundException e) {
                remainCount++;
                error = e;
            } catch (TelepathyException2 e) {
                error = e;
                remainCount++;
                if (e.getErrorCode() == 501) {
                    remainCount = 10;
                }
            } catch (DatabaseException e) {
                remainCount++;
                error = e;
            } catch (JSONException e) {
                remainCount++;
                error = e;
            } catch (MaxRecordNumberException e) {
                error = e;
                remainCount = 10;
            } catch (SQLiteDiskIOException e) {
                error = e;
                remainCount = 10;
            } catch (SQLiteException e) {
                remainCount++;
                error = e;
            } catch (NasneBusyException e) {
                remainCount++;
                error = e;
                isBusy = true;
            } catch (Exception e) {
                error = e;
                remainCount = 10;
            } finally {
                if (error != null) {
                    Logger.warn(TAG, "", error);
                }
                // A device without connection settings gets its end broadcast even when the job is
                // still retried below.
                ConnectionSettings connectSetting = null;
                try {
                    connectSetting = ConnectionManager.getInstance().getConnectionSettings(saveEntry.getDeviceId());
                } catch (TelepathyException2 e1) {
                    Logger.warn(TAG, "", e1);
                } finally {
                    // Notify the end of the update when the device is gone, it succeeded or retries are used up
                    if (connectSetting == null
                            || error == null
                            || remainCount >= 10) {
                        sendUpdateStatus(0, saveEntry.getDeviceId(), error);
                    }
                }
            }

            // Example: a job failing with JSONException goes from count 0 to 1 and is queued
            // again; once a failure brings the count to 10, the end is broadcast and the job is
            // not queued.
            if (error != null && remainCount < 10) {
                Logger.debug(TAG, saveEntry.getDeviceId() + " update failed ");

                saveEntry.setRetryCount(remainCount);
                saveEntry.setBusyRetry(isBusy);
                SortableEntry next;
                synchronized (mQueue) {
                    if (mQueue.size() != 0) {
                        next = mQueue.get(0);
                    } else {
                        next = null;
                    }
                }
                // When the queue head is the same device, the thread waits 500 ms before queuing
                // the retry, so that device is not contacted again at once.
                if (next != null && saveEntry.getDeviceId().equals(next.getDeviceId())) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Logger.warn(TAG, "", error);
                    }
                }
                // enqueue may drop the retry: when a removal for the device is queued, or when an
                // equal entry already waits, in which case that entry's retry count is reset to 0
                // instead.
                enqueue(saveEntry);
            }
        }
        
        /**
         * Wraps cleanupDevice in a status 1 and a status 0 broadcast, so a status 0 follows the
         * removal even when no rows were present.
         */
        private void removeDevice(SortableEntry entry) {
            sendUpdateStatus(1, entry.getDeviceId(), null);
            cleanupDevice(entry.getDeviceId());
            sendUpdateStatus(0, entry.getDeviceId(), null);
        }
        
        /**
         * Makes the loop stop before its next entry and the running job abort at its next
         * checkInterrupted; the thread then notifies waiters on the manager.
         */
        void requestStop() {
            mStop = true;
            mRunning = false;
        }

        /**
         * Returns false only once the loop has ended. An action 0 entry is added unless it is a
         * retry of a device with a queued removal or matches a queued entry; an action 1 entry
         * replaces every queued entry of its device. Other actions are accepted but not added.
         */
        boolean enqueue(SortableEntry entry) {
            boolean accepted;
            synchronized (mQueue) {
                if (mDone) {
                    accepted = false;
                } else {
                    switch (entry.getAction()) {
                    case 0:
                        // A retry is dropped while an update of the device is queued
                        if (entry.getRetryCount() <= 0 || !contains(entry.getDeviceId())) {
                            // refreshPending both tests for a matching entry and resets its retry
                            // count, so a fresh request revives a queued retry instead of adding a
                            // second copy.
                            if (!refreshPending(entry)) { 
                                mQueue.add(entry);
                                Logger.debug(TAG, "add " + entry.getDeviceId() + " " + entry.getAction()
                                        + " " + entry.isExternal());
                            }
                        }
                        break;
                    case 1:
                        // Drop queued requests of the device
                        Iterator<SortableEntry> iterator = mQueue.iterator();
                        while (iterator.hasNext()) {
                            SortableEntry aux = iterator.next();
                            if (entry.getDeviceId().equals(aux.getDeviceId())) {
                                iterator.remove();
                            }
                        }
                        mQueue.add(entry);
                        Logger.debug(TAG, "add " + entry.getDeviceId() + " " + entry.getAction() +
                                " " + entry.isExternal());
                        break;
                    default:
                        break;
                    }
                    // Keeps the list in the natural order of SortableEntry, so the head is what
                    // run takes next.
                    Collections.sort(mQueue);
                    accepted = true;
                }
            }
            return accepted;
        }

        /**
         * Matches on device, action and share, and only the first match is reset; the queue lock
         * is re-entered when called from enqueue.
         */
        boolean refreshPending(SortableEntry entry) {
            boolean pending = false;
            synchronized (mQueue) {
                for (SortableEntry e : mQueue) {
                    if (e.getDeviceId().equals(entry.getDeviceId()) && 
                            e.getAction() == entry.getAction() &&
                            e.isExternal() == entry.isExternal()) {
                        e.setRetryCount(0);
                        pending = true;
                        break;
                    }
                }
            }
            return pending;
        }

        /**
         * Checked by checkInterrupted between network steps of the running job. True when a stop
         * was requested, or when comparePriority of the running entry against the queue head is
         * positive; the job then aborts with DatabaseException and its retry is queued.
         */
        boolean shouldYield(SortableEntry entry) {
            if (mStop) {
                return true;
            }
            int size = 0;
            synchronized (mQueue) {
                size = mQueue.size();
                if (size != 0 &&
                        entry.comparePriority(mQueue.get(0)) > 0) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void run() {
            // Registers as a wake-up reserver for the whole run and removes itself once the loop
            // ends.
            TelepathySystem.getInstance().addWakeUpReserver(this);
            for (;;) {
                if (mRunning == false) {
                    break;
                }
                SortableEntry entry = null;
                // Taking the head and setting mDone happen under the same lock as enqueue, so an
                // entry offered after the queue is found empty is refused instead of being added
                // to a queue this loop no longer reads.
                synchronized (mQueue) {
                    Logger.info(TAG, "remain " + mQueue.size());
                    if (mQueue.size() != 0) {
                        entry = mQueue.remove(0);
                    }
                    if (entry == null) {
                        mDone = true;
                        break;
                    }
                }

                switch (entry.getAction()) {
                case 0:
                    runUpdateWithRetry(entry);
                    break;
                case 1:
                    removeDevice(entry);
                    break;
                default:
                    break;
                }
            }
            TelepathySystem.getInstance().removeWakeUpReserver(this);

            // Wakes changeStorage, which waits on the manager after calling requestStop.
            synchronized (CacheDataBaseManager.this) {
                Logger.debug(TAG, "this nortifyAll");
                CacheDataBaseManager.this.notifyAll();
            }
        }

        @Override
        public synchronized void start() {
            Logger.debug(TAG, "start");
            super.start();
        }

    }

    /**
     * Brings one share of one device up to date. It compares the local rebuild count with the
     * server's; when the local one is lower, the share's rows are wiped and its history restarts
     * at the server's latest id. A share whose full import never finished gets
     * importAllDirectories; otherwise the ids since the last diff are imported in segments.
     */
    private void runUpdate(SortableEntry saveEntry) throws Exception {
        Logger.debug(TAG, "-----------Update--------------" + saveEntry.isExternal());

        // Waits 2 seconds before contacting the device; an interrupt ends the job with
        // InterruptedException, which runUpdateWithRetry treats as final.
        Thread.sleep(2000);

        RemoteDevice device = RemoteDeviceManager.getInstance().
                getDevice(saveEntry.getDeviceId());
        if (device == null) {
            return;
        }

        // An external entry whose session is not ready returns without error, so it counts as
        // finished and is not retried.
        if (saveEntry.isExternal() && !device.createSession().isReady()) {
            device.close();
            return;
        }
        // The steps below need NasneDevice calls; other device types fail with error code 1, which
        // adds one retry.
        if (!(device instanceof NasneDevice)) {
            throw new TelepathyException2(1);
        }
        NasneDevice nasne = (NasneDevice) device;

        try {
            // Example: with no history row countDB is -1, so any server count from 0 up takes the
            // branch below, which creates the history row with diffstartid and diffendid at
            // endIdServer.
            int countDB = getDbRebuildCount(saveEntry);
            int countSrv = fetchDbRebuildCount(saveEntry, nasne);
            int endIdServer = fetchLatestId(saveEntry, nasne);

            if (countDB < countSrv) {
                // The media server rebuilt its database
                if (saveEntry.isExternal()) {
                    deleteDirectoryRecords(saveEntry.getDeviceId(), 
                            "/disk1/share");
                } else {
                    deleteDirectoryRecords(saveEntry.getDeviceId(), 
                            "/disk0/share");
                }
                deleteUpdateHistory(saveEntry.getDeviceId(), saveEntry.isExternal());
                // The fresh row has iscreated NOT_DONE, so the full import below runs, and its
                // diff range starts at the server's current id.
                long updateId = getOrCreateHistoryId(saveEntry.getDeviceId(), saveEntry.isExternal());

                ContentValues values = new ContentValues();
                values.put("dbrebuildcount",
                        countSrv);
                values.put("diffstartid", endIdServer);
                values.put("diffendid", endIdServer);

                updateHistoryRecord(updateId, values);
            } else if (saveEntry.isExternal()) {
                if (!saveEntry.isBusyRetry()){
                    if (isDiskShareAvailable(saveEntry, nasne, endIdServer)) {
                        deleteUpdateHistory(saveEntry.getDeviceId(), saveEntry.isExternal());
                        deleteDirectoryRecords(saveEntry.getDeviceId(), "/disk1/share");
                        // After the wipe the share is probed; when /disk1/share is gone the job
                        // ends with its rows and history removed.
                        if(!isDiskShareAvailable(nasne)){
                            return;
                        }

                        // The second wipe and the new history row mirror the rebuild branch, so
                        // the share is imported in full below.
                        deleteDirectoryRecords(saveEntry.getDeviceId(), "/disk1/share");
                        deleteUpdateHistory(saveEntry.getDeviceId(), saveEntry.isExternal());
                        long updateId = getOrCreateHistoryId(saveEntry.getDeviceId(), saveEntry.isExternal());

                        ContentValues values = new ContentValues();
                        values.put("dbrebuildcount", countSrv);
                        values.put("diffstartid", endIdServer);
                        values.put("diffendid", endIdServer);
                        updateHistoryRecord(updateId, values);
                    }
                }
            }

            // isCreated stays false until importAllDirectories finishes and stores iscreated DONE,
            // so an interrupted full import resumes through that method.
            if (isCreated(saveEntry) == false) {
                importAllDirectories(saveEntry, nasne);
            } else {
                int startId = 0;
                int endId = endIdServer;
                int[] diffIds = getDiffRange(saveEntry);
                // isupdated NOT_DONE means the last segment did not finish, so it restarts at that
                // segment's diffstartid.
                boolean isDbUpdated = isUpdateDone(saveEntry, endIdServer);

                if (!isDbUpdated) {
                    startId = diffIds[0];
                }else {
                    // Chooses where a finished diff resumes. Example: diffendid 120 with server id
                    // 300 gives startId 121; diffendid 300 gives 300, so the last id is read
                    // again; diffendid 350 stores DONE with the range 350 to 300 and leaves
                    // startId past endId, so no segment runs.
                    do {
                        if (diffIds[1] == endId) {
                            startId = diffIds[1];
                            break;
                        }
                        if (diffIds[1] < endId) {
                            startId = diffIds[1] + 1;
                            break;
                        }
                        startId = diffIds[1];
                        Logger.debug(TAG, "Id setting ===> startId: " + startId + " > endId: " + endId);
                        long updateId = getOrCreateHistoryId(saveEntry.getDeviceId(), saveEntry.isExternal());
                        ContentValues values = new ContentValues();
                        values.put("isupdated", "DONE");
                        values.put("diffstartid", startId);
                        values.put("diffendid", endId);
                        updateHistoryRecord(updateId, values);
                    } while (false);
                }

                // Splits the range into requests of at most 51 ids, both ends inclusive. Example:
                // 121 to 300 gives 121-171, 172-222, 223-273 and 274-300.
                int SEGMENT_SIZE = 50; // count of ids to each request     
                for (int tempStartId = startId; tempStartId <= endId; tempStartId = tempStartId + SEGMENT_SIZE + 1) {
                    int tempEndId = tempStartId;
                    if (endId - tempStartId > SEGMENT_SIZE) {
                        tempEndId = tempStartId + SEGMENT_SIZE;
                    } else {
                        tempEndId = endId;
                    }
                    importDiffDirectory(saveEntry, nasne, tempStartId, tempEndId);
                }
            }
            
            if (isRecordLimitReached()){
                throw new MaxRecordNumberException();
            }

        } catch (TelepathyException2 te) {
            // Error code 501 removes the device's data: rows and history of both shares are
            // deleted and the file is vacuumed, and the job ends without error.
            if (te.getErrorCode() == 501) {
                sendUpdateStatus(1, saveEntry.getDeviceId(), null);
                cleanupDevice(saveEntry.getDeviceId());
            } else {
                throw te;
            }
        } finally {
            // Runs on each exit after the device checks, including the early return after the
            // external share probe.
            if (nasne != null) {
                nasne.close();
            }
            Logger.debug(TAG, "--------Update Finished--------" + saveEntry.isExternal());
        }
    }

    /**
     * Walks the share breadth first, with pathList as the queue of directories still to read,
     * starting at the share root. After a complete walk iscreated is set to DONE, so later runs
     * take the diff path.
     */
    private void importAllDirectories(SortableEntry saveEntry, NasneDevice device) 
            throws FileNotFoundException, NasneBusyException, Exception {
        checkTelepathyActive();
        checkInterrupted(saveEntry);

        RemoteDirectory dir;
        if (saveEntry.isExternal()) {
            dir = (RemoteDirectory) device.getEntry("/disk1/share");
        } else {
            dir = (RemoteDirectory) device.getEntry("/disk0/share");
        }
        ArrayList<String> pathList = new ArrayList<String>();
        ArrayList<String> validPathList = new ArrayList<String>();
        // importpath names the directory that importDirectory was reading last; initUpdateHistory
        // stores it empty.
        String importPath = getImportPath(saveEntry);

        // The directory that was in progress may be partly imported, so its records are deleted
        // and it is read again. Every other path of this device already in Contents is treated
        // as done.
        if (importPath.length() != 0) {
            deleteDirectoryRecords(saveEntry.getDeviceId(), importPath);
            collectDevicePaths(saveEntry.getDeviceId(), validPathList);
            validPathList.remove(importPath);
        }

        // Example of a resumed run: with file rows only in /disk0/share/a and importpath
        // /disk0/share/b, the rows of b and below are deleted, the root and a have their
        // subdirectories queued, a is skipped, and b is imported again.
        pathList.add(dir.getPath());
        while (!pathList.isEmpty()) {
            String path = pathList.get(0);
            // While recorded paths remain, subdirectories come from collectDirectoryList; once
            // each one has been matched, importDirectory adds them from the upload results instead
            // (isFileRead true).
            if (validPathList.isEmpty()) {
                importDirectory(saveEntry, device, path, pathList, true);
            } else {
                collectDirectoryList(saveEntry, device, path, pathList);

                // remove returns true when the path had rows, so that directory is skipped; each
                // recorded path is matched at most once.
                if (validPathList.remove(path)) {
                    // already imported in an earlier run
                    pathList.remove(0);
                    continue;
                }
                importDirectory(saveEntry, device, path, pathList, false);
            }
            pathList.remove(0);
        }
        Logger.debug(TAG, "startImportAll done");

        //Set iscreated flag
        long importId = getOrCreateHistoryId(saveEntry.getDeviceId(), saveEntry.isExternal());
        // iscreated DONE makes isCreated true, which sends later runs to importDiffDirectory.
        ContentValues values = new ContentValues();
        values.put("iscreated", "DONE");
        updateHistoryRecord(importId, values);
    }

    /**
     * Imports the directories the server lists as changed in the ids startId to endId: each listed
     * directory of this share is uploaded, its files are inserted or refreshed, and rows for files
     * and subdirectories the server no longer lists are deleted. The history row keeps the range
     * with isupdated NOT_DONE until every listed directory finishes.
     */
    private void importDiffDirectory(final SortableEntry saveEntry, NasneDevice device, 
            int startId, int endId) throws Exception {
        Logger.debug(TAG, "importDiffDirectory Diff startId: " + startId + " endId : " + endId);

        JSONObject dirJson = null;
        
        long importId = getOrCreateHistoryId(saveEntry.getDeviceId(), saveEntry.isExternal());
        ContentValues values = new ContentValues();

        values.put("isupdated", "NOT_DONE");
        values.put("diffstartid", startId);
        values.put("diffendid", endId);
        // The range is saved before any network call, so an aborted segment restarts from startId
        // on the next run.
        updateHistoryRecord(importId, values);

        checkTelepathyActive();
        checkInterrupted(saveEntry);
        dirJson = device.getDirectoryList(startId, endId, 0, 50);

        // Keeps only paths of this job's share, with a trailing slash removed and the bare /disk1
        // entry skipped.
        final ArrayList<String> outList = parseDiffDirectories(dirJson, saveEntry.isExternal());
        // Filled by the callback with each non-null listed entry, directories included, because
        // the finally block below runs even on continue; the stale checks need both kinds.
        final ArrayList<RemoteFile> fileList = new ArrayList<RemoteFile>();
        
        for (String aux : outList) {
            RemoteDirectory outDir = null;
            // A directory the server no longer has leaves outDir null and fileList empty, so the
            // stale checks below delete every row under it.
            try {
                checkTelepathyActive();
                checkInterrupted(saveEntry);
                outDir = (RemoteDirectory) device.getEntry(aux);
            } catch (FileNotFoundException e) {
                Logger.debug(TAG, aux + " is not exist");
            }
            
            checkTelepathyActive();
            checkInterrupted(saveEntry);
            if (outDir != null) {
                RemoteDirectory dir = outDir;
                // This thread holds lock from before uploadFiles until wait releases it, so an
                // onFinished on another thread cannot notify before the wait starts.
                final Object lock = new Object();
                mUpdateError = null;
                
                synchronized (lock) {
                    try {
                        dir.uploadFiles(new String[]{"DLNA.Browse.item:format=JSON"}, new RemoteDevice.DeviceCallback() {

                            @Override
                            public void onStarted() {
                            }

                            @Override
                            public void onResults(List<RemoteFile> results) {
                                // Each batch of results is written in one transaction. An error is
                                // stored in mUpdateError and ends the batch, and the transaction
                                // is still marked successful, so rows written before the error are
                                // kept.
                                synchronized (mLockW) {
                                    try {
                                        mWritableDB.beginTransaction();
                                    } catch (SQLiteException e) {
                                        mUpdateError = e;
                                        return;
                                    } catch (Exception e) {
                                        mUpdateError = e;
                                        return;
                                    }
         
                                    try {
                                        for (RemoteFile file : results) {
                                            if (file == null) {
                                                continue;
                                            }
                                            try {
                                                if (file.isDirectory()) {
                                                    continue;
                                                }
                                                if (file.getFileName().startsWith("...")) {
                                                    continue;
                                                }
                                                // An existing row is rewritten only when isChanged
                                                // reports a different size value, a reset
                                                // modifiedTime or a failed metadata fetch; unknown
                                                // files are inserted.
                                                if (recordExists(file)) {
                                                    if (isChanged(file)) {
                                                        updateRecord(file, saveEntry);
                                                    }
                                                } else {
                                                    insertRecord(file, saveEntry);
                                                }
                                            } finally {
                                                // Runs for each handled entry, so the RemoteFile
                                                // kept in fileList no longer holds its fetched
                                                // metadata.
                                                if (file != null) {
                                                    file.clearMetaData();
                                                    fileList.add(file);
                                                }
                                            }
                                        }
                                    } catch (MaxRecordNumberException e) {
                                        mUpdateError = e;
                                    } catch (DatabaseException e) {
                                        mUpdateError = e;
                                    } catch (SQLiteException e) {
                                        mUpdateError = e;
                                    } catch (IllegalStateException e) {
                                        mUpdateError = e;
                                    } catch (NasneBusyException e) {
                                        mUpdateError = e;
                                    } catch (Exception e) {
                                        mUpdateError = e;
                                    } finally {
                                        try {
                                            mWritableDB.setTransactionSuccessful();
                                            mWritableDB.endTransaction();
                                        } catch (SQLiteException e) {
                                            Logger.warn(TAG, "", e);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFinished() {
                                synchronized (lock) {
                                    lock.notifyAll();
                                }
                            }
                        });
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                        }
                    } catch (FileNotFoundException e) {
                        // A directory that disappears at upload time ends the whole method without
                        // setting isupdated to DONE, so the next run repeats this range from
                        // diffstartid.
                        return;
                    }
                }
            }

            // Thrown before the stale checks, so rows are deleted only for directories whose
            // upload completed without error.
            if (mUpdateError != null) {
                throw mUpdateError;
            }

            // Broadcast before the stale deletes, which change rows even when no file was written.
            sendUpdateStatus(1, saveEntry.getDeviceId(), null);
            deleteStaleDirectories(saveEntry.getDeviceId(), aux, fileList);
            deleteStaleFiles(saveEntry.getDeviceId(), aux, fileList);
            fileList.clear();      
            Logger.verbose(TAG, "done importDiffDirectory: " + aux);
        }

        ContentValues doneValues = new ContentValues();
        doneValues.put("isupdated", "DONE");
        // Reached only when each listed directory finished, which lets the next run move past
        // diffendid.
        updateHistoryRecord(importId, doneValues);
    }

    /**
     * Appends the immediate subdirectories of path to pathList in path order without reading file
     * metadata; a path that no longer exists or cannot be listed adds nothing.
     */
    private void collectDirectoryList(SortableEntry saveEntry, NasneDevice device,
            String path, ArrayList<String> pathList) throws TelepathyException2, DatabaseException {
        RemoteDirectory directory = null;
        try {
            checkTelepathyActive();
            checkInterrupted(saveEntry);
            directory = (RemoteDirectory) device.getEntry(path);
        } catch (FileNotFoundException e) {
            Logger.debug(TAG, path + " is not exist");
            return;
        }

        checkTelepathyActive();
        checkInterrupted(saveEntry);
        ArrayList<RemoteFile> files;
        try {
            files = (ArrayList<RemoteFile>) directory.listFiles();
        } catch (FileNotFoundException e) {
            return;
        }

        Comparator cmpLow = new PathComparator();
        Collections.sort(files, cmpLow);

        for (RemoteFile file : files) {
            if (file == null) {
                continue;
            }
            if (!file.isDirectory()) {
                continue;
            }
            pathList.add(file.getPath()); // add directories
        }
    }

    /**
     * Uploads one directory and inserts a row for each file in it, without looking for an existing
     * row. A directory that cannot be found is logged and marked DONE like a finished one. With
     * isFileRead true, subdirectories from the results are appended to pathList.
     */
    private void importDirectory(final SortableEntry saveEntry, NasneDevice device, 
            String path, ArrayList<String> pathList, final boolean isFileRead) throws Exception {
        long importId = getOrCreateHistoryId(saveEntry.getDeviceId(), saveEntry.isExternal());

        // Mark the import of this directory as in progress
        ContentValues values = new ContentValues();
        values.put("isupdated", "NOT_DONE");
        updateHistoryRecord(importId, values);

        checkTelepathyActive();
        checkInterrupted(saveEntry);
        
        RemoteDirectory directory = null;
        try {
            checkTelepathyActive();
            checkInterrupted(saveEntry);
            directory = (RemoteDirectory) device.getEntry(path);
        } catch (FileNotFoundException e) {
            Logger.debug(TAG, path + " is not exist");
        }

        checkTelepathyActive();
        checkInterrupted(saveEntry);
        
        if (directory != null) {
            values = new ContentValues();
            // Saved before the upload, so a later importAllDirectories can find this directory,
            // delete its rows and read it again.
            values.put("importpath", path);
            updateHistoryRecord(importId, values);            
            final Object lock = new Object();
            mUpdateError = null;
            // The callback appends to the caller's list, which is the queue importAllDirectories
            // is walking.
            final ArrayList<String> pathListCopy = pathList;

            synchronized (lock) {
                try {
                    directory.uploadFiles(new String[]{"DLNA.Browse.item:format=JSON"}, new RemoteDevice.DeviceCallback() {
                        @Override
                        public void onStarted() {
                        }

                        @Override
                        public void onResults(List<RemoteFile> results) {
                            synchronized (mLockW) {
                                try {
                                    mWritableDB.beginTransaction();
                                } catch (SQLiteException e) {
                                    mUpdateError = e;
                                    return;
                                } catch (Exception e) {
                                    mUpdateError = e;
                                    return;
                                }
                                
                                try {
                                    for (RemoteFile file : results) {
                                        if (file == null) {
                                            continue;
                                        }
                                        try {
                                            if (file.isDirectory()) {
                                                // Subdirectories are queued here only in a fresh
                                                // walk; in a resumed walk collectDirectoryList has
                                                // already queued them.
                                                if (isFileRead) {
                                                    pathListCopy.add(file.getPath());
                                                }
                                                continue;
                                            }
                                            if (file.getFileName().startsWith("...")) {
                                                continue;
                                            }
                                            insertRecord(file, saveEntry);
                                        } finally {
                                            if (file != null) {
                                                file.clearMetaData();
                                            }
                                        }
                                    }
                                } catch (MaxRecordNumberException e) {
                                    mUpdateError = e;
                                } catch (DatabaseException e) {
                                    mUpdateError = e;
                                } catch (SQLiteException e) {
                                    mUpdateError = e;
                                } catch (IllegalStateException e) {
                                    mUpdateError = e;
                                } catch (NasneBusyException e) {
                                    mUpdateError = e;
                                } catch (Exception e) {
                                    mUpdateError = e;
                                } finally {
                                    // As in importDiffDirectory, the batch is committed even after
                                    // an error, so rows inserted before it stay.
                                    try {
                                        mWritableDB.setTransactionSuccessful();
                                        mWritableDB.endTransaction();
                                    } catch (SQLiteException e) {
                                        Logger.warn(TAG, "", e);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFinished() {
                            synchronized (lock) {
                                lock.notifyAll();
                            }
                        }
                    });

                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                } catch (FileNotFoundException e) {
                    return;
                }
            }
        }
        // An error from the callbacks is thrown before isupdated is set to DONE, leaving the
        // history at NOT_DONE.
        if (mUpdateError != null) {
            throw mUpdateError;
        }
        Logger.verbose(TAG, "done importDiffDirectoryAll: " + path);

        // Mark the import of this directory as done
        values = new ContentValues();
        values.put("isupdated", "DONE");
        updateHistoryRecord(importId, values);            
    }

    /**
     * Throws when TelepathySystem is not active and also asks the worker to stop, so the loop ends
     * after the current job aborts.
     */
    private void checkTelepathyActive() throws DatabaseException {
        TelepathySystem system = TelepathySystem.getInstance();
        if (system.isActive() == false) {
            synchronized (this) {
                if (mUpdateThread != null && mUpdateThread.isAlive()) {
                    mUpdateThread.requestStop();
                }
            }
            throw new DatabaseException("Telepathy is not activating.");
        }
    }

    /**
     * Deletes each Contents and UpdateHistroy row of the device, then runs VACUUM to shrink the
     * file.
     */
    private void cleanupDevice(String deviceId) {
        deleteRecordsOfDevice(deviceId);
        deleteUpdateHistoryForDevice(deviceId);

        vacuumDatabase();
    }

    /**
     * Deletes the rows of each first-level subdirectory of parent that has rows locally but is not
     * a directory in remoteDirList, together with everything below it.
     */
    private void deleteStaleDirectories(String deviceId, String parent, ArrayList<RemoteFile> remoteDirList) {
        HashSet<String> localSubPaths = new HashSet<String>();
        ArrayList<String> subDirPathList = new ArrayList<String>();

        ensureDatabase();
        synchronized (mLockW) {
            if (mWritableDB == null) {
                throw new SQLiteException("witable database is null");
            }

            // Distinct paths strictly below parent, at any depth.
            Cursor cursor = mWritableDB.query(true, "Contents", new String[] {
                "path"
            }, "tpDeviceId = ? AND path like ?",
            new String[] { deviceId, parent + "/%" }, null, null, null, null);

            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(0);

                        // first directory level below parent
                        Pattern pattern = Pattern.compile(Pattern.quote(parent) + "/([^/]+)");
                        // Keeps only the first segment below parent. Example: parent /disk0/share
                        // and path /disk0/share/a/b give /disk0/share/a; Pattern.quote makes the
                        // parent match literally.
                        Matcher match = pattern.matcher(path);
                        if (match.find()) {
                            localSubPaths.add(match.group());
                        }
                    }
                }
                cursor.close();
            }

            for (RemoteFile file : remoteDirList) {
                if (file == null) {
                    continue;
                }
                if (file.getFileName().startsWith("...")) {
                    continue;
                }
                if (file.isDirectory()) {
                    subDirPathList.add(file.getPath());
                }
            }

            // deleteDirectoryRecords re-enters mLockW, which this thread already holds.
            for (String path : localSubPaths) {
                if (!subDirPathList.contains(path)) {
                    deleteDirectoryRecords(deviceId, path);
                }
            }
        } 
    }

    /**
     * Deletes rows of files directly in parent whose names are missing from the server listing.
     * The names are compared through getFileName(), as they are stored.
     */
    private void deleteStaleFiles(String deviceId, String parent, ArrayList<RemoteFile> file) {
        ArrayList<String> localFilePathList = new ArrayList<String>();
        ArrayList<String> subFilePathList = new ArrayList<String>();

        ensureDatabase();
        synchronized (mLockW) {
            if (mWritableDB == null) {
                throw new SQLiteException("witable database is null");
            }
            // Only rows whose path equals parent, that is files directly inside it.
            Cursor cursor = mWritableDB.query("Contents", new String[] {
                    "fileName"
                },
                "tpDeviceId = ? AND path = ?",
                new String[] { deviceId, parent }, null, null, null);

            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    while (cursor.moveToNext()) {
                        String fileName = cursor.getString(0);
                        localFilePathList.add(fileName);
                    }
                }
                cursor.close();
            }
            for (RemoteFile aux : file) {
                if (aux == null) {
                    continue;
                }
                if (aux.getFileName().startsWith("...")) {
                    continue;
                }
                if (!aux.isDirectory()) {
                    subFilePathList.add(aux.getFileName());
                }
            }

            // Names are compared exactly, so a renamed file loses its old row here after the
            // upload has inserted one under the new name.
            for (String path : localFilePathList) {
                if (!subFilePathList.contains(path)) {
                    deleteFileRecord(deviceId, parent, path);
                }
            }

        }
    }

    /**
     * Gathers every distinct path in Contents for one device, with empty paths left out.
     */
    private void collectDevicePaths(String deviceId, ArrayList<String> outList) {
        ensureDatabase();
        synchronized (mLockR) {
            if (mReadableDB == null) {
                return;
            }
            Cursor cursor = mReadableDB.query(true, "Contents", new String[] {
                    "path"
                }, "tpDeviceId = ?", new String[] { deviceId }, null, null, null, null);

            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    while (cursor.moveToNext()) {
                        // Rows with an empty path are skipped, so an empty string never enters the
                        // resume list.
                        if (!"".equals(cursor.getString(0))) {
                            outList.add(cursor.getString(0));
                        }
                    }
                }
                cursor.close();
            }
        }
    }

    /**
     * Reads isupdated of the share's history row and returns true for any value other than
     * NOT_DONE. The importId argument is replaced by the id looked up here.
     */
    private boolean isUpdateDone(SortableEntry saveEntry, long importId) {
        String isUpdatedDone = "NOT_DONE";

        importId = getOrCreateHistoryId(saveEntry.getDeviceId(), saveEntry.isExternal());
        ensureDatabase();
        synchronized (mLockW) {
            if (mWritableDB == null) {
                throw new SQLiteException("witable database is null");
            }
            Cursor cursor = mWritableDB.query("UpdateHistroy", new String[] {
                    "isupdated", "differrid"
                },
                "_id = ?",
                new String[] { String.valueOf(importId) }, null, null, null);

            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    isUpdatedDone = cursor.getString(0);
                }
                cursor.close();
            }       
        } 
        return !(isUpdatedDone.equals("NOT_DONE"));
    }

    /**
     * Tells whether the bare /disk1 entry is among the directories the server lists as changed
     * since the last diff, which runUpdate takes as a change of the attached external disk. The
     * start id is chosen as in runUpdate; when the stored end is past the server's, false is
     * returned without a query.
     */
    private boolean isDiskShareAvailable(SortableEntry saveEntry, NasneDevice device, 
            int endIdServer) throws TelepathyException2, JSONException, DatabaseException {
        JSONObject dirJson;
        long importId = getOrCreateHistoryId(saveEntry.getDeviceId(), saveEntry.isExternal());
        boolean isShareDir = false;
        int startId = 0;
        int endId = endIdServer;
        int[] diffIds = getDiffRange(saveEntry);
        boolean isDbUpdated = isUpdateDone(saveEntry, endIdServer);
        if (!isDbUpdated) {
            startId = diffIds[0];
        } else {
            do {
                if (diffIds[1] == endId) {
                    startId = diffIds[1];
                    break;
                }
                if (diffIds[1] < endId) {
                    startId = diffIds[1] + 1;
                    break;
                }
                Logger.debug(TAG, "Id setting ===> startId: " + diffIds[1] + " > endId: " + endId);
                return false;
            } while (false);
        }
        // Equal start and end means the stored diff already reached the server id, so nothing is
        // scanned.
        if (startId == endId) {
            return false;
        }
        checkTelepathyActive();
        checkInterrupted(saveEntry);
        Logger.debug(TAG, "startId: " + startId + " endId : " + endId);
        // This one-entry request only reads TotalMatches from the third element of result; the
        // loop then pages through the list 50 at a time. Example: TotalMatches 120 gives requests
        // at offsets 0, 50 and 100.
        dirJson = device.getDirectoryList(startId, endId, 0, 1);
        //get TotalMatches
        int totalMatchesCount = dirJson.getJSONArray("result").getJSONObject(2).getInt("TotalMatches");
        for (int index = 0; index < totalMatchesCount; index = index + 50) {

            checkTelepathyActive();
            checkInterrupted(saveEntry);
            ArrayList<String> outList = parseRootDirectories(device.getDirectoryList(startId, endId, index, 50));
            if (outList != null) {
                for (String aux : outList) {
                    Logger.debug(TAG, "External media directoryList: " + aux);
                    // The bare /disk1 entry ends the scan at once with true; entries under
                    // /disk1/share only record that the share itself changed.
                    if (aux.equals("/disk1")) {
                        Logger.debug(TAG, "External media was attached or removed.");
                        return true;
                    } else if (aux.indexOf("/disk1/share") != -1) {
                        isShareDir = true;
                    }
                }
            }
        }

        // Setting diffendid to the server id makes the diff in runUpdate start at that id, so only
        // that last id is imported; when the share did change, the whole range is imported.
        if (isShareDir == false) {
            // Nothing changed on the external share: advance the diff end id
            ContentValues values = new ContentValues();
            values.put("diffendid", endId);
            updateHistoryRecord(importId, values);
        }
        return false;
    }

    /**
     * Probes /disk1/share; failures other than a missing entry propagate as TelepathyException2.
     */
    private boolean isDiskShareAvailable(RemoteDevice device) throws TelepathyException2 {
        try {
            device.getEntry("/disk1/share");
            return true;
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    /**
     * Reads DbRebuildCount from the second element of result in the server info; a missing key
     * throws JSONException, which adds one retry.
     */
    private int fetchDbRebuildCount(SortableEntry saveEntry, NasneDevice device) 
            throws TelepathyException2, JSONException, DatabaseException {
        checkTelepathyActive();
        checkInterrupted(saveEntry);
        JSONObject serverInfoJson = device.getServerInfo();
        return serverInfoJson.getJSONArray("result").getJSONObject(1).getInt("DbRebuildCount");
    }

    /**
     * Reads the newest change id from the first element of result; each call fetches the server
     * info again.
     */
    private int fetchLatestId(SortableEntry saveEntry, NasneDevice device) 
            throws TelepathyException2, JSONException, DatabaseException {
        checkTelepathyActive();
        checkInterrupted(saveEntry);
        JSONObject serverInfoJson = device.getServerInfo();
        return serverInfoJson.getJSONArray("result").getJSONObject(0).getInt("Id");
    }

    /**
     * Fills a MetaData from the first element of item. Each tag is read on its own, so a missing
     * tag keeps its default while the others are still read; without item, or without res, the
     * remaining fields keep their defaults.
     */
    private MetaData parseMetaData(JSONObject metaObj) {
        MetaData md = new MetaData();
        JSONObject obj;
        try {
            obj = metaObj.getJSONArray("item").getJSONObject(0);
        } catch (JSONException e) {
            return md;
        }

        try {
            md.title = obj.getString("dc:title");
            md.titleHiragana = toHiragana(md.title);
        } catch (JSONException e) {
        }
        try {
            md.description = obj.getString("dc:description");
        } catch (JSONException e) {
        }
        try {
            md.genre = obj.getString("upnp:genre");
            md.genreHiragana = toHiragana(md.genre);
        } catch (JSONException e) {
        }
        try {
            md.artist = obj.getString("upnp:artist");
            md.artistHiragana = toHiragana(md.artist);
        } catch (JSONException e) {
        }
        try {
            md.album = obj.getString("upnp:album");
            md.albumHiragana = toHiragana(md.album);
        } catch (JSONException e) {
        }
        try { 
            JSONObject albumArtURI = obj.getJSONObject("upnp:albumArtURI");
            // getJSONObject throws rather than returning null, so a missing albumArtURI is handled
            // by the catch.
            if(albumArtURI!=null){
                md.thumbnail = albumArtURI.getString("#value");
            }
        } catch (JSONException e) {
        }
        
        try {
            md.trackNumber = obj.getInt("upnp:originalTrackNumber");
        } catch (JSONException e) {
        }
        try {
            String releaseTime = obj.getString("dc:date");
            int length = releaseTime.length();
            
            // Dates shorter than 19 characters, the length of "yyyy-MM-ddTHH:mm:ss", are ignored.
            // A date with no zone gets "+09:00" appended, and a "Z" at index 19 or at the end is
            // replaced by "+09:00".
            if (length >= 19) {
                if (length == 19){
                    releaseTime = releaseTime + "+09:00"; 
                } else {
                    String targetChar = String.valueOf(releaseTime.charAt(19));
                    if ("Z".equals(targetChar) || releaseTime.endsWith("Z")){
                        releaseTime = releaseTime.replaceAll("Z", "+09:00"); 
                    }                    
                }
                // Example: a date ending in -05:30 gives a timeDiff of -5.5 hours.
                double timeDiff = parseTimeDiff(releaseTime);
                md.timeDiff = timeDiff;
                
                // The zone is "+hh:mm" as built above, which the pattern letter X reads.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault());
                // An unparsable date leaves releasedTime at Long.MIN_VALUE while timeDiff is still
                // set.
                try {
                    md.releasedTime = format.parse(releaseTime).getTime();
                } catch (ParseException e) {
                }
            }
        } catch (JSONException e) {
        }        

        JSONArray resArray;
        JSONObject res;
        try {
            // Only the first res element supplies size, duration and MIME type.
            resArray = obj.getJSONArray("res");
            res = resArray.getJSONObject(0);
        } catch (JSONException e) {
            return md;
        }

        // A non-numeric size leaves 0, which buildContentValues then replaces.
        try {
            md.size = Long.parseLong(res.getString("size"));
        } catch (JSONException e) {
        } catch (NumberFormatException e) {
        }

        try {
            String duration = res.getString("duration");
            // The duration is given as "h:m:s". For example, "1:02:03" gives 3600 + 120 + 3 = 3723
            // seconds. The fraction in "0:03:05.000" is dropped.
            String[] splited = duration.split(":");
            int hour = Integer.parseInt(splited[0]);
            int min = Integer.parseInt(splited[1]);
            int sec = (int) Double.parseDouble(splited[2]);
            md.duration = hour * 60 * 60 + min * 60 + sec;
        } catch (JSONException e) {
        }

        try {
            String pInfo = res.getString("protocolInfo");
            // protocolInfo has colon-separated fields and the third is the MIME type; for example
            // http-get:*:audio/mpeg:* gives audio/mpeg.
            String[] splited = pInfo.split(":");
            md.mimeType = splited[2];
        } catch (JSONException e) {
        }

        try {
            // Any res whose protocolInfo names a JPEG_TN profile replaces the album art address;
            // with several, the last one wins.
            for(int j=0;j<resArray.length();j++){
                JSONObject resItem = resArray.getJSONObject(j);
                String proInfoItem = resItem.getString("protocolInfo");
                if(proInfoItem.indexOf("DLNA.ORG_PN=JPEG_TN")!=-1){
                    md.thumbnail = resItem.getString("#value");
                }
            }                     
        } catch (JSONException e) {
        }
        
        return md;
    }
    
    /**
     * Builds the row, fetching metadata from the server, and inserts it; the first insert of a run
     * also triggers the status 1 broadcast. A busy server makes buildContentValues throw
     * NasneBusyException before anything is written.
     */
    private void insertRecord(RemoteFile file, SortableEntry saveEntry) 
            throws MaxRecordNumberException, NasneBusyException, DatabaseException {
        if (isRecordLimitReached()){
            Logger.debug(TAG, "DB recored count is over " + mDbRecordLimit);
            throw new MaxRecordNumberException();
        }

        ensureDatabase();
        synchronized (mLockW) {
            if (mWritableDB == null) {
                throw new SQLiteException("witable database is null");
            }
            ContentValues values = buildContentValues(file, saveEntry);
            sendUpdateStatus(1, saveEntry.getDeviceId(), null);
            mWritableDB.insert("Contents", null, values);    
        }
    }

    /**
     * Rebuilds each column of an existing row from fresh metadata; the row is matched by device,
     * parent path and name.
     */
    private void updateRecord(RemoteFile file, SortableEntry saveEntry) 
            throws NasneBusyException, DatabaseException {
        Logger.verbose(TAG, "update " + file.getPath());

        ensureDatabase();
        synchronized (mLockW) {
            if (mWritableDB == null) {
                throw new SQLiteException("witable database is null");
            }
            ContentValues values = buildContentValues(file, saveEntry);
            sendUpdateStatus(1, saveEntry.getDeviceId(), null);
            mWritableDB.update("Contents", values, 
                    "tpDeviceId = ? AND path = ? AND fileName = ?",
                    new String[] {
                        saveEntry.getDeviceId(), PathUtils.getParentPath(file.getPath()), file.getFileName()
                    });
        } 
    }

    /**
     * Turns a RemoteFile into a Contents row. The parent path and name identify it, metadata comes
     * from fetchMetaData, and audio MIME types get the default tag texts for empty tags.
     */
    private ContentValues buildContentValues(RemoteFile file, SortableEntry saveEntry) 
            throws NasneBusyException, DatabaseException {
        boolean isMetaDataSuccess = true;

        String path = PathUtils.getParentPath(file.getPath());
        String fileName = file.getFileName();
        String extension = file.getExtension();
        // The modifiedTime column stores the value of getSize(); isChanged compares the stored
        // column with getSize() again.
        long modifiedTime = file.getSize();
        long updatedDbDate = System.currentTimeMillis();

        MetaData metaData;
        byte isMetaAvailableValue = 0;
        try {
            checkTelepathyActive();
            checkInterrupted(saveEntry);
            JSONObject metaObj = file.fetchMetaData("DLNA.Browse.item:format=JSON");
           
            try {
                // When this availability tag is present none of the tags are parsed: "true" stores
                // isgetmetasuccess false, "false" stores true, and "busy" leads to
                // NasneBusyException below. Any other value keeps success true.
                String metaTagValue = metaObj.getString("nasne.MetaAvailable");
                metaData = new MetaData();
                if (metaTagValue.toString().equals(String.valueOf(true))) {            
                    isMetaDataSuccess = false;
                } else if (metaTagValue.toString().equals(String.valueOf(false))) {
                    isMetaDataSuccess = true;            
                } else if (metaTagValue.toString().equals("busy")) {
                    isMetaAvailableValue = 1;
                }
            } catch (JSONException e) {
                // No availability tag: parse the metadata itself
                isMetaDataSuccess = true;
                metaData = parseMetaData(metaObj);                
            }
        } catch (TelepathyException2 e) {
            // A failed fetch stores empty metadata with isgetmetasuccess false, so isChanged picks
            // the row up again on the next diff.
            metaData = new MetaData();
            isMetaDataSuccess = false;
        }  
 
        // Thrown after the metadata step, so a busy reply never reaches the insert or update.
        if (isMetaAvailableValue == 1) {
            Logger.debug(TAG,"Because nasne is busy , it throws NasneBusyException."
                   + "path/fileName: " + path + "/" + fileName);  
            throw new NasneBusyException();  
        }

        // A size of 0, whether absent or unparsable, is replaced by getLastModified().
        if (metaData.size == 0) {
            metaData.size = file.getLastModified(); 
        }

        int storageType = file.getPath().indexOf("/disk0/share") >= 0 ? 0 : 1;
        String parentName = PathUtils.getFileName(path);
        String parentNameHiragana = toHiragana(parentName);
        // A file directly in a share root has the parent name share, which is stored as empty.
        if (parentName.equals("share")) {
            parentName = DEFAULT_NULL_STRING;
            parentNameHiragana = DEFAULT_NULL_STRING;
        }

        ContentValues values = new ContentValues();
        values.put("tpDeviceId", saveEntry.getDeviceId());
        values.put("storageType", storageType);
        values.put("path", path);
        values.put("parentDirName", parentName);
        values.put("parentDirNameHiragana", parentNameHiragana);
        values.put("fileName", fileName);
        values.put("extension", extension);
        values.put("modifiedTime", modifiedTime);
        values.put("releasedTime", metaData.releasedTime);
        values.put("TimeDiff", metaData.timeDiff);
        values.put("description", metaData.description);   
        
        // Only these five MIME types count as audio; an empty mimeType skips the switch and counts
        // as not audio.
        boolean isAudioType = false;
        if (metaData.mimeType.length() != 0) {
            switch(metaData.mimeType.intern()) {
            case "audio/x-wav":
            case "audio/mpeg":
            case "audio/mp4":
            case "audio/x-ms-wma":
            case "audio/x-flac":
                isAudioType = true;
                break;
            default:
                isAudioType = false;
            }
        }

        // Example: an audio/mpeg file with no title tag gets mDefaultTitle, while a non-audio file
        // with no title keeps an empty string.
        if (isAudioType) {
            if (metaData.title.length() == 0){
                values.put("title", mDefaultTitle);    
            } else {
                values.put("title", metaData.title);    
            }
    
            if (metaData.titleHiragana.length() == 0){
                values.put("titleHiragana", mDefaultTitleHiragana);    
            } else {
                values.put("titleHiragana", metaData.titleHiragana);    
            }
    
            if (metaData.genre.length() == 0){
                values.put("genre", mDefaultGenre);    
            } else {
                values.put("genre", metaData.genre);    
            }
    
            if (metaData.genreHiragana.length() == 0){
                values.put("genreHiragana", mDefaultGenreHiragana);    
            } else {
                values.put("genreHiragana", metaData.genreHiragana);    
            }
    
            if (metaData.artist.length() == 0){
                values.put("artist", mDefaultArtist);    
            } else {
                values.put("artist", metaData.artist);    
            }
    
            if (metaData.artistHiragana.length() == 0){
                values.put("artistHiragana", mDefaultArtistHiragana);    
            } else {
                values.put("artistHiragana", metaData.artistHiragana);    
            }
    
            if (metaData.album.length() == 0){
                values.put("album", mDefaultAlbum);    
            } else {
                values.put("album", metaData.album);    
            }
    
            if (metaData.albumHiragana.length() == 0){
                values.put("albumHiragana", mDefaultAlbumHiragana);    
            } else {
                values.put("albumHiragana", metaData.albumHiragana);    
            }
        } else {
            values.put("title", metaData.title);    
            values.put("titleHiragana", metaData.titleHiragana);    
            values.put("genre", metaData.genre);
            values.put("genreHiragana", metaData.genreHiragana);
            values.put("artist", metaData.artist);
            values.put("artistHiragana", metaData.artistHiragana);
            values.put("album", metaData.album);
            values.put("albumHiragana", metaData.albumHiragana);
        }
        
        values.put("trackNumber", metaData.trackNumber);      
        values.put("thumbnail", metaData.thumbnail);
        values.put("size", metaData.size);   
        values.put("duration", metaData.duration);
        values.put("mimeType", metaData.mimeType);

        // Stored as the text "true" or "false", which isMetaSuccess compares against.
        values.put("isgetmetasuccess", String.valueOf(isMetaDataSuccess));
        values.put("updatedDbDate", updatedDbDate);

        return values; 
    }        

    /**
     * Uses mWritableDB without taking a lock; it is called only from the upload callback, which
     * already holds mLockW.
     */
    private boolean recordExists(RemoteFile file) {
        boolean result = false;
        Cursor cursor = mWritableDB.query("Contents", new String[] {
                "fileName"
            },
            "tpDeviceId = ? AND path = ? AND fileName = ?",
            new String[] { file.getDeviceId(), PathUtils.getParentPath(file.getPath()), file.getFileName() }, null, null, null);
        if (cursor != null) {
            result = cursor.getCount() > 0 ? true : false;
            cursor.close();
        }
        return result;
    }

    /**
     * Deletes one file row matched exactly on device, parent path and name; returns the number of
     * rows removed.
     */
    private int deleteFileRecord(String deviceId, String path, String fileName) {
        Logger.debug(TAG, "delete file " + fileName);

        ensureDatabase();
        synchronized (mLockW) {
            if (mWritableDB == null) {
                throw new SQLiteException("witable database is null");
            }            
            // Delete resources of specified file
            return mWritableDB.delete("Contents", "tpDeviceId = ? AND path = ? AND fileName = ?",
                    new String[] { deviceId, path, fileName });   
        } 
    }

    /**
     * Deletes a directory and its subtree. Example: /disk0/share/a matches rows in /disk0/share/a
     * and /disk0/share/a/b but not /disk0/share/ab, because the pattern needs the slash.
     */
    private int deleteDirectoryRecords(String deviceId, String path) {
        Logger.debug(TAG, "delete directory " + path);

        ensureDatabase();
        synchronized (mLockW) {
            if (mWritableDB == null) {
                throw new SQLiteException("witable database is null");
            }            
            // Delete resources of specified directory
            return mWritableDB.delete("Contents", 
                    "tpDeviceId = ? AND (path = ? OR path like ?)",
                    new String[] { deviceId, path, path + "/%" });   
        } 
    }

    /**
     * Removes every Contents row of the device, on both shares.
     */
    private int deleteRecordsOfDevice(String deviceId) {
        Logger.debug(TAG, "deleteFiles of " + deviceId);

        ensureDatabase();
        synchronized (mLockW) {
            if (mWritableDB == null) {
                throw new SQLiteException("witable database is null");
            }
            return mWritableDB.delete("Contents", 
                    "tpDeviceId = ?", 
                    new String[] { deviceId });
        } 
    }

    /**
     * New history row for one device and share: no full import yet, rebuild count 0, no import
     * path, last diff finished and range 1 to 1. Returns the id from insert, which is -1 when the
     * insert fails.
     */
    private long initUpdateHistory(String deviceId, boolean isExternal) {
        long importId = (long)0;
        ensureDatabase();
        synchronized (mLockW) {
            if (mWritableDB == null) {
                throw new SQLiteException("witable database is null");
            }
            ContentValues values = new ContentValues();
            values.put("deviceId", deviceId);
            values.put("isExternal", String.valueOf(isExternal));
            values.put("iscreated", "NOT_DONE");
            values.put("dbrebuildcount", 0);
            values.put("importpath", "");
            values.put("isupdated", "DONE");
            values.put("diffstartid", 1);
            values.put("diffendid", 1);
            values.put("differrid", 0);

            importId = mWritableDB.insert("UpdateHistroy", null, values);
            Logger.debug(TAG, "initUpdateHistory new id :" + importId);
        }
        return importId;
    }

    /**
     * Changes only the columns present in values; an unknown id updates nothing.
     */
    private void updateHistoryRecord(long importId, ContentValues values) {
        ensureDatabase();
        synchronized (mLockW) {
            if (mWritableDB == null) {
                throw new SQLiteException("witable database is null");
            }
            mWritableDB.update("UpdateHistroy", values, 
                    "_id = ?", new String[] { String.valueOf(importId) });
        } 
    }

    /**
     * Returns the history row id for the device and share, creating the row on first use. Id 0
     * means not found, which works because AUTOINCREMENT ids start at 1.
     */
    private long getOrCreateHistoryId(String deviceId, boolean isExternal) {
        long historyId = 0;
        ensureDatabase();
        synchronized (mLockW) {
            if (mWritableDB == null) {
                throw new SQLiteException("witable database is null");
            }
            Cursor cursor = mWritableDB.query("UpdateHistroy", new String[] {
                    "_id"
                },
                    "deviceId = ? AND isExternal = ?",
                    new String[] { deviceId, String.valueOf(isExternal) }, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    historyId = cursor.getInt(0);
                }
                cursor.close();
            }     
        }

        if (historyId == 0) {
             historyId = initUpdateHistory(deviceId, isExternal);
        }

        return historyId;
    }

    /**
     * Removes the history of one share, so the next getOrCreateHistoryId starts that share over
     * with iscreated NOT_DONE.
     */
    private void deleteUpdateHistory(String deviceId, boolean isExternal) {
        ensureDatabase();
        synchronized (mLockW) {
            if (mWritableDB == null) {
                throw new SQLiteException("witable database is null");
            }
            mWritableDB.delete("UpdateHistroy", 
                    "deviceId = ? AND isExternal = ?",
                    new String[] { deviceId, String.valueOf(isExternal) });
        } 
    }

    /**
     * Removes the history of both shares of the device.
     */
    private void deleteUpdateHistoryForDevice(String deviceId) {
        ensureDatabase();
        synchronized (mLockW) {
            if (mWritableDB == null) {
                throw new SQLiteException("witable database is null");
            }
            mWritableDB.delete("UpdateHistroy", 
                    "deviceId = ?", new String[] { deviceId });
        }
    }

    /**
     * True when the share's full import has finished; a new history row reads NOT_DONE, so the
     * first call returns false.
     */
    private boolean isCreated(SortableEntry saveEntry) {
        long importId = getOrCreateHistoryId(saveEntry.getDeviceId(), saveEntry.isExternal());
        String isCreatedImport = null;
        ensureDatabase();
        synchronized (mLockW) {
            if (mWritableDB == null) {
                throw new SQLiteException("witable database is null");
            }
            isCreatedImport = "NOT_DONE";
            Cursor cursor = mWritableDB.query("UpdateHistroy", new String[] { 
                    "iscreated" },
                    "_id = ?", 
                    new String[] { String.valueOf(importId) }, null, null, null);

            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    isCreatedImport = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return !(isCreatedImport.equals("NOT_DONE"));
    }

    /**
     * A row counts as changed when its modifiedTime is 0, as the rename and move callbacks set it,
     * when it differs from getSize(), or when its last metadata fetch failed. A missing row also
     * reads as 0 and counts as changed.
     */
    private boolean isChanged(RemoteFile file) {
        boolean result = false;
        long modifiedTimeDB = getModifiedTime(file);
        
        if (modifiedTimeDB == 0 || modifiedTimeDB != file.getSize() || !isMetaSuccess(file)) {
            Logger.verbose(TAG, file.getFileName() + " was changed");
            result = true;
        }
        return result;
    }

    /**
     * Returns -1 when the share has no history row, which runUpdate treats as lower than any
     * server count from 0 up.
     */
    private int getDbRebuildCount(SortableEntry saveEntry) {
        ensureDatabase();
        synchronized (mLockW) {
            if (mWritableDB == null) {
                throw new SQLiteException("witable database is null");
            }

            int result = -1;
            Cursor cursor = mWritableDB.query("UpdateHistroy", new String[] { 
                    "dbrebuildcount" },
                    "deviceId = ? AND isExternal = ?",
                    new String[] { saveEntry.getDeviceId(), String.valueOf(saveEntry.isExternal()) }, 
                    null, null, null);
            
            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    result = cursor.getInt(0);
                }
                cursor.close();
            }
            return result;
        }
    }

    /**
     * Returns 0 when no row matches.
     */
    private long getModifiedTime(RemoteFile file) {
        ensureDatabase();
        synchronized (mLockW) {
            if (mWritableDB == null) {
                throw new SQLiteException("witable database is null");
            }
            long result = 0;
            Cursor cursor = mWritableDB.query("Contents", new String[] {
                    "modifiedTime"
                },
                    "tpDeviceId = ? AND path = ? AND fileName = ?",
                    new String[] { file.getDeviceId(), PathUtils.getParentPath(file.getPath()), file.getFileName() }, 
                    null, null, null);
            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    result = cursor.getLong(0);
                }   
                cursor.close();
            }
            return result;
        }
    }

    /**
     * Starts at true, so a missing row counts as a successful fetch.
     */
    private boolean isMetaSuccess(RemoteFile file) {
        String result = String.valueOf(true);
        ensureDatabase();
        synchronized (mLockW) {
            if (mWritableDB == null) {
                throw new SQLiteException("witable database is null");
            }
            Cursor cursor = mWritableDB.query("Contents",
                  new String[] { "isgetmetasuccess" },
                  "tpDeviceId = ? AND path = ? AND fileName = ?",
                  new String[] {
                          file.getDeviceId(), PathUtils.getParentPath(file.getPath()),
                          file.getFileName() }, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    result = cursor.getString(0);
                }
                cursor.close();
            }   
        }           
        return result.equals(String.valueOf(true));
    }

    /**
     * Returns {diffstartid, diffendid} of the share's history row, or {0, 0} when no row is read.
     */
    private int[] getDiffRange(SortableEntry saveEntry) {
        long importId = getOrCreateHistoryId(saveEntry.getDeviceId(), saveEntry.isExternal());
        ensureDatabase();
        synchronized (mLockW) {
            if (mWritableDB == null) {
                throw new SQLiteException("witable database is null");
            }
            int[] result = new int[2];
            Cursor cursor = mWritableDB.query("UpdateHistroy", new String[] {
                    "diffstartid",
                    "diffendid" },
                "_id = ?",
                new String[] { String.valueOf(importId) }, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    result[0] = cursor.getInt(0);
                    result[1] = cursor.getInt(1);
                }
                cursor.close();
            }
            return result;
        }
    }

    /**
     * Keeps the entries of result[0].Directory that contain this job's share path, dropping the
     * bare /disk1 entry and any trailing slash. Example: /disk0/share/a/ becomes /disk0/share/a
     * for the internal share. A malformed reply is logged and rethrown.
     */
    private ArrayList<String> parseDiffDirectories(JSONObject dirJson, boolean isExternal) 
            throws JSONException {
        ArrayList<String> list = new ArrayList<String>();
        try {
            String targetDisk;
            if (isExternal) {
                targetDisk = "/disk1/share";
            } else {
               targetDisk = "/disk0/share";
            }

            JSONArray dirs = dirJson.getJSONArray("result").getJSONObject(0).getJSONArray("Directory");
            for (int i = 0; i < dirs.length(); i++) {
                String aux = dirs.getString(i);
                if (aux.equals("/disk1")) { 
                    continue;
                } else if (aux.indexOf(targetDisk) != -1) {
                    // A single-character entry such as / keeps its slash.
                    if (aux.length() != 1) {
                      if (aux.lastIndexOf('/') == aux.length() - 1) {
                          aux = aux.substring(0, aux.length() - 1);
                      }
                    }
                    Logger.debug(TAG,"diff directory:" + aux);
                    list.add(aux);
                }
            }
        } catch (JSONException e) {
            Logger.warn(TAG, "", e);
            throw e;
        }
        return list;
    }

    /**
     * Same parsing without any filter, used to look for /disk1 and /disk1/share entries.
     */
    private ArrayList<String> parseRootDirectories(JSONObject dirJson) throws JSONException {
        ArrayList<String> list = new ArrayList<String>();
        try {
            JSONArray dirs = dirJson.getJSONArray("result").getJSONObject(0).getJSONArray("Directory");
            for (int i = 0; i < dirs.length(); i++) {
                String aux = dirs.getString(i);
                if (aux.length() != 1) {
                    if (aux.lastIndexOf('/') == aux.length() - 1) {
                        aux = aux.substring(0, aux.length() - 1);
                    }
                }
                list.add(aux);
            }
        } catch (JSONException e) {
            Logger.warn(TAG, "", e);
            throw e;
        }
        return list;
    }

    /**
     * Returns an empty string when the read handle is null or no row is found.
     */
    private String getImportPath(SortableEntry saveEntry) {
        long importId = getOrCreateHistoryId(saveEntry.getDeviceId(), saveEntry.isExternal());
        ensureDatabase();
        synchronized (mLockR) {
            if (mReadableDB == null) {
                return "";
            }
            String result = DEFAULT_NULL_STRING;
            Cursor cursor = mReadableDB.query("UpdateHistroy", new String[] { 
                    "importpath" },
                    "_id = ?", 
                    new String[] { String.valueOf(importId) }, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    result = cursor.getString(0);
                }
                cursor.close();
            }
            return result;
        }
    }

    /**
     * Turns the last +hh:mm or -hh:mm of a timestamp into hours; (60h+m)/15*0.25 equals
     * (60h+m)/60. Example: +05:45 gives (300 + 45) / 60 = 5.75. With neither sign, or no colon
     * after it, the result is 0.
     */
    private double parseTimeDiff(String timeDiff){
        boolean isPlus  = true;
        int indexOf_Plus = timeDiff.lastIndexOf('+');
        double hours = 0.0, mins = 0.0;
        if (indexOf_Plus !=-1){
            isPlus = true;
            timeDiff = timeDiff.substring(indexOf_Plus+1);
            int indexOf_Colon = timeDiff.lastIndexOf(':');                    
            if (indexOf_Colon !=-1){
                hours = Double.parseDouble(timeDiff.substring(0,indexOf_Colon));
                mins = Double.parseDouble(timeDiff.substring(indexOf_Colon+1));
            }
        } else {
            // A minus is looked for only when the string has no plus.
            int indexOf_Minus = timeDiff.lastIndexOf('-');
            if (indexOf_Minus !=-1){
                isPlus = false;
                timeDiff = timeDiff.substring(indexOf_Minus+1);
                int indexOf_Colon = timeDiff.lastIndexOf(':');                    
                if (indexOf_Colon !=-1){
                    hours = Double.parseDouble(timeDiff.substring(0,indexOf_Colon));
                    mins = Double.parseDouble(timeDiff.substring(indexOf_Colon+1));
                }
            }
        }
        // offset from GMT in hours
        double result = (60.0*hours + mins)/15.0*0.25;
        if (!isPlus){   
            result = result * (-1.0);
        }
        return result;
    }
    
    private boolean isRecordLimitReached(){
        return false;
    }
 
    /**
     * Rebuilds the database file with VACUUM under mLockW; the file path is built only to log its
     * size before and after.
     */
    private void vacuumDatabase() {
        ensureDatabase();
        synchronized (mLockW) {
            if (mWritableDB == null) {
                return;
            }
            StringBuffer dbFilePath = new StringBuffer();

            if (getStorageType().name().equals(StorageType.SDCARD.name())) {
                dbFilePath.append(mContext.getExternalFilesDir(null));
                dbFilePath.append("/");
                dbFilePath.append("Contents.db");
            } else {
                File databaseFile = mContext.getDatabasePath("Contents.db");
                dbFilePath.append(databaseFile);
            }
            File databaseFile = new File(dbFilePath.toString());
            Logger.debug(TAG, "vaccume start : " + databaseFile.length() + " byte");
            // rawQuery reads this flag without a lock and refuses to query while it is set.
            mIsVacuuming = true;
            mWritableDB.execSQL("VACUUM");
            mIsVacuuming = false;
            Logger.debug(TAG, "vacuum done: "+ databaseFile.length() + " byte");
        }
    }

    /**
     * Creates the helper and both handles when no helper exists or the marker file is gone, and
     * otherwise does nothing. A missing marker first deletes any database file on external
     * storage, then the marker and a new helper are created.
     */
    private void ensureDatabase() {
        synchronized (this) {
            if (mDatabaseHelper == null || !markerExists()) {
                if (!markerExists()) {
                    deleteDatabaseFiles(StorageType.SDCARD);
                }
                StringBuffer dbFile = new StringBuffer();
                
                if (getStorageType().name().equals(StorageType.SDCARD.name())) {
                    dbFile.append(mContext.getExternalFilesDir(null));
                    dbFile.append("/");    
                }
                // For INT_MEMORY the bare name is passed, which SQLiteOpenHelper opens in the app
                // database directory; for SDCARD the name is prefixed with the external files
                // directory.
                dbFile.append("Contents.db");
               
                // If the marker cannot be created no new helper is made, so the handles below are
                // reassigned only from a helper that already existed.
                if (createMarkerFile()) {
                    mDatabaseHelper = new DatabaseHelper(mContext, dbFile.toString());
                    Logger.debug(TAG, "initDataBase: "  + dbFile.toString());
                }

                // Both handles are assigned under their own locks while the monitor of this is
                // still held.
                if (mDatabaseHelper != null) {
                    synchronized (mLockR) {
                        mReadableDB = mDatabaseHelper.getReadableDatabase();    
                    }
                    synchronized (mLockW) {
                        mWritableDB = mDatabaseHelper.getWritableDatabase(); 
                    }
                }
            }
        }
    }

    /**
     * Deletes the journal and then the database of the given storage. Returns true when no
     * database file exists, otherwise whether its delete succeeded; the journal is removed only
     * when the database file exists.
     */
    private boolean deleteDatabaseFiles(StorageType storageType) {
        StringBuffer dbFilePath = new StringBuffer();
        StringBuffer dbFileJournalPath = new StringBuffer();

        if(storageType.name().equals(StorageType.SDCARD.name())) {
            dbFilePath.append(mContext.getExternalFilesDir(null));
            dbFilePath.append("/");
            dbFilePath.append("Contents.db");
            dbFileJournalPath.append(mContext.getExternalFilesDir(null));
            dbFileJournalPath.append("/");
            dbFileJournalPath.append("Contents.db-journal");
        } else {
            File databaseFile = mContext.getDatabasePath("Contents.db");
            dbFilePath.append(databaseFile);

            databaseFile = mContext.getDatabasePath("Contents.db-journal");
            dbFileJournalPath.append(databaseFile);
        }

        File dbFile = new File(dbFilePath.toString());
        File dbFileJournal = new File(dbFileJournalPath.toString());

        boolean bDeleteSuccess = true;
        if (dbFile.exists()) {
            // Delete database and its journal
            dbFileJournal.delete();
            bDeleteSuccess = dbFile.delete();
        }
        return bDeleteSuccess;
    }

    /**
     * The marker lives in the internal files directory for both storage types.
     */
    private String getMarkerFilePath() {
        StringBuffer markerFilePath = new StringBuffer();
        markerFilePath.append(mContext.getFilesDir().getAbsolutePath());
        markerFilePath.append("/");
        markerFilePath.append(FILE_FILE_MANAGER_FILE_PATH);
        return markerFilePath.toString();
    }

    private boolean markerExists() {
        final File markerFile = new File(getMarkerFilePath());
        return markerFile.exists();
    }

    /**
     * Returns true when the marker already exists or was just created, and false when creation
     * fails or throws.
     */
    private boolean createMarkerFile() {
        boolean bResult = true;
        if (!markerExists()) {
            bResult = false;
            try {
                final File markerFile = new File(getMarkerFilePath());
                bResult = markerFile.createNewFile();
            } catch (IOException e) {
            }
        }
        return bResult;
    }

    /**
     * Runs caller SQL on the read handle; the caller owns the returned cursor and must close it.
     * Returns null when the database cannot be opened, and throws DatabaseFailureException while
     * VACUUM runs.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) throws DatabaseFailureException {
        Cursor cursor = null;
        if (mIsVacuuming) {
            throw new DatabaseFailureException("vaccume in processing");
        }
    
        try {
            ensureDatabase();
        } catch (IllegalArgumentException iae) {
            return cursor;
        } catch (SQLiteException e) {
            return cursor;
        }

        synchronized (mLockR) {
            if (mReadableDB != null) {
                cursor = mReadableDB.rawQuery(sql, selectionArgs);
            }
        }
        return cursor;
    }

    /**
     * Maps katakana to hiragana for the *Hiragana columns. NFKC first folds half-width katakana
     * into full-width, then each character from ア through ン is shifted by the fixed distance
     * between the two blocks, so カ becomes か. The small ヵ and ヶ, outside that range, map to か and
     * け, and ヴ becomes う followed by a separate voiced mark.
     */
    private String toHiragana(String katakana) {
        katakana = Normalizer.normalize(katakana, Normalizer.Form.NFKC);
        StringBuffer hiragana = new StringBuffer(katakana);
        int i;
        for (i = 0; i < hiragana.length(); i++) {
            int code = (int) hiragana.charAt(i); 
            if (code >= 'ア' && code <= 'ン') {
                hiragana.setCharAt(i, (char)(code - 'ア' + 'あ'));
            } else if (code == 'ヵ') {
                hiragana.setCharAt(i, 'か');
            } else if (code == 'ヶ') {
                hiragana.setCharAt(i, 'け');
            } else if (code == 'ヴ') {
                hiragana.setCharAt(i, 'う');
                hiragana.insert(i + 1, '゛');
                // Steps past the inserted mark so it is not examined again.
                i++;
            }
        }
        return hiragana.toString();
    }

    /**
     * Aborts the current job with DatabaseException when the worker should yield; a null entry is
     * never interrupted.
     */
    private void checkInterrupted(SortableEntry saveEntry) throws DatabaseException {
        if (saveEntry == null) {
            return;
        }
        synchronized (this) {
            if (mUpdateThread !=null && mUpdateThread.shouldYield(saveEntry)) {
                throw new DatabaseException("interrupted by the high priority queue.");
            }
        }
    }

    /**
     * Opens Contents.db at the given path as version 1 and, for a new file, creates both tables
     * and the lookup index.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String databaseFilePath) {
            super(mContext,databaseFilePath,null,1);
        }

        /**
         * Appends a name and type for each column, separated by commas, then removes the trailing
         * comma. Only int and double get INTEGER and REAL; long and every other class become TEXT.
         */
        private void appendColumns(StringBuilder sb, Map<String, Class<?>> columns) {
            for (Map.Entry<String, Class<?>> col: columns.entrySet()) {
                sb.append(col.getKey());
                if (col.getValue() == int.class) {
                    sb.append(" INTEGER");
                } else if (col.getValue() == double.class) {
                    sb.append(" REAL");
                } else {
                    sb.append(" TEXT");
                }
                sb.append(',');
            }
            sb.deleteCharAt(sb.length() - 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            final StringBuilder update = new StringBuilder();
            
            // create media table on SQLite
            update.append("CREATE TABLE IF NOT EXISTS ");
            update.append("Contents");
            update.append(" (");
            update.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
            appendColumns(update, DatabaseContract.MediaColumns.columnTypes);
            update.append(")");
            db.execSQL(update.toString());

            // create import table on SQLite
            update.delete(0, update.length());
            update.append("CREATE TABLE IF NOT EXISTS ");
            update.append("UpdateHistroy");
            update.append(" (");
            update.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
            appendColumns(update, DatabaseContract.ImportColumns.columnTypes);
            update.append(")");
            db.execSQL(update.toString());
            
            Logger.debug(TAG, "index");
            update.delete(0, update.length());
            // The index covers tpDeviceId, path and fileName, the key the file lookups, updates
            // and deletes in this class match on.
            update.append("CREATE INDEX fileInex ON ");
            update.append("Contents");
            update.append("(");
            update.append("tpDeviceId").append(",");
            update.append("path").append(",");
            update.append("fileName").append(")");
            db.execSQL(update.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
        }
        
    }
    
    /**
     * Parsed tag values whose defaults mean absent: empty strings, 0, and Long.MIN_VALUE for
     * releasedTime.
     */
    private class MetaData {
        public String title = DEFAULT_NULL_STRING;
        public String titleHiragana = DEFAULT_NULL_STRING;
        public String description = DEFAULT_NULL_STRING;
        public String genre = DEFAULT_NULL_STRING;
        public String genreHiragana = DEFAULT_NULL_STRING;
        public String artist = DEFAULT_NULL_STRING;
        public String artistHiragana = DEFAULT_NULL_STRING;
        public String album = DEFAULT_NULL_STRING;
        public String albumHiragana = DEFAULT_NULL_STRING;
        public String mimeType = DEFAULT_NULL_STRING;
        public long releasedTime = Long.MIN_VALUE;
        public double timeDiff = 0.0;
        public int trackNumber = 0;
        public String thumbnail = DEFAULT_NULL_STRING;
        public long size = 0L;
        public int duration = 0;
        
        public MetaData() {
        }
    }
}
