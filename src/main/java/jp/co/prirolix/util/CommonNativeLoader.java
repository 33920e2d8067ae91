/*
 * Loads adlnacommon once, after first initializing each loader listed in the static block, in that
 * order. load() is empty and only triggers that initialization.
 */
package jp.co.prirolix.util;

public class CommonNativeLoader {

	private static String libraryName = "adlnacommon";
	
	static {
		
		CoreNativeLoader.load();
		CharsetConvLoader.load();
		IconvLoader.load();
		SocketNativeLoader.ensureLoaded();
		CcmNativeLoader.logState();
		FsLoader.logState();
		System.loadLibrary(libraryName);
	}
	
	public static void load() {
		
	}
	
}
