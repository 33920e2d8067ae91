/*
 * Checked exception whose no-argument constructor always supplies the same fixed message text.
 */
package com.draratro.dali.telepathyandroidclientlibrary.database;

/**
 * Databaseにデータ挿入 Max Numberになっていた場合投げられるエクセプション
 *
 */
public class MaxRecordNumberException extends Exception {

    public MaxRecordNumberException() {
        super("DataBase ExceedMaxRecordNumberException");
    }

}
