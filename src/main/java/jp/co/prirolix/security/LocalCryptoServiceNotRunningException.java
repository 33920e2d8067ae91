/*
 * ServiceNotRunningException subtype; catching the parent covers this one and
 * CcmServiceNotRunningException too.
 */
package jp.co.prirolix.security;

public class LocalCryptoServiceNotRunningException extends ServiceNotRunningException {

    public LocalCryptoServiceNotRunningException() {
        super();
    }

    public LocalCryptoServiceNotRunningException(String detailMessage) {
        super(detailMessage);
    }

}
