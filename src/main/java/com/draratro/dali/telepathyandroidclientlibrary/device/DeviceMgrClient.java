/*
 * Queries and updates device information over Telepathy RPCs and turns the key-value responses
 * into immutable value objects. getDeviceInfo reads the indexed MacAddr, IconName and Capability
 * entries into a DeviceInfo with an IconInfo array and a CapabilitySet. getIcon then fetches the
 * bytes of one of those icons from the same device. Info and icon requests go to the device
 * itself, while the NexTVRA status query and the friendly-name update go to NodeId.createMax().
 * Every call starts the system first and closes its containers in finally.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.draratro.dali.codec.Logger;
import com.draratro.telepathy.common.core.NodeId;
import com.draratro.telepathy.common.core.TpKeyValueContainer;

import java.util.ArrayList;
import java.util.List;

public class DeviceMgrClient {

    /**
     * Creates a new RpcCall for each request and detaches it in finally; no return-code callback
     * is passed.
     */
    private void invokeRpc(String method, TpKeyValueContainer req, TpKeyValueContainer resp, NodeId dest) throws TelepathyException2 {
        RpcCall rpcCall = new RpcCall();
        try {
            rpcCall.call(method, req, resp, dest, null);
        } finally {
             rpcCall.detach();
        }
    }
	
	/**
	 * Built only by getDeviceInfo; its width, height and depth set the receive buffer size in
	 * getIcon.
	 */
	public static class IconInfo {
		private final String name;
		private final int width;
		private final int height;
		private final String mimeType;
		private final int depth;
		private IconInfo(String name, int width, int height, String mimeType, int depth) {
			this.name = name;
			this.width = width;
			this.height = height;
			this.mimeType = mimeType;
			this.depth = depth;
		}
		public String getName() {
			return name;
		}
		public int getWidth() {
			return width;
		}
		public int getHeight() {
			return height;
		}
		public String getMimeType() {
			return mimeType;
		}
		public int getDepth() {
			return depth;
		}
	}
	
	/**
	 * Holds one flag per known capability name, and only the NexTVRA flag can be read from
	 * outside.
	 */
	public static class CapabilitySet {
		private boolean udevDiscovery = false;
		private boolean deviceCapture = false;
		private boolean remoteFile = false;
		private boolean remoteShell = false;
		private boolean dlnaProxy = false;
		private boolean raStream = false;
		private boolean dtcpRa = false;
		private boolean nexTvra = false;
		private boolean powerManager = false;

		/**
		 * Overwrites all nine flags rather than merging them.
		 */
		public void copyFrom(CapabilitySet src) {
			udevDiscovery = src.udevDiscovery;
			deviceCapture = src.deviceCapture;
			remoteFile = src.remoteFile;
			remoteShell = src.remoteShell;
			dlnaProxy = src.dlnaProxy;
			raStream = src.raStream;
			dtcpRa = src.dtcpRa;
			nexTvra = src.nexTvra;
			powerManager = src.powerManager;
		}

		/**
		 * Matches by substring, and the else-if chain stops at the first name found, so
		 * "DeviceCapture+RemoteFile" sets only deviceCapture. Null is ignored, and unknown names
		 * change nothing.
		 */
		public void addCapability(String cap) {
			if (cap == null) return;
			if (cap.indexOf("UdevDiscovery") >= 0) {
				udevDiscovery = true;
			}
			else if (cap.indexOf("DeviceCapture") >= 0) {
				deviceCapture = true;
			}
			else if (cap.indexOf("RemoteFile") >= 0) {
				remoteFile = true;
			}
			else if (cap.indexOf("RemoteShell") >= 0) {
				remoteShell = true;
			}
			else if (cap.indexOf("DLNAProxy") >= 0) {
				dlnaProxy = true;
			}
			else if (cap.indexOf("RAStream") >= 0) {
				raStream = true;
			}
			else if (cap.indexOf("DTCPRA") >= 0) {
				dtcpRa = true;
			}
			else if (cap.indexOf("NexTVRA") >= 0) {
				nexTvra = true;
			}
			else if (cap.indexOf("PowerManager") >= 0) {
				powerManager = true;
			}
		}
		
		public boolean hasNexTVRA() {
			return nexTvra;
		}
	}

	public static class DeviceInfo {
		private final String userFriendlyName;
		private final String modelName;
		private final String[] macAddresses;	// could be null.
		private final CapabilitySet capabilities;
		private final int[] idSrcMacFlags;		// could be null.
		private final IconInfo[] icons;			// could be null.
		/**
		 * The constructor is private; macAddresses and idSrcMacFlags are filled in the same loop,
		 * so they always have equal length.
		 */
		private DeviceInfo(String userFriendlyName, String modelName,
				String[] macAddresses, CapabilitySet capabilities,
				int[] idSrcMacFlags, IconInfo[] icons) {
			this.userFriendlyName = userFriendlyName;
			this.modelName = modelName;
			this.macAddresses = macAddresses;
			this.capabilities = capabilities;
			this.idSrcMacFlags = idSrcMacFlags;
			this.icons = icons;
		}
		public String getUserFriendlyName() {
			return userFriendlyName;
		}
		public String getMacAddress(int index) {
			// An index outside 0..getMacAddressCount()-1 throws ArrayIndexOutOfBoundsException,
			// while a null array returns null.
			return macAddresses == null ? null : macAddresses[index];
		}
		public String getModelName() {
			return modelName;
		}
		public int getMacAddressCount() {
			return macAddresses == null ? 0 : macAddresses.length;
		}
		
		/**
		 * Returns the address at the first index whose flag is 1; for example, flags [0,1,1] pick
		 * macAddresses[1]. Returns null when no flag is 1 or either array is null.
		 */
		public String getIdSrcMacAddress() {
			if(idSrcMacFlags == null || macAddresses == null)
				return null;
			
			for(int i = 0; i < idSrcMacFlags.length; i++) {
				if(idSrcMacFlags[i] == 1) {
					return macAddresses[i];
				}
			}
			return null;
		}
		
		public CapabilitySet getCapabilities() {
			return capabilities;
		}
		public IconInfo[] getIcons() {
			return icons;
		}
	}

	/**
	 * Fetches the named icon from the device and decodes it; returns null when the Icon entry
	 * cannot be read, and BitmapFactory also returns null for bytes it cannot decode.
	 */
	public Bitmap getIcon(String deviceId, IconInfo iconinfo) throws TelepathyException2 {
		TelepathySystem.getInstance().startSystem(false);

		TpKeyValueContainer req = new TpKeyValueContainer();
		TpKeyValueContainer resp = new TpKeyValueContainer();

		Bitmap bitmap = null;
		try {
			req.setString("IconName", iconinfo.getName());

			invokeRpc("telepathy.device.devicemgr.GetIcon", req, resp, DeviceIdUtil.toDeviceId(deviceId));

			// receive buffer size derived from the icon dimensions
			int bit = (iconinfo.getWidth() * iconinfo.getHeight() * iconinfo.getDepth() * 3);
			// For example, a 48x48 icon at depth 24 gives 48*48*24*3 = 165888, and dividing by 32
			// gives a 5184-byte buffer.
			int iconsize = (bit / 32);
			byte[][] icon = new byte [1][iconsize];
			long[] size = new long[1];
			int result = resp.getData("Icon", icon, size);
			if(result == 0) {
		        // Only the byte count reported in size[0] is passed to the decoder, not the whole
		        // buffer.
		        bitmap = BitmapFactory.decodeByteArray( icon[0], 0, (int) size[0]);			
			}
		}
		finally {
			resp.close();
			req.close();
		}
		return bitmap;
	}

	public DeviceInfo getLocalDeviceInfo() throws TelepathyException2 {
		// The local node is addressed by the text form of NodeId.createMax(), which getDeviceInfo
		// converts back into a NodeId.
		return getDeviceInfo(DeviceIdUtil.toText(NodeId.createMax()));
	}

	public DeviceInfo getDeviceInfo(String deviceId) throws TelepathyException2 {
		Logger.debug("TelepathyDeviceMgr", "GetDeviceInfo " + deviceId);
		TelepathySystem.getInstance().startSystem(false);

		TpKeyValueContainer resp = new TpKeyValueContainer();
		try {

			invokeRpc("telepathy.device.devicemgr.GetDeviceInfo", null, resp, DeviceIdUtil.toDeviceId(deviceId));

			// A missing count defaults to 0, which leaves macAddrs, idSrcFlags and icons null
			// rather than empty.
			int macAddrCount = (int)resp.getUInt32("MacAddrCount", 0);
			String [] macAddrs = null;
			int[] idSrcFlags = null;
			if (macAddrCount > 0) {
				List<String> macAddrList = new ArrayList<String>();
				List<Integer> idSrcFlagList = new ArrayList<Integer>();
				for (int i = 0; i < macAddrCount; ++i) {
					String macAddr = resp.getString("MacAddr[" + i + "]");
					// Reading stops at the first missing address, so the arrays can be shorter
					// than MacAddrCount; for example, a count of 3 with MacAddr[1] absent keeps
					// only index 0.
					if (macAddr == null) break;
					macAddrList.add(macAddr);
					idSrcFlagList.add((int)resp.getUInt32("IsIDSrcMacAddr[" + i + "]"));
				}
				if (!macAddrList.isEmpty()) {
					macAddrs = macAddrList.toArray(new String[macAddrList.size()]);
					idSrcFlags = new int[idSrcFlagList.size()];
					for (int i = 0; i < idSrcFlags.length; ++i) {
						idSrcFlags[i] = idSrcFlagList.get(i);
					}
				}
			}

			IconInfo[] icons = null;
			int iconCount = (int)resp.getUInt32("IconCount", 0);
			if (iconCount > 0) {
				List<IconInfo> iconList = new ArrayList<IconInfo>();
				for (int i = 0; i < iconCount; ++i) {
					String iconName = resp.getString("IconName[" + i + "]");
					// Icons stop at the first missing name in the same way; a missing width,
					// height or depth becomes 0, and a missing MIME type becomes an empty string.
					if (iconName == null) break;
					iconList.add(new IconInfo(iconName,
							(int)resp.getUInt32("IconWidth[" + i + "]", 0),
							(int)resp.getUInt32("IconHeight[" + i + "]", 0),
							resp.getString("IconMimeType[" + i + "]", ""),
							(int)resp.getUInt32("IconDepth[" + i + "]", 0)));
				}
				if (!iconList.isEmpty()) {
					icons = iconList.toArray(new IconInfo[iconList.size()]);
				}
			}
			
			CapabilitySet caps = new CapabilitySet();
	            int capcount = (int)resp.getUInt32("CapabilityCount", 0);
	            if(capcount != 0) {
	                for (int i = 0; i < capcount; ++i) {
		        		// A null Capability[i] string is ignored by addCapability.
		        		caps.addCapability(resp.getString("Capability[" + i + "]"));
	                }
	            }
			// Missing names become empty strings.
			return new DeviceInfo(resp.getString("UserFriendlyName", ""), 
					resp.getString("ModelName", ""), 
					macAddrs, caps,
					idSrcFlags, icons);
		}
		finally {
			resp.close();
		}
	}

	/**
	 * Asks the local node for the NexTVRA status of deviceId. Returns -1 unless RARegistered is 1;
	 * in that case it returns ExpireInfo, or 0 when that entry is absent.
	 */
	public long getNexTVRAExpireInfo(String deviceId) throws TelepathyException2 {
		Logger.debug("TelepathyDeviceMgr", "getNexTVRAExpireInfo " + deviceId);
		TelepathySystem.getInstance().startSystem(false);
		
		long ExpireInfo = -1;

		NodeId nodeId = DeviceIdUtil.toDeviceId(deviceId);

		TpKeyValueContainer req = new TpKeyValueContainer();
		TpKeyValueContainer resp = new TpKeyValueContainer();
		try {
			req.setId("DeviceID", nodeId);
			invokeRpc("telepathy.device.nextvramgr.client.GetNexTVRAStatus", req, resp, NodeId.createMax());
			
			if(resp.getUInt32("RARegistered") == 1) {
				ExpireInfo = resp.getUInt32("ExpireInfo", 0);
			}
		}
		finally {
			req.close();
			resp.close();
		}

		return ExpireInfo;
	}

	/**
	 * Sends the new friendly name to the local node and reads no response.
	 */
	public void setDeviceInfo(String userFriendlyName) throws TelepathyException2 {
		TelepathySystem.getInstance().startSystem(false);

		TpKeyValueContainer req = new TpKeyValueContainer();
		try {
			req.setString("UserFriendlyName", userFriendlyName);
			
			invokeRpc("telepathy.device.devicemgr.SetDeviceInfo", req, null, NodeId.createMax());
		}
		finally {
			req.close();
		}
	}
}
