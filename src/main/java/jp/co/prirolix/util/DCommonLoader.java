/*
 * Loads dcommon__alpha once, after the core and sec loaders have run. logState forces that load
 * and logs the system flag at debug level.
 */
package jp.co.prirolix.util;

public class DCommonLoader {

	private static String tag = "DCommonLoader";
	private static String libBaseName = "dcommon__alpha";
	private static String libFileName = "lib"+libBaseName+".so";
	private static String systemLibPath = "/system/lib/"+libFileName;
	private static boolean systemFlag = false;
	
	static {
		
		CoreNativeLoader.load();
		SecLoader.logState();
	
		System.loadLibrary(libBaseName);
	}
	
	public static void logState() {
		Logger.debug(tag, "system:"+systemFlag);
	}

}
