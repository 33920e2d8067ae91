/*
 * Holds one audio track's metadata, read from a MediaStore audio cursor row and exposed through
 * getters. loadFromCursor copies each known column the cursor includes, and any column missing
 * from the cursor leaves its field at -1 or null.
 */
package com.ralverio.nasneaccess.media;

import android.database.Cursor;
import android.provider.MediaStore;

public class MediaRecord {

    private final int sentinelFirst = -1;
    private final int sentinelSecond = -1;

    /**
     * -1 means no _ID column has been loaded; albumId and duration use the same default.
     */
    private long mediaId = -1L;
    private String filePath = null;
    private String title = null;
    private String album = null;
    private long albumId = -1L;
    private String artist = null;
    private long duration = -1L;

    public long getMediaId() {
        return mediaId;
    }

    /**
     * Reads the row the cursor currently points at, so the caller must position it first. Fields
     * are not reset, so a later call with a cursor lacking a column keeps the value loaded
     * earlier.
     */
    public void loadFromCursor(final Cursor cursor) {

        // getColumnIndex returns -1 for a column not in the cursor's projection, which is why each
        // read is guarded.
        int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        if (columnIndex != -1) {
            this.mediaId = cursor.getLong(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
        if (columnIndex != -1) {
            this.filePath = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        if (columnIndex != -1) {
            this.title = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        if (columnIndex != -1) {
            this.album = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
        if (columnIndex != -1) {
            this.albumId = cursor.getLong(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        if (columnIndex != -1) {
            this.artist = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
        if (columnIndex != -1) {
            this.duration = cursor.getLong(columnIndex);
        }
    }

    public String getFilePath() {
        return filePath;
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getArtist() {
        return artist;
    }

    public long getDuration() {
        return duration;
    }
}
