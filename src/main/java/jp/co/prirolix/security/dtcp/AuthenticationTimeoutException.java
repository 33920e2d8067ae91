/*
 * Authentication timeout subtype; RemoteMediaServerManager.register catches it from native code
 * and rethrows a plain AuthenticationException.
 */
package jp.co.prirolix.security.dtcp;

/**
 * 認証のタイムアウトを表す例外クラス。<br>
 *
 */
public class AuthenticationTimeoutException extends AuthenticationException {

    public AuthenticationTimeoutException() {
        super();
    }

    public AuthenticationTimeoutException(String message) {
        super(message);
    }

}
