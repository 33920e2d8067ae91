package jp.co.prirolix.upnp;

/**
 * アクション要求のためのベースクラス.
 * <p>
 * ベースクラスはアクションを要求する機器のUDNを保持する。
 * </p>
 * <p>
 * アクション要求クラスは、本クラスを継承し、アクションごとのパラメータに相応するフィールドを追加するものとする。
 * </p>
 */
public abstract class ActionRequest {
    private String mUdn;

    /**
     * コンストラクタ.
     * <p>
     * パラメータとなるUDNを保持する。
     * </p>
     * 
     * @param udn アクションを要求するデバイスのUDN
     * 
     * @throws IllegalArgumentException udn が null の場合にスローされる。
     */
    protected ActionRequest(String udn) {
        // Null is rejected here and in setUdn, so getUdn never returns null.
        if (udn == null) {
            throw new IllegalArgumentException("udn is null");
        }
        mUdn = udn;
    }

    /**
     * UDNを返す.
     * 
     * @return UDN
     */
    public String getUdn() {
        return mUdn;
    }

    /**
     * UDNを変更する。
     * 
     * @param udn UDN
     * 
     * @throws IllegalArgumentException udn が null の場合にスローされる。
     */
    public void setUdn(String udn) {
        // Same null check as the constructor, so a request can never lose its UDN after
        // construction.
        if (udn == null) {
            throw new IllegalArgumentException("udn is null");
        }
        mUdn = udn;
    }
}
