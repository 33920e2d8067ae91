package standins;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the native telepathy runtime of the phone (libtelepathyjni and the master
 * process behind it): the handle table of its objects, the phone's own services that RPCs to
 * the local node reach (udev discovery, device capture, port forwarding, device manager,
 * remote-access manager) and the link to the device stand-in, which answers the RPCs sent to its
 * node id. Events are queued per app and handed out by the app's callback poll. The shadows of
 * com.draratro.telepathy.* call into this class. Return codes: 0 ok, 2 bad argument, 3 bad
 * state, 6 not found, 9 not handled, 202 peer unreachable.
 */
public final class Link {
    public static final int OK = 0, BAD_ARG = 2, BAD_STATE = 3, NOT_FOUND = 6, UNHANDLED = 9, UNREACHABLE = 202;
    static final byte[] ZERO = new byte[16];
    static final byte[] LOCAL = localId();

    private static final AtomicLong nextHandle = new AtomicLong(0x1000);
    private static final Map<Long, Object> handles = new ConcurrentHashMap<>();

    private static byte[] localId() {
        byte[] b = new byte[16];
        b[0] = 2;
        b[1] = (byte) 255;
        return b;
    }

    // ------------------------------------------------------------ handles

    public static long put(Object o) {
        long h = nextHandle.incrementAndGet();
        handles.put(h, o);
        return h;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(long h, Class<T> type) {
        Object o = handles.get(h);
        return type.isInstance(o) ? (T) o : null;
    }

    public static Object get(long h) {
        return handles.get(h);
    }

    public static void free(long h) {
        handles.remove(h);
    }

    public static Kv kv(long h) {
        return get(h, Kv.class);
    }

    // ------------------------------------------------------------ runtime state

    /** The phone's own node id, fixed for the run; the device stand-in sees the phone by it. */
    static final byte[] PHONE = DeviceStandIn.parseNodeId("05FA0E00-0000-0000-0000-0000000000A1");
    static volatile boolean initialized;
    static volatile int masterPort = -1;
    static final List<String> securePaths = new ArrayList<>();

    public static String text(byte[] id) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            if (i == 4 || i == 6 || i == 8 || i == 10) sb.append('-');
            sb.append(String.format("%02X", id[i] & 0xFF));
        }
        return sb.toString();
    }

    /** The device stand-in behind a node id, when it runs; null for any other id. */
    static DeviceStandIn device(byte[] id) {
        DeviceStandIn d = DeviceStandIn.get();
        return d != null && id != null && Arrays.equals(d.nodeId(), id) ? d : null;
    }

    // ------------------------------------------------------------ apps and their event queues

    public static final class Event {
        final Object listener;
        final int type;
        final String s1, s2;
        final long handle;
        final CountDownLatch done = new CountDownLatch(1);

        Event(Object listener, int type, String s1, String s2, long handle) {
            this.listener = listener;
            this.type = type;
            this.s1 = s1;
            this.s2 = s2;
            this.handle = handle;
        }
    }

    public static final class App {
        final BlockingQueue<Event> queue = new LinkedBlockingQueue<>();
        final Map<String, Long> listeners = new ConcurrentHashMap<>();
        volatile boolean closed;
        volatile Event current;
    }

    static final Set<App> apps = ConcurrentHashMap.newKeySet();
    static final Event CLOSE = new Event(null, 0, null, null, 0);

    /** A message as the phone receives or sends it. */
    public static final class Msg {
        String type;
        Kv container = new Kv();
        byte[] src = ZERO, dest = ZERO;
        long appHandle;
    }

    /** Queues a topic message for every app listening on the topic; returns how many got it. */
    static int publish(String topic, String event, Kv container, byte[] src) {
        int n = 0;
        for (App app : apps) {
            Long lh = app.listeners.get(topic);
            Object listener = lh == null ? null : get(lh);
            if (listener == null || app.closed) continue;
            Msg m = new Msg();
            m.type = topic + "." + event;
            m.container = container.copy();
            m.src = src.clone();
            app.queue.add(new Event(listener, 3, event, text(src), put(m)));
            n++;
        }
        return n;
    }

    /** Queues a remote-file progress event for one listener and waits until the poll has run it. */
    static void fileEvent(long appHandle, long listenerHandle, long done, long total) {
        App app = get(appHandle, App.class);
        Object listener = get(listenerHandle);
        if (app == null || listener == null || app.closed) return;
        Event e = new Event(listener, 5, null, null, put(new long[] {done, total}));
        app.queue.add(e);
        try {
            e.done.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    // ------------------------------------------------------------ RPCs

    public static final class Rpc {
        String type;
        byte[] dest = ZERO;
        Kv req;
        byte[] reqBytes;
        Kv resp;
        byte[] respBytes;
        int retCode;
        long appHandle;
    }

    /** Runs an RPC; the result is the transport code, the service's own code goes to retCode. */
    static int call(Rpc rpc) {
        if (!initialized || rpc.type == null) return BAD_STATE;
        rpc.resp = new Kv();
        rpc.respBytes = null;
        Kv req = rpc.req == null ? new Kv() : rpc.req;
        if (Arrays.equals(rpc.dest, LOCAL)) {
            rpc.retCode = local(rpc.type, req, rpc.resp);
            return OK;
        }
        DeviceStandIn d = device(rpc.dest);
        if (d == null) return UNREACHABLE;
        rpc.retCode = remote(d, rpc, req);
        return OK;
    }

    private static int remote(DeviceStandIn d, Rpc rpc, Kv req) {
        Kv resp = rpc.resp;
        switch (rpc.type) {
            case "telepathy.common.echo.Echo":
                return OK;
            case "telepathy.device.devicemgr.GetDeviceInfo":
                resp.assign(d.deviceInfo());
                return OK;
            case "telepathy.device.devicemgr.GetIcon": {
                byte[] icon = d.icon(req.getString("IconName"));
                if (icon == null) return NOT_FOUND;
                resp.data("Icon", icon);
                return OK;
            }
            case "nasne.device.cds.CallApi":
                if (rpc.reqBytes == null) return BAD_ARG;
                rpc.respBytes = d.disk().cds(new String(rpc.reqBytes, StandardCharsets.UTF_8).trim()).getBytes(StandardCharsets.UTF_8);
                return OK;
            case "nasne.device.devicereg.GetSharedName":
                resp.assign(d.sharedNames());
                return OK;
            case "nasne.device.devicereg.GetHDDInfo":
                resp.assign(d.hddInfo());
                return OK;
            case "nasne.device.devicereg.GetPrivateShareInfo":
            case "nasne.device.devicereg.GetBackupInfo":
                resp.assign(d.emptyList());
                return OK;
            default:
                return UNHANDLED;
        }
    }

    // ------------------------------------------------------------ the phone's own services

    private static volatile boolean discoveryStarted, discoverySubscribed, portForwardStarted;
    private static volatile String localName = "Android";
    private static final Map<String, Long> capturedAt = new LinkedHashMap<>();
    private static final Map<String, Forward> forwards = new ConcurrentHashMap<>();

    private static int local(String type, Kv req, Kv resp) {
        switch (type) {
            case "telepathy.device.udevdiscovery.EnableProtocol":
                return "Telepathy".equals(req.getString("Protocol")) ? OK : NOT_FOUND;
            case "telepathy.device.udevdiscovery.GetStatus":
                resp.u32("IsStarted", discoveryStarted ? 1 : 0);
                return OK;
            case "telepathy.device.udevdiscovery.Start":
                discoveryStarted = true;
                return OK;
            case "telepathy.device.udevdiscovery.Stop":
                discoveryStarted = false;
                return OK;
            case "telepathy.device.udevdiscovery.Subscribe":
                discoverySubscribed = true;
                return OK;
            case "telepathy.device.udevdiscovery.Unsubscribe":
                discoverySubscribed = false;
                return OK;
            case "telepathy.device.udevdiscovery.StartDiscovery": {
                if (!discoveryStarted) return BAD_STATE;
                // The LAN search: the device stand-in answers when it runs.
                DeviceStandIn d = DeviceStandIn.get();
                if (d != null && discoverySubscribed && d.answersDiscovery()) {
                    Kv found = new Kv().id("DeviceID", d.nodeId()).str("IpAddr", "127.0.0.1");
                    publish("telepathy.device.udevdiscovery.event", "OnDiscovered", found, d.nodeId());
                }
                return OK;
            }
            case "telepathy.device.udevdiscovery.StopDiscovery":
                return OK;
            case "telepathy.device.devcapture2.CaptureDevice": {
                byte[] target = req.getBytes("TargetDeviceID");
                DeviceStandIn d = device(target);
                if (d == null) return UNREACHABLE;
                Kv ra = req.getLong("SubsystemCount", 0) > 0 ? req.getKv("SubsystemParam[0]") : null;
                int result = d.capture(text(PHONE), ra == null ? null : ra.getString("DeviceFriendlyName"));
                resp.u32("Result", result);
                long subs = req.getLong("SubsystemCount", 0);
                resp.u32("SubsystemCount", subs);
                for (int i = 0; i < subs; i++) {
                    String subsystem = req.getString("SubsystemType[" + i + "]");
                    resp.str("SubsystemType[" + i + "]", subsystem);
                    resp.u32("SubsystemResult[" + i + "]", result != 0 || !"NexTVRA".equals(subsystem) ? result : d.raRegisterResult());
                }
                if (result == 0) {
                    synchronized (capturedAt) {
                        capturedAt.put(text(target), System.currentTimeMillis());
                    }
                }
                return result == 0 ? OK : 1;
            }
            case "telepathy.device.devcapture2.ReleaseDevice": {
                byte[] target = req.getBytes("TargetDeviceID");
                if (target == null) return BAD_ARG;
                boolean had;
                synchronized (capturedAt) {
                    had = capturedAt.remove(text(target)) != null;
                }
                DeviceStandIn d = device(target);
                if (d != null) d.release(text(PHONE));
                return had || req.getLong("ForceRelease", 0) == 1 ? OK : NOT_FOUND;
            }
            case "telepathy.device.devcapture2.GetCapturedDeviceList": {
                List<String> ids;
                synchronized (capturedAt) {
                    ids = new ArrayList<>(capturedAt.keySet());
                }
                resp.u32("Count", ids.size());
                for (int i = 0; i < ids.size(); i++) resp.id("DeviceID[" + i + "]", DeviceStandIn.parseNodeId(ids.get(i)));
                return OK;
            }
            case "telepathy.device.devicemgr.GetDeviceInfo":
                resp.str("UserFriendlyName", localName).str("ModelName", "Android").u32("MacAddrCount", 0)
                        .u32("IconCount", 0).u32("CapabilityCount", 0);
                return OK;
            case "telepathy.device.devicemgr.SetDeviceInfo": {
                String name = req.getString("UserFriendlyName");
                if (name == null) return BAD_ARG;
                localName = name;
                return OK;
            }
            case "telepathy.device.nextvramgr.client.GetNexTVRAStatus": {
                byte[] id = req.getBytes("DeviceID");
                Long at;
                synchronized (capturedAt) {
                    at = id == null ? null : capturedAt.get(text(id));
                }
                resp.u32("RARegistered", at == null ? 0 : 1);
                // A remote-access registration lasts the device's term (90 days) from the capture.
                DeviceStandIn ra = DeviceStandIn.get();
                long days = ra == null ? 90L : ra.remoteAccessDays();
                if (at != null) resp.u32("ExpireInfo", Math.max(0, (at + days * 86400000L - System.currentTimeMillis()) / 1000L));
                return OK;
            }
            case "telepathy.device.portforward.client.Start":
                portForwardStarted = true;
                return OK;
            case "telepathy.device.portforward.client.Stop":
                portForwardStarted = false;
                return OK;
            case "telepathy.device.portforward.client.StartPortForward":
                return startForward(req, resp);
            case "telepathy.device.portforward.client.StopPortForward": {
                Forward f = forwards.remove(String.valueOf(req.getString("Description")));
                if (f == null) return BAD_STATE;
                f.close();
                return OK;
            }
            case "telepathy.device.portforward.client.GetPortForwardState": {
                Forward f = forwards.get(String.valueOf(req.getString("Description")));
                resp.u32("Count", f == null ? 0 : 1);
                if (f != null) resp.u32("ResolvedType[0]", 1).u32("Direction[0]", 1);
                return OK;
            }
            default:
                return UNHANDLED;
        }
    }

    // ------------------------------------------------------------ port forwards

    /** A local TCP listener whose connections are piped to the device stand-in's loopback port. */
    static final class Forward {
        final ServerSocket server;
        final int target;
        final Set<Socket> open = ConcurrentHashMap.newKeySet();

        Forward(int bindPort, int target) throws IOException {
            this.target = target;
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), bindPort));
            Thread t = new Thread(this::accept, "standin-portforward-" + server.getLocalPort());
            t.setDaemon(true);
            t.start();
        }

        private void accept() {
            while (!server.isClosed()) {
                try {
                    Socket in = server.accept();
                    Socket out = new Socket(InetAddress.getLoopbackAddress(), target);
                    open.add(in);
                    open.add(out);
                    pipe(in, out);
                    pipe(out, in);
                } catch (IOException e) {
                    if (server.isClosed()) return;
                }
            }
        }

        private void pipe(Socket from, Socket to) {
            Thread t = new Thread(() -> {
                byte[] buf = new byte[16384];
                try (InputStream is = from.getInputStream()) {
                    OutputStream os = to.getOutputStream();
                    int n;
                    while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
                    to.shutdownOutput();
                } catch (IOException ignored) {
                    // one side closed
                } finally {
                    if (from.isClosed() || to.isOutputShutdown()) {
                        open.remove(from);
                    }
                }
            }, "standin-pipe");
            t.setDaemon(true);
            t.start();
        }

        void close() {
            try {
                server.close();
            } catch (IOException ignored) {
            }
            for (Socket s : open) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static int startForward(Kv req, Kv resp) {
        if (!portForwardStarted) return BAD_STATE;
        String key = req.getString("Description");
        DeviceStandIn d = device(req.getBytes("DeviceID"));
        if (key == null) return BAD_ARG;
        if (d == null) return UNREACHABLE;
        int target = d.portFor((int) req.getLong("RemotePort", -1));
        if (target < 0) return NOT_FOUND;
        Forward existing = forwards.get(key);
        if (existing != null) {
            resp.u32("BindPort", existing.server.getLocalPort());
            return OK;
        }
        try {
            Forward f = new Forward((int) req.getLong("BindPort", 0), target);
            forwards.put(key, f);
            resp.u32("BindPort", f.server.getLocalPort());
            return OK;
        } catch (IOException e) {
            return BAD_ARG;
        }
    }

    /** Closes every forward (the runtime going down). */
    static void closeAll() {
        for (Forward f : forwards.values()) f.close();
        forwards.clear();
        discoveryStarted = discoverySubscribed = portForwardStarted = false;
    }

    /** A fresh phone: no apps, forwards, captures or discovery state (a new test's app). */
    static void reset() {
        closeAll();
        for (App app : apps) {
            app.closed = true;
            app.queue.add(CLOSE);
        }
        apps.clear();
        synchronized (capturedAt) {
            capturedAt.clear();
        }
        localName = "Android";
        initialized = false;
        masterPort = -1;
        synchronized (securePaths) {
            securePaths.clear();
        }
    }

    static Set<String> capturedIds() {
        synchronized (capturedAt) {
            return new LinkedHashSet<>(capturedAt.keySet());
        }
    }
}
