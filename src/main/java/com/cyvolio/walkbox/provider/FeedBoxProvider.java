package com.cyvolio.walkbox.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.cyvolio.walkbox.utils.Util;

import java.util.HashMap;

public class FeedBoxProvider extends ContentProvider {

	private static final String TAG = "FeedBoxProvider";

	private static final int INCOMING_USERICON_COLLECTION_URI_INDICATOR = 1;
	private static final int INCOMING_USERICON_SINGLE_URI_INDICATOR = 2;
	/**
	 * Maps each of the three columns to itself; the query builder uses it to expand a null
	 * projection to all three columns.
	 */
	private static HashMap<String, String> mUserIconProjectionMap;
	/**
	 * Filled by the static block at class load, before any provider method runs; URIs that fit
	 * neither pattern return NO_MATCH and reach the default branches.
	 */
	private static UriMatcher mUriMatcher = null;

	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (mUriMatcher.match(uri)) {
		case INCOMING_USERICON_COLLECTION_URI_INDICATOR:
			qb.setTables(FeedBoxProviderMetaData.UserIconTableMetaData.TABLE_NAME);
			qb.setProjectionMap(mUserIconProjectionMap);
			break;
		case INCOMING_USERICON_SINGLE_URI_INDICATOR:
			qb.setTables(FeedBoxProviderMetaData.UserIconTableMetaData.TABLE_NAME);
			qb.setProjectionMap(mUserIconProjectionMap);
			qb.appendWhere(FeedBoxProviderMetaData.UserIconTableMetaData.USERICON_URL
					+ "=");
			qb.appendWhereEscapeString(uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI" + uri);
		}
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// The caller's sortOrder is passed on, so rows come back in the requested order.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every URI, single row or collection.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri result = null;
		// Only the single-row form is accepted, yet the new row's key comes from values and not
		// from the URI path.
		if (mUriMatcher.match(uri) != INCOMING_USERICON_SINGLE_URI_INDICATOR) {
			throw new IllegalArgumentException("Unknown URI" + uri);
		}
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert(
				FeedBoxProviderMetaData.UserIconTableMetaData.TABLE_NAME, null,
				values);
		// insert returns -1 on failure, for example when the url already exists as primary key,
		// and then null is returned.
		if (rowId > 0) {
			// The url is encoded into one segment so the returned URI matches the single-row
			// pattern again.
			result = Uri
					.parse(FeedBoxProviderMetaData.UserIconTableMetaData.CONTENT_URI
							+ "/" + Uri.encode((String) values.get("url")));
		}
		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		switch (mUriMatcher.match(uri)) {
		case INCOMING_USERICON_SINGLE_URI_INDICATOR:
			String url = uri.getPathSegments().get(1);
			// The url is inlined as an escaped literal, so selectionArgs bind only to placeholders
			// in the caller's selection, which is wrapped in parentheses and ANDed in.
			String where = FeedBoxProviderMetaData.UserIconTableMetaData.USERICON_URL
					+ "="
					+ DatabaseUtils.sqlEscapeString(url)
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
							+ ")" : "");
			count = db.delete(
					FeedBoxProviderMetaData.UserIconTableMetaData.TABLE_NAME,
					where, selectionArgs);
			break;
		case INCOMING_USERICON_COLLECTION_URI_INDICATOR:
			// A null selection deletes every row, and count reports how many were removed.
			count = db.delete(
					FeedBoxProviderMetaData.UserIconTableMetaData.TABLE_NAME,
					selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("UnKnow URI " + uri);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		switch (mUriMatcher.match(uri)) {
		case INCOMING_USERICON_SINGLE_URI_INDICATOR:
			final String url = uri.getPathSegments().get(1);
			// Built the same way as in delete, so only the row with this url can change.
			final String where = FeedBoxProviderMetaData.UserIconTableMetaData.USERICON_URL
					+ "="
					+ DatabaseUtils.sqlEscapeString(url)
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
							+ ")" : "");
			count = db.update(
					FeedBoxProviderMetaData.UserIconTableMetaData.TABLE_NAME,
					values, where, selectionArgs);
			break;
		case INCOMING_USERICON_COLLECTION_URI_INDICATOR:
			// A null selection updates every row.
			count = db.update(
					FeedBoxProviderMetaData.UserIconTableMetaData.TABLE_NAME,
					values, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("UnKnow URI " + uri);
		}
		return count;
	}

	/**
	 * SQLiteOpenHelper calls onCreate when the file has no schema yet and onUpgrade when its
	 * stored version is below DATABASE_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, FeedBoxProviderMetaData.DATABASE_NAME, null,
					FeedBoxProviderMetaData.DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Util.log("FeedBoxProvider", "DataBase onCreate------");
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE ");
			sql.append(FeedBoxProviderMetaData.UserIconTableMetaData.TABLE_NAME);
			sql.append(" (");

			// Primary key, so the table holds at most one row per icon URL.
			sql.append(FeedBoxProviderMetaData.UserIconTableMetaData.USERICON_URL
					+ " TEXT PRIMARY KEY,");

			sql.append(FeedBoxProviderMetaData.UserIconTableMetaData.USERICON_LOCALPATH
					+ " TEXT NOT NULL,");
			sql.append(FeedBoxProviderMetaData.UserIconTableMetaData.USERICON_LASTMODIFIEDTIME
					+ " TEXT NOT NULL");

			sql.append(");");
			Util.log("FeedBoxProvider", "SQL = " + sql.toString());
			db.execSQL(sql.toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Util.log("FeedBoxProvider", "DataBase onUpgrade------");
			StringBuilder sql = new StringBuilder();
			// An upgrade discards all stored rows, and onCreate then rebuilds the table empty.
			sql.append("DROP TABLE IF EXISTS ");
			sql.append(FeedBoxProviderMetaData.UserIconTableMetaData.TABLE_NAME);
			Util.log("FeedBoxProvider", "SQL = " + sql.toString());
			db.execSQL(sql.toString());
			onCreate(db);
		}

	}

	static {
		mUserIconProjectionMap = new HashMap<String, String>();
		mUserIconProjectionMap
				.put(FeedBoxProviderMetaData.UserIconTableMetaData.USERICON_URL,
						FeedBoxProviderMetaData.UserIconTableMetaData.USERICON_URL);
		mUserIconProjectionMap
				.put(FeedBoxProviderMetaData.UserIconTableMetaData.USERICON_LOCALPATH,
						FeedBoxProviderMetaData.UserIconTableMetaData.USERICON_LOCALPATH);
		mUserIconProjectionMap
				.put(FeedBoxProviderMetaData.UserIconTableMetaData.USERICON_LASTMODIFIEDTIME,
						FeedBoxProviderMetaData.UserIconTableMetaData.USERICON_LASTMODIFIEDTIME);

		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mUriMatcher.addURI(FeedBoxProviderMetaData.AUTHORITY,
				FeedBoxProviderMetaData.UserIconTableMetaData.TABLE_NAME,
				INCOMING_USERICON_COLLECTION_URI_INDICATOR);
		// The * matches exactly one further segment, which is why insert encodes slashes in the
		// url.
		mUriMatcher.addURI(FeedBoxProviderMetaData.AUTHORITY,
				FeedBoxProviderMetaData.UserIconTableMetaData.TABLE_NAME
						+ "/*", INCOMING_USERICON_SINGLE_URI_INDICATOR);
	}
}
