/*
 * Checked DTCP-IP authentication failure; AuthenticationTimeoutException narrows it, and
 * RemoteMediaServerManager.register reports timeouts through it.
 */
package jp.co.prirolix.security.dtcp;

/**
 * DTCP-IP 認証例外を表すクラス。<br>
 *
 */
public class AuthenticationException extends DtcpIpException {

    public AuthenticationException() {
        super();
    }

    public AuthenticationException(String message) {
        super(message);
    }

}
