package standins;

import com.draratro.telepathy.common.core.TpSystem;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of TpSystem (libtelepathyjni): runtime start-up and shut-down,
 * the system node, and the secure-storage paths (dal call ids 512 and 513, a NUL-terminated path
 * that must name an existing folder). State lives in {@link Link}.
 */
@Implements(TpSystem.class)
public class ShadowTpSystem {
    static final class Sys {
        boolean started;
        String name, type;
    }

    @Implementation
    protected static int jniTpInitialize() {
        Link.initialized = true;
        return Link.OK;
    }

    @Implementation
    protected static int jniTpFinalize() {
        Link.initialized = false;
        Link.closeAll();
        return Link.OK;
    }

    @Implementation
    protected static int jniCreate(long[] out) {
        if (!Link.initialized) return Link.BAD_STATE;
        out[0] = Link.put(new Sys());
        return Link.OK;
    }

    @Implementation
    protected static int jniStart(long h, String name, String type, byte[] nodeId, byte[] altNodeId, byte[] cred, long credSize,
                                  long timeout, long connThr, String netAddress, long maxConn) {
        Sys s = Link.get(h, Sys.class);
        if (s == null) return Link.BAD_ARG;
        // The master's port comes in the timeout slot: the system runs only through the started master.
        if (Link.masterPort <= 0 || timeout != Link.masterPort) return Link.UNREACHABLE;
        s.name = name;
        s.type = type;
        s.started = true;
        return Link.OK;
    }

    @Implementation
    protected static int jniStop(long h) {
        Sys s = Link.get(h, Sys.class);
        if (s == null) return Link.BAD_ARG;
        s.started = false;
        return Link.OK;
    }

    @Implementation
    protected static int jniCancel(long h) {
        return Link.get(h, Sys.class) == null ? Link.BAD_ARG : Link.OK;
    }

    @Implementation
    protected static int jniFree(long h) {
        if (Link.get(h, Sys.class) == null) return Link.BAD_ARG;
        Link.free(h);
        return Link.OK;
    }

    @Implementation
    protected static int jniNotifySysEvent(long h, int eventId, long info) {
        Sys s = Link.get(h, Sys.class);
        return s == null || !s.started ? Link.BAD_STATE : Link.OK;
    }

    @Implementation
    protected static int jniDalCallFunc(long id, byte[][] in, long inSize, byte[][] out, long outSize, long[] outRSize) {
        if (id != 512L && id != 513L) return Link.UNHANDLED;
        if (inSize < 1 || in[0] == null) return Link.BAD_ARG;
        int n = 0;
        while (n < in[0].length && in[0][n] != 0) n++;
        String path = new String(in[0], 0, n, StandardCharsets.UTF_8);
        if (!new File(path).isDirectory()) return Link.NOT_FOUND;
        synchronized (Link.securePaths) {
            Link.securePaths.add(path);
        }
        outRSize[0] = 0;
        return Link.OK;
    }
}
