/*
 * Loads fs__alpha_2 once, after the core and sec loaders have run. logState forces that load and
 * logs the system flag at debug level.
 */
package jp.co.prirolix.util;

public class FsLoader {

	private static String tag = "FsLoader";
	private static String version = "2";
	private static String suffix = "_"+version;
	private static String libBaseName = "fs__alpha"+suffix;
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
