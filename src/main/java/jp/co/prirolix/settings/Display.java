/*
 * Runs a two-stage native check and reports it as a CheckResult, feeding the first stage a code
 * for whether adb is enabled in system settings. getDisplayStatus passes that code to the native
 * type check and calls the native mode check only when the type check returns 0. Whenever either
 * stage returns 1, or the type stage returns 2, the output of an external command is saved to a
 * log file in a subdirectory of the app's external files directory. The command, directory and
 * file names are byte arrays decoded by decodeName.
 */
package jp.co.prirolix.settings;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.prirolix.security.check.CheckResult;
import jp.co.prirolix.util.Logger;
import jp.co.prirolix.util.NativeLoader;

public class Display {
    private static final byte[] dirName = {0x17, 0x14, 0x1c, 0x8};
    private static final byte[] command = {0xb, 0x8};
    private static final byte[] logFileName = {0xb, 0x8, 0x55, 0x17, 0x14, 0x1c};

    static {
        NativeLoader.load();
    }

    public Display(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        this.context = context;
    }

    /**
     * Same XOR decoding as in Application but with key 0x7b; a new String is built on each call
     * and nothing is cached.
     */
    private String decodeName(byte abyte[]) {
        int size = abyte.length;

        byte[] decoded = new byte[size];
        for (int i = 0; i < size; i++) {
            decoded[i] = (byte) (abyte[i] ^ 0x7b);
        }

        return new String(decoded);
    }

    private Context context;

    private void captureCommandOutput() {
        try {
            // Only the process's standard output is copied to the log; standard error is not read.
            Process proc = Runtime.getRuntime().exec(decodeName(command));
            Logger.log("Display", decodeName(command));
            File outputDir = new File(context.getExternalFilesDir(null), decodeName(dirName));
            // mkdirs also creates missing parents; its result is not checked, so a failure shows
            // up as an IOException when the file is opened below.
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }

            File log = new File(outputDir, decodeName(logFileName));
            Logger.log("Display", log.getAbsolutePath());
            InputStream is = proc.getInputStream();
            // FileOutputStream truncates an existing file, so each capture replaces the previous
            // log instead of appending to it.
            FileOutputStream fs = new FileOutputStream(log);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = is.read(buffer, 0, buffer.length)) != -1) {
                fs.write(buffer, 0, read);
            }

            fs.close();
            is.close();
            // Called after the output reached end of stream; it stops the process if it has not
            // exited yet.
            proc.destroy();
        } catch (IOException exception) {
            Logger.log("Display", exception.getClass().getName() + ": " + exception.getMessage());
        }
    }

    // 1000 when adb is disabled, 1001 otherwise
    private int getAdbStatusCode() {
        // Settings.Global exists from API 17, and older releases read the same key through
        // Settings.Secure. A missing setting defaults to 0 and counts as disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (Settings.Global.getInt(context.getContentResolver()
                , Settings.Global.ADB_ENABLED
                , 0)
                == 0
            ) {
                return 1000;
            } else {
                return 1001;
            }
        } else {
            if (Settings.Secure.getInt(context.getContentResolver()
                , Settings.Global.ADB_ENABLED
                , 0)
                == 0
            ) {
                return 1000;
            } else {
                return 1001;
            }
        }
    }

    /**
     * Called with the value from getAdbStatusCode.
     */
    private native int native_getTypeFromJNI(int result_from_adb);

    private native int native_getModeFromJNI();

    /**
     * Checks the display type, then the mode if the type check passed,
     * and returns the result as a CheckResult object.
     */
    public CheckResult getDisplayStatus() {
        int typeCode;
        int typeReason;
        int typeResult = native_getTypeFromJNI(getAdbStatusCode());
        // Type result 0 gives (1, 4096), -2 gives (3, 12289), 1 gives (2, 8448), 2 gives (2,
        // 8449), and anything else gives (3, 12288); only 1 and 2 capture command output.
        switch (typeResult) {
            default:
                typeCode = 3;
                typeReason = 12288;
                break;
            case -2:
                typeCode = 3;
                typeReason = 12289;
                break;
            case 0:
                typeCode = 1;
                typeReason = 4096;
                break;
            case 1:
                typeCode = 2;
                typeReason = 8448;
                captureCommandOutput();
                break;
            case 2:
                typeCode = 2;
                typeReason = 8449;
                captureCommandOutput();
                break;
        }

        // the mode is checked only when the type check passed
        if (typeResult == 0) {
            int modeCode;
            int modeReason;
            // When the mode check runs, its result replaces the type result entirely; for example,
            // type 0 and mode 1 capture output and return (2, 8448).
            int modeResult = native_getModeFromJNI();
            switch (modeResult) {
                default:
                    modeCode = 3;
                    modeReason = 12288;
                    break;
                case 0:
                    modeCode = 1;
                    modeReason = 4096;
                    break;
                case 1:
                    modeCode = 2;
                    modeReason = 8448;
                    captureCommandOutput();
                    break;
            }

            return new CheckResult(modeCode, modeReason);
        }

        return new CheckResult(typeCode, typeReason);
    }
}
