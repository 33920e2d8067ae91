/*
 * Holds four timeouts for connecting, sending, receiving after connection, and receiving the MP4
 * moov data, each 30 * 1000 by default. getTimeout selects one by TimeoutType.
 */
package jp.co.prirolix.dlna.dmp;

class TimeoutConfig {
  private static final String TAG = TimeoutConfig.class.getSimpleName();

  private int connectTimeout;
  private int sendTimeout;
  private int recvTimeout;
  private int mp4MoovRecvTimeout; // MP4時のMoov受信用

  TimeoutConfig() {
    connectTimeout = 30 * 1000; // 接続要求
    sendTimeout = 30 * 1000; // メッセ送信
    recvTimeout = 30 * 1000; // 接続後の受信
    mp4MoovRecvTimeout = 30 * 1000; // MP4時のMoov受信時間
  }

  enum TimeoutType {
    CONNECT_TIMEOUT, SEND_TIMEOUT, RECV_TIMEOUT, MP4_MOOV_RECV_TIMEOUT
  }

  /**
   * タイムアウト値を返す
   * 
   * @param timeout_type
   *          タイムアウト種類
   * @return タイムアウト値
   */
  int getTimeout(TimeoutType timeout_type) {
    // -1 is what comes back only if no case matches; a null type throws NullPointerException from
    // the enum switch instead.
    int ret = -1;

    switch (timeout_type) {
    case CONNECT_TIMEOUT:
      ret = connectTimeout;
      break;

    case SEND_TIMEOUT:
      ret = sendTimeout;
      break;

    case RECV_TIMEOUT:
      ret = recvTimeout;
      break;

    case MP4_MOOV_RECV_TIMEOUT:
      ret = mp4MoovRecvTimeout;
      break;
    default:
      break;
    }
    return ret;
  }

}
