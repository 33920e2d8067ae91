package com.ralverio.nasneaccess.common;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.draratro.dali.telepathyandroidclientlibrary.common.ConnectionSettings;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.NasneDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers that derive connection state, status values and status icons of a remote device.
 */
public class ConnectionIcons {
	
	/**
	 * Gets icon resource ID.
	 *
	 *@param		matchCount			match count
	 *@param		connectionType		connection type
	 *@param		recordedCount		number of recorded titles
	 *@param		rank				rank setting
	 *@param		remoteUpdating		flag indicates if user initiating update on remote side
	 *@return		resource ID
	 */
	public static int getIconResource(
			final int 				matchCount, 
			final int 				connectionType, 
			final int 				recordedCount, 
			final int 				rank, 
			final boolean 			remoteUpdating) {
		// Used when no warning or rank branch below applies; each later branch overwrites it and
		// the first matching branch wins.
		int iconId = R.drawable.i_status_normal;
		int grade = getGrade(recordedCount);
		int loadLevel = getLoadLevel(matchCount);
		
		// Any grade or load level of 2 or 3, or connection type 2, outranks every other state,
		// including a remote update in progress.
		if (grade == 3 
				|| loadLevel == 3 
				|| grade == 2 
				|| loadLevel == 2  
				|| connectionType == 2) {
				iconId = R.drawable.i_status_error;
		}
		else if (remoteUpdating) {
				iconId = R.drawable.device_status_warning;
		}
		else if (grade == 1 
				|| loadLevel == 1) {
				iconId = R.drawable.device_status_warning;
		}
		else if (connectionType == 1) {
				iconId = R.drawable.device_status_warning;
		}
		else if (rank == 1) {
			iconId = R.drawable.device_status_remote;
		}
		else if (rank == 3) {
				iconId = R.drawable.device_status_remote;
		}
		else if (rank == 2) {
				iconId = R.drawable.device_status_remote;
		}
		else if (rank == 4) {
				iconId = R.drawable.device_status_remote_limited;
		}
		
		return iconId;
	}

	/**
	 * Gets icon resource ID, also taking the device's remaining time into account.
	 *
	 *@param		remoteDevice		remote device
	 *@param		matchCount			match count
	 *@param		remainingSeconds	remaining time in seconds
	 *@param		recordedCount		number of recorded titles
	 *@param		rank				rank setting
	 *@param		remoteUpdating		flag indicates if user initiating update on remote side
	 *@return		resource ID
	 */
	public static int getIconResource(
			final RemoteDevice		remoteDevice,
			final int 				matchCount, 
			final long 				remainingSeconds, 
			final int 				recordedCount, 
			final int 				rank, 
			final boolean 			remoteUpdating) {
		int iconId = R.drawable.i_status_normal;
		int grade = getGrade(recordedCount);
		int loadLevel = getLoadLevel(matchCount);
		// Stays true when rank is 0, so the remaining-days checks below see Integer.MAX_VALUE and
		// never fire.
		boolean timeLimited = true;
		int remainingDays = Integer.MAX_VALUE;
		
		if (rank != 0) {
			timeLimited = remoteDevice.getStats().hasNexTVRA();
			// A negative remaining time means unknown and leaves remainingDays at
			// Integer.MAX_VALUE; the value is in seconds and is converted to milliseconds first.
			if (timeLimited && remainingSeconds >= 0) {
				remainingDays = UiUtility.toDaysCeil(1000L * remainingSeconds);
			}
		}
		
		if (grade == 3 
				|| loadLevel == 3 
				|| grade == 2 
				|| loadLevel == 2) {
				iconId = R.drawable.i_status_error;
		}
		else if (timeLimited && remainingDays <= 0) {
				iconId = R.drawable.i_status_error;
		}
		else if (remoteUpdating) {
				iconId = R.drawable.device_status_warning;
		}
		else if (grade == 1 
				|| loadLevel == 1) {
				iconId = R.drawable.device_status_warning;
		}
		else if (timeLimited && remainingDays <= 10) {
				iconId = R.drawable.device_status_warning;
		}
		else if (rank == 1) {
			iconId = R.drawable.device_status_remote;
		}
		else if (rank == 3) {
				iconId = R.drawable.device_status_remote;
		}
		else if (rank == 2) {
				iconId = R.drawable.device_status_remote;
		}
		else if (rank == 4) {
				iconId = R.drawable.device_status_remote_limited;
		}
		
		return iconId;
	}

