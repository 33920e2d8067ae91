/*
 * Declares the player contract for DLNA content, modelled on MediaPlayer: a caller sets a data
 * source with request parameters and a TimeTable, registers callbacks, then prepares
 * asynchronously and starts. Beyond the MediaPlayer-style members it adds byte-based seeking, a
 * restart whose listener can supply a fresh display surface, and queries for player status and for
 * whether it is releasing or running.
 */
package jp.co.prirolix.dlna.dmp;

import android.media.AudioAttributes;
import android.view.SurfaceHolder;

import java.io.IOException;

import jp.co.prirolix.dlna.ContentVideoItem;
import jp.co.prirolix.dlna.UnsupportedMediaFormatException;

/**
 * DLNAコンテンツを再生するプレイヤーのインターフェースです。
 * 
 */
public interface DlnaPlayer2 {
  void seekTo(int msec);
  /**
   * Byte-based counterpart of seekTo; the TimeTable given to setDataSource is what relates the two
   * units.
   */
  void seekToByte(long position);
  void setAudioAttributes(AudioAttributes attributes);
  void setDisplay(SurfaceHolder sh);
  /**
   * The TimeTable passed here relates play time to byte position for this item;
   * UnsupportedMediaFormatException signals an item whose format cannot be played.
   */
  void setDataSource(
      ContentVideoItem item, RequestParams params, TimeTable time_tbl)
      throws IOException, UnsupportedMediaFormatException;
  void setOnPreparedListener(PreparedListener listener);
  void setOnErrorListener(ErrorListener listener);
  void setOnInfoListener(InfoListener listener);
  void setOnCompletionListener(CompletionListener listener);
  interface PreparedListener {
    void onPrepared(DlnaPlayer2 mp);
  }
  interface ErrorListener {
    boolean onError(DlnaPlayer2 mp, int what, int extra);
  }
  interface InfoListener {
    boolean onInfo(DlnaPlayer2 mp, int what, int extra);
  }
  interface CompletionListener {
    void onCompletion(DlnaPlayer2 mp);
  }
  void setOnRestartListener(RestartListener listener);
  /**
   * Brackets a restart of the player: onRestartStart and onRestartComplete surround it, and
   * getNewDisplay lets the caller hand over a surface for the restarted player.
   */
  interface RestartListener {
    void onRestartStart();
    void onRestartComplete();
    SurfaceHolder getNewDisplay();
  }
  void setOnSeekCompleteListener(SeekCompleteListener listener);
  interface SeekCompleteListener {
    void onSeekComplete(DlnaPlayer2 mp);
  }
  void setOnVideoSizeChangedListener(VideoSizeChangedListener listener);
  interface VideoSizeChangedListener {
    void onVideoSizeChanged(DlnaPlayer2 mp, int width, int height);
  }
  void setScreenOnWhilePlaying(boolean screenOn);
  boolean canPause();
  void setAudioStreamType(int streamType);
  boolean canTimeSeek();
  /**
   * Lets the caller supply the content length in milliseconds rather than relying on what the
   * player reports.
   */
  void setDuration(int durationMsec);
  int getCurrentPosition();
  int getDuration();
  int getVideoWidth();
  int getVideoHeight();
  boolean isPlaying();
  void pause();
  void prepareAsync();
  void release();
  void start();
  PlayerStatus getPlayerStatus();
  boolean isReleasing();
  boolean isRunning();
  void restartPlayer();
}
