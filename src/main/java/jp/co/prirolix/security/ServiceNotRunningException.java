/*
 * Checked base of both not-running exceptions, defining only the message constructors.
 */
package jp.co.prirolix.security;

public class ServiceNotRunningException extends Exception {

    public ServiceNotRunningException() {
        super();
    }

    public ServiceNotRunningException(String detailMessage) {
        super(detailMessage);
    }

}
