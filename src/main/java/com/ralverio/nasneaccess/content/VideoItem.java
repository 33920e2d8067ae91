/*
 * Video record that reads the duration column, when present, after the base FileRecord fields;
 * otherwise duration stays -1.
 */
package com.ralverio.nasneaccess.content;

import android.database.Cursor;

public class VideoItem extends FileRecord {

    private int duration = -1;

    @Override
    public void readFromCursor(final Cursor cursor) {
        super.readFromCursor(cursor);
        final int columnIndex = cursor.getColumnIndex("duration");
        if (columnIndex != -1) {
            this.duration = cursor.getInt(columnIndex);
        }
    }
}
