/*
 * Deletes one reservation on the device that hosts a program, on a worker thread, and reports
 * through a listener. run fetches items of type 1 from GuideClient, treats the first as a
 * ReservedProgram and deletes it by program id. Failures reach onError as -1 for an unknown
 * device, -2 for a null or empty list, or -200 when deleteReservation returns false; otherwise the
 * code comes from the ErrorCodeException. onDone follows in every case.
 */
package com.ralverio.nasneaccess.tv;

import com.ralverio.nasneaccess.common.ErrorCodeException;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.NcbWebApiAccessor;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.guide.GuideClient;
import com.ralverio.nasneaccess.guide.ProgramInfo;
import com.ralverio.nasneaccess.guide.ReservedProgram;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;

import java.util.List;

public class RecordingCheckTask implements Runnable
{
	// Task that deletes the first listed reservation on the target's device.
	private Thread worker = null;
	private ProgramInfo target = null;
	private RecordingCheckListener listener = null;

	public RecordingCheckTask(ProgramInfo target, RecordingCheckListener listener)
	{
		this.target = target;
		this.listener = listener;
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
		// Look up the target's device.
		String serverId = this.target.getServerId();
		RemoteDevice device = RemoteDeviceCache.getInstance().getDeviceObject(serverId);
		if (device != null)
		{
			NcbWebApiAccessor accessor = new NcbWebApiAccessor(device);
			int errorCode = 0;
			List<ProgramInfo> currentList;
			try
			{
				currentList =
						new GuideClient(device)
								.fetchItemsByType(1);
				// Try to delete the first listed reservation.
				if (currentList != null && !currentList.isEmpty())
				{
					// The first entry must be a ReservedProgram; any other ProgramInfo throws
					// ClassCastException, which nothing here catches.
					ReservedProgram topProgram = (ReservedProgram) currentList.get(0);
					if (!accessor.deleteReservation(topProgram.getProgramId()))
					{
						errorCode = -200;
					}
				}
				else
				{
					errorCode = -2;
				}
			}
			catch (ErrorCodeException e)
			{
				Logger.logException(e);
				errorCode = e.getErrorCode();
			}
			if (errorCode != 0)
			{
				if (this.listener != null)
				{
					this.listener.onError(this.target, errorCode);
				}
			}
		}
		else if (this.listener != null)
		{
			// Device unavailable.
			this.listener.onError(this.target, -1);
		}
		if (this.listener != null)
		{
			// Runs after any error as well, so a listener sees onStart, at most one onError, then
			// onDone.
			this.listener.onDone(this.target);
		}
	}

	// Communicates progress and results back to calling object.
	public interface RecordingCheckListener
	{
		public void onStart();

		public void onDone(ProgramInfo program);

		public void onError(ProgramInfo program, int code);
	}
}
