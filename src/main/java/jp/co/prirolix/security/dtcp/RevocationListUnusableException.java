/*
 * Checked DTCP-IP error when the revocation list (CRL) cannot be used; register declares it.
 */
package jp.co.prirolix.security.dtcp;

/**
 * 失効リスト(CRL)が使用できない場合の例外
 *
 */
public class RevocationListUnusableException extends DtcpIpException {

    public RevocationListUnusableException() {
        super();
    }

    public RevocationListUnusableException(String message) {
        super(message);
    }

}
