/*
 * Process-wide singleton around the app's default SharedPreferences. init must be called with a
 * Context before getInstance returns anything but null. After that, every put or get opens the
 * default preferences for that context.
 */
package com.ralverio.nasneaccess.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Settings save/load management class
 */
public class SettingsStore {
    private static SettingsStore instance;
    private Context context;

    public static synchronized SettingsStore getInstance() {
        return instance;
    }

    /**
     * Only the first call stores a Context; later calls are ignored.
     */
    public static synchronized void init(Context cxt) {
        if (instance == null) {
            instance = new SettingsStore();
            instance.context = cxt;
        }
    }

    private SettingsStore() {
    }

    /**
     * Each put uses its own editor and commits it, which writes before returning, so several puts
     * make several separate writes.
     */
    public void putInt(String key, int value) {
        SharedPreferences.Editor p = PreferenceManager.getDefaultSharedPreferences(context).edit();
        p.putInt(key, value);
        p.commit();
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor p = PreferenceManager.getDefaultSharedPreferences(context).edit();
        p.putLong(key, value);
        p.commit();
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor p = PreferenceManager.getDefaultSharedPreferences(context).edit();
        p.putString(key, value);
        p.commit();
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor p = PreferenceManager.getDefaultSharedPreferences(context).edit();
        p.putBoolean(key, value);
        p.commit();
    }

    /**
     * Getters return defValue when the key is absent; reading a key stored as another type throws
     * ClassCastException.
     */
    public int getInt(String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }
}
