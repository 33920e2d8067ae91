/*
 * Loads adlnassl once. load() exists only to trigger class initialization.
 */
package jp.co.prirolix.util;

public class SslLoader {

	private static String libraryName = "adlnassl";
	
	static {

		System.loadLibrary(libraryName);
	}
	
	public static void load() {
		
	}
	
}
