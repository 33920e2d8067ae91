package com.draratro.telepathy.remotefile;

import com.draratro.telepathy.common.core.NativeBacked;

/**
 * Abstract class for sending callbacks about remote directory/file events to the user application.
 */
public abstract class TpRemoteFileEventListener implements NativeBacked {

	/**
	 * Called with a remote file event; the default implementation returns 0.
	 * @param event
	 * @return	int
	 */
	public int onEvent(TpRemoteFileEvent event) {
		// Override this to handle events; the return value goes back to the native caller.
		return 0;
	}

	/**
	 * TpRemoteFileEventListener constructor.
	 */
	public TpRemoteFileEventListener() {
		// The native peer keeps a reference to this object so it can call onEvent.
		nativeHandle = jniConstruct(this);
	}

	private native static final long jniConstruct(TpRemoteFileEventListener js);

	private native static final void jniDelete(long nativeHandle);

// public methods

	/**
	 * TpRemoteFileEventListener free function.
	 */
	public final synchronized void dispose() {
		// Zero marks a disposed listener, so a second call does nothing. synchronized keeps two
		// concurrent calls from both deleting the peer.
		if (nativeHandle != 0) {
			TpRemoteFileEventListener.jniDelete(nativeHandle);
			nativeHandle = 0;
		}
	}

	/**
	 * Returns the native handle.
	 * @return	nativeHandle
	 */
	public long getNativeHandle() {
		return nativeHandle;
	}

	private long nativeHandle = 0;

}
