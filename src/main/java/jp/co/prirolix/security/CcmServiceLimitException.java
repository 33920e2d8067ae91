/*
 * Checked ServiceLimitException subtype, caught on its own or through its parent.
 */
package jp.co.prirolix.security;

public class CcmServiceLimitException extends ServiceLimitException {

    public CcmServiceLimitException() {
        super();
    }

    public CcmServiceLimitException(String detailMessage) {
        super(detailMessage);
    }

}
