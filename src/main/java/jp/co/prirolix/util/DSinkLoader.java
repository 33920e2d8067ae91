/*
 * Loads dsink__alpha_4 (version "4" joined with "_") once. Before that, the core, socket, sec,
 * dcommon and common loaders are initialized in that order. logState forces the load and writes
 * the system flag to the debug log.
 */
package jp.co.prirolix.util;

public class DSinkLoader {

	private static String tag = "DSinkLoader";
	private static String version = "4";
	private static String suffix = "_"+version;
	private static String libBaseName = "dsink__alpha"+suffix;
	private static String libFileName = "lib"+libBaseName+".so";
	private static String systemLibPath = "/system/lib/"+libFileName;
	private static boolean systemFlag = false;
	
	static {
		
		CoreNativeLoader.load();
		SocketNativeLoader.ensureLoaded();
		SecLoader.logState();
		DCommonLoader.logState();
		CommonNativeLoader.load();
		
		System.loadLibrary(libBaseName);
	}
	
	public static void logState() {
		Logger.debug(tag, "system:"+systemFlag);
	}

}
