/*
 * Holds video-item metadata (genres, rating, date, channel, schedule times, icon and ARIB fields)
 * next to the DIDL-Lite document m_didl kept by the parent class. Objects are built from defaults,
 * from a Parcel, or from m_didl; the Parcel and DIDL routes both call
 * parseDidlLiteInContentVideoItem to fill the string, date and icon fields from m_didl. Each
 * setter writes to m_didl first when it exists and then updates the cached field, so the two stay
 * in step, and the generic setValue sends a tag name through confirmVideoItemMethod before falling
 * back to the parent. Only the genres, the channel number and the four ARIB flags are written to
 * the Parcel; the other fields are read again from m_didl as the parent's Parcel constructor
 * leaves it.
 */
package jp.co.prirolix.dlna;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.prirolix.util.Logger;

public class ContentVideoItem extends ContentItem {

	private static final String TAG = "ContentVideoItem";

	/**
	 * Kept in the same order as the upnp:genre entries, so an index passed to getGenre or
	 * confirmVideoItemMethod points at the same genre in both.
	 */
	private List<String> m_genreList;
	private String m_rating;
	private Calendar m_date;
	/**
	 * -1 means no channel number; setChannelNr accepts only values of 0 or more, so -1 never
	 * clashes with a real channel.
	 */
	private int m_channel;
	private String m_channelName;
	private Calendar m_shceduledStartTime;
	private Calendar m_shceduledEndTime;
	private Uri m_iconUri;
	private String m_iconAribResolution;
	private String m_aribObjectType;
	private String m_aribLongDescription;
	/**
	 * The four ARIB flags are written to m_didl as "1" or "0" and read back through
	 * interpretBooleanValue.
	 */
	private boolean m_aribDataProgramInfo;
	private boolean m_aribDataProgramInfoSync;
	private boolean m_aribCaptionInfo;
	private boolean m_aribMultiESInfo;

	/**
	 * デフォルトコンストラクタです。
	 */
	public ContentVideoItem() {
		super();
		Logger.log(TAG, "ContentVideoItem() : start");
		m_genreList = new ArrayList<String>();
		m_rating = null;
		m_date = null;
		// -1 is the same "no channel" value used when upnp:channelNr is missing or not a number.
		m_channel = -1;
		m_channelName = null;
		m_shceduledStartTime = null;
		m_shceduledEndTime = null;
		m_iconUri = null;
		m_iconAribResolution = null;
		m_aribObjectType = null;
		m_aribLongDescription = null;
		m_aribDataProgramInfo = false;
		m_aribDataProgramInfoSync = false;
		m_aribCaptionInfo = false;
		m_aribMultiESInfo = false;
		Logger.log(TAG, "ContentVideoItem() : end");
	}

	/**
	 * Binderを通じてIPC用のParcelからContentVideoItemを生成する際に利用する。
	 * 直接利用しないでください。Parcelからの生成には{@link #CREATOR}を利用してください。
	 * @param in Parcelオブジェクト
	 */
	protected ContentVideoItem(Parcel in) {
		// super(in) must run first because the parent's data comes before these fields in the
		// Parcel. The reads below must keep the order of writeToParcel: genre list, channel, then
		// the four flags.
		super(in);

		Logger.log(TAG, "ContentVideoItem(Parcel) : start");

		m_genreList = in.createStringArrayList();
		m_channel= in.readInt();

		m_aribDataProgramInfo = readBooleanValueFromParcel(in);
		m_aribDataProgramInfoSync = readBooleanValueFromParcel(in);
		m_aribCaptionInfo = readBooleanValueFromParcel(in);
		m_aribMultiESInfo = readBooleanValueFromParcel(in);

		// Any exception that escapes the parse is swallowed so unparcelling still succeeds; a
		// field the parse has not reached yet stays null.
		try {
			parseDidlLiteInContentVideoItem();
		} catch (Exception e) {
			/* do nothing */
		}

		Logger.log(TAG, "ContentVideoItem(Parcel) : end");
	}

