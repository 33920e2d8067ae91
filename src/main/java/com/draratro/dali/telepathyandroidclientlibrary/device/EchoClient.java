/*
 * Sends an Echo RPC with no payload to the given device, and detaches the call even when sending
 * fails.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

public class EchoClient {
	
	public void echo(String deviceId) throws TelepathyException2 {
		RpcCall rpcCall = null;
		try {
			rpcCall = new RpcCall();
			rpcCall.call("telepathy.common.echo.Echo", null, null, DeviceIdUtil.toDeviceId(deviceId), null);
		} finally {
			if (rpcCall != null) {
				rpcCall.detach();
			}
		}
	}
	
}
