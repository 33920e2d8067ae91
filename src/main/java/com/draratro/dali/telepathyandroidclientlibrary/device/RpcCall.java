/*
 * Sends RPC requests to a device through one TpRPC bound to the app root returned by attach. call
 * sends an optional key-value request and can fill a response container, while callForBytes sends
 * optional raw bytes and returns the raw response. Both set zero node IDs around the device ID,
 * use a fixed crypto type, and throw on a non-zero transport result. A non-zero remote return code
 * goes to the callback if one is given; otherwise it throws. After detach closes the RPC, both
 * calls throw.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

import com.draratro.dali.codec.Logger;
import com.draratro.telepathy.common.core.NodeId;
import com.draratro.telepathy.common.core.TpApp;
import com.draratro.telepathy.common.core.TpKeyValueContainer;
import com.draratro.telepathy.common.core.TpRPC;

/**
 * Class to make RPC calls.
 * 
 */
public class RpcCall extends TelepathySystem.TelepathyUser {
	/**
	 * Lets a caller handle a non-zero remote return code instead of getting an exception; if the
	 * callback returns normally, the call goes on to read the response.
	 */
	protected static interface RetCodeCallback {
		void onRetCode(int ret) throws TelepathyException2;
	}
	private TpRPC rpc;

	RpcCall() throws TelepathyException2 {
		try {
			synchronized (this.lock) {
				final TpApp root = this.attach(this);
				this.rpc = new TpRPC(root);
			}
		} catch (final TelepathyException2 ex) {
			this.release(this);
			throw ex;
		}
	}

	/**
	 * Releases the device on a new thread so the RPC caller does not wait for it; any failure
	 * there is ignored.
	 */
	private void dispatchAsync(final String deviceId) {
		new Thread() {
			@Override
			public void run() {
				try {
					DeviceCaptureClient.getInstance().releaseDevice(
							deviceId, true);
				} catch (final TelepathyException2 ignore) {
				}
			}
		}.start();
	}

	@Override
	public void detach() {
		synchronized (this.lock) {
			if (null != this.rpc) {
				// cancel runs before entering the monitor that the synchronized call methods hold,
				// so close waits for any call in progress to end.
				this.rpc.cancel();
				synchronized (this) {
					this.rpc.close();
					this.rpc = null;
				}
			}
			this.release(this);
			super.detach();
		}
	}

	/** Make an RPC call with input and output kv containers
	 * 
	 * @param type
	 * @param reqcontainer
	 * @param respcontainer
	 * @param deviceid
	 * @param callback
	 * @throws TelepathyException2
	 */
	synchronized void call(final String type,
			final TpKeyValueContainer reqcontainer,
			TpKeyValueContainer respcontainer,
			final NodeId deviceid, final RetCodeCallback callback) throws TelepathyException2 {
		if (null == this.rpc) {
			throw new TelepathyException2(1);
		}

		// The first and third IDs are zero; only the device ID changes between calls.
		rpc.setDest(NodeId.createZero(), deviceid, NodeId.createZero());
		rpc.setCryptoType(2);
		rpc.setType(type);

		if (null != reqcontainer) {
			rpc.setReqTpContainer(reqcontainer);
		}

		final int callRet = this.rpc.call();
		if (0 != callRet) {
			Logger.warn("TelepathyRpcCall",
					"call(type = " + type + "), result = "
							+ String.valueOf(callRet));
			throw new TelepathyException2(callRet);
		} else {
			final int retcode = this.rpc.getRetCode();
			if (0 != retcode) {
				Logger.warn("TelepathyRpcCall",
						"call(type = " + type + "), getRetCode() = "
								+ String.valueOf(retcode));
				// This return code also starts an asynchronous release of the device, before the
				// callback or exception.
				if (501 == retcode) {
					dispatchAsync(DeviceIdUtil.toText(deviceid));
				}
				if (null == callback) {
					throw new TelepathyException2(retcode);
				} else {
					callback.onRetCode(retcode);
				}
			}
			// The response is read only when the return code was zero or the callback did not
			// throw.
			if (null != respcontainer) {
				final int retcode2 = this.rpc
						.getRespTpContainer(respcontainer);
				if (0 != retcode2) {
					throw new TelepathyException2(retcode2);
				}
			}
		}
	}

	synchronized byte[] callForBytes(final String type, final byte[] reqBytes,
			final int callType, final NodeId deviceid,
			final RetCodeCallback callback) throws TelepathyException2 {
		if (null == this.rpc) {
			throw new TelepathyException2(1);
		}

		rpc.setDest(NodeId.createZero(), deviceid, NodeId.createZero());
		rpc.setType(type);

		rpc.setCryptoType(2);
		if (null != reqBytes) {
			// scalar binary data
			rpc.setReqContainer(6, reqBytes, reqBytes.length);
		}

		final int callRet = this.rpc.call((long) callType);
		if (0 != callRet) {
			throw new TelepathyException2(callRet);
		} else {
			final int retcode = this.rpc.getRetCode();
			if (0 != retcode) {
				if (501 == retcode) {
					dispatchAsync(DeviceIdUtil.toText(deviceid));
				}
				if (null == callback) {
					throw new TelepathyException2(retcode);
				} else {
					callback.onRetCode(retcode);
				}
			}

			// The response type and extra argument are read but discarded; only the bytes are
			// returned.
			int[] typeRet = new int[1];
			byte[][] respBytes = new byte[1][];
			long[] argRet = new long[1];
			final int containerRet = rpc.getRespContainer(typeRet,
					respBytes, argRet);
			if (0 != containerRet) {
				throw new TelepathyException2(containerRet);
			}
			return respBytes[0];
		}
	}
}
