/*
 * Holds one file row from the app database, filled either in bulk by readFromCursor or field by
 * field on demand. Each getter treats null (text) or -1 (number) as not yet loaded and then calls
 * queryValue. queryValue builds a ContentQuery for that single column, filtered by recordId, and
 * reads it through DbAccess and readColumn. recordId must therefore be set by readFromCursor
 * before any lazy getter can find its row. A field whose stored value is null or -1 is queried
 * again on every call.
 */
package com.ralverio.nasneaccess.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteMisuseException;

import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.db.DbAccess;

import java.io.File;

public class FileRecord {
	/**
	 * Fixed at -1 and never assigned in this class.
	 */
	protected final int sourceId=-1;
	protected final int parentId=-1;

	private int recordId=-1;
	private String deviceId=null;
	private int storageType=-1;
	private String path=null;
	private String mimeType=null;
	private String extension=null;
	private String fileName=null;
	private long size=-1;
	private long modifiedTime=-1;
	private String description=null;
	private String title=null;
	private long releasedTime=-1;
	private long updatedDbDate=-1;
	private String parentDirName=null;

	/**
	 * Converts the first column of the cursor's current row to an Integer, Long or String, using
	 * columnNum only to pick the getter. Unlisted numbers give null, as does a first column whose
	 * name does not resolve back to an index. A null text value makes new String throw
	 * NullPointerException, which queryValue catches.
	 */
	private Object readColumn( int columnNum, Cursor cursor ){
		int columnIdx=-1;
		String columnName=null;
		Object columnValue=null;

		columnName=cursor.getColumnName(0);
		columnIdx=cursor.getColumnIndex(columnName);
		if( columnIdx==-1 ){
			return columnValue;
		}

		switch( columnNum ){
			case 0:	//_id
			case 2:
			case 20:
			case 21:
			case 22:
			case 23:
				columnValue= cursor.getInt( columnIdx );
				break;
			case 7: //size
			case 9: //modifiedTime
			case 12: //releasedTime
			case 24: //updatedDbDate
				columnValue= cursor.getLong( columnIdx );
				break;
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
			case 10:
			case 11:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 25:
			case 26: //parentDirName
			case 27:
				columnValue = new String( cursor.getString(columnIdx) );
				break;
			default:
				columnValue = null;
				break;
		}

		return columnValue;
	}

	public FileRecord(){
		return;
	}

	public int getRecordId(){
		return recordId;
	}

	/**
	 * Returns null when no row matches recordId or every attempt throws. The first attempt that
	 * completes without an exception ends the loop even if no row came back.
	 * IllegalStateException, SQLiteMisuseException and NullPointerException retry silently, and
	 * other exceptions are logged before retrying.
	 */
	protected Object queryValue(int columnType){
		int loopCount=0;
		Cursor cursor=null;
		Object result=null;
		String query=null;
		ContentQuery contentQuery=null;

		contentQuery=new ContentQuery();
		contentQuery.addNumberCondition(ContentQuery.COLUMN_NDTY_SYNC_ID, ContentQuery.OPT_EQUAL, recordId);
		contentQuery.addColumn(columnType);

		// Retry the query up to five times on failure
		for( loopCount=0; loopCount<5; loopCount++ ){
			try{
				query=contentQuery.buildQuery();
				cursor=DbAccess.getInstance().query( query );
				if( cursor!=null ){
					if( cursor.moveToFirst() ){
						result=readColumn(columnType, cursor);
					}
				}
				break;
			}
			catch(IllegalStateException e){
			}
			catch(SQLiteMisuseException e){
			}
			catch(NullPointerException e){
			}
			catch(Exception e){
				Logger.logException(e);
			}
			finally{
				// Closing and clearing the cursor on each pass keeps a failed attempt's cursor
				// from being closed twice or carried into the next attempt.
				if( cursor!=null ){
					cursor.close();
					cursor=null;
				}
			}
		}

		return result;
	}

