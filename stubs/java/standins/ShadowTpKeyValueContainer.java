package standins;

import com.draratro.telepathy.common.core.TpKeyValueContainer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of TpKeyValueContainer: plain typed data in a {@link Kv}.
 * A missing key reads as null / 0 (or the given default); getId and getData report 6.
 */
@Implements(TpKeyValueContainer.class)
public class ShadowTpKeyValueContainer {
    @Implementation
    protected static long jniConstructor() {
        return Link.put(new Kv());
    }

    @Implementation
    protected static void jniDelete(long h) {
        Link.free(h);
    }

    private static int set(long h, String key, int type, Object value) {
        Kv kv = Link.kv(h);
        if (kv == null || key == null) return Link.BAD_ARG;
        kv.put(key, type, value);
        return Link.OK;
    }

    @Implementation
    protected static String jniGetValue_String(long h, String key) {
        Kv kv = Link.kv(h);
        return kv == null ? null : kv.getString(key);
    }

    @Implementation
    protected static String jniGetValue_String(long h, String key, String def) {
        Kv kv = Link.kv(h);
        String v = kv == null ? null : kv.getString(key);
        return v == null ? def : v;
    }

    @Implementation
    protected static long jniGetValue_UInt32(long h, String key) {
        Kv kv = Link.kv(h);
        return kv == null ? 0 : kv.getLong(key, 0) & 0xFFFFFFFFL;
    }

    @Implementation
    protected static long jniGetValue_UInt32(long h, String key, long def) {
        Kv kv = Link.kv(h);
        return kv == null ? def : kv.getLong(key, def) & (kv.type(key) == Kv.NONE ? -1L : 0xFFFFFFFFL);
    }

    @Implementation
    protected static long jniGetValue_UInt64(long h, String key) {
        Kv kv = Link.kv(h);
        return kv == null ? 0 : kv.getLong(key, 0);
    }

    @Implementation
    protected static int jniSetValue_String(long h, String key, String v) {
        return set(h, key, Kv.STRING, v);
    }

    @Implementation
    protected static int jniSetValue_UInt32(long h, String key, long v) {
        return set(h, key, Kv.UINT32, v & 0xFFFFFFFFL);
    }

    @Implementation
    protected static int jniSetValue_Int32(long h, String key, int v) {
        return set(h, key, Kv.INT32, (long) v);
    }

    @Implementation
    protected static int jniSetValue_Int64(long h, String key, long v) {
        return set(h, key, Kv.INT64, v);
    }

    @Implementation
    protected static int jniSetValue_ID(long h, String key, byte[] id) {
        if (id == null || id.length != 16) return Link.BAD_ARG;
        return set(h, key, Kv.ID, id.clone());
    }

    @Implementation
    protected static int jniSetValue_TpContainer(long h, String key, long c) {
        Kv nested = Link.kv(c);
        if (nested == null) return Link.BAD_ARG;
        return set(h, key, Kv.CONTAINER, nested.copy());
    }

    @Implementation
    protected static int jniGetValue_ID(long h, String key, byte[] out) {
        Kv kv = Link.kv(h);
        if (kv == null || key == null) return Link.BAD_ARG;
        if (kv.type(key) != Kv.ID) return Link.NOT_FOUND;
        System.arraycopy(kv.getBytes(key), 0, out, 0, 16);
        return Link.OK;
    }

    @Implementation
    protected static int jniGetValueType(long h, String key) {
        Kv kv = Link.kv(h);
        return kv == null ? Kv.NONE : kv.type(key);
    }

    @Implementation
    protected static int jniGetValue_Data(long h, String key, byte[][] data, long[] size) {
        Kv kv = Link.kv(h);
        if (kv == null || key == null) return Link.BAD_ARG;
        byte[] v = kv.getBytes(key);
        if (v == null || kv.type(key) != Kv.DATA) return Link.NOT_FOUND;
        data[0] = v.clone();
        size[0] = v.length;
        return Link.OK;
    }
}
