/*
 * Callback that receives a name when its session is lost.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

 public interface NameCallback {
    public abstract void onSessionLost(String name);
}
