package com.draratro.telepathy.remotefile;

import com.draratro.telepathy.common.core.NativeBacked;

/**
 * Struct that is used to communicate remoteFile event (via callback).
 */
public class TpRemoteFileEvent implements NativeBacked {

	// constructor

	public TpRemoteFileEvent(long jniArgHandle) {

		// The handle is stored as given; no native object is created here.
		this.nativeHandle = jniArgHandle ;

	}

	// public methods

	/**
	 * Returns the event data.
	 * @return this.jniGetData64(nativeHandle)
	 */
	public long[] getData() {
		// The array comes from native code; how long it is and what each slot means are decided
		// there.
		return TpRemoteFileEvent.jniGetData64(this.nativeHandle);
	}

	// private jni methods

	private native static final long[] jniGetData64(long nativeHandle);

	// private variables

	private long nativeHandle;

}
