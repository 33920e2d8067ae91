/*
 * Four-level logging contract that AslDebugModeLogger implements and that DebugLoggerFactory
 * returns.
 */
package jp.co.prirolix.util;

/**
 * デバッグログ出力
 * 
 */
public interface DebugLogger {
	void log(String tag, String msg);
	void info(String tag, String msg);
	void warning(String tag, String msg);
	void error(String tag, String msg);
}
