/*
 * Wraps one native mode check in a CheckResult: a native 0 maps to (1, 4096), 1 maps to (2, 9728),
 * and any other value to (3, 12288). The static initializer loads the native library before the
 * native method can be called.
 */
package jp.co.prirolix.settings;

import jp.co.prirolix.security.check.CheckResult;
import jp.co.prirolix.util.NativeLoader;

public class Battery {
    static {
        NativeLoader.load();
    }

    private native int native_getModeFromJNI();

    public CheckResult getBatteryStatus() {
        int code;
        int reason;
        switch (native_getModeFromJNI()) {
            default:
                code = 3;
                reason = 12288;
                break;
            case 0:
                code = 1;
                reason = 4096;
                break;
            case 1:
                code = 2;
                reason = 9728;
                break;
        }

        return new CheckResult(code, reason);
    }
}
