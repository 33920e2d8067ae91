/*
 * Wraps a native app handle created against a TpSystem and runs a Java thread that delivers its
 * callbacks. start launches the native app and, only on success, the EventPump thread. The pump
 * loops on jniGetCallbackInfo, calls the returned listener by event type and hands its result back
 * through jniSetRetCode. stop closes and joins the pump before jniStop, and free releases the
 * handle. Listeners are added and removed by their native handle.
 */
package com.draratro.telepathy.common.core;

import com.draratro.telepathy.remotefile.TpRemoteFileEvent;
import com.draratro.telepathy.remotefile.TpRemoteFileEventListener;

public class TpApp implements NativeBacked {
    private long handle;
    private EventPump pump;

    private static final native int jniAddListener(long j, String str, long j2, boolean z);

    private static final native int jniCreate(long[] jArr, long j, byte[] bArr, int i);

    private static final native int jniDeleteListener(long j, String str, long j2, boolean z);

    private static final native int jniFree(long j);

    private static final native boolean jniGetCallbackInfo(long j, Object[] objArr, int[] iArr, String[] strArr, String[] strArr2, long[] jArr);

    private static final native int jniGetNodeID(long j, byte[] bArr);

    private static final native long jniGetRawNativePtr(long j);

    private static final native void jniRequestClose(long j);

    private static final native void jniSetRetCode(long j, int i);

    private static final native int jniStart(long j, long j2, long j3, int i, long j4);

    private static final native int jniStop(long j);

    public static int create(TpApp[] out, TpSystem system, NodeId nodeId, int maxTasks) {
        if (out == null || system == null || nodeId == null) {
            return 2;
        }
        long[] h = new long[1];
        // The new handle comes back in h[0]. out[0] is set only when ret is 0, so on failure it
        // keeps its old content.
        int ret = jniCreate(h, system.getHandle(), nodeId.getBytes(), maxTasks);
        if (ret == 0) {
            out[0] = new TpApp(h[0]);
        }
        return ret;
    }

    private TpApp(long handle) {
        this.handle = handle;
        // The pump is only built here and start runs it. A Java thread starts only once, so a
        // second successful start on the same app throws IllegalThreadStateException.
        this.pump = new EventPump();
    }

    public int start(long system, long rpcMngr, int maxTasks, long fileMngr) {
        int ret = jniStart(this.handle, system, rpcMngr, maxTasks, fileMngr);
        if (ret == 0) {
            this.pump.start();
        }
        return ret;
    }

    public int stop() {
        // run ends only when jniGetCallbackInfo returns false, so requestClose goes first and join
        // then waits for run to finish. Before start, join returns at once. An interrupt cuts the
        // wait short, and jniStop runs either way.
        this.pump.requestClose();
        try {
            this.pump.join();
        } catch (InterruptedException e) {
        }
        return jniStop(this.handle);
    }

    public int getNodeId(NodeId nodeId) {
        if (nodeId == null) {
            return 2;
        }
        byte[] nidBytes = new byte[16];
        int ret = jniGetNodeID(this.handle, nidBytes);
        // Copies whatever nidBytes holds even when ret is nonzero, so check ret before trusting
        // nodeId.
        nodeId.copyFrom(nidBytes, 16);
        return ret;
    }

    public long getRawPointer() {
        return jniGetRawNativePtr(this.handle);
    }

    public int addListener(String filter, TpAppListener listener, boolean async) {
        if (filter == null || listener == null) {
            return 2;
        }
        // Passes the listener's native handle, which is 0 once that listener has been disposed.
        return jniAddListener(this.handle, filter, listener.getHandle(), async);
    }

    public int removeListener(String filter, TpAppListener listener, boolean async) {
        if (filter == null || listener == null) {
            return 2;
        }
        return jniDeleteListener(this.handle, filter, listener.getHandle(), async);
    }

    public long getHandle() {
        return this.handle;
    }

    public int free() {
        return jniFree(this.handle);
    }

    class EventPump extends Thread {
        EventPump() {
        }

        public void requestClose() {
            TpApp.jniRequestClose(TpApp.this.getHandle());
        }

        // Dispatches native callbacks to their listeners until the native side reports no more events.
        @Override
        public void run() {
            // One-element arrays serve as out-parameters for jniGetCallbackInfo and are reused for
            // every event.
            int[] evtType = {0};
            Object[] listener = {null};
            String[] str1 = {null};
            String[] str2 = {null};
            long[] handle = {0};
            while (true) {
                boolean b = TpApp.jniGetCallbackInfo(TpApp.this.getHandle(), listener, evtType, str1, str2, handle);
                if (!b) {
                    return;
                }
                int rc = 0;
                // Callbacks run on this pump thread. Types 1 and 2 send no code back, 3 to 6 pass
                // the listener's result to jniSetRetCode, and any other type is skipped. A
                // listener that throws, or one of the wrong class for its event, ends run and the
                // thread.
                switch (evtType[0]) {
                    case 1:
                        ((TpAppListener) listener[0]).onOpen();
                        break;
                    case 2:
                        ((TpAppListener) listener[0]).onClose();
                        break;
                    case 3:
                        rc = ((TpAppListener) listener[0]).onMessage(str1[0], str2[0], new TpMsg(handle[0]));
                        TpApp.jniSetRetCode(TpApp.this.getHandle(), rc);
                        break;
                    case 4:
                        rc = ((TpAppListener) listener[0]).onRpc(str1[0], str2[0], new TpRPC(handle[0]));
                        TpApp.jniSetRetCode(TpApp.this.getHandle(), rc);
                        break;
                    case 5:
                        rc = ((TpRemoteFileEventListener) listener[0]).onEvent(new TpRemoteFileEvent(handle[0]));
                        TpApp.jniSetRetCode(TpApp.this.getHandle(), rc);
                        break;
                    case 6:
                        // str1 carries the event id as decimal text, and text that is not a number
                        // throws here. A zero handle gives the listener a null container.
                        rc = ((TpAppListener) listener[0]).onSystemEvent(Integer.parseInt(str1[0]), handle[0] == 0 ? null : new TpKeyValueContainer(handle[0]));
                        TpApp.jniSetRetCode(TpApp.this.getHandle(), rc);
                        break;
                }
            }
        }
    }
}