	/**
	 * DLNAで利用されるDIDL-Lite形式のxmlデータを読み込み、動画コンテント情報を作成します。
	 * コンストラクタのメソッド引数の説明はDIDLLiteの対応するメソッドを参考にしてください。
	 * @param id コンテントのID
	 * @param parentId 親コンテナのID
	 */
	public ContentVideoItem(String id, String parentId) {
		super(id, parentId);
		String temp;

		Logger.log(TAG, "ContentVideoItem(String, String) : start");

		try {
			// If reading the genres fails, the list is set to empty rather than letting the error
			// stop construction.
			m_genreList = setStringList("upnp:genre");
		} catch (RuntimeException e) {
			m_genreList = new ArrayList<String>();
		}

		temp = null;
		try {
			temp = m_didl.getValue("upnp:channelNr", 0);
		} catch (RuntimeException e) {
			/* do nothing */
		}
		// A missing or non-numeric channel gives -1; for example "12" becomes 12 and "abc" becomes
		// -1.
		if (temp == null) {
			m_channel = -1;
		} else {
			try {
				m_channel = Integer.parseInt(temp);
			} catch (NumberFormatException e) {
				m_channel = -1;
			}
		}

		temp = null;
		try {
			temp = m_didl.getValue("arib:dataProgramInfo", 0);
		} catch (RuntimeException e) {
			/* do nothing */
		}
		// A missing element gives false; when the element is present, interpretBooleanValue
		// decides the value. The three flags below follow the same pattern.
		if (temp == null) {
			m_aribDataProgramInfo = false;
		} else {
			m_aribDataProgramInfo = interpretBooleanValue(temp);
		}

		temp = null;
		try {
			temp = m_didl.getValue("arib:dataProgramInfo@sync", 0);
		} catch (RuntimeException e) {
			/* do nothing */
		}
		if (temp == null) {
			m_aribDataProgramInfoSync = false;
		} else {
			m_aribDataProgramInfoSync = interpretBooleanValue(temp);
		}

		temp = null;
		try {
			temp = m_didl.getValue("arib:captionInfo", 0);
		} catch (RuntimeException e) {
			/* do nothing */
		}
		if (temp == null) {
			m_aribCaptionInfo = false;
		} else {
			m_aribCaptionInfo = interpretBooleanValue(temp);
		}

		temp = null;
		try {
			temp = m_didl.getValue("arib:multiESInfo", 0);
		} catch (RuntimeException e) {
			/* do nothing */
		}
		if (temp == null) {
			m_aribMultiESInfo = false;
		} else {
			m_aribMultiESInfo = interpretBooleanValue(temp);
		}

		// Unlike the Parcel constructor, this call is not wrapped in a try, but each read inside
		// it catches its own RuntimeException.
		parseDidlLiteInContentVideoItem();

		Logger.log(TAG, "ContentVideoItem(String, String) : end");
	}

	/**
	 * 当コンストラクタをアプリケーションから呼び出さないでください。
	 * @param createContentId コンテントIDを内部で決定して設定するかどうか。
	 */
	/*package*/ ContentVideoItem(boolean createContentId) {
		// Sets the same defaults as the public no-argument constructor and passes createContentId
		// on to the parent.
		super(createContentId);
		Logger.log(TAG, "ContentVideoItem() : start");
		m_genreList = new ArrayList<String>();
		m_rating = null;
		m_date = null;
		m_channel = -1;
		m_channelName = null;
		m_shceduledStartTime = null;
		m_shceduledEndTime = null;
		m_iconUri = null;
		m_iconAribResolution = null;
		m_aribObjectType = null;
		m_aribLongDescription = null;
		m_aribDataProgramInfo = false;
		m_aribDataProgramInfoSync = false;
		m_aribCaptionInfo = false;
		m_aribMultiESInfo = false;
		Logger.log(TAG, "ContentVideoItem() : end");
	}

