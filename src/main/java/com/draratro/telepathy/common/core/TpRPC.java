/*
 * Wraps a native remote call, either created for a TpApp or wrapping a handle TpApp receives for
 * an incoming call. A caller sets type, destination, crypto and a request, given as raw bytes with
 * a format or as a TpContainer. It then runs call with or without a timeout and reads the return
 * code and the response in the same two forms. Null arguments return 2 without a native call, and
 * close deletes the native call.
 */
package com.draratro.telepathy.common.core;

public class TpRPC implements NativeBacked {
    private long handle = 0;

    private static final native int jniCall(long j);

    private static final native long jniConstructor(long j);

    private static final native void jniDelete(long j);

    private static final native int jniGetReqTpContainer(long j, long j2);

    private static final native int jniGetRespContainer(long j, int[] iArr, byte[][] bArr, long[] jArr);

    private static final native int jniSetCryptoType(long j, int i);

    private static final native int jniSetReqContainer(long j, int i, byte[] bArr, long j2);

    private static final native int jniSetReqTpContainer(long j, long j2);

    private static final native int jniSetType(long j, String str);

    private static final native int jniCall(long j, long j2);

    private static final native int jniSetDest(long j, byte[] bArr, byte[] bArr2, byte[] bArr3);

    private static final native int jniGetRespTpContainer(long j, long j2);

    private static final native int jniGetRetCode(long j);

    private static final native int jniCancel(long j);

    public TpRPC(TpApp app) {
        // A null app leaves the handle 0, which every later native call then receives.
        if (app != null) {
            this.handle = jniConstructor(app.getHandle());
        }
    }

    /**
     * Package-private: used by TpApp's event pump to wrap an incoming call.
     */
    TpRPC(long h) {
        this.handle = h;
    }

    public synchronized void close() {
        if (this.handle != 0) {
            jniDelete(this.handle);
        }
        // Zeroed after delete so close can be repeated.
        this.handle = 0L;
    }

    public int setCryptoType(int cryptoType) {
        return jniSetCryptoType(this.handle, cryptoType);
    }

    public int setReqContainer(int fmt, byte[] data, long dataSize) {
        if (data == null) {
            return 2;
        }
        return jniSetReqContainer(this.handle, fmt, data, dataSize);
    }

    /**
     * Both call overloads reach a jniCall of the same name, told apart only by this extra timeout
     * argument in milliseconds.
     */
    public int call(long tmoutMs) {
        return jniCall(this.handle, tmoutMs);
    }

    public int setReqTpContainer(TpContainer c) {
        if (c == null) {
            return 2;
        }
        return jniSetReqTpContainer(this.handle, c.getHandle());
    }

    public int setDest(NodeId id, NodeId dest, NodeId via) {
        if (id == null || dest == null || via == null) {
            return 2;
        }
        return jniSetDest(this.handle, id.getBytes(), dest.getBytes(), via.getBytes());
    }

    public int getReqTpContainer(TpContainer c) {
        if (c == null) {
            return 2;
        }
        return jniGetReqTpContainer(this.handle, c.getHandle());
    }

    public int getRespContainer(int[] fmt, byte[][] data, long[] dataSize) {
        if (fmt == null || data == null || dataSize == null) {
            return 2;
        }
        // The three arrays are handed to native code as out-parameters; only that they are
        // non-null is checked.
        return jniGetRespContainer(this.handle, fmt, data, dataSize);
    }

    public int getRespTpContainer(TpContainer c) {
        if (c == null) {
            return 2;
        }
        return jniGetRespTpContainer(this.handle, c.getHandle());
    }

    public int getRetCode() {
        return jniGetRetCode(this.handle);
    }

    public int call() {
        return jniCall(this.handle);
    }

    public int cancel() {
        return jniCancel(this.handle);
    }

    public int setType(String RPCName) {
        if (RPCName == null) {
            return 2;
        }
        return jniSetType(this.handle, RPCName);
    }
}
