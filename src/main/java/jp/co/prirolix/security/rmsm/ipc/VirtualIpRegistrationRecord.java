/*
 * Registers a remote server reached through a virtual IP address. It fixes the base record's
 * access type to 1024 and appends the address to the parcel.
 */
package jp.co.prirolix.security.rmsm.ipc;

import android.os.Parcel;

/**
 * 仮想IPアドレス経由(VIANA)でアクセスするリモートサーバの登録情報。
 */
public class VirtualIpRegistrationRecord extends RegistrationRecord {

	/** VIANA 経由のアクセス種別 */
	public static final int ACCESS_TYPE = 1024;

	private String virtualIpAddress;

	public VirtualIpRegistrationRecord(String udn, String virtualIpAddress) {
		super(udn, ACCESS_TYPE);
		this.virtualIpAddress = virtualIpAddress;
	}

	public String getVirtualIpAddress() {
		return virtualIpAddress;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// The address is appended after everything the base class writes, so it is always the last
		// value in the parcel.
		dest.writeString(virtualIpAddress);
	}
}
