package jp.co.prirolix.dlna;

/**
 * <p>
 * Alpha MediaLink SRSオブジェクトの設定パラメータ用定数
 * </p>
 * 
 */
public class SrsConstants {
    
    /**
     * レコードモード(ノーマル画質)
     */
    public static final String REC_QUALITY_MS = "MS";
    
    /**
     * レコードモード(ハイビジョン画質)
     */
    public static final String REC_QUALITY_MHD = "MHD";
    
    /**
     * レコードモード(VGA画質)
     */
    public static final String REC_QUALITY_MVGA = "MVGA";
}
