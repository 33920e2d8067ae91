/*
 * Hands out one NasneDevice per device key, but only for device info whose model name is exactly
 * "nasne"; any other model gets null. The first accepted call also does one-time setup: it
 * reconnects every registered remote device using the local device name, starts MediaCacheManager,
 * and schedules a timer task for later. All of this runs under the factory's own lock.
 */
package com.draratro.dali.telepathyandroidclientlibrary.settings;

import android.content.Context;

import com.draratro.dali.codec.Logger;
import com.draratro.dali.telepathyandroidclientlibrary.database.MediaCacheManager;
import com.draratro.dali.telepathyandroidclientlibrary.device.DeviceMgrClient.DeviceInfo;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class NasneDeviceFactory {

    private Map<String, NasneDevice> nasneDevices = null;

    public RemoteDevice getNasneDevice(final Context context,
            String deviceKey, DeviceInfo deviceInfo) throws TelepathyException2 {
        synchronized (this) {
            // The model check comes first, so a rejected device never triggers the one-time setup.
            if (!"nasne".equals(deviceInfo.getModelName()))
                return null;
            // nasneDevices doubles as the first-call marker: setup runs only while the map is
            // still null, and runs only once even if some of its steps fail.
            if (nasneDevices == null) {
                nasneDevices = new HashMap<String, NasneDevice>();
                try {
                    // A failure from LocalDevice.getInstance or from any connect is logged and
                    // skips the remaining devices.
                    for(RemoteDevice mRemoteDevice2 : RemoteDeviceManager.getInstance().getRegisteredDevices()) {
                        mRemoteDevice2.connect(LocalDevice.getInstance().getDeviceName());
                    }
                } catch (TelepathyException2 exception) {
                    Logger.warn("NasneFactory", "", exception);
                }
                try {
                	// The catch implies start may throw TelepathyException2. Failure is logged
                	// and does not stop device creation.
                	MediaCacheManager.getInstance(context).start();
                } catch (TelepathyException2 exception) {
                    Logger.warn("NasneFactory", "", exception);
                }

                //  Delay updating nasne database
                Timer timer = new Timer();
                // The task runs once, 3000 ms later, on the Timer's own background thread, outside
                // this lock.
                timer.schedule(new TimerTask() {
					@Override
					public void run() {
						MediaCacheManager.getInstance(context).stop();
					}
                }, 3000);
            }
            // The same key always returns the same instance. Creating a new NasneDevice registers
            // its listener with DeviceRegistry.
            NasneDevice nasneDevice = nasneDevices.get(deviceKey);
            if (nasneDevice == null) {
                nasneDevice = new NasneDevice(deviceKey);
                nasneDevices.put(deviceKey, nasneDevice);
            }
            return nasneDevice;
        }
    }
}
