/*
 * Keeps the engine's managers, contexts, readers, writers, shells, entries and stats as plain Java
 * objects that Link holds under handles. openDir fills a context's queue of names, and readDir
 * drains it in batches, dropping names whose stat is gone. Each call first checks that the
 * context's peer is still in its manager's connected set, and otherwise answers with
 * Link.UNREACHABLE.
 */
package standins;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the native remote-file engine of the telepathy runtime (TpRemoteFile*): the
 * managers, contexts, readers, writers and shells that the shadows hand out as handles, all
 * working on the device stand-in's disk folder ({@link DeviceDisk}). A change on the disk is
 * announced to the phone the way the device does: "OnDirectoryUpdateIdChanged" on
 * "nasne.device.devicereg.event".
 */
final class RemoteFiles {
    static final String META_JSON = "DLNA.Browse.item:format=JSON";

    static final class Manager {
        final long app;
        final Set<String> connected = ConcurrentHashMap.newKeySet();

        Manager(long app) {
            this.app = app;
        }
    }

    static final class Context {
        final Manager manager;
        byte[] peer;
        Deque<String> listing;
        String listingDir;
        String[] listingKeys;

        Context(Manager manager) {
            this.manager = manager;
        }

        DeviceStandIn device() {
            return peer == null ? null : Link.device(peer);
        }
    }

    static final class Stat {
        long mode, size, mtime;
    }

    static final class Entry {
        String name;
        long statHandle, metaHandle;
    }

    static final class Reader {
        final Context context;
        RandomAccessFile file;

        Reader(Context context) {
            this.context = context;
        }
    }

    static final class Writer {
        final Context context;
        RandomAccessFile file;
        String path;

        Writer(Context context) {
            this.context = context;
        }
    }

    static final class Shell {
        final Manager manager;
        long listener, app;

        Shell(Manager manager) {
            this.manager = manager;
        }
    }

    /** The device of a connected context, or null when it is gone. */
    static DeviceStandIn connectedDevice(Context c) {
        if (c == null || c.peer == null) return null;
        DeviceStandIn d = c.device();
        return d != null && c.manager.connected.contains(Link.text(c.peer)) ? d : null;
    }

    static void announce(DeviceStandIn d) {
        Link.publish("nasne.device.devicereg.event", "OnDirectoryUpdateIdChanged", new Kv(), d.nodeId());
    }

    static Stat stat(long[] s) {
        Stat st = new Stat();
        st.mode = s[0];
        st.size = s[1];
        st.mtime = s[2];
        return st;
    }

    /** Opens the next batch of a listing; the result is 8 with the last batch. */
    static int readDir(Context c, long[] handles, long max, long[] count) {
        DeviceStandIn d = connectedDevice(c);
        if (d == null) return Link.UNREACHABLE;
        if (c.listing == null) return Link.BAD_STATE;
        int n = 0;
        while (n < max && n < handles.length && !c.listing.isEmpty()) {
            String name = c.listing.poll();
            String path = (c.listingDir.endsWith("/") ? c.listingDir : c.listingDir + "/") + name;
            long[] s = d.disk().stat(path);
            if (s == null) continue;
            Entry e = new Entry();
            e.name = name;
            e.statHandle = Link.put(stat(s));
            Kv meta = new Kv();
            for (String key : c.listingKeys) {
                if (META_JSON.equals(key)) {
                    String json = d.disk().metaJson(path, d.contentBaseUrl());
                    if (json != null) meta.str(key, json);
                }
            }
            e.metaHandle = Link.put(meta);
            handles[n++] = Link.put(e);
        }
        count[0] = n;
        return c.listing.isEmpty() ? 8 : Link.OK;
    }

    static int openDir(Context c, String path, String[] keys) {
        DeviceStandIn d = connectedDevice(c);
        if (d == null) return Link.UNREACHABLE;
        String[] names = d.disk().list(path);
        if (names == null) return Link.NOT_FOUND;
        c.listing = new ArrayDeque<>(Arrays.asList(names));
        c.listingDir = path;
        c.listingKeys = keys == null ? new String[0] : Arrays.stream(keys).filter(k -> k != null).toArray(String[]::new);
        return Link.OK;
    }

    static void closeQuietly(RandomAccessFile f) {
        if (f == null) return;
        try {
            f.close();
        } catch (IOException ignored) {
        }
    }
}
