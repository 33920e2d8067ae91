/*
 * Carries one remote-access forward setting (host, remote ports, socket type and local ports)
 * across Android process boundaries as a Parcelable. writeToParcel writes the host string and then
 * five ints in a fixed order. The Parcel constructor, reached through CREATOR, reads them back in
 * that same order, so the two lists must always change together.
 */
package jp.co.prirolix.security.rmsm.ipc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * リモートアクセスのフォワード情報。<br>
 * 未指定の値は host が null、ポートとソケット種別が -1。
 */
public class ServerSettings implements Parcelable {

	private String host;
	private int port;
	private int akePort;
	private int socketType;
	private int localHttpPort;
	private int localAkePort;

	public ServerSettings(String host, int port, int akePort, int socketType,
			int localHttpPort, int localAkePort) {
		this.host = host;
		this.port = port;
		this.akePort = akePort;
		this.socketType = socketType;
		this.localHttpPort = localHttpPort;
		this.localAkePort = localAkePort;
	}

	protected ServerSettings(Parcel in) {
		// Java evaluates arguments left to right, so these reads take the string and the five ints
		// in exactly the order writeToParcel wrote them.
		this(in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public int getAkePort() {
		return akePort;
	}

	public int getSocketType() {
		return socketType;
	}

	public int getLocalHttpPort() {
		return localHttpPort;
	}

	public int getLocalAkePort() {
		return localAkePort;
	}

	@Override
	public int describeContents() {
		// No field is a file descriptor, so no content flag is reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the reads in the Parcel constructor. Adding, dropping or
		// reordering a field on one side only shifts every later value, for example port into
		// akePort.
		dest.writeString(host);
		dest.writeInt(port);
		dest.writeInt(akePort);
		dest.writeInt(socketType);
		dest.writeInt(localHttpPort);
		dest.writeInt(localAkePort);
	}

	/**
	 * Android's Parcel code finds this field by the name CREATOR to rebuild instances, so it must
	 * stay public, static and named exactly this.
	 */
	public static final Parcelable.Creator<ServerSettings> CREATOR
							= new Parcelable.Creator<ServerSettings>() {
		public ServerSettings createFromParcel(Parcel in) {
			return new ServerSettings(in);
		}

		public ServerSettings[] newArray(int size) {
			return new ServerSettings[size];
		}
	};
}
