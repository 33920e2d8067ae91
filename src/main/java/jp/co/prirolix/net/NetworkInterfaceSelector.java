/*
 * Loads the shared library, then runs native_init once when the class is first initialized.
 */
package jp.co.prirolix.net;

import jp.co.prirolix.util.CommonNativeLoader;

public class NetworkInterfaceSelector {

    private static native String native_getNiName();

    private static final native void native_init();

    static {
        CommonNativeLoader.load();
        native_init();
    }
}
