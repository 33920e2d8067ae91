/*
 * Returns the same NullDevice for each device key, creating and storing it on the first request.
 * All of this happens under the factory's own lock, so concurrent first calls for one key receive
 * a single instance.
 */
package com.draratro.dali.telepathyandroidclientlibrary.settings;

import android.content.Context;

import com.draratro.dali.telepathyandroidclientlibrary.device.DeviceMgrClient.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * デバイスキーごとにNullDeviceインスタンスを生成し、保持する
 *
 */
public class DeviceFactory {

	private final Map<String, NullDevice> devices = new HashMap<String, NullDevice>();

	public DeviceFactory() {
	}

	public RemoteDevice getOrCreateDevice(final Context context, String deviceKey, DeviceInfo deviceInfo) {
		synchronized (this) {
			NullDevice nullDevice = devices.get(deviceKey);
			if (nullDevice == null) {
				nullDevice = new NullDevice(deviceKey);
				devices.put(deviceKey, nullDevice);
			}
			return nullDevice;
		}
	}
}
