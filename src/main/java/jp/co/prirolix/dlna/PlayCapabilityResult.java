package jp.co.prirolix.dlna;

/**
 * コンテンツの再生能力データ.<br>
 * 再生能力とインデックスのペアを保持する<br>
 *
 */
public class PlayCapabilityResult {
    /**
     * A pair of a capability and its index. The index is stored as given with no range check, and
     * the capability may be null.
     */
    private PlayCapability mPlayCapability;        // 再生能力
    private int mIndex;                // 再生能力があるインデックス

    /**
     * コンストラクタ.<br>
     *
     * @param playCap 再生能力
     * @param index   再生能力のインデックス値
     */
    public PlayCapabilityResult(PlayCapability playCap, int index) {
        mPlayCapability = playCap;
        mIndex = index;
    }

    /**
     * インデックス値取得.<br>
     *
     * @return インデックス値
     */
    public int getIndex() {
        return (mIndex);
    }

    /**
     * 再生能力取得.<br>
     *
     * @return 再生能力
     */
    public PlayCapability getPlayCapability() {
        return (mPlayCapability);
    }
}
