/*
 * Wraps the reply to a create-record-schedule action. The constructor stores the id, XML and
 * update id, then parses the XML into schedule objects. The class marker found in the XML picks
 * one parser, SrsManual or SrsCdsNonEpg, and that parser is used for every item. A missing marker
 * and a parse failure both end as IllegalArgumentException.
 */
package jp.co.prirolix.upnp.srs;

import java.util.ArrayList;
import java.util.List;

import jp.co.prirolix.dlna.DataFormatException;
import jp.co.prirolix.dlna.SrsCdsNonEpg;
import jp.co.prirolix.dlna.SrsManual;
import jp.co.prirolix.dlna.SrsObject;
import jp.co.prirolix.upnp.ActionResponse;

public class CreateRecordScheduleResponse extends ActionResponse {
	private List< SrsObject > result;

	private long updateId = 0;

	private String recordScheduleId;

	private String xmlBody;

    public CreateRecordScheduleResponse (String actionName , String recordScheduleId , String xmlBody , long updateId ) {
        super ( actionName );

        this.recordScheduleId = recordScheduleId;
        this.xmlBody = xmlBody;
        this.updateId = updateId;

		parseResult ();
    }

	private void parseResult () {
		if (xmlBody == null)
			throw new IllegalArgumentException ();

		// Markers are tried in a fixed order: upper-case cdsNonEPG, upper-case manual, lower-case
		// cdsNonEPG, lower-case manual. The first one found wins and skips the later checks. A
		// marker at index 0 is not counted.
		boolean cdsFlag = ( xmlBody.indexOf ( "OBJECT.RECORDSCHEDULE.DIRECT.CDSNONEPG" ) > 0 );
		boolean manualFlag = false;
		if ( !cdsFlag ) {
			manualFlag = ( xmlBody.indexOf ( "OBJECT.RECORDSCHEDULE.DIRECT.MANUAL" ) > 0 );
		}
		if ( !( cdsFlag || manualFlag ) ) {
			cdsFlag = ( xmlBody.indexOf ( "object.recordSchedule.direct.cdsNonEPG" ) > 0 );
		}
		if ( !( cdsFlag || manualFlag ) ) {
			manualFlag = ( xmlBody.indexOf ( "object.recordSchedule.direct.manual" ) > 0 );
		}
		if ( !( cdsFlag || manualFlag ) ) {
			throw new IllegalArgumentException ();
		}

		List< SrsObject > objList = new ArrayList< SrsObject >();
		// Index 0 holds the text before the first item. It is prefixed to every rebuilt item so
		// each parser sees the enclosing header.
		String[] strList = xmlBody.split ( "<item" );

		int nSize = strList.length;
		// error
		if ( nSize < 1 ) {
			throw new RuntimeException ( "CreateRecordScheduleResponse : item tag is not exist" );
		}

		String wkStr;
		int i = 1;
		// Every part except the last gets "</srs>" appended, because only the last part still
		// carries the body's own closing text. For example, three parts give one loop pass (i=1)
		// and then a final parse of part 2.
		for ( ;i < ( nSize - 1 ); i++ ) {
			wkStr = strList[0] + "<item" + strList[i] + "</srs>";

			SrsObject obj = null;
			if ( manualFlag ) {
				SrsManual manual = null;
				try {
					manual = new SrsManual ( wkStr );
				} catch ( DataFormatException exep ) {
					throw new IllegalArgumentException ();
				}
				obj = manual;
			} else {
				SrsCdsNonEpg cdsNonEpg = null;
				try {
					cdsNonEpg = new SrsCdsNonEpg ( wkStr );
				} catch ( DataFormatException exep ) {
					throw new IllegalArgumentException ();
				}
				obj = cdsNonEpg;
			}

			objList.add ( obj );
		}

		wkStr = strList[0] + "<item" + strList[i];
		SrsObject obj = null;
		if ( manualFlag ) {
			SrsManual manual = null;
			try {
				manual = new SrsManual ( wkStr );
			} catch ( DataFormatException exep ) {
				throw new IllegalArgumentException ();
			}
			obj = manual;
		} else {
			SrsCdsNonEpg cdsNonEpg = null;
			try {
				cdsNonEpg = new SrsCdsNonEpg ( wkStr );
			} catch ( DataFormatException exep ) {
				throw new IllegalArgumentException ();
			}
			obj = cdsNonEpg;
		}
		objList.add ( obj );


		result =  objList;
	}

	public String getRecordScheduleID () {
		return recordScheduleId;
	}

	public List< SrsObject > getResult () {
		return result;
	}

	public long getUpdateID () {
		return updateId;
	}

}
