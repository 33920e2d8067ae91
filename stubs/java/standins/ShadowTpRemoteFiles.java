package standins;

import com.draratro.telepathy.remotefile.TpRemoteFileContext;
import com.draratro.telepathy.remotefile.TpRemoteFileDirEntry;
import com.draratro.telepathy.remotefile.TpRemoteFileEvent;
import com.draratro.telepathy.remotefile.TpRemoteFileEventListener;
import com.draratro.telepathy.remotefile.TpRemoteFileManager;
import com.draratro.telepathy.remotefile.TpRemoteFileReader;
import com.draratro.telepathy.remotefile.TpRemoteFileShell;
import com.draratro.telepathy.remotefile.TpRemoteFileStat;
import com.draratro.telepathy.remotefile.TpRemoteFileWriter;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of the telepathy remote-file classes (TpRemoteFileManager,
 * Context, Stat, DirEntry, Reader, Writer, Shell, Event, EventListener): each shadow works on
 * the device stand-in's disk folder through {@link RemoteFiles}. Codes: 0 ok, 2 bad argument,
 * 6 not found, 8 last batch / end of file, 17 exists, 202 peer unreachable.
 */
public final class ShadowTpRemoteFiles {
    private ShadowTpRemoteFiles() {
    }

    @Implements(TpRemoteFileManager.class)
    public static class ShadowManager {
        @Implementation
        protected static int jniCreate(long[] out, long app, int opts) {
            if (Link.get(app, Link.App.class) == null) return Link.BAD_ARG;
            out[0] = Link.put(new RemoteFiles.Manager(app));
            return Link.OK;
        }

        @Implementation
        protected static int jniFree(long h) {
            Link.free(h);
            return Link.OK;
        }

        @Implementation
        protected static int jniConnect(long h, byte[] node, int mode) {
            RemoteFiles.Manager m = Link.get(h, RemoteFiles.Manager.class);
            if (m == null || node == null) return Link.BAD_ARG;
            if (Link.device(node) == null) return Link.UNREACHABLE;
            m.connected.add(Link.text(node));
            return Link.OK;
        }

        @Implementation
        protected static int jniDisconnect(long h, byte[] node, String cid) {
            RemoteFiles.Manager m = Link.get(h, RemoteFiles.Manager.class);
            if (m == null || node == null) return Link.BAD_ARG;
            return m.connected.remove(Link.text(node)) ? Link.OK : Link.NOT_FOUND;
        }

        @Implementation
        protected static boolean jniIsP2PSetupValid(long h, byte[] node, String cid) {
            RemoteFiles.Manager m = Link.get(h, RemoteFiles.Manager.class);
            return m != null && node != null && m.connected.contains(Link.text(node)) && Link.device(node) != null;
        }

        @Implementation
        protected static int jniGetP2PResolvedType(long h, byte[] node, int[] type) {
            if (!jniIsP2PSetupValid(h, node, null)) return Link.UNREACHABLE;
            type[0] = 1;
            return Link.OK;
        }

        @Implementation
        protected static int jniGetP2PResolvedAddr(long h, byte[] node, String[] addr, int[] port, int[] direction) {
            if (!jniIsP2PSetupValid(h, node, null)) return Link.UNREACHABLE;
            addr[0] = "127.0.0.1";
            port[0] = DeviceStandIn.PORT_A;
            direction[0] = 1;
            return Link.OK;
        }

        @Implementation
        protected static int jniCancel(long h) {
            return Link.OK;
        }
    }

    @Implements(TpRemoteFileContext.class)
    public static class ShadowContext {
        private static RemoteFiles.Context ctx(long h) {
            return Link.get(h, RemoteFiles.Context.class);
        }

        private static DeviceStandIn dev(long h) {
            return RemoteFiles.connectedDevice(ctx(h));
        }

        private static int changed(long h, int result) {
            DeviceStandIn d = dev(h);
            if (result == Link.OK && d != null) RemoteFiles.announce(d);
            return result;
        }

        @Implementation
        protected static int jniCreate(long[] out, long manager) {
            RemoteFiles.Manager m = Link.get(manager, RemoteFiles.Manager.class);
            if (m == null) return Link.BAD_ARG;
            out[0] = Link.put(new RemoteFiles.Context(m));
            return Link.OK;
        }

        @Implementation
        protected static int jniFree(long h) {
            Link.free(h);
            return Link.OK;
        }

