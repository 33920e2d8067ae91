/*
 * Keeps the chosen live list device ID in app settings and hands it back only while the device
 * cache still lists that ID; otherwise the caller gets an empty string.
 */
package com.ralverio.nasneaccess.common;

import com.ralverio.nasneaccess.preferences.SettingsStore;

/**
 * Collection of app live list settings.
 */
public class LiveListSettings {
	private final String liveListId = "";
	
	public String getLiveListId() {
		boolean deviceExists = false;
		String id = SettingsStore.getInstance().
				getString("SettingsLiveListId", liveListId);
		String list[] = RemoteDeviceCache.getInstance().getDeviceIds();
		for (int index = 0; index < list.length; index++) {
			if (list[index].compareTo(id) == 0) {
				deviceExists = true;
				break;
			}
		}
		// A stored ID whose device is no longer cached is dropped at read time and left in
		// settings.
		if (deviceExists == false) {
			id = "";
		}
		return id;
	}
	
	public void setLiveListId(final String id) {
		SettingsStore.getInstance().putString("SettingsLiveListId",  id);
	}

}
