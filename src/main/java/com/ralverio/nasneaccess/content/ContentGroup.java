/*
 * Represents one group of audio records that share a key value, picked by type and optionally
 * narrowed by secondaryType. The AlbumItem in source supplies those key values. applyFilter turns
 * them into ContentQuery conditions, and every lookup method builds a query, calls applyFilter,
 * usually adds the audio media-type filter and runs it through the MediaRepository singleton.
 * Results are cached in fields where -1 or null means not loaded yet. Passing skipCache forces a
 * fresh query that overwrites the cache.
 */
package com.ralverio.nasneaccess.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.MimeTypes;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.SearchCriterion;
import com.draratro.dali.telepathyandroidclientlibrary.settings.NasneDevice.ThumbnailFormat;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/*
 * Groups audio content by up to two criteria.
 * primary type: 1 album, 2 artist, 3 genre, 4 device, 5 release year,
 *   6 extension, 7 folder
 * secondary type: 2 artist, 3 genre, 4 device, 5 release year, 100 none
 */

public class ContentGroup {
	protected final int firstId = -1;
	protected final int secondId = -1;

	/**
	 * Sample record whose album, artist, genre, device id, release time, extension and parent
	 * folder give the values matched by applyFilter and shown by getDisplayName and getSummary.
	 */
	private AlbumItem source = null;
	private int type;
	private int secondaryType;
	/**
	 * Only set and read through setFlagged and isFlagged; no query in this class looks at it.
	 */
	private boolean flagged = false;

	/**
	 * For this count and the two below, -1 marks "not loaded", so the getters query whenever the
	 * field is -1 or skipCache is set.
	 */
	private long totalCount = -1;
	private long titleCount = -1;
	private long totalDuration = -1;
	/**
	 * For this list and the two below, null means never fetched. A refresh clears and refills the
	 * same list object, so a list returned earlier changes along with it.
	 */
	private List<Long> releaseTimes = null;
	private List<String> artistNames = null;
	private long updatedCount = -1;
	private List<TrackItem> items = null;
	private Bitmap thumbnail = null;

	/**
	 * Note the argument order: secondaryType comes before entryType, which becomes type.
	 */
	public ContentGroup(AlbumItem item, int secondaryType, int entryType) {
		Logger.logObject(item);
		this.source = item;
		this.secondaryType = secondaryType;
		this.type = entryType;
	}

	public int getType() {
		return type;
	}

