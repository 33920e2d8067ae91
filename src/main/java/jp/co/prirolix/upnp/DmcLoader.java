/*
 * A static initializer loads the core native library, the common native library and then the
 * "adlnadmc" library, in that order.
 */
package jp.co.prirolix.upnp;

import jp.co.prirolix.util.CommonNativeLoader;
import jp.co.prirolix.util.CoreNativeLoader;

public class DmcLoader {

	private static String LIB_NAME = "adlnadmc";;
	
	/**
	 * The empty body exists so that calling it forces class initialization, which runs the static
	 * block once.
	 */
	public static void loadLibrary() {
	}

	static {
		CoreNativeLoader.load();
		CommonNativeLoader.load();
		System.loadLibrary(LIB_NAME);
	}
}
