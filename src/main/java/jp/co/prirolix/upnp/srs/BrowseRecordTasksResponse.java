/*
 * Wraps the result of a record-task browse action. The constructor stores the counts and the XML,
 * then splits the XML into one SrsRecordTask per item element, so getResult is filled as soon as
 * the object exists. A bad body or a parse failure surfaces as IllegalArgumentException from the
 * constructor.
 */
package jp.co.prirolix.upnp.srs;

import java.util.ArrayList;
import java.util.List;

import jp.co.prirolix.dlna.DataFormatException;
import jp.co.prirolix.dlna.SrsObject;
import jp.co.prirolix.dlna.SrsRecordTask;
import jp.co.prirolix.upnp.ActionResponse;

public class BrowseRecordTasksResponse extends ActionResponse {
	private List< SrsObject > result;

	private String xmlBody = null;
	private long numberReturned = 0;
	private long totalMatches = 0;
	private long updateId = 0;

    public BrowseRecordTasksResponse (String actionName , String xmlBody , long numberReturned , long totalMatches, long updateId ) {
        super ( actionName );

        this.xmlBody = xmlBody;
        this.numberReturned = numberReturned;
        this.totalMatches = totalMatches;
        this.updateId = updateId;

        parseResult ();

    }

	private void parseResult () {
		if (xmlBody == null)
			throw new IllegalArgumentException ();

		// The test is indexOf > 0, so a marker at position 0 is not counted. Either the upper-case
		// or the lower-case spelling sets the flag.
		boolean recordTaskFlag = ( xmlBody.indexOf ( "OBJECT.RECORDTASK" ) > 0 );
		recordTaskFlag = recordTaskFlag || ( xmlBody.indexOf ( "object.recordTask" ) > 0 );
		if ( !recordTaskFlag ) {
			// Without a record-task marker, a body with no "<item" gives an empty list, and a body
			// that does contain items is rejected.
			if ( xmlBody.indexOf ( "<item" ) < 0 ) {
				result = new ArrayList< SrsObject >();
				return;
			}
			throw new IllegalArgumentException ();
		}

		List< SrsObject > objList = new ArrayList< SrsObject >();
		// Element 0 is the text before the first item, used as a shared header. Each later element
		// is one item's text without its "<item" prefix.
		String[] strList = xmlBody.split ( "<item" );

		int nSize = strList.length;
		// error
		if ( nSize < 1 ) {
			throw new RuntimeException ( "CreateRecordScheduleResponse : item tag is not exist" );
		}

		String wkStr;
		int i = 1;
		// Example: header<item A</item><item B</item></srs> splits into header, " A</item>" and "
		// B</item></srs>". The loop runs once (i=1) and builds header<item A</item></srs>. The
		// last part already ends with the closing tag, so it is parsed after the loop without an
		// appended "</srs>".
		for ( ;i < ( nSize - 1 ); i++ ) {
			wkStr = strList[0] + "<item" + strList[i] + "</srs>";

			SrsObject obj = null;
			SrsRecordTask recTask = null;

			try {
				recTask = new SrsRecordTask ( wkStr );
			} catch ( DataFormatException exep ) {
				throw new IllegalArgumentException ();
			}
			obj =  recTask;

			objList.add ( obj );
		}

		wkStr = strList[0] + "<item" + strList[i];

		SrsObject obj = null;
		SrsRecordTask recTask = null;

		try {
			recTask = new SrsRecordTask ( wkStr );
		} catch ( DataFormatException exep ) {
			throw new IllegalArgumentException ();
		}
		obj = recTask;

		objList.add ( obj );


		result =  objList;
	}

	public long getNumberReturned () {
		return numberReturned;
	}

	public List< SrsObject > getResult () {
		return result;
	}

	public long getTotalMatches () {
		return totalMatches;
	}

	public long getUpdateID () {
		return updateId;
	}

}
