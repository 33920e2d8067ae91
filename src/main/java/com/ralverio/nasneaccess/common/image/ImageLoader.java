/*
 * Schedules thumbnail loads on separate single-thread executors, one per queue id, and tracks
 * requests by request id within each queue. Starting a load for a request id that is already
 * tracked cancels its previous future and task and reuses the Request. Each task waits until the
 * shared generation equals its queue id, then picks a source by which field is set and passes the
 * result, possibly null, to its callback on the queue's worker thread. The overloads without a
 * queue id use queue 1.
 */
package com.ralverio.nasneaccess.common.image;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.SparseArray;

import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.content.FileRecord;
import com.ralverio.nasneaccess.guide.RecordedProgram;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteFile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ImageLoader
{
    private static ImageLoader instance;
	private SparseArray<RequestQueue> queues = new SparseArray<RequestQueue>();
	/**
	 * Tasks in the queue whose id equals this value may proceed. setGeneration switches which
	 * queue is active, and tasks of every other queue keep polling.
	 */
	private int generation = 1;

    private ImageLoader()
	{

    }
	
	public static void init()
	{
		if (instance == null) {
			instance = new ImageLoader();
		}

	}

	public void setGeneration(int gen)
	{
		this.generation = gen;
	}

	public static ImageLoader getInstance()
	{
		Logger.logFlag(instance != null);
		return instance;		
	}

	public void cancelRequest(int requestId, int queueId)
	{
		RequestQueue queue = queues.get(queueId);
		if(queue != null)
		{
			Request request = queue.requests.get(requestId);
			if(request != null)
			{
				if(request.future != null)
				{
					// cancel(false) does not interrupt a running task. The task's own flag stops
					// it only while it is still waiting for its generation.
					request.future.cancel(false);
				}
				if(request.task != null)
				{
					request.task.cancel();
				}
				queue.requests.delete(requestId);
			}
		}
	}

	public void loadItem(RecordedProgram program, int requestId, int queueId, Callback callback)
	{
		RequestQueue queue = queues.get(queueId);
		if(queue == null)
		{
			queue = new RequestQueue();
			queues.put(queueId, queue);
		}
		
		// The Request object is reused, so each request id keeps pointing at its newest task.
		Request request = queue.requests.get(requestId);
		if(request != null)
		{
			if(request.future != null)
			{
				request.future.cancel(false);
			}
			if(request.task != null)
			{
				request.task.cancel();
			}
		}
		else
		{
			request= new Request();	
		}

		request.task = new LoadTask(program, queueId, callback);
		// The submit happens before the put, so the stored Request always holds the future of the
		// task just scheduled.
		request.future = queue.executor.submit(request.task);
		queue.requests.put(requestId, request);
	}

	public void loadItem(RecordedProgram program, int requestId, Callback callback)
	{
		loadItem(program, requestId, 1, callback);
	}

	public void loadFromServer(FileRecord record, int requestId, int queueId, Callback callback)
	{
		RequestQueue queue = queues.get(queueId);
		if(queue == null)
		{
			queue = new RequestQueue();
			queues.put(queueId, queue);
		}
		
		Request request = queue.requests.get(requestId);
		if(request != null)
		{
			if(request.future != null)
			{
				request.future.cancel(false);
			}
			if(request.task != null)
			{
				request.task.cancel();
			}
		}
		else
		{
			request= new Request();	
		}

		request.task = new LoadTask(record, queueId, callback);
		request.future = queue.executor.submit(request.task);
		queue.requests.put(requestId, request);
	}

	public void loadFromServer(FileRecord record, int requestId, Callback callback)
	{
		loadFromServer(record, requestId, 1, callback);
	}


	public void cancelItem(int requestId)
	{
		cancelRequest(requestId, 1);
	}

	public void cancelAll()
	{
		cancelQueue(1);
	}

	public void cancelQueue(int queueId)
	{
		RequestQueue queue = queues.get(queueId);
		if(queue != null)
		{
			for(int i = 0; i < queue.requests.size(); ++i)
			{
				// Cancels every tracked request in the queue, then clears them all. The queue and
				// its executor stay registered for later loads.
				if(queue.requests.valueAt(i).future != null)
				{
					queue.requests.valueAt(i).future.cancel(false);
				}
				if(queue.requests.valueAt(i).task != null)
				{
					queue.requests.valueAt(i).task.cancel();
				}
			}
			queue.requests.clear();
		}
	}

	private class Request
	{
		public Future<?> future;
		public LoadTask task;
	}

	private class RequestQueue
	{
		/**
		 * Each queue has its own thread. Tasks in one queue run in order, so a task waiting for
		 * its generation holds back later tasks in the same queue but not other queues.
		 */
		public ExecutorService executor = Executors.newSingleThreadExecutor();
		public SparseArray<Request> requests = new SparseArray<Request>();
	}

	private class LoadTask implements Runnable
	{
		/**
		 * Set from the caller's thread by cancel, and read only inside the generation wait loop.
		 */
		private boolean cancelled = false;
		private RecordedProgram item;
		private FileRecord server;
		private RemoteFile connection;
		private String path = "";
		private int slot;
		private Callback callback;

		public LoadTask(RecordedProgram item, int slot, Callback callback)
		{
			Logger.logFlag(callback != null);
			this.server = null;
			this.connection = null;
			this.path = "";
			this.item = item;
			this.slot = slot;
			this.callback = callback;
		}

		public LoadTask(FileRecord record, int slot, Callback callback)
		{
			Logger.logFlag(callback != null);
			this.server = record;
			this.connection = null;
			this.path = "";
			this.item = null;
			this.slot = slot;
			this.callback = callback;
		}

		public void cancel()
		{
			cancelled = true;
		}

		@Override
		public void run()
		{
			// Wait until this task's queue becomes the active generation
			while(slot != generation)
			{
				// A task cancelled while waiting returns without calling the callback.
				if(this.cancelled) return;
				// Polls every 100 ms until the generation matches.
				SystemClock.sleep(100);
			}
			Drawable thumb = null;
			if(server != null)
			{
				// The thumbnail is fetched only when the device's status code is non-zero,
				// otherwise the callback receives null.
				if(RemoteDeviceCache.getInstance().getStatusCode(server.getDeviceId()) != 0)
				{
					thumb = ThumbnailLoader.loadThumbnailFromDevice(server);
				}
			}
			else if(connection != null)
			{
				if(RemoteDeviceCache.getInstance().getStatusCode(path) != 0)
				{
					thumb = ThumbnailLoader.getDlnaThumbnail(connection, path);
				}
			}
			else
			{
				if(RemoteDeviceCache.getInstance().getStatusCode(item.getServerId()) != 0)
				{
					thumb = ThumbnailLoader.getDeviceThumbnail(item);
				}
			}
			
			// Called on the queue's worker thread even when thumb is null, and also for a task
			// cancelled after it has left the wait loop.
			callback.onLoaded(thumb);
		}
	}

    public interface Callback
	{
		public void onLoaded(Drawable thumbnail);
	}

}
