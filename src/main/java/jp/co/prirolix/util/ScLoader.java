/*
 * Loads adlnasc once, after the core, scrypto and common loaders have run, in that order.
 */
package jp.co.prirolix.util;

public class ScLoader {

	private static String libraryName = "adlnasc";
	
	static {
		
		CoreNativeLoader.load();
		SCryptoLoader.load();
		CommonNativeLoader.load();
		System.loadLibrary(libraryName);
	}
	
	public static void load() {
		
	}
	
}
