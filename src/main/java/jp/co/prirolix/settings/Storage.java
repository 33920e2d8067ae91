/*
 * Runs four native checks in a fixed order and reports the outcome as a CheckResult.
 * getStorageStatus calls use, then rest, then all, then count, and each later check runs only when
 * the one before returned 0, so the first non-zero result ends the chain. A result of 1 from any
 * stage saves the standard output of an external command to a log file under the app's external
 * files directory. The command, directory and file names are stored as byte arrays and decoded by
 * decodeName.
 */
package jp.co.prirolix.settings;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.prirolix.security.check.CheckResult;
import jp.co.prirolix.util.Logger;
import jp.co.prirolix.util.NativeLoader;

public class Storage {
    private static final byte[] dirName = {0x17, 0x14, 0x1c, 0x8};
    private static final byte[] command = {0xb, 0x16, 0x5b, 0x17, 0x12, 0x8, 0xf, 0x5b, 0xb, 0x1a, 0x18, 0x10, 0x1a, 0x1c, 0x1e};
    private static final byte[] logFileName = {0xb, 0x16, 0x55, 0x17, 0x14, 0x1c};

    static {
        NativeLoader.load();
    }

    public Storage(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        this.context = context;
    }

    /**
     * Decodes with key 0x7b into a fresh String on each call, the same way as the decoder in
     * Display.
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

    private native int native_getUseFromJNI();

    private native int native_getRestFromJNI();

    private native int native_getAllFromJNI();

    private native int native_getCountFromJNI();

    private boolean isPackageInstalled(String packageName) {
        if (packageName == null) {
            Logger.log("Storage", "packageName is null");
            throw new IllegalArgumentException();
        }

        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            Logger.log("Storage", "packageManager is null");
            throw new IllegalStateException();
        }

        boolean installed;
        try {
            packageManager.getApplicationInfo(packageName, 0);
            Logger.log("Storage", packageName + " exist");
            installed = true;
        } catch (PackageManager.NameNotFoundException exception) {
            installed = false;
            Logger.log("Storage", packageName + " not exist");
        }

        return installed;
    }

    private void captureCommandOutput() {
        try {
            // Runtime.exec with a single string splits it on whitespace into the program and its
            // arguments.
            Process proc = Runtime.getRuntime().exec(decodeName(command));
            Logger.log("Storage", decodeName(command));
            // The log goes under app-specific external storage; the subdirectory is created on
            // first use, and the log file is overwritten on each capture.
            File outputDir = new File(context.getExternalFilesDir(null), decodeName(dirName));
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }

            File log = new File(outputDir, decodeName(logFileName));
            Logger.log("Storage", log.getAbsolutePath());
            InputStream is = proc.getInputStream();
            FileOutputStream fs = new FileOutputStream(log);

            byte[] buffer = new byte[1024];
            int read;
            // Reads until end of stream, which blocks until the command closes its standard
            // output.
            while ((read = is.read(buffer, 0, buffer.length)) != -1) {
                fs.write(buffer, 0, read);
            }

            fs.close();
            is.close();
            proc.destroy();
        } catch (IOException exception) {
            Logger.log("Storage", exception.getClass().getName() + ": " + exception.getMessage());
        }
    }

    /**
     * Runs the native use, rest, all and count checks in turn and returns
     * the first result that did not pass, or the result of the last check.
     *
     * @return a CheckResult object that contains the status of the storage
     */
    public CheckResult getStorageStatus() {
        int storageCode;
        int storageReason;
        int storageResult = native_getUseFromJNI();
        // Each stage maps 0 to (1, 4096), 1 to (2, 8192) plus an output capture, and anything else
        // to (3, 12288); only 0 lets the next stage run.
        switch (storageResult) {
            default:
                storageCode = 3;
                storageReason = 12288;
                break;
            case 0:
                storageCode = 1;
                storageReason = 4096;
                break;
            case 1:
                storageCode = 2;
                storageReason = 8192;
                captureCommandOutput();
                break;
        }

        // Example: use returns 0 and rest returns 1, so the log is captured, all and count never
        // run, and (2, 8192) is returned.
        if (storageResult == 0) {
            int restCode;
            int restReason;
            int restResult = native_getRestFromJNI();
            switch (restResult) {
                default:
                    restCode = 3;
                    restReason = 12288;
                    break;
                case 0:
                    restCode = 1;
                    restReason = 4096;
                    break;
                case 1:
                    restCode = 2;
                    restReason = 8192;
                    captureCommandOutput();
                    break;
            }
    
            if (restResult == 0) {
                int allCode;
                int allReason;
                int allResult = native_getAllFromJNI();
                switch (allResult) {
                    default:
                        allCode = 3;
                        allReason = 12288;
                        break;
                    case 0:
                        allCode = 1;
                        allReason = 4096;
                        break;
                    case 1:
                        allCode = 2;
                        allReason = 8192;
                        captureCommandOutput();
                        break;
                }

                // A value such as -1 from all skips count and returns (3, 12288) without capturing
                // output.
                if (allResult == 0) {
                    int countCode;
                    int countReason;
                    int countResult = native_getCountFromJNI();
                    switch (countResult) {
                        default:
                            countCode = 3;
                            countReason = 12288;
                            break;
                        case 0:
                            countCode = 1;
                            countReason = 4096;
                            break;
                        case 1:
                            countCode = 2;
                            countReason = 8192;
                            captureCommandOutput();
                            break;
                    }

                    // Reached only when the first three checks all returned 0, so the count check
                    // alone decides the result.
                    return new CheckResult(countCode, countReason);
                }

                return new CheckResult(allCode, allReason);
            }
    
            return new CheckResult(restCode, restReason);
        }
    
        return new CheckResult(storageCode, storageReason);
    }
}
