package jp.co.prirolix.upnp.cds;

import java.util.List;

import jp.co.prirolix.dlna.ContentObject;
import jp.co.prirolix.upnp.ActionResponse;

/**
 * ContentDirectory サービスの Browse アクションのレスポンスを表し、コンテンツオブジェクトを管理する。
 */
public class BrowseResponse extends ActionResponse {
    /**
     * Stored as given; the constructor neither copies nor checks the list, so it may be null.
     */
    private List<ContentObject> result = null;
    private long numberReturned = 0;
    private long totalMatches = 0;
    /**
     * UpdateID is held in a long so an unsigned 32-bit value fits without going negative.
     */
    private long updateID = 0;

    /**
     * BrowseResponse オブジェクトを生成する。
     * @param actionName アクション名
     * @param result UPnP 引数の Result で受け取ったコンテンツ情報
     * @param numberReturned UPnP 引数の NumberReturned で受け取ったコンテンツ情報の個数
     * @param totalMatches UPnP 引数の TotalMatches で受け取った総数
     * @param updateID UPnP 引数の UpdateID で受け取ったディレクトリの更新ID
     */
    public BrowseResponse(String actionName, List<ContentObject> result, long numberReturned, long totalMatches, long updateID) {
        super(actionName);
        this.result = result;
        // Values are kept as received; nothing checks that numberReturned matches the list size or
        // is at most totalMatches.
        this.numberReturned = numberReturned;
        this.totalMatches = totalMatches;
        this.updateID = updateID;
    }

    /**
     * UPnP 引数の NumberReturned の値を取得する。
     * @return UPnP 引数の NumberReturned の値
     */
    public long getNumberReturned() {
        return this.numberReturned;
    }

    /**
     * UPnP 引数の Result の値を取得する。
     * @return UPnP 引数の Result の値
     */
    public List<ContentObject> getResult() {
        return this.result;
    }

    /**
     * UPnP 引数の、 TotalMatches の値を取得する。
     * @return UPnP 引数の TotalMatches の値
     */
    public long getTotalMatches() {
        return this.totalMatches;
    }

    /**
     * UPnP 引数の UpdateID の値を取得する。
     * @return UPnP 引数の UpdateID の値
     */
    public long getUpdateID() {
        return this.updateID;
    }
}
