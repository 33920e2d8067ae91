/*
 * Holds one UPnP device's description for a control point: the raw device description XML, the URL
 * base, text fields filled through setters, and lists of icons, services and comma-separated
 * capability values. Setters reject null and store or append values, while getValue re-parses the
 * stored XML on every call to pull out one element's text by tag name and occurrence. The class is
 * Parcelable: writeToParcel and the Parcel constructor walk the fields in one fixed order, so the
 * two must change together.
 */
package jp.co.prirolix.upnp;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import jp.co.prirolix.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * control point が保持するデバイス情報
 * 
 */
public class DeviceBaseInfo implements Parcelable{
	
	/**
	 * Descriptive fields stay null until their setter runs; each setter rejects null, though the
	 * Parcel constructor may restore nulls that were written out.
	 */
	private String m_udn = null;
	private String m_friendlyName = null;
	private String m_manufacturer = null;
	private String m_manufacturerUrl = null;
	private String m_modelDescription = null;
	private String m_modelName = null;
	private String m_modelNumber = null;
	private String m_modelUrl = null;
	private String m_serialNumber = null;
	private String m_Upc = null;
	private String m_presentationUrl = null;

	/**
	 * May be null, because the public constructor does not check urlBase; getIPAddr fails when it
	 * is null.
	 */
	private String m_UrlBase;
	private List<IconData> m_iconDataList;
	
	/**
	 * Filled only by setXDlnaCap and setIppltvRecMode, which append rather than replace, so
	 * repeated calls accumulate entries.
	 */
	private List<String> m_dlnaCapList;
	private List<String> m_ippltvRecModeList;
	/**
	 * Raw XML that getValue parses again on each call; the public constructor guarantees it is
	 * non-null.
	 */
	private String m_deviceDescription;
	
	private List<ServiceBaseInfo> m_serviceInfoList;

	
	/**
	 * Only deviceDescription is checked for null here; urlBase is stored as given and can be
	 * replaced later through setUrlBase.
	 */
	public DeviceBaseInfo(String deviceDescription, String urlBase) {
		if ( deviceDescription == null ) {
			Logger.error("DeviceBaseInfo.setDeviceDescription", "invalid argument");
			throw new IllegalArgumentException("device description is null");
		}
		// The lists are created up front so the add and set methods can append without null
		// checks.
		m_iconDataList = new ArrayList<IconData>();
		m_dlnaCapList = new ArrayList<String>();
		m_ippltvRecModeList = new ArrayList<String>();
		m_serviceInfoList = new ArrayList<ServiceBaseInfo>();
		m_deviceDescription = deviceDescription;
		m_UrlBase = urlBase;
	}
	
	
	/**
	 * Icons are kept in insertion order with duplicates allowed; getIconData indexes into this
	 * order.
	 */
	public void addIconData(IconData iconData) {
		if ( iconData == null ) {
			throw new IllegalArgumentException();
		}
		m_iconDataList.add(iconData);
	}
	
	public void addServiceInfo(ServiceBaseInfo serviceInfo) {
		if ( serviceInfo == null ) {
			throw new IllegalArgumentException();
		}
		m_serviceInfoList.add(serviceInfo);
	}


	/**
	 * device description を返す
	 * 
	 * @return device description
	 */
	public String getDescription() {
		return m_deviceDescription;
	}


	public String getFriendlyName() {
		return m_friendlyName;
	}


	/**
	 * IPアドレスを取得する
	 * 
	 * @return IPアドレス
	 */
	public InetAddress getIPAddr() throws UnknownHostException {
		
		// The host comes from the URL base, not from the description XML.
		String itsUrlBase = getUrlBase();
		if ( itsUrlBase == null ) {
			// A null URL base or a malformed URL becomes an unchecked RuntimeException with no
			// message, not UnknownHostException.
			throw new RuntimeException();
		}
		
		URL url;
		try {
			url = new URL(itsUrlBase);
		} catch (MalformedURLException e) {
			throw new RuntimeException();
		}

		InetAddress itsAddr = null;
		// For a host name rather than a literal address, getByName may do a name lookup and throws
		// UnknownHostException when that fails.
		itsAddr = InetAddress.getByName( url.getHost() );

		return itsAddr;
	}


