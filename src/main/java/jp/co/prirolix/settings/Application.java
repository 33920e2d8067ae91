/*
 * Prepares files in the app's private files directory and then runs a native registration check,
 * turning its integer result into a CheckResult. On the first successful call per instance,
 * getRegistrationStatus copies one bundled asset chosen by the detected CPU ABI. It then writes
 * ten more files of random bytes, each as long as the copied asset. The byte-array fields hold
 * asset and file names that decodeName turns into strings. The files-directory path and the app's
 * native library directory are then handed to native code, which the static initializer loads
 * before any native method can run.
 */
package jp.co.prirolix.settings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import jp.co.prirolix.security.check.CheckResult;
import jp.co.prirolix.util.Logger;
import jp.co.prirolix.util.NativeLoader;
import jp.co.prirolix.util.SystemProperty;

public class Application {
    /**
     * Asset and file names are kept XOR-encoded; each array's length equals the length of the name
     * it decodes to.
     */
    private static final byte[] armV7aAssetName = {0x5, 0x0, 0x15, 0x53, 0x51};
    private static final byte[] defaultAssetName = {0xc, 0x8, 0xd};
    private static final byte[] x86AssetName = {0x17, 0xe, 0x2, 0x8};
    private static final byte[] arm64AssetName = {0xc, 0x8, 0x1a, 0xe};
    private static final byte[] x86_64AssetName = {0x10, 0x8, 0x11, 0x1};
    private static final byte[] copiedAssetFileName = {0x0d, 0x08, 0x1a, 0x0e};
    private static final byte[] randomFileName1 = {0x0d, 0x10};
    private static final byte[] randomFileName2 = {0x5, 0x9, 0x10, 0x8};
    private static final byte[] randomFileName3 = {0xe, 0x11, 0x1a, 0xe};
    private static final byte[] randomFileName4 = {0x5, 0x8, 0xe, 0x17};
    private static final byte[] randomFileName5 = {0xd, 0x8, 0xe, 0x11};
    private static final byte[] randomFileName6 = {0x10, 0xa, 0x17};
    private static final byte[] randomFileName7 = {0xb, 0x1a, 0x10};
    private static final byte[] randomFileName8 = {0xb, 0x11, 0x17};
    private static final byte[] randomFileName9 = {0x2, 0x10, 0x7};
    private static final byte[] randomFileName10 = {0xc, 0x10, 0x8};

    static {
        // Loads the native library when the class is first used, so the native methods below are
        // bound before any instance calls them.
        NativeLoader.load();
    }

    /**
     * Rejects a null context up front, since files, assets and package data are all reached
     * through it.
     */
    public Application(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        this.context = context;
    }

    /**
     * Reverses the per-byte XOR with key 0x63 into a new array, leaving the static arrays
     * unchanged. The output has the same length as the input and becomes a String in the platform
     * default charset.
     */
    private String decodeName(byte abyte[]) {
        int size = abyte.length;

        byte[] decoded = new byte[size];
        for (int i = 0; i < size; i++) {
            decoded[i] = (byte) (abyte[i] ^ 0x63);
        }

        return new String(decoded);
    }

    // set once the asset copy and all random files have been written
    private boolean hashFileCreated = false;

    private Context context;

    private native int native_getDateFromJNI();

    private native int native_getRevisionFromJNI();

    /**
     * Receives the files-directory path where the copied and random files were written, and the
     * native library directory, which is null when the package lookup below fails.
     */
    private native int native_registerFromJNI(String dataPath, String nativeLibraryDir);

