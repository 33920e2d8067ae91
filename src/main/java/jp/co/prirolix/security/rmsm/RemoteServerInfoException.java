/*
 * Checked error for unusable remote server data, such as a null UDN or an unknown access type.
 */
package jp.co.prirolix.security.rmsm;

/**
 * <p>リモートサーバ情報のエラーを表す例外クラス。<br>
 */
public class RemoteServerInfoException extends Exception{

    public RemoteServerInfoException() {
        super();
    }

    public RemoteServerInfoException(String message) {
        super(message);
    }
}
