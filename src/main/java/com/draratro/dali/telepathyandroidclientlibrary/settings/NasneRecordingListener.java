package com.draratro.dali.telepathyandroidclientlibrary.settings;

/**
 * NasneDevice forwards the shared-name and NAS-name events only to listeners implementing this
 * subtype.
 */
public interface NasneRecordingListener extends NasneEventListener {

    public void onSharedNameChanged(String deviceKey);

    public void onNasNameChanged(String deviceKey);
}
