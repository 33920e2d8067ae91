package jp.co.prirolix.upnp.cds;

import java.util.ArrayList;
import java.util.List;

import jp.co.prirolix.upnp.ActionResponse;

/**
 * ContentDirectory サービスの X_P9ePlaylistGetContainerIDs アクションのレスポンスの情報を保持する。
 */
public class XP9eGetContainerIdsResponse extends ActionResponse {
    private String rawContainerIds = null;

    private List<String> containerIDs = null;

    /**
     * 指定されたデータを、レスポンスデータとして保持する。
     * @param actionName アクション名
     * @param rawContainerIds コンテナID のリスト
     */
    public XP9eGetContainerIdsResponse(String actionName, String rawContainerIds) {
        super(actionName);
        // The raw string must be set before parsing, since parseContainerIds reads it.
        this.rawContainerIds = rawContainerIds;
        parseContainerIds();
    }

    /**
     * コンテナ ID のリストを抽出する。
     */
    private void parseContainerIds() {
        this.containerIDs = new ArrayList<String>();
        // A null rawContainerIds throws NullPointerException here. Trailing empty entries are
        // dropped, so "1,2," gives [1, 2], while "" gives a single empty ID.
        String[] conts = rawContainerIds.split(",");
        for (int i = 0; i < conts.length; i++) {
            this.containerIDs.add(conts[i]);
        }
    }

    /**
     * X_P9ePlaylistGetContainerIDs アクションでコンテナ ID のリストを取得する。
     * @return コンテナ ID のリスト
     */
    public List<String> getContainerIDs() {
        return this.containerIDs;
    }
}
