package com.draratro.dali.telepathyandroidclientlibrary.settings;

/**
 * NasneDevice forwards recording events only to listeners implementing this subtype.
 */
public interface NasneRecordingListener extends NasneEventListener {

    public void onRecordingUpdated(String deviceKey);

    public void onRecordingDeleted(String deviceKey);
}
