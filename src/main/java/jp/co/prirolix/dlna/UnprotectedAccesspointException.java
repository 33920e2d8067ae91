/*
 * Defines an unchecked exception, so callers need not declare or catch it, carrying an optional
 * message.
 */
package jp.co.prirolix.dlna;

/**
 * より安全なセキュリティの設定を推奨する例外を通知するためのクラス
 *
 */
public class UnprotectedAccesspointException extends RuntimeException {
    /**
     * Fixed so serialized forms stay compatible across builds.
     */
    private static final long serialVersionUID = 6517427861594412961L;
    /**
     * 
     * より安全なセキュリティの設定を推奨する例外オブジェクトのデフォルトコンストラクタ
     *
     */
    public UnprotectedAccesspointException() {
        
    }
    
    /**
     * 
     * より安全なセキュリティの設定を推奨する例外オブジェクトのコンストラクタ
     * 
     * @param message : 例外のメッセージ
     */
    public UnprotectedAccesspointException(String message) {
        super(message);
    }
}