	/**
	 * Gets connection type of a device that is pinged first.
	 *
	 *@param		remoteDevice	remote device
	 *@return		connection type, 0 if unknown
	 */
	public static int getConnectionType(final RemoteDevice remoteDevice) throws TelepathyException2 {
		int connectionType = 0;
		if (remoteDevice != null && remoteDevice.ping()) {
			String localAddress = remoteDevice.getIpAddressOrNull();
			ConnectionSettings settings = null;
			try {
				settings = remoteDevice.getDeviceInfo();
			} catch (IllegalStateException e) {
				Logger.logException(e);
			}
			// A null, UNDEF or unreadable setting leaves the type at 0; a relay connection counts
			// only if a second ping also succeeds.
			if (settings != null && settings.getTransport() != ConnectionSettings.Transport.UNDEF) {
				if (settings.getTransport() == ConnectionSettings.Transport.RELAY_TCP) {
					if (remoteDevice.ping()) {
						connectionType = 4;
					}
				}
				else if (settings.getTransport() == ConnectionSettings.Transport.STUN_UDP) {
					connectionType = 3;
				}
				else if (localAddress != null && !localAddress.isEmpty()) {
					connectionType = 1;
				}
				else {
					connectionType = 2;
				}
			}
		}
		return connectionType;
	}

	/**
	 * Gets connection type of a device known to be connected.
	 *
	 *@param		remoteDevice	remote device
	 *@param		connected		whether the device is connected
	 *@return		connection type, 0 if unknown
	 */
	public static int getConnectionType(final RemoteDevice remoteDevice, final boolean connected) throws TelepathyException2 {
		int connectionType = 0;
		if (remoteDevice != null && connected) {
			String localAddress = remoteDevice.getIpAddressOrNull();
			ConnectionSettings settings = null;
			try {
				settings = remoteDevice.getDeviceInfo();
			} catch (IllegalStateException e) {
				Logger.logException(e);
			}
			if (settings != null && settings.getTransport() != ConnectionSettings.Transport.UNDEF) {
				if (settings.getTransport() == ConnectionSettings.Transport.RELAY_TCP) {
					if (remoteDevice.ping()) {
						connectionType = 4;
					}
				}
				else if (settings.getTransport() == ConnectionSettings.Transport.STUN_UDP) {
					connectionType = 3;
				}
				else if (localAddress != null && !localAddress.isEmpty()) {
					connectionType = 1;
				}
				else {
					connectionType = 2;
				}
			}
		}
		return connectionType;
	}

	/**
	 * Gets number of recorded titles.
	 *
	 *@param		remoteDevice	remote device
	 *@param		connected		whether the device is connected
	 *@param		mode			accessor mode
	 *@param		apiVersion		API version of the device
	 *@param		useMode			whether the accessor is created with the mode
	 *@return		recorded title count, 0 if not available
	 */
	public static int getRecordedCount(
			final RemoteDevice 		remoteDevice, 
			final boolean 			connected, 
			final int 				mode, 
			final int 				apiVersion, 
			final boolean 			useMode) {
		int count = 0;
		if (remoteDevice != null && connected) {
			try {
				NcbWebApiAccessor accessor;
				if (useMode) {
					accessor = new NcbWebApiAccessor(remoteDevice, mode, true);
				}
				else {
					accessor = new NcbWebApiAccessor(remoteDevice);
				}
				// With API version 0 no request is sent and the count stays 0. Versions below 258
				// read totalMatches from a one-item title search; later versions use the count
				// request.
				if (apiVersion != 0) {
					try {
						if (apiVersion < 258) {
							if (accessor.requestRecordedTitleList(0, 1)) {
								JSONObject response = accessor.getResponseJson();
								if (response != null && response.getInt("errorcode") == 0) {
									count = response.getInt("totalMatches");
								}
							}
						}
						else if (accessor.requestRecordedContentCount()) {
							JSONObject response = accessor.getResponseJson();
							if (response != null && response.getInt("errorcode") == 0) {
								count = response.getInt("count");
							}
						}
					} catch (ErrorCodeException e) {
						Logger.logException(e);
					}
				}
			} catch (IllegalStateException e) {
				Logger.logException(e);
			} catch (JSONException e) {
				Logger.logException(e);
			}
		}
		return count;
	}

