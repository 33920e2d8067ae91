/*
 * Reads the app's own signing certificate and hands its bytes to a native check, reporting the
 * outcome as a CheckResult. getSoundStatus picks the certificate API by platform level, and only
 * an app with exactly one signer reaches the native call. A missing package manager or package
 * name, a failed lookup, and zero or several signers all return (3, 12288).
 */
package jp.co.prirolix.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import jp.co.prirolix.security.check.CheckResult;
import jp.co.prirolix.util.NativeLoader;

public class Sound {
    static {
        NativeLoader.load();
    }

    public Sound(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        this.context = context;
    }

    private Context context;

    private native int native_getTypeFromJNI(byte[] signature);

    /**
     * Passes the app's single signing certificate to the native check.
     *
     * @return A CheckResult object containing the status code and reason code
     */
    public CheckResult getSoundStatus() {
        int code;
        int reason;

        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        if (packageManager == null || packageName == null) {
            return new CheckResult(3, 12288);
        }

        Signature[] signatures;
        try {
            // From API 28 the signers come from signingInfo.getApkContentsSigners; older releases
            // read the signatures field requested with GET_SIGNATURES.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = packageInfo.signingInfo.getApkContentsSigners();
            } else {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                signatures = packageInfo.signatures;
            }
        } catch (PackageManager.NameNotFoundException exception) {
            return new CheckResult(3, 12288);
        }

        // A null array or more than one signer skips the native call and yields (3, 12288).
        if (signatures != null && signatures.length == 1) {
            int resultFromJni = native_getTypeFromJNI(signatures[0].toByteArray());
            // Native 0 gives (1, 4096), 1 gives (2, 8960), -2 gives (3, 12289), and any other
            // value gives (3, 12288).
            switch (resultFromJni) {
                default:
                    code = 3;
                    reason = 12288;
                    break;
                case -2:
                    code = 3;
                    reason = 12289;
                    break;
                case 0:
                    code = 1;
                    reason = 4096;
                    break;
                case 1:
                    code = 2;
                    reason = 8960;
                    break;
            }
        } else {
            code = 3;
            reason = 12288;
        }

        return new CheckResult(code, reason);
    }
}
