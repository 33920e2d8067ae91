/*
 * Plays one local audio file at a time through an Android MediaPlayer and passes playback events
 * to a PlaybackListener. load takes audio focus, builds and prepares the player synchronously and
 * records its duration. play, pause, seekTo and stop then act on that player, and stop gives up
 * focus and releases the player. Once the player reports it is prepared, a scheduled executor
 * calls run every 500 ms to copy the current position into the field that getPosition returns.
 * Every call on the player is made while holding lock.
 */
package com.ralverio.nasneaccess.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LocalMusicPlayer implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, Runnable
{
  private Context context = null;
  private PlaybackListener listener = null;
  /**
   * True only while load is building the player; run and onSeekComplete skip position updates
   * while it is set.
   */
  private boolean preparing = false;
  /**
   * Set by play and cleared by pause and stop. A transient focus loss pauses the player without
   * clearing it, and a later focus gain uses it to decide whether to resume.
   */
  private boolean playing = false;
  /**
   * Both values are in milliseconds, as MediaPlayer reports them, and stop resets both to 0.
   */
  private int position = 0;
  private int duration = 0;
  private Object lock = new Object();
  
  private MediaPlayer player = null;
  /**
   * Created in onPrepared and shut down by stop.
   */
  private ScheduledExecutorService scheduler = null;
  
  public LocalMusicPlayer(Context context)
  {
    Logger.logFlag(context != null);
    this.context = context;
  }
  
  public void seekTo(int position)
  {
    Logger.logWarning("NcbLocalMusicPlayer", "setCurrentPosition : " + String.valueOf(position));
    
    synchronized (lock)
    {
      // Seeks at or past the recorded duration are dropped. With duration 180000, seekTo(180000)
      // does nothing, and after resetDuration sets 0 every non-negative seek is dropped. position
      // is not changed here but in onSeekComplete.
      if (player != null && position < duration)
        player.seekTo(position);
    }
  }
  
  public void setListener(PlaybackListener listener)
  {
    this.listener = listener;
  }
  
  public boolean isLoaded()
  {
    return (player != null);
  }
  
  public boolean load(String path)
  {
    Logger.logWarning("NcbLocalMusicPlayer", "setupContent : %s : %s", path, String.valueOf(preparing));
    
    boolean status = true;
    
    // Loading over an existing player stops it first, so the listener hears onStopped(false)
    // before the new file is set up.
    if (player != null)
      stop(false);
    
    AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    
    // Focus is requested before the player exists, and a failed setup abandons it again.
    int audioFocusResult = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    
    // If focus is refused, no player is created and load returns false.
    if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
    {
      try
      {
        synchronized (lock)
        {
          preparing = true;
          
          player = new MediaPlayer();
          if (player != null)
          {
            player.setDataSource(path);
            player.setOnPreparedListener(this);
            player.setOnSeekCompleteListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setLooping(false);
            // prepare blocks until the file is ready, so the duration read below is set before
            // load returns.
            player.prepare();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            
            duration = player.getDuration();
            position = 0;
            preparing = false;
          }
          else
          {
            status = false;
            preparing = false;
          }
        }
      }
      catch (IllegalArgumentException ex)
      {
        // Each failure path releases the half-built player and clears preparing, so isLoaded reads
        // false afterwards.
        Logger.logException(ex);
        
        synchronized (lock)
        {
          preparing = false;
          if (player != null)
          {
            player.release();
            player = null;
          }
        }
        status = false;
      }
      catch (SecurityException ex)
      {
        Logger.logException(ex);
        synchronized (lock)
        {
          preparing = false;
          if (player != null)
          {
            player.release();
            player = null;
          }
        }
        status = false;
      }
      catch (IllegalStateException ex)
      {
        Logger.logException(ex);
        
        synchronized (lock)
        {
          preparing = false;
          if (player != null)
          {
            player.release();
            player = null;
          }
        }
        status = false;
      }
      catch (IOException ex)
      {
        synchronized (lock)
        {
          preparing = false;
          if (player != null)
          {
            player.release();
            player = null;
          }
        }
        status = false;
      }
      
      if (!status)
        audioManager.abandonAudioFocus(this);
    }
    else
    {
      status = false;
    }
    
    return status;
  }
  
  public boolean stop(boolean forceStopFlag)
  {
    Logger.logWarning("NcbLocalMusicPlayer", "stop : " + String.valueOf(Thread.currentThread().getId()));
    
    boolean status = false;
    
    AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    // Focus is abandoned even when nothing is loaded. The method returns true only if a player was
    // actually torn down.
    audioManager.abandonAudioFocus(this);
    
    synchronized (lock)
    {
      if (player != null)
      {
        if (scheduler != null)
        {
          // Stops the position poller. A poll already waiting on lock finds player null once this
          // block finishes.
          scheduler.shutdownNow();
          scheduler = null;
        }
        
        position = 0;
        duration = 0;
        
        playing = false;
        preparing = false;
        
        player.pause();
        player.release();
        player = null;
        
        if (listener != null)
        {
          // onStopped runs while lock is still held.
          listener.onStopped(forceStopFlag);
        }
        status = true;
      }
    }
    
    return status;
  }
  
  public boolean isPreparing()
  {
    return preparing;
  }
  
  public boolean isPlaying()
  {
    return playing;
  }
  
  public boolean play()
  {
    Logger.logWarning("NcbLocalMusicPlayer", "play : " + String.valueOf(Thread.currentThread().getId()));
    
    boolean status = true;
    
    synchronized (lock)
    {
      if (player != null)
      {
        player.start();
        playing = true;
      }
      else
      {
        status = false;
      }
    }
    
    return status;
  }
  
  public boolean pause()
  {
    Logger.logWarning("NcbLocalMusicPlayer", "pause : " + String.valueOf(Thread.currentThread().getId()));
    
    boolean status = false;
    
    synchronized (lock)
    {
      if (player != null)
      {
        player.pause();
        playing = false;
        status = true;
      }
    }
    
    return status;
  }
  
  public void resetDuration()
  {
    duration = 0;
  }
  
  public int getDuration()
  {
    return duration;
  }
  
  public int getPosition()
  {
    return position;
  }
  
  @Override
  public void onAudioFocusChange(int focusChange)
  {
    Logger.logWarning("NcbLocalMusicPlayer", "onAudioFocusChange focusChange = %d", focusChange);
    
    // A transient loss pauses without clearing playing, and a later AUDIOFOCUS_GAIN restarts the
    // player only if playing is still set. Each reaction runs on a newly started thread.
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
              if (player != null)
                player.pause();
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
              if (player != null)
                player.start();
            }
          }
        }
      }).start();
    }
    else if (focusChange != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT && focusChange != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK && focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
    {
      // Any other change, such as a permanent loss, stops the player with forceStopFlag true and
      // then calls onFocusLost. Transient gains and duckable transient loss are ignored.
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          stop(true);
          if (listener != null)
          {
            listener.onFocusLost();
          }
        }
      }).start();
    }
  }
  
  @Override
  public void onCompletion(MediaPlayer mediaPlayer)
  {
    Logger.logWarning("NcbLocalMusicPlayer", "onCompletion");
    
    if (listener != null)
    {
      listener.onPlaybackCompleted();
    }
  }
  
  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
  {
    Logger.logWarning("NcbLocalMusicPlayer", "onError what = %d, extra = %d", what, extra);
    
    if (listener != null)
    {
      listener.onPlaybackError();
    }
    
    // Returning false makes MediaPlayer also call onCompletion, so the listener gets
    // onPlaybackError followed by onPlaybackCompleted.
    return false;
  }
  
  @Override
  public void onPrepared(MediaPlayer mediaPlayer)
  {
    Logger.logWarning("NcbLocalMusicPlayer", "onPrepared");
    
    synchronized (lock)
    {
      // Poll the playback position every 500 ms
      scheduler = Executors.newSingleThreadScheduledExecutor();
      Logger.logObject(scheduler);
      scheduler.scheduleAtFixedRate(this, 0, 500, TimeUnit.MILLISECONDS);
    }
  }
  
  @Override
  public void onSeekComplete(MediaPlayer mediaPlayer)
  {
    Logger.logWarning("NcbLocalMusicPlayer", "onSeekComplete");
    
    synchronized (lock)
    {
      if (player != null)
      {
        // The position is read from the player only once load has finished. The listener is
        // notified even when no update happened.
        if (!preparing)
          position = player.getCurrentPosition();
      }
    }
    
    if (listener != null)
    {
      listener.onSeekCompleted();
    }
  }
  
  @Override
  public void run()
  {
    synchronized (lock)
    {
      if (player != null)
      {
        if (!preparing)
          position = player.getCurrentPosition();
      }
    }
  }
  
  /**
   * onStopped and onFocusLost can arrive on a thread started by onAudioFocusChange, and onStopped
   * is called while lock is held.
   */
  public interface PlaybackListener
  {
    public void onStopped(boolean forcedFlag);
    
    public void onPlaybackCompleted();
    
    public void onFocusLost();
    
    public void onPlaybackError();
    
    public void onSeekCompleted();
  }
}
