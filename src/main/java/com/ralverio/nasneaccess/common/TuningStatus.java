/*
 * Holds one tuner's state for a remote device as read from a JSON status object, with a getter for
 * each value. update fetches that object through ConnectionIcons.getDeviceInfo and, when its
 * errorcode is 0, copies into the fields the tuning status, the card status and the generation
 * counters of the channel lists, the recorded contents list and the channel logos. Until the first
 * successful update the values keep their defaults, with tuningStatus starting at -1.
 */
package com.ralverio.nasneaccess.common;

import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;

import org.json.JSONException;
import org.json.JSONObject;

public class TuningStatus {
	private RemoteDevice channel = null;
	private int tunerIndex = 0;
	/**
	 * Starts at -1 and changes only when update reads a tuning status group.
	 */
	private int tuningStatus = -1;
	/**
	 * networkId, transportStreamId and serviceId keep their last read values whenever a later
	 * status is 0 or 5, since update skips them then.
	 */
	private int networkId = 0;
	private int transportStreamId = 0;
	private int serviceId = 0;
	private int bcasStatus = 0;
	private int dtvChannelGeneration = 0;
	private int bsChannelGeneration = 0;
	private int csChannelGeneration = 0;
	private int recContentsGeneration = 0;
	private int dtvChannelLogoGeneration = 0;
	private int bsChannelLogoGeneration = 0;
	private int csChannelLogoGeneration = 0;

	public TuningStatus(RemoteDevice source, int tuner) {
		channel = source;
		tunerIndex = tuner;
	}

	public int getTuningStatus() {
		return tuningStatus;
	}

	public int getNetworkId() {
		return networkId;
	}

	public int getTransportStreamId() {
		return transportStreamId;
	}

	public int getServiceId() {
		return serviceId;
	}

	public int getBcasStatus() {
		return bcasStatus;
	}

	public int getDtvChannelGeneration() {
		return dtvChannelGeneration;
	}

	public int getBsChannelGeneration() {
		return bsChannelGeneration;
	}

	public int getCsChannelGeneration() {
		return csChannelGeneration;
	}

	public int getRecContentsGeneration() {
		return recContentsGeneration;
	}

	public int getDtvChannelLogoGeneration() {
		return dtvChannelLogoGeneration;
	}

	public int getBsChannelLogoGeneration() {
		return bsChannelLogoGeneration;
	}

	public int getCsChannelLogoGeneration() {
		return csChannelLogoGeneration;
	}

	/**
	 * Returns false and leaves every field as it was when no info object comes back or its
	 * errorcode is nonzero. org.json's getJSONObject and getInt throw JSONException for an absent
	 * key, so a missing group ends update with that exception after the fields before it have
	 * already been overwritten.
	 */
	public boolean update() throws JSONException {
		boolean success = false;
		JSONObject tunerStatus = ConnectionIcons.getDeviceInfo(channel, tunerIndex);
		if (tunerStatus != null && tunerStatus.getInt("errorcode") == 0) {
			JSONObject tuningStatusGroup = tunerStatus.getJSONObject("tuningStatus");
			if (tuningStatusGroup != null) {
				tuningStatus = tuningStatusGroup.getInt("status");
				// channel details are only read for status values other than 0 and 5
				if (tuningStatus != 0 && tuningStatus != 5) {
					networkId = tuningStatusGroup.getInt("networkId");
					transportStreamId = tuningStatusGroup.getInt("transportStreamId");
					serviceId = tuningStatusGroup.getInt("serviceId");
				}
			}
			JSONObject bcasInserted = tunerStatus.getJSONObject("BCASCardInsertStatus");
			if (bcasInserted != null) {
				bcasStatus = bcasInserted.getInt("status");
			}
			JSONObject dtvChannelListCurrent = tunerStatus.getJSONObject("dtvChannelList");
			if (dtvChannelListCurrent != null) {
				dtvChannelGeneration = dtvChannelListCurrent.getInt("generation");
			}
			JSONObject bsChannelListCurrent = tunerStatus.getJSONObject("bsChannelList");
			if (bsChannelListCurrent != null) {
				bsChannelGeneration = bsChannelListCurrent.getInt("generation");
			}
			JSONObject csChannelListCurrent = tunerStatus.getJSONObject("csChannelList");
			if (csChannelListCurrent != null) {
				csChannelGeneration = csChannelListCurrent.getInt("generation");
			}
			JSONObject recContentsListCurrent = tunerStatus.getJSONObject("recContentsList");
			if (recContentsListCurrent != null) {
				recContentsGeneration = recContentsListCurrent.getInt("generation");
			}
			JSONObject dtvChannelLogoCurrent = tunerStatus.getJSONObject("dtvChannelLogo");
			if (dtvChannelLogoCurrent != null) {
				dtvChannelLogoGeneration = dtvChannelLogoCurrent.getInt("generation");
			}
			JSONObject bsChannelLogoCurrent = tunerStatus.getJSONObject("bsChannelLogo");
			if (bsChannelLogoCurrent != null) {
				bsChannelLogoGeneration = bsChannelLogoCurrent.getInt("generation");
			}
			JSONObject csChannelLogoCurrent = tunerStatus.getJSONObject("csChannelLogo");
			if (csChannelLogoCurrent != null) {
				csChannelLogoGeneration = csChannelLogoCurrent.getInt("generation");
			}
			// Reached only after every group has been read; an exception before this point leaves
			// the method without returning true.
			success = true;
		}
		return success;
	}
}
