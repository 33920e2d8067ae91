package jp.co.prirolix.util;

/**
 * 画像変換
 * 
 */
public class PvpImageConverterImpl extends ImageConverter {

	static {
		// Initializing this class first initializes ImageConverter, so that native_init runs
		// before this one. These private natives hide the parent's.
		CommonNativeLoader.load();
		native_init();
	}

	/**
	 * JNI処理呼び出し
	 * 
	 * @param path
	 * @param destPath
	 * @param resData
	 * @param decodeParam
	 */
	private static final native void native_convert(String path, String destPath, ImageBuffer resData, MediaDecodeParameter decodeParam);
	private static final native void native_init();
}
