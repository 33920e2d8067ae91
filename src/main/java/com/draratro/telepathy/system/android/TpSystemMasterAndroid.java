/*
 * Static wrappers that start and stop the native master. initializeMaster first makes sure the
 * native class is initialized, then passes the app's files directory with a trailing separator and
 * the given port and options.
 */
package com.draratro.telepathy.system.android;

import android.content.Context;

import com.draratro.telepathy.common.core.NativeBacked;

import java.io.File;

public class TpSystemMasterAndroid implements NativeBacked{

    public TpSystemMasterAndroid() {
    }

    private static final native int jniTpInitialize(Context context,
            String projectVersion,
            String releaseDate,
            String dirInternalStorage,
            int portNumber,
            String dirTpApiRootCaCertPem,
            int logFlag,
            String dirTpConfigJson);
    private static final native int jniTpFinalize(Context context);

    static public synchronized int initializeMaster(android.content.Context context,
            String projectVersion,
            String releaseDate,
            int portNumber,
            String dirTpApiRootCaCertPem,
            int logFlag,
            String dirTpConfigJson) {
        int ret = 1;
        try {
            TpSystemAndroid.initializeClass();
            // A files directory of "/data/files" is passed as "/data/files/". Any exception leaves
            // ret at 1.
            ret = jniTpInitialize(context,
                    projectVersion,
                    releaseDate,
                    context.getFilesDir().toString() + File.separatorChar,
                    portNumber,
                    dirTpApiRootCaCertPem,
                    logFlag,
                    dirTpConfigJson);
        }
        catch (Exception e) {
            // nop
        }
        return ret;
    }

    static public synchronized int finalizeMaster(android.content.Context context) {
        // Returns the native result unchanged, without the exception guard that initializeMaster
        // has.
        return jniTpFinalize(context);
    }
}
