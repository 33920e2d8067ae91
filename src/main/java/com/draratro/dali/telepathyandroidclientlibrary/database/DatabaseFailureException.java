/*
 * Checked exception for failures in database data handling, holding only the caller's message.
 */
package com.draratro.dali.telepathyandroidclientlibrary.database;

/**
 * Databaseのデータ処理でエラー発生の際に投げられるエクセプション
 *
 */
public class DatabaseFailureException extends Exception {

	public DatabaseFailureException(String message)
    {
        super(message);
    }

}
