package jp.co.prirolix.upnp.cds;

import jp.co.prirolix.upnp.ActionRequest;

/**
 * ContentDirectory サービスの X_P9ePlaylistGetContainerIDs アクションのリクエストの情報を保持する。
 */
public class XP9eGetContainerIdsRequest extends ActionRequest {
    /**
     * Format value used when setFormat is never called.
     */
    public static final String XP9EGETCONTAINERIDS_DEFAULT_FORMAT = "VGA-TS";

    private String format = XP9EGETCONTAINERIDS_DEFAULT_FORMAT;

    /**
     * XP9eGetContainerIdsRequest オブジェクトを生成する。
     * @param actionName アクション名
     */
    public XP9eGetContainerIdsRequest(String actionName) {
        super(actionName);
    }

    /**
     * X_P9ePlaylistGetContainerIDs アクションの UPnP 引数の Format の値を取得する。
     * @return UPnP 引数の Format の値
     */
    public String getFormat() {
        return this.format;
    }

    /**
     * X_P9ePlaylistGetContainerIDs アクションの UPnP 引数の Format に値を設定する。
     * @param format 設定する値
     */
    public void setFormat(String format) {
        // Null is refused so the Format argument always has a value.
        if (format == null) {
            throw new IllegalArgumentException();
        }
        this.format = format;
    }
}
