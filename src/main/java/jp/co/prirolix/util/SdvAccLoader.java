/*
 * Loads adlnasdvaccessor_3 (the base name joined with "_" and version "3") once, after the core
 * loader has run. logState forces that load and logs the system flag.
 */
package jp.co.prirolix.util;

public class SdvAccLoader {

	private static String tag = "SdvAccLoader";
	private static String version = "3";
	private static String suffix = "_"+version;
	private static String libBaseName = "adlnasdvaccessor"+suffix;
	private static String libFileName = "lib"+libBaseName+".so";
	private static String systemLibPath = "/system/lib/"+libFileName;
	private static boolean systemFlag = false;
	
	static {
		
		CoreNativeLoader.load();
	
		System.loadLibrary(libBaseName);
	}
	
	public static void logState() {
		Logger.debug(tag, "system:"+systemFlag);
	}

}
