/*
 * Describes one device icon: MIME type, width, height, colour depth and image URI. The public
 * constructor takes every value as a string, as read from description text, parses the three
 * numbers and rejects null, non-numeric, zero or negative input with IllegalArgumentException.
 * Instances are Parcelable, writing the fields in a fixed order that the private Parcel
 * constructor reads back, with the URI sent as its string form.
 */
package jp.co.prirolix.upnp;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import jp.co.prirolix.util.Logger;

/**
 * デバイスアイコンの情報
 * 
 */
public class IconData implements Parcelable {

	private String m_mimeType;
	private int m_width;
	private int m_height;
	private int m_colorDepth;
	private Uri m_iconUrl;

	
	/**
	 * IconData のインスタンスを構築する
	 * 
	 * @param mimeType MIME type
	 * @param width 幅
	 * @param height 高さ
	 * @param colorDepth カラーデプス
	 * @param iconUrl アイコン画像の URL
	 */
	public IconData(String mimeType, String width, String height,
											String colorDepth, String iconUrl) {
		// All five arguments are checked before any parsing, so one null fails the whole
		// construction.
		if ( mimeType == null || width == null || height == null
									|| colorDepth == null || iconUrl == null ) {
			Logger.error( "IconData.IconData", "invalid arguments" );
			throw new IllegalArgumentException("at least one of arguments is null");
		}
		
		m_mimeType = mimeType;
		try {
			// Example: "32", "32", "24" parse to 32, 32 and 24; "32px" throws
			// NumberFormatException, which is rethrown as IllegalArgumentException with the cause
			// attached.
			m_width = Integer.parseInt(width);
			m_height = Integer.parseInt(height);
			m_colorDepth = Integer.parseInt(colorDepth);
		} catch ( NumberFormatException e ) {
			Logger.error( "IconData.IconData", "Exception occured on parseInt" );
			throw new IllegalArgumentException("integer value is not given", e);
		}
		
		// Zero is rejected along with negative values, so all three numbers are at least 1
		// afterwards.
		if ( m_height <= 0 || m_width <= 0 || m_colorDepth <= 0) {
			Logger.error( "IconData.IconData", "integer value is smaller than 0" );
			throw new IllegalArgumentException("integer value is smaller than 0");
		}
		
		// The URL is stored as parsed, without checking scheme or host.
		m_iconUrl = Uri.parse(iconUrl);
	}
	
	
	/**
	 * カラーデプスを返す
	 * 
	 * @return カラーのビット数
	 */
	public int getColorDepth() {
		return m_colorDepth;
	}


	/**
	 * 高さを返す
	 * 
	 * @return アイコンの高さ
	 */
	public int getHeight() {
		return m_height;
	}


	/**
	 * アイコンURLを返す
	 * @return アイコンの URL
	 */
	public Uri getIconUrl() {
		return m_iconUrl;
	}


	/**
	 * MIME typeを返す
	 * @return MIME type
	 */
	public String getMimeType() {
		return m_mimeType;
	}


	/**
	 * 幅を返す
	 * @return アイコンの幅
	 */
	public int getWidth() {
		return m_width;
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(m_mimeType);
		dest.writeInt(m_width);
		dest.writeInt(m_height);
		dest.writeInt(m_colorDepth);
		// m_iconUrl is non-null for instances from the public constructor, so toString is called
		// on it directly.
		dest.writeString(m_iconUrl.toString());
	}


	private IconData(Parcel parcel) {
		m_mimeType = parcel.readString();
		m_width = parcel.readInt();
		m_height = parcel.readInt();
		m_colorDepth = parcel.readInt();
		// If the parcel holds a null string and Uri.parse throws NullPointerException, m_iconUrl
		// is left null.
		try {
			m_iconUrl = Uri.parse(parcel.readString());
		} catch ( NullPointerException e ) {
			// don't care
		}
	}
	
	public static final Parcelable.Creator<IconData> CREATOR 
												= new Parcelable.Creator<IconData>() {
		public IconData createFromParcel(Parcel in) {
			return new IconData(in);
		}

		public IconData[] newArray(int size) {
			return new IconData[size];
		}
	};
}
