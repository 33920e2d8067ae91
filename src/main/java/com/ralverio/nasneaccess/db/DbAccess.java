/*
 * Singleton that runs raw SQL against the cache database from CacheDataBaseManager, using the
 * context saved by the first initialize call.
 */
package com.ralverio.nasneaccess.db;

import android.content.Context;
import android.database.Cursor;

import com.ralverio.nasneaccess.common.Logger;
import com.draratro.dali.telepathyandroidclientlibrary.database.CacheDataBaseManager;
import com.draratro.dali.telepathyandroidclientlibrary.database.DatabaseFailureException;

public class DbAccess {
	/**
	 * Later calls keep the first context, and getInstance returns null until this has run.
	 */
	public static synchronized void initialize(Context context) {
		if (instance == null) {
			instance = new DbAccess();
			
			instance.context = context;
		}
	}
	
	public static synchronized DbAccess getInstance() {
		return instance;
	}
	
	public Cursor query(String sql) {
		Cursor cursor = null;
		
    	// A DatabaseFailureException is logged and null is returned, so callers must check for
    	// null; closing the cursor is left to the caller.
    	try {
			cursor = CacheDataBaseManager.getInstance(context).rawQuery(sql, null);
		} catch (DatabaseFailureException e) {
			Logger.logException(e);
		}
    	
    	return cursor;
	}
	
	private DbAccess() { }
	
	private static DbAccess instance = null;
	private Context context;
}
