/*
 * Wraps a native system handle, plus static startup and shutdown calls that take no handle. create
 * fills a handle, and start passes names, ids, credentials, timeouts and a network address. stop,
 * cancel and free act on the same handle, and TpApp.create takes the resulting TpSystem.
 * notifySysEvent sends an event id with an optional key-value container.
 */
package com.draratro.telepathy.common.core;

public class TpSystem implements NativeBacked {
    private long handle;

    private static final native int jniFree(long j);

    private static final native int jniStart(long j, String str, String str2, byte[] bArr, byte[] bArr2, byte[] bArr3, long j2, long j3, long j4, String str3, long j5);

    private static final native int jniStop(long j);

    private static final native int jniCancel(long j);

    private static final native int jniTpFinalize();

    private static final native int jniTpInitialize();

    private static final native int jniCreate(long[] jArr);

    private static final native int jniNotifySysEvent(long j, int i, long j2);

    private static final native int jniDalCallFunc(long j, byte[][] bArr, long j2, byte[][] bArr2, long j3, long[] jArr);

    public static int dalCallFunc(long id, byte[][] inPtr, long inSize, byte[][] outPtr, long outSize, long[] outRSize) {
        // Only the three arrays are null-checked; id and both sizes go to native code as given.
        if (inPtr == null || outPtr == null || outRSize == null) {
            return 2;
        }
        return jniDalCallFunc(id, inPtr, inSize, outPtr, outSize, outRSize);
    }

    public static int create(TpSystem[] out) {
        if (out == null) {
            return 2;
        }
        long[] h = new long[1];
        // On failure out[0] is left untouched; only a 0 result stores the new system.
        int ret = jniCreate(h);
        if (ret == 0) {
            out[0] = new TpSystem(h[0]);
        }
        return ret;
    }

    public static int startup() {
        return jniTpInitialize();
    }

    public static int shutdown() {
        return jniTpFinalize();
    }

    private TpSystem(long h) {
        this.handle = h;
    }

    public int start(String sysName, String sysType, NodeId nodeId, NodeId altNodeId, byte[] defCred, long defCredSize, long timeout, long connThr, String netAddress, long maxConn) {
        // Null ids become null arrays for native code; defCred and defCredSize go through
        // unchecked.
        return jniStart(this.handle, sysName, sysType, nodeId != null ? nodeId.getBytes() : null, altNodeId != null ? altNodeId.getBytes() : null, defCred, defCredSize, timeout, connThr, netAddress, maxConn);
    }

    public int notifySysEvent(int eventId, TpKeyValueContainer info) {
        // A null info is sent as handle 0.
        return jniNotifySysEvent(this.handle, eventId, info == null ? 0L : info.getHandle());
    }

    public long getHandle() {
        return this.handle;
    }

    public int free() {
        return jniFree(this.handle);
    }

    public int stop() {
        return jniStop(this.handle);
    }

    public int cancel() {
        return jniCancel(this.handle);
    }
}
