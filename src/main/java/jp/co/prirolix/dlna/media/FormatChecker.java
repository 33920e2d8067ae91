package jp.co.prirolix.dlna.media;

import jp.co.prirolix.dlna.ContentItem;
import jp.co.prirolix.util.CommonNativeLoader;
import jp.co.prirolix.util.NativeLibrary;

/**
 * ファイルフォーマットチェック機能.
 * 
 */
public class FormatChecker {

    /**
     * Tag string used for logging.
     */
    private static String TAG = "ItemChecker";

	/**
	 * Handle to the native checker object, managed on the native side.
	 */
	private volatile long m_native_formatChecker;

	static {
		CommonNativeLoader.load();
		NativeLibrary.load();
		native_setup();
	}

	/**
	 * ファイル拡張子からフォーマット判別.
	 * 
	 * @param path ファイルパス
	 * @return MIMEタイプ
	 */
	private final native String native_checkExtension(String path);

	/**
	 * ファイルからContentItemを生成.
	 * 
	 * @param path ファイルパス
	 * @return ContentItem
	 */
	private final native ContentItem native_create(String path);

	/**
	 * ContentItem情報を補完.
	 * 
	 * @param in ContentItem
	 * @param lossyInfo LossyOK/NG
	 * @param openOption オープンオプション
	 */
	private final native ContentItem native_fillup(final ContentItem in, int lossyInfo, int openOption);

	/**
	 * 初期化処理.
	 * 
	 * @param configFilePath コンフィグファイルパス
	 * @param pluginDir プラグインが格納されているディレクトリパス
	 */
	private final native void native_init(String configFilePath, String pluginDir);

	/**
	 * 処理中断命令.
	 */
	private final native void native_interrupt();

	/**
	 * 一時停止命令.
	 */
	private final native void native_pause();

	/**
	 * 解放処理.
	 */
	private final native void native_release();

	/**
	 * 中断状態をリセットする.
	 * 
	 */
	private final native void native_resetInterruptedState();

	/**
	 * 一時停止から復帰.
	 */
	private final native void native_resume();

	/**
	 * SetupHandler.
	 */
	private static final native void native_setup();
}
