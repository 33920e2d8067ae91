/*
 * Checked DTCP-IP error for accessing a media server that has no remote access registration.
 */
package jp.co.prirolix.security.dtcp;

/**
 * リモートアクセス登録していないメディアサーバにアクセスした際に発生する例外。
 *
 */
public class RemoteAccessUnregisteredException extends DtcpIpException {

    public RemoteAccessUnregisteredException() {
        super();
    }

    public RemoteAccessUnregisteredException(String message) {
        super(message);
    }

}
