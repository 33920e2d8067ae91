/*
 * Checked base for most DTCP-IP exceptions in this package, carrying only an optional message.
 */
package jp.co.prirolix.security.dtcp;

/**
 * DTCP-IP 例外を表すクラス。<br>
 *
 */
public class DtcpIpException extends Exception {

    public DtcpIpException() {
        super();
    }

    public DtcpIpException(String message) {
        super(message);
    }

}
