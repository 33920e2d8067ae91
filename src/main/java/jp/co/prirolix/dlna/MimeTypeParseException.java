/*
 * Checked exception thrown by the MIME type and parameter parsers and setters when text is
 * malformed, with an optional message.
 */
package jp.co.prirolix.dlna;

/**
 * MIME-Type解析エラー.<br>
 *
 */
public class MimeTypeParseException extends Exception {
    private static final long serialVersionUID = -8812946531133301763L;

    /**
     * コンストラクタ.<br>
     */
    public MimeTypeParseException() {
        super();
    }

    /**
     * コンストラクタ.<br>
     *
     * @param msg
     */
    public MimeTypeParseException(String msg) {
        super(msg);
    }
}
