/*
 * Builds JSON request bodies for two directory calls and sends them as bytes through
 * "nasne.device.cds.CallApi" to the target device, returning the raw reply bytes. Each call uses
 * its own RpcCall, which is detached in finally.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

import com.draratro.dali.codec.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NasneCdsClient {
	
	public byte[] getDirectoryUpdateId(String deviceId) throws TelepathyException2 {
		JSONObject request = new JSONObject();
		try {
			request.put("id", 1);
			request.put("method", "GetDirectoryUpdateID");
		} catch (JSONException e) {
			Logger.error("TelepathyNasneCds", "", e);
		}
		RpcCall rpcCall = new RpcCall();
        // getBytes() encodes with the platform default charset.
        byte[] body = request.toString().getBytes();
        try {
        	return rpcCall.callForBytes("nasne.device.cds.CallApi", body, 10000, DeviceIdUtil.toDeviceId(deviceId), null);
        } finally {
             rpcCall.detach();
        }
	}
	
	public byte[] getDirectoryList(String deviceId, int startUpdateId, int endUpdateId, int startingIndex, int requestedCount) throws TelepathyException2 {
		// Each parameter is a separate single-key object in the array, in the order StartUpdateID,
		// EndUpdateID, StartingIndex, RequestedCount.
		JSONArray params = new JSONArray();
		JSONObject request = new JSONObject();
		try {
			JSONObject p1 = new JSONObject();
			p1.put("StartUpdateID", startUpdateId);
			params.put(p1);

			JSONObject p2 = new JSONObject();
			p2.put("EndUpdateID", endUpdateId);
			params.put(p2);
			
			JSONObject p3 = new JSONObject();
			p3.put("StartingIndex", startingIndex);
			params.put(p3);

			JSONObject p4 = new JSONObject();
			p4.put("RequestedCount", requestedCount);
			params.put(p4);

			request.put("method", "GetDirectoryList");
			request.put("params", params);
			// Every request uses id 1.
			request.put("id", 1);
		} catch (JSONException e) {
			Logger.error("TelepathyNasneCds", "", e);
		}
		
		RpcCall rpcCall = new RpcCall();
        byte[] body = request.toString().getBytes();
        try {
        	return rpcCall.callForBytes("nasne.device.cds.CallApi", body, 10000, DeviceIdUtil.toDeviceId(deviceId), null);
        } finally {
             rpcCall.detach();
        }
	}
}
