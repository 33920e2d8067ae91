/*
 * Callback told when a named topic is added or removed.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

public interface TopicListener {
	public void onAdded(String topicName);
	public void onRemoved(String topicName);
}
