/*
 * Checked exception declared by DIDLLite.addElementNS and passed on by CreateClass(String); it
 * carries an optional message and cause.
 */
package jp.co.prirolix.dlna;

public class DataFormatException extends Exception {
    private static final long serialVersionUID = 420161125299506310L;

    public DataFormatException() { super(); }

    public DataFormatException(String detailMessage) {
        super(detailMessage);
    }

    public DataFormatException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}
