package com.draratro.dali.telepathyandroidclientlibrary.device;

/**
 * Base class for Telepathy exceptions
 *
 */
public class TelepathyException extends Exception {
}
