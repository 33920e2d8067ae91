/*
 * Checked DTCP-IP error about the device certificate, with an optional message, extending
 * DtcpIpException.
 */
package jp.co.prirolix.security.dtcp;

/**
 * デバイス証明書に関する例外。
 *
 */
public class DeviceCertificateException extends DtcpIpException {

    public DeviceCertificateException() {
        super();
    }

    public DeviceCertificateException(String message) {
        super(message);
    }

}
