/*
 * Holds a service's description XML and its service type string, and maps that string to one of
 * the SERVICE_TYPE constants at construction and again after unparcelling. isSupportedAction
 * parses the description on each call and looks for the action name among the name elements of its
 * actionList. Only the two strings are parcelled; the numeric type is recomputed from the type
 * string when read back.
 */
package jp.co.prirolix.upnp;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.StringReader;

import jp.co.prirolix.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * デバイスがもつサービスの情報を保持するクラス
 * <p>
 * Service Description と service type 文字列を保持する。
 * 
 */
public class ServiceBaseInfo implements Parcelable{

	private String m_description = null;
	private String m_serviceTypeString = null;
	/**
	 * Derived from m_serviceTypeString by parseServiceType and never set independently.
	 */
	private int m_serviceType = 0;
	
	/** サービス種別の定数。未定義 **/
	public static final int SERVICE_TYPE_UNDEFINED = 0;
	/** サービス種別の定数。ContentDirectory **/
	public static final int SERVICE_TYPE_CDS = 1;
	/** サービス種別の定数。AVTransport **/
	public static final int SERVICE_TYPE_AVT = 2;
	/** サービス種別の定数。ConnectionManager **/
	public static final int SERVICE_TYPE_CMS = 3;
	/** サービス種別の定数。RenderingControl **/
	public static final int SERVICE_TYPE_RCS = 4;
	/** サービス種別の定数。ScheduledRecording **/
	public static final int SERVICE_TYPE_SRS = 5;
	
	
	/**
	 * ServiceBaseInfo のインスタンスを構築する
	 * 
	 * @param description service description
	 * @param serviceTypeString service type 文字列. 例: urn:schemas-upnp-org:service:ContentDirectory:1
	 */
	public ServiceBaseInfo(String description, String serviceTypeString) {
		// Both strings must be non-null so that parseServiceType and isSupportedAction can rely on
		// them.
		if ( description == null || serviceTypeString == null ) {
			Logger.error("ServiceBaseInfo", "invalid argument");
			throw new IllegalArgumentException("ServiceBaseInfo : invalid argument");
		}

		m_description = description;
		m_serviceTypeString = serviceTypeString;
		m_serviceType = parseServiceType();
	}
	
	
	private int parseServiceType() {

		String[] serviceTypeElems;
		// The string must split into exactly two parts around ":service:", and the remainder into
		// exactly two around ":", or the type is undefined.
		serviceTypeElems = m_serviceTypeString.split(":service:");
		if ( serviceTypeElems.length == 2 ) {
			String[] typeVerElems;
			
			// Example: "urn:schemas-upnp-org:service:AVTransport:1" leaves "AVTransport:1", which
			// splits into "AVTransport" and "1" and yields SERVICE_TYPE_AVT.
			typeVerElems = serviceTypeElems[1].split(":");
			if ( typeVerElems.length == 2 ) {
				if ( typeVerElems[0].equals("ContentDirectory") ) {
					return SERVICE_TYPE_CDS;
				} else if ( typeVerElems[0].equals("AVTransport") ) {
					return SERVICE_TYPE_AVT;
				} else if ( typeVerElems[0].equals("ConnectionManager") ) {
					return SERVICE_TYPE_CMS;
				} else if ( typeVerElems[0].equals("RenderingControl") ) {
					return SERVICE_TYPE_RCS;
				} else if ( typeVerElems[0].equals("ScheduledRecording") ) {
					return SERVICE_TYPE_SRS;
				}
			}
		}
		// Zero equals SERVICE_TYPE_UNDEFINED; unknown names and unexpected shapes both land here.
		return 0;
	}

	
	/**
	 * サービス decription を返す
	 * @return service description
	 */
	public String getDescription() {
		return m_description;
	}


	
	/**
	 * サービス種別の定数を返す
	 * @return SERVICE_TYPE_CDS など
	 */
	public int getServiceType() {
		return m_serviceType;
	}

	
	/**
	 * 使用可能な ServiceType 文字列を取得する
	 * @return ServiceType の文字列
	 */
	public String getServiceTypeString() {
		return m_serviceTypeString;
	}
	
	
	/**
	 * actionName に対応する action が使用可能であるか
	 * @param actionName action 名
	 * @return actionName に対応する action が使用可能であれば true
	 * @throws IOException
	 */
	public boolean isSupportedAction(String actionName) throws IOException {

		if ( actionName == null ) {
			throw new IllegalArgumentException("actionName is null");
		}

		// m_description を XmlPullParser で解釈して actionList を取り出す
		// actionList にあった場合は isSupportedAction も true と見なす
		
		XmlPullParser parser = null;
		int eventType;
        try {
        	XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        	// Namespace awareness is off, so tag names are matched as they appear in the text.
        	parserFactory.setNamespaceAware(false);
			parser = parserFactory.newPullParser();
	        parser.setInput(new StringReader(m_description));
			eventType = parser.getEventType();
		} catch (XmlPullParserException e) {
			throw new RuntimeException("error occurred in creating XmlPullParser", e);
		}
        
		boolean inActionStr = false;
		boolean inInsideActionList = false;
		// The scan returns on the first match, so for a service that has the action, the rest of
		// the document is never parsed.
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name = null;
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				if ( inInsideActionList ) {
					name = parser.getName();
					// Depth 4 matches a name that is a direct child of an action element, when
					// actionList sits directly under the root; deeper name elements, such as those
					// in argument lists, are ignored.
					if ( "name".equals(name) && parser.getDepth() == 4) {
						inActionStr = true;
					}
				} else {
					name = parser.getName();
					if ( "actionList".equals(name) ) {
						inInsideActionList = true;
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if ( inInsideActionList ) {
					// Any end tag inside actionList clears the flag, so only text directly inside
					// the name element is compared.
					if (inActionStr) {
						inActionStr = false;
					}
					name = parser.getName();
					if ( "actionList".equals(name) ) {
						inInsideActionList = false;
					}
				}
				break;
			case XmlPullParser.TEXT:
				if (inActionStr) {
					// The comparison is exact and case-sensitive with no trimming, so whitespace
					// around the name in the XML prevents a match.
					if ( actionName.equals(parser.getText()) ) {
						return true;
					}
				}
				break;
			default :
				break;
			}
			try {
				// IOException from next() propagates to the caller; parser errors become
				// RuntimeException.
				eventType = parser.next();
			} catch (XmlPullParserException e) {
				throw new RuntimeException("error occurred in parser.next()", e);
			}
		}

		return false;
	}


	protected ServiceBaseInfo(Parcel parcel) {
		m_description = parcel.readString();
		m_serviceTypeString = parcel.readString();
		// A parcel can hold a null type string, which the public constructor never allows, so
		// parsing is skipped and the type is set to undefined.
		if ( m_serviceTypeString != null ) {
			m_serviceType = parseServiceType();
		} else {
			m_serviceType = SERVICE_TYPE_UNDEFINED;
		}
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(m_description);
		// The numeric type is not written; the Parcel constructor derives it again from this
		// string.
		dest.writeString(m_serviceTypeString);
	}

	
	public static final Parcelable.Creator<ServiceBaseInfo> CREATOR 
							= new Parcelable.Creator<ServiceBaseInfo>() {
		public ServiceBaseInfo createFromParcel(Parcel in) {
			return new ServiceBaseInfo(in);
		}

		public ServiceBaseInfo[] newArray(int size) {
			return new ServiceBaseInfo[size];
		}
	};
}
