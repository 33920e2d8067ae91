package jp.co.prirolix.upnp.cds;

import jp.co.prirolix.upnp.ActionRequest;

/**
 * ContentDirectory サービスの X_GetDlnaUploadProfiles アクションのリクエストの情報を管理する。
 */
public class XGetDlnaUploadProfilesRequest extends ActionRequest {
    /**
     * Starts empty rather than null so the argument always has a string value.
     */
    private String uploadProfiles = "";

    /**
     * XGetDlnaUploadProfilesRequest オブジェクトを生成する。
     * @param actionName アクション名をセットする。
     */
    public XGetDlnaUploadProfilesRequest(String actionName) {
        super(actionName);
    }

    /**
     * UploadProfiles の値を取得する。
     * @return UploadProfiles の値
     */
    public String getUploadProfiles() {
        return this.uploadProfiles;
    }

    /**
     * UploadProfiles の値を設定する。
     * @param uploadProfiles 認識する順にカンマ区切りで文字列を指定する
     */
    public void setUploadProfiles(String uploadProfiles) {
        // Null is turned into the empty string instead of being rejected, unlike the other request
        // setters.
        this.uploadProfiles = (uploadProfiles == null) ? "" : uploadProfiles;
    }
}
