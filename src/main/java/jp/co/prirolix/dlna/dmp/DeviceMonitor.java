/*
 * Polls ConnectionMonitor on a background thread about every five seconds and, whenever any device
 * is detected, passes an int code to a DeviceDetectListener. The outer class owns one DeviceWorker
 * and the thread that runs it; the worker's constructor already registers the receivers. start()
 * launches the thread, stop() signals it and joins, and release() stops it and then unregisters.
 * After release() the worker is null, so no other method may be called on that instance.
 */
package jp.co.prirolix.dlna.dmp;

import android.content.Context;

import jp.co.prirolix.util.Logger;

class DeviceMonitor {
    interface DeviceDetectListener {
        public void onDeviceDetected(int securityEvent);
    }

    /**
     * Runnable shared between the caller's thread and the polling thread: lock guards
     * stopRequested and the wait, and reportLock guards listener and each report.
     */
    private static class DeviceWorker implements Runnable {
        private DeviceDetectListener listener = null;
        private Object lock = new Object();

        private Object reportLock = new Object();

        private boolean stopRequested = false;

        private ConnectionMonitor connectionMonitor = null;

        public DeviceWorker(Context context) {
            connectionMonitor = new ConnectionMonitor(context);
            connectionMonitor.register();
        }

        /**
         * Picks one code by a fixed priority (Wi-Fi Direct, USB, HDMI, Bluetooth, NFC, cast) and
         * returns 4000 when none of these types is present. Example: with USB and HDMI both
         * present the result is 4202, because USB is tested before HDMI.
         */
        private int resolveSecurityExtra(DeviceState devState) {
            int securityExtra = 4000;
            boolean isUSB = devState.hasDeviceType(DeviceState.DEVICE_TYPE_USB);
            boolean isHDMI = devState.hasDeviceType(DeviceState.DEVICE_TYPE_HDMI);
            boolean isWifiDirect = devState.hasDeviceType(DeviceState.DEVICE_TYPE_WIFI_DIRECT);
            boolean isBluetooth = devState.hasDeviceType(DeviceState.DEVICE_TYPE_BLUETOOTH);
            boolean isNFC= devState.hasDeviceType(DeviceState.DEVICE_TYPE_NFC);
            boolean isChromeCast= devState.hasDeviceType(DeviceState.DEVICE_TYPE_CHROMECAST);
            if (isWifiDirect) {
                securityExtra = 4201;
            } else if (isUSB) {
                securityExtra = 4202;
            } else if (isHDMI) {
                securityExtra = 4203;
            } else if (isBluetooth){
                securityExtra = 4204;
            }else if (isNFC){
                securityExtra = 4205;
            }else if (isChromeCast){
                securityExtra = 4206;
            }
            return securityExtra;
        }

        /**
         * Reports only STATE_DETECTED snapshots, and does so on every poll while a device stays
         * present, so the listener receives the same event repeatedly. Holding reportLock keeps
         * setListener from swapping the listener mid-report.
         */
        private void reportDevices() {
            DeviceState devState = connectionMonitor.getDeviceState();

            if (devState.getState() == DeviceState.STATE_DETECTED) {
                synchronized (reportLock) {
                    Logger.debug("DevCheckMgr", "Device Detected.");
                    Logger.debug("DevCheckMgr", "HDMI        :" + devState.hasDeviceType(DeviceState.DEVICE_TYPE_HDMI));
                    Logger.debug("DevCheckMgr", "USB         :" + devState.hasDeviceType(DeviceState.DEVICE_TYPE_USB));
                    Logger.debug("DevCheckMgr", "WIFI_DIRECT :" + devState.hasDeviceType(DeviceState.DEVICE_TYPE_WIFI_DIRECT));
                    Logger.debug("DevCheckMgr", "ChromeCast  :" + devState.hasDeviceType(DeviceState.DEVICE_TYPE_CHROMECAST));
                    if (listener != null) {
                        int securityExtra = resolveSecurityExtra(devState);
                        listener.onDeviceDetected(securityExtra);
                    }
                }
            }
        }

        /**
         * Clears a stop request left over from an earlier stop(), so the worker can be started
         * again.
         */
        public void resume() {
            synchronized (lock) {
                stopRequested = false;
            }
        }
        public void setListener(DeviceDetectListener listener) {
            synchronized (reportLock) {
                this.listener = listener;
            }
        }

        /**
         * notifyAll wakes the wait in run() at once instead of letting it time out.
         */
        public void requestStop() {
            synchronized (lock) {
                stopRequested = true;
                lock.notifyAll();
            }
        }

        public void release() {
            connectionMonitor.unregister();
            connectionMonitor = null;
        }

        @Override
        public void run() {
            // Each pass checks the stop flag, waits up to 5000 ms, then reports outside the lock.
            // A stop request that wakes the wait is only seen on the next pass, so one more
            // reportDevices call can follow it. An interrupt ends the loop.
            while (true) {
                synchronized (lock) {
                    if (stopRequested == true) {
                        break;
                    }
                    try {
                        lock.wait(5000);
                    } catch(InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                reportDevices();
            }
        }
    }

    private Thread workerThread = null;

    private DeviceWorker worker = null;

    DeviceMonitor(Context context) {
        worker = new DeviceWorker(context);
    }

    void start() {
        // A second start() while a thread exists is ignored.
        if (workerThread == null) {
            worker.resume();
            workerThread = new Thread(worker);
            workerThread.start();
        }
    }

    void setListener(DeviceDetectListener listener) {
        worker.setListener(listener);
    }

    void stop() {
        if (workerThread != null) {
            worker.requestStop();
            try {
                // Blocks until run() returns, which may include one final reportDevices call.
                workerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Cleared even when the join was interrupted, so a later start() creates a new thread.
        workerThread = null;
    }

    void release() {
        stop();
        // stop() is called first so that polling ends before the receivers are unregistered.
        worker.release();
        worker = null;
    }

}
