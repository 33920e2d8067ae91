package com.draratro.dali.telepathyandroidclientlibrary.device;

/**
 * Handler for a received status code.
 */
public interface StatusHandler {
    /**
     * Handles a status code.
     *
     * @param status [in] received status code.
     */
    void handle(int status) throws TelepathyException;
}
