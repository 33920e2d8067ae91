/*
 * Builds sort keys and filter conditions onto a ContentQuery, runs the query through the shared
 * DbAccess, and turns each result row into a FileRecord subclass chosen from that row's MIME type.
 * Callers get the single instance from getInstance and narrow the query with addColumnFilter or
 * addPathFilter. They then add sort keys with one of the apply methods and read with queryFirst,
 * fillList, fillListStrict, fillIds or queryFirstLong. Each reader calls buildQuery again on every
 * attempt. On NullPointerException, IllegalStateException or SQLiteMisuseException it tries again,
 * up to five attempts, and it closes the cursor after each attempt. Device ordering reads the
 * RemoteDeviceCache singleton at the moment a sort is applied, so it reflects whatever devices are
 * cached then.
 */
package com.ralverio.nasneaccess.content;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteMisuseException;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.db.DbAccess;
import com.ralverio.nasneaccess.common.MimeTypes;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaRepository {

    /**
     * Created on the first getInstance call and never cleared in this class; reads and writes
     * happen under the class lock that getInstance synchronizes on.
     */
    private static MediaRepository instance;

    /**
     * Columns tested by addColumnFilter; all six go into a single addLikeAny call, so the search
     * text is checked against each of them at once.
     */
    private final int[] probeColumns = {ContentQuery.COLUMN_ALBUM, ContentQuery.COLUMN_ARTIST,
            ContentQuery.COLUMN_DESCRIPTION, ContentQuery.COLUMN_FILE_NAME, ContentQuery.COLUMN_GENRE,
            ContentQuery.COLUMN_TITLE};

    /**
     * Private so that instances come only from getInstance.
     */
    private MediaRepository() {
    }

    /**
     * Chooses the FileRecord subclass whose readFromCursor will fill the row: audio gives
     * TrackItem, image gives PhotoItem, video gives VideoItem, and a null or unmatched type falls
     * back to AlbumItem. The tests run in that order, so a type accepted by more than one
     * MimeTypes check takes the first match.
     */
    private FileRecord itemForMime(final String mimeType) {
        if (mimeType == null) {
            return new AlbumItem();
        }
        if (MimeTypes.isAudio(mimeType)) {
            return new TrackItem();
        }
        if (MimeTypes.isImage(mimeType)) {
            return new PhotoItem();
        }
        if (MimeTypes.isVideo(mimeType)) {
            return new VideoItem();
        }
        return new AlbumItem();
    }

    /**
     * Lazily creates the shared instance; synchronized so that two threads making the first call
     * at once cannot each build one.
     */
    public static synchronized MediaRepository getInstance() {
        MediaRepository instance;
        if (MediaRepository.instance == null) {
            MediaRepository.instance = new MediaRepository();
        }
        instance = MediaRepository.instance;
        return instance;
    }

    /**
     * Returns null when the query's projection has no mimeType column, so every row of such a
     * query becomes an AlbumItem; otherwise returns the column's string, which is null for an SQL
     * NULL value.
     */
    private String getMimeType(final Cursor c) {
        String mimeType;
        if (c.getColumnIndex("mimeType") < 0) {
            mimeType = null;
        } else {
            mimeType = c.getString(c.getColumnIndex("mimeType"));
        }
        return mimeType;
    }

    /**
     * Orders the cached device ids by display name, ignoring case, using an insertion sort, and
     * passes that list to addOrderByList for the device id column with desc unchanged. With no
     * cached ids, no key is added. Example: ids X, Y, Z named b, a, c give [X]; Y goes before X
     * because a sorts before b, giving [Y, X]; Z sorts after both, giving [Y, X, Z].
     */
    private void addSortedTitles(final ContentQuery cq, final boolean desc) {
        final String[] array = RemoteDeviceCache.getInstance().getDeviceIds();
        final int length = array.length;
        if (length > 0) {
            final List<String> list = new ArrayList<String>();
            list.add(array[0]);
            for (int i = 1; i < length; ++i) {
                final String deviceName = RemoteDeviceCache.getInstance().getDeviceName(array[i]);
                // insert before the first entry whose name sorts after this one
                int n = 0;
                // Using >= 0 steps past equal names, so a device whose name ties with one already
                // placed lands after it, and ties keep the cache's order.
                while (n < list.size() && deviceName.compareToIgnoreCase(RemoteDeviceCache.getInstance().getDeviceName(list.get(n))) >= 0) {
                    ++n;
                }
                list.add(n, array[i]);
            }
            cq.addOrderByList(ContentQuery.COLUMN_TP_DEVICE_ID, list, desc);
        }
    }

    /**
     * Matches recordId against COLUMN_NDTY_SYNC_ID, the column applyFilterByMode also uses as its
     * final key. Returns the first matching record, or null when nothing matches or every attempt
     * fails.
     */
    public FileRecord findById(final int recordId) {
        final ContentQuery contentQuery = new ContentQuery();
        contentQuery.addNumberCondition(ContentQuery.COLUMN_NDTY_SYNC_ID, ContentQuery.OPT_EQUAL, recordId);
        return this.queryFirst(contentQuery);
    }

    /**
     * Builds a record from the first row only; a null cursor or an empty result leaves fileRecord
     * null. The catch blocks mean one of three results: a retry, a logged early return, or a
     * return of the current value.
     */
    public FileRecord queryFirst(final ContentQuery contentQuery) {
        FileRecord fileRecord = null;
        // A null query is only logged and yields null; it does not throw.
        if (contentQuery == null) {
            Logger.logFlag(false);
        } else {
            // transient cursor failures are retried up to five times
            for (int i = 0; i < 5; ++i) {
                Cursor cursor = null;
                try {
                    // The query is rebuilt on every pass, so each retry sends a fresh query
                    // instead of reusing a failed cursor.
                    cursor = DbAccess.getInstance().query(contentQuery.buildQuery());
                    if (cursor != null && cursor.moveToFirst()) {
                        // The subclass must be created before readFromCursor is called, so that
                        // columns only that subclass reads, such as VideoItem's duration, are
                        // picked up too.
                        fileRecord = this.itemForMime(this.getMimeType(cursor));
                        fileRecord.readFromCursor(cursor);
                    }
                    // The finally block still runs after this return, so the cursor is closed
                    // before the caller gets the record.
                    return fileRecord;
                } catch (NullPointerException ex3) {
                    continue;
                } catch (IllegalStateException ex2) {
                    continue;
                } catch (SQLiteMisuseException ex) {
                    continue;
                } catch (Exception ex4) {
                    Logger.logException(ex4);
                    return fileRecord;
                } finally {
                    // Runs on every path out of the try, including continue and return, so retries
                    // never leave an earlier cursor open.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        // Reached with a null query or after five transient failures, when fileRecord is still
        // null.
        return fileRecord;
    }

    /**
     * Adds the ascending sort keys for the view mode sortType; 100 adds nothing on purpose and
     * unknown modes are only logged. Keys are applied in the order added, and column 0 (the id)
     * comes last so rows that tie on everything else still sort the same way each time.
     */
    public void applyFilterByMode(final Context context, final ContentQuery contentQuery, final int sortType) {
        switch (sortType) {
            default:
                Logger.logFlag(false);
                break;
            case 100: {
                break;
            }
            case -1: {
                // Mode -1 orders by file name and then by id.
                contentQuery.addOrder(ContentQuery.COLUMN_FILE_NAME, true, false);
                contentQuery.addOrder(ContentQuery.COLUMN_NDTY_SYNC_ID, true, true);
                break;
            }
            case 0: {
                contentQuery.addOrder(ContentQuery.COLUMN_TITLE_HIRAGANA, true, false);
                contentQuery.addOrder(ContentQuery.COLUMN_NDTY_SYNC_ID, true, true);
                break;
            }
            case 1: {
                // Case 1 puts a key that compares COLUMN_ALBUM with the localized media_type_audio
                // text ahead of the album name. Within an album, rows then follow path, track
                // number and title.
                contentQuery.addOrderByValue(ContentQuery.COLUMN_ALBUM, false, context.getString(R.string.media_type_audio));
                contentQuery.addOrder(ContentQuery.COLUMN_ALBUM_HIRAGANA, true, false);
                contentQuery.addOrder(ContentQuery.COLUMN_PATH, true, false);
                contentQuery.addOrder(ContentQuery.COLUMN_TRACK_NUMBER, true, true);
                contentQuery.addOrder(ContentQuery.COLUMN_TITLE_HIRAGANA, true, false);
                contentQuery.addOrder(ContentQuery.COLUMN_NDTY_SYNC_ID, true, true);
                break;
            }
            case 2: {
                // Artist keys come before the same album, path, track and title block that case 1
                // uses, so artist is the primary grouping.
                contentQuery.addOrderByValue(ContentQuery.COLUMN_ARTIST, false, context.getString(R.string.media_type_photo));
                contentQuery.addOrder(ContentQuery.COLUMN_ARTIST_HIRAGANA, true, false);
                contentQuery.addOrderByValue(ContentQuery.COLUMN_ALBUM, false, context.getString(R.string.media_type_audio));
                contentQuery.addOrder(ContentQuery.COLUMN_ALBUM_HIRAGANA, true, false);
                contentQuery.addOrder(ContentQuery.COLUMN_PATH, true, false);
                contentQuery.addOrder(ContentQuery.COLUMN_TRACK_NUMBER, true, true);
                contentQuery.addOrder(ContentQuery.COLUMN_TITLE_HIRAGANA, true, false);
                contentQuery.addOrder(ContentQuery.COLUMN_NDTY_SYNC_ID, true, true);
                break;
            }
            case 3: {
                // Case 3 groups by genre, starting with the genre compared against the localized
                // media_type_video text, then orders by title.
                contentQuery.addOrderByValue(ContentQuery.COLUMN_GENRE, false, context.getString(R.string.media_type_video));
                contentQuery.addOrder(ContentQuery.COLUMN_GENRE_HIRAGANA, true, false);
                contentQuery.addOrder(ContentQuery.COLUMN_TITLE_HIRAGANA, true, false);
                contentQuery.addOrder(ContentQuery.COLUMN_NDTY_SYNC_ID, true, true);
                break;
            }
            case 4: {
                // Device order from addSortedTitles with desc true, then title within each device.
                this.addSortedTitles(contentQuery, true);
                contentQuery.addOrder(ContentQuery.COLUMN_TITLE_HIRAGANA, true, false);
                contentQuery.addOrder(ContentQuery.COLUMN_NDTY_SYNC_ID, true, true);
                break;
            }
            case 5: {
                // Case 5 starts with release time, passing false as the second argument where most
                // keys in this method pass true.
                contentQuery.addOrder(ContentQuery.COLUMN_RELEASED_TIME, false, true);
                contentQuery.addOrder(ContentQuery.COLUMN_TITLE_HIRAGANA, true, false);
                contentQuery.addOrder(ContentQuery.COLUMN_NDTY_SYNC_ID, true, true);
                break;
            }
            case 6: {
                // Case 6 groups by file extension, then orders by title.
                contentQuery.addOrder(ContentQuery.COLUMN_EXTENSION, true, false);
                contentQuery.addOrder(ContentQuery.COLUMN_TITLE_HIRAGANA, true, false);
                contentQuery.addOrder(ContentQuery.COLUMN_NDTY_SYNC_ID, true, true);
                break;
            }
            case 7: {
                // Case 7 first compares the parent-directory name with the empty string, then
                // orders by that name, then album, track and title. Unlike case 1, it has no path
                // key.
                contentQuery.addOrderByValue(ContentQuery.COLUMN_PARENT_DIR_NAME_HIRAGANA, false, "");
                contentQuery.addOrder(ContentQuery.COLUMN_PARENT_DIR_NAME_HIRAGANA, true, false);
                contentQuery.addOrderByValue(ContentQuery.COLUMN_ALBUM, false, context.getString(R.string.media_type_audio));
                contentQuery.addOrder(ContentQuery.COLUMN_ALBUM_HIRAGANA, true, false);
                contentQuery.addOrder(ContentQuery.COLUMN_TRACK_NUMBER, true, true);
                contentQuery.addOrder(ContentQuery.COLUMN_TITLE_HIRAGANA, true, false);
                contentQuery.addOrder(ContentQuery.COLUMN_NDTY_SYNC_ID, true, true);
                break;
            }
        }
    }

    /**
     * Combines a primary grouping for groupType with a secondary key set for sortType. In the
     * first switch, 0 and 1 only log and 100 adds nothing. Neither switch adds the trailing id key,
     * so rows that tie on every key have no fixed order.
     */
    public void applyDualFilter(final Context context, final ContentQuery contentQuery, final int groupType, final int sortType) {
        // Keys from this switch are added first, so groupType outranks every key that sortType
        // adds. Groups 4 and 5 give device order and release time.
        switch (groupType) {
            case 0:
            case 1:
            default:
                Logger.logVoid();
                break;
            case 100:
                break;
            case 2:
                contentQuery.addOrderByValue(ContentQuery.COLUMN_ARTIST, false, context.getString(R.string.media_type_photo));
                contentQuery.addOrder(ContentQuery.COLUMN_ARTIST_HIRAGANA, true, false);
                break;
            case 3:
                contentQuery.addOrderByValue(ContentQuery.COLUMN_GENRE, false, context.getString(R.string.media_type_video));
                contentQuery.addOrder(ContentQuery.COLUMN_GENRE_HIRAGANA, true, false);
                break;
            case 4:
                // When sortType is also 4, addSortedTitles runs a second time and the device key
                // is added twice.
                this.addSortedTitles(contentQuery, true);
                break;
            case 5:
                contentQuery.addOrder(ContentQuery.COLUMN_RELEASED_TIME, false, true);
                break;
        }
        // Each case here repeats the same-numbered case of applyFilterByMode without the id key.
        // Values outside 1 to 7, including 0, -1 and 100, are only logged and add no secondary
        // keys.
        switch (sortType) {
            default:
                Logger.logVoid();
                break;
            case 1:
                contentQuery.addOrderByValue(ContentQuery.COLUMN_ALBUM, false, context.getString(R.string.media_type_audio));
                contentQuery.addOrder(ContentQuery.COLUMN_ALBUM_HIRAGANA, true, false);
                contentQuery.addOrder(ContentQuery.COLUMN_PATH, true, false);
                contentQuery.addOrder(ContentQuery.COLUMN_TRACK_NUMBER, true, true);
                contentQuery.addOrder(ContentQuery.COLUMN_TITLE_HIRAGANA, true, false);
                break;
            case 2:
                contentQuery.addOrderByValue(ContentQuery.COLUMN_ARTIST, false, context.getString(R.string.media_type_photo));
                contentQuery.addOrder(ContentQuery.COLUMN_ARTIST_HIRAGANA, true, false);
                contentQuery.addOrderByValue(ContentQuery.COLUMN_ALBUM, false, context.getString(R.string.media_type_audio));
                contentQuery.addOrder(ContentQuery.COLUMN_ALBUM_HIRAGANA, true, false);
                contentQuery.addOrder(ContentQuery.COLUMN_PATH, true, false);
                contentQuery.addOrder(ContentQuery.COLUMN_TRACK_NUMBER, true, true);
                contentQuery.addOrder(ContentQuery.COLUMN_TITLE_HIRAGANA, true, false);
                break;
            case 3:
                contentQuery.addOrderByValue(ContentQuery.COLUMN_GENRE, false, context.getString(R.string.media_type_video));
                contentQuery.addOrder(ContentQuery.COLUMN_GENRE_HIRAGANA, true, false);
                contentQuery.addOrder(ContentQuery.COLUMN_TITLE_HIRAGANA, true, false);
                break;
            case 4:
                this.addSortedTitles(contentQuery, true);
                contentQuery.addOrder(ContentQuery.COLUMN_TITLE_HIRAGANA, true, false);
                break;
            case 5:
                contentQuery.addOrder(ContentQuery.COLUMN_RELEASED_TIME, false, true);
                contentQuery.addOrder(ContentQuery.COLUMN_TITLE_HIRAGANA, true, false);
                break;
            case 6:
                contentQuery.addOrder(ContentQuery.COLUMN_EXTENSION, true, false);
                contentQuery.addOrder(ContentQuery.COLUMN_TITLE_HIRAGANA, true, false);
                break;
            case 7:
                contentQuery.addOrderByValue(ContentQuery.COLUMN_PARENT_DIR_NAME_HIRAGANA, false, "");
                contentQuery.addOrder(ContentQuery.COLUMN_PARENT_DIR_NAME_HIRAGANA, true, false);
                contentQuery.addOrderByValue(ContentQuery.COLUMN_ALBUM, false, context.getString(R.string.media_type_audio));
                contentQuery.addOrder(ContentQuery.COLUMN_ALBUM_HIRAGANA, true, false);
                contentQuery.addOrder(ContentQuery.COLUMN_TRACK_NUMBER, true, true);
                contentQuery.addOrder(ContentQuery.COLUMN_TITLE_HIRAGANA, true, false);
                break;
        }
    }

    /**
     * Adds ordering for type view sortType; each branch ends on columns 12 and then 6, so those are
     * always the last keys. Unknown sortType is only logged.
     */
    public void applyTypeFilter(final ContentQuery contentQuery, final int sortType) {
        // Case numbers here do not match applyFilterByMode: device order is 3 here but 4 there,
        // and 1 here is the parent-directory grouping.
        switch (sortType) {
            default:
                Logger.logFlag(false);
                break;
            case 0:
                // Case 0 orders by release time and then by file name, both with false as the
                // second argument.
                contentQuery.addOrder(ContentQuery.COLUMN_RELEASED_TIME, false, true);
                contentQuery.addOrder(ContentQuery.COLUMN_FILE_NAME, false, false);
                break;
            case 1:
                // Case 1 compares the parent-directory name with the empty string before ordering
                // by that name, as applyFilterByMode case 7 does.
                contentQuery.addOrderByValue(ContentQuery.COLUMN_PARENT_DIR_NAME_HIRAGANA, false, "");
                contentQuery.addOrder(ContentQuery.COLUMN_PARENT_DIR_NAME_HIRAGANA, true, false);
                contentQuery.addOrder(ContentQuery.COLUMN_RELEASED_TIME, false, true);
                contentQuery.addOrder(ContentQuery.COLUMN_FILE_NAME, false, false);
                break;
            case 2:
                // Case 2 groups by extension before the shared release-time and file-name keys.
                contentQuery.addOrder(ContentQuery.COLUMN_EXTENSION, true, false);
                contentQuery.addOrder(ContentQuery.COLUMN_RELEASED_TIME, false, true);
                contentQuery.addOrder(ContentQuery.COLUMN_FILE_NAME, false, false);
                break;
            case 3:
                // Case 3 takes device order from addSortedTitles with desc true.
                this.addSortedTitles(contentQuery, true);
                contentQuery.addOrder(ContentQuery.COLUMN_RELEASED_TIME, false, true);
                contentQuery.addOrder(ContentQuery.COLUMN_FILE_NAME, false, false);
                break;
        }
    }

    /**
     * Null or empty searchText adds no condition, leaving the result unfiltered by text.
     */
    public void addColumnFilter(final ContentQuery contentQuery, final String searchText) {
        if (searchText != null && !searchText.isEmpty()) {
            contentQuery.addLikeAny(this.probeColumns, searchText);
        }
    }

    /**
     * str limits rows to one device id, and only when str is non-null does str2 limit the path. s
     * adds a file-name condition, flagged true, whether or not str is set. When s is non-empty,
     * the path test becomes an OR of str2 (flag false) and str2 followed by File.separator (flag
     * true); otherwise only the false-flag condition on str2 is added. Example: "d1", "/music",
     * "a" gives device d1, path "/music" or "/music/", and file name "a".
     */
    public void addPathFilter(final ContentQuery contentQuery, final String str, final String str2, final String s) {
        if (str != null) {
            contentQuery.addStringCondition(ContentQuery.COLUMN_TP_DEVICE_ID, str, false);
            if (str2 != null) {
                if (s != null && !s.isEmpty()) {
                    contentQuery.addOrConditions(new ContentQuery.Condition[]{new ContentQuery.Condition(ContentQuery.COLUMN_PATH, str2, false), new ContentQuery.Condition(ContentQuery.COLUMN_PATH, str2 + File.separator, true)});
                } else {
                    contentQuery.addStringCondition(ContentQuery.COLUMN_PATH, str2, false);
                }
            }
        }
        if (s != null && !s.isEmpty()) {
            contentQuery.addStringCondition(ContentQuery.COLUMN_FILE_NAME, s, true);
        }
    }

    /**
     * Appends every row as a typed FileRecord; rows appended by an attempt that fails partway
     * through the loop are removed before the next attempt appends again.
     */
    public void fillList(final List<FileRecord> list, final ContentQuery contentQuery) {
        if (contentQuery == null) {
            Logger.logFlag(false);
        } else {
            // start marks where this call's rows begin, so entries already in list before the call
            // are never removed by the clear below.
            final int start = list.size();
            for (int i = 0; i < 5; ++i) {
                Cursor cursor = null;
                try {
                    list.subList(start, list.size()).clear();
                    cursor = DbAccess.getInstance().query(contentQuery.buildQuery());
                    if (cursor != null && cursor.moveToFirst()) {
                        // getCount is read once and the loop advances with moveToNext, visiting
                        // each row once from the first. A cursor with no rows fails moveToFirst
                        // and adds nothing.
                        for (int count = cursor.getCount(), j = 0; j < count; ++j) {
                            final FileRecord itemForMime = this.itemForMime(this.getMimeType(cursor));
                            itemForMime.readFromCursor(cursor);
                            list.add(itemForMime);
                            cursor.moveToNext();
                        }
                    }
                    return;
                } catch (NullPointerException ex3) {
                    continue;
                } catch (IllegalStateException ex2) {
                    continue;
                } catch (SQLiteMisuseException ex) {
                    continue;
                } catch (Exception ex4) {
                    Logger.logException(ex4);
                    return;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Returns the leading column of the first row as a long; for example, 42 when that row holds
     * 42. A null query, no row, a logged failure or five transient failures all return -1, so a
     * stored -1 looks the same as those cases.
     */
    public long queryFirstLong(final ContentQuery contentQuery) {
        long value = -1L;
        if (contentQuery == null) {
            Logger.logFlag(false);
        } else {
            for (int i = 0; i < 5; ++i) {
                Cursor cursor = null;
                try {
                    cursor = DbAccess.getInstance().query(contentQuery.buildQuery());
                    if (cursor != null && cursor.moveToFirst()) {
                        // Looks up the index from column 0's name, so the value read is the
                        // projection's leading column.
                        value = cursor.getLong(cursor.getColumnIndex(cursor.getColumnName(0)));
                    }
                    return value;
                } catch (NullPointerException ex3) {
                    continue;
                } catch (IllegalStateException ex2) {
                    continue;
                } catch (SQLiteMisuseException ex) {
                    continue;
                } catch (Exception ex4) {
                    Logger.logException(ex4);
                    return value;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return value;
    }

    /**
     * Repeats applyFilterByMode case for case, with the same columns in the same order, but
     * inverts the second argument of every addOrder and addOrderByValue call and passes false to
     * addSortedTitles. Value 100 still adds nothing, and unknown values are logged.
     */
    public void applyNegatedFilter(final Context context, final ContentQuery contentQuery, final int sortType) {
        switch (sortType) {
            default:
                Logger.logFlag(false);
                break;
            case 100: {
                break;
            }
            case -1: {
                contentQuery.addOrder(ContentQuery.COLUMN_FILE_NAME, false, false);
                contentQuery.addOrder(ContentQuery.COLUMN_NDTY_SYNC_ID, false, true);
                break;
            }
            case 0: {
                contentQuery.addOrder(ContentQuery.COLUMN_TITLE_HIRAGANA, false, false);
                contentQuery.addOrder(ContentQuery.COLUMN_NDTY_SYNC_ID, false, true);
                break;
            }
            case 1: {
                contentQuery.addOrderByValue(ContentQuery.COLUMN_ALBUM, true, context.getString(R.string.media_type_audio));
                contentQuery.addOrder(ContentQuery.COLUMN_ALBUM_HIRAGANA, false, false);
                contentQuery.addOrder(ContentQuery.COLUMN_PATH, false, false);
                contentQuery.addOrder(ContentQuery.COLUMN_TRACK_NUMBER, false, true);
                contentQuery.addOrder(ContentQuery.COLUMN_TITLE_HIRAGANA, false, false);
                contentQuery.addOrder(ContentQuery.COLUMN_NDTY_SYNC_ID, false, true);
                break;
            }
            case 2: {
                contentQuery.addOrderByValue(ContentQuery.COLUMN_ARTIST, true, context.getString(R.string.media_type_photo));
                contentQuery.addOrder(ContentQuery.COLUMN_ARTIST_HIRAGANA, false, false);
                contentQuery.addOrderByValue(ContentQuery.COLUMN_ALBUM, true, context.getString(R.string.media_type_audio));
                contentQuery.addOrder(ContentQuery.COLUMN_ALBUM_HIRAGANA, false, false);
                contentQuery.addOrder(ContentQuery.COLUMN_PATH, false, false);
                contentQuery.addOrder(ContentQuery.COLUMN_TRACK_NUMBER, false, true);
                contentQuery.addOrder(ContentQuery.COLUMN_TITLE_HIRAGANA, false, false);
                contentQuery.addOrder(ContentQuery.COLUMN_NDTY_SYNC_ID, false, true);
                break;
            }
            case 3: {
                contentQuery.addOrderByValue(ContentQuery.COLUMN_GENRE, true, context.getString(R.string.media_type_video));
                contentQuery.addOrder(ContentQuery.COLUMN_GENRE_HIRAGANA, false, false);
                contentQuery.addOrder(ContentQuery.COLUMN_TITLE_HIRAGANA, false, false);
                contentQuery.addOrder(ContentQuery.COLUMN_NDTY_SYNC_ID, false, true);
                break;
            }
            case 4: {
                this.addSortedTitles(contentQuery, false);
                contentQuery.addOrder(ContentQuery.COLUMN_TITLE_HIRAGANA, false, false);
                contentQuery.addOrder(ContentQuery.COLUMN_NDTY_SYNC_ID, false, true);
                break;
            }
            case 5: {
                contentQuery.addOrder(ContentQuery.COLUMN_RELEASED_TIME, true, true);
                contentQuery.addOrder(ContentQuery.COLUMN_TITLE_HIRAGANA, false, false);
                contentQuery.addOrder(ContentQuery.COLUMN_NDTY_SYNC_ID, false, true);
                break;
            }
            case 6: {
                contentQuery.addOrder(ContentQuery.COLUMN_EXTENSION, false, false);
                contentQuery.addOrder(ContentQuery.COLUMN_TITLE_HIRAGANA, false, false);
                contentQuery.addOrder(ContentQuery.COLUMN_NDTY_SYNC_ID, false, true);
                break;
            }
            case 7: {
                contentQuery.addOrderByValue(ContentQuery.COLUMN_PARENT_DIR_NAME_HIRAGANA, true, "");
                contentQuery.addOrder(ContentQuery.COLUMN_PARENT_DIR_NAME_HIRAGANA, false, false);
                contentQuery.addOrderByValue(ContentQuery.COLUMN_ALBUM, true, context.getString(R.string.media_type_audio));
                contentQuery.addOrder(ContentQuery.COLUMN_ALBUM_HIRAGANA, false, false);
                contentQuery.addOrder(ContentQuery.COLUMN_TRACK_NUMBER, false, true);
                contentQuery.addOrder(ContentQuery.COLUMN_TITLE_HIRAGANA, false, false);
                contentQuery.addOrder(ContentQuery.COLUMN_NDTY_SYNC_ID, false, true);
                break;
            }
        }
    }

    /**
     * Loads rows and retries as fillList does, but closes the cursor in each branch rather than in
     * a finally block. Any failure other than the three retried types is rethrown to the caller
     * instead of being logged.
     */
    public void fillListStrict(final ArrayList<FileRecord> list, final ContentQuery contentQuery) {
        if (contentQuery == null) {
            Logger.logFlag(false);
        } else {
            final int start = list.size();
            for (int i = 0; i < 5; ++i) {
                Cursor cursor = null;
                try {
                    // Drops rows left by a failed earlier attempt while keeping the entries the
                    // caller added before the call.
                    list.subList(start, list.size()).clear();
                    cursor = DbAccess.getInstance().query(contentQuery.buildQuery());
                    if (cursor != null && cursor.moveToFirst()) {
                        for (int count = cursor.getCount(), j = 0; j < count; ++j) {
                            final FileRecord itemForMime = this.itemForMime(this.getMimeType(cursor));
                            itemForMime.readFromCursor(cursor);
                            list.add(itemForMime);
                            cursor.moveToNext();
                        }
                    }
                    // With no finally block, the successful path must close the cursor itself
                    // before returning.
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                } catch (NullPointerException ex3) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    continue;
                } catch (IllegalStateException ex2) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    continue;
                } catch (SQLiteMisuseException ex) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    continue;
                } catch (Throwable t) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    throw t;
                }
            }
        }
    }

    /**
     * Collects only the _id column of each row; as in fillList, ids appended by a failed attempt
     * are removed before a retry.
     */
    public void fillIds(final ArrayList<Integer> list, final ContentQuery contentQuery) {
        if (contentQuery == null) {
            Logger.logFlag(false);
        } else {
            final int start = list.size();
            for (int i = 0; i < 5; ++i) {
                Cursor cursor = null;
                try {
                    list.subList(start, list.size()).clear();
                    cursor = DbAccess.getInstance().query(contentQuery.buildQuery());
                    if (cursor != null && cursor.moveToFirst()) {
                        for (int count = cursor.getCount(), j = 0; j < count; ++j) {
                            // Reads each row's _id as an int, so the query's projection needs to
                            // include _id.
                            list.add(cursor.getInt(cursor.getColumnIndex("_id")));
                            cursor.moveToNext();
                        }
                    }
                    return;
                } catch (NullPointerException ex3) {
                    continue;
                } catch (IllegalStateException ex2) {
                    continue;
                } catch (SQLiteMisuseException ex) {
                    continue;
                } catch (Exception ex4) {
                    // As in fillList, a non-retried failure is logged and ends the call without an
                    // exception.
                    Logger.logException(ex4);
                    return;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }
}
