package standins;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the typed key/value container of the native telepathy library
 * (TpKeyValueContainer's native side): plain data, each value kept with its type code. The codes
 * that the app's code tests are 32 (UInt32) and 80 (String); the others are this stand-in's own.
 * Shared by the link shadows and the device stand-in, which build their replies with it.
 */
public final class Kv {
    public static final int NONE = 0;
    public static final int INT32 = 16;
    public static final int UINT32 = 32;
    public static final int INT64 = 48;
    public static final int UINT64 = 64;
    public static final int STRING = 80;
    public static final int ID = 96;
    public static final int DATA = 112;
    public static final int CONTAINER = 128;

    private final Map<String, Object[]> values = new LinkedHashMap<>();

    public synchronized Kv put(String key, int type, Object value) {
        values.put(key, new Object[] {type, value});
        return this;
    }

    public Kv str(String key, String v) { return put(key, STRING, v); }
    public Kv u32(String key, long v) { return put(key, UINT32, v & 0xFFFFFFFFL); }
    public Kv u64(String key, long v) { return put(key, UINT64, v); }
    public Kv id(String key, byte[] v) { return put(key, ID, v.clone()); }
    public Kv data(String key, byte[] v) { return put(key, DATA, v.clone()); }

    public synchronized int type(String key) {
        Object[] v = values.get(key);
        return v == null ? NONE : (Integer) v[0];
    }

    public synchronized Object get(String key) {
        Object[] v = values.get(key);
        return v == null ? null : v[1];
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String key, long def) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).longValue() : def;
    }

    public byte[] getBytes(String key) {
        Object v = get(key);
        return v instanceof byte[] ? (byte[]) v : null;
    }

    public Kv getKv(String key) {
        Object v = get(key);
        return v instanceof Kv ? (Kv) v : null;
    }

    public synchronized boolean isEmpty() {
        return values.isEmpty();
    }

    /** Deep copy: nested containers and byte arrays are copied too. */
    public synchronized Kv copy() {
        Kv c = new Kv();
        for (Map.Entry<String, Object[]> e : values.entrySet()) {
            Object v = e.getValue()[1];
            if (v instanceof Kv) v = ((Kv) v).copy();
            else if (v instanceof byte[]) v = ((byte[]) v).clone();
            c.values.put(e.getKey(), new Object[] {e.getValue()[0], v});
        }
        return c;
    }

    /** Replaces this container's content by a copy of another's. */
    public synchronized void assign(Kv other) {
        Kv c = other.copy();
        values.clear();
        values.putAll(c.values);
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object[]> e : values.entrySet()) {
            Object v = e.getValue()[1];
            sb.append(e.getKey()).append('=').append(v instanceof byte[] ? ((byte[]) v).length + " bytes" : v).append(", ");
        }
        return sb.append('}').toString();
    }
}
