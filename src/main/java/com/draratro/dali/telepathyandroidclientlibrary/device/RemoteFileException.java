package com.draratro.dali.telepathyandroidclientlibrary.device;

/**
 * Remote file exception.
 * 
 */
public class RemoteFileException extends TelepathyException {
}
