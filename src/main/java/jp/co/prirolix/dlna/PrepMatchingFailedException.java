/*
 * Checked exception signalling a failed prep matching. The three constructors allow no detail, a
 * message, or a message together with an underlying cause that getCause then returns.
 */
package jp.co.prirolix.dlna;

/**
 * Prep-Matching例外.<br>
 *
 */
public class PrepMatchingFailedException extends Exception {
    private static final long serialVersionUID = 2650918066182528071L;

    /**
     * コンストラクタ.<br>
     */
    public PrepMatchingFailedException() {
        super();
    }

    /**
     * コンストラクタ.<br>
     *
     * @param msg
     */
    public PrepMatchingFailedException(String msg) {
        super(msg);
    }

    /**
     * コンストラクタ.<br>
     *
     * @param msg
     * @param cause
     */
    public PrepMatchingFailedException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
