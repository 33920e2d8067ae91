/*
 * Callback that receives one string result from an operation.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

public interface StringCallback {
    public abstract void onCallback(String data);
}
