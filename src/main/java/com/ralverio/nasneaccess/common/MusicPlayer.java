/*
 * Plays one audio track at a time with Android's MediaPlayer, streaming it from a local proxy URI
 * that TelepathyUriProvider builds for a content id and resource. prepare() stops any loaded
 * player, asks for audio focus, builds the proxy URI, keeps its port and prepares the player
 * synchronously, storing the duration. play, pause and seekTo then act on that player, and stop()
 * tears down the position timer, the proxy and the player, then tells the listener. Caller
 * threads, the threads that onAudioFocusChange starts, the position timer and MediaPlayer
 * callbacks all share the fields, and changes to them are made under lock. Once the player reports
 * it is prepared, a scheduler copies its position into currentPosition every 500 ms. Play and
 * pause also switch the global stop-all-port-forwarding flag.
 */
package com.ralverio.nasneaccess.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.draratro.dali.telepathyandroidclientlibrary.TelepathyManager;
import com.draratro.dali.telepathyandroidclientlibrary.TelepathyUriProvider;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MusicPlayer implements AudioManager.OnAudioFocusChangeListener
		, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, Runnable
{
	private static final String TAG = "NcbMusicPlayer";

	private Context instance = null;
	private PlaybackListener listener = null;

	/**
	 * True only while prepare() holds the lock building the player; run() and onSeekComplete()
	 * skip reading the position while it is set.
	 */
	private boolean preparing = false;
	/**
	 * Set by play(), pause() and stop(). The screen-off receiver and the focus threads read it
	 * without the lock to decide whether to keep port forwarding or resume playback.
	 */
	private boolean playing = false;
	/**
	 * Cached position in milliseconds, refreshed by run() and onSeekComplete().
	 * getCurrentPosition() can therefore lag the player by up to one 500 ms tick.
	 */
	private int currentPosition = 0;
	/**
	 * Milliseconds, taken from the player after prepare() and reset to 0 by stop(). While it is 0,
	 * seekTo ignores every position.
	 */
	private int duration = 0;
	/**
	 * Content id whose proxy is running; stop() hands it to stopProxy and reload() compares
	 * against it.
	 */
	private String contentId = null;

	private Object lock = new Object();
	private MediaPlayer mediaPlayer = null;
	private ScheduledExecutorService positionExecutor = null;

	/**
	 * Port of the proxy URI, or -1 when no proxy is set up; reportStatus and reload do nothing
	 * without it.
	 */
	private int port = -1;

	/**
	 * onStopped is called from inside stop() while lock is held. onFocusLost follows it when focus
	 * is lost for good.
	 */
	public interface PlaybackListener
	{
		void onFocusLost();

		void onStopped(boolean playbackFinished);

		void onPlaybackError();

		void onPlaybackCompleted();

		void onSeekCompleted();
	}

	public MusicPlayer(Context context)
	{
		Logger.logFlag(context != null);
		this.instance = context;

		// スクリーンオフで再生中でなければPortForwardすべて停止
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		// The receiver is registered on the given context, so it keeps firing on every screen-off
		// for as long as that context's registration lasts.
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Logger.logWarning(TAG, "ACTION_SCREEN_OFF");
				TelepathyManager.getInstance().setStopPortForwardAll(!playing);
			}
		};
		context.registerReceiver(receiver, filter);
	}

	/**
	 * Positions are milliseconds. The seek completes asynchronously, and onSeekComplete then
	 * refreshes the cache. With a duration of 180000, seekTo(180000) is ignored and seekTo(179999)
	 * is passed on.
	 */
	public void seekTo(int position)
	{
		Logger.logWarning(TAG, "setCurrentPosition : " + String.valueOf(position));
		synchronized (lock)
		{
			if (mediaPlayer != null && position < duration)
			{
				mediaPlayer.seekTo(position);
			}
		}
	}

	public void setListener(PlaybackListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Starts the proxy for the given package and class on the port kept by prepare(). It does
	 * nothing once stop() has reset the port to -1, and proxy errors are only logged.
	 */
	public void reportStatus(String packageName, String className)
	{
		synchronized (lock)
		{
			if (port != -1)
			{
				try
				{
					TelepathyUriProvider.getInstance().startProxy(packageName, className, port);
				}
				catch (TelepathyException2 e)
				{
					Logger.logException(e);
				}
			}
		}
	}

	public boolean hasPlayer()
	{
		return mediaPlayer != null;
	}

	/**
	 * Returns false when no player is loaded, but audio focus is abandoned first in every case.
	 * The timer is shut down before the player is released so no tick reads a released player. The
	 * listener hears onStopped(playbackFinished) while the lock is still held.
	 */
	public boolean stop(boolean playbackFinished)
	{
		Logger.logWarning(TAG, "stop : " + String.valueOf(Thread.currentThread().getId()));
		AudioManager audioManager = (AudioManager)instance.getSystemService(Context.AUDIO_SERVICE);
		audioManager.abandonAudioFocus(this);

		synchronized (lock)
		{
			if (mediaPlayer == null)
				return false;

			if (positionExecutor != null)
			{
				positionExecutor.shutdownNow();
				positionExecutor = null;
			}
			currentPosition = 0;
			duration = 0;
			playing = false;
			try
			{
				// A proxy error is logged and teardown continues, so the player is still released.
				TelepathyUriProvider.getInstance().stopProxy(contentId);
			}
			catch (TelepathyException2 e)
			{
				Logger.logException(e);
			}
			contentId = null;
			port = -1;

			preparing = false;
			mediaPlayer.pause();
			mediaPlayer.release();
			mediaPlayer = null;

			if (listener != null)
				listener.onStopped(playbackFinished);
		}

		return true;
	}

	public boolean isPreparing()
	{
		return preparing;
	}

	/**
	 * Blocks the caller until MediaPlayer.prepare() returns. It returns true only when focus is
	 * granted and the player is prepared. If focus is refused, it returns false with nothing
	 * built.
	 */
	public boolean prepare(String contentId, String resource)
	{
		Logger.logWarning(TAG, "setupContent : %s:%s : %s", contentId, resource, String.valueOf(preparing));

		// A previous track is stopped with playbackFinished false, so the listener gets
		// onStopped(false) before the new track loads.
		if (mediaPlayer != null)
			stop(false);

		AudioManager audioManager = (AudioManager)instance.getSystemService(Context.AUDIO_SERVICE);
		int result = audioManager.requestAudioFocus(this,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		try
		{
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			{
				synchronized (lock)
				{
					preparing = true;

					// 再生URL構築
					Uri uri = TelepathyUriProvider.getInstance().buildProxyUri(contentId, resource);
					// The port is kept so that reportStatus and reload can restart the proxy on
					// the same port the player streams from.
					port = uri.getPort();

					mediaPlayer = new MediaPlayer();
					if (mediaPlayer == null)
					{
						preparing = false;
						return false;
					}

					this.contentId = contentId;
					mediaPlayer.setDataSource(instance, uri);

					mediaPlayer.setOnPreparedListener(this);
					mediaPlayer.setOnSeekCompleteListener(this);
					mediaPlayer.setOnCompletionListener(this);
					mediaPlayer.setOnErrorListener(this);

					mediaPlayer.setLooping(false);
					// Synchronous prepare opens the stream through the proxy; the duration is only
					// valid after it returns.
					mediaPlayer.prepare();
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					duration = mediaPlayer.getDuration();
					currentPosition = 0;

					preparing = false;
					return true;
				}
			}
		}
		catch (TelepathyException2 e)
		{
			Logger.logException(e);
			synchronized (lock)
			{
				preparing = false;
				if (mediaPlayer != null)
				{
					try
					{
						TelepathyUriProvider.getInstance().stopProxy(contentId);
					}
					catch (TelepathyException2 e2)
					{
					}
					mediaPlayer.release();
					mediaPlayer = null;
				}
			}
		}
		catch (IllegalArgumentException e)
		{
			Logger.logException(e);
			synchronized (lock)
			{
				preparing = false;
				if (mediaPlayer != null)
				{
					try
					{
						TelepathyUriProvider.getInstance().stopProxy(contentId);
					}
					catch (TelepathyException2 e2)
					{
					}
					mediaPlayer.release();
					mediaPlayer = null;
				}
			}
		}
		catch (SecurityException e)
		{
			Logger.logException(e);
			synchronized (lock)
			{
				preparing = false;
				if (mediaPlayer != null)
				{
					try
					{
						TelepathyUriProvider.getInstance().stopProxy(contentId);
					}
					catch (TelepathyException2 e2)
					{
					}
					mediaPlayer.release();
					mediaPlayer = null;
				}
			}
		}
		catch (IllegalStateException e)
		{
			Logger.logException(e);
			synchronized (lock)
			{
				preparing = false;
				if (mediaPlayer != null)
				{
					try
					{
						TelepathyUriProvider.getInstance().stopProxy(contentId);
					}
					catch (TelepathyException2 e2)
					{
					}
					mediaPlayer.release();
					mediaPlayer = null;
				}
			}
		}
		catch (IOException e)
		{
			synchronized (lock)
			{
				preparing = false;
				if (mediaPlayer != null)
				{
					try
					{
						TelepathyUriProvider.getInstance().stopProxy(contentId);
					}
					catch (TelepathyException2 e2)
					{
					}
					mediaPlayer.release();
					mediaPlayer = null;
				}
			}
		}

		return false;
	}

	/**
	 * Sets up again what a restarted session loses for the loaded track: its proxy, on the port
	 * that the player already streams from. The loaded player is kept, so play() resumes it where
	 * it stopped. Returns false when no player holds this track.
	 */
	public boolean reload(String contentId, String resource)
	{
		Logger.logWarning(TAG, "reload : %s:%s", contentId, resource);

		// A call for a different content id, or before prepare(), returns false without touching
		// the proxy.
		synchronized (lock)
		{
			if (mediaPlayer == null || port == -1 || !contentId.equals(this.contentId))
				return false;

			try
			{
				TelepathyUriProvider.getInstance().startProxy(contentId, "127.0.0.1", port);
			}
			catch (TelepathyException2 e)
			{
				Logger.logException(e);
				return false;
			}
		}

		return true;
	}

	public boolean isPlaying()
	{
		return playing;
	}

	/**
	 * The port-forward stop flag is cleared even when no player is loaded. False means nothing is
	 * prepared.
	 */
	public boolean play()
	{
		Logger.logWarning(TAG, "play : " + String.valueOf(Thread.currentThread().getId()));

		TelepathyManager.getInstance().setStopPortForwardAll(false);

		synchronized (lock)
		{
			if (mediaPlayer != null)
			{
				mediaPlayer.start();
				playing = true;
			}
			else
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Sets the port-forward stop flag even when no player is loaded; playing becomes false, so a
	 * later focus gain does not resume.
	 */
	public boolean pause()
	{
		Logger.logWarning(TAG, "pause : " + String.valueOf(Thread.currentThread().getId()));

		TelepathyManager.getInstance().setStopPortForwardAll(true);

		synchronized (lock)
		{
			if (mediaPlayer != null)
			{
				mediaPlayer.pause();
				playing = false;
			}
			else
			{
				return false;
			}
		}

		return true;
	}

	public int getDuration()
	{
		return duration;
	}

	public int getCurrentPosition()
	{
		return currentPosition;
	}

	/**
	 * Each action runs on a new thread so the callback does not wait on lock. A transient loss
	 * pauses but leaves playing set, so a later AUDIOFOCUS_GAIN restarts the player. Ducking and
	 * transient gains are ignored. Any other value stops playback for good.
	 */
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		Logger.logWarning(TAG, "onAudioFocusChange focusChange = %d", focusChange);

		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					if (playing)
					{
						synchronized (lock)
						{
							if (mediaPlayer != null)
								mediaPlayer.pause();
						}
					}
				}
			}).start();
		}
		else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					if (playing)
					{
						synchronized (lock)
						{
							if (mediaPlayer != null)
								mediaPlayer.start();
						}
					}
				}
			}).start();
		}
		else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
				|| focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
				|| focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
		{
			;// 何もしない
		}
		else
		{
			// stop(true) runs first, so the listener sees onStopped(true) before onFocusLost.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					stop(true);

					if (listener != null)
						listener.onFocusLost();
				}
			}).start();
		}
	}

	/**
	 * Leaves the player and the playing flag as they are; ending or moving on is left to the
	 * listener.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Logger.logWarning(TAG, "onCompletion");

		if (listener != null)
			listener.onPlaybackCompleted();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Logger.logWarning(TAG, "onError what = %d, extra = %d", what, extra);

		if (listener != null)
			listener.onPlaybackError();

		// Returning false tells MediaPlayer the error is not handled, and MediaPlayer then also
		// calls onCompletion.
		return false;
	}

	/**
	 * The first position copy runs immediately, then every 500 ms until stop() shuts the executor
	 * down.
	 */
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		Logger.logWarning(TAG, "onPrepared");

		synchronized (lock)
		{
			positionExecutor = Executors.newSingleThreadScheduledExecutor();
			Logger.logObject(positionExecutor);
			positionExecutor.scheduleAtFixedRate(this, 0, 500, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Refreshing here lets getCurrentPosition reflect the seek without waiting for the next tick.
	 * The listener is called outside the lock.
	 */
	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		Logger.logWarning(TAG, "onSeekComplete");

		synchronized (lock)
		{
			if (mediaPlayer != null)
			{
				if (!preparing)
					currentPosition = mediaPlayer.getCurrentPosition();
			}
		}

		if (listener != null)
			listener.onSeekCompleted();
	}

	@Override
	public void run()
	{
		synchronized (lock)
		{
			if (mediaPlayer != null)
			{
				if (!preparing)
					currentPosition = mediaPlayer.getCurrentPosition();
			}
		}
	}
}
