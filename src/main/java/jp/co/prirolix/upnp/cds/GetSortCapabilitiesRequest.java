package jp.co.prirolix.upnp.cds;

import jp.co.prirolix.upnp.ActionRequest;

/**
 * ContentDirectory サービスの GetSortCapabilities アクションリクエストの情報を扱う。
 */
public class GetSortCapabilitiesRequest extends ActionRequest {

    /**
     * GetSortCapabilitiesRequest オブジェクトを生成する。
     * @param actionName アクション名
     */
    public GetSortCapabilitiesRequest(String actionName) {
        // This action takes no input arguments, so only the action name is kept.
        super(actionName);
    }
}
