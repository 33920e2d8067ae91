/*
 * Callback contract for device events identified by device key. NasneRecordingListener extends it
 * with two name events.
 */
package com.draratro.dali.telepathyandroidclientlibrary.settings;

public interface NasneEventListener {
    public void onFriendlyNameChanged(String deviceKey);

    public void onIconsChanged(String deviceKey);

    public void onDisconnected(String deviceKey);
}
