/*
 * ServiceLimitException subtype; catching ServiceLimitException covers this one and
 * CcmServiceLimitException.
 */
package jp.co.prirolix.security;

public class LocalCryptoServiceLimitException extends ServiceLimitException {

    public LocalCryptoServiceLimitException() {
        super();
    }

    public LocalCryptoServiceLimitException(String detailMessage) {
        super(detailMessage);
    }

}
