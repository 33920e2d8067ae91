/*
 * Finds the app's database directory by asking Android for the path of a placeholder database file
 * and returning its parent directory. A null context throws IllegalArgumentException.
 */
package jp.co.prirolix.util;

import android.content.Context;

import java.io.File;

public class AndroidUtil {

	/**
	 * データベース配置ディレクトリの取得
	 * @param context コンテキスト
	 * @return データベースディレクトリ
	 */
	public static String getDatabaseDir(Context context) {
		return resolveDatabaseDir(context);
	}
	
	private static String resolveDatabaseDir(Context context) {
		String result = null;
		if (context==null) {
			throw new IllegalArgumentException("Context is null.");
		}
		File f = context.getDatabasePath("sample.db");
		result = f.getParent();
		return result;
	}
}