	/**
	 * Gets numeric status value reported by the device.
	 *
	 *@param		remoteDevice	remote device
	 *@param		connected		whether the device is connected
	 *@param		mode			accessor mode
	 *@param		useMode			whether the accessor is created with the mode
	 *@return		status value, 0 if not available
	 */
	public static int getStatusValue(
			final RemoteDevice 		remoteDevice, 
			final boolean 			connected, 
			final int 				mode, 
			final boolean 			useMode) {
		int value = 0;
		if (remoteDevice != null && connected) {
			try {
				NcbWebApiAccessor accessor = useMode 
						? new NcbWebApiAccessor(remoteDevice, mode, true) 
						: new NcbWebApiAccessor(remoteDevice);
				try {
					String text = accessor.getSoftwareVersion();
					if (text != null && !text.isEmpty()) {
						// drop a trailing non-digit character before parsing
						char last = text.charAt(text.length() - 1);
						value = Integer.parseInt((last < '0' || last > '9') 
								? text.substring(0, text.length() - 1) 
								: text);
					}
				} catch (ErrorCodeException e) {
					Logger.logException(e);
				} catch (NumberFormatException e) {
					Logger.logException(e);
				}
			} catch (IllegalStateException e) {
				Logger.logException(e);
			}
		}
		return value;
	}

	/**
	 * Gets storage capacity percentage over internal and, if present, external storage.
	 *
	 *@param		remoteDevice	remote device
	 *@param		connected		whether the device is connected
	 *@param		storageInfo		storage information of the device
	 *@return		percentage, -1 if not available
	 */
	public static int getCapacityPercent(
			final RemoteDevice 				remoteDevice, 
			final boolean 					connected, 
			final RemoteDevice.DeviceSession 	storageInfo) {
		if (remoteDevice != null && connected && storageInfo != null) {
			try {
				long internalTotal = storageInfo.read(NasneDevice.StorageLocation.INTERNAL);
				long used = internalTotal - storageInfo.write(NasneDevice.StorageLocation.INTERNAL);
				// Gives the free share, not the used one. Example: 1000 total and 250 free gives
				// 750 used and 100 - 75 = 25. A zero total divides a float by zero and the cast
				// yields an undefined-looking value instead of throwing.
				int percent = 100 - (int) ((float) used / internalTotal * 100.0F);
				if (storageInfo.isReady()) {
					long externalTotal = storageInfo.read(NasneDevice.StorageLocation.EXTERNAL);
					// With external storage present, the result is recomputed over both volumes
					// combined instead of averaging the two percentages.
					percent = 100 - (int) ((float) (used
							+ (externalTotal - storageInfo.write(NasneDevice.StorageLocation.EXTERNAL))) 
							/ (externalTotal + internalTotal) * 100.0F);
				}
				return percent;
			} catch (IllegalStateException e) {
				Logger.logException(e);
			}
		}
		return -1;
	}

	/**
	 * Gets device information.
	 *
	 *@param		remoteDevice	remote device
	 *@param		apiVersion		API version of the device
	 *@return		response of the device, or null
	 */
	public static JSONObject getDeviceInfo(final RemoteDevice remoteDevice, final int apiVersion) {
		JSONObject info = null;
		try {
			// Pings the device once more even if the caller already knows it is connected.
			boolean connected = isConnected(remoteDevice);
			if (remoteDevice != null && connected) {
				NcbWebApiAccessor accessor = new NcbWebApiAccessor(remoteDevice);
				if (apiVersion != 0 
						&& (apiVersion < 258 ? accessor.requestBoxStatusList() : accessor.requestBoxStatusList2())) {
					info = accessor.getResponseJson();
				}
			}
		} catch (ErrorCodeException e) {
			Logger.logException(e);
		}
		return info;
	}

