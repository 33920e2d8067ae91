package jp.co.prirolix.upnp;

/**
 * アクションの応答を表すクラス.
 * <p>
 * ベースクラスでは、応答するデバイスのUDNを保持する。
 * </p>
 * <p>
 * サブクラスにはアクションの応答値に対応するフィールドを持たせる。
 * </p>
 * 
 */
public abstract class ActionResponse {
    private String udn;

    /**
     * UDNを指定可能なコンストラクタ
     * <p>
     * 本コンストラクタはサブクラスで利用することを想定している。
     * </p>
     * 
     * @param udn 応答する機器のUDN
     * 
     * @throws IllegalArgumentException udnがnullの場合に発生
     */
    protected ActionResponse(String udn) {
        // Null is rejected here and in setUdn, so getUdn of a response never returns null.
        if (udn == null) {
            throw new IllegalArgumentException("udn is null");
        }
        this.udn = udn;
    }

    /**
     * UDNを返す
     * 
     * @return UDN
     */
    public String getUdn() {
        return udn;
    }

    /**
     * UDNを設定する
     * 
     * @param udn 応答する機器のUDN
     * 
     * @throws IllegalArgumentException udnがnullの場合に発生
     */
    public void setUdn(String udn) {
        // Keeps the same non-null rule as the constructor when a caller reassigns the UDN.
        if (udn == null) {
            throw new IllegalArgumentException("udn is null");
        }
        this.udn = udn;
    }

}
