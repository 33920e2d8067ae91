package standins;

import com.ralverio.nasneaccess.common.NcbNativeInterface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the app's native library (libnasneaccess / libnasneaccessjni): it parses the
 * channel-logo and seek-map data that the device stand-in serves (layouts described at
 * DeviceStandIn.logoData and DeviceStandIn.seMap), converts YUYV thumbnails to ARGB, and keeps
 * the playback hooks' state (telepathy pointer, target device, bitrate, playing status) that the
 * ASPlayer stand-in reads to open "nasne://" content.
 */
@Implements(NcbNativeInterface.class)
public class ShadowNcbNativeInterface {
    static final class Logos {
        int year, month, day, hour, minute, second;
        final List<int[]> ids = new ArrayList<>();
        final List<byte[]> images = new ArrayList<>();
    }

    static final class SeMap {
        int[] seconds = new int[0];
        long[] bytes = new long[0];
    }

    static volatile long telepathyPtr;
    static volatile String targetDeviceId;
    static volatile int mobileBitrate = -1;
    static volatile int playingStatus;

    // ---- channel logos

    @Implementation
    protected static long createLogoData(byte[] data, int size) {
        if (data == null || size < 14 || size > data.length) return 0;
        ByteBuffer b = ByteBuffer.wrap(data, 0, size);
        if (b.get() != 'L' || b.get() != 'O' || b.get() != 'G' || b.get() != 'O') return 0;
        Logos l = new Logos();
        l.year = b.getShort() & 0xFFFF;
        l.month = b.get() & 0xFF;
        l.day = b.get() & 0xFF;
        l.hour = b.get() & 0xFF;
        l.minute = b.get() & 0xFF;
        l.second = b.get() & 0xFF;
        int count = b.getShort() & 0xFFFF;
        for (int i = 0; i < count; i++) {
            if (b.remaining() < 8) return 0;
            int sid = b.getShort() & 0xFFFF, ch = b.getShort() & 0xFFFF, len = b.getInt();
            if (len < 0 || len > b.remaining()) return 0;
            byte[] img = new byte[len];
            b.get(img);
            l.ids.add(new int[] {sid, ch});
            l.images.add(img);
        }
        return Link.put(l);
    }

    private static Logos logos(long h) {
        return Link.get(h, Logos.class);
    }

    @Implementation
    protected static void deleteLogoData(long h) {
        if (logos(h) != null) Link.free(h);
    }

    @Implementation
    protected static int getLogoDataCount(long h) {
        Logos l = logos(h);
        return l == null ? 0 : l.ids.size();
    }

    private static boolean valid(Logos l, int i) {
        return l != null && i >= 0 && i < l.ids.size();
    }

    @Implementation
    protected static int getLogoDataImageSize(long h, int i) {
        Logos l = logos(h);
        return valid(l, i) ? l.images.get(i).length : 0;
    }

    @Implementation
    protected static int getLogoDataImage(long h, int i, byte[] out) {
        Logos l = logos(h);
        if (!valid(l, i) || out == null) return -1;
        byte[] img = l.images.get(i);
        int n = Math.min(out.length, img.length);
        System.arraycopy(img, 0, out, 0, n);
        return n;
    }

    @Implementation
    protected static int getLogoDataServiceId(long h, int i) {
        Logos l = logos(h);
        return valid(l, i) ? l.ids.get(i)[0] : 0;
    }

    @Implementation
    protected static int getLogoDataChNumber(long h, int i) {
        Logos l = logos(h);
        return valid(l, i) ? l.ids.get(i)[1] : 0;
    }

    @Implementation
    protected static int getLogoDataYear(long h) {
        Logos l = logos(h);
        return l == null ? 0 : l.year;
    }

    @Implementation
    protected static int getLogoDataMonth(long h) {
        Logos l = logos(h);
        return l == null ? 0 : l.month;
    }

    @Implementation
    protected static int getLogoDataDay(long h) {
        Logos l = logos(h);
        return l == null ? 0 : l.day;
    }

    @Implementation
    protected static int getLogoDataHour(long h) {
        Logos l = logos(h);
        return l == null ? 0 : l.hour;
    }

    @Implementation
    protected static int getLogoDataMinute(long h) {
        Logos l = logos(h);
        return l == null ? 0 : l.minute;
    }

    @Implementation
    protected static int getLogoDataSecond(long h) {
        Logos l = logos(h);
        return l == null ? 0 : l.second;
    }

    // ---- seek map

    @Implementation
    protected static long createSEMapAccessor() {
        return Link.put(new SeMap());
    }

