/*
 * Loads adlnara once, after the UUID, core and common loaders have run, in that order.
 */
package jp.co.prirolix.util;

public class RaLoader {

	private static String libraryName = "adlnara";
	
	static {
		UuidNativeLoader.ensureLoaded();
		CoreNativeLoader.load();	
		CommonNativeLoader.load();
		System.loadLibrary(libraryName);
	}
	
	public static void load() {
		
	}
	
}
