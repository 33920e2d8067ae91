/*
 * Moves a session's device udn, status and reason between processes as a Parcelable. writeToParcel
 * writes the udn string and then two ints, and the Parcel constructor used by CREATOR reads them
 * back in that same order.
 */
package jp.co.prirolix.security.rmsm.ipc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Dtcp-Ipセッションの状態。<br>
 * status と reason は SESSION_NOTIFY ブロードキャストの同名の値と同じ。
 */
public class ServerStatus implements Parcelable {

	private String udn;
	private int status;
	private int reason;

	public ServerStatus(String udn, int status, int reason) {
		this.udn = udn;
		this.status = status;
		this.reason = reason;
	}

	protected ServerStatus(Parcel in) {
		// Arguments are read left to right: the udn string first, then status, then reason,
		// matching writeToParcel.
		this(in.readString(), in.readInt(), in.readInt());
	}

	public String getUdn() {
		return udn;
	}

	public int getStatus() {
		return status;
	}

	public int getReason() {
		return reason;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Keep in step with the Parcel constructor, since a changed order would silently swap
		// status and reason.
		dest.writeString(udn);
		dest.writeInt(status);
		dest.writeInt(reason);
	}

	public static final Parcelable.Creator<ServerStatus> CREATOR
							= new Parcelable.Creator<ServerStatus>() {
		public ServerStatus createFromParcel(Parcel in) {
			return new ServerStatus(in);
		}

		public ServerStatus[] newArray(int size) {
			return new ServerStatus[size];
		}
	};
}