	/**
	 * Gets grading.
	 *
	 *@param		recordedCount	number of recorded titles
	 *@return		grade
	 *@see			ConnectionIcons#getGrade
	 */
	public static int getGrade(final int recordedCount) {
		int grade = 0;
		// The limit is 3000 titles. Example: 2960 leaves 40, which is grade 2; 2920 leaves 80,
		// which is grade 1; 2800 is grade 0.
		if (recordedCount >= 3000) {
			grade = 3;
		}
		else {
			int remaining = 3000 - recordedCount;
			if (remaining <= 50) {
				grade = 2;
			}
			else if (remaining <= 100) {
				grade = 1;
			}
		}
		return grade;
	}
	
	/**
	 * Gets API use status.
	 *
	 *@param		matchCount	match count
	 *@return		API use status
	 *@see			ConnectionIcons#getLoadLevel
	 */
	public static int getLoadLevel(final int matchCount) {
		int loadLevel = 0;
		// -1 means unknown and gives 0. Exactly 1 is the most severe; 0 or any negative other than
		// -1 falls into the <= 5 branch as level 2.
		if (matchCount != -1) {
			if (matchCount == 1) {
				loadLevel = 3;
			}
			else if (matchCount <= 5) {
				loadLevel = 2;
			}
			else if (matchCount <= 10) {
				loadLevel = 1;
			}
		}
		return loadLevel;
	}

	/**
	 * Updates device mode from recording mode.
	 *
	 *@param		remoteDevice	remote device
	 *@param		recordingMode	recording mode
	 *@see			ConnectionIcons#updateRecordFlag
	 */
	public static void updateRecordFlag(final RemoteDevice remoteDevice, final int recordingMode) {
		// Any recordingMode other than 100 or 101 leaves the cached mode as it is.
		if (recordingMode == 100) {
			RemoteDeviceCache.getInstance().setDeviceMode(
					remoteDevice.getDeviceKey(), 0);
		} else if (recordingMode == 101) {
			RemoteDeviceCache.getInstance().setDeviceMode(
					remoteDevice.getDeviceKey(), 1);
		}
	}
	
	/**
	 * Checks if connected.
	 *
	 *@param		remoteDevice	remote device
	 *@return		true if remote device is not null and pinging else false
	 *@see			ConnectionIcons#isConnected
	 */
	public static boolean isConnected(final RemoteDevice remoteDevice) {
		return (remoteDevice != null) ? remoteDevice.ping() : false;
	}
	
	/**
	 * Checks the device's setup flag.
	 *
	 *@param		remoteDevice	remote device
	 *@return		false if a connected device reports the flag as 0, else true
	 *@see			ConnectionIcons#hasItems
	 */
	public static boolean hasItems(final RemoteDevice remoteDevice) {
		boolean recordedItemsExist = true;

		if (remoteDevice != null && remoteDevice.ping()) {
			try {
				NcbWebApiAccessor accessor = new NcbWebApiAccessor(remoteDevice);
				try {
					// Every failure path leaves the result true, so only a successful 0 reply
					// gives false.
					if(accessor.getFinishSetupFlag() == 0) {
						recordedItemsExist = false;
					}
				} catch (ErrorCodeException e) {
					Logger.logException(e);
				}
			} catch (IllegalStateException e) {
				Logger.logException(e);
			}
		}
		
		return recordedItemsExist;
	}
	
	/**
	 * Gets recording state.
	 *
	 *@param		remoteDevice	remote device
	 *@return		recording mode for remote device
	 *@see			ConnectionIcons#getRecordingState
	 */
	public static int getRecordingState(final RemoteDevice remoteDevice) {
		int mode = RemoteDeviceCache.getInstance()
				.getDeviceMode(remoteDevice.getDeviceKey());
		
		// Any mode other than 1 maps to 100, so 100 and 101 are the only values returned.
		return (mode != 0 && mode == 1) ? 101 : 100;
	}
}
