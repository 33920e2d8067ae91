/*
 * Callback for a single key-value change and for a whole ordered list update.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

import java.util.List;

public interface ListResultListener {
	public void onValueChanged(String key, String value);
	public void onListUpdated(List<String[]> entries, int orderId);
}
