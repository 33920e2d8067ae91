/*
 * Declares two column schemas as static maps from column name to Java type: one for import and
 * update bookkeeping, one for media records. Each map is filled once, in a static initializer,
 * when its nested class is first initialized. The maps are package-private, so only code in this
 * package can read them. Both nested classes implement BaseColumns, which adds the standard _ID
 * and _COUNT column name constants alongside these entries.
 */
package com.draratro.dali.telepathyandroidclientlibrary.database;

import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Map;

/**
 * Database内のカラム名と型を定義
 *
 */
public class DatabaseContract {

    /**
     * Import bookkeeping columns: the counters and ids are declared int, and every other column is
     * declared String, including flag-like ones such as isExternal and iscreated.
     */
    public static final class ImportColumns implements BaseColumns {

        public ImportColumns() {}

        /**
         * A mutable HashMap keeps no insertion order, so code that builds a table from it must not
         * rely on column order. A second put with the same key would replace the earlier type.
         */
        final static Map<String, Class<?>> columnTypes = new HashMap<String, Class<?>>();
        // Database のカラム定義
        static{
            columnTypes.put("deviceId", String.class);
            columnTypes.put("isExternal", String.class);
            columnTypes.put("dbrebuildcount", int.class);
            columnTypes.put("iscreated", String.class);
            columnTypes.put("importpath", String.class);
            columnTypes.put("isupdated", String.class);
            columnTypes.put("diffstartid", int.class);
            columnTypes.put("diffendid", int.class);
            columnTypes.put("differrid", int.class);
        }
    }

    public static final class MediaColumns implements BaseColumns {
    	
    	public MediaColumns(){}

        final static Map<String, Class<?>> columnTypes = new HashMap<String, Class<?>>();
        // Database のカラム定義
        static{
            columnTypes.put("tpDeviceId", String.class);
            columnTypes.put("storageType", int.class);
            columnTypes.put("path", String.class);
            columnTypes.put("parentDirName", String.class);
            columnTypes.put("parentDirNameHiragana", String.class);
            columnTypes.put("mimeType", String.class);
            columnTypes.put("extension", String.class);
            columnTypes.put("fileName", String.class);
            // Sizes, durations and times are declared as int, so a value stored under this
            // declared type must fit the Java int range, up to 2,147,483,647.
            columnTypes.put("size", int.class);
            columnTypes.put("duration", int.class);
            columnTypes.put("modifiedTime", int.class);
            columnTypes.put("title", String.class);
            columnTypes.put("titleHiragana", String.class);
            columnTypes.put("releasedTime", int.class);
            // This is the only double column. Map lookups are case-sensitive, so callers must use
            // this exact capitalisation.
            columnTypes.put("TimeDiff", double.class);
            columnTypes.put("genre", String.class);
            columnTypes.put("genreHiragana", String.class);
            columnTypes.put("artist", String.class);
            columnTypes.put("artistHiragana", String.class);
            columnTypes.put("album", String.class);
            columnTypes.put("albumHiragana", String.class);
            columnTypes.put("description", String.class);
            columnTypes.put("trackNumber", int.class);
            columnTypes.put("thumbnail", String.class);
            columnTypes.put("totalNumberOfPlay", int.class);
            columnTypes.put("orientation", int.class);
            columnTypes.put("rating", int.class);
            columnTypes.put("isgetmetasuccess", String.class);
            columnTypes.put("updatedDbDate", int.class);
        }
    }

}
