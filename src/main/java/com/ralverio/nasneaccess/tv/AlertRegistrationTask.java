/*
 * Makes one recording reservation for a program on its remote device, on a worker thread, and
 * reports through a listener. run calls onStart, then registerAlert, then onResult with the
 * reservation id and errorReported. registerAlert checks the device, its recorded count and the
 * event's validity before calling createReservation. When onError returns true for a reservation
 * failure, registerAlert calls itself with auto-delete set, so the listener decides how often it
 * retries.
 */
package com.ralverio.nasneaccess.tv;

import android.text.format.DateFormat;

import com.ralverio.nasneaccess.common.ConnectionIcons;
import com.ralverio.nasneaccess.common.ErrorCodeException;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.NcbWebApiAccessor;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.guide.ChannelService;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a recording reservation on a device and reports the result. The errorReported field
 * is set only on paths where an error was already handed to the listener.
 */
public class AlertRegistrationTask implements Runnable
{
	private Thread worker;
	private ChannelService recording;
	private boolean retry;
	private boolean errorReported;
	private AlertRegistrationListener listener;
	private final int retryLimit;

	public AlertRegistrationTask(ChannelService recording, boolean retry, AlertRegistrationListener listener)
	{
		this.retryLimit = 1;
		this.worker = null;
		this.recording = null;
		this.errorReported = false;
		this.listener = null;
		this.recording = recording;
		this.retry = retry;
		this.listener = listener;
	}

	/**
	 * Returns the new reservation id, or an empty string when none was made. The codes sent to
	 * onError are: -2 for an unknown device, -3 for a recorded count of 3000 or more, -1 for an
	 * invalid event, -4 when mediaRemainAlertId is 1, and -200 when createReservation returns
	 * false. Any other code comes from the ErrorCodeException.
	 */
	private String registerAlert(boolean autoDelete)
	{
		String reservationId = "";
		String serverId = this.recording.getServerId();
		RemoteDevice device = RemoteDeviceCache.getInstance().getDeviceObject(serverId);
		if (device == null)
		{
			if (this.listener != null)
			{
				this.listener.onError(this.recording, -2);
				// errorReported is set only when a listener exists, so without one the result
				// reports false.
				this.errorReported = true;
			}
			return reservationId;
		}
		int matchCount = 0;
		try
		{
			int connectionType = ConnectionIcons.getConnectionType(device);
			if (connectionType != 0)
			{
				boolean connected = ConnectionIcons.isConnected(device);
				int recordState =
						RemoteDeviceCache.getInstance().getDeviceType(serverId);
				matchCount =
						ConnectionIcons.getRecordedCount(device, connected, connectionType, recordState, false);
			}
		}
		catch (TelepathyException2 e)
		{
			// A failed count read leaves matchCount at 0, so the limit check below passes.
			Logger.logException(e);
		}
		if (matchCount >= 3000)
		{
			if (this.listener != null)
			{
				this.listener.onError(this.recording, -3);
				this.errorReported = true;
			}
			return reservationId;
		}
		if (this.recording.isEventValidityFlag())
		{
			String eventName = "";
			if ((eventName = this.recording.getTitle()) == null)
			{
				eventName = "";
			}
			Object recordingTime =
					DateFormat.format("yyyy-MM-ddTkk:mm:ss", this.recording.getStartTime());
			// The offset is fixed at +09:00 whatever the device locale. The format uses kk, which
			// android.text.format.DateFormat formats like HH: hours run 00 to 23.
			String startDate = recordingTime + "+09:00";
			long eventDuration = this.recording.getDuration();
			int recordAction = ConnectionIcons.getRecordingState(device);
			int broadcastTuner = this.recording.getBroadcastingType();
			int serviceId = this.recording.getServiceId();
			int eventId = this.recording.getEventCategory();
			int overwriteAllowed = 0;
			// overwriteAllowed becomes 1 only when a session exists for the device key and reports
			// ready.
			RemoteDevice.DeviceSession session =
					RemoteDeviceCache.getInstance().getDeviceInfo(device.getDeviceKey(), true);
			if (session != null && session.isReady())
			{
				overwriteAllowed = 1;
			}
			int reservationFlags = 0;
			if (autoDelete)
			{
				reservationFlags = 1;
			}
			int errorCode = 0;
			// Call the reservation API.
			NcbWebApiAccessor accessor = new NcbWebApiAccessor(device);
			try
			{
				if (accessor.createReservation(eventName, startDate, (int) eventDuration, recordAction,
											   broadcastTuner, serviceId, eventId, overwriteAllowed,
											   reservationFlags, ""))
				{
					JSONObject reservation = accessor.getResponseJson();
					if (reservation == null)
					{
						// A successful call with no response JSON returns an empty id and reports
						// no error.
						return reservationId;
					}
					try
					{
						reservationId = reservation.getString("id");
						if (reservation.getInt("mediaRemainAlertId") == 1)
						{
							// The id is already stored, so a declined -4 still returns it, while
							// an accepted one replaces it with the retry's result.
							errorCode = -4;
						}
					}
					catch (JSONException e)
					{
						Logger.logException(e);
						// If getString succeeded but getInt failed, the id read so far is returned
						// without calling onError.
						return reservationId;
					}
				}
				else
				{
					errorCode = -200;
				}
			}
			catch (ErrorCodeException e)
			{
				Logger.logException(e);
				errorCode = e.getErrorCode();
			}
			if (errorCode != 0 && this.listener != null)
			{
				// A retry reports its own errors and may recurse again for as long as onError
				// returns true.
				if (this.listener.onError(this.recording, errorCode))
				{
					reservationId = registerAlert(true);
				}
				else
				{
					this.errorReported = true;
				}
			}
		}
		else if (this.listener != null)
		{
			// The program cannot be reserved.
			this.listener.onError(this.recording, -1);
			this.errorReported = true;
		}
		return reservationId;
	}

	public void start()
	{
		this.worker = new Thread(this);
		this.worker.start();
	}

	@Override
	public void run()
	{
		if (this.listener != null)
		{
			this.listener.onStart();
		}
		// Attempt to make the reservation.
		String reservationId = registerAlert(this.retry);
		// Communicate the operation result.
		if (this.listener != null)
		{
			// errorReported stays false after success, after a successful retry and when the
			// response JSON was missing.
			this.listener.onResult(this.errorReported, this.recording, reservationId);
		}
	}

	// Communicates progress and results back to calling object.
	public interface AlertRegistrationListener
	{
		public void onStart();

		public void onResult(boolean errorReported, ChannelService programInfo, String reservationId);

		/**
		 * Returning true requests a retry with auto-delete; the result is ignored for codes -1, -2
		 * and -3.
		 */
		public boolean onError(ChannelService programInfo, int code);
	}
}
