/*
 * Checked DTCP-IP error for an operation that cannot be carried out, with an optional message.
 */
package jp.co.prirolix.security.dtcp;

/**
 * 実行できない操作をしようとしたときの例外。<br>
 *
 */
public class NotAccessibleException extends DtcpIpException {

    public NotAccessibleException() {
        super();
    }

    public NotAccessibleException(String message) {
        super(message);
    }

}