	/**
	 * アイコン情報の数を返す
	 * 
	 * @return アイコン情報の数
	 */
	public int getIconCount() {
		return m_iconDataList.size();
	}


	/**
	 * アイコン情報を返す
	 * 
	 * @param index 取得するアイコンの番号
	 * @return アイコン情報。 index に該当するアイコンが無れば null を返す
	 */
	public IconData getIconData(int index) {
		
		IconData iconData = null;
		try {
			// An out-of-range index, including a negative one, is caught and yields null instead
			// of an exception.
			iconData = m_iconDataList.get(index);
		} catch (IndexOutOfBoundsException e) {
			
		}
		
		return iconData;
	}


	public List<String> getIppltvRecMode() {
		// Returns the internal list itself, so a caller's changes alter this object's state.
		return m_ippltvRecModeList;
	}


	public String getManufacturer() {
		return m_manufacturer;
	}


	public String getManufacturerUrl() {
		return m_manufacturerUrl;
	}


	public String getModelDescription() {
		return m_modelDescription;
	}


	public String getModelName() {
		return m_modelName;
	}


	public String getModelNumber() {
		return m_modelNumber;
	}


	public String getModelUrl() {
		return m_modelUrl;
	}


	public String getPresentationUrl() {
		return m_presentationUrl;
	}


	public String getSerialNumber() {
		return m_serialNumber;
	}


	/**
	 * サービス情報のリストを返す
	 * 
	 * @return サービス情報のリスト
	 */
	public List<ServiceBaseInfo> getServiceInfoList() {
		// Also the live internal list that addServiceInfo appends to.
		return m_serviceInfoList;
	}


	public String getUdn() {
		return m_udn;
	}


	public String getUpc() {
		return m_Upc;
	}


	public String getUrlBase() {
		return m_UrlBase;
	}
	
	
	/**
	 * デバイス固有の情報を取得する
	 * 
	 * このメソッドは device description から指定された key, index に対応する値を返す
	 * 
	 * @param key " " で囲まれた値がもつ key　たとえ modelName なら &lt;modelName&gt; &lt;modelName&gt;にある値を取得
	 * @param index 同一の key が複数ある場合 index でどの値を取得するかを指定
	 * @return 取得した値
	 */
	public String getValue(String key, int index) throws IOException {

		if ( key == null ) {
			Logger.error("DeviceBaseInfo.getValue", "key is null");
			throw new IllegalArgumentException("key is null");
		}
		if ( index < 0 ) {
			Logger.error("DeviceBaseInfo.getValue", "index is smaller than 0");
			throw new IllegalArgumentException("index is smaller than 0");
		}
		
		// Reachable only for an instance rebuilt from a Parcel that held a null description.
		if ( m_deviceDescription == null ) {
			
			Logger.error("DeviceBaseInfo.getValue", "device description is null");
			throw new RuntimeException("m_deviceDescription is null");
		}
		
		String ret = null;
		XmlPullParser parser = null;
        int eventType;
        try {
        	// A new factory and parser are built on every call; nothing is cached between calls.
        	XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        	// With namespace awareness off, getName returns the name with its prefix, so a
        	// prefixed key must be passed in full.
        	parserFactory.setNamespaceAware(false);
			parser = parserFactory.newPullParser();
	        parser.setInput(new StringReader(m_deviceDescription));
			eventType = parser.getEventType();
		} catch (XmlPullParserException e) {
			throw new RuntimeException("error occurred in creating XmlPullParser", e);
		}
        
        String tagName;
        // Holds -1 while outside a matching element; inside one it holds that element's depth.
        int nestIndex = -1;
        boolean found = false;
        // Counts matching elements already closed; when count exceeds index the loop ends and null
        // is returned.
        int count = 0;
        
        // stops once the value is found or the requested occurrence has passed
        while ( eventType != XmlPullParser.END_DOCUMENT && !found && index >= count ) {
        	// Example: for "<root><a>x</a><a>y</a></root>", key "a" and index 1, the first <a>
        	// sets nestIndex to 2, "x" is skipped since count is 0, </a> raises count to 1, the
        	// second <a> sets nestIndex to 2 again, and "y" is returned.
        	switch ( eventType ) {
        	case XmlPullParser.START_DOCUMENT :
        	case XmlPullParser.END_DOCUMENT :
        		break;
        		
        	case XmlPullParser.START_TAG :
        		// While inside a match, start tags are not checked, so a same-named element nested
        		// within it is not counted separately.
        		if ( nestIndex == -1 ) {
        			tagName = parser.getName();
        			if ( key.equals(tagName) ) {
        				nestIndex = parser.getDepth();
        			}
        		}
        		break;
        		
        	case XmlPullParser.END_TAG :
        		// The depth check makes only the end tag that closes the tracked element finish an
        		// occurrence.
        		if ( key.equals(parser.getName()) && parser.getDepth() == nestIndex ) {
        			nestIndex = -1;
        			count++;
        		}
        		break;
        		
        	case XmlPullParser.TEXT :
        		boolean itsTextBlank;
        		try {
					itsTextBlank = parser.isWhitespace();
				} catch (XmlPullParserException e) {
					throw new RuntimeException("error occurred in parser.isWhitespace()", e);
				}
    			// Only text directly inside the matched element, at its own depth, is taken;
    			// whitespace-only runs are skipped so the first text with real content wins.
    			if ( parser.getDepth() == nestIndex && index == count && itsTextBlank == false ) {
    				// The text is returned as the parser gives it, without trimming.
    				ret = parser.getText();
    				found = true;
    			}
    			break;
    			
        	default :
        		break;
        	}
        	
        	try {
				// An IOException from next() propagates as the method's declared exception; parser
				// errors are wrapped as RuntimeException.
				eventType = parser.next();
			} catch (XmlPullParserException e) {
				throw new RuntimeException("error occurred in parser.next()", e);
			}
        }
		
		return ret;
	}