    @Implementation
    protected static void deleteSEMapAccessor(long h) {
        if (Link.get(h, SeMap.class) != null) Link.free(h);
    }

    @Implementation
    protected static int updateSEMapAccessor(long h, byte[] data, int size) {
        SeMap m = Link.get(h, SeMap.class);
        if (m == null || data == null || size < 8 || size > data.length) return -1;
        ByteBuffer b = ByteBuffer.wrap(data, 0, size);
        if (b.get() != 'S' || b.get() != 'E' || b.get() != 'M' || b.get() != 'P') return -1;
        int n = b.getInt();
        if (n < 0 || (long) n * 12 > b.remaining()) return -1;
        int[] s = new int[n];
        long[] p = new long[n];
        for (int i = 0; i < n; i++) {
            s[i] = b.getInt();
            p[i] = b.getLong();
        }
        m.seconds = s;
        m.bytes = p;
        return 0;
    }

    /**
     * The byte offset of a time in ms (the app's positions are ms; the map's points are seconds),
     * linear between the two map points around it; -1 without a map.
     */
    @Implementation
    protected static long getBytePosition(long h, int millis) {
        SeMap m = Link.get(h, SeMap.class);
        if (m == null || m.seconds.length == 0) return -1;
        int n = m.seconds.length;
        if (millis <= m.seconds[0] * 1000L) return m.bytes[0];
        for (int i = 1; i < n; i++) {
            if (millis <= m.seconds[i] * 1000L) {
                long t0 = m.seconds[i - 1] * 1000L, t1 = m.seconds[i] * 1000L;
                return t1 == t0 ? m.bytes[i] : m.bytes[i - 1] + (m.bytes[i] - m.bytes[i - 1]) * (millis - t0) / (t1 - t0);
            }
        }
        return m.bytes[n - 1];
    }

    /** The time in ms of a byte offset, linear between the two map points around it; -1 without a map. */
    @Implementation
    protected static int getTimePosition(long h, long position) {
        SeMap m = Link.get(h, SeMap.class);
        if (m == null || m.seconds.length == 0) return -1;
        int n = m.seconds.length;
        if (position <= m.bytes[0]) return m.seconds[0] * 1000;
        for (int i = 1; i < n; i++) {
            if (position <= m.bytes[i]) {
                long b0 = m.bytes[i - 1], b1 = m.bytes[i];
                long t0 = m.seconds[i - 1] * 1000L, t1 = m.seconds[i] * 1000L;
                return (int) (b1 == b0 ? t1 : t0 + (t1 - t0) * (position - b0) / (b1 - b0));
            }
        }
        return m.seconds[n - 1] * 1000;
    }

    // ---- image

    /** YUYV (Y0 U Y1 V) to opaque ARGB, BT.601; as many pixels as both buffers hold. */
    @Implementation
    protected static int convertYUV2RGB(byte[] in, int[] out, int size) {
        if (in == null || out == null) return -1;
        int bytes = size > 0 ? Math.min(size, in.length) : in.length;
        // Each four-byte group yields two pixels, so the count is rounded down to even. For
        // example, 10 bytes and a large output give 5, rounded to 4 pixels.
        int pixels = Math.min(out.length, bytes / 2) & ~1;
        for (int p = 0; p < pixels; p += 2) {
            int i = p * 2;
            int y0 = in[i] & 0xFF, u = (in[i + 1] & 0xFF) - 128, y1 = in[i + 2] & 0xFF, v = (in[i + 3] & 0xFF) - 128;
            out[p] = argb(y0, u, v);
            out[p + 1] = argb(y1, u, v);
        }
        return pixels;
    }

    private static int argb(int y, int u, int v) {
        int r = clamp(y + (int) (1.402 * v));
        int g = clamp(y - (int) (0.344 * u + 0.714 * v));
        int b = clamp(y + (int) (1.772 * u));
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : Math.min(255, c);
    }

    // ---- playback hooks

    @Implementation
    protected static int Start(long telepathy) {
        telepathyPtr = telepathy;
        return telepathy == 0 ? -1 : 0;
    }

    @Implementation
    protected static int Stop() {
        telepathyPtr = 0;
        return 0;
    }

    @Implementation
    protected static void SetMobileBitrate(int type) {
        mobileBitrate = type;
    }

    @Implementation
    protected static void SetPlayingStatus(int status) {
        playingStatus = status;
    }

    @Implementation
    protected static int SetupTargetDeviceId(String id) {
        if (id == null || id.replace("-", "").length() != 32) return -1;
        targetDeviceId = id;
        return 0;
    }

    @Implementation
    protected static long GetTelepathyPtr() {
        return telepathyPtr;
    }
}
