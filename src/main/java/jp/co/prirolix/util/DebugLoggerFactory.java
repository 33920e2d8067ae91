/*
 * Returns the shared AslDebugModeLogger. The context matters only on the first call.
 */
package jp.co.prirolix.util;

import android.content.Context;

public class DebugLoggerFactory {
	public static DebugLogger getLogger(Context context) {
		return AslDebugModeLogger.getInstance(context);
	}
}
