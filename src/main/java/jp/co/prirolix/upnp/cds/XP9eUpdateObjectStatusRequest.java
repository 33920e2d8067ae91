package jp.co.prirolix.upnp.cds;

import jp.co.prirolix.upnp.ActionRequest;

/**
 * ContentDirectory サービスの X_P9eUpdateObjectStatus アクションのリクエストの情報を保持する。
 */
public class XP9eUpdateObjectStatusRequest extends ActionRequest {
    private String objectId = null;
    private String currentTagValue = null;
    private String newTagValue = null;

    /**
     * XP9eUpdateObjectStatusRequest オブジェクトを生成する。
     * @param actionName アクション名
     * @param objectId コンテンツオブジェクトの ID
     * @param currentTagValue 現在のタグ情報
     * @param newTagValue 新しいタグ情報
     */
    public XP9eUpdateObjectStatusRequest(String actionName, String objectId, String currentTagValue, String newTagValue) {
        super(actionName);
        // All three arguments are checked before any field is assigned, so a rejected call builds
        // no object with nulls.
        if ((objectId == null) || (currentTagValue == null) || (newTagValue == null)) {
            throw new IllegalArgumentException("argument is null");
        }
        this.objectId = objectId;
        this.currentTagValue = currentTagValue;
        this.newTagValue = newTagValue;
    }

    /**
     * X_P9eUpdateObjectStatus アクションの UPnP 引数の CurrentTagValue の値を取得する。
     * @return CurrentTagValue の値
     */
    public String getCurrentTagValue() {
        return this.currentTagValue;
    }

    /**
     * X_P9eUpdateObjectStatus アクションの UPnP 引数の NewTagValue の値を取得する。
     * @return NewTagValue の値
     */
    public String getNewTagValue() {
        return this.newTagValue;
    }

    /**
     * X_P9eUpdateObjectStatus アクションの UPnP 引数の ObjectID の値を取得する。
     * @return ObjectID の値
     */
    public String getObjectId() {
        return this.objectId;
    }

    /**
     * X_P9eUpdateObjectStatus アクションの UPnP 引数の CurrentTagValue に値を設定する。
     * @param currentTagValue 設定する値
     */
    public void setCurrentTagValue(String currentTagValue) {
        // Each setter keeps the same non-null rule as the constructor, so the getters never return
        // null.
        if (currentTagValue == null) {
            throw new IllegalArgumentException();
        }
        this.currentTagValue = currentTagValue;
    }

    /**
     * X_P9eUpdateObjectStatus アクションの UPnP 引数の NewTagValue に値を設定する。
     * @param newTagValue 設定する値
     */
    public void setNewTagValue(String newTagValue) {
        // Null is refused, keeping newTagValue non-null after construction.
        if (newTagValue == null) {
            throw new IllegalArgumentException();
        }
        this.newTagValue = newTagValue;
    }

    /**
     * X_P9eUpdateObjectStatus アクションの UPnP 引数の ObjectID に値を設定する。
     * @param objectId 設定する値
     */
    public void setObjectId(String objectId) {
        // Null is refused, keeping objectId non-null after construction.
        if (objectId == null) {
            throw new IllegalArgumentException();
        }
        this.objectId = objectId;
    }
}
