/*
 * Keeps a single background thread polling every 500 ms while the screen is interactive or a wake
 * lock taken here is held. Listeners get onStarted once when a watch begins and onStopped when
 * both conditions end. init() and getInstance() each submit the watch loop unless one is running;
 * getInstance() needs init() to have run first. Acquiring a wake lock broadcasts widget_disable
 * and releasing it broadcasts widget_enable.
 */
package com.ralverio.nasneaccess.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 画面がアクティブかウェイクロック保持中の間、500ms毎に監視する
public class OperationTracker implements Runnable
{
	private static OperationTracker instance = null;

	private Context context = null;
	private PowerManager powerManager = null;
	/**
	 * Set and cleared by run() on the executor thread and read by submitRun() on caller threads.
	 * The executor has one thread, so an extra submitted run waits and then starts a fresh watch.
	 */
	private boolean running = false;
	private ArrayList<OperationListener> listeners = new ArrayList<>();
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	private PowerManager.WakeLock wakeLock = null;

	public 	interface OperationListener
	{
		void onStarted();
		void onStopped();
	}

	private OperationTracker(Context context)
	{
		this.context = context;
		this.powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	}

	/**
	 * Each call also restarts monitoring if the loop has ended.
	 */
	public static OperationTracker getInstance()
	{
		Logger.logFlag(instance != null);
		instance.submitRun();
		return instance;
	}

	/**
	 * The lock is created once, with the first flag. Later calls reuse it even with another flag,
	 * so dim followed by bright holds one dim lock twice.
	 */
	@SuppressLint("Wakelock")
	private void acquireWakeLock(int flag)
	{
		if (wakeLock == null)
		{
			wakeLock = powerManager.newWakeLock(flag, "ContentBrowser_Operation");
		}
		// No timeout: the lock is held until releaseWakeLock().
		wakeLock.acquire();

		// ウィジェット無効化ブロードキャストを送信する
		Intent intent = new Intent("com.ralverio.nasneaccess.action.widget_disable");
		context.sendBroadcast(intent);
	}

	public static void init(Context context)
	{
		if (instance == null)
		{
			instance = new OperationTracker(context);
		}
		instance.submitRun();
	}

	private void submitRun()
	{
		if (!running)
			executor.submit(this);
	}

	/**
	 * Listeners are copied under the lock, so a listener may add or remove listeners during its
	 * callback.
	 */
	private void notifyStopped()
	{
		ArrayList<OperationListener> list;
		synchronized (listeners)
		{
			list = new ArrayList<>(listeners);
		}
		Iterator<OperationListener> itr = list.iterator();
		while (itr.hasNext())
		{
			OperationListener listener = itr.next();
			listener.onStopped();
		}
	}

	private void notifyStarted()
	{
		ArrayList<OperationListener> list;
		synchronized (listeners)
		{
			list = new ArrayList<>(listeners);
		}
		Iterator<OperationListener> itr = list.iterator();
		while (itr.hasNext())
		{
			OperationListener listener = itr.next();
			listener.onStarted();
		}
	}

	/**
	 * A listener equal to one already added is ignored.
	 */
	public void addListener(OperationListener listener)
	{
		synchronized (listeners)
		{
			Iterator<OperationListener> itr = listeners.iterator();
			while (itr.hasNext())
			{
				OperationListener current = itr.next();
				if (current.equals(listener))
					return;
			}
			listeners.add(listener);
		}
	}

	/**
	 * Removes only the first equal listener.
	 */
	public void removeListener(OperationListener listener)
	{
		synchronized (listeners)
		{
			for (int i = 0;i < listeners.size();i++)
			{
				OperationListener current = listeners.get(i);
				if (current.equals(listener))
				{
					listeners.remove(i);
					break;
				}
			}
		}
	}

	public boolean isDeviceActive()
	{
		return this.powerManager == null
				? false
				: CompatUtils.isScreenInteractive(powerManager);
	}

	public void acquireDimWakeLock()
	{
		acquireWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK);
	}

	public void acquireBrightWakeLock()
	{
		acquireWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK);
	}

	/**
	 * The widget_enable broadcast is sent even when no lock was held. Clearing the field lets
	 * run() end once the screen is no longer interactive.
	 */
	public void releaseWakeLock()
	{
		if (wakeLock != null)
		{
			// A reference-counted lock acquired several times needs one release per acquire.
			while (wakeLock.isHeld())
				wakeLock.release();
			wakeLock = null;
		}

		Intent intent = new Intent("com.ralverio.nasneaccess.action.widget_enable");
		context.sendBroadcast(intent);
	}

	/**
	 * onStopped is sent even when the loop never ran: with the screen off and no lock at submit
	 * time, listeners get onStopped without onStarted.
	 */
	@Override
	public void run()
	{
		running = true;

		boolean started = false;
		while (isDeviceActive() || wakeLock != null)
		{
			if (!started)
			{
				notifyStarted();
				started = true;
			}

			SystemClock.sleep(500);
		}

		notifyStopped();
		running = false;
	}

}
