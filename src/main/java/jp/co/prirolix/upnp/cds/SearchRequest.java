package jp.co.prirolix.upnp.cds;

import jp.co.prirolix.upnp.ActionRequest;

/**
 * ContentDirectory サービスの Search アクションリクエストの情報を扱う。
 */
public class SearchRequest extends ActionRequest {
    /**
     * Search starts from the root container "0" unless changed, sharing the constant with
     * BrowseRequest.
     */
    private String containerId = BrowseRequest.ROOT_CONTAINER_ID;
    /**
     * "*" is the default search criteria, so a request with no setter calls still carries a
     * criteria value.
     */
    private String searchCriteria = "*";
    /**
     * Like Browse, the default filter asks only for the res property.
     */
    private String filter = "res";
    private long startingIndex = 0;
    private long requestedCount = 30;
    /**
     * An empty string means no sort; setters keep every string field non-null.
     */
    private String sortCriteria = "";

    /**
     * SearchRequest オブジェクトを生成する。
     * @param actionName アクション名
     */
    public SearchRequest(String actionName) {
        super(actionName);
    }

    /**
     * Search アクションの UPnP 引数の ContainerID の値を取得する。
     * @return UPnP 引数の ContainerID の値
     */
    public String getContainerId() {
        return this.containerId;
    }

    /**
     * Search アクションの UPnP 引数の Filter の値を取得する。
     * @return UPnP 引数の Filter の値
     */
    public String getFilter() {
        return this.filter;
    }

    /**
     * Search アクションの UPnP 引数の RequestedCount の値を取得する。
     * @return UPnP 引数の RequestedCount の値
     */
    public long getRequestedCount() {
        return this.requestedCount;
    }

    /**
     * Search アクションの UPnP 引数の SearchCriteria の値を取得する。
     * @return UPnP 引数の SearchCriteria の値
     */
    public String getSearchCriteria() {
        return this.searchCriteria;
    }

    /**
     * Search アクションの UPnP 引数の SortCriteria の値を取得する。
     * @return UPnP 引数の SortCriteria の値
     */
    public String getSortCriteria() {
        return this.sortCriteria;
    }

    /**
     * Search アクションの UPnP 引数の StartingIndex の値を取得する。
     * @return UPnP 引数の StartingIndex の値
     */
    public long getStartingIndex() {
        return this.startingIndex;
    }

    /**
     * Search アクションの UPnP 引数の ContainerID の値を設定する。
     * @param containerID 設定する値
     */
    public void setContainerId(String containerID) {
        // Null is refused for every string argument so each always has a value to send.
        if (containerID == null) {
            throw new IllegalArgumentException("argument is null");
        }
        this.containerId = containerID;
    }

    /**
     * Search アクションの UPnP 引数の Filter の値を設定する。
     * @param filter 設定する値
     */
    public void setFilter(String filter) {
        if (filter == null) {
            throw new IllegalArgumentException("argument is null");
        }
        this.filter = filter;
    }

    /**
     * Search アクションの UPnP 引数の RequestedCount の値を設定する。
     * @param requestedCount 設定する値
     */
    public void setRequestedCount(long requestedCount) {
        // Bound is 4294967295, the largest 32-bit unsigned value, matching a ui4 argument;
        // negatives are also refused.
        if (requestedCount < 0 || 4294967295L < requestedCount) {
            throw new IllegalArgumentException("argument out of bounds");
        }
        this.requestedCount = requestedCount;
    }

    /**
     * Search アクションの UPnP 引数の SearchCriteria の値を設定する。
     * @param searchCriteria 設定する値
     */
    public void setSearchCriteria(String searchCriteria) {
        if (searchCriteria == null) {
            throw new IllegalArgumentException("argument is null");
        }
        this.searchCriteria = searchCriteria;
    }

    /**
     * Search アクションの UPnP 引数の SortCriteria の値を設定する。
     * @param sortCriteria 設定する値
     */
    public void setSortCriteria(String sortCriteria) {
        if (sortCriteria == null) {
            throw new IllegalArgumentException("argument is null");
        }
        this.sortCriteria = sortCriteria;
    }

    /**
     * Search アクションの UPnP 引数の StartingIndex の値を設定する。
     * @param startingIndex 設定する値
     */
    public void setStartingIndex(long startingIndex) {
        // Same ui4 range as requestedCount: 0 to 4294967295 inclusive.
        if (startingIndex < 0 || 4294967295L < startingIndex) {
            throw new IllegalArgumentException("argument out of bounds");
        }
        this.startingIndex = startingIndex;
    }
}
