package com.draratro.dali.telepathyandroidclientlibrary.device;

/**
 * Device shell exception.
 * 
 */
public class ShellException extends Exception {
}
