/*
 * Loads the ccm native library once, on first use of the class, after its dependency loaders have
 * run. Version "2" makes the base name ccm__alpha_2, which System.loadLibrary resolves to
 * libccm__alpha_2.so. logState forces that load and then logs the flag.
 */
package jp.co.prirolix.util;

public class CcmNativeLoader {

	private static String tag = "CcmLoader";
	private static String version = "2";
	private static String suffix = "_"+version;
	private static String libBaseName = "ccm__alpha"+suffix;
	private static String libFileName = "lib"+libBaseName+".so";
	private static String systemLibPath = "/system/lib/"+libFileName;
	private static boolean systemFlag = false;
	
	static {
		
		CoreNativeLoader.load();
		SqliteNativeLoader.ensureLoaded();
		FsLoader.logState();
	
		System.loadLibrary(libBaseName);
	}
	
	public static void logState() {
		Logger.debug(tag, "system:"+systemFlag);
	}

}
