/*
 * Maps between byte offsets and millisecond positions by straight proportion over the whole
 * content, as if the bit rate were constant.
 */
package jp.co.prirolix.dlna.dmp;

import jp.co.prirolix.util.Logger;

public class DefaultTimeTable implements TimeTable {
  private static final String TAG = DefaultTimeTable.class.getSimpleName();
  
  private int durationMs = -1;
  private long sizeBytes = -1;
  
  public DefaultTimeTable(int durationMs, long sizeBytes) {
    this.durationMs = durationMs;
    this.sizeBytes = sizeBytes;
    Logger.debug(TAG, "TimeTableDefault: " + durationMs + "[msec] " + sizeBytes + "[byte]");
  }

  @Override
  public int getTimePosition(long byteOffset) {
    int timeOffset = 0;
    if (sizeBytes > 0) {
      // Linear scaling: 60000 ms over 1000000 bytes maps byte 250000 to 15000 ms; a size of zero
      // or less yields 0.
      timeOffset = (int)(this.durationMs * byteOffset / sizeBytes);
      Logger.debug(TAG, "getTimePosition(defalt): " + byteOffset + "[byte] >> " + timeOffset + "[msec]");
    }
    return timeOffset;
  }

  @Override
  public long getBytePosition(int timeOffset, AdjustMode modeDummy) {
    long byteOffset = 0;
    if (durationMs > 0) {
      // Inverse of getTimePosition, with the AdjustMode ignored; a non-positive duration yields
      // byte 0.
      byteOffset = (sizeBytes * timeOffset / durationMs);
      Logger.debug(TAG, "getBytePosition(defalt): " + timeOffset + "[msec] >> " + byteOffset + "[byte]");
    }
    return byteOffset;
  }

}
