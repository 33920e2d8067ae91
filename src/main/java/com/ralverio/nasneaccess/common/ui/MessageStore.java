/*
 * Holds a single lazily created MessageStore for the process. initialize and getInstance both
 * synchronize on the class, so concurrent first calls still produce one instance, and a caller
 * reaching getInstance before any initialize gets null.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.Context;

/**
 * Keyed messages behind the app key that NcbBaseActivity passes to initialize. The coded message
 * table and its decoding are not part of this source, and none is written here: getMessage
 * answers with the key itself (for example "error_inhibit"), which names the message the caller
 * shows.
 */
public class MessageStore {

    private static MessageStore instance = null;

    private MessageStore() {
    }

    /**
     * Called on every create and resume; only the first call creates the store.
     */
    public static synchronized void initialize(Context context, byte[] appKey) {
        // Later calls keep the first instance, so their arguments have no effect.
        if (instance == null) {
            instance = new MessageStore();
        }
    }

    /**
     * Null until initialize has run once.
     */
    public static synchronized MessageStore getInstance() {
        return instance;
    }

    /**
     * Returns the message for the key; without the coded table this is the key.
     */
    public String getMessage(String key) {
        return key;
    }
}
