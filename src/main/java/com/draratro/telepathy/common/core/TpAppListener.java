/*
 * Base for app callbacks. The constructor hands this object to jniConstruct and keeps the returned
 * handle, which TpApp uses to add and remove the listener. Message, RPC and system-event defaults
 * return 9; open and close return 0.
 */
package com.draratro.telepathy.common.core;

public abstract class TpAppListener implements NativeBacked {
    private static final native void jniDelete(long j);

    private static final native long jniConstruct(TpAppListener tpAppListener);

    public int onMessage(String str, String str2, TpMsg tpMsg) {
        return 9;
    }

    public int onRpc(String str, String str2, TpRPC tpRPC) {
        return 9;
    }

    private long handle = 0;

    public TpAppListener() {
        this.handle = jniConstruct(this);
    }

    public final synchronized void dispose() {
        // Zeroing the handle makes a second dispose a no-op.
        if (this.handle != 0) {
            jniDelete(this.handle);
            this.handle = 0L;
        }
    }

    public int onSystemEvent(int id, TpKeyValueContainer info) {
        return 9;
    }

    public int onOpen() {
        return 0;
    }

    public int onClose() {
        return 0;
    }

    public long getHandle() {
        return this.handle;
    }
}
