/*
 * Loads adlnamedia when the class is first initialised, after its prerequisite libraries.
 */
package jp.co.prirolix.util;

public class NativeLibrary {

	private static String libraryName = "adlnamedia";
	
	static {
		
		// The core and common libraries go in before the media format library.
		CoreNativeLoader.load();
		CommonNativeLoader.load();
		System.loadLibrary(libraryName);
	}
	
	/**
	 * Empty: calling it forces class initialisation, so the loads run once.
	 */
	public static void load() {
		
	}
	
}
