/*
 * Keeps two rings of 250 slots each, one for pages and one for thumbnails, and persists them in
 * the app cache directory. Slot i owns an image file (p_cache_i.png or d_cache_i.png) and a
 * one-line entry file holding key/path/timestamp. A shared index file records the class tag, the
 * app version and both cursors. The put methods advance a cursor and hand the disk write to a
 * single background thread, so the 251st put overwrites the oldest slot. The get methods scan the
 * in-memory entries and decode the matching slot's file. Construction restores the entries from
 * disk, and an index that does not match the tag or version wipes every file in the cache
 * directory.
 */
package com.ralverio.nasneaccess.common.image;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ralverio.nasneaccess.common.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageCache
{
    /**
     * Set only by init. getInstance returns null until init has run.
     */
    private static ImageCache instance;

    /**
     * The size of each ring, and also the upper bound used when stored cursors are checked.
     */
    private static final int CACHE_ENTRY_COUNT = 250;
    private static final String CACHE_FILE_NAME_PAGE = "p_cache_";
    private static final String CACHE_FILE_NAME_DRAWABLE = "d_cache_";
    private static final String CACHE_FILE_NAME_INDEX = "cache_index.dat";
    /**
     * The first field of the index line. readCacheIndex rejects any index whose tag differs.
     */
    private static final String CACHE_CLASS_NAME = "NIC1";
    private static final String CACHE_INDEX_NAME_PAGE = "p_index_";
    private static final String CACHE_INDEX_NAME_DRAWABLE = "d_index_";

    private Context context = null;
    /**
     * The next page slot to be filled. It wraps modulo CACHE_ENTRY_COUNT, for example 249 becomes
     * 0.
     */
    private int pageCursor = 0;
    private int thumbCursor = 0;
    /**
     * The slots are filled in the constructor, so they are never null, and an empty slot has a
     * null key and path. Both arrays also serve as the locks for their entries.
     */
    private CacheEntry[] pages = new CacheEntry[CACHE_ENTRY_COUNT];
    private CacheEntry[] thumbs = new CacheEntry[CACHE_ENTRY_COUNT];
    /**
     * The fallback when package info cannot be read. The version is written into the index and
     * compared on restore, so a version change invalidates the whole cache.
     */
    private String appVersion = "1.00";
    /**
     * A single thread, so save tasks run one at a time in submission order.
     */
    private ExecutorService executor;

    public ImageCache(Context context)
    {
        this.executor = Executors.newSingleThreadExecutor();
        this.context = context;

        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException ex) {
            Logger.logException(ex);
        }

        if (info != null) {
            appVersion = info.versionName;
        }

        // The entries must exist before restoreCache writes the stored values into them.
        for (int i = 0; i < CACHE_ENTRY_COUNT; i++) {
            this.pages[i] = new CacheEntry();
            this.thumbs[i] = new CacheEntry();
        }

        restoreCache();
    }

    public synchronized static ImageCache getInstance()
    {
        Logger.logFlag(instance != null);
        return instance;
    }

    /**
     * Only the first call creates the instance, and later calls ignore their context.
     */
    public synchronized static void init(Context context)
    {
        if (instance == null) {
            instance = new ImageCache(context);
        }
    }

    /**
     * Strips separators so that, on Android where the separator is "/", a path fits the
     * slash-delimited entry line. For example "/video/a.ts" becomes "videoa.ts".
     */
    private String sanitizeName(String path)
    {
        return path.replace(File.separator, "");
    }

    /**
     * Writes one line such as "NIC1/1.00/5/0". Write errors are silently ignored.
     */
    private void writeIndex(int pageCursor, int thumbCursor)
    {
        File file = new File(context.getCacheDir(), CACHE_FILE_NAME_INDEX);

        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(CACHE_CLASS_NAME + "/" + appVersion + "/" + String.valueOf(pageCursor) + "/" + String.valueOf(thumbCursor));
            writer.newLine();
        }
        catch (IOException ex) {

        }
        finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) { }
            }
        }
    }

    /**
     * The file name is the base plus the index, for example "p_cache_" and 7 give "p_cache_7.png".
     * The drawable must be a BitmapDrawable. PNG is lossless, so the quality value 80 has no
     * effect.
     */
    private void saveThumbFile(String fileNameBase, int index, Drawable drawable)
    {
        String fileName = fileNameBase + String.valueOf(index) + ".png";

        try {
            FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), fileName));
            BitmapDrawable bd = (BitmapDrawable)drawable;
            bd.getBitmap().compress(Bitmap.CompressFormat.PNG, 80, out);
            out.close();
        }
        catch (FileNotFoundException ex) {
            Logger.logException(ex);
        }
        catch (IOException ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Overwrites the slot's entry file, for example "p_index_7.dat", with the given line.
     */
    private void saveEntryFile(String indexNameBase, int index, String content)
    {
        String indexName = indexNameBase + String.valueOf(index) + ".dat";
        File indexFile = new File(context.getCacheDir(), indexName);

        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(indexFile));
            writer.write(content);
            writer.newLine();
        }
        catch (IOException ex) {

        }
        finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) { }
            }
        }
    }

    /**
     * A valid line needs exactly three fields and a numeric third field. For example
     * "srv/videoa.ts/1024/" splits into three, because split drops the trailing empty field. On a
     * missing file or a bad line it returns false and leaves the slot unchanged.
     */
    private boolean loadPageIndex(int index)
    {
        boolean result = true;
        String indexName = CACHE_INDEX_NAME_PAGE + String.valueOf(index) + ".dat";
        File indexFile = new File(context.getCacheDir(), indexName);

        BufferedReader reader = null;
        String line;
        try {
            reader = new BufferedReader(new FileReader(indexFile));

            line = reader.readLine();
            if (line != null) {
                String[] elems = line.split("/");
                if (elems.length == 3) {
                    pages[index].set(elems[0], elems[1], Long.parseLong(elems[2]));
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        catch (IOException ex) {
            result = false;
        }
        catch (NumberFormatException ex) {
            result = false;
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) { }
            }
        }

        return result;
    }

    /**
     * Resets the entries under each array's lock, then deletes every regular file directly inside
     * the cache directory, including the index and any files this class did not write.
     * Subdirectories are kept.
     */
    private void clearCache()
    {
        synchronized (pages) {
            for (int i = 0; i < pages.length; i++) {
                pages[i].reset();
            }
        }

        synchronized (thumbs) {
            for (int i = 0; i < thumbs.length; i++) {
                thumbs[i].reset();
            }
        }

        File[] files = context.getCacheDir().listFiles();
        if (files != null && files.length != 0) {
            for (File file : files) {
                if (file != null && file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Does the same as loadPageIndex, but for the thumbnail slot files.
     */
    private boolean loadThumbIndex(int index)
    {
        boolean result = true;
        String indexName = CACHE_INDEX_NAME_DRAWABLE + String.valueOf(index) + ".dat";
        File indexFile = new File(context.getCacheDir(), indexName);

        BufferedReader reader = null;
        String line;
        try {
            reader = new BufferedReader(new FileReader(indexFile));

            line = reader.readLine();
            if (line != null) {
                String[] elems = line.split("/");
                if (elems.length == 3) {
                    thumbs[index].set(elems[0], elems[1], Long.parseLong(elems[2]));
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        catch (IOException ex) {
            result = false;
        }
        catch (NumberFormatException ex) {
            result = false;
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) { }
            }
        }

        return result;
    }

    /**
     * Returns true only for a line with four fields whose tag and version match the current ones.
     * A cursor above CACHE_ENTRY_COUNT is reset to 0.
     */
    private boolean readCacheIndex()
    {
        boolean result = true;
        File file = new File(context.getCacheDir(), CACHE_FILE_NAME_INDEX);

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            if (line != null) {
                String[] elems = line.split("/");
                if (elems.length == 4 && elems[0].compareTo(CACHE_CLASS_NAME) == 0 && elems[1].compareTo(appVersion) == 0) {
                    pageCursor = Integer.parseInt(elems[2]);
                    if (pageCursor > CACHE_ENTRY_COUNT) {
                        pageCursor = 0;
                    }
                    thumbCursor = Integer.parseInt(elems[3]);
                    if (thumbCursor > CACHE_ENTRY_COUNT) {
                        thumbCursor = 0;
                    }
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        } catch (IOException ex) {
            result = false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) { }
            }
        }

        return result;
    }

    private void restoreCache()
    {
        // When the index is valid, all 250 slot pairs are loaded, and a slot that fails to load
        // simply stays empty. A missing or mismatched index clears everything.
        boolean result = readCacheIndex();
        if (result) {
            for (int i = 0; i < CACHE_ENTRY_COUNT; i++) {
                loadPageIndex(i);
                loadThumbIndex(i);
            }
        }

        if (!result) {
            Logger.logDebug("NcbImageCache", "clear cache data!!!");
            clearCache();
        }
    }

    public Drawable getThumbnail(String key, String path)
    {
        Drawable drawable = null;
        File file = new File(context.getCacheDir(), CACHE_FILE_NAME_INDEX);
        // A missing index, for example after the cache directory was emptied, clears the entries
        // first so stale slots cannot hit.
        if (!file.exists()) {
            clearCache();
        }

        synchronized (thumbs) {
            for (int i = 0; i < thumbs.length; i++) {
                if (thumbs[i].key != null && thumbs[i].path != null) {
                    // The first slot matching both key and path wins. The timestamp is not
                    // compared for thumbnails.
                    if (thumbs[i].key.compareTo(key) == 0 &&
                            thumbs[i].path.compareTo(path) == 0) {
                        Logger.logWarning("NcbImageCache", "cache hit! [" + key + ", " + path + "]");
                        // createFromPath returns null if the slot's image file is missing or
                        // unreadable.
                        drawable = Drawable.createFromPath(context.getCacheDir() + File.separator + CACHE_FILE_NAME_DRAWABLE + String.valueOf(i) + ".png");
                        break;
                    }
                }
            }
        }

        return drawable;
    }

    public Drawable getPage(String key, String path, long timestamp)
    {
        Drawable drawable = null;
        File file = new File(context.getCacheDir(), CACHE_FILE_NAME_INDEX);
        if (!file.exists()) {
            clearCache();
        }

        synchronized (pages) {
            for (int i = 0; i < pages.length; i++) {
                if (pages[i].key != null && pages[i].path != null) {
                    // Sanitized the same way as in putPage, so the comparison uses the stored form
                    // of the path.
                    path = sanitizeName(path);
                    // Unlike getThumbnail, the timestamp must also be equal, so for example a
                    // changed file size misses.
                    if (pages[i].key.compareTo(key) == 0 &&
                            pages[i].path.compareTo(path) == 0 &&
                            pages[i].timestamp == timestamp) {
                        Logger.logError("NcbImageCache", "cache hit! [" + key + ", " + path + "]");
                        drawable = Drawable.createFromPath(context.getCacheDir() + File.separator + CACHE_FILE_NAME_PAGE + String.valueOf(i) + ".png");
                        break;
                    }
                }
            }
        }

        return drawable;
    }

    public void putPage(String key, String path, long timestamp, Drawable drawable)
    {
        path = sanitizeName(path);
        // The current cursors are copied into the task before the cursor advances. The entry only
        // becomes visible when the task runs, so a getPage right after this call can still miss.
        executor.submit(new PageSaveTask(pageCursor, thumbCursor, key, path, timestamp, drawable));
        pageCursor = (pageCursor + 1) % CACHE_ENTRY_COUNT;
    }

    public void putThumbnail(String key, String path, Drawable drawable)
    {
        // The thumbnail path is stored as given. Its entry always gets timestamp 0.
        executor.submit(new ThumbSaveTask(pageCursor, thumbCursor, key, path, drawable));
        thumbCursor = (thumbCursor + 1) % CACHE_ENTRY_COUNT;
    }

    /**
     * Writes the image first, then the in-memory entry, the entry file and the index. The index
     * records the slot just filled as the page cursor.
     */
    private class PageSaveTask implements Runnable {
        private int pageSlot = 0;
        private int thumbSlot = 0;
        private String key = null;
        private String path = null;
        private long timestamp = 0;
        private Drawable drawable = null;

        public PageSaveTask(int pageSlot, int thumbSlot, String key, String path, long timestamp, Drawable drawable) {
            this.pageSlot = pageSlot;
            this.thumbSlot = thumbSlot;
            this.key = key;
            this.path = path;
            this.timestamp = timestamp;
            this.drawable = drawable;
        }

        @Override
        public void run() {
            // The image file is written before the entry is set, so once a lookup can match the
            // entry, its file is already present.
            saveThumbFile(CACHE_FILE_NAME_PAGE, pageSlot, drawable);
            String content = null;
            synchronized (pages) {
                pages[pageSlot].set(key, path, timestamp);
                content = pages[pageSlot].toString();
            }
            saveEntryFile(CACHE_INDEX_NAME_PAGE, pageSlot, content);
            writeIndex(pageSlot, thumbSlot);
        }
    }

    private class ThumbSaveTask implements Runnable {
        private int pageSlot = 0;
        private int thumbSlot = 0;
        private String key = null;
        private String path = null;
        private Drawable drawable = null;

        public ThumbSaveTask(int pageSlot, int thumbSlot, String key, String path, Drawable drawable) {
            this.pageSlot = pageSlot;
            this.thumbSlot = thumbSlot;
            this.key = key;
            this.path = path;
            this.drawable = drawable;
        }

        @Override
        public void run() {
            saveThumbFile(CACHE_FILE_NAME_DRAWABLE, thumbSlot, drawable);
            String content = null;
            synchronized (thumbs) {
                // Thumbnails are stored with timestamp 0, which getThumbnail never checks.
                thumbs[thumbSlot].set(key, path, 0);
                content = thumbs[thumbSlot].toString();
            }
            saveEntryFile(CACHE_INDEX_NAME_DRAWABLE, thumbSlot, content);
            writeIndex(pageSlot, thumbSlot);
        }
    }

    /**
     * An entry is empty while its key and path are null. toString produces "key/path/timestamp/",
     * the line format the load methods parse.
     */
    private class CacheEntry
    {
        public String key;
        public String path;
        public long timestamp;

        public void reset()
        {
            key = null;
            path = null;
            timestamp = 0;
        }

        public void set(String key, String path, long timestamp)
        {
            this.key = key;
            this.path = path;
            this.timestamp = timestamp;
        }

        @Override
        public String toString()
        {
            return key + "/" + path + "/" + String.valueOf(timestamp) + "/";
        }
    }
}
