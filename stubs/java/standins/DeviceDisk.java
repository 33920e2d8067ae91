package standins;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the recorder's disks as its remote-file service and its media server see them:
 * a folder on this machine (a fresh temporary copy of stubs/resources/standins/disk, so runs
 * never change the seed) reached by the device paths "/disk0/share/...". It answers stat, list,
 * make/remove/rename, read/write/copy/move, the per-file metadata ("DLNA.Browse.item:format=JSON")
 * computed from the file and the tags in device.json, and the directory update log that the
 * media-cache crawl asks for (GetDirectoryUpdateID / GetDirectoryList).
 * Return codes are the link's: 0 ok, 2 bad argument, 6 not found, 17 already exists.
 */
public final class DeviceDisk {
    public static final int OK = 0, BAD_ARG = 2, NOT_FOUND = 6, EXISTS = 17;

    private final File root;
    private final JSONObject tags;
    private final int rebuildCount = 1;
    /** Directory update log: entry i holds the device path changed by update id i + 1. */
    private final List<String> updates = new ArrayList<>();

    DeviceDisk(JSONObject tags) throws IOException {
        this.tags = tags == null ? new JSONObject() : tags;
        root = Files.createTempDirectory("standin-disk").toFile();
        root.deleteOnExit();
        URL seed = DeviceDisk.class.getResource("/standins/disk");
        if (seed != null && "file".equals(seed.getProtocol())) {
            Path from;
            try {
                from = Paths.get(seed.toURI());
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> walk = Files.walk(from)) {
                for (Path p : (Iterable<Path>) walk::iterator) {
                    Path to = root.toPath().resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(to);
                    else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The seeded folders count as the first updates, so a fresh crawl finds them.
        try (Stream<Path> walk = Files.walk(root.toPath())) {
            walk.filter(Files::isDirectory).map(p -> devicePath(p.toFile())).filter(p -> p.startsWith("/disk"))
                .sorted().forEach(updates::add);
        }
    }

    /** The host folder behind a device path, or null when the path leaves the disk folder. */
    public File file(String devicePath) {
        if (devicePath == null || !devicePath.startsWith("/")) return null;
        File f = new File(root, devicePath.substring(1));
        try {
            String r = root.getCanonicalPath(), c = f.getCanonicalPath();
            return c.equals(r) || c.startsWith(r + File.separator) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    String devicePath(File f) {
        String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        return "/" + rel;
    }

    private synchronized void changed(String devicePath) {
        File f = file(devicePath);
        String dir = f != null && f.isDirectory() ? devicePath : parent(devicePath);
        updates.add(dir);
    }

    static String parent(String devicePath) {
        int i = devicePath.lastIndexOf('/');
        return i <= 0 ? "/" : devicePath.substring(0, i);
    }

    /** stat: {mode, size, mtime in seconds}; mode carries 0x4000 for a folder, 0x8000 for a file. */
    public long[] stat(String devicePath) {
        File f = file(devicePath);
        if (f == null || !f.exists()) return null;
        long mode = f.isDirectory() ? 0x41ED : 0x81A4;
        return new long[] {mode, f.isDirectory() ? 0 : f.length(), f.lastModified() / 1000L};
    }

    public String[] list(String devicePath) {
        File f = file(devicePath);
        if (f == null || !f.isDirectory()) return null;
        String[] names = f.list();
        Arrays.sort(names);
        return names;
    }

    public int mkdir(String p) {
        File f = file(p);
        if (f == null) return BAD_ARG;
        if (f.exists()) return EXISTS;
        if (!f.getParentFile().isDirectory()) return NOT_FOUND;
        if (!f.mkdir()) return BAD_ARG;
        changed(p);
        return OK;
    }

    public int rmdir(String p) {
        File f = file(p);
        if (f == null || !f.isDirectory()) return NOT_FOUND;
        if (!f.delete()) return BAD_ARG;
        changed(parent(p));
        return OK;
    }

    public int unlink(String p) {
        File f = file(p);
        if (f == null || !f.isFile()) return NOT_FOUND;
        if (!f.delete()) return BAD_ARG;
        changed(p);
        return OK;
    }

    public int rename(String from, String to) {
        File a = file(from), b = file(to);
        if (a == null || b == null) return BAD_ARG;
        if (!a.exists()) return NOT_FOUND;
        if (b.exists()) return EXISTS;
        if (!a.renameTo(b)) return BAD_ARG;
        changed(parent(from));
        changed(to);
        return OK;
    }

    /** Copies or moves one file or a whole folder; progress gets (bytes done, bytes total). */
    public int transfer(String from, String to, boolean copy, java.util.function.BiConsumer<Long, Long> progress) {
        File a = file(from), b = file(to);
        if (a == null || b == null) return BAD_ARG;
        if (!a.exists()) return NOT_FOUND;
        if (b.exists()) return EXISTS;
        try {
            long total = size(a);
            long[] done = {0};
            copyTree(a.toPath(), b.toPath(), done, total, progress);
            if (!copy) deleteTree(a);
        } catch (IOException e) {
            return BAD_ARG;
        }
        if (!copy) changed(parent(from));
        changed(to);
        return OK;
    }

    private static long size(File f) {
        if (f.isFile()) return f.length();
        long s = 0;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) s += size(k);
        return s;
    }

    private static void copyTree(Path a, Path b, long[] done, long total, java.util.function.BiConsumer<Long, Long> progress) throws IOException {
        if (Files.isDirectory(a)) {
            Files.createDirectories(b);
            try (Stream<Path> kids = Files.list(a)) {
                for (Path k : (Iterable<Path>) kids::iterator) copyTree(k, b.resolve(k.getFileName().toString()), done, total, progress);
            }
        } else {
            Files.copy(a, b, StandardCopyOption.COPY_ATTRIBUTES);
            done[0] += Files.size(a);
            if (progress != null) progress.accept(done[0], total);
        }
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    /** Opens a file for reading at an offset; null when missing. */
    public RandomAccessFile openRead(String p) throws IOException {
        File f = file(p);
        return f == null || !f.isFile() ? null : new RandomAccessFile(f, "r");
    }

    /** Creates (or, with overwrite, truncates) a file for writing; returns a code. */
    public int create(String p, boolean overwrite) {
        File f = file(p);
        if (f == null) return BAD_ARG;
        if (!f.getParentFile().isDirectory()) return NOT_FOUND;
        if (f.exists() && !overwrite) return EXISTS;
        try {
            Files.write(f.toPath(), new byte[0]);
        } catch (IOException e) {
            return BAD_ARG;
        }
        return OK;
    }

    public void written(String p) {
        changed(p);
    }

    public int setMtime(String p, long seconds) {
        File f = file(p);
        if (f == null || !f.exists()) return NOT_FOUND;
        return f.setLastModified(seconds * 1000L) ? OK : BAD_ARG;
    }

    // ---- media server view ----

    static String mimeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".wav")) return "audio/x-wav";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".avi")) return "video/avi";
        if (n.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    /** Seconds of a RIFF WAVE (data size / byte rate) or of an AVI (frames x µs per frame); -1 else. */
    static double mediaSeconds(File f) {
        try (InputStream in = Files.newInputStream(f.toPath())) {
            byte[] head = new byte[256];
            int n = in.readNBytes(head, 0, head.length);
            ByteBuffer b = ByteBuffer.wrap(head, 0, n).order(ByteOrder.LITTLE_ENDIAN);
            if (n >= 44 && new String(head, 0, 4).equals("RIFF") && new String(head, 8, 4).equals("WAVE")) {
                int byteRate = b.getInt(28);
                for (int i = 12; i + 8 <= n; ) {
                    String id = new String(head, i, 4);
                    int len = b.getInt(i + 4);
                    if (id.equals("data")) return byteRate > 0 ? len / (double) byteRate : -1;
                    i += 8 + len + (len & 1);
                }
            }
            int[] avi = aviHeader(head, n);
            if (avi != null) return avi[0] * (double) avi[1] / 1e6;
        } catch (IOException e) {
            return -1;
        }
        return -1;
    }

    /** From an AVI's avih chunk: {µs per frame, frame count, width, height}; null if not an AVI. */
    public static int[] aviHeader(byte[] head, int n) {
        if (n < 88 || !new String(head, 0, 4).equals("RIFF") || !new String(head, 8, 4).equals("AVI ")) return null;
        for (int i = 12; i + 8 <= n - 40; i++) {
            if (head[i] == 'a' && head[i + 1] == 'v' && head[i + 2] == 'i' && head[i + 3] == 'h') {
                ByteBuffer b = ByteBuffer.wrap(head, 0, n).order(ByteOrder.LITTLE_ENDIAN);
                return new int[] {b.getInt(i + 8), b.getInt(i + 24), b.getInt(i + 40), b.getInt(i + 44)};
            }
        }
        return null;
    }

    /** A res duration as media servers give it, "H:MM:SS.FFF". */
    static String hms(double seconds) {
        long ms = Math.round(seconds * 1000);
        long s = ms / 1000;
        return String.format(Locale.ROOT, "%d:%02d:%02d.%03d", s / 3600, s / 60 % 60, s % 60, ms % 1000);
    }

    /** The per-file metadata as the remote-file meta key "DLNA.Browse.item:format=JSON" gives it. */
    public String metaJson(String devicePath, String contentBaseUrl) {
        File f = file(devicePath);
        if (f == null || !f.exists()) return null;
        try {
            JSONObject item = new JSONObject();
            JSONObject t = tags.optJSONObject(devicePath);
            String name = f.getName();
            item.put("dc:title", t != null && t.has("title") ? t.getString("title") : name.replaceFirst("\\.[^.]*$", ""));
            if (f.isFile()) {
                String mime = mimeOf(name);
                if (t != null) {
                    if (t.has("artist")) item.put("upnp:artist", t.getString("artist"));
                    if (t.has("album")) item.put("upnp:album", t.getString("album"));
                    if (t.has("genre")) item.put("upnp:genre", t.getString("genre"));
                    if (t.has("track")) item.put("upnp:originalTrackNumber", t.getInt("track"));
                    if (t.has("date")) item.put("dc:date", t.getString("date") + "T00:00:00");
                }
                String url = contentBaseUrl + devicePath;
                JSONObject res = new JSONObject();
                res.put("size", String.valueOf(f.length()));
                // Only WAV and AVI files get a duration in this stub; MP3 and MP4 items carry
                // none, though a media server reports a duration for those too.
                double secs = mediaSeconds(f);
                if (secs >= 0) res.put("duration", hms(secs));
                res.put("protocolInfo", "http-get:*:" + mime + ":*");
                res.put("#value", url);
                JSONArray resArray = new JSONArray().put(res);
                if (mime.startsWith("image/")) {
                    JSONObject tn = new JSONObject();
                    tn.put("protocolInfo", "http-get:*:" + mime + ":DLNA.ORG_PN=JPEG_TN");
                    tn.put("#value", url);
                    resArray.put(tn);
                }
                item.put("res", resArray);
            }
            JSONObject meta = new JSONObject().put("item", new JSONArray().put(item));
            return "\"meta.data\":" + meta;
        } catch (JSONException e) {
            return null;
        }
    }

    /** The media server's JSON-RPC ("nasne.device.cds.CallApi"): GetDirectoryUpdateID, GetDirectoryList. */
    public synchronized String cds(String request) {
        try {
            JSONObject req = new JSONObject(request);
            JSONObject resp = new JSONObject().put("id", req.opt("id"));
            String method = req.optString("method");
            if (method.equals("GetDirectoryUpdateID")) {
                resp.put("result", new JSONArray().put(new JSONObject().put("Id", updates.size()))
                        .put(new JSONObject().put("DbRebuildCount", rebuildCount)));
            } else if (method.equals("GetDirectoryList")) {
                JSONArray params = req.optJSONArray("params");
                int start = 0, end = updates.size(), index = 0, count = 0;
                for (int i = 0; params != null && i < params.length(); i++) {
                    JSONObject p = params.getJSONObject(i);
                    start = p.optInt("StartUpdateID", start);
                    end = p.optInt("EndUpdateID", end);
                    index = p.optInt("StartingIndex", index);
                    count = p.optInt("RequestedCount", count);
                }
                // Folders changed by updates start+1 .. end, each once, in first-change order.
                List<String> dirs = new ArrayList<>();
                for (int id = Math.max(start + 1, 1); id <= Math.min(end, updates.size()); id++) {
                    String d = updates.get(id - 1) + "/";
                    if (!dirs.contains(d)) dirs.add(d);
                }
                JSONArray page = new JSONArray();
                for (int i = index; i < dirs.size() && (count <= 0 || page.length() < count); i++) page.put(dirs.get(i));
                resp.put("result", new JSONArray().put(new JSONObject().put("Directory", page))
                        .put(new JSONObject().put("NumberReturned", page.length()))
                        .put(new JSONObject().put("TotalMatches", dirs.size())));
            } else {
                resp.put("error", new JSONObject().put("code", -32601).put("message", "no method " + method));
            }
            return resp.toString();
        } catch (JSONException e) {
            return "{\"error\":{\"code\":-32700,\"message\":\"parse error\"}}";
        }
    }
}
