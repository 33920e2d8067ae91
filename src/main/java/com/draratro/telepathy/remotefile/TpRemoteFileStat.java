package com.draratro.telepathy.remotefile;

/**
 * Struct that is used for stat-related function call.
 */
public class TpRemoteFileStat  {

// private jni methods

	private native static final long jniGetMode(long nativeHandle);

	private native static final long jniGetSize(long nativeHandle);

	private native static final long jniGetModifiedTime(long nativeHandle);

	private native static final long jniConstructor();

	private native static final void jniDelete(long nativeHandle);

// package-private methods
	/**
	 * TpRemoteFileStat constructor from an existing native handle.
	 * @param nativeHandle
	 */
	TpRemoteFileStat(long nativeHandle) {
		// Wraps a handle obtained elsewhere, such as from a directory entry.
		super();

		this.nativeHandle = nativeHandle ;

	}

// public methods

	/**
	 * TpRemoteFileStat constructor
	 */
	public TpRemoteFileStat()
	{
		// Allocates a fresh native stat, which delete() later releases.
		nativeHandle = TpRemoteFileStat.jniConstructor();
	}

	/**
	 * Deletes the native stat.
	 */
    public void delete(){
        // Does not clear the handle, so calling delete() twice, or using the getters afterward,
        // reuses a freed handle.
        TpRemoteFileStat.jniDelete(this.nativeHandle);
    }

	/**
	 * Returns the native handle.
	 * @return nativeHandle
	 */
	public long getNativeHandle(){
		return nativeHandle;
	}

	/**
	 * Returns the file mode.
	 * @return mode
	 */
	public long getMode() {
		// The value is returned exactly as native code gives it.
		return jniGetMode(this.nativeHandle);
	}

	/**
	 * Returns the file size.
	 * @return this.jniGetSize(nativeHandle)
	 */
	public long getSize() {
		return TpRemoteFileStat.jniGetSize(this.nativeHandle);
	}

	/**
	 * Returns the modification time.
	 * @return this.jniGetModifiedTime(nativeHandle)
	 */
	public long getModifiedTime() {
		return TpRemoteFileStat.jniGetModifiedTime(this.nativeHandle);
	}

	// private variables

	private long nativeHandle;

}
