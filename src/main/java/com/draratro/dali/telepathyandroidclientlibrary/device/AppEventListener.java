/*
 * Base class whose handlers for messages, RPCs, resets, system events and start notices are all
 * empty, so subclasses override only the ones they need.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

import com.draratro.telepathy.common.core.TpKeyValueContainer;
import com.draratro.telepathy.common.core.TpMsg;
import com.draratro.telepathy.common.core.TpRPC;

public abstract class AppEventListener {
	/**
	 * This is an interface to notify events.
	 */
	public void onMessage(String topicName, String id, TpMsg msg) {}
	public void onRpc(String topicName, String id, TpRPC rpc) {}
	public void onReset() {}
	public void onEvent(int eventId, TpKeyValueContainer data) {}
	public void onStarted() {}
}
