/*
 * Checked base of both limit exceptions, adding nothing beyond the message constructors.
 */
package jp.co.prirolix.security;

public class ServiceLimitException extends Exception {

    public ServiceLimitException() {
        super();
    }

    public ServiceLimitException(String detailMessage) {
        super(detailMessage);
    }

}
