/*
 * Holds the arguments of a record-task browse action: a required schedule id plus paging and
 * filtering values. The setters replace null or negative input with defaults, so no getter here
 * returns null or a negative number.
 */
package jp.co.prirolix.upnp.srs;

import jp.co.prirolix.upnp.ActionRequest;

public class BrowseRecordTasksRequest extends ActionRequest {
	private String recordScheduleId = null;

	/**
	 * These defaults are the same values the setters fall back to: "*" for a null filter, 0 for a
	 * negative index, 1 for a negative count and "" for null sort criteria.
	 */
	private String filter = "*";
	private long startingIndex = 0;
	private long requestedCount = 1;
	private String sortCriteria = "";

	public BrowseRecordTasksRequest (String actionName , String recordScheduleId) {
		super (actionName);
		if (recordScheduleId == null)
            throw new IllegalArgumentException ();
		this.recordScheduleId = recordScheduleId;

	}

	public String getFilter () {
		return filter;
	}

	public String getRecordScheduleID () {
		return recordScheduleId;
	}

	public long getRequestedCount () {
		return requestedCount;
	}

	public String getSortCriteria () {
		return sortCriteria;
	}

	public long getStartingIndex () {
		return startingIndex;
	}

	public void setFilter (String filter) {
		this.filter = filter == null ? "*" : filter;
	}

	public void setRecordScheduleID (String recordScheduleId) {
        if (recordScheduleId == null)
            throw new IllegalArgumentException ();
 		this.recordScheduleId = recordScheduleId;
	}

	public void setRequestedCount (long requestedCount) {
		// Only negative values are replaced. Zero is kept, so -5 becomes 1 but 0 stays 0.
		this.requestedCount = requestedCount < 0 ? 1 : requestedCount;
	}

	public void setSortCriteria (String sortCriteria) {
		if (sortCriteria == null) {
			this.sortCriteria = "";
		} else {
			this.sortCriteria = sortCriteria;
		}
	}

	public void setStartingIndex (long startingIndex) {
		this.startingIndex = startingIndex < 0 ? 0 : startingIndex;
	}
}
