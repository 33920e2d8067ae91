package jp.co.prirolix.dlna.net;

import jp.co.prirolix.util.CommonNativeLoader;

/**
 * コンテンツの動作確認を行うクラスです。<br/>
 * <br/>
 * 
 * 
 */
public class ConfirmContent
{
    static {
        // 依存するネイティブライブラリを先に読み込む
        CommonNativeLoader.load();
        
        // native_init runs only after CommonNativeLoader.load(), so the native method it binds to
        // must already be loaded; swapping the two lines would fail at class initialisation.
        native_init();
    }
    
    /**
     * コンテンツの動作確認を行ないます。<br/>
     * 
     * @param param 動作確認に必要なパラメタを格納したクラスです。
     * @return 動作確認の結果を格納したクラスです。
     */
    private static native ConfirmatoryResult native_confirm(ConfirmatoryParameter param);
    
    private static final native void native_init();
}
