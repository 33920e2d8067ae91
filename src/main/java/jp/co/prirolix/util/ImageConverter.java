package jp.co.prirolix.util;

/**
 * 画像変換
 * 
 */
public class ImageConverter {

	static {
		// native_init is native too, so the common library has to be loaded before it runs.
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
