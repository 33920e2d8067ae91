package com.draratro.telepathy.remotefile;

import com.draratro.telepathy.common.core.NativeBacked;
import com.draratro.telepathy.common.core.NodeId;
import com.draratro.telepathy.common.core.TpKeyValueContainer;

/**
 * Class for remote directory/file management functionalities of the Telepathy system.
 */
public class TpRemoteFileContext implements NativeBacked {

	/**
	 * The handle comes back through a one-element array; the caller wraps it only when the return
	 * code is 0.
	 */
	private native static final int jniCreate(long[] handle, long managerHandle);

	private native static final int jniFree(long handle);

	private native static final int jniConnect(long handle, byte[] nodeId, int connType);

	private native static final int jniMakeDir(long thisHandle, String pathArg, int opts);

	private native static final int jniRemoveDir(long thisHandle, String pathArg, int opts);

	private native static final int jniUnlink(long thisHandle, String pathArg, int opts);

	private native static final int jniAccess(long thisHandle, String pathArg, long mode, int opts);

	/**
	 * metaHandle is the native handle of a TpKeyValueContainer, which the native side reads the
	 * metadata from.
	 */
	private native static final int jniSetMeta(long thisHandle, String pathArg,
			long metaHandle, int opts);

	/**
	 * The keyLen slot carries the caller's options and the last int carries metaKeysNum, because
	 * getMeta passes them in that order.
	 */
	private native static final int jniGetMeta(long thisHandle, String pathArg,
			String[] key, long keyLen, long metaHandle, int opts);

	private native static final int jniStat(long thisHandle, String pathArg,
			long statKey, int opts);

	private native static final int jniRename(long thisHandle, String oldPathArg,
			String newPathArg, long opts);

	private native static final int jniCancel(long handle);

	/**
	 * The trailing int receives metaKeysNum from openDir; it is not the context options.
	 */
	private native static final int jniOpenDir(long thisHandle, String pathArg,
			String[] metaKeys, long opts, int jniInt2);

	private native static final int jniCloseDir(long thisHandle, int jniInt1);

	private native static final int jniFreeDirEntry(long thisHandle,
			long[] nativeHandleArr, long totalElem);

	/**
	 * Fills np_pHandle with up to maxElem native entry handles and stores the count in numElem[0].
	 */
	private native static final int jniReadDir(long thisHandle,
			long[] np_pHandle, long maxElem, long[] numElem, int opts);

	/**
	 * Stays fixed for the life of the wrapper; free() does not clear it, so no call may follow
	 * free().
	 */
	private long nativeHandle;

// private methods

    /**
     * TpRemoteFileContext constructor.
     * @param nativeHandle
     */
	private TpRemoteFileContext(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}

// public static methods

    /**
     * TpRemoteFileContext factory.
     * @param tpRemoteFileBrowserObject
     * @param tpRemoteFileManager
     * @return tpReturn
     */
	public static int create(TpRemoteFileContext[] tpRemoteFileBrowserObject,
			                 TpRemoteFileManager   tpRemoteFileManager) {
		int tpReturn;
		// Both arguments are checked before any native call, so a null never reaches native code
		// and the result array is left as it was.
		if ((tpRemoteFileBrowserObject != null) && (tpRemoteFileManager != null)) {
			long[] np_pHandle = new long[1];
			tpReturn = TpRemoteFileContext.jniCreate(np_pHandle, tpRemoteFileManager.getNativeHandle());
			// On failure the out-array slot is not written and keeps whatever the caller put
			// there.
			if (0 == tpReturn) {
				// Construct the Java VM wrapper object using the native handle.
				tpRemoteFileBrowserObject[0] = new TpRemoteFileContext(np_pHandle[0]);
	        }
		} else {
			// 2 is returned whenever a required argument is null
			tpReturn = 2;
		}
		return tpReturn;
	}

// public methods

	/**
	 * Cancels the context's current operation.
	 * @return tpReturn
	 */
	public int cancel() {
		return TpRemoteFileContext.jniCancel(this.nativeHandle);
	}