	public List<String> getXDlnaCap() {
		return m_dlnaCapList;
	}


	/**
	 * Each setter from here on throws IllegalArgumentException on null and otherwise stores or
	 * appends the value.
	 */
	public void setFriendlyName(String friendlyName) {
		if ( friendlyName == null ) {
			throw new IllegalArgumentException();
		}
		m_friendlyName = friendlyName;
	}


	public void setIppltvRecMode(String ippltvRecMode) {
		if ( ippltvRecMode == null ) {
			throw new IllegalArgumentException();
		}
		// For example "A, B" becomes "A" and "B"; "A,,B" keeps an empty middle entry, and trailing
		// empty pieces are dropped by split.
		String[] itsRecMode = ippltvRecMode.split(",");
		for ( int i = 0; i < itsRecMode.length; i++ ) {
			// Removes every space in the piece, not only leading and trailing ones.
			itsRecMode[i] = itsRecMode[i].replace(" ", "");
			m_ippltvRecModeList.add(itsRecMode[i]);
		}
	}


	public void setManufacturer(String manufacturer) {
		if ( manufacturer == null ) {
			throw new IllegalArgumentException();
		}
		m_manufacturer = manufacturer;
	}


	public void setManufacturerUrl(String manufacturerUrl) {
		if ( manufacturerUrl == null ) {
			throw new IllegalArgumentException();
		}
		m_manufacturerUrl = manufacturerUrl;
	}


	public void setModelDescription(String modelDescription) {
		if ( modelDescription == null ) {
			throw new IllegalArgumentException();
		}
		m_modelDescription = modelDescription;
	}


	public void setModelName(String modelName) {
		if ( modelName == null ) {
			throw new IllegalArgumentException();
		}
		m_modelName = modelName;

	}


	public void setModelNumber(String modelNumber) {
		if ( modelNumber == null ) {
			throw new IllegalArgumentException();
		}
		m_modelNumber = modelNumber;
	}


