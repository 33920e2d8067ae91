/*
 * Holds the device nickname in memory, starting from SettingsStore or the phone model, and pushes
 * it to LocalDevice on background threads. setNickname saves the new name and registers it,
 * reporting a result code through ResultCallback. getNickname returns the cached name at once and
 * starts a background sync that renames the local device only if its name differs. A shared busy
 * flag lets one worker run at a time: registration reports code 3 when busy, and sync is skipped.
 */
package com.ralverio.nasneaccess.common;

import com.ralverio.nasneaccess.preferences.SettingsStore;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.LocalDevice;

/**
 * Acts as repository of device nickname
 *
 */
public class NicknameManager {
    /**
     * Codes passed to onResult: 0 means the name was set, 1 means no local device or an exception,
     * 2 means setDeviceName returned false, and 3 means another worker was running.
     */
    public interface ResultCallback {
        public void onResult (int code);
    }

    // Members

    private static NicknameManager  instance = null;
    /**
     * Loaded from settings in the constructor, and replaced only by setNickname.
     */
    private String                  nickname = null;
    /**
     * Set true at the start of a worker's run and false at its end; both background paths check it
     * before starting a thread.
     */
    private boolean                 busy = false;

    /**
     * Returns a singleton instance
     */
    public static NicknameManager getInstance() {
        // Created lazily on first call; the constructor is public, so other instances can also be
        // made.
        if (instance == null) instance = new NicknameManager();

        return instance;
    }

    /**
     * Constructor
     */
    public NicknameManager () {
        // Build.MODEL is the default when nothing is stored under the key.
        nickname = SettingsStore.getInstance().getString("SettingsNicname", android.os.Build.MODEL);
    }

    /**
     * Registers nickname to device
     */
    private void registerNickname (final ResultCallback callback) {
        if (busy) {
            // The busy result is delivered on the caller's thread, while every other result comes
            // from the worker thread.
            if (callback != null) callback.onResult(3);
        }
        else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    busy = true;

                    try {
                        LocalDevice ldev = LocalDevice.getInstance();

                        if (ldev != null) {
                            if (ldev.setDeviceName(nickname)) {
                                if (callback != null) callback.onResult(0);
                            }
                            else if (callback != null) callback.onResult(2);
                        }
                        else if (callback != null) callback.onResult(1);
                    }
                    catch (TelepathyException2 ex2) {
                        Logger.logException(ex2);
                        if (callback != null) callback.onResult(1);
                    }

                    // busy is cleared after the callback has run.
                    busy = false;
                }
            }).start();
        }
    }

    private void syncNickname () {
        // Unlike registration, a sync request made while busy is dropped with no notice.
        if (!busy) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    busy = true;

                    try {
                        LocalDevice ldev = LocalDevice.getInstance();

                        // The device is renamed only when its current name differs from the cached
                        // one.
                        if (ldev != null && !ldev.getDeviceName().equals(nickname)) ldev.setDeviceName(nickname);
                    }
                    catch (TelepathyException2 ex2) {
                        Logger.logException(ex2);
                    }

                    busy = false;
                }
            }).start();
        }
    }

    // --------------------------------------------

    /**
     * Returns nickname
     */
    public String getNickname () {
        // The returned name does not wait for the sync to finish.
        syncNickname();
        return nickname;
    }

    /**
     * Sets nickname
     */
    public void setNickname (String fnickname, ResultCallback callback) {
        // The name is stored and saved before registration, so it persists even when registration
        // reports busy or fails.
        nickname = fnickname;

        SettingsStore.getInstance().putString("SettingsNicname", nickname);
        registerNickname(callback);
    }
}
