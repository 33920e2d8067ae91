package jp.co.prirolix.security.rmsm;

/**
 * rmsm セッションリスナ。<br>
 * Dtcp-Ipのセッションに関するイベントを通知する。<br>
 * <br>
 *
 */
public interface SessionListener {

}
