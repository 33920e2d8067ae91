/*
 * Loads adlnasettings when the class is first initialised, after the common library it depends on.
 */
package jp.co.prirolix.util;

public class NativeLoader {

	private static String libraryName = "adlnasettings";
	
	static {
		
		// The settings checks read the files directory that Environment (adlnacommon) set up, so
		// the common library goes in first.
		CommonNativeLoader.load();
		System.loadLibrary(libraryName);
	}
	
	/**
	 * Empty: calling it triggers the static block, which runs at most once.
	 */
	public static void load() {
		
	}
	
}
