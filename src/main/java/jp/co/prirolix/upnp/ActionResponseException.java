package jp.co.prirolix.upnp;

/**
 * アクションエラーを通知する例外.
 * <p>
 * アクション実行時の状態エラーを表す。
 * 本例外をcatchした場合、detailErrorCodeの値を使用することが可能。
 * </p>
 * 
 */
public class ActionResponseException extends SoapException {
    private static final long serialVersionUID = -4898196039441524070L;

    /**
     * Device or service specific code, set only in the constructor and never changed afterwards.
     */
    private int code;

    /**
     * コンストラクタ.
     * 
     * @param detailErrorCode	エラーコード
     * @param description	エラー説明文
     */
    public ActionResponseException(int detailErrorCode, String description) {
        // The description becomes the exception message, while the numeric code is kept separately
        // for callers that catch this type.
        super(description);
        this.code = detailErrorCode;
    }
    
    /**
     * エラーコードを返す.
     * エラーコードはデバイス／サービス固有のコードが返る。
     * 
     * @return エラーコード
     */
    public int getErrorCode() {
        return code;
    }

}
