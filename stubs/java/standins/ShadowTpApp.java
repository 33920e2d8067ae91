package standins;

import com.draratro.telepathy.common.core.TpApp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of TpApp: an app endpoint of the phone's node, its topic
 * listeners, and the callback poll, which blocks until the link queues an event for the app
 * (message 3, remote-file progress 5) and returns false once the app is asked to close.
 */
@Implements(TpApp.class)
public class ShadowTpApp {
    @Implementation
    protected static int jniCreate(long[] out, long system, byte[] nodeId, int maxTasks) {
        if (Link.get(system, ShadowTpSystem.Sys.class) == null) return Link.BAD_ARG;
        Link.App app = new Link.App();
        out[0] = Link.put(app);
        return Link.OK;
    }

    @Implementation
    protected static int jniStart(long h, long system, long rpcMngr, int maxTasks, long fileMngr) {
        Link.App app = Link.get(h, Link.App.class);
        if (app == null) return Link.BAD_ARG;
        app.closed = false;
        Link.apps.add(app);
        return Link.OK;
    }

    @Implementation
    protected static int jniStop(long h) {
        Link.App app = Link.get(h, Link.App.class);
        if (app == null) return Link.BAD_ARG;
        Link.apps.remove(app);
        return Link.OK;
    }

    @Implementation
    protected static int jniFree(long h) {
        Link.App app = Link.get(h, Link.App.class);
        if (app == null) return Link.BAD_ARG;
        Link.apps.remove(app);
        Link.free(h);
        return Link.OK;
    }

    @Implementation
    protected static int jniAddListener(long h, String filter, long listener, boolean async) {
        Link.App app = Link.get(h, Link.App.class);
        if (app == null || filter == null || Link.get(listener) == null) return Link.BAD_ARG;
        app.listeners.put(filter, listener);
        return Link.OK;
    }

    @Implementation
    protected static int jniDeleteListener(long h, String filter, long listener, boolean async) {
        Link.App app = Link.get(h, Link.App.class);
        if (app == null || filter == null) return Link.BAD_ARG;
        return app.listeners.remove(filter, listener) ? Link.OK : Link.NOT_FOUND;
    }

    @Implementation
    protected static int jniGetNodeID(long h, byte[] out) {
        if (Link.get(h, Link.App.class) == null) return Link.BAD_ARG;
        System.arraycopy(Link.PHONE, 0, out, 0, 16);
        return Link.OK;
    }

    @Implementation
    protected static long jniGetRawNativePtr(long h) {
        return Link.get(h, Link.App.class) == null ? 0 : h;
    }

    @Implementation
    protected static void jniRequestClose(long h) {
        Link.App app = Link.get(h, Link.App.class);
        if (app == null) return;
        app.closed = true;
        app.queue.add(Link.CLOSE);
    }

    @Implementation
    protected static void jniSetRetCode(long h, int rc) {
        Link.App app = Link.get(h, Link.App.class);
        Link.Event e = app == null ? null : app.current;
        if (e != null) e.done.countDown();
    }

    @Implementation
    protected static boolean jniGetCallbackInfo(long h, Object[] listener, int[] type, String[] s1, String[] s2, long[] handle) {
        Link.App app = Link.get(h, Link.App.class);
        if (app == null) return false;
        while (true) {
            Link.Event e;
            try {
                e = app.queue.take();
            } catch (InterruptedException ex) {
                return false;
            }
            if (e == Link.CLOSE || app.closed) return false;
            Link.Event previous = app.current;
            if (previous != null) previous.done.countDown();
            app.current = e;
            listener[0] = e.listener;
            type[0] = e.type;
            s1[0] = e.s1;
            s2[0] = e.s2;
            handle[0] = e.handle;
            return true;
        }
    }
}
