/*
 * Gates each android.util.Log call behind a static per-level flag, so one setLevel call silences
 * every level below a threshold for all callers in the process. Each wrapper returns Log's own
 * result when its level is on and 0 when it is off.
 */
package com.draratro.dali.codec;

import android.util.Log;

/**
 * ログライブラリーのラッパー
 *
 */
public class Logger {
	
	/**
	 * All flags start true, so every level logs until setLevel is first called.
	 */
	private static boolean verboseEnabled = true; 
	private static boolean debugEnabled = true; 
	private static boolean infoEnabled = true; 
	private static boolean warnEnabled = true; 
	private static boolean errorEnabled = true; 
	private static boolean assertEnabled = true; 

	public static int verbose(String tag, String msg) {
		if( verboseEnabled ){
			return Log.v(tag, msg);
		} else{
			return 0;
		}
	}

	public static int verbose(String tag, String msg, Throwable tr) {
		if( verboseEnabled ){
			return Log.v(tag, msg, tr);
		} else{
			return 0;
		}
	}

	/**
	 * Clears every flag, then turns on each level whose Log constant is at least the given level;
	 * for example Log.INFO (4) leaves info, warn, error and assert on and verbose and debug off,
	 * while a value above Log.ASSERT turns all of them off.
	 */
	public static void setLevel(int level) {
		verboseEnabled = false;
		debugEnabled = false;
		infoEnabled = false;
		warnEnabled = false;
		errorEnabled = false;
		assertEnabled = false;
		
		if( level <= Log.VERBOSE ){
			verboseEnabled = true;
		}
		if( level <= Log.DEBUG ){
			debugEnabled = true;
		}
		if( level <= Log.INFO ){
			infoEnabled = true;
		}
		if( level <= Log.WARN ){
			warnEnabled = true;
		}
		if( level <= Log.ERROR){
			errorEnabled = true;
		}
		if( level <= Log.ASSERT){
			assertEnabled = true;
		}
	}

	public static int debug(String tag, String msg) {
		if( debugEnabled ){
			return Log.d(tag, msg);
		}else{
			return 0;
		}
	}

	public static int info(String tag, String msg, Throwable tr) {
		if( infoEnabled ){
			return Log.i(tag, msg, tr);
		}else{
			return 0;
		}
	}

	public static int info(String tag, String msg) {
		if( infoEnabled ){
			return Log.i(tag, msg);
		}else{
			return 0;
		}
	}

	public static int warn(String tag, String msg, Throwable tr) {
		if( warnEnabled ){
			return Log.w(tag, msg, tr);
		}else{
			return 0;
		}
	}

	public static int warn(String tag, String msg) {
		if( warnEnabled ){
			return Log.w(tag, msg);
		}else{
			return 0;
		}
	}

	public static int error(String tag, String msg, Throwable tr) {
		if( errorEnabled ){
			return Log.e(tag, msg, tr);
		}else{
			return 0;
		}
	}

	public static int error(String tag, String msg) {
		if( errorEnabled ){
			return Log.e(tag, msg);
		}else{
			return 0;
		}
	}
}
