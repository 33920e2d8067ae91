package com.draratro.dali.telepathyandroidclientlibrary.database;

/**
 * DatabaseUpdateにNasneBusy発生のエクセプション処理
 *
 */
public class NasneBusyException extends Exception {

    /**
     * Takes no arguments; the message is always the same fixed text.
     */
    public NasneBusyException() {
        super("DataBase NasneBusyException");
    }

}
