package jp.co.prirolix.upnp.cms;

import jp.co.prirolix.upnp.ActionRequest;

/**
 * CMS の GetProtocolInfo アクションのリクエストを扱う。
 */
public class GetProtocolInfoRequest extends ActionRequest {

    /**
     * GetProtocolInfoRequest オブジェクトを生成する。
     * @param actionName アクション名
     */
    public GetProtocolInfoRequest(String actionName) {
        // This action takes no input arguments, so only the action name is kept.
        super(actionName);
    }
}