	/**
	 * Builds the label from source according to type and returns "" for an unknown type. Album,
	 * artist, genre, extension and folder labels pass through whatever source returns, null
	 * included.
	 */
	public String getDisplayName(Context context) {
		String displayName = "";
		switch (type) {
		case 1:
			displayName = source.getAlbum();
			break;
		case 2:
			displayName = source.getArtist();
			break;
		case 3:
			displayName = source.getGenre();
			break;
		case 4:
			displayName = RemoteDeviceCache.getInstance().getDeviceName(
					source.getDeviceId());
			// A device the cache cannot name falls back to the access-error string resource.
			if (displayName == null || displayName.isEmpty()) {
				displayName = context.getResources().getString(
						R.string.nasne_name_access_error);
			}
			break;
		case 5:
			displayName = context.getString(R.string.nasne_name_access_error);
			// Long.MIN_VALUE means no release time, so the access-error label stays. Otherwise the
			// time is read as milliseconds, for example a time in 2013 gives "2013" followed by
			// the year_nen string.
			if (source.getReleasedTime() != Long.MIN_VALUE) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(source.getReleasedTime());
				displayName = String.valueOf(calendar.get(Calendar.YEAR))
						+ context.getString(R.string.year_nen);
			}
			break;
		case 6:
			displayName = source.getExtension();
			break;
		case 7:
			displayName = source.getParentDirName();
			break;
		default:
			Logger.logVoid();
			break;
		}
		return displayName;
	}

	/**
	 * Only type 4 ever produces a bitmap. Other types leave thumbnail null, so every call for them
	 * runs the switch again and returns null.
	 */
	public Bitmap getThumbnail(Context context, boolean skipCache) {
		if (thumbnail != null && !skipCache) {
			return thumbnail;
		}

		switch (type) {
		case 1:
			break;
		case 3:
			break;
		case 2:
			break;
		case 4:
			// The bundled icon is set first so it remains the result when the device status is 0
			// or the device thumbnail load throws.
			thumbnail = BitmapFactory.decodeResource(context.getResources(),
	        		R.drawable.nasne_icon);
			RemoteDeviceCache deviceCache = RemoteDeviceCache.getInstance();
			if (deviceCache.getStatusCode(source.getDeviceId()) == 0) {
				break;
			}
			
			try {
				// On success the result of loadThumbnail replaces the icon in the cache.
				Bitmap thumb = deviceCache.getDeviceObject(source.getDeviceId())
						.loadThumbnail(ThumbnailFormat.SMALL_PNG);
				thumbnail = thumb;
			} catch (TelepathyException2 e) {
				Logger.logException(e);	
			}
			break;
		case 5:
			break;
		case 6:
			break;
		case 7:
			break;
		default:
			Logger.logVoid();
			break;
		}

		return thumbnail;
	}

	/**
	 * Returns up to limit artist names for the group. Names equal to folderName sort last, and the
	 * rest are ordered by lower-cased hiragana reading.
	 */
	public List<String> getArtistNames(int limit, String folderName,
			boolean skipCache) {
		if (artistNames != null && !skipCache) {
			return artistNames;
		}
		if (artistNames == null) {
			artistNames = new ArrayList<String>();
		} else {
			artistNames.clear();
		}
		ContentQuery query = new ContentQuery();
		// DISTINCT covers the (artist, mimeType) pair, so one artist can come back once per audio
		// mime type. The limit is multiplied by the number of audio mime types to leave room for
		// that; for example limit 3 with 2 mime types asks for 6 rows.
		query.setDistinct(true);
		query.addColumn(ContentQuery.COLUMN_ARTIST);
		query.addColumn(ContentQuery.COLUMN_MIME_TYPE);
		applyFilter(query);
		query.addMediaTypeFilter(ContentQuery.MEDIA_TYPE_AUDIO);
		query.setLimit(limit * MimeTypes.AUDIO_MIME_TYPES.length);
		// With caseTrue false, a row whose artist equals folderName gets 2 and every other row
		// gets 1. In the default ascending order the matching rows therefore come after the rest.
		query.addOrderByValue(ContentQuery.COLUMN_ARTIST, false, folderName);
		query.addOrder(ContentQuery.COLUMN_ARTIST_HIRAGANA, true, false);
		ArrayList<FileRecord> tempArtistList = new ArrayList<FileRecord>();
		MediaRepository.getInstance().fillList(tempArtistList, query);
		for (FileRecord record : tempArtistList) {
			// The cast assumes fillList builds TrackItem objects for this query.
			TrackItem track = (TrackItem) record;
			String artist = track.getArtist();
			// A name is compared only with the last name kept, ignoring case, so duplicates are
			// dropped only when they are adjacent in the sort order. For example "ABC", "abc",
			// "Def" keeps "ABC", "Def". The loop stops as soon as limit names are kept.
			if (artistNames.isEmpty()
					|| !artistNames.get(artistNames.size() - 1)
							.equalsIgnoreCase(artist)) {
				artistNames.add(artist);
				if (artistNames.size() == limit) {
					break;
				}
			}
		}
		return artistNames;
	}

	/**
	 * Distinct release times of the group's audio, newest first. The raw column is sorted
	 * descending because caseSensitive is true, and at most limit values are returned.
	 */
	public List<Long> getReleaseTimes(int limit, boolean skipCache) {
		if (releaseTimes != null && !skipCache) {
			return releaseTimes;
		}
		if (releaseTimes == null) {
			releaseTimes = new ArrayList<Long>();
		} else {
			releaseTimes.clear();
		}
		ContentQuery query = new ContentQuery();
		query.setDistinct(true);
		query.addColumn(ContentQuery.COLUMN_RELEASED_TIME);
		applyFilter(query);
		query.addMediaTypeFilter(ContentQuery.MEDIA_TYPE_AUDIO);
		query.setLimit(limit);
		query.addOrder(ContentQuery.COLUMN_RELEASED_TIME, false, true);
		ArrayList<FileRecord> fileRecordList = new ArrayList<FileRecord>();
		MediaRepository.getInstance().fillList(fileRecordList, query);
		for (FileRecord record : fileRecordList) {
			releaseTimes.add(Long.valueOf(record.getReleasedTime()));
		}
		return releaseTimes;
	}

	/**
	 * When refreshed, the cached list is cleared and filled again.
	 */
	public List<TrackItem> getItems(Context context, int limit, boolean skipCache) {		
		// The cached list is returned unless it is missing or skipCache is set.
		if (items != null && !skipCache) {
			return items;
		}
		
		if (items == null) {
			items = new ArrayList<TrackItem>();
		} else {
			items.clear();
		}
		
		switch (type) {
		case 1:
			// album group: tracks with a thumbnail, taken directly
			ArrayList<FileRecord> titleList = new ArrayList<FileRecord>();
			ContentQuery titleQuery = new ContentQuery();
			titleQuery.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
			titleQuery.addColumn(ContentQuery.COLUMN_MIME_TYPE);
			titleQuery.addColumn(ContentQuery.COLUMN_TP_DEVICE_ID);
			titleQuery.addColumn(ContentQuery.COLUMN_PATH);
			titleQuery.addColumn(ContentQuery.COLUMN_FILE_NAME);
			titleQuery.addColumn(ContentQuery.COLUMN_THUMBNAIL);
			titleQuery.addColumn(ContentQuery.COLUMN_MODIFIED_TIME);
			applyFilter(titleQuery);
			// Keeps only tracks whose thumbnail is a non-empty string; under SQL comparison rules
			// a NULL thumbnail fails this test as well.
			titleQuery.addWhereRaw(titleQuery.getColumnName(ContentQuery.COLUMN_THUMBNAIL) + " != ''");
			titleQuery.addMediaTypeFilter(ContentQuery.MEDIA_TYPE_AUDIO);
			MediaRepository.getInstance().applyDualFilter(context, titleQuery, secondaryType, type);
			titleQuery.setLimit(limit);
			MediaRepository.getInstance().fillList(titleList, titleQuery);
			for (int i = 0; i < titleList.size(); ++i) {
				items.add((TrackItem) titleList.get(i));
			}
			break;

		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			// other groups: one track with a thumbnail per distinct album
			ArrayList<FileRecord> differentGroupList = new ArrayList<FileRecord>();
			ContentQuery differentQuery = new ContentQuery();
			differentQuery.setDistinct(true);
			String distinctName = differentQuery
					.getColumnName(ContentQuery.COLUMN_ALBUM);
			// DISTINCT on lower(album) merges albums that differ only in case, so "Blue" and
			// "BLUE" give one row "blue". The alias keeps the column name album so readFromCursor
			// can find it, and the rows are later cast to AlbumItem.
			differentQuery.setProjection("lower(" + distinctName + ") AS "
					+ distinctName);
			applyFilter(differentQuery);
			differentQuery.addWhereRaw(differentQuery.getColumnName(ContentQuery.COLUMN_THUMBNAIL) + " != ''");
			differentQuery.addMediaTypeFilter(ContentQuery.MEDIA_TYPE_AUDIO);
			MediaRepository.getInstance().applyDualFilter(context, differentQuery, secondaryType, type);
			differentQuery.setLimit(limit);
			MediaRepository.getInstance().fillList(differentGroupList, differentQuery);

			// Second phase: the same query object is reused to fetch one thumbnailed track per
			// album found. This costs one extra query per album, up to limit queries.
			if (!differentGroupList.isEmpty()) {
				differentQuery.setDistinct(false);
				differentQuery.setLimit(1);
				differentQuery.setProjection(null);
				// The projection is cleared first because buildSelectClause prefers a projection
				// over the column list.
				differentQuery.clearColumns();
				differentQuery.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
				differentQuery.addColumn(ContentQuery.COLUMN_MIME_TYPE);
				differentQuery.addColumn(ContentQuery.COLUMN_TP_DEVICE_ID);
				differentQuery.addColumn(ContentQuery.COLUMN_PATH);
				differentQuery.addColumn(ContentQuery.COLUMN_FILE_NAME);
				differentQuery.addColumn(ContentQuery.COLUMN_THUMBNAIL);
				differentQuery.addColumn(ContentQuery.COLUMN_MODIFIED_TIME);

				for (int i = 0; i < differentGroupList.size(); i++) {
					AlbumItem group = (AlbumItem) differentGroupList.get(i);
					// clearWhere also removes the group filter, the thumbnail test and the
					// media-type filter, so all of them are added again for each album. The album
					// match ignores case, matching the lower-cased name from the first phase.
					differentQuery.clearWhere();
					applyFilter(differentQuery);
					differentQuery.addWhereRaw(differentQuery.getColumnName(ContentQuery.COLUMN_THUMBNAIL) + " != ''");
					differentQuery.addInCondition(ContentQuery.COLUMN_ALBUM,
							new String[] { group.getAlbum() }, false);
					differentQuery.addMediaTypeFilter(ContentQuery.MEDIA_TYPE_AUDIO);
					FileRecord record = MediaRepository.getInstance()
							.queryFirst(differentQuery);
					// Albums whose lookup returns no record are skipped, so items can be shorter
					// than the album list.
					if (record != null) {
						items.add((TrackItem) record);
					}
				}
			}
			break;
		default:
			Logger.logVoid();
			break;
		}
		return items;
	}

	/**
	 * Adds the primary condition for type, then the secondary one for secondaryType, to the
	 * query's AND list. Text keys match ignoring case through addInCondition, except a secondary
	 * device id, which uses exact addStringCondition equality. Release time matches the exact
	 * stored value. For example, type 1 with album "Blue" and secondaryType 100 adds only
	 * lower(album) = lower('Blue'). An unknown type or secondaryType is logged and adds nothing.
	 */
	public void applyFilter(ContentQuery query) {
		switch (type) {
		case 1:
			query.addInCondition(ContentQuery.COLUMN_ALBUM,
					new String[] { source.getAlbum() }, false);
			break;
		case 2:
			query.addInCondition(ContentQuery.COLUMN_ARTIST,
					new String[] { source.getArtist() }, false);
			break;
		case 3:
			query.addInCondition(ContentQuery.COLUMN_GENRE,
					new String[] { source.getGenre() }, false);
			break;
		case 4:
			query.addInCondition(ContentQuery.COLUMN_TP_DEVICE_ID,
					new String[] { source.getDeviceId() }, false);
			break;
		case 5:
			query.addNumberCondition(ContentQuery.COLUMN_RELEASED_TIME,
					ContentQuery.OPT_EQUAL, source.getReleasedTime());
			break;
		case 6:
			query.addInCondition(ContentQuery.COLUMN_EXTENSION,
					new String[] { source.getExtension() }, false);
			break;
		case 7:
			query.addInCondition(ContentQuery.COLUMN_PARENT_DIR_NAME,
					new String[] { source.getParentDirName() }, false);
			break;
		default:
			Logger.logVoid();
			break;
		}

		switch (secondaryType) {
		case 2:
			query.addInCondition(ContentQuery.COLUMN_ARTIST,
					new String[] { source.getArtist() }, false);
			break;
		case 3:
			query.addInCondition(ContentQuery.COLUMN_GENRE,
					new String[] { source.getGenre() }, false);
			break;
		case 4:
			query.addStringCondition(ContentQuery.COLUMN_TP_DEVICE_ID,
					source.getDeviceId(), false);
			break;
		case 5:
			query.addNumberCondition(ContentQuery.COLUMN_RELEASED_TIME,
					ContentQuery.OPT_EQUAL, source.getReleasedTime());
			break;
		case 100:
			break;
		default:
			Logger.logVoid();
			break;
		}
	}

	public boolean containsId(long id) {
		// Negative ids are answered false without querying.
		if (id < 0) {
			return false;
		}
		// Counts group rows whose _id equals id; unlike the other counts it adds no media-type
		// filter.
		ContentQuery query = new ContentQuery();
		query.setAggregateType(ContentQuery.AGGREGATE_TYPE_COUNT);
		query.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
		applyFilter(query);
		query.addNumberCondition(ContentQuery.COLUMN_NDTY_SYNC_ID,
				ContentQuery.OPT_EQUAL, id);
		query.setLimit(1);
		long count = MediaRepository.getInstance().queryFirstLong(query);
		return count > 0 ? true : false;
	}

	/**
	 * Counts group audio rows whose updatedDbDate is greater than since. The count is cached
	 * regardless of since, so a later call with another since returns the earlier answer unless
	 * skipCache is set.
	 */
	public boolean hasUpdatedSince(long since, boolean skipCache) {
		if (updatedCount == -1 || skipCache) {
			ContentQuery query = new ContentQuery();
			query.setAggregateType(ContentQuery.AGGREGATE_TYPE_COUNT);
			query.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
			this.applyFilter(query);
			query.addMediaTypeFilter(ContentQuery.MEDIA_TYPE_AUDIO);
			query.addNumberCondition(ContentQuery.COLUMN_UPDATED_DB_DATE,
					ContentQuery.OPT_GREATER_THAN, since);
			query.setLimit(1);
			updatedCount = MediaRepository.getInstance().queryFirstLong(query);
		}
		return updatedCount > 0 ? true : false;
	}

	/**
	 * count(_id) over the group's audio rows. setLimit has no effect here because buildLimitClause
	 * emits nothing for aggregates.
	 */
	public long getTotalCount(boolean skipCache) {
		if (totalCount == -1 || skipCache) {
			ContentQuery query = new ContentQuery();
			query.setAggregateType(ContentQuery.AGGREGATE_TYPE_COUNT);
			query.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
			this.applyFilter(query);
			query.addMediaTypeFilter(ContentQuery.MEDIA_TYPE_AUDIO);
			query.setLimit(1);
			totalCount = MediaRepository.getInstance().queryFirstLong(query);
		}
		return totalCount;
	}

	// type 4 groups by device
	public boolean isNotFolder() {
		return type != 4;
	}

	/**
	 * Sum of the duration column over the group's audio rows, cached like the counts.
	 */
	public long getTotalDuration(boolean skipCache) {
		if (totalDuration == -1 || skipCache) {
			ContentQuery query = new ContentQuery();
			query.setAggregateType(ContentQuery.AGGREGATE_TYPE_SUM);
			query.addColumn(ContentQuery.COLUMN_DURATION);
			this.applyFilter(query);
			query.addMediaTypeFilter(ContentQuery.MEDIA_TYPE_AUDIO);
			query.setLimit(1);
			totalDuration = MediaRepository.getInstance().queryFirstLong(query);
		}
		return totalDuration;
	}

	/**
	 * Counts distinct lower-cased album names, not tracks. For example tracks in "Blue", "blue"
	 * and "Red" give 2.
	 */
	public long getTitleCount(boolean skipCache) {
		if (titleCount == -1 || skipCache) {
			ContentQuery query = new ContentQuery();
			query.setDistinct(true);
			query.setAggregateType(ContentQuery.AGGREGATE_TYPE_COUNT);
			String distinctName = query
					.getColumnName(ContentQuery.COLUMN_ALBUM);
			query.setProjection("lower(" + distinctName + ")");
			this.applyFilter(query);
			query.addMediaTypeFilter(ContentQuery.MEDIA_TYPE_AUDIO);
			query.setLimit(1);
			titleCount = MediaRepository.getInstance().queryFirstLong(query);
		}
		return titleCount;
	}

	/**
	 * Packs type, the primary key value, secondaryType and the secondary value into a
	 * SearchCriterion. Release time is written as its decimal number, and secondaryType 100 leaves
	 * the second value "".
	 */
	public SearchCriterion getSummary() {
		String firstValue = "";
		switch (type) {
		case 1:
			firstValue = source.getAlbum();
			break;
		case 2:
			firstValue = source.getArtist();
			break;
		case 3:
			firstValue = source.getGenre();
			break;
		case 4:
			firstValue = source.getDeviceId();
			break;
		case 5:
			firstValue = String.valueOf(source.getReleasedTime());
			break;
		case 6:
			firstValue = source.getExtension();
			break;
		case 7:
			firstValue = source.getParentDirName();
			break;
		default:
			Logger.logVoid();
			break;
		}

		String secondValue = "";
		switch (secondaryType) {
		case 2:
			secondValue = source.getArtist();
			break;
		case 3:
			secondValue = source.getGenre();
			break;
		case 4:
			secondValue = source.getDeviceId();
			break;
		case 5:
			secondValue = String.valueOf(source.getReleasedTime());
			break;
		case 100:
			break;
		default:
			Logger.logVoid();
			break;
		}
		return new SearchCriterion(type, firstValue, secondaryType, secondValue);
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public boolean isFlagged() {
		return flagged;
	}
}
