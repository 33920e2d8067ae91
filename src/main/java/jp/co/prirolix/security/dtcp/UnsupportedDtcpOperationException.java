/*
 * Checked DTCP-IP error for an unsupported operation, carrying an optional message, under
 * DtcpIpException.
 */
package jp.co.prirolix.security.dtcp;

/**
 * サポート対象外の操作。
 *
 */
public class UnsupportedDtcpOperationException extends DtcpIpException {

    public UnsupportedDtcpOperationException() {
        super();
    }

    public UnsupportedDtcpOperationException(String message) {
        super(message);
    }

}
