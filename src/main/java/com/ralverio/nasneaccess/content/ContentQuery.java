/*
 * Collects the parts of one SELECT on the Contents table and joins them into SQL text in
 * buildQuery. The parts are selected columns or a raw projection, WHERE fragments, ORDER BY terms,
 * limit and offset, DISTINCT and an optional count or sum wrapper. Each add method appends one
 * fragment; WHERE fragments are joined with AND and order terms with commas, in the order added.
 * Column constants are turned into table column names by columnName. Text values are embedded as
 * literals with single quotes doubled, and LIKE patterns escape @, _ and % with @.
 */
package com.ralverio.nasneaccess.content;

import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.MimeTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContentQuery {
	/**
	 * One term for addOrConditions: useLike picks a substring LIKE match, otherwise an exact
	 * equality.
	 */
	public static class Condition {
		public int column;
		public String value;
		public boolean useLike;

		public Condition(int column, String value, boolean useLike) {
			this.column = column;
			this.value = value;
			this.useLike = useLike;
		}
	}

	/**
	 * Used when setLimit is never called.
	 */
	private final int defaultLimit = 1000;

	/**
	 * For example, count with DISTINCT and projection lower(album) gives "SELECT count(DISTINCT
	 * lower(album))". DISTINCT with columns artist and mimeType and no aggregate gives "SELECT
	 * DISTINCT artist,mimeType".
	 */
	private String buildSelectClause() {
		String clause = "SELECT ";
		switch (aggregateType) {
		case AGGREGATE_TYPE_NONE:
			clause = "SELECT ";
			break;
		case AGGREGATE_TYPE_COUNT:
			clause = "SELECT " + "count(";
			break;
		case AGGREGATE_TYPE_SUM:
			clause = "SELECT " + "sum(";
			break;
		default:
			Logger.logFlag(false);
		}

		// DISTINCT lands inside the aggregate parentheses, which turns count into a count of
		// distinct values.
		if (distinct) {
			clause += "DISTINCT ";
		}

		// A projection takes precedence over the column list. With neither set, * is selected.
		if (projection != null) {
			clause += projection;
		} else if (columnIndices.isEmpty()) {
			clause += "*";
		} else {
			int size = columnIndices.size();
			clause += columnName(columnIndices.get(0));
			for (int i = 1; i < size; i++) {
				clause += "," + columnName(columnIndices.get(i));
			}
		}
		switch (aggregateType) {
		case AGGREGATE_TYPE_NONE:
			break;
		case AGGREGATE_TYPE_COUNT:
		case AGGREGATE_TYPE_SUM:
			clause += ")";
			break;
		default:
			Logger.logFlag(false);
		}
		return clause;
	}

	private String buildFromClause() {
		return String.format(" FROM %s ", "Contents");
	}

	/**
	 * Returns "" when there are no conditions. Fragments from addLikeAny and addOrConditions carry
	 * their own parentheses, so their ORs do not mix with the ANDs here.
	 */
	private String buildWhereClause() {
		String clause = "";
		if (!whereClauses.isEmpty()) {
			clause = clause + "WHERE " + whereClauses.get(0);
			for (int i = 1, size = whereClauses.size(); i < size; ++i) {
				clause = clause + " AND " + whereClauses.get(i);
			}
		}
		return clause;
	}

	/**
	 * These are keys for columnName, not cursor column indices.
	 */
	public static final int COLUMN_NDTY_SYNC_ID = 0;
	public static final int COLUMN_TP_DEVICE_ID = 1;
	public static final int COLUMN_STORAGE_TYPE = 2;
	public static final int COLUMN_PATH = 3;
	public static final int COLUMN_MIME_TYPE = 4;
	public static final int COLUMN_EXTENSION = 5;
	public static final int COLUMN_FILE_NAME = 6;
	public static final int COLUMN_SIZE = 7;
	public static final int COLUMN_DURATION = 8;
	public static final int COLUMN_MODIFIED_TIME = 9;
	public static final int COLUMN_TITLE = 10;
	public static final int COLUMN_TITLE_HIRAGANA = 11;
	public static final int COLUMN_RELEASED_TIME = 12;
	public static final int COLUMN_GENRE = 13;
	public static final int COLUMN_GENRE_HIRAGANA = 14;
	public static final int COLUMN_ARTIST = 15;
	public static final int COLUMN_ARTIST_HIRAGANA = 16;
	public static final int COLUMN_ALBUM = 17;
	public static final int COLUMN_ALBUM_HIRAGANA = 18;
	public static final int COLUMN_DESCRIPTION = 19;
	public static final int COLUMN_TRACK_NUMBER = 20;
	public static final int COLUMN_TOTAL_NUMBER_OF_PLAY = 21;
	public static final int COLUMN_ORIENTATION = 22;
	public static final int COLUMN_RATING = 23;
	public static final int COLUMN_UPDATED_DB_DATE = 24;
	public static final int COLUMN_THUMBNAIL = 25;
	public static final int COLUMN_PARENT_DIR_NAME = 26;
	public static final int COLUMN_PARENT_DIR_NAME_HIRAGANA = 27;

	/**
	 * An unknown index is logged and gives an empty name.
	 */
	private String columnName(int index) {
		String name = new String();
		switch (index) {
		case COLUMN_NDTY_SYNC_ID:
			name = "_id";
			break;
		case COLUMN_TP_DEVICE_ID:
			name = "tpDeviceId";
			break;
		case COLUMN_STORAGE_TYPE:
			name = "storageType";
			break;
		case COLUMN_PATH:
			name = "path";
			break;
		case COLUMN_MIME_TYPE:
			name = "mimeType";
			break;
		case COLUMN_EXTENSION:
			name = "extension";
			break;
		case COLUMN_FILE_NAME:
			name = "fileName";
			break;
		case COLUMN_SIZE:
			name = "size";
			break;
		case COLUMN_DURATION:
			name = "duration";
			break;
		case COLUMN_MODIFIED_TIME:
			name = "modifiedTime";
			break;
		case COLUMN_TITLE:
			name = "title";
			break;
		case COLUMN_TITLE_HIRAGANA:
			name = "titleHiragana";
			break;
		case COLUMN_RELEASED_TIME:
			name = "releasedTime";
			break;
		case COLUMN_GENRE:
			name = "genre";
			break;
		case COLUMN_GENRE_HIRAGANA:
			name = "genreHiragana";
			break;
		case COLUMN_ARTIST:
			name = "artist";
			break;
		case COLUMN_ARTIST_HIRAGANA:
			name = "artistHiragana";
			break;
		case COLUMN_ALBUM:
			name = "album";
			break;
		case COLUMN_ALBUM_HIRAGANA:
			name = "albumHiragana";
			break;
		case COLUMN_DESCRIPTION:
			name = "description";
			break;
		case COLUMN_TRACK_NUMBER:
			name = "trackNumber";
			break;
		case COLUMN_TOTAL_NUMBER_OF_PLAY:
			name = "totalNumberOfPlay";
			break;
		case COLUMN_ORIENTATION:
			name = "orientation";
			break;
		case COLUMN_RATING:
			name = "rating";
			break;
		case COLUMN_UPDATED_DB_DATE:
			name = "updatedDbDate";
			break;
		case COLUMN_THUMBNAIL:
			name = "thumbnail";
			break;
		case COLUMN_PARENT_DIR_NAME:
			name = "parentDirName";
			break;
		case COLUMN_PARENT_DIR_NAME_HIRAGANA:
			name = "parentDirNameHiragana";
			break;
		default:
			Logger.logFlag(false);
		}
		return name;
	}

	/**
	 * Earlier terms take priority; for example the artist-match term in ContentGroup sorts before
	 * the hiragana term.
	 */
	private String buildOrderClause() {
		String clause = "";
		if (!orderClauses.isEmpty()) {
			clause = clause + " " + "ORDER BY ";
			clause = clause + orderClauses.get(0);
			for (int i = 1, size = orderClauses.size(); i < size; ++i) {
				clause = clause + "," + orderClauses.get(i);
			}
		}
		return clause;
	}

	/**
	 * Only non-aggregate queries get a limit, for example limit 20 and offset 40 give " LIMIT 20
	 * OFFSET 40". Locale.US keeps the digits ASCII.
	 */
	private String buildLimitClause() {
		String clause = "";
		switch (aggregateType) {
		case AGGREGATE_TYPE_NONE:
			clause = clause
					+ String.format(Locale.US, " LIMIT %d OFFSET %d", limit, offset);
			break;
		case AGGREGATE_TYPE_COUNT:
		case AGGREGATE_TYPE_SUM:
			break;
		default:
			Logger.logFlag(false);
		}
		return clause;
	}

	/**
	 * Raw SQL placed verbatim after SELECT; null means the column list is used.
	 */
	private String projection = null;

	private ArrayList<Integer> columnIndices = new ArrayList<Integer>();
	private ArrayList<String> whereClauses = new ArrayList<String>();
	private ArrayList<String> orderClauses = new ArrayList<String>();

	private int offset = 0;
	/**
	 * 0 is AGGREGATE_TYPE_NONE.
	 */
	private int aggregateType = 0;
	private int limit = defaultLimit;
	private boolean distinct = false;

	public void clearColumns() {
		columnIndices.clear();
	}

	public void addColumn(int column) {
		columnIndices.add(column);
	}

	public static final int OPT_EQUAL = 0;
	public static final int OPT_SMALLER_THAN = 1;
	public static final int OPT_GREATER_THAN = 2;
	public static final int OPT_SMALLER_THAN_EQUAL = 3;
	public static final int OPT_GREATER_THAN_EQUAL = 4;
	public static final int OPT_NOT_EQUAL = 5;

	/**
	 * The number is formatted inline, for example (COLUMN_UPDATED_DB_DATE, OPT_GREATER_THAN, 5)
	 * gives "updatedDbDate > 5".
	 */
	public void addNumberCondition(int column, int opt, long condition) {
		String clause = columnName(column);
		switch (opt) {
		case OPT_EQUAL:
			clause = clause + String.format(Locale.US, " = %d", condition);
			break;
		case OPT_SMALLER_THAN:
			clause = clause + String.format(Locale.US, " < %d", condition);
			break;
		case OPT_GREATER_THAN:
			clause = clause + String.format(Locale.US, " > %d", condition);
			break;
		case OPT_SMALLER_THAN_EQUAL:
			clause = clause + String.format(Locale.US, " <= %d", condition);
			break;
		case OPT_GREATER_THAN_EQUAL:
			clause = clause + String.format(Locale.US, " >= %d", condition);
			break;
		case OPT_NOT_EQUAL:
			clause = clause + String.format(Locale.US, " != %d", condition);
			break;
		}
		whereClauses.add(clause);
	}

	public void addStringCondition(int column, String condition, boolean useLike) {
		String clause = columnName(column);
		// Quotes are doubled before the LIKE escaping so the added @ characters are not escaped
		// again. @ is doubled before _ and % get their @ prefix, so "a_b" becomes "LIKE '%a@_b%'
		// ESCAPE '@'". Without LIKE the match is an exact equality.
		String escaped = condition.replaceAll("'", "''");
		if (useLike) {
			clause = clause
					+ " LIKE '%"
					+ escaped.replaceAll("@", "@@").replaceAll("_", "@_")
							.replaceAll("%", "@%") + "%' ESCAPE '@'";
		} else {
			clause = clause + " = '" + escaped + "'";
		}
		whereClauses.add(clause);
	}

	/**
	 * Builds a CASE term that ranks each listed value by its 1-based position and every other
	 * value by size+1. For example ["x","y"] ascending gives "case col when 'x' then 1 when 'y'
	 * then 2 else 3 end ASC". A null entry is concatenated as the text null.
	 */
	public void addOrderByList(int column, List<String> list, boolean asec) {
		String clause = "case " + columnName(column);
		for (int i = 0; i < list.size(); ++i) {
			String value = list.get(i);
			String escaped = value == null ? null : value.replaceAll("'", "''");
			clause = clause + " when '" + escaped + "' then "
					+ String.valueOf(i + 1);
		}
		clause = clause + " else " + String.valueOf(list.size() + 1) + " end";
		if (asec) {
			clause = clause + " ASC";
		} else {
			clause = clause + " DESC";
		}
		orderClauses.add(clause);
	}

	/**
	 * With caseTrue, rows equal to condition get 1 and sort first; without it they get 2 and sort
	 * last. No direction is appended, so SQL's ascending default applies.
	 */
	public void addOrderByValue(int column, boolean caseTrue, String condition) {
		String escaped = condition == null ? null : condition.replaceAll("'", "''");
		String clause = "case " + columnName(column) + " when '" + escaped
				+ "' then ";
		if (caseTrue) {
			clause = clause + "1 else 2 end";
		} else {
			clause = clause + "2 else 1 end";
		}
		orderClauses.add(clause);
	}

	/**
	 * When caseSensitive is false the column is wrapped in lower(), so "b" and "B" sort together.
	 */
	public void addOrder(int column, boolean asec, boolean caseSensitive) {
		String sColName;
		if (caseSensitive) {
			sColName = columnName(column);
		} else {
			sColName = "lower(" + columnName(column) + ")";
		}
		if (asec) {
			sColName = sColName + " ASC";
		} else {
			sColName = sColName + " DESC";
		}
		orderClauses.add(sColName);
	}

	/**
	 * An empty array adds nothing. One value gives an equality and several give an IN list; when
	 * caseSensitive is false both sides are wrapped in lower(). For example ["a","b"] gives
	 * "lower(col) IN (lower('a'), lower('b'))".
	 */
	public void addInCondition(int column, String[] values, boolean caseSensitive) {
		if (values.length == 0) {
			return;
		}

		String clause;
		if (caseSensitive) {
			clause = columnName(column);
		} else {
			clause = "lower(" + columnName(column) + ")";
		}

		if (values.length == 1) {
			clause = clause + " = ";
			String value = values[0].replaceAll("'", "''");
			if (caseSensitive) {
				clause = clause + "'" + value + "'";
			} else {
				clause = clause + "lower('" + value + "')";
			}
		} else {
			clause = clause + " IN (";
			for (int i = 0; i < values.length; ++i) {
				String value = values[i].replaceAll("'", "''");
				if (caseSensitive) {
					clause = clause + "'" + value + "'";
				} else {
					clause = clause + "lower('" + value + "')";
				}
				if (i != values.length - 1) {
					clause = clause + ", ";
				}
			}
			clause = clause + ")";
		}
		whereClauses.add(clause);
	}

	public void setProjection(String projection) {
		this.projection = projection;
	}

	public void setDistinct(boolean value) {
		this.distinct = value;
	}

	/**
	 * ORs a substring match over each column inside one parenthesised fragment, for example
	 * "((title LIKE '%x%' ESCAPE '@') OR (artist LIKE '%x%' ESCAPE '@'))".
	 */
	public void addLikeAny(int[] columns, String value) {
		String clause = "(";
		String escaped = value.replaceAll("'", "''").replaceAll("@", "@@")
				.replaceAll("_", "@_").replaceAll("%", "@%");
		for (int i = 0; i < columns.length; i++) {
			clause += "(" + columnName(columns[i]) + " LIKE '%" + escaped
					+ "%' ESCAPE '@')";
			if (i != columns.length - 1) {
				clause += " OR ";
			}
		}
		clause += ")";
		whereClauses.add(clause);
	}

	/**
	 * Same escaping as addStringCondition, with the terms joined by OR inside one fragment. The
	 * emptiness check is only passed to Logger.logFlag.
	 */
	public void addOrConditions(Condition[] conditions) {
		Logger.logObject(conditions);
		Logger.logFlag(conditions.length > 0);

		String clause = "(";
		for (int i = 0; i < conditions.length; i++) {
			clause += columnName(conditions[i].column);
			String escaped = conditions[i].value.replaceAll("'", "''");
			if (conditions[i].useLike) {
				clause += " LIKE '%"
						+ escaped.replaceAll("@", "@@").replaceAll("_", "@_")
								.replaceAll("%", "@%") + "%' ESCAPE '@'";
			} else {
				clause += " = '" + escaped + "'";
			}
			if (i < conditions.length - 1) {
				clause += " OR ";
			}
		}
		clause += ")";
		whereClauses.add(clause);
	}

	/**
	 * Removes every condition, media-type filters included, so callers must add them all again.
	 */
	public void clearWhere() {
		whereClauses.clear();
	}

	public static final int MEDIA_TYPE_AUDIO = 0;
	public static final int MEDIA_TYPE_PHOTO = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	public static final int MEDIA_TYPE_PHOTO_VIDEO = 3;

	/**
	 * Mime types are matched case-sensitively with an IN list. PHOTO_VIDEO lists the image types
	 * followed by the video types, and an unknown type adds nothing.
	 */
	public void addMediaTypeFilter(int mediaType) {
		switch (mediaType) {
		case MEDIA_TYPE_AUDIO:
			addInCondition(COLUMN_MIME_TYPE, MimeTypes.AUDIO_MIME_TYPES, true);
			break;
		case MEDIA_TYPE_PHOTO:
			addInCondition(COLUMN_MIME_TYPE, MimeTypes.IMAGE_MIME_TYPES, true);
			break;
		case MEDIA_TYPE_VIDEO:
			addInCondition(COLUMN_MIME_TYPE, MimeTypes.VIDEO_MIME_TYPES, true);
			break;
		case MEDIA_TYPE_PHOTO_VIDEO:
			ArrayList<String> types = new ArrayList<String>();
			for (int i = 0; i < MimeTypes.IMAGE_MIME_TYPES.length; i++) {
				types.add(MimeTypes.IMAGE_MIME_TYPES[i]);
			}
			for (int i = 0; i < MimeTypes.VIDEO_MIME_TYPES.length; i++) {
				types.add(MimeTypes.VIDEO_MIME_TYPES[i]);
			}
			addInCondition(COLUMN_MIME_TYPE, types.toArray(new String[0]), true);
			break;
		default:
		}
	}

	/**
	 * Added verbatim with no escaping, for example "thumbnail != ''".
	 */
	public void addWhereRaw(String raw) {
		whereClauses.add(raw);
	}

	public void addRandomOrder() {
		orderClauses.add("RANDOM()");
	}

	public void setOffset(int value) {
		Logger.logFlag(value >= 0);
		this.offset = value;
	}

	/**
	 * Parts are joined as select, from, where, order, limit, and the finished SQL is logged
	 * through Logger.logError before it is returned.
	 */
	public String buildQuery() {
		String query;
		query = buildSelectClause() + buildFromClause();
		query = query + buildWhereClause();
		query = query + buildOrderClause();
		query = query + buildLimitClause();
		Logger.logError("NcbContentFinder", "%s", query);
		return query;
	}

	public static final int AGGREGATE_TYPE_NONE = 0;
	public static final int AGGREGATE_TYPE_COUNT = 1;
	public static final int AGGREGATE_TYPE_SUM = 2;

	// count and sum wrap the select clause and drop the limit clause
	public void setAggregateType(int type) {
		this.aggregateType = type;
	}

	/**
	 * The value is stored even when the limit > 0 check passed to Logger.logFlag fails.
	 */
	public void setLimit(int limit) {
		Logger.logFlag(limit > 0);
		this.limit = limit;
	}

	/**
	 * Exposes column names for raw fragments and projections built by callers.
	 */
	public String getColumnName(int column) {
		return columnName(column);
	}
}
