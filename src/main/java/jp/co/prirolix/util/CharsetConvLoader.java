/*
 * Loads adlnacharsetconv once. The empty load() lets callers force this class to initialize.
 */
package jp.co.prirolix.util;

public class CharsetConvLoader {

	private static String libraryName = "adlnacharsetconv";
	
	static {

		System.loadLibrary(libraryName);
	}
	
	public static void load() {
		
	}
	
}
