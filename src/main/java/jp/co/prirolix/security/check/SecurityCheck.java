/*
 * Runs device condition checks on a worker thread and returns the outcome as a CheckResult. The
 * constructor rejects a null Context and calls Environment's installLibrary. It then builds one
 * Device, Sound, Application, Battery, Storage and Display object. initialize must be called
 * before checkSound, checkChain or fallbackResult; each of them throws IllegalStateException
 * otherwise. Each of those holds this object's monitor for its whole run, so concurrent calls run
 * one after another.
 */
package jp.co.prirolix.security.check;

import android.content.Context;

import jp.co.prirolix.settings.Application;
import jp.co.prirolix.settings.Battery;
import jp.co.prirolix.settings.Device;
import jp.co.prirolix.settings.Display;
import jp.co.prirolix.settings.Sound;
import jp.co.prirolix.settings.Storage;
import jp.co.prirolix.util.Environment;
import jp.co.prirolix.util.Logger;

public class SecurityCheck {

    private Device device;
    private Application application;
    private Sound sound;
    private Battery battery;
    private Storage storage;
    private Display display;
    /**
     * Set only by initialize and never cleared; after construction it is read and written only
     * under this object's monitor.
     */
    private boolean initialized;

    public SecurityCheck(Context context) {

        initialized = false;
        if (context == null) {
            throw new IllegalArgumentException();
        }

        Environment.getInstance().installLibrary(context);
        device = new Device();
        sound = new Sound(context);
        application = new Application(context);
        battery = new Battery();
        storage = new Storage(context);
        display = new Display(context);
    }

    /**
     * Repeat calls are harmless: once initialized is true, further calls change nothing.
     */
    public void initialize() {

        synchronized (this) {
            if (initialized) {
            } else {
                initialized = true;
            }
        }

    }

    public CheckResult checkSound() {

        synchronized (this) {
            if (!initialized) {
                throw new IllegalStateException();
            }

            // A fresh SoundCheck per call, so each call gets its own lock, done flag and result.
            SoundCheck soundCheck = new SoundCheck();
            return soundCheck.await();
        }
    }

    public CheckResult fallbackResult() {

        synchronized (this) {
            if (!initialized) {
                throw new IllegalStateException();
            }

            // Returns a fixed status 1 result without querying any settings object.
            CheckResult fallbackResult = new CheckResult(1, 4096);
            return fallbackResult;
        }

    }

    public CheckResult checkChain() {
        synchronized (this) {
            if (!initialized) {
                throw new IllegalStateException();
            }

            ChainCheck chainCheck = new ChainCheck();
            return chainCheck.await();
        }
    }

    /**
     * One worker thread runs the chain while the caller blocks on lock until signal sets done. The
     * worker writes result before calling signal, and signal takes lock, so the waiter sees that
     * write once it wakes.
     */
    private class ChainCheck {
        private final Object lock = new Object();
        private CheckResult result;
        private boolean done;

        public CheckResult await() {

            synchronized (lock) {

                result = null;
                done = false;
                // The worker starts while await still holds lock; lock.wait releases it, which
                // lets signal get in.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // the first result whose status is not 1 ends the chain
                    	CheckResult checkResult;
                    	// Order is device, battery, registration, storage, display. Example:
                    	// device and battery return status 1 and registration returns status 2.
                    	// The registration result is then returned, and storage and display are
                    	// never queried.
                    	checkResult = device.getDeviceStatus();
                        if (checkResult.getStatus() != 1) {
                            result = checkResult;
                            signal();
                        } else {
                        	checkResult = battery.getBatteryStatus();
                            if (checkResult.getStatus() != 1) {
                                result = checkResult;
                                signal();
                            } else {
                            	checkResult = application.getRegistrationStatus();
                                if (checkResult.getStatus() != 1) {
                                    result = checkResult;
                                    signal();
                                } else {
                                	checkResult = storage.getStorageStatus();
                                	if (checkResult.getStatus() != 1) {
                                        result = checkResult;
                                        signal();
                                    } else {
                                        // Reached only when the first four results all had status
                                        // 1; the display result is returned whatever its status.
                                        result = display.getDisplayStatus();
                                        signal();
                                    }
                                }
                            }
                        }

                    }
                });
                t.start();

                try {
                    Logger.info(getClass().getSimpleName(), "wait.");
                    // The 3000 ms timeout only wakes the loop to recheck done; the loop exits only
                    // after signal, the only code that sets done.
                    while (!done) {
                        lock.wait(3000);
                    }
                    Logger.info(getClass().getSimpleName(), "wait complete.");

                    // Only a null display result can reach here, since every earlier result has
                    // getStatus called on it.
                    if (result == null) {
                        result = new CheckResult(3, 12291);
                    }
                } catch (InterruptedException e) {
                    Logger.info(getClass().getSimpleName(), "wait interrupted.");
                    // Interrupting the calling thread ends the wait with this result; the worker
                    // thread is not interrupted and keeps running.
                    result = new CheckResult(3, 12292);
                }

                return result;
            }

        }

        /**
         * Setting done under lock publishes result to the waiter, and notifyAll wakes it.
         */
        void signal() {

            synchronized (lock) {
                done = true;
                lock.notifyAll();
            }

        }
    }

    /**
     * Same handshake as ChainCheck, but for a single sound query, and its wait has no timeout.
     */
    private class SoundCheck {
        private final Object lock = new Object();
        private CheckResult result;
        private boolean done;

        public CheckResult await() {

            synchronized (lock) {

                result = null;
                done = false;
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        result = sound.getSoundStatus();
                        signal();
                    }
                });
                t.start();

                try {
                    Logger.info(getClass().getSimpleName(), "wait.");
                    while (!done) {
                        lock.wait();
                    }
                    Logger.info(getClass().getSimpleName(), "wait complete.");
                    // Happens when getSoundStatus returns null.
                    if (result == null) {
                        result = new CheckResult(3, 12291);
                    }
                } catch (InterruptedException e) {
                    Logger.info(getClass().getSimpleName(), "wait interrupted.");
                    result = new CheckResult(3, 12292);
                }

                return result;
            }

        }

        void signal() {

            synchronized (lock) {
                done = true;
                lock.notifyAll();
            }

        }
    }
}
