package com.draratro.telepathy.remotefile;

import com.draratro.telepathy.common.core.NativeBacked;
import com.draratro.telepathy.common.core.NodeId;
import com.draratro.telepathy.common.core.TpApp;

/**
 * Class for state management of the Telepathy RemoteFile system.
 */
public class TpRemoteFileManager implements NativeBacked {

// private jni methods

	private native static final int jniCreate(long[] pToPtr, long jniHandleTpApp, int opts);

	private native static final int jniFree(long jniHandleThis);

	private native static final int jniConnect(long jniHandleThis, byte[] jniByteArgNodeId, int jniIntArgMode) ;

	/**
	 * A null String is passed through for the default disconnect.
	 */
	private native static final int jniDisconnect(long jniHandleThis, byte[] jniByteArr0NodeId,	String jniStringArgCid);

	private native static final int jniGetP2PResolvedType(long jniHandleThis,
			byte[] jniByteArr0Id, int[] jniIntArr1Type);

	private native static final int jniGetP2PResolvedAddr(long jniHandleThis,
			byte[] jniByteArr0Id, String[] jniStringArr1Addr, int[] jniIntArr2Port,
			int[] jniIntArr3Type);

	private native static final boolean jniIsP2PSetupValid(long jniHandleThis,
			byte[] jniByteArr0NodeId, String jniStringArg1Cid);

	private native static final int jniCancel(long jniHandleThis);

// private methods

	/**
	 * TpRemoteFileManager constructor.
	 */
	private TpRemoteFileManager(long nativeHandle) {

		this.nativeHandle = nativeHandle;

	}

// public methods

	/**
	 * TpRemoteFileManager factory.
	 * @param tpRemoteFileManagerObject
	 * @param appInstance
	 * @param mode
	 * @return tpReturn
	 */
	public static int create(TpRemoteFileManager[]     tpRemoteFileManagerObject,
			                 TpApp                     appInstance,
							 int                       mode) {
		int tpReturn;
		if ( (tpRemoteFileManagerObject != null) && (appInstance	!= null) ) {
			long[] np_pHandle	= new long[1];
			tpReturn = TpRemoteFileManager.jniCreate(np_pHandle, appInstance.getHandle(), mode);
			if (0 == tpReturn) {
				// Construct Java VM wrapper object using the native handle.
				tpRemoteFileManagerObject[0] = new TpRemoteFileManager(np_pHandle[0]);
				// The app is kept so that shells created from this manager can hand its handle to
				// listener registration.
				tpRemoteFileManagerObject[0].app = appInstance;
			}
	    } else {
	        // 2 is returned whenever a required argument is null
	        tpReturn = 2;
	    }
	    return tpReturn;
	}

	/**
	 * TpRemoteFileManager free function.
	 * @return result
	 */
	public int free() {
		// The handle stays stored after freeing; contexts and shells created from this manager
		// should not be used afterward.
		return TpRemoteFileManager.jniFree(this.nativeHandle);
	}

	/**
	 * Disconnects from the given node.
	 * @param nodeId
	 * @param params
	 * @return resp
	 */
	public int disconnect(NodeId nodeId, String params) {
		int resp;
		if(nodeId == null) {
			resp = 2;
		} else {
			resp = jniDisconnect(this.nativeHandle, nodeId.getBytes(), params);
		}
		return resp;
	}

	/**
	 * Disconnects from the given node without extra parameters.
	 * @param nodeId
	 * @return resp
	 */
	public int disconnectDefault(NodeId nodeId) {
		int resp;
		// null params is forwarded to native code as it is; the null check in disconnect covers
		// only nodeId.
		resp = disconnect(nodeId, null);
		return resp;
	}

	/**
	 * Connects to the given node.
	 * @param nodeId
	 * @param mode
	 * @return resp
	 */
	public int connect(NodeId nodeId, int mode) {
		int resp;
		if(nodeId == null) {
			resp = 2;
		} else {
			resp = jniConnect(this.nativeHandle, nodeId.getBytes(), mode);
		}
		return resp;
	}

	/**
	 * Reads the resolved P2P type of the given node.
	 * @param nodeId
	 * @param type
	 * @return resp
	 */
	public int getP2PResolvedType(NodeId nodeId, int[] type) {
		int resp;
		// Results come back through the first slot of each array argument.
		if((nodeId == null) || (type == null)) {
			resp = 2;
		} else {
			resp = jniGetP2PResolvedType(nativeHandle, nodeId.getBytes(), type);
		}
		return resp;
	}

	/**
	 * Reads the resolved P2P address of the given node.
	 * @param nodeId
	 * @param resolvedHost
	 * @param resolvedPort
	 * @param remoteMode
	 * @return resp
	 */
	public int getP2PResolvedAddr(NodeId nodeId, String[] resolvedHost, int[] resolvedPort, int[] remoteMode) {
		int resp;
		if((nodeId == null) || (resolvedHost == null) || (resolvedPort == null) || (remoteMode == null)) {
			resp = 2;
		} else {
			// The host, port and remote mode are written into slot 0 of their arrays when the
			// native call succeeds.
			resp = jniGetP2PResolvedAddr(nativeHandle, nodeId.getBytes(), resolvedHost, resolvedPort, remoteMode);
		}
		return resp;
	}

	/**
	 * Returns the native handle.
	 * @return nativeHandle
	 */
	public long getNativeHandle() {
		return nativeHandle;
	}

	/**
	 * Checks the P2P setup for the given node without extra parameters.
	 * @param nodeId
	 * @return res
	 */
	public boolean isP2PSetupValidDefault(NodeId nodeId) {
		return isP2PSetupValid(nodeId, null);
	}

	/**
	 * Checks the P2P setup for the given node.
	 * @param nodeId
	 * @param params
	 * @return res
	 */
	public boolean isP2PSetupValid(NodeId nodeId, String params) {
		// A null nodeId gives false, the same value as a failed check, rather than an error code.
		boolean res = false;
		if(nodeId == null) {
			res = false;
		} else {
			res = jniIsP2PSetupValid(nativeHandle, nodeId.getBytes(), params);
		}
		return res;
	}

	/**
	 * Cancels the manager's current operation.
	 * @return result of jniCancel
	 */
	public int cancel() {
		return jniCancel(nativeHandle);
	}

	// private variables

	private long    nativeHandle;

	/**
	 * Package-private so that TpRemoteFileShell.create can copy it.
	 */
	TpApp			app;

}