	/**
	 * Closes the opened directory.
	 * @param opts
	 * @return tpReturn
	 */
	public int closeDir(int opts) {
		return TpRemoteFileContext.jniCloseDir(this.nativeHandle, opts);
	}

	/**
	 * Connects to the given node.
	 * @param nodeId
	 * @param mode
	 * @return tpReturn
	 */
	public int connect(NodeId nodeId, int mode) {
		int tpReturn;
		if (nodeId == null) {
			tpReturn = 2;
		} else {
			tpReturn = TpRemoteFileContext.jniConnect(this.nativeHandle, nodeId.getBytes(), mode);
		}
		return	tpReturn;
	}

	/**
	 * Frees the native context.
	 * @return tpReturn
	 */
	public int free() {
	    // Releases the native context but keeps the stored handle, so a second call passes the
	    // same value again.
	    return TpRemoteFileContext.jniFree(this.nativeHandle);
	}

	/**
	 * Reads metadata of a path into the container.
	 * @param metaPath
	 * @param metaKeys
	 * @param options
	 * @param metaContainer
	 * @param metaKeysNum
	 * @return tpReturn
	 */
	public int getMeta(String metaPath, String[] metaKeys, long options, TpKeyValueContainer metaContainer, int metaKeysNum) {
		int tpReturn;
		if ((metaPath == null) || (metaKeys == null) || (metaContainer == null)) {
			tpReturn = 2;
		} else {
			// options goes into the keyLen position and metaKeysNum into the opts position of
			// jniGetMeta.
			tpReturn = TpRemoteFileContext.jniGetMeta(this.nativeHandle, metaPath, metaKeys, options,
				metaContainer.getHandle(), metaKeysNum);
		}
		return	tpReturn;
	}

	/**
	 * Returns the native handle.
	 * @return this.nativeHandle
	 */
	public long getNativeHandle() {
		return this.nativeHandle;
	}

	/**
	 * Creates a directory.
	 * @param pathArg
	 * @param opts
	 * @return tpReturn
	 */
	public int makeDir(String pathArg, int opts) {
		int tpReturn;
		if (pathArg == null) {
			tpReturn = 2;
		} else {
			tpReturn = TpRemoteFileContext.jniMakeDir(this.nativeHandle, pathArg, opts);
		}
		return tpReturn;
	}

	/**
	 * Opens a directory for reading.
	 * @param metaPath
	 * @param metaKeys
	 * @param options
	 * @param metaKeysNum
	 * @return tpReturn
	 */
	public int openDir(String metaPath, String[] metaKeys, long options, int metaKeysNum) {
		int tpReturn;
		if ((metaPath == null) || (metaKeys == null)) {
			tpReturn = 2;
		} else {
			tpReturn = TpRemoteFileContext.jniOpenDir(this.nativeHandle, metaPath, metaKeys, options, metaKeysNum);
		}
		return	tpReturn;
	}

	/**
	 * Reads entries of the opened directory.
	 * @param dirEntries
	 * @param maxNum
	 * @param numRead
	 * @param opts
	 * @return tpReturn
	 */
	public int readDir(TpRemoteFileDirEntry[] dirEntries, long maxNum, long[] numRead, int opts) {
		int tpReturn;
		if ( (dirEntries == null) || (numRead == null) ) {
			tpReturn = 2;
		} else {
			// maxNum is cast to int, so a value above Integer.MAX_VALUE wraps, and a negative
			// value throws NegativeArraySizeException.
			long[] dirEntryHandles = new long[(int) maxNum];
			tpReturn = TpRemoteFileContext.jniReadDir(this.nativeHandle, dirEntryHandles, maxNum, numRead, opts);
			// entries are also delivered with status 8
			if ( (tpReturn == 0) || (tpReturn == 8) ) {
				// Wraps only numRead[0] handles; dirEntries must hold at least that many slots or
				// the loop throws ArrayIndexOutOfBoundsException. For example, if numRead[0] is 3,
				// slots 0 to 2 are overwritten and later slots are left as they were.
				for (int i = 0; i < numRead[0]; i++) {
					dirEntries[i] = new TpRemoteFileDirEntry(dirEntryHandles[i]);
				}
			}
		}
		return	tpReturn;
	}

