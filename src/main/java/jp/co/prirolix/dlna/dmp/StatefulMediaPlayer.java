/*
 * Wraps MediaPlayer with its own copy of the platform state machine, so calls made in a state the
 * platform would reject are skipped instead of reaching the native player. Each lifecycle method
 * checks and updates state under lock. A failure in the native call moves state to ERROR and is
 * reported through the caller's error listener with MEDIA_ERROR_UNKNOWN. Callbacks registered with
 * super at construction update state first and then forward to the listeners kept in fields, so a
 * caller's setOn...Listener call never replaces them. On release, hidden proxy methods found by
 * reflection are called first when they are available.
 */
package jp.co.prirolix.dlna.dmp;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.prirolix.util.Logger;

class StatefulMediaPlayer extends MediaPlayer {
  static Class<?> mClass;
  static Class<?> mProxyPropertiesClass;
  private static Method mDisableProxyMethod;
  private static Method mUpdateProxyMethod;
  private static boolean mSupported = false;

  static {
    // Looks up hidden MediaPlayer proxy methods by reflection only on API 18 and later. mSupported
    // becomes true only when every lookup succeeds, and release checks it before calling them.
    Logger.debug("MP_W", "sdk.version=" + Build.VERSION.SDK_INT);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      try {
        mClass = Class.forName("android.media.MediaPlayer");
        mProxyPropertiesClass = Class.forName("android.net.ProxyProperties");
        mDisableProxyMethod = mClass.getDeclaredMethod("disableProxyListener");
        mDisableProxyMethod.setAccessible(true);
        mUpdateProxyMethod = mClass.getDeclaredMethod("updateProxyConfig",
            mProxyPropertiesClass);
        mUpdateProxyMethod.setAccessible(true);
        mSupported = true;
        Logger.debug("MP_W", "mSupported:" + mSupported);
      } catch (Exception e) {
        // 非公開APIが取得できない場合は、プロキシ設定の解除を行わない
      }
    }
  }

  /**
   * A reflection failure is rethrown unchecked, so the exception leaves release before the native
   * player is released.
   */
  private void invokeDisableProxyListener() {
    try {
      Logger.debug("MP_W", "MediaPlayer#disableProxyListener() start.");
      mDisableProxyMethod.invoke(this);
      Logger.debug("MP_W", "MediaPlayer#disableProxyListener() end.");
    } catch (Exception e) {
      Logger.debug("MP_W", "m_method_disableProxyListener.invoke() is failed.", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Compared with Build.MODEL by exact string match.
   */
  private static final List<String> blockedModels = Arrays.asList("LGE");
  
  /**
   * Clears the proxy configuration by passing a single null argument to updateProxyConfig; models
   * in blockedModels skip it. As in invokeDisableProxyListener, a failure is rethrown unchecked.
   */
  private void disableProxyConfig() {
    Logger.debug("MP_W", "doDisableProxyConfig: MODEL: " + Build.MODEL);
    if(Build.MODEL != null && blockedModels.contains(Build.MODEL)) {
      Logger.debug("MP_W", "do not DisableProxyConfig");
    } else {
      try {
        Logger.debug("MP_W", "MediaPlayer#updateProxyConfig() start.");
        mUpdateProxyMethod.invoke(this, new Object[] { null });
        Logger.debug("MP_W", "MediaPlayer#updateProxyConfig() end.");
      } catch (Exception e) {
        Logger.debug("MP_W", "m_method_updateProxyConfig.invoke() is failed.", e);
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Follows the MediaPlayer lifecycle states; PREPARING and END are the two states in which reset
   * is refused.
   */
  private enum PlayerState {
    ERROR, IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETE, END,
  }

  /**
   * A new instance starts in IDLE, matching a freshly constructed MediaPlayer.
   */
  private PlayerState state = PlayerState.IDLE;
  private Object lock = new Object();

  private OnPreparedListener preparedListener;
  private OnErrorListener errorListener;
  private OnCompletionListener completionListener;

  {
    // The instance initializer runs before any constructor body, so the state-tracking callbacks
    // are in place before the player can raise any event.
    super.setOnPreparedListener(new OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        synchronized (lock) {
          state = PlayerState.PREPARED;
        }
        // The field is read once into a local, so a setter or release clearing it between the
        // check and the call cannot make the call go to null.
        OnPreparedListener listener = preparedListener;
        if (listener != null) {
          listener.onPrepared(mp);
        }
      }
    });
    super.setOnErrorListener(new OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        synchronized (lock) {
          state = PlayerState.ERROR;
        }
        OnErrorListener listener = errorListener;
        // Returns false when no listener is set; MediaPlayer treats that as unhandled and then
        // calls the completion callback.
        return listener != null && listener.onError(mp, what, extra);
      }
    });
    super.setOnCompletionListener(new OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        synchronized (lock) {
          // ERROR is kept, so the completion callback that follows an unhandled error does not
          // make the player look finished normally.
          if (state != PlayerState.ERROR) {
            state = PlayerState.PLAYBACK_COMPLETE;
          }
        }
        OnCompletionListener listener = completionListener;
        if (listener != null) {
          listener.onCompletion(mp);
        }
      }
    });
  }

  public boolean isUnsupported() {
    return false;
  }

  @Override
  public int getCurrentPosition() {
    switch (state) {
    case INITIALIZED:
    case PREPARING:
    case PREPARED:
    case STARTED:
    case PAUSED:
    case STOPPED:
    case PLAYBACK_COMPLETE:
      return super.getCurrentPosition();
    default:
      return -1;
    }
  }

  @Override
  public void pause() {
    synchronized (lock) {
      // A pause while already PAUSED is still passed to the platform; in any other state the call
      // is silently ignored.
      if (state == PlayerState.STARTED || state == PlayerState.PAUSED) {
        Logger.debug("MP_W", "MediaPlayer#pause() start.");
        try {
          super.pause();
        } catch (Exception e) {
          Logger.debug("MP_W", "pause() is failed.", e);
          state = PlayerState.ERROR;
          if (errorListener != null) {
            errorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
          }
          return;
        }
        Logger.debug("MP_W", "MediaPlayer#pause() end.");
        Logger.debug("MP_W", "MediaPlayer state: " + state + " >> " + PlayerState.PAUSED);
        state = PlayerState.PAUSED;
      }
    }
  }

  @Override
  public void prepareAsync() {
    synchronized (lock) {
      // Calls in any other state are dropped without error; for example, a second prepareAsync
      // while PREPARING does nothing.
      if (state == PlayerState.INITIALIZED || state == PlayerState.STOPPED) {
        Logger.debug("MP_W", "MediaPlayer#prepareAsync() start.");
        try {
          super.prepareAsync();
        } catch (Exception e) {
          Logger.debug("MP_W", "prepareAsync() is failed.", e);
          state = PlayerState.ERROR;
          if (errorListener != null) {
            errorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
          }
          return;
        }
        Logger.debug("MP_W", "MediaPlayer#prepareAsync() end.");
        Logger.debug("MP_W", "MediaPlayer state: " + state + " >> " + PlayerState.PREPARING);
        // PREPARING is left when the native prepared callback moves state to PREPARED; until then
        // reset() and the state-based checks stay blocked.
        state = PlayerState.PREPARING;
      }
    }
  }

  @Override
  public void release() {
    synchronized (lock) {
      // Once END is reached, a repeated release does nothing. An earlier failure leaves state at
      // ERROR, so release can be called again.
      if (state != PlayerState.END) {
        // The proxy methods run before the callbacks are detached and the native player is
        // released.
        if (mSupported) {
          invokeDisableProxyListener();
          disableProxyConfig();
        }
        try {
          // Detaching the super callbacks first keeps late native events from changing state or
          // reaching listeners while the player is being released.
          super.setOnPreparedListener(null);
          super.setOnErrorListener(null);
          super.setOnCompletionListener(null);
        } catch (Exception e) {
          Logger.debug("MP_W", "setOnXXXListener() is failed.", e);
          state = PlayerState.ERROR;
          if (errorListener != null) {
            errorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
          }
          return;
        }
        preparedListener = null;
        completionListener = null;
        Logger.debug("MP_W", "MediaPlayer#release() start.");
        try {
          super.release();
        } catch (Exception e) {
          Logger.debug("MP_W", "release() is failed.", e);
          state = PlayerState.ERROR;
          // The listener receives the failure and is then dropped, leaving state at ERROR with no
          // error listener.
          if (errorListener != null) {
            errorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            errorListener = null;
          }
          return;
        }
        errorListener = null;
        Logger.debug("MP_W", "MediaPlayer#release() end.");
        Logger.debug("MP_W", "MediaPlayer state: " + state + " >> " + PlayerState.END);
        state = PlayerState.END;
      }
    }
  }

  @Override
  public void reset() {
    synchronized (lock) {
      // From ERROR, reset brings the player back to IDLE, which is the way out of an error;
      // PREPARING and END are left untouched.
      if (state != PlayerState.PREPARING && state != PlayerState.END) {
        Logger.debug("MP_W", "MediaPlayer#reset() start.");
        try {
          super.reset();
        } catch (Exception e) {
          Logger.debug("MP_W", "reset() is failed.", e);
          state = PlayerState.ERROR;
          if (errorListener != null) {
            errorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
          }
          return;
        }
        Logger.debug("MP_W", "MediaPlayer#reset() end.");
        Logger.debug("MP_W", "MediaPlayer state: " + state + " >> " + PlayerState.IDLE);
        state = PlayerState.IDLE;
      }
    }
  }

  @Override
  public void seekTo(int msec) {
    synchronized (lock) {
      // Seeking is allowed in these four states and leaves state unchanged when it succeeds.
      if (state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACK_COMPLETE) {
        Logger.debug("MP_W", "MediaPlayer#seekTo() start.");
        try {
          super.seekTo(msec);
        } catch (Exception e) {
          Logger.debug("MP_W", "seekTo() is failed.", e);
          state = PlayerState.ERROR;
          if (errorListener != null) {
            errorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
          }
        }
        Logger.debug("MP_W", "MediaPlayer#seekTo() end.");
      }
    }
  }

  @Override
  public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
    synchronized (lock) {
      if (state == PlayerState.IDLE) {
        Logger.debug("MP_W", "MediaPlayer#setDataSource() start.");
        super.setDataSource(context, uri, headers);
        Logger.debug("MP_W", "MediaPlayer#setDataSource() end.");
        Logger.debug("MP_W", "MediaPlayer state: " + state + " >> " + PlayerState.INITIALIZED);
        state = PlayerState.INITIALIZED;
      }
    }
  }

  @Override
  public void setOnCompletionListener(OnCompletionListener listener) {
    // Only stored in this class; the native player reaches it through the callback registered
    // with super at construction.
    completionListener = listener;
  }

  /**
   * Only stored; the error callback registered at construction consults this field after setting
   * state to ERROR.
   */
  @Override
  public void setOnErrorListener(OnErrorListener listener) {
    errorListener = listener;
  }

  @Override
  public void setOnPreparedListener(OnPreparedListener listener) {
    preparedListener = listener;
  }

  @Override
  public void start() {
    synchronized (lock) {
      // A start from PLAYBACK_COMPLETE replays from the beginning, as MediaPlayer does; a start
      // while STARTED is still passed through.
      if (state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.STOPPED || state == PlayerState.PLAYBACK_COMPLETE) {
        Logger.debug("MP_W", "MediaPlayer#start() start.");
        try {
          super.start();
        } catch (Exception e) {
          Logger.debug("MP_W", "start() is failed.", e);
          state = PlayerState.ERROR;
          if (errorListener != null) {
            errorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
          }
          return;
        }
        Logger.debug("MP_W", "MediaPlayer#start() end.");
        Logger.debug("MP_W", "MediaPlayer state: " + state + " >> " + PlayerState.STARTED);
        state = PlayerState.STARTED;
      }
    }
  }

  @Override
  public void stop() {
    synchronized (lock) {
      // Stop is allowed from PREPARED through PLAYBACK_COMPLETE; afterwards prepareAsync accepts
      // STOPPED, so the player can be prepared again.
      if (state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACK_COMPLETE) {
        Logger.debug("MP_W", "MediaPlayer#stop() start.");
        try {
          super.stop();
        } catch (Exception e) {
          Logger.debug("MP_W", "stop() is failed.", e);
          state = PlayerState.ERROR;
          if (errorListener != null) {
            errorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
          }
          return;
        }
        Logger.debug("MP_W", "MediaPlayer#stop() end.");
        Logger.debug("MP_W", "MediaPlayer state: " + state + " >> " + PlayerState.STOPPED);
        state = PlayerState.STOPPED;
      }
    }
  }

}
