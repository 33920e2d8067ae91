package jp.co.prirolix.upnp.cds;

import jp.co.prirolix.dlna.ContentObject;
import jp.co.prirolix.upnp.ActionResponse;

/**
 * ContentDirectory サービスの CreateObject アクションのレスポンスを扱う。
 * 作成したオブジェクトの ID と、作成されたオブジェクトに結果を管理する。
 */
public class CreateObjectResponse extends ActionResponse {
    private String objectId = null;
    private ContentObject result = null;

    /**
     * CreateObjectResponse オブジェクトを生成する。
     * @param actionName アクション名
     * @param objectId 作成したオブジェクトの ID
     * @param result 作成されたオブジェクトの情報
     */
    public CreateObjectResponse(String actionName, String objectId, ContentObject result) {
        // Both values are stored as given without null checks; a failed or empty result may carry
        // null.
        super(actionName);
        this.objectId = objectId;
        this.result = result;
    }

    /**
     * 作成したオブジェクトの ID を取得する。
     * @return 作成したオブジェクトの ID
     */
    public String getObjectId() {
        return this.objectId;
    }

    /**
     * 作成されたオブジェクトの情報を取得する。
     * @return 作成されたオブジェクトの情報
     */
    public ContentObject getResult() {
        return this.result;
    }
}
