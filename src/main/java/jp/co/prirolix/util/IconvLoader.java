/*
 * Loads adlnaiconv once. The empty load() lets callers force this class to initialize.
 */
package jp.co.prirolix.util;

public class IconvLoader {

	private static String libraryName = "adlnaiconv";
	
	static {

		System.loadLibrary(libraryName);
	}
	
	public static void load() {
		
	}
	
}
