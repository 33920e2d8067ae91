package jp.co.prirolix.util;

/**
 * デバッグログ出力
 * 
 */
public interface DebugLogger {
	/**
	 * Only info and warning levels are exposed.
	 */
	void info(String tag, String msg);
	void warning(String tag, String msg);
}