        @Implementation
        protected static int jniConnect(long h, byte[] node, int type) {
            RemoteFiles.Context c = ctx(h);
            if (c == null || node == null) return Link.BAD_ARG;
            if (Link.device(node) == null || !c.manager.connected.contains(Link.text(node))) return Link.UNREACHABLE;
            c.peer = node.clone();
            return Link.OK;
        }

        @Implementation
        protected static int jniMakeDir(long h, String path, int opts) {
            DeviceStandIn d = dev(h);
            return d == null ? Link.UNREACHABLE : changed(h, d.disk().mkdir(path));
        }

        @Implementation
        protected static int jniRemoveDir(long h, String path, int opts) {
            DeviceStandIn d = dev(h);
            return d == null ? Link.UNREACHABLE : changed(h, d.disk().rmdir(path));
        }

        @Implementation
        protected static int jniUnlink(long h, String path, int opts) {
            DeviceStandIn d = dev(h);
            return d == null ? Link.UNREACHABLE : changed(h, d.disk().unlink(path));
        }

        @Implementation
        protected static int jniAccess(long h, String path, long mode, int opts) {
            DeviceStandIn d = dev(h);
            if (d == null) return Link.UNREACHABLE;
            return d.disk().stat(path) == null ? Link.NOT_FOUND : Link.OK;
        }

        @Implementation
        protected static int jniSetMeta(long h, String path, long meta, int opts) {
            DeviceStandIn d = dev(h);
            Kv kv = Link.kv(meta);
            if (d == null) return Link.UNREACHABLE;
            if (kv == null) return Link.BAD_ARG;
            if (kv.type("mtime") == Kv.NONE) return Link.OK;
            return d.disk().setMtime(path, kv.getLong("mtime", 0));
        }

        @Implementation
        protected static int jniGetMeta(long h, String path, String[] keys, long keyLen, long meta, int opts) {
            DeviceStandIn d = dev(h);
            Kv kv = Link.kv(meta);
            if (d == null) return Link.UNREACHABLE;
            if (kv == null || keys == null) return Link.BAD_ARG;
            if (d.disk().stat(path) == null) return Link.NOT_FOUND;
            for (String key : keys) {
                if (RemoteFiles.META_JSON.equals(key)) {
                    String json = d.disk().metaJson(path, d.contentBaseUrl());
                    if (json != null) kv.str(key, json);
                }
            }
            return Link.OK;
        }

        @Implementation
        protected static int jniStat(long h, String path, long stat, int opts) {
            DeviceStandIn d = dev(h);
            RemoteFiles.Stat st = Link.get(stat, RemoteFiles.Stat.class);
            if (d == null) return Link.UNREACHABLE;
            if (st == null) return Link.BAD_ARG;
            long[] s = d.disk().stat(path);
            if (s == null) return Link.NOT_FOUND;
            st.mode = s[0];
            st.size = s[1];
            st.mtime = s[2];
            return Link.OK;
        }

        @Implementation
        protected static int jniRename(long h, String from, String to, long opts) {
            DeviceStandIn d = dev(h);
            return d == null ? Link.UNREACHABLE : changed(h, d.disk().rename(from, to));
        }

        @Implementation
        protected static int jniCancel(long h) {
            return Link.OK;
        }

        @Implementation
        protected static int jniOpenDir(long h, String path, String[] keys, long opts, int n) {
            RemoteFiles.Context c = ctx(h);
            return c == null ? Link.BAD_ARG : RemoteFiles.openDir(c, path, keys);
        }

        @Implementation
        protected static int jniCloseDir(long h, int opts) {
            RemoteFiles.Context c = ctx(h);
            if (c == null) return Link.BAD_ARG;
            c.listing = null;
            return Link.OK;
        }

        @Implementation
        protected static int jniReadDir(long h, long[] handles, long max, long[] count, int opts) {
            RemoteFiles.Context c = ctx(h);
            return c == null ? Link.BAD_ARG : RemoteFiles.readDir(c, handles, max, count);
        }

        @Implementation
        protected static int jniFreeDirEntry(long h, long[] entries, long total) {
            for (int i = 0; i < total && i < entries.length; i++) {
                RemoteFiles.Entry e = Link.get(entries[i], RemoteFiles.Entry.class);
                if (e != null) {
                    Link.free(e.statHandle);
                    Link.free(e.metaHandle);
                }
                Link.free(entries[i]);
            }
            return Link.OK;
        }
    }

    @Implements(TpRemoteFileStat.class)
    public static class ShadowStat {
        @Implementation
        protected static long jniConstructor() {
            return Link.put(new RemoteFiles.Stat());
        }

        @Implementation
        protected static void jniDelete(long h) {
            if (Link.get(h, RemoteFiles.Stat.class) != null) Link.free(h);
        }

