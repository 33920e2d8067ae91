/*
 * A SoapException subtype that carries a description and optionally a cause, and adds no fields of
 * its own.
 */
package jp.co.prirolix.upnp;

public class ActionDataFormatException extends SoapException {
    private static final long serialVersionUID = -1751740930662853904L;

    public ActionDataFormatException(String description) {
        super(description);
    }

    public ActionDataFormatException(String description, Throwable cause) {
        super(description, cause);
    }

}
