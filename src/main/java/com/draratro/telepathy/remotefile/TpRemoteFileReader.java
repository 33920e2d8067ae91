package com.draratro.telepathy.remotefile;

import com.draratro.telepathy.common.core.NativeBacked;

/**
 * Class for downloading files.
 */
public class TpRemoteFileReader implements NativeBacked {

// private jni methods

	private native static final int jniCreate(long[] pToPtr, long jniPtrToTpRemoteFileContextHandle);

	private native static final int jniFree(long jniHandleThis);

	private native static final int jniOpen(long thisHandle, String pathStr,
			long offset, long fileSize, long fileOffset, int createMode, int fileMode);

	private native static final int jniClose(long thisHandle, int jniInt1);

	/**
	 * Up to maxLength bytes go into buffA; the count read comes back in sizeA[0].
	 */
	private native static final int jniRead(long thisHandle, byte[] buffA,
			long maxLength, long[] sizeA, int jniInt2);

// private methods

    /**
     * TpRemoteFileReader constructor.
     * @param nativeHandle
     */
	private TpRemoteFileReader(long nativeHandle) {

		this.nativeHandle = nativeHandle;

	}

// public static methods

	/**
	 * TpRemoteFileReader factory.
	 * @param obj
	 * @param ctx
	 * @return resp
	 */
	public static int create(TpRemoteFileReader[] obj, TpRemoteFileContext ctx) {
		int resp;
		// On a null argument the out-array is not touched.
		if ((obj == null) || (ctx == null)) {
			// 2 is returned whenever a required argument is null
			resp = 2;
		} else {
			long[] np_pHandle	= new long[1];
			// The reader is bound to the context's native handle, so the context must outlive the
			// reader.
			resp = TpRemoteFileReader.jniCreate(np_pHandle, ctx.getNativeHandle());
			if (0 == resp) {
				// Construct the Java VM wrapper object using the native handle.
				obj[0] = new TpRemoteFileReader(np_pHandle[0]) ;
	        }
		}
		return resp;
	}

// public methods

	/**
	 * Frees the native reader.
	 * @return result
	 */
	public int free() {
		// Frees the native reader; the stored handle is not cleared.
		return TpRemoteFileReader.jniFree(this.nativeHandle);
	}

	/**
	 * Closes the opened file.
	 * @param opts
	 * @return resp
	 */
	public int close(int opts) {
		return TpRemoteFileReader.jniClose(this.nativeHandle, opts);
	}

	/**
	 * Opens a remote file for reading.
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
			// offset, size and fileOffset are passed to native code unchanged, with no range check
			// here.
			resp = TpRemoteFileReader.jniOpen(this.nativeHandle, path, offset, size, fileOffset, createMode, filemode);
		}
		return	resp;
	}

	/**
	 * Reads from the opened file into the buffer.
	 * @param buffA
	 * @param maxLength
	 * @param sizeArg
	 * @param opts
	 * @return resp
	 */
	public int read(byte[] buffA, long maxLength, long[] sizeArg, int opts) {
		int resp;
		if((buffA == null) || (sizeArg == null)) {
			resp = 2;
		}else {
			// maxLength is not checked against buffA.length; keeping it within bounds is up to the
			// caller.
			resp = TpRemoteFileReader.jniRead(this.nativeHandle, buffA, maxLength, sizeArg, opts);
		}
		return	resp;
	}

	// private variables

	private long nativeHandle;

}
