/*
 * Non-blocking try-locks, all held in static state. A named key maps to a held flag in keyLocks. A
 * null key uses one global busy flag instead, which is separate from every named key, so holding
 * "a" does not block null and null does not block "a". tryAcquire never waits: it returns true
 * only when the caller took the lock, and the caller must later call release with the same key.
 */
package com.ralverio.nasneaccess.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyedLock
{
    private static boolean busy = false;
    private static final Object lock = new Object();
    private static KeyedLock instance = null;
    /**
     * Entries are set back to false on release but never removed, so the map grows by one entry
     * for each distinct key ever acquired.
     */
    private static Map<String, Boolean> keyLocks = new LinkedHashMap<>();

    private KeyedLock()
    {

    }

    public static KeyedLock getInstance()
    {
        if (instance == null) {
            instance = new KeyedLock();
        }

        return instance;
    }

    private boolean tryLock()
    {
        boolean result = false;

        synchronized (lock) {
            if (!busy) {
                busy = true;
                result = true;
            }
        }

        return result;
    }

    private void unlock()
    {
        synchronized (lock) {
            busy = false;
        }
    }

    /**
     * Example: with "a" free, tryAcquire("a") returns true and a second call returns false until
     * release("a").
     */
    public boolean tryAcquire(String key)
    {
        boolean result = false;

        if (key != null) {

            synchronized (keyLocks) {
                if (keyLocks.containsKey(key)) {
                    if (!keyLocks.get(key)) {
                        keyLocks.put(key, true);
                        result = true;
                    }
                }
                else {
                    keyLocks.put(key, true);
                    result = true;
                }
            }
        }
        else {

            result = tryLock();
        }

        return result;
    }

    /**
     * Releasing a key that was never acquired changes nothing and does not add it to the map.
     */
    public void release(String key)
    {
        if (key != null) {

            synchronized (keyLocks) {
                if (keyLocks.containsKey(key)) {
                    keyLocks.put(key, false);
                }
            }
        }
        else {

            unlock();
        }
    }
}