	/**
	 * Returns true once name matches a video-specific tag and the value has been applied, and
	 * false for any other name so that setValue can hand it to the parent. methodsOrder is the
	 * element index. Every tag except upnp:genre is single-valued and rejects any index other than
	 * 0.
	 */
	private boolean confirmVideoItemMethod(String name, String attribute, int methodsOrder) {
		if (name == null || "".equals(name)) {
			throw new IllegalArgumentException("argument is invalid");
		}

		if (name.startsWith("upnp:")) {
			if (name.equals("upnp:genre")) {
				// When getGenre returns null for this index, the genre is appended at the end
				// rather than placed at that index. For example, with 2 genres and index 5, it
				// becomes the third genre. Otherwise the entry at the index is replaced in both
				// m_didl and the list.
				if (getGenre(methodsOrder) == null) {
					addGenre(attribute);
				} else {
					setValue(m_didl, "upnp:genre", attribute, methodsOrder, DIDLLite.NameSpace_t.NS_UPNP);
					m_genreList.remove(methodsOrder);
					m_genreList.add(methodsOrder, attribute);
				}
			} else if (name.equals("upnp:rating")) {
				if (methodsOrder != 0) {
					throw new IllegalArgumentException("invalid index");
				}
				setRating(attribute);
			} else if (name.equals("upnp:channelNr")) {
				if (methodsOrder != 0) {
					throw new IllegalArgumentException("invalid index");
				}
				// Integer.valueOf throws NumberFormatException for text that is not a number, and
				// setChannelNr then rejects negative values.
				setChannelNr(Integer.valueOf(attribute));
			} else if (name.equals("upnp:channelName")) {
				if (methodsOrder != 0) {
					throw new IllegalArgumentException("invalid index");
				}
				setChannelName(attribute);
			} else if (name.equals("upnp:scheduledStartTime")) {
				if (methodsOrder != 0) {
					throw new IllegalArgumentException("invalid index");
				}
				setScheduledStartTime(attribute);
			} else if (name.equals("upnp:scheduledEndTime")) {
				if (methodsOrder != 0) {
					throw new IllegalArgumentException("invalid index");
				}
				setScheduledEndTime(attribute);
			} else if (name.equals("upnp:icon")) {
				if (methodsOrder != 0) {
					throw new IllegalArgumentException("invalid index");
				}
				setIcon(Uri.parse(attribute));
			} else if (name.equals("upnp:icon@arib:resolution")) {
				if (methodsOrder != 0) {
					throw new IllegalArgumentException("invalid index");
				}
				setIconAribResolution(attribute);
			} else {
				return false;
			}
		} else if (name.startsWith("dc:")) {
			if (name.equals("dc:date")) {
				if (methodsOrder != 0) {
					throw new IllegalArgumentException("invalid index");
				}
				setDate(attribute);
			} else {
				return false;
			}
		} else if (name.startsWith("arib:")) {
			if (name.equals("arib:objectType")) {
				if (methodsOrder != 0) {
					throw new IllegalArgumentException("invalid index");
				}
				setAribObjectType(attribute);
			} else if (name.equals("arib:longDescription")) {
				if (methodsOrder != 0) {
					throw new IllegalArgumentException("invalid index");
				}
				setAribLongDescription(attribute);
			} else if (name.equals("arib:dataProgramInfo")) {
				if (methodsOrder != 0) {
					throw new IllegalArgumentException("invalid index");
				}
				// The attribute text is turned into a flag by interpretBooleanValue, and the
				// setter writes it back to m_didl as "1" or "0".
				setAribDataProgramInfo(interpretBooleanValue(attribute));
			} else if (name.equals("arib:dataProgramInfo@sync")) {
				if (methodsOrder != 0) {
					throw new IllegalArgumentException("invalid index");
				}
				setAribDataProgramInfoSync(interpretBooleanValue(attribute));
			} else if (name.equals("arib:captionInfo")) {
				if (methodsOrder != 0) {
					throw new IllegalArgumentException("invalid index");
				}
				setAribCaptionInfo(interpretBooleanValue(attribute));
			} else if (name.equals("arib:multiESInfo")) {
				if (methodsOrder != 0) {
					throw new IllegalArgumentException("invalid index");
				}
				setAribMultiEsInfo(interpretBooleanValue(attribute));
			} else {
				return false;
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Each field is read separately. A RuntimeException on one of them, such as a missing element
	 * or a date that cannot be parsed, sets only that field to null and leaves the others alone.
	 */
	private void parseDidlLiteInContentVideoItem() {

		try {
			m_rating = m_didl.getValue("upnp:rating", 0);
		} catch (RuntimeException e) {
			m_rating = null;
		}

		try {
			// Date text is turned into a Calendar through DcDate; the two schedule times below are
			// handled the same way.
			m_date = new DcDate(m_didl.getValue("dc:date", 0)).getDate();
		} catch (RuntimeException e) {
			m_date = null;
		}

		try {
			m_channelName = m_didl.getValue("upnp:channelName", 0);
		} catch (RuntimeException e) {
			m_channelName = null;
		}

		try {
			m_shceduledStartTime = new DcDate(m_didl.getValue("upnp:scheduledStartTime", 0)).getDate();
		} catch (RuntimeException e) {
			m_shceduledStartTime = null;
		}

		try {
			m_shceduledEndTime = new DcDate(m_didl.getValue("upnp:scheduledEndTime", 0)).getDate();
		} catch (RuntimeException e) {
			m_shceduledEndTime = null;
		}

		String temp = null;
		try {
			temp = m_didl.getValue("upnp:icon", 0);
		} catch (RuntimeException e) {
			/* do nothing */
		}
		// A Uri is built only when the icon element exists, so a missing icon leaves m_iconUri
		// null instead of holding an empty Uri.
		if (temp == null) {
			m_iconUri = null;
		} else {
			m_iconUri = Uri.parse(temp);
		}

		try {
			m_iconAribResolution = m_didl.getValue("upnp:icon@arib:resolution", 0);
		} catch (RuntimeException e) {
			m_iconAribResolution = null;
		}

		try {
			m_aribObjectType = m_didl.getValue("arib:objectType", 0);
		} catch (RuntimeException e) {
			m_aribObjectType = null;
		}

		try {
			m_aribLongDescription = m_didl.getValue("arib:longDescription", 0);
		} catch (RuntimeException e) {
			m_aribLongDescription = null;
		}
	}

	/**
	 * Null is rejected first. The value goes to m_didl with index -1, where the single-valued
	 * setters pass 0. The list is updated last, so if setValue throws, the list is left unchanged.
	 */
	public void addGenre(String genre) {
		if (genre == null) {
			throw new IllegalArgumentException();
		}
		if (m_didl != null) {
			setValue(m_didl, "upnp:genre", genre, -1, DIDLLite.NameSpace_t.NS_UPNP);
		}

		m_genreList.add(genre);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Returns the field itself, not a copy, so changes made by the caller reach m_genreList but
	 * bypass m_didl.
	 */
	public List<String> getAllGenre() {
		return m_genreList;
	}

	public String getGenre(int order) {
		return getNthString(m_genreList, order);
	}

	public String getRating() {
		return m_rating;
	}

	public Calendar getDate() {
		return m_date;
	}

	/**
	 * Returns null when no date is set; if DcDate cannot format the date, an exception is thrown
	 * instead of returning null.
	 */
	public String getDateStr() {
		if (m_date == null) {
			return null;
		}
		String date = new DcDate(m_date).getDateStr();
		if (date == null) {
			throw new IllegalArgumentException("invalid String");
		}
		return date;
	}

	public int getChannelNr() {
		return m_channel;
	}

	public String getChannelName() {
		return m_channelName;
	}

	public Calendar getScheduledStartTime() {
		return m_shceduledStartTime;
	}

	/**
	 * Uses the same null-or-throw rule as getDateStr; getScheduledEndTimeStr below does the same.
	 */
	public String getScheduledStartTimeStr() {
		if (m_shceduledStartTime == null) {
			return null;
		}
		String time = new DcDate(m_shceduledStartTime).getDateStr();
		if (time == null) {
			throw new IllegalArgumentException("invalid String");
		}
		return time;
	}

	public Calendar getScheduledEndTime() {
		return m_shceduledEndTime;
	}

	public String getScheduledEndTimeStr() {
		if (m_shceduledEndTime == null) {
			return null;
		}
		String time = new DcDate(m_shceduledEndTime).getDateStr();
		if (time == null) {
			throw new IllegalArgumentException("invalid String");
		}
		return time;
	}

	public Uri getIcon() {
		return m_iconUri;
	}

	public String getIconAribResolution() {
		return m_iconAribResolution;
	}

	public String getAribObjectType() {
		return m_aribObjectType;
	}

	public String getAribLongDescription() {
		return m_aribLongDescription;
	}

	public boolean getAribDataProgramInfo() {
		return m_aribDataProgramInfo;
	}

	public boolean getAribDataProgramInfoSync() {
		return m_aribDataProgramInfoSync;
	}

	public boolean getAribCaptionInfo() {
		return m_aribCaptionInfo;
	}

	public boolean getAribMultiESInfo() {
		return m_aribMultiESInfo;
	}

	@Override
	public int getUpnpClassTypes() {
		Logger.log(TAG, "getUpnpClassTypes()");
		return 4;
	}

	/**
	 * 視聴制限などレーティングを設定します。
	 * @param rating レーティング
	 */
	public void setRating(String rating) {
		if (m_didl != null) {
			setValue(m_didl, "upnp:rating", rating, 0, DIDLLite.NameSpace_t.NS_UPNP);
		}

		m_rating = rating;
	}

	/**
	 * コンテントの日付(dc:date)を設定します。
	 * @param date コンテントの日付
	 */
	public void setDate(Calendar date) {
		// The date is formatted and checked before m_didl is touched, so an invalid date changes
		// nothing.
		if (date == null) {
			throw new IllegalArgumentException("date is null");
		}
		String dateStr = new DcDate(date).getDateStr();
		if (dateStr == null) {
			throw new IllegalArgumentException("date is invalid");
		}
		if (m_didl != null) {
			setValue(m_didl, "dc:date", dateStr, 0, DIDLLite.NameSpace_t.NS_DC);
		}

		m_date = date;
	}

	/**
	 * The string is parsed to a Calendar only to check it. m_didl stores the caller's own string,
	 * not a reformatted one, and the two setScheduled*Time(String) overloads follow the same
	 * pattern.
	 */
	public void setDate(String rfc3339Date) {
		if (rfc3339Date == null) {
			throw new IllegalArgumentException("date is null");
		}
		Calendar cal = new DcDate(rfc3339Date).getDate();
		if (cal == null) {
			throw new IllegalArgumentException("date is invalid");
		}
		if (m_didl != null) {
			setValue(m_didl, "dc:date", rfc3339Date, 0, DIDLLite.NameSpace_t.NS_DC);
		}

		m_date = cal;
	}

	public void setChannelNr(int nr) {
		// Negative numbers are rejected, which keeps -1 free to mean "no channel".
		if (nr < 0) {
			throw new IllegalArgumentException();
		}
		if (m_didl != null) {
			setValue(m_didl, "upnp:channelNr", String.valueOf(nr), 0, DIDLLite.NameSpace_t.NS_UPNP);
		}

		m_channel = nr;
	}

	public void setChannelName(String channelName) {
		if (m_didl != null) {
			setValue(m_didl, "upnp:channelName", channelName, 0, DIDLLite.NameSpace_t.NS_UPNP);
		}

		m_channelName = channelName;
	}

	public void setScheduledStartTime(Calendar startTime) {
		if (startTime == null) {
			throw new IllegalArgumentException("argument is null");
		}
		String dateStr = new DcDate(startTime).getDateStr();
		if (dateStr == null) {
			throw new IllegalArgumentException("scheduledStartTime is invalid");
		}
		if (m_didl != null) {
			setValue(m_didl, "upnp:scheduledStartTime", dateStr, 0, DIDLLite.NameSpace_t.NS_UPNP);
		}

		m_shceduledStartTime = startTime;
	}

	public void setScheduledStartTime(String rfc3339StartTime) {
		if (rfc3339StartTime == null) {
			throw new IllegalArgumentException("argument is null");
		}
		Calendar cal = new DcDate(rfc3339StartTime).getDate();
		if (cal == null) {
			throw new IllegalArgumentException("cal is invalid");
		}
		if (m_didl != null) {
			setValue(m_didl, "upnp:scheduledStartTime", rfc3339StartTime, 0, DIDLLite.NameSpace_t.NS_UPNP);
		}

		m_shceduledStartTime = cal;
	}

	public void setScheduledEndTime(Calendar endTime) {
		if (endTime == null) {
			throw new IllegalArgumentException("argument is null");
		}
		String dateStr = new DcDate(endTime).getDateStr();
		if (dateStr == null) {
			throw new IllegalArgumentException("scheduledEndTime is invalid");
		}
		if (m_didl != null) {
			setValue(m_didl, "upnp:scheduledEndTime", dateStr, 0, DIDLLite.NameSpace_t.NS_UPNP);
		}

		m_shceduledEndTime = endTime;
	}

	public void setScheduledEndTime(String rfc3339EndTime) {
		if (rfc3339EndTime == null) {
			throw new IllegalArgumentException("argument is null");
		}
		Calendar cal = new DcDate(rfc3339EndTime).getDate();
		if (cal == null) {
			throw new IllegalArgumentException("cal is invalid");
		}
		if (m_didl != null) {
			setValue(m_didl, "upnp:scheduledEndTime", rfc3339EndTime, 0, DIDLLite.NameSpace_t.NS_UPNP);
		}

		m_shceduledEndTime = cal;
	}

	public void setIcon(Uri iconUri) {
		if (iconUri == null) {
			throw new IllegalArgumentException("argument is null");
		}
		if (m_didl != null) {
			setValue(m_didl, "upnp:icon", iconUri.toString(), 0, DIDLLite.NameSpace_t.NS_UPNP);
		}

		m_iconUri = iconUri;
	}

	public void setIconAribResolution(String width_hight) {
		// An icon must be set first. This check runs even when m_didl is null.
		if (m_iconUri == null) {
			throw new IllegalStateException("element is not exist");
		}

		if (m_didl != null) {
			setValue(m_didl, "upnp:icon@arib:resolution", width_hight, 0, DIDLLite.NameSpace_t.NS_ARIB);
		}

		m_iconAribResolution = width_hight;
	}

	public void setAribObjectType(String type) {
		if (m_didl != null) {
			setValue(m_didl, "arib:objectType", type, 0, DIDLLite.NameSpace_t.NS_ARIB);
		}

		m_aribObjectType = type;
	}

	public void setAribLongDescription(String description) {
		if (m_didl != null) {
			setValue(m_didl, "arib:longDescription", description, 0, DIDLLite.NameSpace_t.NS_ARIB);
		}

		m_aribLongDescription = description;
	}

	public void setAribDataProgramInfo(boolean flag) {
		// true is written as "1" and false as "0"; the other ARIB flag setters use the same
		// encoding.
		int value = (flag ? 1 : 0);

		if (m_didl != null) {
			setValue(m_didl, "arib:dataProgramInfo", String.valueOf(value), 0, DIDLLite.NameSpace_t.NS_ARIB);
		}

		m_aribDataProgramInfo = flag;
	}

	// sync属性は arib:dataProgramInfo 要素が存在する場合のみ設定できる
	public void setAribDataProgramInfoSync(boolean flag) {
		int value = (flag ? 1 : 0);

		// The presence check only runs when m_didl exists; without m_didl the flag is stored with
		// no check. An element that is missing, empty, or whose read throws counts as absent and
		// causes an IllegalStateException.
		if (m_didl != null) {
			String attribute = null;
			try {
				attribute = getValue("arib:dataProgramInfo", 0);
			} catch (RuntimeException e) {
				/* do nothing */
			}
			if (attribute == null || "".equals(attribute)) {
				throw new IllegalStateException("element is not exist");
			}
			setValue(m_didl, "arib:dataProgramInfo@sync", String.valueOf(value), 0, DIDLLite.NameSpace_t.NS_XMLNS);
		}

		m_aribDataProgramInfoSync = flag;
	}

	public void setAribCaptionInfo(boolean flag) {
		int value = (flag ? 1 : 0);

		if (m_didl != null) {
			setValue(m_didl, "arib:captionInfo", String.valueOf(value), 0, DIDLLite.NameSpace_t.NS_ARIB);
		}

		m_aribCaptionInfo = flag;
	}

	public void setAribMultiEsInfo(boolean flag) {
		int value = (flag ? 1 : 0);

		if (m_didl != null) {
			setValue(m_didl, "arib:multiESInfo", String.valueOf(value), 0, DIDLLite.NameSpace_t.NS_ARIB);
		}

		m_aribMultiESInfo = flag;
	}

	@Override
	public void setValue(String type, String data, int num) {
		// This null check applies to both routes: the video-specific handling and the parent
		// fallback.
		if (data == null) {
			throw new IllegalArgumentException("value is null");
		}

		// 先にVideoの修飾子に該当するかチェック
		if (confirmVideoItemMethod(type, data, num)) {
			return;
		}

		// 該当しなければ親クラスで処理する
		super.setValue(type, data, num);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The parent writes its data first, and the fields below follow in the exact order the
		// Parcel constructor reads them.
		super.writeToParcel(out, flags);

		out.writeStringList(m_genreList);
		out.writeInt(m_channel);

		writeBooleanValueToParcel(out, m_aribDataProgramInfo);
		writeBooleanValueToParcel(out, m_aribDataProgramInfoSync);
		writeBooleanValueToParcel(out, m_aribCaptionInfo);
		writeBooleanValueToParcel(out, m_aribMultiESInfo);
	}

	/**
	 * ParcelからContentObjectFactory経由でContentVideoItemを生成するCreator。
	 */
	public static final Parcelable.Creator<ContentVideoItem> CREATOR = new Parcelable.Creator<ContentVideoItem>() {

		@Override
		public ContentVideoItem createFromParcel(Parcel in) {
			// The factory reads the type code and picks the class. The cast throws
			// ClassCastException when the Parcel holds a different subclass, and the result is
			// null when the code is not supported.
			return (ContentVideoItem)ContentObjectFactory.createFromParcel(in);
		}

		@Override
		public ContentVideoItem[] newArray(int size) {
			return new ContentVideoItem[size];
		}
	};
}
