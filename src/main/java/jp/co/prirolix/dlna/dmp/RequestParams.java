/*
 * Bundles per-request playback options: a starting time or byte offset, optional extra headers and
 * the timeout settings.
 */
package jp.co.prirolix.dlna.dmp;

import java.util.Map;

/**
 * 要求パラメータ
 * 
 */
public class RequestParams {

  /**
   * Both offsets stay -1 until set, which tells "not given" apart from an explicit start at 0,
   * because the setters clamp negatives to 0.
   */
  private int timeOffset = -1;
  private long byteOffset = -1;
  private Map<String, String> headers = null;
  private TimeoutConfig timeouts = new TimeoutConfig();

  /**
   * 再生開始時刻(msec)を返します。
   * 
   * @return 再生開始時刻(msec)
   */
  public int getTimeOffset() {
    return this.timeOffset;
  }

  /**
   * 再生開始時刻(msec)を設定します。負の値は0として扱います。
   * 
   * @param offset 再生開始時刻(msec)
   */
  public void setTimeOffset(int offset) {
    this.timeOffset = (offset < 0) ? 0 : offset;
  }
  
  public void setByteOffset(long offset) {
  	this.byteOffset = (offset < 0) ? 0 : offset;
  }

  public void setHeaders(Map<String, String> headers) {
    this.headers = headers;
  }
  
  public long getByteOffset() {
    return this.byteOffset;
  }
  
  public Map<String, String> getHeaders() {
  	return this.headers;
  }
  
  /**
   * Package-private; each instance owns its own TimeoutConfig holding the default values.
   */
  TimeoutConfig getTimeouts() {
    return this.timeouts;
  }
}
