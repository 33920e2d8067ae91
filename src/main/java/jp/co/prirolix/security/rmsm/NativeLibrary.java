package jp.co.prirolix.security.rmsm;

import jp.co.prirolix.util.FirstDependencyLoader;
import jp.co.prirolix.util.FourthDependencyLoader;
import jp.co.prirolix.util.SecondDependencyLoader;
import jp.co.prirolix.util.ThirdDependencyLoader;

public class NativeLibrary {
    /**
     * Name passed to System.loadLibrary, which maps it to a platform file name.
     */
    private static String libraryName = "adlnarmsm";

    static {
        // 依存するライブラリを先に読み込む
        FirstDependencyLoader.ensureLoaded();
        SecondDependencyLoader.ensureLoaded();
        ThirdDependencyLoader.ensureLoaded();
        FourthDependencyLoader.ensureLoaded();

        System.loadLibrary(libraryName);
    }

    /**
     * Empty on purpose: calling it triggers the static initializer, which runs only once per class
     * loader.
     */
    static public void ensureLoaded() {}
}
