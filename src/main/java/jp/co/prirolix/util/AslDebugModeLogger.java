/*
 * Singleton DebugLogger that passes each message to a native logging function and then asks the
 * media scanner to index the files in an app-specific logs directory. The static block loads the
 * shared native libraries and runs native_init before any instance exists. The constructor starts
 * with logging disabled, opens a private preferences file and prepares the log directory. Each log
 * method writes only while enabled is true.
 */
package jp.co.prirolix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 診断モードロガー
 * 
 */
public class AslDebugModeLogger implements DebugLogger {
	
	static {
		CommonNativeLoader.load();
		native_init();
	}

	private boolean active;
	private boolean enabled;
	private String logDirectory;
	private Context context = null;
	/**
	 * Created on the first getInstance call. The context passed on that call is the one kept, and
	 * contexts passed later are ignored.
	 */
	private static AslDebugModeLogger instance = null;
	/**
	 * Static, so its value is shared across calls. scanLogFiles both reads and changes it.
	 */
	private static int	initCount = 0;
	private SharedPreferences preferences;
	/**
	 * インスタンスを取得する。
	 * 
	 * @param context コンテキスト
	 * @return インスタンス
	 */
	public static AslDebugModeLogger getInstance(Context context) {
		if (instance==null) {
			instance = new AslDebugModeLogger(context);
		}
		return instance;
	}
	
	/**
	 * debugレベルでメッセージを出力する。
	 * 
	 * @param tag タグ
	 * @param msg メッセージ
	 * @see DebugLogger#log(String,String)
	 */
	@Override
	public void log(String tag, String msg) {
		if (enabled) {
			native_d(tag, msg);
			scanLogFiles();
		}
	}
	
	/**
	 * infoレベルでメッセージを出力する。
	 * 
	 * @param tag タグ
	 * @param msg メッセージ
	 * @see DebugLogger#info(String,String)
	 */
	@Override
	public void info(String tag, String msg) {
		if (enabled) {
			native_i(tag, msg);
			scanLogFiles();
		}
	}
	
	/**
	 * warningレベルでメッセージを出力する。
	 * 
	 * @param tag タグ
	 * @param msg メッセージ
	 * @see DebugLogger#warning(String,String)
	 */
	@Override
	public void warning(String tag, String msg) {
		if (enabled) {
			native_w(tag, msg);
			scanLogFiles();
		}
	}
	
	/**
	 * errorレベルでメッセージを出力する。
	 * 
	 * @param tag タグ
	 * @param msg メッセージ
	 * @see DebugLogger#error(String,String)
	 */
	@Override
	public void error(String tag, String msg) {
		if (enabled) {
			native_e(tag, msg);
			scanLogFiles();
		}
	}

	private AslDebugModeLogger(Context context) {
		if (context==null) {
			throw new IllegalArgumentException("Context is null");
		}
		active = false;
		enabled = false;
		preferences = context.getSharedPreferences("LogModePreference",Context.MODE_PRIVATE);
		this.context = context;

		createLogDirectory(context);
	}
	
	private void scanLogFiles() {
		// initCount starts at 0, so the first call only raises it to 1 and returns without
		// scanning. The counter changes only in this branch, so every later call goes on to scan.
		if( (initCount%10) == 0 ){ 
			initCount++;
			return;
		}
		
		List<String> scanTarget = new ArrayList<String>();
		if( logDirectory != null ) {
			File rootDir = new File(logDirectory);
			try {
				// listFiles returns null when the path is not a readable directory. In that case,
				// or after a SecurityException, the scan below still runs with an empty list.
				File logFiles[] = rootDir.listFiles();
				if( logFiles == null ) {
					Logger.verbose("ASL_DML_J", "Log Directory is not directory?: " + logDirectory);
				}
				else {
					for (File file : logFiles) {
						Logger.verbose("ASL_DML_J", "File: " +file.toString());
						scanTarget.add(file.toString());
					}
				}
			}
			catch( SecurityException e ) {
				Logger.verbose("ASL_DML_J", "Log Directory read failed: " + logDirectory);
			}
			// This runs whenever logDirectory is set, after the listing, and passes each listed
			// path to the media scanner.
			MediaScannerConnection.scanFile(context, scanTarget.toArray(new String[scanTarget.size()]), null, null);
		}
	}
	
	private void createLogDirectory(Context context) {
		// getExternalFilesDir can return null when external storage is unavailable. logDirectory
		// is then null and scanLogFiles skips the scan.
		File dir = context.getExternalFilesDir(null);
		if( dir == null ) {
			Logger.verbose("ASL_DML_J", "getExternalFilesDir is null");
			logDirectory = null;
		}
		else {
			StringBuffer buffer = new StringBuffer();
			buffer.append(dir.toString()).append("/logs");
			String logPath = new String(buffer);
			File logDir = new File(logPath);
			// An existing path is accepted as it is. Otherwise mkdirs must succeed, or
			// logDirectory is set to null.
			if( logDir.exists()) {
				Logger.verbose("ASL_DML_J", "log directory exists.");
				logDirectory = logPath;
			}
			else {
				if (logDir.mkdirs()) {
					Logger.verbose("ASL_DML_J", "log directory created.");
					logDirectory = logPath;
				}
				else {
					Logger.verbose("ASL_DML_J", "log directory create failed.");
					logDirectory = null;
				}
			}
		}
	}

	private final native void native_i(String tag, String msg);
	private final native void native_w(String tag, String msg);
	private final native void native_initialize(String name, String corePath);
	private final native void native_finalize();
	private final native void native_v(String tag, String msg);
	private final native void native_d(String tag, String msg);
	private final native void native_e(String tag, String msg);
	private static final native void native_init();
}
