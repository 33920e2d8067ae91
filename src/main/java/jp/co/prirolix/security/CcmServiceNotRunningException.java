/*
 * Checked ServiceNotRunningException subtype, so a catch of the parent also catches it.
 */
package jp.co.prirolix.security;

public class CcmServiceNotRunningException extends ServiceNotRunningException {

    public CcmServiceNotRunningException() {
        super();
    }

    public CcmServiceNotRunningException(String detailMessage) {
        super(detailMessage);
    }

}