	public void readFromCursor( Cursor cursor ){
		// Columns absent from the cursor leave their fields at the unloaded value, so the matching
		// getters fetch them later by recordId.
		int columnIdx=-1;

		columnIdx=cursor.getColumnIndex("_id");
		if( columnIdx != -1 ){
			recordId=cursor.getInt(columnIdx);
		}

		columnIdx=cursor.getColumnIndex("tpDeviceId");
		if( columnIdx != -1 ){
			deviceId=cursor.getString(columnIdx);
		}

		columnIdx=cursor.getColumnIndex("storageType");
		if( columnIdx != -1 ){
			storageType=cursor.getInt(columnIdx);
		}

		columnIdx=cursor.getColumnIndex("path");
		if( columnIdx != -1 ){
			path=cursor.getString(columnIdx);
		}

		columnIdx=cursor.getColumnIndex("mimeType");
		if( columnIdx != -1 ){
			mimeType=cursor.getString(columnIdx);
		}

		columnIdx=cursor.getColumnIndex("extension" );
		if( columnIdx != -1 ){
			extension=cursor.getString(columnIdx);
		}

		columnIdx=cursor.getColumnIndex("fileName");
		if( columnIdx != -1 ){
			fileName=cursor.getString(columnIdx);
		}

		columnIdx=cursor.getColumnIndex("size");
		if( columnIdx != -1 ){
			size=cursor.getLong(columnIdx);
		}

		columnIdx=cursor.getColumnIndex("modifiedTime");
		if( columnIdx != -1 ){
			modifiedTime=cursor.getLong(columnIdx);
		}

		columnIdx=cursor.getColumnIndex("description" );
		if( columnIdx != -1 ){
			description=cursor.getString(columnIdx);
		}

		columnIdx=cursor.getColumnIndex("title" );
		if( columnIdx != -1 ){
			title=cursor.getString(columnIdx);
		}

		columnIdx=cursor.getColumnIndex("releasedTime");
		if( columnIdx != -1 ){
			releasedTime=cursor.getLong(columnIdx);
		}

		columnIdx=cursor.getColumnIndex("updatedDbDate");
		if( columnIdx != -1 ){
			updatedDbDate=cursor.getLong(columnIdx);
		}

		columnIdx=cursor.getColumnIndex("parentDirName");
		if( columnIdx != -1 ){
			parentDirName=cursor.getString(columnIdx);
		}
	}

	public String getDeviceId(){
		if( deviceId == null ){
			deviceId= (String)queryValue( 1 );
		}

		return deviceId;
	}

	public String getPath(){
		if( path == null ){
			path= (String)queryValue( 3 );
		}

		return path;
	}

	public String getMimeType(){
		if( mimeType == null ){
			mimeType= (String)queryValue( 4 );
		}

		return mimeType;
	}

	public String getExtension(){
		if( extension == null ){
			extension= (String)queryValue( 5 );
		}

		return extension;
	}

	public String getFileName(){
		if( fileName == null ){
			fileName= (String)queryValue( 6 );
		}

		return fileName;
	}

	public long getSize(){
		Object numericValue=null;

		if( size == -1 ){
			// column 7 is read with getLong, so the value is a Long
			numericValue=queryValue( 7 );
			if( numericValue instanceof Number ){
				size=((Number)numericValue).longValue();
			}
		}

		return size;
	}

	public long getModifiedTime(){
		Long numericValue=null;

		if( modifiedTime == -1 ){
			// readColumn returns column 9 as a Long via getLong, so the cast holds; null means the
			// row or value was not found, and -1 is returned.
			numericValue=(Long)queryValue( 9 );
			if( numericValue != null ){
				modifiedTime=numericValue.longValue();
			}
		}

		return modifiedTime;
	}

	public String getTitle(){
		if( title == null ){
			title= (String)queryValue( 10 );
		}

		return title;
	}

	public long getReleasedTime(){
		Long numericValue=null;

		if( releasedTime == -1 ){
			numericValue=(Long)queryValue( 12 );
			if( numericValue != null ){
				releasedTime=numericValue.longValue();
			}
		}

		return releasedTime;
	}

	public long getUpdatedDbDate(){
		Long numericValue=null;

		if( updatedDbDate == -1 ){
			numericValue=(Long)queryValue( 24 );
			if( numericValue != null ){
				updatedDbDate=numericValue.longValue();
			}
		}

		return updatedDbDate;
	}

	public String getParentDirName(){
		if( parentDirName == null ){
			parentDirName= (String)queryValue( 26 );
		}

		return parentDirName;
	}

	public String getFullPath(){
		// Both parts load lazily, and a part that stays null is joined as the text null. For
		// example, path /a with no name gives /a/null.
		return getPath() + File.separator + getFileName();
	}
}
