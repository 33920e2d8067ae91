/*
 * Device information for a media renderer, with the same fields and parcel layout as
 * DeviceBaseInfo. Its own CREATOR makes unparcelling yield a MediaRendererInfo rather than the
 * base type.
 */
package jp.co.prirolix.upnp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * MediaRenderer の device description を解釈したデバイス情報を提供する
 * 
 */
public class MediaRendererInfo extends DeviceBaseInfo {

	/**
	 * device description から MediaRendererInfo のインスタンスを構築する
	 * 
	 * @param deviceDescription MediaRenderer の device description
	 */
	public MediaRendererInfo(String deviceDescription, String urlBase) {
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


	/**
	 * Delegates all reading to the base constructor, since this subclass adds no fields.
	 */
	protected MediaRendererInfo(Parcel parcel) {
		super(parcel);
	}


	public static final Parcelable.Creator<MediaRendererInfo> CREATOR 
								= new Parcelable.Creator<MediaRendererInfo>() {
		public MediaRendererInfo createFromParcel(Parcel in) {
			return new MediaRendererInfo(in);
		}

		public MediaRendererInfo[] newArray(int size) {
			return new MediaRendererInfo[size];
		}
	};
}