	/**
	 * Frees directory entries returned by readDir.
	 * @param elements
	 * @param maxNum
	 * @return tpReturn
	 */
	public int freeDirEntries(TpRemoteFileDirEntry[] elements, long maxNum) {
		int tpReturn;
		if (elements == null) {
			tpReturn = 2;
		} else {
			// Every slot from 0 to maxNum-1 must hold an entry; a null slot throws
			// NullPointerException before anything is freed.
			long[] elementHandles = new long[(int) maxNum];
			for (int i = 0; i < maxNum; i++) {
				elementHandles[i] = elements[i].getNativeHandle();
			}
			// The entry wrappers keep their handles after this call and must not be used again.
			tpReturn = TpRemoteFileContext.jniFreeDirEntry(this.nativeHandle, elementHandles, maxNum);
		}
		return	tpReturn;
	}

	/**
	 * Renames a path.
	 * @param fromPath
	 * @param toPath
	 * @param options
	 * @return	tpReturn
	 */
	public int rename(String fromPath, String toPath, long options) {
		int tpReturn;
		if ( (fromPath == null) || (toPath == null) ) {
			tpReturn = 2;
		} else {
			tpReturn = TpRemoteFileContext.jniRename(this.nativeHandle, fromPath, toPath, options);
		}
		return	tpReturn;
	}

	/**
	 * Removes a directory.
	 * @param pathArg
	 * @param opts
	 * @return tpReturn
	 */
	public int removeDir(String pathArg, int opts) {
		int tpReturn;
		if (pathArg == null) {
			tpReturn = 2;
		} else {
			tpReturn = TpRemoteFileContext.jniRemoveDir(this.nativeHandle, pathArg, opts);
		}
		return tpReturn;
	}

	/**
	 * Reads the stat of a path.
	 * @param path
	 * @param statKeys
	 * @param options
	 * @return tpReturn
	 */
	public int stat(String path, TpRemoteFileStat statKeys, int options) {
		int tpReturn;
		if ( (path == null) || (statKeys == null) ) {
			tpReturn = 2;
		} else {
			// The stat object must already own a native handle, for example one made by new
			// TpRemoteFileStat(); the native call fills that handle in place.
			tpReturn = TpRemoteFileContext.jniStat(this.nativeHandle, path,	statKeys.getNativeHandle(), options);
		}
		return	tpReturn;
	}

	/**
	 * Writes metadata of a path from the container.
	 * @param metaPath
	 * @param metaContainer
	 * @param options
	 * @return tpReturn
	 */
	public int	setMeta(String metaPath, TpKeyValueContainer metaContainer, int options) {
		int tpReturn;
		if ( (metaPath == null) || (metaContainer == null) ) {
			tpReturn = 2;
		} else {
			// The native call reads metadata from the container's existing handle.
			tpReturn = TpRemoteFileContext.jniSetMeta(this.nativeHandle, metaPath, metaContainer.getHandle(), options);
		}
		return	tpReturn;
	}

	/**
	 * Removes a file.
	 * @param	metaPath
	 * @param	options
	 * @return	tpReturn
	 */
	public int unlink(String metaPath, int options) {
		int tpReturn;
		if (metaPath == null) {
			tpReturn = 2;
		} else {
			tpReturn = TpRemoteFileContext.jniUnlink(this.nativeHandle, metaPath, options);
		}
		return tpReturn;
	}

	/**
	 * Checks access to a path.
	 * @param	metaPath
	 * @param	mode
	 * @param	options
	 * @return	tpReturn
	 */
	public int access(String metaPath, long mode, int options) {
		int tpReturn;
		if (metaPath == null) {
			tpReturn = 2;
		} else {
			tpReturn = TpRemoteFileContext.jniAccess(this.nativeHandle, metaPath, mode, options);
		}
		return tpReturn;
	}
}
