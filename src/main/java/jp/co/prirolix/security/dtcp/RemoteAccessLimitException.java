/*
 * Checked DTCP-IP error signalling a remote access limit violation, with an optional message.
 */
package jp.co.prirolix.security.dtcp;

/**
 * リモートアクセスリミット違反
 *
 */
public class RemoteAccessLimitException extends DtcpIpException {

    public RemoteAccessLimitException() {
        super();
    }

    public RemoteAccessLimitException(String message) {
        super(message);
    }

}
