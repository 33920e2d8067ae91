/*
 * Carries the schedule object for a create-record-schedule action. setElements rejects null, and
 * getElementsStr needs elements to be non-null because it calls toString on it.
 */
package jp.co.prirolix.upnp.srs;

import jp.co.prirolix.dlna.SrsObject;
import jp.co.prirolix.upnp.ActionRequest;

public class CreateRecordScheduleRequest extends ActionRequest {
	private SrsObject elements;

    public CreateRecordScheduleRequest (String actionName , SrsObject elements ) {
        super (actionName);
        this.elements = elements;

    }

	public SrsObject getElements () {
		return elements;
	}
	public String getElementsStr () {
		return elements.toString();
	}

	public void setElements (SrsObject elements) {
		if (elements == null)
            throw new IllegalArgumentException ();
		this.elements = elements;
	}
}
