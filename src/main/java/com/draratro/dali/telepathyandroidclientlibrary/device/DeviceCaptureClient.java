/*
 * Runs device capture, release and capture-list requests as RPCs to the local node, and passes
 * revoke events and capture changes on to registered listeners. Each operation starts the
 * Telepathy system, fills a TpKeyValueContainer request and sends it through invokeRpc with
 * NodeId.createMax() as the destination. It then reads the response container and closes both
 * containers in finally. One shared instance holds the capture listeners and the revoke listeners,
 * and the revoke listeners decide whether eventListener stays registered for devcapture2 events.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.draratro.dali.codec.Logger;
import com.draratro.dali.telepathyandroidclientlibrary.R;
import com.draratro.dali.telepathyandroidclientlibrary.settings.LocalDevice;
import com.draratro.telepathy.common.core.NodeId;
import com.draratro.telepathy.common.core.TpKeyValueContainer;
import com.draratro.telepathy.common.core.TpRPC;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeviceCaptureClient {

    private static DeviceCaptureClient instance = null;

	private ArrayList<TopicListener> captureListeners = new ArrayList<TopicListener>();
	/**
	 * This is a set, so adding the same callback twice keeps one entry, and removing the last
	 * entry unregisters eventListener.
	 */
	private final Set<NameCallback> revokeListeners = new HashSet<NameCallback>();
	/**
	 * Stays registered for "telepathy.device.devcapture2.event" while any revoke listener exists,
	 * and ignores every event name except "OnRevoked".
	 */
	private AppEventListener eventListener = new AppEventListener() {
		@Override
		public void onRpc(String eventName, String from, TpRPC rpc) {
			if (eventName.equals("OnRevoked")) {
				TpKeyValueContainer container = new TpKeyValueContainer();
				try {
					// A non-zero return means the request payload could not be read, so the event
					// is dropped; the finally block still closes the container.
					if (rpc.getReqTpContainer(container) != 0) return;
					final NodeId deviceId = new NodeId();
					int result = container.getId("DeviceID", deviceId);
					Logger.debug("TelepathyDevCapture", "revoked form " + DeviceIdUtil.toText(deviceId));
					if (result != 0) return;
					// Callbacks run on a new thread, so onRpc returns without waiting for listener
					// code.
					new Thread() {
							public void run() {
								List<NameCallback> list;
								synchronized (revokeListeners) {
									// The loop works on a copy taken under the lock, so listeners
									// can add or remove revoke listeners inside onSessionLost
									// without holding the lock or disturbing the loop.
									list = new ArrayList<NameCallback>(revokeListeners);
								}
								for (NameCallback listener : list) {
									listener.onSessionLost(DeviceIdUtil.toText(deviceId));
								}
							}
						}.start();
				}
				finally {
					container.close();
				}
			}
		}
	};

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public synchronized static DeviceCaptureClient getInstance() {
        if (instance == null) {
            instance = new DeviceCaptureClient();
        }
        return instance;
    }

    private DeviceCaptureClient() {
    }

    /**
     * Creates a fresh RpcCall for each request and detaches it in finally, whether the call
     * returns or throws; resp and callback may be null, as releaseDevice and getCapturedDeviceList
     * pass them.
     */
    private void invokeRpc(String method, TpKeyValueContainer req, TpKeyValueContainer resp, NodeId dest, RpcCall.RetCodeCallback callback) throws TelepathyException2 {
        RpcCall rpcCall = new RpcCall();
        try {
            rpcCall.call(method, req, resp, dest, callback);
        } finally {
             rpcCall.detach();
        }
    }

	public void addCaptureListener(TopicListener listener) {
		synchronized (captureListeners) {
			if (!captureListeners.contains(listener)) {
				captureListeners.add(listener);
			}
		}
	}

	/**
	 * Registers eventListener on every call, so revoke events are delivered as soon as any
	 * listener is present.
	 */
	public void addRevokeListener(NameCallback listener) {
		synchronized (revokeListeners) {
			revokeListeners.add(listener);
		}
		TelepathySystem.getInstance().addEventListener("telepathy.device.devcapture2.event", eventListener);
	}

	/**
	 * Asks the local node to capture the device with one NexTVRA subsystem. The method succeeds
	 * only when that subsystem reports 0; otherwise it throws ErrorCodeException with that
	 * subsystem's result, or with 1 when no NexTVRA entry comes back. Unlike
	 * captureDeviceWithSubsystems, it does not notify capture listeners.
	 */
	public void captureDevice(String deviceId, Context context) throws ErrorCodeException, TelepathyException2 {
		NodeId nodeId = DeviceIdUtil.toDeviceId(deviceId);

		TelepathySystem.getInstance().startSystem(false);

		TpKeyValueContainer req = new TpKeyValueContainer();
		TpKeyValueContainer resp = new TpKeyValueContainer();
		try {
			LocalDevice localDevice = LocalDevice.getInstance();
			req.setId("TargetDeviceID", nodeId);
			req.setString("CaptureType", "homenetwork");
			//for Capture
			String userInfo				= context.getString(R.string.userinfo);
			String deviceFriendlyName	= localDevice.getDeviceName();

			// Subsystem entries use indexed keys: SubsystemCount gives the number of entries, and
			// SubsystemType[i] and SubsystemParam[i] describe entry i.
			req.setUInt32("SubsystemCount", 1);
			req.setString("SubsystemType[0]", "NexTVRA");
			TpKeyValueContainer sub = new TpKeyValueContainer();
			sub.setString("DeviceFriendlyName", deviceFriendlyName);
			sub.setString("RemoteAccessAppName", userInfo);
			sub.setString("MediaPlayerName", "");
			req.setContainer("SubsystemParam[0]", sub);

			// Return codes 0 and 1 are accepted; any other code is logged and thrown from the
			// callback as TelepathyException2.
			invokeRpc("telepathy.device.devcapture2.CaptureDevice", req, resp, NodeId.createMax(), new RpcCall.RetCodeCallback() {
				public void onRetCode(int retCode) throws TelepathyException2 {
					if (retCode != 0 && retCode != 1) {
						Logger.warn("TelepathyDevCapture", "capture failed. " + retCode);
						throw new TelepathyException2(retCode);
					}
				}
			});
			
			// Result must have type code 32 before it is read with getUInt32; otherwise the call
			// fails with code 1.
			if (resp.getValueType("Result") != 32) {
				Logger.warn("TelepathyDevCapture", "the type of ConfrimResult is invalid");
				throw new TelepathyException2(1);
			}
			Logger.debug("TelepathyDevCapture", "telepathy.device.devcapture2.CaptureDevice result = " + (int)resp.getUInt32("Result"));
			int count = (int)resp.getUInt32("SubsystemCount");
			Logger.debug("TelepathyDevCapture", "telepathy.device.devcapture2.CaptureDevice SubsystemCount = " + count);
			// stays non-zero unless a NexTVRA subsystem reports success
			int errcode = 1;
			// Entries with no type are skipped, and if several NexTVRA entries appear, the last
			// one wins. For example, [Other=5, NexTVRA=0] gives errcode 0, while [Other=0] leaves
			// errcode at 1.
			for (int i = 0; i < count; ++i) {
				String type = resp.getString("SubsystemType[" + i + "]");
				if (type != null) {
					int result = (int)resp.getUInt32("SubsystemResult[" + i + "]");
					if (type.compareTo("NexTVRA") == 0)
						errcode = result;
					Logger.debug("TelepathyDevCapture", "telepathy.device.devcapture2.CaptureDevice Subsystem[" + String.valueOf(i) + "] = " + type + ", result = " + String.valueOf(result));
				}
			}
			if (errcode != 0) {
				throw new ErrorCodeException(errcode);
			}
		}
		finally {
			req.close();
			resp.close();
		}
	}
	
	/**
	 * Captures the device for the service set "ALL", sends this device's MAC address and, when
	 * bRARegist is true, a NexTVRA subsystem request. The handler receives Result, capture
	 * listeners get onRemoved(deviceId), and only after that is ErrorCodeException thrown if
	 * errcode is non-zero.
	 */
	public void captureDeviceWithSubsystems(String deviceId, String serviceSet, final StatusHandler handler, boolean bRARegist, Context context) throws TelepathyException, ShellException, ErrorCodeException, TelepathyException2 {
		NodeId nodeId = DeviceIdUtil.toDeviceId(deviceId);
		String serviceSets[] = new String[1];
		serviceSets[0] = "ALL";

		TelepathySystem.getInstance().startSystem(false);

		TpKeyValueContainer req = new TpKeyValueContainer();
		TpKeyValueContainer resp = new TpKeyValueContainer();
		int errcode = 0;
		int result = 0;
		try {
			req.setId("TargetDeviceID", nodeId);
			
			
			// Count and ServiceSet[i] come from the one-element array, so the request always
			// carries Count 1 and ServiceSet[0] "ALL".
			req.setUInt32("Count", serviceSets.length);
			for(int i = 0; i < serviceSets.length; i++)
				req.setString("ServiceSet[" + i + "]", serviceSets[i]);
			
			req.setString("CaptureType", "homenetwork");
			LocalDevice localDevice = LocalDevice.getInstance();
			// The id held by LocalDevice is preferred; the Wi-Fi connection's MAC address is used
			// only when that id is null, and ShellException is thrown if both are null.
			String macAddress = localDevice.getDeviceId();
			if (macAddress == null) {
				WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				macAddress = wifiManager.getConnectionInfo().getMacAddress();
			}
			if (macAddress == null) throw new ShellException();
			req.setString("MacAddress", macAddress);

			if(bRARegist == true) {
				//for Capture
				String userInfo				= context.getString(R.string.userinfo);
				String deviceFriendlyName	= localDevice.getDeviceName();
	
				req.setUInt32("SubsystemCount", 1);
				req.setString("SubsystemType[0]", "NexTVRA");
				TpKeyValueContainer sub = new TpKeyValueContainer();
				sub.setString("DeviceFriendlyName", deviceFriendlyName);
				sub.setString("RemoteAccessAppName", userInfo);
				sub.setString("MediaPlayerName", "");
				req.setContainer("SubsystemParam[0]", sub);
			}
			
			invokeRpc("telepathy.device.devcapture2.CaptureDevice", req, resp, NodeId.createMax(), new RpcCall.RetCodeCallback() {
				public void onRetCode(int retCode) throws TelepathyException2 {
					if (retCode != 0 && retCode != 1) {
						Logger.warn("TelepathyDevCapture", "capture failed. " + retCode);
						throw new TelepathyException2(retCode);
					}
				}
			});
			
			if (resp.getValueType("Result") != 32) {
				Logger.warn("TelepathyDevCapture", "the type of ConfrimResult is invalid");
				throw new TelepathyException2(1);
			}
			// For example, bRARegist false with Result 0 gives errcode 0 even when there are no
			// subsystems. Result 3 gives errcode 1 and skips the loop. bRARegist true with Result
			// 0 needs a NexTVRA entry reporting 0 for errcode to end at 0.
			result = (int)resp.getUInt32("Result");
			// when remote access is requested, stays non-zero unless a NexTVRA subsystem reports success
			errcode = (bRARegist || result != 0) ? 1 : 0;
			if(result == 0) {
				int count = (int)resp.getUInt32("SubsystemCount");
				for (int i = 0; i < count; ++i) {
					String type = resp.getString("SubsystemType[" + i + "]");
					if (type != null) {
						int subresult = (int)resp.getUInt32("SubsystemResult[" + i + "]");
						if (type.compareTo("NexTVRA") == 0)
							errcode = subresult;
					}
				}
			}
		}
		finally {
			// Runs even when the RPC or the type check threw, so the response is always logged;
			// the containers are closed only afterwards because these reads need them open.
			Logger.debug("TelepathyDevCapture", "telepathy.device.devcapture2.CaptureDevice result = " + resp.getUInt32("Result"));
			int count = (int)resp.getUInt32("SubsystemCount");
			Logger.debug("TelepathyDevCapture", "telepathy.device.devcapture2.CaptureDevice SubsystemCount = " + count);
			for (int i = 0; i < count; ++i) {
				String type = resp.getString("SubsystemType[" + i + "]");
				if (type != null) {
					int subresult = (int)resp.getUInt32("SubsystemResult[" + i + "]");
					Logger.debug("TelepathyDevCapture", "telepathy.device.devcapture2.CaptureDevice Subsystem[" + String.valueOf(i) + "] = " + type + ", result = " + String.valueOf(subresult));
				}
			}
			req.close();
			resp.close();
		}
		// Reached only when nothing above threw; the handler gets the raw Result, which may be
		// non-zero, before any ErrorCodeException is raised.
		handler.handle(result);

		// The lock is held while listeners run, and they are notified even when errcode is about
		// to cause an exception.
		synchronized (captureListeners) {
			for (TopicListener listener : captureListeners) {
				listener.onRemoved(deviceId);
			}
		}
		if (errcode != 0) {
			throw new ErrorCodeException(errcode);
		}
		return;
	}

	/**
	 * Sends ReleaseDevice with ForceRelease set to 1 or 0 and reads no response; capture listeners
	 * then get onAdded(deviceId), which does not happen if invokeRpc throws.
	 */
	public void releaseDevice(String deviceId, boolean forceRelease) throws TelepathyException2 {
		NodeId nodeId = DeviceIdUtil.toDeviceId(deviceId);

		TelepathySystem.getInstance().startSystem(false);

		TpKeyValueContainer req = new TpKeyValueContainer();
		try {
			req.setId("TargetDeviceID", nodeId);
			req.setUInt32("ForceRelease", forceRelease ? 1 : 0);

			invokeRpc("telepathy.device.devcapture2.ReleaseDevice", req, null, NodeId.createMax(), null);
		}
		finally {
			req.close();
		}
		
		synchronized (captureListeners) {
			for (TopicListener listener : captureListeners) {
				listener.onAdded(deviceId);
			}
		}
	}
	
	/**
	 * Returns the text ids of captured devices. Count must have type code 32 or code 1 is thrown,
	 * and a Count of 0 gives an empty list.
	 */
	public List<String> getCapturedDeviceList() throws TelepathyException2 {
		TelepathySystem.getInstance().startSystem(false);

		TpKeyValueContainer resp = new TpKeyValueContainer();
		List<String> list = new ArrayList<String>();
		try {
			invokeRpc("telepathy.device.devcapture2.GetCapturedDeviceList", null, resp, NodeId.createMax(), null);
			if (resp.getValueType("Count") != 32) {
				throw new TelepathyException2(1);
			}
			int count = (int)resp.getUInt32("Count");
			for (int i = 0; i < count; ++i) {
				NodeId nodeId = new NodeId();
				resp.getId("DeviceID[" + i + "]", nodeId);
				list.add(DeviceIdUtil.toText(nodeId));
			}
		}
		finally {
			resp.close();
		}
		return list;
	}

	/**
	 * Unregisters eventListener only when this removal leaves the set empty, which includes the
	 * case where the listener was never present.
	 */
	public void removeRevokeListener(NameCallback listener) {
		boolean lastone;
		synchronized (revokeListeners) {
			revokeListeners.remove(listener);
			lastone = (revokeListeners.size() == 0);
		}
		if (lastone) {
			TelepathySystem.getInstance().removeEventListener("telepathy.device.devcapture2.event", eventListener);
		}
	}
}
