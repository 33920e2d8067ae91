/*
 * Checked exception with no message and no cause, so it signals only through its type.
 */
package com.draratro.dali.telepathyandroidclientlibrary.settings;

public class DeviceException extends Exception {

    public DeviceException() {
    }

}
