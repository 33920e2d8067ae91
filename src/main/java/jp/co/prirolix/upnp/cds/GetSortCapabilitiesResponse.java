package jp.co.prirolix.upnp.cds;

import jp.co.prirolix.upnp.ActionResponse;

/**
 * ContentDirectory サービスの GetSortCapabilities アクションレスポンスの情報を扱う。
 */
public class GetSortCapabilitiesResponse extends ActionResponse {
    /**
     * Kept as the raw comma-separated string; it is not split into a list.
     */
    private String sortCaps = null;

    /**
     * GetSortCapabilitiesResponse オブジェクトを生成する。
     * @param actionName アクション名
     * @param sortCaps サポートするプロパティをカンマ区切りで設定する
     */
    public GetSortCapabilitiesResponse(String actionName, String sortCaps) {
        super(actionName);
        // Stored without a null check.
        this.sortCaps = sortCaps;
    }

    /**
     * ContentDirectory サービスの GetSortCapabilities アクションでサポートするプロパティを取得する。
     * @return サポートするプロパティ
     */
    public String getSortCaps() {
        return this.sortCaps;
    }
}
