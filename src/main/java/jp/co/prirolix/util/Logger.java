/*
 * Static wrapper over android.util.Log in which each level writes only when its private flag is
 * true. Otherwise nothing is logged and 0 is returned in place of Log's result. d and log are
 * aliases that delegate to debug.
 */
package jp.co.prirolix.util;

import android.util.Log;

/**
 * ロガー
 */
public final class Logger {
	/**
	 * All flags start false and no method in this class changes them, so as written every call
	 * here returns 0.
	 */
	private static boolean verboseEnabled = false;
	private static boolean debugEnabled = false;
	private static boolean infoEnabled = false;
	private static boolean warnEnabled = false;
	private static boolean errorEnabled = false;

	public static int verbose(String tag, String msg) {
		return verboseEnabled ? Log.v(tag, msg) : 0;
	}

	public static int verbose(String tag, String msg, Throwable tr) {
		return verboseEnabled ? Log.v(tag, msg, tr) : 0;
	}

	public static int debug(String tag, String msg) {
		return debugEnabled ? Log.d(tag, msg) : 0;
	}

	public static int debug(String tag, String msg, Throwable tr) {
		return debugEnabled ? Log.d(tag, msg, tr) : 0;
	}

	public static int d(String tag, String msg) {
		return debug(tag, msg);
	}

	public static int d(String tag, String msg, Throwable tr) {
		return debug(tag, msg, tr);
	}

	public static int log(String tag, String msg) {
		return debug(tag, msg);
	}

	public static int log(String tag, String msg, Throwable tr) {
		return debug(tag, msg, tr);
	}

	public static int info(String tag, String msg) {
		return infoEnabled ? Log.i(tag, msg) : 0;
	}

	public static int info(String tag, String msg, Throwable tr) {
		return infoEnabled ? Log.i(tag, msg, tr) : 0;
	}
	
	public static int warn(String tag, String msg, Throwable tr) {
		return warnEnabled ? Log.w(tag, msg, tr) : 0;
	}

	public static int error(String tag, String msg) {
		return errorEnabled ? Log.e(tag, msg) : 0;
	}

	public static int error(String tag, String msg, Throwable tr) {
		return errorEnabled ? Log.e(tag, msg, tr) : 0;
	}

}
