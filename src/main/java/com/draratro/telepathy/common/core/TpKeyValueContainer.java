/*
 * Typed key-value container behind a native handle. Each getter and setter checks its Java
 * arguments, then forwards the handle and key to one native call. The no-argument constructor asks
 * native code for a new container, while the long constructor wraps an existing handle, as TpApp
 * does for system-event info. close deletes the native container and zeroes the handle, so later
 * calls pass 0.
 */
package com.draratro.telepathy.common.core;

public class TpKeyValueContainer implements TpContainer, NativeBacked {
    private long handle;

    private static final native long jniConstructor();

    private static final native void jniDelete(long j);

    private static final native String jniGetValue_String(long j, String str);

    private static final native long jniGetValue_UInt32(long j, String str);

    private static final native String jniGetValue_String(long j, String str, String str2);

    private static final native long jniGetValue_UInt32(long j, String str, long j2);

    private static final native int jniSetValue_String(long j, String str, String str2);

    private static final native int jniSetValue_UInt32(long j, String str, long j2);

    private static final native int jniSetValue_Int32(long j, String str, int i);

    private static final native int jniSetValue_Int64(long j, String str, long j2);

    private static final native int jniSetValue_ID(long j, String str, byte[] bArr);

    private static final native int jniSetValue_TpContainer(long j, String str, long j2);

    private static final native int jniGetValue_ID(long j, String str, byte[] bArr);

    private static final native int jniGetValueType(long j, String str);

    private static final native int jniGetValue_Data(long j, String str, byte[][] bArr, long[] jArr);

    private static final native long jniGetValue_UInt64(long j, String str);

    public TpKeyValueContainer() {
        this.handle = 0L;
        this.handle = jniConstructor();
    }

    public TpKeyValueContainer(long h) {
        this.handle = 0L;
        // Wraps the given handle without allocating, and close on this object deletes that handle
        // too.
        this.handle = h;
    }

    @Override
    public long getHandle() {
        return this.handle;
    }

    public synchronized void close() {
        // Synchronized and repeatable: once the handle is 0, further calls do nothing native.
        if (this.handle != 0) {
            jniDelete(this.handle);
        }
        this.handle = 0L;
    }

    public String getString(String key) {
        if (key == null) {
            // String getters answer a null key with null rather than a code.
            return null;
        }
        return jniGetValue_String(this.handle, key);
    }

    public long getUInt32(String key, long defVal) {
        if (key == null) {
            // Numeric getters answer a null key with 2, the number used elsewhere as an error
            // code, so it can't be told apart from a stored 2. A long holds the whole unsigned
            // 32-bit range.
            return 2L;
        }
        return jniGetValue_UInt32(this.handle, key, defVal);
    }

    public long getUInt32(String key) {
        if (key == null) {
            return 2L;
        }
        return jniGetValue_UInt32(this.handle, key);
    }

    public long getUInt64(String key) {
        if (key == null) {
            return 2L;
        }
        return jniGetValue_UInt64(this.handle, key);
    }

    public String getString(String key, String defVal) {
        if (key == null) {
            return null;
        }
        return jniGetValue_String(this.handle, key, defVal);
    }

    public int setString(String key, String val) {
        // The value is null-checked too, since here it is an object rather than a primitive.
        if (key == null || val == null) {
            return 2;
        }
        return jniSetValue_String(this.handle, key, val);
    }

    public int setUInt32(String key, long val) {
        if (key == null) {
            return 2;
        }
        return jniSetValue_UInt32(this.handle, key, val);
    }

    public int setInt32(String key, int val) {
        if (key == null) {
            return 2;
        }
        return jniSetValue_Int32(this.handle, key, val);
    }

    public int setInt64(String key, long val) {
        if (key == null) {
            return 2;
        }
        return jniSetValue_Int64(this.handle, key, val);
    }

    public int setId(String key, NodeId id) {
        if (key == null || id == null) {
            return 2;
        }
        return jniSetValue_ID(this.handle, key, id.getBytes());
    }

    public int setContainer(String key, TpContainer c) {
        if (key == null || c == null) {
            return 2;
        }
        // Only the child's handle crosses to native code; this object keeps no reference to the
        // child.
        return jniSetValue_TpContainer(this.handle, key, c.getHandle());
    }

    public int getId(String key, NodeId id) {
        if (key == null || id == null) {
            return 2;
        }
        byte[] nidBytes = new byte[16];
        int ret = jniGetValue_ID(this.handle, key, nidBytes);
        // Unlike TpApp.getNodeId, id is overwritten only when the native read returns 0.
        if (ret == 0) {
            id.copyFrom(nidBytes, 16);
        }
        return ret;
    }

    public int getData(String key, byte[][] data, long[] dataSize) {
        if (key == null || data == null || dataSize == null) {
            return 2;
        }
        // data and dataSize go to native code as out-parameters; only that they are non-null is
        // checked.
        return jniGetValue_Data(this.handle, key, data, dataSize);
    }

    public int getValueType(String key) {
        if (key == null) {
            return 2;
        }
        return jniGetValueType(this.handle, key);
    }
}
