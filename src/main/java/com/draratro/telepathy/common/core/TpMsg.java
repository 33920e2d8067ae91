/*
 * Wraps a native message, either created for a TpApp or handed over by TpApp for an incoming
 * message. Callers set type, destination, crypto and container, then send or cancel. Each method
 * forwards the handle to one native call, with 2 for null arguments. close deletes the native
 * message.
 */
package com.draratro.telepathy.common.core;

public class TpMsg implements NativeBacked {
    private long handle = 0;

    private static final native int jniCancel(long j);

    private static final native void jniDelete(long j);

    private static final native long jniConstructor(long j);

    private static final native int jniSetTpContainer(long j, long j2);

    private static final native int jniGetTpContainer(long j, long j2);

    private static final native int jniSend(long j);

    private static final native int jniSetCryptoType(long j, int i);

    private static final native int jniSetDest(long j, byte[] bArr, byte[] bArr2, byte[] bArr3);

    private static final native int jniGetSrc(long j, byte[] bArr, byte[] bArr2, byte[] bArr3);

    private static final native int jniSetType(long j, String str);

    public TpMsg(TpApp app) {
        // A null app leaves handle at 0, and every later native call then receives 0.
        if (app != null) {
            this.handle = jniConstructor(app.getHandle());
        }
    }

    /**
     * Package-private so classes in this package, such as TpApp's event pump, can wrap an existing
     * handle.
     */
    TpMsg(long h) {
        this.handle = h;
    }

    public synchronized void close() {
        // Zeroed after delete so a repeated close does nothing.
        if (this.handle != 0) {
            jniDelete(this.handle);
        }
        this.handle = 0L;
    }

    public int setContainer(TpContainer c) {
        if (c == null) {
            return 2;
        }
        return jniSetTpContainer(this.handle, c.getHandle());
    }

    public int getContainer(TpContainer c) {
        if (c == null) {
            return 2;
        }
        return jniGetTpContainer(this.handle, c.getHandle());
    }

    public int send() {
        return jniSend(this.handle);
    }

    public int cancel() {
        return jniCancel(this.handle);
    }

    public int setCryptoType(int crypto) {
        return jniSetCryptoType(this.handle, crypto);
    }

    public int setDest(NodeId id, NodeId dest, NodeId via) {
        if (id == null || dest == null || via == null) {
            return 2;
        }
        return jniSetDest(this.handle, id.getBytes(), dest.getBytes(), via.getBytes());
    }

    public int getSrc(NodeId src, NodeId dest, NodeId via) {
        if (src == null || dest == null || via == null) {
            return 2;
        }
        // The three ids' own arrays are passed, so any bytes native code writes land in src, dest
        // and via directly.
        return jniGetSrc(this.handle, src.getBytes(), dest.getBytes(), via.getBytes());
    }

    public int setType(String msgName) {
        if (msgName == null) {
            return 2;
        }
        return jniSetType(this.handle, msgName);
    }
}
