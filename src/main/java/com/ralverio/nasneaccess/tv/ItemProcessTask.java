package com.ralverio.nasneaccess.tv;

import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.ErrorCodeException;
import com.ralverio.nasneaccess.common.NcbWebApiAccessor;
import com.ralverio.nasneaccess.common.OperationTracker;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the protect flag on each item on that item's device, holding a dim wake lock for the whole
 * run.
 */
public class ItemProcessTask implements Runnable
{
	// Task that processes a list of items.
	private Thread worker = null;
	private List<TvItem> items = null;
	private boolean cancelled = false;
	private ItemProcessListener listener = null;
	private boolean protectFlag;

	// Create a single-item process task.
	public ItemProcessTask(TvItem item, boolean protectedFlag, ItemProcessListener listener)
	{
		this.items = new ArrayList<TvItem>();
		this.items.add(item);
		this.protectFlag = protectedFlag;
		this.listener = listener;
	}

	// Create a multiple-item process task.
	public ItemProcessTask(List<TvItem> items, boolean protectedFlag, ItemProcessListener listener)
	{
		this.items = items;
		this.protectFlag = protectedFlag;
		this.listener = listener;
	}

	// Start processing the list.
	public void start()
	{
		this.worker = new Thread(this);
		this.worker.start();
	}

	@Override
	public void run()
	{
		// Scan each item in the list.
		if (this.listener != null)
		{
			this.listener.onStart();
		}
		OperationTracker.getInstance().acquireDimWakeLock();
		// The cancelled flag is checked per item, so a cancel stops the loop before the next
		// request.
		for (int i = 0; i < this.items.size() && !this.cancelled; ++i)
		{
			TvItem item = this.items.get(i);
			// Create an API accessor for the item's device.
			String itemId = item.getPath();
			String serverId = item.getChannelId();
			RemoteDevice device = RemoteDeviceCache.getInstance().getDeviceObject(serverId);
			NcbWebApiAccessor accessor = new NcbWebApiAccessor(device);
			// Attempt the request.
			int errorCode = 0;
			boolean succeeded = false;
			try
			{
				succeeded = accessor.setRecordedTitleProtectFlag(itemId, this.protectFlag);
			}
			catch (ErrorCodeException e)
			{
				Logger.logException(e);
				errorCode = e.getErrorCode();
				succeeded = false;
			}
			// Process the response.
			if (!succeeded || errorCode != 0)
			{
				// If there is an error, inform the listener and continue.
				if (this.listener != null)
				{
					switch (this.listener.onItemError(item, errorCode))
					{
					case 2:
						// Cancel all remaining processing.
						this.cancelled = true;
						break;
					case 1:
						// Keep the index the same to reprocess the same item.
						--i;
						break;
					case 0:
						// Proceed to the next item on the list.
						break;
					default:
						Logger.logVoid();
						break;
					}
				}
			}
			else
			{
				// If there is no error, report success and continue.
				if (this.listener != null)
				{
					this.listener.onItemComplete(item, this.protectFlag);
				}
			}
		}
		// This is reached only if no listener callback throws; an exception leaves the wake lock
		// held.
		OperationTracker.getInstance().releaseWakeLock();
		if (this.listener != null)
		{
			this.listener.onFinish(this.cancelled);
		}
	}

	// Communicates progress and results back to calling object.
	public interface ItemProcessListener
	{
		public int onItemError(TvItem item, int code);

		public void onStart();

		public void onItemComplete(TvItem item, boolean protectFlag);

		public void onFinish(boolean cancelled);
	}
}