        @Implementation
        protected static long jniGetMode(long h) {
            RemoteFiles.Stat s = Link.get(h, RemoteFiles.Stat.class);
            return s == null ? 0 : s.mode;
        }

        @Implementation
        protected static long jniGetSize(long h) {
            RemoteFiles.Stat s = Link.get(h, RemoteFiles.Stat.class);
            return s == null ? 0 : s.size;
        }

        @Implementation
        protected static long jniGetModifiedTime(long h) {
            RemoteFiles.Stat s = Link.get(h, RemoteFiles.Stat.class);
            return s == null ? 0 : s.mtime;
        }
    }

    @Implements(TpRemoteFileDirEntry.class)
    public static class ShadowDirEntry {
        @Implementation
        protected static String jniGetName(long h) {
            RemoteFiles.Entry e = Link.get(h, RemoteFiles.Entry.class);
            return e == null ? null : e.name;
        }

        @Implementation
        protected static long jniGetStat(long h) {
            RemoteFiles.Entry e = Link.get(h, RemoteFiles.Entry.class);
            return e == null ? 0 : e.statHandle;
        }

        @Implementation
        protected static long jniGetMeta(long h) {
            RemoteFiles.Entry e = Link.get(h, RemoteFiles.Entry.class);
            return e == null ? 0 : e.metaHandle;
        }
    }

    @Implements(TpRemoteFileReader.class)
    public static class ShadowReader {
        @Implementation
        protected static int jniCreate(long[] out, long context) {
            RemoteFiles.Context c = Link.get(context, RemoteFiles.Context.class);
            if (c == null) return Link.BAD_ARG;
            out[0] = Link.put(new RemoteFiles.Reader(c));
            return Link.OK;
        }

        @Implementation
        protected static int jniFree(long h) {
            RemoteFiles.Reader r = Link.get(h, RemoteFiles.Reader.class);
            if (r != null) RemoteFiles.closeQuietly(r.file);
            Link.free(h);
            return Link.OK;
        }

        @Implementation
        protected static int jniOpen(long h, String path, long offset, long size, long fileOffset, int createMode, int fileMode) {
            RemoteFiles.Reader r = Link.get(h, RemoteFiles.Reader.class);
            if (r == null || path == null) return Link.BAD_ARG;
            DeviceStandIn d = RemoteFiles.connectedDevice(r.context);
            if (d == null) return Link.UNREACHABLE;
            try {
                RandomAccessFile f = d.disk().openRead(path);
                if (f == null) return Link.NOT_FOUND;
                f.seek(Math.max(0, fileOffset));
                r.file = f;
                return Link.OK;
            } catch (IOException e) {
                return Link.BAD_ARG;
            }
        }

        @Implementation
        protected static int jniRead(long h, byte[] buf, long max, long[] size, int opts) {
            RemoteFiles.Reader r = Link.get(h, RemoteFiles.Reader.class);
            if (r == null || r.file == null) return Link.BAD_STATE;
            if (RemoteFiles.connectedDevice(r.context) == null) return Link.UNREACHABLE;
            try {
                int n = r.file.read(buf, 0, (int) Math.min(max, buf.length));
                if (n <= 0) {
                    size[0] = 0;
                    return 8;
                }
                size[0] = n;
                return Link.OK;
            } catch (IOException e) {
                return Link.BAD_ARG;
            }
        }

        @Implementation
        protected static int jniClose(long h, int opts) {
            RemoteFiles.Reader r = Link.get(h, RemoteFiles.Reader.class);
            if (r == null) return Link.BAD_ARG;
            RemoteFiles.closeQuietly(r.file);
            r.file = null;
            return Link.OK;
        }
    }

    @Implements(TpRemoteFileWriter.class)
    public static class ShadowWriter {
        @Implementation
        protected static int jniCreate(long[] out, long context) {
            RemoteFiles.Context c = Link.get(context, RemoteFiles.Context.class);
            if (c == null) return Link.BAD_ARG;
            out[0] = Link.put(new RemoteFiles.Writer(c));
            return Link.OK;
        }

        @Implementation
        protected static int jniFree(long h) {
            RemoteFiles.Writer w = Link.get(h, RemoteFiles.Writer.class);
            if (w != null) RemoteFiles.closeQuietly(w.file);
            Link.free(h);
            return Link.OK;
        }

