/*
 * Defines a checked exception that callers must declare or catch, with constructors for no detail,
 * a message, or a message plus the underlying cause.
 */
package jp.co.prirolix.dlna;

/**
 * サポートされないメディアフォーマットであることを通知するための例外クラス
 * 
 */
public class UnsupportedMediaFormatException extends Exception {
    /**
     * Pinned so serialized instances keep matching this class.
     */
    private static final long serialVersionUID = 401931218706563493L;
    
    /**
     * 
     * サポートされないメディアフォーマットであることを通知するための例外オブジェクトのデフォルトコンストラクタ
     * 
     */
    public UnsupportedMediaFormatException() {
        super();
    }
    
    /**
     * 
     * サポートされないメディアフォーマットであることを通知するための例外オブジェクトのコンストラクタ
     * 
     * @param message : 例外のメッセージ
     */
    public UnsupportedMediaFormatException(String message) {
        super(message);
    }
    
    /**
     * 
     * サポートされないメディアフォーマットであることを通知するための例外オブジェクトのコンストラクタ
     * 
     * @param message : 例外のメッセージ
     * @param cause : 例外の原因
     */
    public UnsupportedMediaFormatException(String message, Throwable cause) {
        // Keeping the cause lets stack traces show the lower-level failure.
        super(message, cause);
    }
}
