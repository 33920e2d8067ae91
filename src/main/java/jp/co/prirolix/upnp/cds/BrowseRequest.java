package jp.co.prirolix.upnp.cds;

import jp.co.prirolix.upnp.ActionRequest;

/**
 * ContentDirectory の Browse アクションのリクエスト情報を扱う。
 */
public class BrowseRequest extends ActionRequest {
    /** ContentDirectory サービスのルートコンテナ ID  */
    public static final String ROOT_CONTAINER_ID = "0";

    /**
     * Defaults describe a first page of the root container: children of "0", up to 30 entries from
     * index 0, no sort.
     */
    private String objectId = "0";
    private BrowseFlag browseFlag = BrowseFlag.BROWSE_DIRECT_CHILDREN;
    /**
     * The default filter "res" asks only for the res property; an empty or wider filter must be
     * set explicitly.
     */
    private String filter = "res";
    private long startingIndex = 0;
    private long requestedCount = 30;
    /**
     * An empty string means no sort criteria; null is rejected by the setter, so this field is
     * never null.
     */
    private String sortCriteria = "";

    /**
     * インタンスを生成する。
     * @param actionName アクション名
     */
    public BrowseRequest(String actionName) {
        super(actionName);
    }

    /**
     * Browse アクションで取得する情報を取得する。
     * @return Browse アクションで取得する情報
     */
    public BrowseFlag getBrowseFlag() {
        return this.browseFlag;
    }

    /**
     * 取得したコンテンツ情報のフィルタを取得する。
     * @return コンテンツ情報のフィルタ
     */
    public String getFilter() {
        return this.filter;
    }

    /**
     * 取得したコンテンツ情報のオブジェクト ID を取得する。
     * @return オブジェクト ID
     */
    public String getObjectId() {
        return this.objectId;
    }

    /**
     * 取得する個数を取得する。
     * @return 取得する個数
     */
    public long getRequestedCount() {
        return this.requestedCount;
    }

    /**
     * ソートの条件を取得する。
     * @return ソートの条件。
     */
    public String getSortCriteria() {
        return this.sortCriteria;
    }

    /**
     * 取得するコンテンツのインデックス（ディレクトリ全体から見たときに何件目か）を取得する。
     * @return 取得するコンテンツのインデックス
     */
    public long getStartingIndex() {
        return this.startingIndex;
    }

    /**
     * Browse アクションで取得する情報を設定する。
     * @param browseFlag Browse アクションで取得する情報
     */
    public void setBrowseFlag(BrowseFlag browseFlag) {
        // Null is refused so that toString() of the flag can always be used when building the
        // request.
        if (browseFlag == null) {
            throw new IllegalArgumentException();
        }
        this.browseFlag = browseFlag;
    }

    /**
     * Browse アクションの取得フィルタを設定する。
     * @param filter 取得フィルタ
     */
    public void setFilter(String filter) {
        if (filter == null) {
            throw new IllegalArgumentException();
        }
        this.filter = filter;
    }

    /**
     * Browse アクションで取得するオブジェクト ID を設定する。
     * @param objectId 取得するオブジェクト ID
     */
    public void setObjectId(String objectId) {
        if (objectId == null) {
            throw new IllegalArgumentException();
        }
        this.objectId = objectId;
    }

    /**
     * Browse アクションで取得するコンテンツ情報の個数を設定する。
     * @param requestedCount 取得するコンテンツ情報の個数
     */
    public void setRequestedCount(long requestedCount) {
        // Bound is 4294967295, the largest 32-bit unsigned value, because the argument is a ui4;
        // negatives are also refused.
        if (requestedCount < 0 || 4294967295L < requestedCount) {
            throw new IllegalArgumentException();
        }
        this.requestedCount = requestedCount;
    }

    /**
     * Browse アクションの取得ソート条件を設定する。
     * @param sortCriteria 取得ソート条件
     */
    public void setSortCriteria(String sortCriteria) {
        if (sortCriteria == null) {
            throw new IllegalArgumentException();
        }
        this.sortCriteria = sortCriteria;
    }

    /**
     * Browse アクションで取得するコンテンツの開始インデックスを設定する。
     * ディレクトリ全体を通してのインデックス指定である。
     * @param startingIndex 取得するコンテンツの開始インデックス
     */
    public void setStartingIndex(long startingIndex) {
        // Same ui4 range as requestedCount: 0 to 4294967295 inclusive.
        if (startingIndex < 0 || 4294967295L < startingIndex) {
            throw new IllegalArgumentException();
        }
        this.startingIndex = startingIndex;
    }
}
