package jp.co.prirolix.upnp.cds;

import jp.co.prirolix.upnp.ActionResponse;

/**
 * ContentDirectory サービスの GetSearchCapabilities アクションレスポンスの情報を扱う。
 */
public class GetSearchCapabilitiesResponse extends ActionResponse {
    /**
     * Kept as the raw comma-separated string; it is not split into a list.
     */
    private String searchCaps = null;

    /**
     * GetSearchCapabilitiesResponse オブジェクトを生成する。
     * @param actionName アクション名
     * @param searchCaps サポートするプロパティをカンマ区切りで設定する
     */
    public GetSearchCapabilitiesResponse(String actionName, String searchCaps) {
        super(actionName);
        // Stored without a null check.
        this.searchCaps = searchCaps;
    }

    /**
     * ContentDirectory サービスの GetSearchCapabilities アクションでサポートするプロパティを取得する。
     * @return サポートするプロパティ
     */
    public String getSearchCaps() {
        return this.searchCaps;
    }
}
