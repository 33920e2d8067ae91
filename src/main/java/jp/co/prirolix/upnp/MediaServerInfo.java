/*
 * Device information for a media server, sharing DeviceBaseInfo's fields and parcel layout; its
 * CREATOR rebuilds the subtype from a parcel.
 */
package jp.co.prirolix.upnp;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaServerInfo extends DeviceBaseInfo {

	public MediaServerInfo(String deviceDescription, String urlBase) {
		super(deviceDescription, urlBase);
	}

	@Override
	public int describeContents() {
		return super.describeContents();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	protected MediaServerInfo(Parcel parcel) {
		super(parcel);
	}

	public static final Parcelable.Creator<MediaServerInfo> CREATOR 
							= new Parcelable.Creator<MediaServerInfo>() {
		public MediaServerInfo createFromParcel(Parcel in) {
			return new MediaServerInfo(in);
		}

		public MediaServerInfo[] newArray(int size) {
			return new MediaServerInfo[size];
		}
	};
}
