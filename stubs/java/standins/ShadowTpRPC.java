package standins;

import com.draratro.telepathy.common.core.TpRPC;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of TpRPC: the call is answered by type name, by the phone's own
 * services for the local node id and by the device stand-in for its node id (see {@link Link}).
 */
@Implements(TpRPC.class)
public class ShadowTpRPC {
    private static Link.Rpc rpc(long h) {
        return Link.get(h, Link.Rpc.class);
    }

    @Implementation
    protected static long jniConstructor(long app) {
        if (Link.get(app, Link.App.class) == null) return 0;
        Link.Rpc r = new Link.Rpc();
        r.appHandle = app;
        return Link.put(r);
    }

    @Implementation
    protected static void jniDelete(long h) {
        Link.free(h);
    }

    @Implementation
    protected static int jniSetCryptoType(long h, int type) {
        return rpc(h) == null ? Link.BAD_ARG : Link.OK;
    }

    @Implementation
    protected static int jniSetType(long h, String name) {
        Link.Rpc r = rpc(h);
        if (r == null) return Link.BAD_ARG;
        r.type = name;
        return Link.OK;
    }

    @Implementation
    protected static int jniSetDest(long h, byte[] id, byte[] dest, byte[] via) {
        Link.Rpc r = rpc(h);
        if (r == null || dest == null || dest.length != 16) return Link.BAD_ARG;
        r.dest = dest.clone();
        return Link.OK;
    }

    @Implementation
    protected static int jniSetReqTpContainer(long h, long c) {
        Link.Rpc r = rpc(h);
        Kv kv = Link.kv(c);
        if (r == null || kv == null) return Link.BAD_ARG;
        r.req = kv.copy();
        return Link.OK;
    }

    @Implementation
    protected static int jniSetReqContainer(long h, int fmt, byte[] data, long size) {
        Link.Rpc r = rpc(h);
        if (r == null || data == null || size < 0 || size > data.length) return Link.BAD_ARG;
        r.reqBytes = Arrays.copyOf(data, (int) size);
        return Link.OK;
    }

    @Implementation
    protected static int jniCall(long h) {
        Link.Rpc r = rpc(h);
        return r == null ? Link.BAD_ARG : Link.call(r);
    }

    @Implementation
    protected static int jniCall(long h, long timeoutMs) {
        return jniCall(h);
    }

    @Implementation
    protected static int jniGetRetCode(long h) {
        Link.Rpc r = rpc(h);
        return r == null ? Link.BAD_ARG : r.retCode;
    }

    @Implementation
    protected static int jniGetRespTpContainer(long h, long c) {
        Link.Rpc r = rpc(h);
        Kv kv = Link.kv(c);
        if (r == null || kv == null) return Link.BAD_ARG;
        if (r.resp == null) return Link.NOT_FOUND;
        kv.assign(r.resp);
        return Link.OK;
    }

    @Implementation
    protected static int jniGetReqTpContainer(long h, long c) {
        Link.Rpc r = rpc(h);
        Kv kv = Link.kv(c);
        if (r == null || kv == null) return Link.BAD_ARG;
        if (r.req == null) return Link.NOT_FOUND;
        kv.assign(r.req);
        return Link.OK;
    }

    @Implementation
    protected static int jniGetRespContainer(long h, int[] fmt, byte[][] data, long[] size) {
        Link.Rpc r = rpc(h);
        if (r == null) return Link.BAD_ARG;
        if (r.respBytes == null) return Link.NOT_FOUND;
        fmt[0] = 6;
        data[0] = r.respBytes.clone();
        size[0] = r.respBytes.length;
        return Link.OK;
    }

    @Implementation
    protected static int jniCancel(long h) {
        return rpc(h) == null ? Link.BAD_ARG : Link.OK;
    }
}
