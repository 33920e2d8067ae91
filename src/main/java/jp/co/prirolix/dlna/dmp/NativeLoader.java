/*
 * Loads the native libraries that the player's JNI code needs, once, when the class is first
 * initialized: the helper loaders from the util package first, then the three libraries named by
 * the fields, in a fixed order. Calling the empty load() is what triggers that initialization.
 */
package jp.co.prirolix.dlna.dmp;

import jp.co.prirolix.util.IconvLoader;

//JNIとのライブラリインクルードクラス
class NativeLoader {
    //Telepathy  Support
    private static String accessLibraryName = "nasneaccess";
    private static String dmpLibraryName = "adlnadmpav";
    private static String telepathyLibraryName = "telepathyjni";

    /**
     * A failure here, such as UnsatisfiedLinkError, propagates to the first caller, and later uses
     * of the class fail with NoClassDefFoundError.
     */
    static 
    {
        jp.co.prirolix.util.SslLoader.load();
        jp.co.prirolix.util.SsslLoader.load();
        jp.co.prirolix.util.CryptoNativeLoader.load();
        jp.co.prirolix.util.SCryptoLoader.load();
        IconvLoader.load();
        jp.co.prirolix.util.CoreNativeLoader.load();
        jp.co.prirolix.util.CommonNativeLoader.load();
        jp.co.prirolix.util.ScLoader.load();
        jp.co.prirolix.util.RaLoader.load();

        //Telepathyのライブラリを先に読み込み、その後DMPのライブラリを読み込む。
        System.loadLibrary(telepathyLibraryName);
        System.loadLibrary(accessLibraryName);
        System.loadLibrary(dmpLibraryName);
    }
    //NativeLoaderに実施内容は無いが、
    //static init が呼ばれるタイミングを制御するために
    //loadメソッドを用意する。
    public static void load(){}
}