    /**
     * Writes the files used by the native check on the first successful call,
     * then registers through native code.
     *
     * @return The registration result as a CheckResult object.
     */
    public CheckResult getRegistrationStatus() {
        // Absolute path of the app's internal files directory; every file written below goes
        // there, and the same path is passed to native code.
        String dataPath = context.getFilesDir().getAbsolutePath();

        // create hash source file
        if (!hashFileCreated) {
            // The flag lives on this instance only, so a new Application object writes every file
            // again, and FileOutputStream overwrites any existing file of the same name.
            Logger.log("Application", "hash file not found, create hash file");

            // copy the asset matching the CPU architecture
            int size = 0;
            // The copy always gets the same file name, whichever asset was chosen.
            File copiedAsset = new File(dataPath, decodeName(copiedAssetFileName));
            AssetManager assetManager = context.getResources().getAssets();
            try {
                InputStream fileStream = null;

                // Picks one asset per detected ABI; any ABI not matched by the branches below
                // falls back to the default asset.
                SystemProperty.Abi architecture = SystemProperty.detectAbi();
                if (architecture == SystemProperty.Abi.ARM_V7A) {
                    fileStream = assetManager.open(decodeName(defaultAssetName));
                } else if (architecture == SystemProperty.Abi.ARM_64) {
                    fileStream = assetManager.open(decodeName(arm64AssetName));
                } else if (architecture == SystemProperty.Abi.X86) {
                    fileStream = assetManager.open(decodeName(x86AssetName));
                } else if (architecture == SystemProperty.Abi.X86_64) {
                    fileStream = assetManager.open(decodeName(x86_64AssetName));
                } else {
                    fileStream = assetManager.open(decodeName(defaultAssetName));
                }

                FileOutputStream fileOutputStream = new FileOutputStream(copiedAsset);

                // Copies in 1 KB chunks and totals the bytes; a 2500-byte asset, for example, is
                // read as 1024 + 1024 + 452, giving size 2500.
                byte[] buffer = new byte[1024];
                int count;
                while ((count = fileStream.read(buffer, 0, buffer.length)) != -1) {
                    fileOutputStream.write(buffer, 0, count);
                    size += count;
                }

                fileOutputStream.close();
                fileStream.close();

                // fill further files with random bytes of the copied size
                byte[] randomBytes = new byte[size];

                // The buffer is sized to the copied asset, so every random file has the copy's
                // length; an empty asset gives ten empty files.
                Random randomGenerator = new Random();

                // The buffer is refilled before each write, so the ten files get different
                // contents even though one array is reused.
                randomGenerator.nextBytes(randomBytes);
                File rand1 = new File(dataPath, decodeName(randomFileName1));
                fileOutputStream = new FileOutputStream(rand1);
                fileOutputStream.write(randomBytes);
                fileOutputStream.close();

                randomGenerator.nextBytes(randomBytes);
                File rand2 = new File(dataPath, decodeName(randomFileName2));
                fileOutputStream = new FileOutputStream(rand2);
                fileOutputStream.write(randomBytes);
                fileOutputStream.close();

                randomGenerator.nextBytes(randomBytes);
                File rand3 = new File(dataPath, decodeName(randomFileName3));
                fileOutputStream = new FileOutputStream(rand3);
                fileOutputStream.write(randomBytes);
                fileOutputStream.close();

                randomGenerator.nextBytes(randomBytes);
                File rand4 = new File(dataPath, decodeName(randomFileName4));
                fileOutputStream = new FileOutputStream(rand4);
                fileOutputStream.write(randomBytes);
                fileOutputStream.close();

                randomGenerator.nextBytes(randomBytes);
                File rand5 = new File(dataPath, decodeName(randomFileName5));
                fileOutputStream = new FileOutputStream(rand5);
                fileOutputStream.write(randomBytes);
                fileOutputStream.close();

                randomGenerator.nextBytes(randomBytes);
                File rand6 = new File(dataPath, decodeName(randomFileName6));
                fileOutputStream = new FileOutputStream(rand6);
                fileOutputStream.write(randomBytes);
                fileOutputStream.close();

                randomGenerator.nextBytes(randomBytes);
                File rand7 = new File(dataPath, decodeName(randomFileName7));
                fileOutputStream = new FileOutputStream(rand7);
                fileOutputStream.write(randomBytes);
                fileOutputStream.close();

                randomGenerator.nextBytes(randomBytes);
                File rand8 = new File(dataPath, decodeName(randomFileName8));
                fileOutputStream = new FileOutputStream(rand8);
                fileOutputStream.write(randomBytes);
                fileOutputStream.close();

                randomGenerator.nextBytes(randomBytes);
                File rand9 = new File(dataPath, decodeName(randomFileName9));
                fileOutputStream = new FileOutputStream(rand9);
                fileOutputStream.write(randomBytes);
                fileOutputStream.close();

                randomGenerator.nextBytes(randomBytes);
                File rand10 = new File(dataPath, decodeName(randomFileName10));
                fileOutputStream = new FileOutputStream(rand10);
                fileOutputStream.write(randomBytes);
                fileOutputStream.close();

                // Reached only after all eleven files were written; any IOException leaves the
                // flag false, so the next call tries the whole sequence again.
                hashFileCreated = true;
            } catch (IOException exception) {
                // Failures here are only logged, and registration below still runs even when the
                // files could not be written.
                Logger.log("Application", exception.getClass().getName() + ": " + exception.getMessage());
            }
        }

        PackageManager packageManager = context.getPackageManager();
        String nativeLibraryDir = null;
        try {
            // If the app's own package cannot be found, nativeLibraryDir stays null and null is
            // passed to native code.
            nativeLibraryDir = packageManager.getPackageInfo(context.getPackageName(), 0).applicationInfo.nativeLibraryDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        int cached_result = native_registerFromJNI(dataPath, nativeLibraryDir);

        int code;
        int reason;
        // Native 0 gives (1, 4096), 1 gives (2, 8192), -6 gives (3, 12289), and every other value
        // gives (3, 12288).
        switch (cached_result) {
            case 0:
                code = 1;
                reason = 4096;
                break;
            case -6:
                code = 3;
                reason = 12289;
                break;
            case 1:
                code = 2;
                reason = 8192;
                break;
            default:
                code = 3;
                reason = 12288;
                break;
        }

        return new CheckResult(code, reason);
    }
}
