package jp.co.prirolix.upnp.cds;

import jp.co.prirolix.upnp.ActionRequest;

/**
 * ContentDirectory サービスの GetSearchCapabilities アクションリクエストの情報を扱う。
 */
public class GetSearchCapabilitiesRequest extends ActionRequest {

    /**
     * GetSearchCapabilitiesRequest オブジェクトを生成する。
     * @param actionName アクション名
     */
    public GetSearchCapabilitiesRequest(String actionName) {
        // This action takes no input arguments, so only the action name is kept.
        super(actionName);
    }
}
