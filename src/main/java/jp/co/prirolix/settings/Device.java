/*
 * Wraps one native type check in a CheckResult, mapping 0 to (1, 4096) and every other value to
 * (3, 12288), after the static initializer has loaded the native library.
 */
package jp.co.prirolix.settings;

import jp.co.prirolix.security.check.CheckResult;
import jp.co.prirolix.util.NativeLoader;

public class Device {
    static {
        NativeLoader.load();
    }

    private native int native_getTypeFromJNI();

    public CheckResult getDeviceStatus() {
        int code;
        int reason;
        switch (native_getTypeFromJNI()) {
            default:
                code = 3;
                reason = 12288;
                break;
            case 0:
                code = 1;
                reason = 4096;
                break;
        }
    
        return new CheckResult(code, reason);
    }
}
