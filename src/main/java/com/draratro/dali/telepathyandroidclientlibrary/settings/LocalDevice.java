/*
 * Holds the process-wide description of the device running this app, read from DeviceMgrClient
 * when the singleton is first created: friendly name, model name, and an id taken from the source
 * MAC address. Renaming pushes the new name to the device manager and then reconnects every
 * registered remote device with it. getDeviceId repeats the lookup lazily whenever the constructor
 * found no address.
 */
package com.draratro.dali.telepathyandroidclientlibrary.settings;

import com.draratro.dali.codec.Logger;
import com.draratro.dali.telepathyandroidclientlibrary.device.DeviceMgrClient;
import com.draratro.dali.telepathyandroidclientlibrary.device.DeviceMgrClient.DeviceInfo;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;

/**
 * Daliライブラリによって認識されたこのアプリを実行しているローカルデバイスを表します。
 * ユーザはここでデバイスのユーザフレンドリ名を設定することができます。
 *
 */
public class LocalDevice {

	private String deviceName = "Unknown";
	private String modelName = "Unknown";
	private String deviceId = null;
	private DeviceMgrClient parser = null;
	private static LocalDevice instance = null;

	/**
	 * Any TelepathyException2 from the lookups escapes, so getInstance fails and leaves instance
	 * null. A later call will then try again.
	 */
	protected LocalDevice() throws TelepathyException2 {
		parser = new DeviceMgrClient();
		DeviceInfo info = new DeviceMgrClient().getLocalDeviceInfo();
		deviceName = info.getUserFriendlyName();
		modelName = info.getModelName();

		String macAddress = info.getIdSrcMacAddress();
		if (macAddress != null) {
			deviceId = macAddress;
		}
	}

	public synchronized static LocalDevice getInstance() throws TelepathyException2 {
		if (instance == null) {
			instance = new LocalDevice();
		}
		return instance;
	}

	/**
	 * このアプリを実行しているAndroid携帯のデバイス名を設定します。
	 * 
	 * @param deviceName
	 *            デバイス名 (20 characters)
	 * @throws TelepathyException2
	 */
	public boolean setDeviceName(String deviceName) throws TelepathyException2 {
		// Names longer than 20 characters return false before anything changes, and a null name
		// throws here. If setDeviceInfo throws, nothing is updated. If one connect throws, the new
		// name is already stored but the remaining devices are not reconnected.
		if (deviceName.length() <= 20) {
			parser.setDeviceInfo(deviceName);
			this.deviceName = deviceName;
			for (RemoteDevice mRemoteDevice : RemoteDeviceManager.getInstance().getRegisteredDevices()) {
				mRemoteDevice.connect(deviceName);
			}
			return true;
		}
		return false;
	}

	/**
	 * このデバイスのデバイス名を取得します。
	 * 
	 * @return デバイス名
	 */
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * Unlike the constructor, this path checks getMacAddressCount before reading the address. A
	 * lookup failure is logged and null is returned, and the lookup repeats on each call until an
	 * id is found.
	 */
	public String getDeviceId() {
		if(deviceId == null){
		    try {
		    	DeviceInfo info = new DeviceMgrClient().getLocalDeviceInfo();
				if(info.getMacAddressCount() > 0) {
					deviceId = info.getIdSrcMacAddress();
				}
		    } catch (TelepathyException2 exception) {
		        Logger.warn("LocalDevice", "", exception);
		    }
		}
		return deviceId;
	}
}
