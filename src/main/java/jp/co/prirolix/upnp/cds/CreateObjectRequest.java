package jp.co.prirolix.upnp.cds;

import jp.co.prirolix.dlna.ContentObject;
import jp.co.prirolix.upnp.ActionRequest;

/**
 * ContentDirectory サービスの CreateObject アクションのリクエスト情報を扱う。
 */
public class CreateObjectRequest extends ActionRequest {
    private String containerId = null;
    private ContentObject elements = null;

    /**
     * CreateObjectRequest オブジェクトを生成する。
     * @param actionName アクション名
     * @param elements エレメントの情報
     */
    public CreateObjectRequest(String actionName, ContentObject elements) {
        // Goes through the setter so the null checks and the ContainerID derivation also apply at
        // construction.
        super(actionName);
        setElements(elements);
    }

    /**
     * CreateObject アクションの UPnP 引数の ContainerID の値を返す。
     * @return ContainerID の値
     */
    public String getContainerId() {
        return this.containerId;
    }

    /**
     * Elements の情報を取得する。
     * @return Elements の情報
     */
    public ContentObject getElements() {
        return this.elements;
    }

    /**
     * Elements の情報を設定し、その親 ID を ContainerID の値とする。
     * @param elements Elements の情報
     */
    public void setElements(ContentObject elements) {
        if (elements == null) {
            throw new IllegalArgumentException("elements is null");
        }
        // ContainerID is never set on its own; it always follows the parent ID of the elements, so
        // both stay consistent.
        String cid = elements.getParentId();
        if (cid == null) {
            throw new IllegalArgumentException("@parentId is null");
        }
        // Both fields are assigned only after both checks pass, so a rejected call leaves the
        // previous state unchanged.
        this.containerId = cid;
        this.elements = elements;
    }
}
