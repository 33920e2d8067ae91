/*
 * Keeps the raw comma-separated profile string from an X_GetDlnaUploadProfiles response and splits
 * it once, when the object is built, into the list that the getter returns.
 */
package jp.co.prirolix.upnp.cds;

import java.util.ArrayList;
import java.util.List;

import jp.co.prirolix.upnp.ActionResponse;

/**
 * ContentDirectory サービスの X_GetDlnaUploadProfiles アクションのレスポンスの情報を保持する。
 */
public class XGetDlnaUploadProfilesResponse extends ActionResponse {
    private String rawProfiles = null;
    private List<String> supportedUploadProfiles = null;

    /**
     * 指定されたデータを、レスポンスデータとして保持する。
     * @param actionName アクション名
     * @param rawProfiles サポートするアップロードプロファイル
     */
    public XGetDlnaUploadProfilesResponse(String actionName, String rawProfiles) {
        super(actionName);
        this.rawProfiles = rawProfiles;
        // Must come after rawProfiles is assigned, because the parse reads that field.
        parseUploadProfiles();
    }

    /**
     * サポートするアップロードプロファイルのリストを抽出する。
     */
    private void parseUploadProfiles() {
        this.supportedUploadProfiles = new ArrayList<String>();
        // A null rawProfiles throws NullPointerException here. Entries are not trimmed, so "a, b"
        // keeps " b". Trailing empty parts are dropped, so "a,b," gives [a, b], while "" gives a
        // single empty entry.
        String[] profiles = rawProfiles.split(",");
        for (int i = 0; i < profiles.length; i++) {
            this.supportedUploadProfiles.add(profiles[i]);
        }
    }

    /**
     * サポートするアップロードプロファイルを取得する。
     * @return サポートするアップロードプロファイル
     */
    public List<String> getSupportedUploadProfiles() {
        return this.supportedUploadProfiles;
    }
}
