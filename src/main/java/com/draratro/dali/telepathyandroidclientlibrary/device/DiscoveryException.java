package com.draratro.dali.telepathyandroidclientlibrary.device;

/**
 * Device discovery exception.
 * 
 */
public class DiscoveryException extends TelepathyException {
}
