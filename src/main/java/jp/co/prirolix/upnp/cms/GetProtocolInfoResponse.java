package jp.co.prirolix.upnp.cms;

import jp.co.prirolix.upnp.ActionResponse;

/**
 * CMS の GetProtocolInfo アクションのレスポンスを扱う。
 */
public class GetProtocolInfoResponse extends ActionResponse {
    private String source = null;
    private String sink = null;

    /**
     * GetProtocolInfoResponse オブジェクトを生成する。
     * @param actionName アクション名
     * @param source Source 引数の値
     * @param sink Sink 引数の値
     */
    public GetProtocolInfoResponse(String actionName, String source, String sink) {
        // Source and Sink are stored as given, without null checks or splitting into protocol
        // entries.
        super(actionName);
        this.source = source;
        this.sink = sink;
    }

    /**
     * Sink 引数の値を取得する。
     * @return Sink 引数の値
     */
    public String getSink() {
        return this.sink;
    }

    /**
     * Source 引数の値を取得する。
     * @return Source 引数の値
     */
    public String getSource() {
        return this.source;
    }
}