        /** The flags come in the offset slot; bit 31 set means "overwrite an existing file". */
        @Implementation
        protected static int jniOpen(long h, String path, long flags, long size, long fileOffset, int createMode, int fileMode) {
            RemoteFiles.Writer w = Link.get(h, RemoteFiles.Writer.class);
            if (w == null || path == null) return Link.BAD_ARG;
            DeviceStandIn d = RemoteFiles.connectedDevice(w.context);
            if (d == null) return Link.UNREACHABLE;
            boolean overwrite = (flags & 0x80000000L) != 0;
            int rc = d.disk().create(path, overwrite);
            if (rc != Link.OK) return rc;
            try {
                w.file = new RandomAccessFile(d.disk().file(path), "rw");
                w.path = path;
                return Link.OK;
            } catch (IOException e) {
                return Link.BAD_ARG;
            }
        }

        /** The length of data to write comes in the second slot. */
        @Implementation
        protected static int jniWrite(long h, byte[] buf, long length, long[] written, int opts) {
            RemoteFiles.Writer w = Link.get(h, RemoteFiles.Writer.class);
            if (w == null || w.file == null) return Link.BAD_STATE;
            if (RemoteFiles.connectedDevice(w.context) == null) return Link.UNREACHABLE;
            if (length < 0 || length > buf.length) return Link.BAD_ARG;
            try {
                w.file.write(buf, 0, (int) length);
                written[0] = length;
                return Link.OK;
            } catch (IOException e) {
                return Link.BAD_ARG;
            }
        }

        @Implementation
        protected static int jniClose(long h, int opts) {
            RemoteFiles.Writer w = Link.get(h, RemoteFiles.Writer.class);
            if (w == null) return Link.BAD_ARG;
            if (w.file == null) return Link.OK;
            RemoteFiles.closeQuietly(w.file);
            w.file = null;
            DeviceStandIn d = RemoteFiles.connectedDevice(w.context);
            if (d != null) {
                d.disk().written(w.path);
                RemoteFiles.announce(d);
            }
            return Link.OK;
        }
    }

    @Implements(TpRemoteFileShell.class)
    public static class ShadowShell {
        @Implementation
        protected static int jniCreate(long[] out, long manager) {
            RemoteFiles.Manager m = Link.get(manager, RemoteFiles.Manager.class);
            if (m == null) return Link.BAD_ARG;
            out[0] = Link.put(new RemoteFiles.Shell(m));
            return Link.OK;
        }

        @Implementation
        protected static int jniFree(long h) {
            Link.free(h);
            return Link.OK;
        }

        @Implementation
        protected static int jniAddListener(long h, long listener, long app) {
            RemoteFiles.Shell s = Link.get(h, RemoteFiles.Shell.class);
            if (s == null || Link.get(listener) == null) return Link.BAD_ARG;
            s.listener = listener;
            s.app = app;
            return Link.OK;
        }

        private static int transfer(long h, String from, String to, boolean copy) {
            RemoteFiles.Shell s = Link.get(h, RemoteFiles.Shell.class);
            if (s == null) return Link.BAD_ARG;
            DeviceStandIn d = null;
            for (String id : s.manager.connected) {
                DeviceStandIn candidate = Link.device(DeviceStandIn.parseNodeId(id));
                if (candidate != null) d = candidate;
            }
            if (d == null) return Link.UNREACHABLE;
            // The shell names each side "node id:path" (RemoteFileShell's callers); the disk takes the path.
            int rc = d.disk().transfer(from.substring(from.indexOf(':') + 1), to.substring(to.indexOf(':') + 1), copy,
                    (done, total) -> Link.fileEvent(s.app, s.listener, done, total));
            if (rc == Link.OK) RemoteFiles.announce(d);
            return rc;
        }

        @Implementation
        protected static int jniCopyFile(long h, String from, String to, int opts) {
            return transfer(h, from, to, true);
        }

        @Implementation
        protected static int jniMoveFile(long h, String from, String to, int opts) {
            return transfer(h, from, to, false);
        }

        @Implementation
        protected static int jniCancel(long h) {
            return Link.OK;
        }
    }

    @Implements(TpRemoteFileEvent.class)
    public static class ShadowEvent {
        @Implementation
        protected static long[] jniGetData64(long h) {
            long[] data = Link.get(h, long[].class);
            return data == null ? new long[] {0, 0} : data.clone();
        }
    }

    @Implements(TpRemoteFileEventListener.class)
    public static class ShadowEventListener {
        @Implementation
        protected static long jniConstruct(TpRemoteFileEventListener listener) {
            return Link.put(listener);
        }

        @Implementation
        protected static void jniDelete(long h) {
            Link.free(h);
        }
    }
}
