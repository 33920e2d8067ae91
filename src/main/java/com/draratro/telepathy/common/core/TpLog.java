/*
 * Forwards a log file path, unchecked and possibly null, to native code.
 */
package com.draratro.telepathy.common.core;

public class TpLog implements NativeBacked {
    private static final native int jniTpLogSetFile(String str);

    public static int setLogFile(String path) {
        return jniTpLogSetFile(path);
    }
}
