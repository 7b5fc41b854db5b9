/*
 * Keeps two SQLite tables: the page last read per user and file, and one lock string per user.
 * Both write methods replace rather than add: they look up rows for the key, delete them and then
 * insert the new values. Query methods return open cursors that the caller must close.
 */
package com.cyvolio.walkbox.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

public class XLDBHelper extends SQLiteOpenHelper {
	
	private static final String HISTORY_TABLE_NAME = "readhistory"; // 浏览记录表名
	private static final String LOCK_TABLE_NAME = "lockhistory"; // 锁定记录表
	
	
    private SQLiteDatabase db;
	private Cursor cursor;

	private static final String CREATE_HISTORY_TABLE_STR = "create table if not exists " 
			+ HISTORY_TABLE_NAME 
			+ "(_id integer primary key autoincrement," 
			+ "userid text," 
			+ "filegcid text," 
			+ "page integer)";
	
	private static final String CREATE_LOCK_TABLE_STR = "create table if not exists " 
			+ LOCK_TABLE_NAME 
			+ "(_id integer primary key autoincrement," 
			+ "userid text," 
			+ "lock text)";

	public XLDBHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The database passed in is kept only here, so db stays null unless this instance created
		// the tables. close handles both cases.
		this.db = db;
		this.db.execSQL(CREATE_HISTORY_TABLE_STR);
		this.db.execSQL(CREATE_LOCK_TABLE_STR);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops both tables and recreates them empty, so all history and lock
		// values are lost.
		db.execSQL("drop table if exists " + LOCK_TABLE_NAME);
		db.execSQL("drop table if exists " + HISTORY_TABLE_NAME);
		onCreate(db);
	}

	/**
	 * cv must hold userid and filegcid as Strings, or the casts throw. All rows for that pair are
	 * deleted before the new one is inserted, so repeated saves leave one row.
	 */
	public void insert(ContentValues cv) {
		SQLiteDatabase database = getWritableDatabase();
		String userid = (String) cv.get("userid");
		String gcid = (String) cv.get("filegcid");
		Cursor cursor = query(userid, gcid);
		if (cursor.moveToFirst())
		{
			String[] whereArgs = { userid, gcid };
			database.delete(HISTORY_TABLE_NAME, "userid=? and filegcid=?", whereArgs);
		}
		cursor.close();
		
		database.insert(HISTORY_TABLE_NAME, null, cv);
		database.close();
	}

		/**
		 * 更新上次锁定的值
		 */
	public void insertOriLockData(ContentValues cv) {
		SQLiteDatabase database = getWritableDatabase();
		String nLock = (String) cv.get("lock");
		String userid = (String) cv.get("userid");
			Cursor cursor = queryLockData(userid);
			if (cursor.moveToFirst()) {
				String[] whereArgs = {userid};
				database.delete(LOCK_TABLE_NAME, " userid = ?", whereArgs);
			}
			cursor.close();
			database.insert(LOCK_TABLE_NAME, null, cv);
			database.close();
	
	}
	
	/**
	 * Returns only the page column for matching rows, and the caller owns the cursor.
	 */
	public Cursor query(String userid, String filegcid) {
		SQLiteDatabase database = getReadableDatabase();
		
		String[] columns = { "page" };
		String selection = " userid = ? and filegcid = ? ";
		String[] selectionArgs = { userid, filegcid };
		Cursor cursor = database.query(HISTORY_TABLE_NAME, columns, selection, selectionArgs, null, null, null);
		
		return cursor;
	}
	
	public Cursor queryLockData(String userid) {
		SQLiteDatabase database = getReadableDatabase();
		
		String[] columns = { "lock" }; // 查询选择的列
		String selection = " userid = ?";
		String[] selectionArgs = {userid}; // 查询条件值
		Cursor cursor = database.query(LOCK_TABLE_NAME, columns, selection, selectionArgs, null, null, null);
		return cursor;
	}

	@Override
	public void close() {
		if (db != null) {
			db.close();
			db = null;
		}
		super.close();
	}
}