	public void setModelUrl(String modelUrl) {
		if ( modelUrl == null ) {
			throw new IllegalArgumentException();
		}
		m_modelUrl = modelUrl;
	}


	public void setPresentationUrl(String presentationUrl) {
		if ( presentationUrl == null ) {
			throw new IllegalArgumentException();
		}
		m_presentationUrl = presentationUrl;
	}


	public void setSerialNumber(String serialNumber) {
		if ( serialNumber == null ) {
			throw new IllegalArgumentException();
		}
		m_serialNumber = serialNumber;
	}


	public void setUdn(String udn) {
		if ( udn == null ) {
			throw new IllegalArgumentException();
		}
		m_udn = udn;
	}


	public void setUpc(String upc) {
		if ( upc == null ) {
			throw new IllegalArgumentException();
		}
		m_Upc = upc;
	}


	public void setUrlBase(String urlBase) {
		if ( urlBase == null ) {
			throw new IllegalArgumentException();
		}
		m_UrlBase = urlBase;
	}


	public void setXDlnaCap(String xDlnaCap) {
		if ( xDlnaCap == null ) {
			throw new IllegalArgumentException();
		}
		String[] itsDlnaCap = xDlnaCap.split(",");
		for ( int i = 0; i < itsDlnaCap.length; i++ ) {
			itsDlnaCap[i] = itsDlnaCap[i].replace(" ", "");
			m_dlnaCapList.add(itsDlnaCap[i]);
		}
	}

	
	/**
	 * Rebuilds a DeviceBaseInfo through the protected Parcel constructor; subclasses provide their
	 * own CREATOR for their own type.
	 */
	public static final Parcelable.Creator<DeviceBaseInfo> CREATOR 
								= new Parcelable.Creator<DeviceBaseInfo>() {
		public DeviceBaseInfo createFromParcel(Parcel in) {
			return new DeviceBaseInfo(in);
		}

		public DeviceBaseInfo[] newArray(int size) {
			return new DeviceBaseInfo[size];
		}
    };


	/**
	 * Reads fields in exactly the order writeToParcel writes them; any change to one order must be
	 * mirrored in the other.
	 */
	protected DeviceBaseInfo(Parcel parcel) {
		m_udn = parcel.readString();
		m_friendlyName = parcel.readString();
		m_UrlBase = parcel.readString();
		m_manufacturer = parcel.readString();
		m_manufacturerUrl = parcel.readString();
		m_modelDescription = parcel.readString();
		m_modelName = parcel.readString();
		m_modelNumber = parcel.readString();
		m_modelUrl = parcel.readString();
		m_serialNumber = parcel.readString();
		m_Upc = parcel.readString();
		// Icons and services are rebuilt through their own CREATOR fields, so their parcel layouts
		// are nested in this one.
		m_iconDataList = parcel.createTypedArrayList(IconData.CREATOR);
		m_presentationUrl = parcel.readString();
		m_deviceDescription = parcel.readString();
		m_dlnaCapList = parcel.createStringArrayList();
		m_ippltvRecModeList = parcel.createStringArrayList();
		m_serviceInfoList = parcel.createTypedArrayList(ServiceBaseInfo.CREATOR);
	}

	@Override
	public int describeContents() {
		// Zero marks that the parcel holds no special objects such as file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here defines the parcel layout the Parcel constructor reads back.
		dest.writeString(m_udn);
		dest.writeString(m_friendlyName);
		dest.writeString(m_UrlBase);
		dest.writeString(m_manufacturer);
		dest.writeString(m_manufacturerUrl);
		dest.writeString(m_modelDescription);
		dest.writeString(m_modelName);
		dest.writeString(m_modelNumber);
		dest.writeString(m_modelUrl);
		dest.writeString(m_serialNumber);
		dest.writeString(m_Upc);
		dest.writeTypedList(m_iconDataList);
		dest.writeString(m_presentationUrl);
		dest.writeString(m_deviceDescription);
		dest.writeStringList(m_dlnaCapList);
		dest.writeStringList(m_ippltvRecModeList);
		dest.writeTypedList(m_serviceInfoList);
	}
}
