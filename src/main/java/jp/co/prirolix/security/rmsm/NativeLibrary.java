/*
 * Loads adlnarmsm once per class initialization, after the four libraries it depends on.
 */
package jp.co.prirolix.security.rmsm;

import jp.co.prirolix.util.SocketNativeLoader;
import jp.co.prirolix.util.SqliteNativeLoader;
import jp.co.prirolix.util.UuidGenNativeLoader;
import jp.co.prirolix.util.UuidNativeLoader;

public class NativeLibrary {
    private static String libraryName = "adlnarmsm";

    static {
        // 依存するライブラリを先に読み込む
        UuidNativeLoader.ensureLoaded();
        UuidGenNativeLoader.ensureLoaded();
        SqliteNativeLoader.ensureLoaded();
        SocketNativeLoader.ensureLoaded();

        System.loadLibrary(libraryName);
    }

    /**
     * Empty: calling it forces class initialization, so the static block runs, and runs only once.
     */
    static public void ensureLoaded() {}
}
