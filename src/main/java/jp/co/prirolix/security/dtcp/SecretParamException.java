/*
 * Checked DTCP-IP error about the secret parameter, with an optional message; register declares
 * it.
 */
package jp.co.prirolix.security.dtcp;

/**
 * DTCP-IP Secret Param 例外。<br>
 *
 */
public class SecretParamException extends DtcpIpException {

    public SecretParamException() {
        super();
    }

    public SecretParamException(String message) {
        super(message);
    }

}
