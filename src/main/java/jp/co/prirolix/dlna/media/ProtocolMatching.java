/*
 * Loads the native library and runs its native setup once, when the class is first initialised. It
 * then declares native calls that match media or device protocol info under an open option and
 * report into a ProtocolMatchingResult.
 */
package jp.co.prirolix.dlna.media;

import jp.co.prirolix.util.NativeLibrary;

/**
 * プロトコルマッチング機能.
 * 
 */
public class ProtocolMatching {
	static {
		NativeLibrary.load();
		native_init();
	}

	/**
	 * SetupHandler.
	 */
	private static final native void native_init();

	/**
	 * Returns nothing, so any outcome reaches Java only through the result argument.
	 */
	private static final native void native_totalMatchProtocolInfo(
			String mediaInfo, int openOption, String deviceProtocolInfo,
			String deviceId, ProtocolMatchingResult result);

	private static final native void native_totalMatchProtocolInfoForController(
			String deviceProtocolInfo, int openOption, String ownIPAddr,
			String deviceId, ProtocolMatchingResult result);

	private static final native void native_totalMatchProtocolInfoForPlayer(
			String mediaInfo, int openOption, int resourceUse,
			String deviceId, String netIF, String macAddr,
			ProtocolMatchingResult result);
}
