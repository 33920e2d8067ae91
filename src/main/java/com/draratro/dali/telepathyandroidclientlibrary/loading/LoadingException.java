/*
 * Checked exception carrying an integer code that the loading retry logic inspects.
 */
package com.draratro.dali.telepathyandroidclientlibrary.loading;

public class LoadingException extends Exception {

    private int code;

    public LoadingException(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }


}
