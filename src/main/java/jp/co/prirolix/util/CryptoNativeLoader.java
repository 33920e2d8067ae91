/*
 * Loads adlnacrypto once. The empty load() lets callers force this class to initialize.
 */
package jp.co.prirolix.util;

public class CryptoNativeLoader {

	private static String libraryName = "adlnacrypto";
	
	static {

		System.loadLibrary(libraryName);
	}
	
	public static void load() {
		
	}
	
}
