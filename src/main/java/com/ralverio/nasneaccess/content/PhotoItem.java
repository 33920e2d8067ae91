/*
 * Photo record extending FileRecord. readFromCursor copies the thumbnail column when the row has
 * it, getThumbnail fills it through queryValue while still null, and isJpeg compares the mime type
 * with image/jpeg exactly, case included.
 */
package com.ralverio.nasneaccess.content;

import android.database.Cursor;

public class PhotoItem extends FileRecord {
	private String thumbnail = null;
	private final String mimeType2 = "image/jpeg";

	public PhotoItem() {
	}

	@Override
	public void readFromCursor(Cursor cursor) {
		super.readFromCursor(cursor);
		int column = cursor.getColumnIndex("thumbnail");
		if (column != -1) {
			thumbnail = cursor.getString(column);
		}
	}

	public String getThumbnail() {
		if (this.thumbnail == null) {
			this.thumbnail = (String)queryValue(ContentQuery.COLUMN_THUMBNAIL);
		}
		return this.thumbnail;
	}

	public boolean isJpeg() {
		return getMimeType().compareTo(mimeType2) == 0;
	}

}
