/*
 * Carries a remote server's udn and access type across Binder: writeToParcel emits the int type
 * and then the udn, and CREATOR reads them back in that order, using the type to decide which
 * class to build.
 */
package jp.co.prirolix.security.rmsm.ipc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * リモートサーバの登録情報。<br>
 * アクセス種別ごとの情報はサブクラスが持つ (1024: VirtualIpRegistrationRecord)。
 */
public class RegistrationRecord implements Parcelable {

	private String udn;
	private int accessType;

	public RegistrationRecord(String udn, int accessType) {
		this.udn = udn;
		this.accessType = accessType;
	}

	public String getUdn() {
		return udn;
	}

	public int getAccessType() {
		return accessType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The access type goes first, so CREATOR can rebuild the subclass it stands for.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(accessType);
		dest.writeString(udn);
	}

	public static final Parcelable.Creator<RegistrationRecord> CREATOR
							= new Parcelable.Creator<RegistrationRecord>() {
		public RegistrationRecord createFromParcel(Parcel in) {
			int accessType = in.readInt();
			String udn = in.readString();
			// A matching type makes CREATOR read one more string after the udn for the subclass;
			// any other value yields a plain RegistrationRecord.
			if (accessType == VirtualIpRegistrationRecord.ACCESS_TYPE) {
				return new VirtualIpRegistrationRecord(udn, in.readString());
			}
			return new RegistrationRecord(udn, accessType);
		}

		public RegistrationRecord[] newArray(int size) {
			return new RegistrationRecord[size];
		}
	};
}
