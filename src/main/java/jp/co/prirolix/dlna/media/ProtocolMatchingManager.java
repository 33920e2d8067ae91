/*
 * Wraps a native protocol matching instance. The static block loads the library and runs native
 * setup once, and each constructor call runs native_new. Native methods then take media protocol
 * info and vendor PN lists, and match a device's protocol info into a ProtocolMatchingResult for
 * plain, download or play use.
 */
package jp.co.prirolix.dlna.media;

import java.util.List;

import jp.co.prirolix.dlna.ProtocolInfo;
import jp.co.prirolix.util.NativeLibrary;

/**
 * プロトコルマッチング機能.
 * 
 */
public class ProtocolMatchingManager {
	/**
	 * Field initialisers run before the constructor body, so this is 0 when native_new runs.
	 */
	private volatile long m_native_pmMgr = 0;

	static {
		NativeLibrary.load();
		native_init();
	}

	/**
	 * SetupHandler.
	 */
	private static final native void native_init();

	public ProtocolMatchingManager() {
		native_new();
	}

	private final native void native_new();

	/**
	 * インスタンス解放.
	 */
	private final native void native_release();

	private final native void native_setProtocolInfoList(
			List<ProtocolInfo> mediaInfo);

	private final native void native_setVendorPnList(List<String> vendorPnList);

	private final native void native_match(String deviceProtocolInfo,
			ProtocolMatchingResult result);

	private final native void native_matchForDownload(
			String deviceProtocolInfo, int resourceUse,
			ProtocolMatchingResult result);

    private final native void native_matchForPlay(
            String deviceProtocolInfo, int resourceUse,
            ProtocolMatchingResult result);

}
