package com.draratro.telepathy.remotefile;

import com.draratro.telepathy.common.core.TpKeyValueContainer;

/**
 * Struct that is used for dir-related function call.
 */
public class TpRemoteFileDirEntry {

	// private jni methods

	private native static final String jniGetName(long nativeHandle);

	/**
	 * The returned handle is wrapped by getStat and getMeta each time they are called, so repeated
	 * calls give separate wrappers over the native result.
	 */
	private native static final long jniGetStat(long nativeHandle);

	private native static final long jniGetMeta(long nativeHandle);

	// private methods

	/**
	 * TpRemoteFileDirEntry constructor.
	 * @param jniInt1
	 */
	TpRemoteFileDirEntry(long jniInt1) {
		// Package-private: entries are only created by readDir, which wraps native handles.
		this.nativeHandle = jniInt1;
	}

	// public methods

	/**
	 * Returns the entry name.
	 * @return	this.jniGetName(nativeHandle)
	 */
	public String getName() {
		return TpRemoteFileDirEntry.jniGetName(this.nativeHandle);
	}

	/**
	 * Returns the entry stat.
	 * @return	stat wrapping this.jniGetStat(nativeHandle)
	 */
	public TpRemoteFileStat getStat() {
		// Each call builds a new wrapper around the native stat of this entry.
		return new TpRemoteFileStat(jniGetStat(this.nativeHandle));
	}

	/**
	 * Returns the entry metadata.
	 * @return	container wrapping this.jniGetMeta(nativeHandle)
	 */
	public TpKeyValueContainer getMeta() {
		return new TpKeyValueContainer(jniGetMeta(this.nativeHandle));
	}

	/**
	 * Returns the native handle.
	 * @return	this.nativeHandle
	 */
	public long getNativeHandle() {
		return this.nativeHandle;
	}

	// private variables

	private long nativeHandle;

}
