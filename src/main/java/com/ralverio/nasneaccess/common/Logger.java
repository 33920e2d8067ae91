/*
 * Static logging hooks: every method here has an empty body, so a call returns at once and its
 * arguments, though evaluated by the caller, are recorded nowhere.
 */
package com.ralverio.nasneaccess.common;

public class Logger {
	public static void logInts(int arg1, int arg2) {
	}

	public static void logWarning(String msg, String params, Object... args) {
	}

	public static void logInfo(String msg, String params, Object... args) {
	}

	public static void logError(String msg, String params, Object... args) {
	}

	public static void logDebug(String msg, String params, Object... args) {
	}

	public static void logException(Exception e) {
	}

	public static void logEmpty() {
	}

	public static void logObject(Object object) {
	}

	public static void logFlag(boolean flag) {
	}

	public static void logVoid() {
	}
}
