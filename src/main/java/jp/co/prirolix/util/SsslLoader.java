/*
 * Loads adlnasssl once, after SslLoader has loaded adlnassl.
 */
package jp.co.prirolix.util;

public class SsslLoader {

	private static String libraryName = "adlnasssl";
	
	static {
		SslLoader.load();
		System.loadLibrary(libraryName);
	}
	
	public static void load() {
		
	}
	
}
