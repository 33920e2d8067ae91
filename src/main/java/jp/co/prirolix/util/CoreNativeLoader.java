/*
 * Loads the shared C++ runtime and then adlnaasl, once, when the class initializes. load() is
 * empty and only forces that initialization.
 */
package jp.co.prirolix.util;

public class CoreNativeLoader {

	private static String libraryName = "adlnaasl";
	private static String cppSharedLibName = "c++_shared";
	
	static {
		System.loadLibrary(cppSharedLibName) ;
		System.loadLibrary(libraryName); 
	}
	
	public static void load() {
		
	}
	
}
