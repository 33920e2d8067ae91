/*
 * A marker SoapException subtype that declares only its serial version identifier.
 */
package jp.co.prirolix.upnp;

/**
 * アクション実行時のタイムアウトを表す例外. action mechanism からの応答がタイムアウトとなった場合に発生される.
 * 
 */
public class ActionTimeoutException extends SoapException {
    private static final long serialVersionUID = 7429329642034725833L;

}
