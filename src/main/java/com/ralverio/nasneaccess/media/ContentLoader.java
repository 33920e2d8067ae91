/*
 * Reads metadata from the Android media store on the external volume. It covers single audio
 * tracks looked up by id or path, and the audio files directly inside one folder: the first one,
 * random picks, neighbours in path order, the file count and the total duration. It also loads
 * album art, MIME types and image thumbnails. The query methods, except loadAlbumArtBitmap, share
 * one pattern: a projection, a parameterised selection, and a query tried up to five times with
 * the cursor closed after each attempt. Folder queries pair a LIKE on dir/% with a NOT LIKE on
 * dir/%/%. Composite methods reuse the single lookups, such as findSiblings calling findMediaById
 * and loadAlbumArtForPath calling findMediaByPath and loadAlbumArt.
 */
package com.ralverio.nasneaccess.media;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteMisuseException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.ralverio.nasneaccess.common.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ContentLoader {

    /**
     * The single shared instance, created on the first getInstance call; the class keeps no other
     * state, so every method depends only on its arguments and the media store.
     */
    private static ContentLoader instance;

    /**
     * Synchronized so two threads calling at once cannot both see null and build separate
     * instances.
     */
    public static synchronized ContentLoader getInstance() {
        if (instance == null) {
            instance = new ContentLoader();
        }
        return instance;
    }

    /**
     * Private so getInstance is the only way to obtain an instance.
     */
    private ContentLoader() {
    }

    /**
     * Looks up one audio row by _ID. Returns null when no row matches, when the resolver returns
     * no cursor, when an unexpected exception is logged, or when all five attempts hit a retried
     * exception.
     */
    public MediaRecord findMediaById(Context context, long mediaId) {
        final int attemptCount = 5;
        MediaRecord result = null;
        Cursor cursor = null;
        // These seven columns, in this order, make up the cursor handed to
        // MediaRecord.loadFromCursor; findMediaByPath, findSiblings, findRandomSiblings and
        // findRandomInFolder repeat the same projection.
        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DURATION,
        };
        // The id is bound as a selection argument rather than spliced into the SQL text.
        String where = MediaStore.Audio.Media._ID + " = ?";
        String[] whereArgs = new String[] { String.valueOf(mediaId) };
        ContentResolver resolver = context.getContentResolver();
        // A successful pass breaks out at once; the three exception types caught below end the
        // attempt without breaking, so the query runs again, up to attemptCount times in all.
        for (int i = 0; i < attemptCount; i++) {
            try {
                cursor = resolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        where,
                        whereArgs,
                        null);
                // moveToFirst is false for an empty result, which leaves result null; only the
                // first row is read even if several matched.
                if (cursor != null && cursor.moveToFirst()) {
                    result = new MediaRecord();
                    result.loadFromCursor(cursor);
                }
                // break leaves the loop, but the finally block still runs first and closes the
                // cursor.
                break;
            }
            catch (IllegalStateException e) {
                // retry
            }
            catch (SQLiteMisuseException e) {
                // retry
            }
            catch (NullPointerException e) {
                // retry
            }
            catch (Exception e) {
                // Any other exception is final: it is logged and the loop stops with whatever
                // result holds.
                Logger.logException(e);
                break;
            }
            finally {
                // Runs after every attempt, whether it succeeded, was retried or gave up, so no
                // cursor outlives its attempt.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Same lookup as findMediaById but matched on the DATA column, so the path argument must equal
     * the stored path text for a row to be found.
     */
    public MediaRecord findMediaByPath(Context context, String path) {
        final int attemptCount = 5;
        MediaRecord result = null;
        Cursor cursor = null;
        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DURATION,
        };
        String where = MediaStore.Audio.Media.DATA + " = ?";
        String[] whereArgs = new String[] { path };
        ContentResolver resolver = context.getContentResolver();
        for (int i = 0; i < attemptCount; i++) {
            try {
                cursor = resolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        where,
                        whereArgs,
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = new MediaRecord();
                    result.loadFromCursor(cursor);
                }
                break;
            }
            catch (IllegalStateException e) {
                // retry
            }
            catch (SQLiteMisuseException e) {
                // retry
            }
            catch (NullPointerException e) {
                // retry
            }
            catch (Exception e) {
                Logger.logException(e);
                break;
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Returns the first (ascending) or last (descending) audio file in one folder, ordered by full
     * path without regard to case, as findSiblings orders it. Only _ID is projected, so the returned
     * record carries just the id.
     */
    public MediaRecord findFirstInFolder(Context context, String directory, boolean ascending) {
        final int attemptCount = 5;
        MediaRecord result = null;
        Cursor cursor = null;
        String[] projection = new String[] { MediaStore.Audio.Media._ID };
        // Keeps direct children only. For directory /music/a, the path /music/a/x.mp3 matches the
        // LIKE and fails the NOT LIKE, so it is kept. The path /music/a/b/y.mp3 matches both
        // patterns and is dropped.
        String where = MediaStore.Audio.Media.DATA + " LIKE ? AND " + MediaStore.Audio.Media.DATA + " NOT LIKE ?";
        String[] whereArgs = new String[] {
                directory + File.separator + "%",
                directory + File.separator + "%" + File.separator + "%"
        };
        // Descending is the default and is replaced by ascending below; LIMIT 1 travels inside the
        // sort-order string, so at most one row comes back.
        String order = "lower(" + MediaStore.Audio.Media.DATA + ") DESC LIMIT 1";
        if (ascending) {
            order = "lower(" + MediaStore.Audio.Media.DATA + ") ASC LIMIT 1";
        }
        ContentResolver resolver = context.getContentResolver();
        for (int i = 0; i < attemptCount; i++) {
            try {
                cursor = resolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        where,
                        whereArgs,
                        order);
                // With only _ID projected, the cursor given to loadFromCursor has a single column.
                if (cursor != null && cursor.moveToFirst()) {
                    result = new MediaRecord();
                    result.loadFromCursor(cursor);
                }
                break;
            }
            catch (IllegalStateException e) {
                // retry
            }
            catch (SQLiteMisuseException e) {
                // retry
            }
            catch (NullPointerException e) {
                // retry
            }
            catch (Exception e) {
                Logger.logException(e);
                break;
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Returns up to count audio files from the folder that holds mediaId, compared and ordered by
     * lowercased full path. overlap chooses the side of the current file to keep: false keeps
     * paths at or after it, true keeps paths at or before it. ascending chooses the sort
     * direction. Both operators include equality, so the current file is returned whenever it
     * falls within the limit.
     */
    public List<MediaRecord> findSiblings(Context context, long mediaId, boolean overlap, boolean ascending, int count) {
        final int attemptCount = 5;
        List<MediaRecord> result = new ArrayList<MediaRecord>();
        // Resolving the id supplies the path that sets both the folder and the comparison point;
        // an unknown id returns the empty list without a second query.
        MediaRecord currentRecord = findMediaById(context, mediaId);
        if (currentRecord != null) {
            Cursor cursor = null;
            String currentPath = currentRecord.getFilePath();
            String[] projection = new String[] {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DURATION,
            };
            // Take files a, b, c and d in one folder with b current. overlap false, ascending,
            // count 2 gives b, c. overlap true, descending, count 2 gives b, a. overlap false,
            // descending, count 2 gives d, c.
            String operator = ">=";
            if (overlap) {
                operator = "<=";
            }
            // lower() appears on both sides here and again in the ORDER BY, so the filter and the
            // sort use the same case-insensitive ordering and the cut-off lines up with the
            // current file's sorted position.
            String where = MediaStore.Audio.Media.DATA + " LIKE ? AND " +
                    MediaStore.Audio.Media.DATA + " NOT LIKE ? AND "
                    + "lower(" + MediaStore.Audio.Media.DATA + ") " + operator + " lower(?)";
            // The current file's parent folder scopes the LIKE patterns the same way as in
            // findFirstInFolder.
            String directory = new File(currentPath).getParent();
            String[] whereArgs = new String[] {
                    directory + File.separator + "%",
                    directory + File.separator + "%" + File.separator + "%",
                    currentPath
            };
            String order = "lower(" + MediaStore.Audio.Media.DATA + ") ASC";
            if (!ascending) {
                order = "lower(" + MediaStore.Audio.Media.DATA + ") DESC";
            }
            // The limit travels inside the sort-order string; a count of 0 yields no rows, and in
            // SQLite a negative limit means no limit.
            order += " LIMIT " + String.valueOf(count);
            ContentResolver resolver = context.getContentResolver();
            for (int i = 0; i < attemptCount; i++) {
                try {
                    cursor = resolver.query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            projection,
                            where,
                            whereArgs,
                            order);
                    if (cursor != null && cursor.moveToFirst()) {
                        // Rows are appended in cursor order, so the list keeps the path order
                        // chosen above.
                        int total = cursor.getCount();
                        for (int k = 0; k < total; k++) {
                            MediaRecord record = new MediaRecord();
                            record.loadFromCursor(cursor);
                            result.add(record);
                            cursor.moveToNext();
                        }
                    }
                    break;
                }
                catch (IllegalStateException e) {
                    // retry
                }
                catch (SQLiteMisuseException e) {
                    // retry
                }
                catch (NullPointerException e) {
                    // retry
                }
                catch (Exception e) {
                    Logger.logException(e);
                    break;
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Picks up to count audio files at random from directory (direct children only), leaving out
     * the file whose id is currentId. Unlike findSiblings, the caller supplies the folder instead
     * of it being taken from the current file's path.
     */
    public List<MediaRecord> findRandomSiblings(Context context, String directory, long currentId, int count) {
        final int attemptCount = 5;
        List<MediaRecord> result = new ArrayList<MediaRecord>();
        // If currentId finds no record, this stays empty, and the third selection argument is the
        // empty string rather than a path.
        String currentPath = "";
        MediaRecord currentRecord = findMediaById(context, currentId);
        if (currentRecord != null) {
            currentPath = currentRecord.getFilePath();
        }
        Cursor cursor = null;
        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DURATION,
        };
        // The third clause removes the current file by its exact stored path, so it is not among
        // its own random siblings.
        String where = MediaStore.Audio.Media.DATA + " LIKE ? AND " + MediaStore.Audio.Media.DATA + " NOT LIKE ?"
                  + " AND " + MediaStore.Audio.Media.DATA + " != ?";
        String[] whereArgs = new String[] {
                directory + File.separator + "%",
                directory + File.separator + "%" + File.separator + "%",
                currentPath
        };
        // RANDOM() shuffles the matching rows inside SQLite and LIMIT keeps the first count of
        // them, so repeated calls can return different sets in different orders.
        String order = "RANDOM() LIMIT " + String.valueOf(count);
        ContentResolver resolver = context.getContentResolver();
        // Only the three retried exceptions are caught here; any other exception reaches the
        // caller once the finally block has closed the cursor.
        for (int i = 0; i < attemptCount; i++) {
            try {
                cursor = resolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        where,
                        whereArgs,
                        order);
                if (cursor != null && cursor.moveToFirst()) {
                    int total = cursor.getCount();
                    for (int k = 0; k < total; k++) {
                        MediaRecord record = new MediaRecord();
                        record.loadFromCursor(cursor);
                        result.add(record);
                        cursor.moveToNext();
                    }
                }
                break;
            }
            catch (IllegalStateException e) {
                // retry
            }
            catch (SQLiteMisuseException e) {
                // retry
            }
            catch (NullPointerException e) {
                // retry
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Returns one random audio file directly inside directory, or null when none matches. No
     * current file is excluded, and exceptions other than the three retried ones pass to the
     * caller.
     */
    public MediaRecord findRandomInFolder(Context context, String directory) {
        final int attemptCount = 5;
        MediaRecord result = null;
        Cursor cursor = null;
        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DURATION,
        };
        String where = MediaStore.Audio.Media.DATA + " LIKE ? AND " + MediaStore.Audio.Media.DATA + " NOT LIKE ?";
        String[] whereArgs = new String[] {
                directory + File.separator + "%",
                directory + File.separator + "%" + File.separator + "%"
        };
        // Random order with LIMIT 1 lets the provider choose the row, so only one record is read.
        String order = "RANDOM() LIMIT 1";
        ContentResolver resolver = context.getContentResolver();
        for (int i = 0; i < attemptCount; i++) {
            try {
                cursor = resolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        where,
                        whereArgs,
                        order);
                if (cursor != null && cursor.moveToFirst()) {
                    result = new MediaRecord();
                    result.loadFromCursor(cursor);
                }
                break;
            }
            catch (IllegalStateException e) {
                // retry
            }
            catch (SQLiteMisuseException e) {
                // retry
            }
            catch (NullPointerException e) {
                // retry
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Resolves the path to a track record first, then fetches that track's album art; a path that
     * is not in the media store returns null without querying the albums table.
     */
    public Drawable loadAlbumArtForPath(Context context, String path) {
        Drawable result = null;
        MediaRecord artRecord = findMediaByPath(context, path);
        if (artRecord != null) {
            result = loadAlbumArt(context, artRecord);
        }
        return result;
    }

    /**
     * Returns the art of artRecord's album as a Drawable, or null. artRecord must not be null: its
     * album id is read before the try block, so a null record throws to the caller and is not
     * retried.
     */
    public Drawable loadAlbumArt(Context context, MediaRecord artRecord) {
        final int attemptCount = 5;
        Drawable result = null;
        Cursor cursor = null;
        // The album's ALBUM_ART column is looked up by the album's own _ID, which is the album id
        // carried by the track record.
        String[] projection = new String[]{ MediaStore.Audio.Albums.ALBUM_ART };
        String where = MediaStore.Audio.Albums._ID + " = ?";
        String[] whereArgs = new String[] { String.valueOf(artRecord.getAlbumId()) };
        ContentResolver resolver = context.getContentResolver();
        for (int i = 0; i < attemptCount; i++) {
            try {
                cursor = resolver.query(
                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        projection,
                        where,
                        whereArgs,
                        null);
                Bitmap artBitmap = null;
                if (cursor != null && cursor.moveToFirst()) {
                    String albumPath = cursor.getString(0);
                    // A non-empty path is decoded as a file. On KitKat and later, a null or empty
                    // path falls back to the provider's albumart URI; on older versions the bitmap
                    // stays null.
                    if (albumPath != null && !albumPath.isEmpty()) {
                        // load album art from file
                        artBitmap = BitmapFactory.decodeFile(albumPath);
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // load album art through the media provider
                        artBitmap = loadAlbumArtBitmap(context, artRecord.getAlbumId());
                    }
                }
                if (artBitmap != null) {
                    // The context's Resources are passed so the drawable takes the screen density
                    // into account.
                    result = new BitmapDrawable(context.getResources(), artBitmap);
                }
                break;
            }
            catch (IllegalStateException e) {
                // retry
            }
            catch (SQLiteMisuseException e) {
                // retry
            }
            catch (NullPointerException e) {
                // retry
            }
            catch (Exception e) {
                Logger.logException(e);
                break;
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Opens the albumart content URI for albumId read-only and decodes it into a Bitmap. Returns
     * null if the provider gives no descriptor or the data cannot be decoded. An IOException while
     * opening is logged and also gives null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public Bitmap loadAlbumArtBitmap(Context context, long albumId) {
        Bitmap artBitmap = null;
        final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        try {
            Uri embeddedArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
            ParcelFileDescriptor fileDescriptor = context.getContentResolver().openFileDescriptor(embeddedArtUri, "r");
            if (fileDescriptor != null) {
                artBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor());
                // Closed once decoding has finished, since the bitmap is already built from the
                // stream.
                fileDescriptor.close();
            }
        } catch(IOException e) {
            Logger.logException(e);
        }
        return artBitmap;
    }

    /**
     * Looks up the MIME type stored for an exact path in the external files table, which is not
     * limited to audio; returns null when the path is not indexed or the column holds null.
     */
    public String getMimeType(Context context, String path) {
        final int attemptCount = 5;
        String result = null;
        Cursor cursor = null;
        String[] projection = new String[] {
                MediaStore.Files.FileColumns.MIME_TYPE
        };
        String where = MediaStore.Files.FileColumns.DATA + " = ?";
        String[] whereArgs = new String[] {
                path
        };
        ContentResolver resolver = context.getContentResolver();
        for (int i = 0; i < attemptCount; i++) {
            try {
                cursor = resolver.query(
                        MediaStore.Files.getContentUri("external"),
                        projection,
                        where,
                        whereArgs,
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(0);
                }
                break;
            }
            catch (IllegalStateException e) {
                // retry
            }
            catch (SQLiteMisuseException e) {
                // retry
            }
            catch (NullPointerException e) {
                // retry
            }
            catch (Exception e) {
                Logger.logException(e);
                break;
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * Counts audio files directly inside directory. Returns -1 when no row could be read, for
     * example when the resolver returns no cursor or every attempt hit a retried exception.
     * Exceptions other than the retried ones pass to the caller.
     */
    public int countInFolder(Context context, String directory) {
        final int attemptCount = 5;
        int result = -1;
        Cursor cursor = null;
        // The aggregate sits in the projection, so the provider's SELECT computes it and the
        // cursor holds one row with one column; an empty folder counts as 0.
        String[] projection = new String[] { "COUNT(" + MediaStore.Audio.Media._ID + ")" };
        String where = MediaStore.Audio.Media.DATA + " LIKE ? AND " + MediaStore.Audio.Media.DATA + " NOT LIKE ?";
        String[] whereArgs = new String[] {
                directory + File.separator + "%",
                directory + File.separator + "%" + File.separator + "%"
        };
        ContentResolver resolver = context.getContentResolver();
        for (int i = 0; i < attemptCount; i++) {
            try {
                cursor = resolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        where,
                        whereArgs,
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                }
                break;
            }
            catch (IllegalStateException e) {
                // retry
            }
            catch (SQLiteMisuseException e) {
                // retry
            }
            catch (NullPointerException e) {
                // retry
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Adds up DURATION, which the media store keeps in milliseconds, over the audio files directly
     * inside directory; tracks of 180000, 240000 and 200000 ms give 620000. -1 means no row was
     * read, and non-retried exceptions reach the caller.
     */
    public int sumDurationInFolder(Context context, String directory) {
        final int attemptCount = 5;
        int result = -1;
        Cursor cursor = null;
        // SUM is computed in SQLite, so no per-row cursor is walked here.
        String[] projection = new String[] { "SUM(" + MediaStore.Audio.Media.DURATION + ")" };
        String where = MediaStore.Audio.Media.DATA + " LIKE ? AND " + MediaStore.Audio.Media.DATA + " NOT LIKE ?";
        String[] whereArgs = new String[] {
                directory + File.separator + "%",
                directory + File.separator + "%" + File.separator + "%"
        };
        ContentResolver resolver = context.getContentResolver();
        for (int i = 0; i < attemptCount; i++) {
            try {
                cursor = resolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        where,
                        whereArgs,
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                }
                break;
            }
            catch (IllegalStateException e) {
                // retry
            }
            catch (SQLiteMisuseException e) {
                // retry
            }
            catch (NullPointerException e) {
                // retry
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Finds an image's _ID by exact path, then asks MediaStore for its MICRO_KIND thumbnail, the
     * smaller of the thumbnail kinds. Returns null when the path is not an indexed image or no
     * thumbnail comes back.
     */
    public Drawable loadThumbnailByPath(Context context, String path) {
        final int attemptCount = 5;
        Drawable result = null;
        Cursor cursor = null;
        String[] projection = new String[] { MediaStore.Images.Media._ID };
        String where = MediaStore.Images.Media.DATA + " = ?";
        String[] whereArgs = new String[] { path };
        ContentResolver resolver = context.getContentResolver();
        for (int i = 0; i < attemptCount; i++) {
            try {
                cursor = resolver.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        where,
                        whereArgs,
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    // getThumbnail takes the image id rather than the path, which is why the id
                    // query comes first; null options decode with default settings.
                    Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(resolver,
                            cursor.getLong(0),
                            MediaStore.Images.Thumbnails.MICRO_KIND, null);
                    if (thumbnail != null) {
                        result = new BitmapDrawable(context.getResources(), thumbnail);
                    }
                }
                break;
            }
            catch (IllegalStateException e) {
                // retry
            }
            catch (SQLiteMisuseException e) {
                // retry
            }
            catch (NullPointerException e) {
                // retry
            }
            catch (Exception e) {
                Logger.logException(e);
                break;
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return result;
    }
}
