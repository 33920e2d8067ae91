/*
 * Converts device IDs between 36-character text and NodeId: toDeviceId parses the string's bytes,
 * and toText formats a NodeId into a 36-byte buffer.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

import com.draratro.telepathy.common.core.NodeId;

/**
 * Util class, to convert ID from/to text
 */
public class DeviceIdUtil {

	public static NodeId toDeviceId(final String deviceid) {
		NodeId id = new NodeId();
		id.parse(deviceid.getBytes(), 36);
		return id;
	}

	public static String toText(final NodeId nodeid) {
		byte[] buffer = new byte[36];
		nodeid.format(buffer, buffer.length);
		return new String(buffer);
	}
}
