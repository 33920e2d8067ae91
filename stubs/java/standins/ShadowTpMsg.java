package standins;

import com.draratro.telepathy.common.core.TpMsg;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of TpMsg: one-way messages. Received ones carry the sender's
 * node id (read back in the middle slot of getSrc, as the callers read it); sent ones reach the
 * device stand-in when it runs, which takes them without answering.
 */
@Implements(TpMsg.class)
public class ShadowTpMsg {
    private static Link.Msg msg(long h) {
        return Link.get(h, Link.Msg.class);
    }

    @Implementation
    protected static long jniConstructor(long app) {
        if (Link.get(app, Link.App.class) == null) return 0;
        Link.Msg m = new Link.Msg();
        m.appHandle = app;
        m.src = Link.PHONE.clone();
        return Link.put(m);
    }

    @Implementation
    protected static void jniDelete(long h) {
        Link.free(h);
    }

    @Implementation
    protected static int jniSetType(long h, String type) {
        Link.Msg m = msg(h);
        if (m == null) return Link.BAD_ARG;
        m.type = type;
        return Link.OK;
    }

    @Implementation
    protected static int jniSetCryptoType(long h, int type) {
        return msg(h) == null ? Link.BAD_ARG : Link.OK;
    }

    @Implementation
    protected static int jniSetTpContainer(long h, long c) {
        Link.Msg m = msg(h);
        Kv kv = Link.kv(c);
        if (m == null || kv == null) return Link.BAD_ARG;
        m.container = kv.copy();
        return Link.OK;
    }

    @Implementation
    protected static int jniGetTpContainer(long h, long c) {
        Link.Msg m = msg(h);
        Kv kv = Link.kv(c);
        if (m == null || kv == null) return Link.BAD_ARG;
        kv.assign(m.container);
        return Link.OK;
    }

    @Implementation
    protected static int jniSetDest(long h, byte[] id, byte[] dest, byte[] via) {
        Link.Msg m = msg(h);
        if (m == null || dest == null || dest.length != 16) return Link.BAD_ARG;
        m.dest = dest.clone();
        return Link.OK;
    }

    @Implementation
    protected static int jniGetSrc(long h, byte[] src, byte[] node, byte[] via) {
        Link.Msg m = msg(h);
        if (m == null) return Link.BAD_ARG;
        System.arraycopy(Link.ZERO, 0, src, 0, 16);
        System.arraycopy(m.src, 0, node, 0, 16);
        System.arraycopy(Link.ZERO, 0, via, 0, 16);
        return Link.OK;
    }

    @Implementation
    protected static int jniSend(long h) {
        Link.Msg m = msg(h);
        if (m == null || m.type == null) return Link.BAD_ARG;
        if (!Link.initialized) return Link.BAD_STATE;
        return Link.device(m.dest) == null ? Link.UNREACHABLE : Link.OK;
    }

    @Implementation
    protected static int jniCancel(long h) {
        return msg(h) == null ? Link.BAD_ARG : Link.OK;
    }
}
