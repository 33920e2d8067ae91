package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the recorder that the app drives (the device itself, not rebuilt): its HTTP web
 * API on 127.0.0.1 ports 64210 and 64220, its media content and streams, its SSDP answer on a
 * loopback UDP socket, and the services that the telepathy link shadows reach (device info and
 * icon, pairing, shares, HDD info, the media server's JSON-RPC, the disk folder of DeviceDisk).
 * Every answer is built from the state loaded from stubs/resources/standins/device.json; POSTs
 * change that state (delete, protect, new flag, resume position, reservation create/delete,
 * bitrate) after checking the X-DTVToken that the app computes:
 * Base64(SHA-1(MAC without colons minus its first 6 hex digits + path + first 256 body chars)).
 * Plain Java: no dependency on the app's classes. Only loopback is ever bound or reached.
 */
public final class DeviceStandIn {
    public static final int PORT_A = 64210, PORT_B = 64220;
    /** Where the device answers M-SEARCH; the app's SSDP setting must point at this address. */
    public static final String SSDP_HOST = "127.0.0.1";
    public static final int SSDP_PORT = 1900;

    private static DeviceStandIn instance;

    private final JSONObject state;
    private final DeviceDisk disk;
    private final byte[] nodeId;
    private final List<HttpServer> servers = new ArrayList<>();
    private final Set<String> capturedBy = new HashSet<>();
    private final Map<String, String> clientNames = new LinkedHashMap<>();
    private final long bootTime = System.currentTimeMillis();
    private final Map<String, Integer> generations = new LinkedHashMap<>();
    private int nextReservationId = 9100;
    private DatagramSocket ssdp;
    private Thread ssdpThread;
    private ExecutorService pool;

    /** Where the JVM's running device leaves its stop: each Robolectric sandbox loads this class anew. */
    private static final String RUNNING = "standins.device.stop";

    /**
     * Starts the device once per sandbox (later calls return the running one); a device that another
     * sandbox left running is stopped first, with that sandbox's port forwards, since both listen on
     * the same ports.
     */
    public static synchronized DeviceStandIn start() throws IOException {
        if (instance == null) {
            Object previous = System.getProperties().remove(RUNNING);
            if (previous instanceof Runnable) ((Runnable) previous).run();
            DeviceStandIn d = new DeviceStandIn();
            d.listen();
            instance = d;
            System.getProperties().put(RUNNING, (Runnable) () -> {
                stop();
                Link.reset();
            });
        }
        return instance;
    }

    /** The running device, or null before start(). */
    public static synchronized DeviceStandIn get() {
        return instance;
    }

    private DeviceStandIn() throws IOException {
        try (InputStream in = DeviceStandIn.class.getResourceAsStream("/standins/device.json")) {
            if (in == null) throw new IOException("standins/device.json is not on the class path");
            state = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            disk = new DeviceDisk(state.optJSONObject("media"));
            nodeId = parseNodeId(state.getString("nodeId"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        for (String g : new String[] {"dtvChannelList", "bsChannelList", "csChannelList", "recContentsList",
                "dtvChannelLogo", "bsChannelLogo", "csChannelLogo"}) {
            generations.put(g, 1);
        }
    }

    private void listen() throws IOException {
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "device-standin");
            t.setDaemon(true);
            return t;
        });
        for (int port : new int[] {PORT_A, PORT_B}) {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
            s.createContext("/", ex -> {
                try {
                    handle(ex, port);
                } catch (Exception e) {
                    send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    ex.close();
                }
            });
            s.setExecutor(pool);
            s.start();
            servers.add(s);
        }
        try {
            ssdp = new DatagramSocket(null);
            ssdp.setReuseAddress(true);
            ssdp.bind(new InetSocketAddress(InetAddress.getByName(SSDP_HOST), SSDP_PORT));
            ssdpThread = new Thread(this::answerSsdp, "device-standin-ssdp");
            ssdpThread.setDaemon(true);
            ssdpThread.start();
        } catch (SocketException e) {
            System.err.println("device stand-in: SSDP port " + SSDP_PORT + " not available on loopback: " + e);
        }
    }

    // ---------------------------------------------------------------- identity

    static byte[] parseNodeId(String text) {
        String hex = text.replace("-", "");
        byte[] b = new byte[16];
        for (int i = 0; i < 16; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public byte[] nodeId() {
        return nodeId.clone();
    }

    public String nodeIdText() {
        return state.optString("nodeId");
    }

    public String macAddr() {
        return state.optString("macAddr");
    }

    public DeviceDisk disk() {
        return disk;
    }

    /**
     * A change of the device's own state, as a test makes it happen (a fuller disk, a share
     * request waiting): one top-level entry of device.json, e.g. {@code set("hdd", "[{...}]")}
     * (JSON text). Every later answer is computed from the new state.
     */
    public synchronized void set(String key, String json) throws JSONException {
        state.put(key, new JSONObject("{\"v\":" + json + "}").get("v"));
    }

    /** The loopback port behind a port forward's remote port (the media server port 8081 is 64210's). */
    public int portFor(int remotePort) {
        if (remotePort == PORT_A || remotePort == 8081) return PORT_A;
        if (remotePort == PORT_B) return PORT_B;
        return -1;
    }

    public String contentBaseUrl() {
        return "http://127.0.0.1:" + PORT_A + "/content";
    }

    // ---------------------------------------------------------------- telepathy-side services

    /** telepathy.device.devicemgr.GetDeviceInfo */
    public synchronized Kv deviceInfo() {
        Kv kv = new Kv().str("UserFriendlyName", state.optString("friendlyName")).str("ModelName", state.optString("modelName"))
                .u32("MacAddrCount", 1).str("MacAddr[0]", macAddr()).u32("IsIDSrcMacAddr[0]", 1)
                .u32("IconCount", 1).str("IconName[0]", "icon.png").u32("IconWidth[0]", 48).u32("IconHeight[0]", 48)
                .str("IconMimeType[0]", "image/png").u32("IconDepth[0]", 24);
        JSONArray caps = state.optJSONArray("capabilities");
        int n = caps == null ? 0 : caps.length();
        kv.u32("CapabilityCount", n);
        for (int i = 0; i < n; i++) kv.str("Capability[" + i + "]", caps.optString(i));
        return kv;
    }

    /** telepathy.device.devicemgr.GetIcon: the named icon's bytes, or null. */
    public byte[] icon(String name) {
        if (!"icon.png".equals(name)) return null;
        try (InputStream in = DeviceStandIn.class.getResourceAsStream("/standins/icon.png")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * telepathy.device.devcapture2.CaptureDevice on the device side: 0 when the phone is let in.
     * The name that the phone sends for remote access (NexTVRA DeviceFriendlyName, null when it
     * asks for none) is the name it is registered under.
     */
    public synchronized int capture(String phoneId, String name) {
        if (!state.optBoolean("pairable", true) && !capturedBy.contains(phoneId)) return 1;
        capturedBy.add(phoneId);
        if (name != null) clientNames.put(phoneId, name);
        return 0;
    }

    /** The device's answer to a phone's remote-access (NexTVRA) registration: 0, or its error code (state "raRegisterResult"). */
    public synchronized int raRegisterResult() {
        return state.optInt("raRegisterResult", 0);
    }

    /** How long a phone's remote-access (NexTVRA) registration lasts from its capture, in days (state "remoteAccessDays", 90). */
    public synchronized long remoteAccessDays() {
        return state.optLong("remoteAccessDays", 90L);
    }

    /** The names under which phones are registered for remote access on this device. */
    public synchronized List<String> registeredNames() {
        return new ArrayList<>(clientNames.values());
    }

    /** Whether the device answers the telepathy LAN discovery (state "telepathyDiscovery"; old software answers SSDP only). */
    public synchronized boolean answersDiscovery() {
        return state.optBoolean("telepathyDiscovery", true);
    }

    public synchronized void release(String phoneId) {
        capturedBy.remove(phoneId);
        clientNames.remove(phoneId);
    }

    public synchronized boolean isCaptured(String phoneId) {
        return capturedBy.contains(phoneId);
    }

    /** nasne.device.devicereg.GetSharedName */
    public synchronized Kv sharedNames() {
        JSONObject s = state.optJSONObject("shares");
        JSONArray names = s == null ? null : s.optJSONArray("sharedNames");
        Kv kv = new Kv().str("NASName", s == null ? "" : s.optString("nasName"));
        int n = names == null ? 0 : names.length();
        kv.u32("Count", n);
        for (int i = 0; i < n; i++) kv.str("SharedName[" + i + "]", names.optString(i));
        return kv;
    }

    /** nasne.device.devicereg.GetHDDInfo: one row per volume; the free size follows the disk folder's use. */
    public synchronized Kv hddInfo() {
        JSONArray hdd = state.optJSONArray("hdd");
        int n = hdd == null ? 0 : hdd.length();
        Kv kv = new Kv().u32("Count", n);
        for (int i = 0; i < n; i++) {
            JSONObject v = hdd.optJSONObject(i);
            long used = i == 0 ? usedBytes(disk.file("/disk0")) : 0;
            kv.u64("FreeVolumeSize[" + i + "]", Math.max(0, v.optLong("free") - used));
            kv.u64("TotalVolumeSize[" + i + "]", v.optLong("total"));
        }
        return kv;
    }

    private static long usedBytes(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long s = 0;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) s += usedBytes(k);
        return s;
    }

    /** nasne.device.devicereg.GetPrivateShareInfo / GetBackupInfo: this device has none set up. */
    public Kv emptyList() {
        return new Kv().u32("Count", 0);
    }

    // ---------------------------------------------------------------- HTTP

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static void json(HttpExchange ex, JSONObject o) throws IOException {
        send(ex, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("errorcode", 0);
    }

    private static JSONObject err(int code) throws JSONException {
        return new JSONObject().put("errorcode", code);
    }

    boolean tokenMatches(String path, String body, String token) {
        try {
            String mac = macAddr().replace(":", "").substring(6);
            String capped = body.length() > 256 ? body.substring(0, 256) : body;
            byte[] d = MessageDigest.getInstance("SHA-1").digest((mac + path + capped).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(d).equals(token);
        } catch (Exception e) {
            return false;
        }
    }

    private void handle(HttpExchange ex, int port) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            if (!tokenMatches(path, body, ex.getRequestHeaders().getFirst("X-DTVToken"))) {
                send(ex, 403, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            json(ex, post(path, query(body)));
            return;
        }
        // The media server (remote port 8081) also serves a file by its device path, as the
        // music player asks for it.
        if (path.startsWith("/content/") || path.startsWith("/disk")) {
            File f = disk.file(path.startsWith("/content/") ? path.substring("/content".length()) : path);
            if (f == null || !f.isFile()) send(ex, 404, "text/plain", new byte[0]);
            else stream(ex, f, DeviceDisk.mimeOf(f.getName()));
            return;
        }
        if (path.startsWith("/web/video/")) {
            // Recordings and live channels are all served from the one clip of the disk folder.
            boolean known = path.endsWith("/ch") ? findChannel(q) != null : findTitle(q.get("id")) != null;
            File clip = disk.file("/disk0/share/Video/clip.avi");
            if (!known || clip == null || !clip.isFile()) send(ex, 404, "text/plain", new byte[0]);
            else stream(ex, clip, "video/x-msvideo");
            return;
        }
        switch (path) {
            case "/upnp/description.xml":
                send(ex, 200, "text/xml", description().getBytes(StandardCharsets.UTF_8));
                return;
            case "/icon.png":
                send(ex, 200, "image/png", icon("icon.png"));
                return;
            case "/chEpg/channelLogoDataGet":
                send(ex, 200, "application/octet-stream", logoData(Integer.parseInt(q.getOrDefault("broadcastingType", "0"))));
                return;
            case "/recorded/recordedContentThumbnailGet": {
                JSONObject t = findTitle(q.get("id"));
                if (t == null || !"1".equals(q.get("thumbnailEntryId")) && !"0".equals(q.get("thumbnailEntryId"))) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, "application/octet-stream", thumbnail(t));
                return;
            }
            case "/recorded/SEMapDataGet": {
                JSONObject t = findTitle(q.get("id"));
                if (t == null) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, "application/octet-stream", seMap(t, "1".equals(q.get("mobileFlag"))));
                return;
            }
            case "/recorded/thumbnailMapGet": {
                JSONObject t = findTitle(q.get("id"));
                if (t == null) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, "application/octet-stream", thumbnailMap());
                return;
            }
            case "/recorded/recordedContentChpDataGet": {
                JSONObject t = findTitle(q.get("id"));
                if (t == null) { send(ex, 404, "text/plain", new byte[0]); return; }
                byte[] all = chapters(t);
                int off = Math.min(all.length, Integer.parseInt(q.getOrDefault("offset", "0")));
                int len = Math.min(all.length - off, Integer.parseInt(q.getOrDefault("length", String.valueOf(all.length))));
                byte[] part = new byte[len];
                System.arraycopy(all, off, part, 0, len);
                send(ex, 200, "application/octet-stream", part);
                return;
            }
            default:
                json(ex, get(path, q));
        }
    }

    /** Serves a file with byte ranges ("Range: bytes=a-b"), as a media server does. */
    private static void stream(HttpExchange ex, File f, String type) throws IOException {
        long size = f.length(), from = 0, to = size - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", 2);
            if (!r[0].isEmpty()) from = Long.parseLong(r[0].trim());
            if (r.length > 1 && !r[1].trim().isEmpty()) to = Math.min(to, Long.parseLong(r[1].trim()));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                send(ex, 416, type, new byte[0]);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", type);
        long len = to - from + 1;
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, len);
        try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream os = ex.getResponseBody()) {
            raf.seek(from);
            byte[] buf = new byte[8192];
            while (len > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, len));
                if (n <= 0) break;
                os.write(buf, 0, n);
                len -= n;
            }
        }
    }

    private String description() {
        return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType>"
                + "<friendlyName>" + xml(state.optString("friendlyName")) + "</friendlyName>"
                + "<modelName>" + xml(state.optString("modelName")) + "</modelName>"
                + "<UDN>uuid:" + nodeIdText() + "</UDN>"
                + "<iconList><icon><mimetype>image/png</mimetype><width>48</width><height>48</height><depth>24</depth><url>/icon.png</url></icon></iconList>"
                + "</device></root>\n";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void answerSsdp() {
        byte[] buf = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ssdp.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (!msg.startsWith("M-SEARCH")) continue;
                String st = null;
                for (String line : msg.split("\r\n")) {
                    if (line.toUpperCase(Locale.ROOT).startsWith("ST:")) st = line.substring(3).trim();
                }
                if (st == null || !(st.equals("ssdp:all") || st.equals("upnp:rootdevice"))) continue;
                String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                        + "LOCATION: http://127.0.0.1:" + PORT_A + "/upnp/description.xml\r\n"
                        + "SERVER: Linux/1.0 UPnP/1.0 device-standin/1.0\r\nST: upnp:rootdevice\r\n"
                        + "USN: uuid:" + nodeIdText() + "::upnp:rootdevice\r\n\r\n";
                byte[] r = reply.getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(r, r.length, p.getAddress(), p.getPort()));
            } catch (IOException e) {
                if (ssdp.isClosed()) return;
            }
        }
    }

    // ---------------------------------------------------------------- web API: GET

    private JSONObject findTitle(String id) {
        JSONArray titles = state.optJSONArray("titles");
        for (int i = 0; id != null && titles != null && i < titles.length(); i++) {
            if (id.equals(titles.optJSONObject(i).optString("id"))) return titles.optJSONObject(i);
        }
        return null;
    }

    private JSONObject findChannel(Map<String, String> q) {
        JSONArray chs = state.optJSONArray("channels");
        for (int i = 0; chs != null && i < chs.length(); i++) {
            JSONObject c = chs.optJSONObject(i);
            boolean match = true;
            for (String k : new String[] {"networkId", "transportStreamId", "serviceId"}) {
                String v = q.get(k);
                if (v == null) v = q.get(k.equals("networkId") ? "nid" : k.equals("transportStreamId") ? "tsid" : "svid");
                if (v == null) { match = false; break; }
                int want = q.containsKey(k) ? Integer.parseInt(v) : Integer.parseInt(v, 16);
                if (c.optInt(k) != want) match = false;
            }
            if (match) return c;
        }
        return null;
    }

    /** A channel as channelListGet2 / channelInfoGet2 give it: the service plus its current event. */
    private static JSONObject channelJson(JSONObject c, boolean withLong) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : new String[] {"broadcastingType", "networkId", "transportStreamId", "serviceId", "serviceType",
                "channelNumber", "branchNumber", "serviceName", "serviceProviderName", "freqChannelNo"}) {
            o.put(k, c.get(k));
        }
        o.put("tmporaryServiceFlag", 0).put("contract", 1).put("freeCAMode", 0).put("remoteInhibitFlag", 0).put("EITFreeCAMode", 0);
        JSONObject now = c.optJSONObject("now");
        o.put("eventValidityFlag", now == null ? 0 : 1);
        if (now != null) {
            o.put("eventId", now.getInt("eventId")).put("title", now.getString("title")).put("description", now.getString("description"))
                    .put("startDateTime", now.getString("startDateTime")).put("duration", now.getLong("duration"))
                    .put("genre", now.optJSONArray("genre")).put("audioInfo", new JSONArray().put(new JSONObject().put("componentTag", 16).put("componentType", 3)))
                    .put("parentalRating", 0);
            if (withLong) o.put("descriptionLong", now.optString("descriptionLong"));
        }
        return o;
    }

    private static JSONObject titleJson(JSONObject t, boolean withLong) throws JSONException {
        JSONObject o = new JSONObject(t.toString());
        o.remove("descriptionLong");
        if (withLong) o.put("descriptionLong", t.optString("descriptionLong"));
        o.put("audioInfo", new JSONArray().put(new JSONObject().put("componentTag", 16).put("componentType", 3)));
        return o;
    }

    private static JSONObject page(JSONArray all, Map<String, String> q) throws JSONException {
        int start = Integer.parseInt(q.getOrDefault("startingIndex", "0"));
        int count = Integer.parseInt(q.getOrDefault("requestedCount", "0"));
        JSONArray items = new JSONArray();
        for (int i = start; i < all.length() && (count <= 0 || items.length() < count); i++) items.put(all.get(i));
        return ok().put("totalMatches", all.length()).put("numberReturned", items.length()).put("item", items);
    }

    private synchronized JSONObject get(String path, Map<String, String> q) throws JSONException {
        switch (path) {
            case "/status/softwareVersionGet":
                return ok().put("softwareVersion", state.optString("softwareVersion"));
            case "/status/networkIfInfoGet":
                // The address is always loopback in this stub, whereas a recorder on a network
                // reports the address of its own network interface.
                return ok().put("macAddr", macAddr()).put("ipAddr", "127.0.0.1");
            case "/status/isFinishSetup":
                return ok().put("finishSetUpFlag", state.optInt("finishSetUpFlag"));
            case "/status/parentalRatingInfoGet":
                return ok().put("parentalRatingInfo", state.optInt("parentalRatingInfo"));
            case "/status/mobileBitrateInfoGet":
                return ok().put("bitrateInfo", state.optInt("bitrateInfo"));
            case "/status/boxStatusListGet":
            case "/status/boxStatusListGet2": {
                JSONObject o = ok().put("tuningStatus", new JSONObject(state.optJSONObject("tuner").toString()))
                        .put("BCASCardInsertStatus", new JSONObject().put("status", state.optInt("bcasCardStatus")));
                for (Map.Entry<String, Integer> g : generations.entrySet()) o.put(g.getKey(), new JSONObject().put("generation", g.getValue()));
                return o;
            }
            case "/status/channelListGet2": {
                int type = Integer.parseInt(q.getOrDefault("broadcastingType", "0"));
                JSONArray out = new JSONArray();
                JSONArray chs = state.optJSONArray("channels");
                for (int i = 0; chs != null && i < chs.length(); i++) {
                    JSONObject c = chs.getJSONObject(i);
                    if (type == 99 || c.getInt("broadcastingType") == type) out.put(channelJson(c, false));
                }
                return ok().put("number", out.length()).put("channel", out);
            }
            case "/status/channelInfoGet2": {
                JSONObject c = findChannel(q);
                return c == null ? err(1) : ok().put("channel", channelJson(c, "1".equals(q.get("withDescriptionLong"))));
            }
            case "/status/dtcpipClientListGet": {
                JSONArray cl = state.optJSONArray("dtcpClients");
                return ok().put("number", cl == null ? 0 : cl.length()).put("client", cl == null ? new JSONArray() : cl);
            }
            case "/status/dmsStreamStopReasonListGet": {
                // The device's reasons for streams it stopped ("reason" codes), newest first; none kept here.
                JSONArray reasons = state.optJSONArray("stopReasons");
                return ok().put("number", reasons == null ? 0 : reasons.length()).put("stopReasonList", reasons == null ? new JSONArray() : reasons);
            }
            case "/remoteAccess/dr/registerRequestListGet":
            case "/remoteAccess/sync/syncDTVTunerListGet_2": {
                JSONArray t = state.optJSONArray("registerRequests");
                return ok().put("number", t == null ? 0 : t.length()).put("dtvTuner", t == null ? new JSONArray() : t);
            }
            case "/recorded/recordedContentCountGet":
                return ok().put("count", state.getJSONArray("titles").length());
            case "/recorded/titleListGet": {
                boolean withLong = "1".equals(q.get("withDescriptionLong"));
                JSONArray all = new JSONArray();
                JSONArray titles = state.getJSONArray("titles");
                for (int i = 0; i < titles.length(); i++) {
                    JSONObject t = titles.getJSONObject(i);
                    if (q.containsKey("id") && !q.get("id").equals(t.optString("id"))) continue;
                    all.put(titleJson(t, withLong));
                }
                return page(all, q);
            }
            case "/recorded/recordedContentChpDataSizeGet": {
                JSONObject t = findTitle(q.get("id"));
                return t == null ? err(1) : ok().put("size", chapters(t).length);
            }
            case "/schedule/reservedListGet": {
                JSONArray rs = state.getJSONArray("reservations");
                JSONArray all = new JSONArray();
                // filter 1: only the reservations that are recording now
                for (int i = 0; i < rs.length(); i++) {
                    if (!"1".equals(q.get("filter")) || rs.getJSONObject(i).optInt("recordingFlag") == 1) all.put(rs.get(i));
                }
                return page(all, q);
            }
            default:
                return err(-1);
        }
    }

    // ---------------------------------------------------------------- web API: POST

    private synchronized JSONObject post(String path, Map<String, String> f) throws JSONException {
        switch (path) {
            case "/config/mobileBitrateInfoSet":
                state.put("bitrateInfo", Integer.parseInt(f.getOrDefault("bitrateInfo", "0")));
                return ok();
            case "/recorded/titleDelete": {
                JSONArray titles = state.getJSONArray("titles");
                for (int i = 0; i < titles.length(); i++) {
                    JSONObject t = titles.getJSONObject(i);
                    if (t.optString("id").equals(f.get("id"))) {
                        if (t.optInt("protectFlag") == 1) return err(2);
                        titles.remove(i);
                        bump("recContentsList");
                        return ok();
                    }
                }
                return err(1);
            }
            case "/recorded/titleUpdate": {
                JSONObject t = findTitle(f.get("id"));
                if (t == null) return err(1);
                if (f.containsKey("protectFlag")) t.put("protectFlag", Integer.parseInt(f.get("protectFlag")));
                if (f.containsKey("newFlag")) t.put("newFlag", Integer.parseInt(f.get("newFlag")));
                bump("recContentsList");
                return ok();
            }
            case "/recorded/recordedContentResumePositionSet": {
                JSONObject t = findTitle(f.get("id"));
                if (t == null) return err(1);
                t.put("resumePosition", Long.parseLong(f.getOrDefault("position", "0")));
                return ok();
            }
            case "/schedule/reservedInfoCreate": {
                JSONObject r = new JSONObject();
                for (String k : new String[] {"title", "startDateTime", "userData"}) r.put(k, f.getOrDefault(k, ""));
                for (String k : new String[] {"duration", "conditionId", "quality", "broadcastingType", "serviceId", "eventId", "storageId", "creatorId"}) {
                    r.put(k, Long.parseLong(f.getOrDefault(k, "0")));
                }
                r.put("conditionId", f.getOrDefault("conditionId", "1"));
                JSONObject ch = null;
                JSONArray chs = state.getJSONArray("channels");
                for (int i = 0; i < chs.length(); i++) {
                    if (chs.getJSONObject(i).getInt("serviceId") == r.getInt("serviceId")) ch = chs.getJSONObject(i);
                }
                r.put("channelName", ch == null ? "" : ch.getString("serviceName")).put("channelNumber", ch == null ? 0 : ch.getLong("channelNumber"));
                r.put("description", "").put("captionInfo", 0).put("componentType", 179).put("recordingFlag", 0).put("priority", "0")
                        .put("genre", new JSONArray());
                int conflict = overlaps(r) ? 1 : 0;
                long free = hddInfo().getLong("FreeVolumeSize[0]", 0);
                int alert = free < r.getLong("duration") * 1000000L ? 1 : 0;
                r.put("conflictId", conflict).put("mediaRemainAlertId", alert);
                String id = String.valueOf(nextReservationId++);
                r.put("id", id);
                // A reservation of a channel's programme on air now starts recording it on the tuner.
                JSONObject now = ch == null ? null : ch.optJSONObject("now");
                if (now != null && now.optLong("eventId") == r.getLong("eventId")) {
                    r.put("recordingFlag", 1);
                    state.put("idleTuner", state.getJSONObject("tuner"));
                    state.put("tuner", new JSONObject().put("status", 3).put("networkId", ch.getInt("networkId"))
                            .put("transportStreamId", ch.getInt("transportStreamId")).put("serviceId", ch.getInt("serviceId")));
                }
                state.getJSONArray("reservations").put(r);
                return ok().put("id", id).put("conflictId", conflict).put("mediaRemainAlertId", alert);
            }
            case "/schedule/reservedInfoDelete": {
                JSONArray rs = state.getJSONArray("reservations");
                for (int i = 0; i < rs.length(); i++) {
                    if (rs.getJSONObject(i).optString("id").equals(f.get("id"))) {
                        // Deleting the reservation that records now stops the tuner's recording.
                        if (rs.getJSONObject(i).optInt("recordingFlag") == 1 && state.has("idleTuner")) state.put("tuner", state.remove("idleTuner"));
                        rs.remove(i);
                        return ok();
                    }
                }
                return err(1);
            }
            default:
                return err(-1);
        }
    }

    private void bump(String generation) {
        generations.put(generation, generations.get(generation) + 1);
    }

    private static long parseTime(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT).parse(s).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    private boolean overlaps(JSONObject r) throws JSONException {
        long s = parseTime(r.getString("startDateTime")), e = s + r.getLong("duration") * 1000L;
        JSONArray rs = state.getJSONArray("reservations");
        for (int i = 0; i < rs.length(); i++) {
            JSONObject o = rs.getJSONObject(i);
            long os = parseTime(o.getString("startDateTime")), oe = os + o.getLong("duration") * 1000L;
            if (s >= 0 && os >= 0 && s < oe && os < e) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- binary answers

    /**
     * Channel logos of one broadcasting type, in the layout that the NcbNativeInterface shadow
     * reads (big-endian): "LOGO", u16 year, u8 month (0-11), u8 day, u8 hour, u8 minute,
     * u8 second, u16 count, then per logo u16 service id, u16 channel number, u32 size, PNG bytes.
     */
    private byte[] logoData(int broadcastingType) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(bootTime);
        out.writeBytes("LOGO");
        out.writeShort(c.get(Calendar.YEAR));
        out.writeByte(c.get(Calendar.MONTH));
        out.writeByte(c.get(Calendar.DAY_OF_MONTH));
        out.writeByte(c.get(Calendar.HOUR_OF_DAY));
        out.writeByte(c.get(Calendar.MINUTE));
        out.writeByte(c.get(Calendar.SECOND));
        List<byte[]> pngs = new ArrayList<>();
        List<int[]> ids = new ArrayList<>();
        JSONArray chs = state.optJSONArray("channels");
        for (int i = 0; chs != null && i < chs.length(); i++) {
            JSONObject ch = chs.optJSONObject(i);
            if (ch.optInt("broadcastingType") != broadcastingType) continue;
            try (InputStream in = DeviceStandIn.class.getResourceAsStream("/standins/logos/" + ch.optInt("serviceId") + ".png")) {
                if (in == null) continue;
                pngs.add(in.readAllBytes());
                ids.add(new int[] {ch.optInt("serviceId"), ch.optInt("channelNumber")});
            }
        }
        out.writeShort(pngs.size());
        for (int i = 0; i < pngs.size(); i++) {
            out.writeShort(ids.get(i)[0]);
            out.writeShort(ids.get(i)[1]);
            out.writeInt(pngs.get(i).length);
            out.write(pngs.get(i));
        }
        return bytes.toByteArray();
    }

    /**
     * A recording's thumbnail as the app reads it: 360 x 240 pixels, YUYV (Y0 U Y1 V, two bytes a
     * pixel), a vertical band of the title's own colour over a grey ramp.
     */
    private static byte[] thumbnail(JSONObject t) {
        // The picture is generated from the hash of the title id rather than taken from the
        // recording, so titles differ only in the colour of the middle band; a recorder's
        // thumbnail shows a frame of the recording itself.
        int w = 360, h = 240;
        int seed = t.optString("id").hashCode();
        int u = 64 + (seed & 0x7F), v = 64 + ((seed >> 7) & 0x7F);
        byte[] out = new byte[w * h * 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x += 2) {
                int i = (y * w + x) * 2;
                int luma = 40 + (x * 180 / w);
                boolean band = x > w / 3 && x < 2 * w / 3;
                out[i] = (byte) luma;
                out[i + 1] = (byte) (band ? u : 128);
                out[i + 2] = (byte) luma;
                out[i + 3] = (byte) (band ? v : 128);
            }
        }
        return out;
    }

    /**
     * Seek map in the layout that the NcbNativeInterface shadow reads (big-endian): "SEMP",
     * u32 count, then count pairs of u32 second and u64 byte offset, one every 10 s, the bytes
     * spread over the stream's size (mobile or main).
     */
    private static byte[] seMap(JSONObject t, boolean mobile) throws IOException {
        long duration = t.optLong("duration");
        JSONObject sizes = t.optJSONObject("containerSize");
        long size = sizes == null ? 0 : sizes.optLong(mobile ? "mobile" : "main");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("SEMP");
        int n = (int) (duration / 10) + 1;
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            long sec = Math.min(duration, i * 10L);
            out.writeInt((int) sec);
            out.writeLong(duration == 0 ? 0 : size * sec / duration);
        }
        return bytes.toByteArray();
    }

    /** Thumbnail map header: big-endian length, version byte, 24-bit images per second (90 kHz ticks). */
    private static byte[] thumbnailMap() {
        ByteBuffer b = ByteBuffer.allocate(8);
        b.putInt(4).put((byte) 1).put((byte) 0).put((byte) 0).put((byte) 90);
        return b.array();
    }

    /**
     * Chapter records (little-endian): i64 timestamp, 360 units a millisecond past the thumbnail
     * map's base as ChapterLoader counts them (it divides by 360 into the player's ms), i32 type
     * (1), i32 length; one chapter every 10 minutes of the recording.
     */
    private static byte[] chapters(JSONObject t) {
        long duration = t.optLong("duration");
        int n = (int) (duration / 600) + 1;
        ByteBuffer b = ByteBuffer.allocate(n * 16).order(ByteOrder.LITTLE_ENDIAN);
        long base = ((long) 90 << 9) / 90 * 360;
        for (int i = 0; i < n; i++) {
            long sec = i * 600L;
            b.putLong(base + sec * 1000L * 360).putInt(1).putInt((int) Math.min(600, duration - sec));
        }
        return b.array();
    }

    /** Stops listening (tests that need a fresh device call this, then start()). */
    public static synchronized void stop() {
        if (instance == null) return;
        for (HttpServer s : instance.servers) s.stop(0);
        if (instance.ssdp != null) {
            instance.ssdp.close();
            try {
                instance.ssdpThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        instance.pool.shutdownNow();
        instance = null;
    }
}
