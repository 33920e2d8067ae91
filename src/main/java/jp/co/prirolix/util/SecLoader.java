/*
 * Loads sec__alpha once, after the core and scrypto loaders have run. logState forces that load
 * and logs the system flag at debug level.
 */
package jp.co.prirolix.util;

public class SecLoader {

	private static String tag = "SecLoader";
	private static String libBaseName = "sec__alpha";
	private static String libFileName = "lib"+libBaseName+".so";
	private static String systemLibPath = "/system/lib/"+libFileName;
	private static boolean systemFlag = false;
	
	static {
		
		CoreNativeLoader.load();
		SCryptoLoader.load();
	
		System.loadLibrary(libBaseName);
	}
	
	public static void logState() {
		Logger.debug(tag, "system:"+systemFlag);
	}

}
