/*
 * Audio track record extending FileRecord. readFromCursor copies whichever of duration, genre,
 * artist, album, track number and thumbnail the row carries. Each getter returns its cached field,
 * and while the field holds its default (-1 or null) it asks queryValue for the column and keeps a
 * non-null answer.
 */
package com.ralverio.nasneaccess.content;

import android.database.Cursor;

public class TrackItem extends FileRecord {
	private int duration = -1;
	private String genre = null;
	private String artist = null;
	private String album = null;
	private int trackNumber = -1;
	private String thumbnail = null;

	public TrackItem() {
	}

	@Override
	public void readFromCursor(Cursor cursor) {
		super.readFromCursor(cursor);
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
		column = cursor.getColumnIndex("thumbnail");
		if (column != -1) {
			thumbnail = cursor.getString(column);
		}
	}
	
	public int getDuration() {
		// A null answer leaves -1 in place, so later calls query again. A stored value of -1 also
		// looks unloaded and is queried on every call.
		if (this.duration == -1) {
			Integer t = (Integer)queryValue(ContentQuery.COLUMN_DURATION);
			if (t != null) {
				this.duration = t.intValue();
			}
		}
		return this.duration;
	}

	public String getGenre() {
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

	public int getTrackNumber() {
		// Same rule as getDuration: -1 means unknown, and a null answer keeps it so.
		if (this.trackNumber == -1) {
			Integer t = (Integer)queryValue(ContentQuery.COLUMN_TRACK_NUMBER);
			if (t != null) {
				this.trackNumber = t.intValue();
			}
		}
		return this.trackNumber;
	}

	public String getThumbnail() {
		if (this.thumbnail == null) {
			this.thumbnail = (String)queryValue(ContentQuery.COLUMN_THUMBNAIL);
		}
		return this.thumbnail;
	}

	/**
	 * True only for a non-empty string, the same test ContentGroup applies with thumbnail != ''.
	 */
	public boolean hasThumbnail() {
		return !getThumbnail().isEmpty();
	}
}
