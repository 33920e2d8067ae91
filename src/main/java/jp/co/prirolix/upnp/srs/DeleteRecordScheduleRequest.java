/*
 * Holds the schedule id for a delete-record-schedule action. The constructor and
 * setRecordScheduleID both reject null with IllegalArgumentException, so getRecordScheduleID never
 * returns null.
 */
package jp.co.prirolix.upnp.srs;

import jp.co.prirolix.upnp.ActionRequest;

public class DeleteRecordScheduleRequest extends ActionRequest {
	private String recordScheduleId = null;

    public DeleteRecordScheduleRequest (String actionName ,String RecordScheduleID) {
        super (actionName);

        if (RecordScheduleID == null)
            throw new IllegalArgumentException ();
        else
            this.recordScheduleId = RecordScheduleID;

    }

	public String getRecordScheduleID () {
		return recordScheduleId;
	}

	public void setRecordScheduleID (String recordScheduleId) {
        if (recordScheduleId == null)
            throw new IllegalArgumentException ();
		this.recordScheduleId = recordScheduleId;
	}
}
