/*
 * Converts between playback time in milliseconds and byte positions in the content.
 */
package jp.co.prirolix.dlna.dmp;

/**
 * コンテンツの時間(msec)管理テーブルと、バイト位置とを関連付けます。
 * 
 */
public interface TimeTable {
  /**
   * Passed to getBytePosition; DefaultTimeTable ignores it.
   */
  public static enum AdjustMode {
    ADJUST_CONTAIN, ADJUST_LATER
  }

  long getBytePosition(int timeMs, AdjustMode mode);
  int getTimePosition(long durationBytes);
}
