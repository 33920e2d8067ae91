package com.draratro.telepathy.remotefile;

import com.draratro.telepathy.common.core.NativeBacked;

/**
 * Class for uploading files.
 */
public class TpRemoteFileWriter implements NativeBacked {

// private jni methods

	private native static final int jniCreate(long[] pToPtr, long jniPtrToTpRemoteFileContextHandle);

	private native static final int jniFree(long treatThisAsJniHandle);

	private native static final int jniOpen(long thisHandle, String pathStr,
			long offset, long fileSize, long fileOffset,	int createMode, int fileMode);

	private native static final int jniClose(long thisHandle, int jniInt1);

	/**
	 * The third value is named arrayOffset here but is passed maxLength by write().
	 */
	private native static final int jniWrite(long thisHandle, byte[] buffA,
			long arrayOffset, long[] sizeA, int jniInt2);

// private methods

	/**
	 * TpRemoteFileWriter constructor.
	 * @param nativeHandle
	 */
	private TpRemoteFileWriter(long nativeHandle) {

		this.nativeHandle = nativeHandle;

	}

// public static methods

	/**
	 * TpRemoteFileWriter factory.
	 * @param obj
	 * @param ctx
	 * @return resp
	 */
	public static int create(TpRemoteFileWriter[] obj, TpRemoteFileContext ctx) {
		int resp;
		if ( (obj == null) || (ctx == null) ) {
			// 2 is returned whenever a required argument is null
			resp = 2;
		} else {
			long[] np_pHandle	= new long[1];
			// The writer is bound to the context's native handle, so the context must outlive the
			// writer.
			resp = TpRemoteFileWriter.jniCreate(np_pHandle, ctx.getNativeHandle());
			if (0 == resp) {
				// Construct the Java VM wrapper object using the native handle.
				obj[0] = new TpRemoteFileWriter(np_pHandle[0]) ;
			}
		}
		return resp;
	}

// public methods

	/**
	 * Frees the native writer.
	 * @return result
	 */
	public int free() {
		// The handle is kept after the native free.
		return TpRemoteFileWriter.jniFree(this.nativeHandle);
	}

	/**
	 * Closes the opened file.
	 * @param opts
	 * @return resp
	 */
	public int close(int opts) {
		return TpRemoteFileWriter.jniClose(this.nativeHandle, opts);
	}

	/**
	 * Opens a remote file for writing.
	 * @param path
	 * @param offset
	 * @param size
	 * @param fileOffset
	 * @param createMode
	 * @param filemode
	 * @return resp
	 */
	public int open(String path, long offset, long size, long fileOffset, int createMode, int filemode) {
		int resp;
		if( path == null ) {
			resp = 2;
		} else {
			// offset, size and fileOffset are passed to native code as they are.
			resp = TpRemoteFileWriter.jniOpen(this.nativeHandle, path, offset, size, fileOffset, createMode, filemode);
		}
		return	resp;
	}

	/**
	 * Writes the buffer to the opened file.
	 * @param buffA
	 * @param maxLength
	 * @param sizeArg
	 * @param opts
	 * @return resp
	 */
	public int write(byte[] buffA, long maxLength, long[] sizeArg, int opts) {
		int resp;
		if ((buffA == null) || (sizeArg == null)) {
			resp = 2;
		} else {
			// maxLength is passed in the arrayOffset position; the count written comes back in
			// sizeArg[0].
			resp = TpRemoteFileWriter.jniWrite(this.nativeHandle, buffA, maxLength, sizeArg, opts);
		}
		return	resp;
	}

	// private variables

	private long nativeHandle = 0;

}
