/*
 * Loads adlnascrypto once, after initializing CryptoNativeLoader so that adlnacrypto is loaded
 * first.
 */
package jp.co.prirolix.util;

public class SCryptoLoader {

	private static String libraryName = "adlnascrypto";
	
	static {
		
		CryptoNativeLoader.load();
		System.loadLibrary(libraryName);
		
	}
	
	public static void load() {
		
	}
	
}
