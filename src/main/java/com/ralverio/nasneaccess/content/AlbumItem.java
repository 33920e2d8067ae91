/*
 * Extends FileRecord with audio fields read from a cursor row, and keeps genre, artist and album
 * cached after the first lookup. readFromCursor copies only the columns the row actually carries.
 * Each getter returns its field, and while the field is still null it asks queryValue for that
 * column and stores the answer.
 */
package com.ralverio.nasneaccess.content;

import android.database.Cursor;

public class AlbumItem extends FileRecord {
	private int duration = -1;
	private String genre = null;
	private String artist = null;
	private String album = null;
	private int trackNumber = -1;

	public AlbumItem() {
	}

	@Override
	public void readFromCursor(Cursor cursor) {
		super.readFromCursor(cursor);
		// getColumnIndex returns -1 when the query did not select a column. With a narrow
		// projection such as only album, the other fields keep their defaults for the getters to
		// fill later.
		int column = cursor.getColumnIndex("duration");
		if (column != -1) {
			duration = cursor.getInt(column);
		}
		column = cursor.getColumnIndex("genre");
		if (column != -1) {
			genre = cursor.getString(column);
		}
		column = cursor.getColumnIndex("artist");
		if (column != -1) {
			artist = cursor.getString(column);
		}
		column = cursor.getColumnIndex("album");
		if (column != -1) {
			album = cursor.getString(column);
		}
		column = cursor.getColumnIndex("trackNumber");
		if (column != -1) {
			trackNumber = cursor.getInt(column);
		}
	}

	public String getGenre() {
		// A null answer from queryValue is stored as null, so the next call asks again.
		if (this.genre == null) {
			this.genre = (String)queryValue(ContentQuery.COLUMN_GENRE);
		}
		return this.genre;
	}

	public String getArtist() {
		if (this.artist == null) {
			this.artist = (String)queryValue(ContentQuery.COLUMN_ARTIST);
		}
		return this.artist;
	}

	public String getAlbum() {
		if (this.album == null) {
			this.album = (String)queryValue(ContentQuery.COLUMN_ALBUM);
		}
		return this.album;
	}

}
