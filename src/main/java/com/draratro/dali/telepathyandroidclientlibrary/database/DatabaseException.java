/*
 * Checked exception for database errors that carries only the message the caller supplies.
 */
package com.draratro.dali.telepathyandroidclientlibrary.database;

/**
 * Database でエラーが発生した際、エクセプションを投げる
 *
 */
@SuppressWarnings("serial")
public class DatabaseException extends Exception {

    public DatabaseException(String message)
    {
        super(message);
    }
}
