package com.draratro.telepathy.remotefile;

import com.draratro.telepathy.common.core.NativeBacked;
import com.draratro.telepathy.common.core.TpApp;

/**
 * Class for file management functionalities of the Telepathy system.
 */
public class TpRemoteFileShell implements NativeBacked {

    /**
     * TpRemoteFileShell factory.
     * @param obj
     * @param ctx
     * @return resp
     */
	public static int create(TpRemoteFileShell[] obj, TpRemoteFileManager ctx) {
		int resp;
		if ((obj == null) || (ctx == null)) {
			// 2 is returned whenever a required argument is null
			resp = 2;
		} else {
			long[] np_pHandle	= new long[1];
			// A shell is built from a manager, not from a context like the reader and writer.
			resp = jniCreate(np_pHandle, ctx.getNativeHandle());
			if (0 == resp) {
				// Construct the Java VM wrapper object using the native handle.
				obj[0] = new TpRemoteFileShell(np_pHandle[0]) ;
				// Copies the manager's app, which addListener needs; a manager not built by create
				// would leave this null.
				obj[0].app = ctx.app;
	        }
		}
		return	resp;
	}

// private methods

    /**
     * TpRemoteFileShell constructor.
     * @param nativeHandle
     */
	private TpRemoteFileShell(long nativeHandle) {

		this.nativeHandle = nativeHandle;

	}

// private jni methods

	private native static final int jniCreate(long[] pToPtr, long jniHandleThis);

	private native static final int jniFree(long jniHandleThis);

	/**
	 * Takes the listener's native handle and the app handle. A disposed listener passes 0.
	 */
	private native static final int jniAddListener(long jniHandleThis,
			long jniHandle, long jniHandle2);

	private native static final int jniCopyFile(long jniHandleThis,
			String jniStringArg0, String jniStringArg1, int jniIntArgOpts) ;

	private native static final int jniCancel(long jniHandleThis);

    private native static final int jniMoveFile(long jniHandleThis,
			String jniStringArg0Dir, String jniStringArg1Entry, int jniIntArgOpts);

// public methods

	/**
	 * TpRemoteFileShell free function.
	 * @return result
	 */
	public int free() {
		return jniFree(nativeHandle);
	}

	/**
	 * Registers a listener for shell events.
	 * @param listener
	 * @return resp
	 */
	public int addListener(TpRemoteFileEventListener listener) {
		int resp;
		if( listener == null ) {
			resp = 2;
		} else {
			// Fails with NullPointerException if app is null; create() sets it from the manager.
			resp = jniAddListener(this.nativeHandle, listener.getNativeHandle(), app.getHandle());
		}
		return	resp;
	}

	/**
	 * Copies a file.
	 * @param oldPathArg
	 * @param newPathArg
	 * @param opts
	 * @return resp
	 */
	public int copyFile(String oldPathArg, String newPathArg, int opts) {
		int resp;
		if((oldPathArg == null) || (newPathArg == null)) {
			resp = 2;
		} else {
			resp = jniCopyFile(this.nativeHandle, oldPathArg, newPathArg, opts) ;
		}
		return resp;
	}

	/**
	 * Cancels the shell's current operation.
	 * @return jniCancel(nativeHandle)
	 */
	public int cancel() {
	    return jniCancel(this.nativeHandle);
	}

	/**
	 * Moves a file.
	 * @param oldPathArg
	 * @param newPathArg
	 * @param opts
	 * @return this.jniMoveFile(this.nativeHandle, oldPathArg, newPathArg, opts)
	 */
	public int moveFile(String oldPathArg, String newPathArg, int opts) {
		int resp;
		if((oldPathArg == null) || (newPathArg == null)) {
			resp	= 2;
		} else {
			resp = jniMoveFile(this.nativeHandle, oldPathArg, newPathArg, opts);
		}
		return resp;
	}

	// private variables

	private long	nativeHandle;

	private TpApp   app;

}
