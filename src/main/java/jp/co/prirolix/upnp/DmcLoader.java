package jp.co.prirolix.upnp;

import jp.co.prirolix.util.DependencyLoader;
import jp.co.prirolix.util.LibraryLoader;

public class DmcLoader {

	private static String LIB_NAME = "adlnadmc";;
	
	/**
	 * Empty on purpose: calling it forces class initialization and so the static library loading.
	 */
	public static void loadLibrary() {
	}

	static {
		LibraryLoader.load();
		DependencyLoader.load();
		System.loadLibrary(LIB_NAME);
	}
}
