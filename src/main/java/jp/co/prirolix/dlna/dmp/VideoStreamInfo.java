package jp.co.prirolix.dlna.dmp;

/**
 * 動画ストリームの情報を保持するクラスです。
 */
class VideoStreamInfo {

    /** 動画ストリームの有効部分の横解像度 */
    private final int mDisplayWidth;

    /** 動画ストリームの有効部分の縦解像度 */
    private final int mDisplayHeight;

    /**
     * インスタンスを初期化します。
     *
     * @param displayWidth  動画ストリームの有効部分の横解像度
     * @param displayHeight 動画ストリームの有効部分の縦解像度
     */
    public VideoStreamInfo(int displayWidth, int displayHeight) {
        // The values are stored as given; no range check is made.
        mDisplayWidth = displayWidth;
        mDisplayHeight = displayHeight;
    }

    /**
     * 動画ストリームの有効部分の縦解像度を返します。
     *
     * @return 動画ストリームの有効部分の縦解像度
     */
    public int getVideoHeight() {
        return mDisplayHeight;
    }

    /**
     * 動画ストリームの有効部分の横解像度を返します。
     *
     * @return 動画ストリームの有効部分の横解像度
     */
    public int getVideoWidth() {
        return mDisplayWidth;
    }

}
