/*
 * Holds the constants the provider and its clients share: the authority, database file name and
 * schema version, and the icon table's name, content URI and column names.
 */
package com.cyvolio.walkbox.provider;

import android.net.Uri;

public class FeedBoxProviderMetaData {

	private FeedBoxProviderMetaData() {
	}

	public final static String AUTHORITY = "com.cyvolio.walkbox.provider.FeedBoxProvider";
	public static final String DATABASE_NAME = "FeedBox.db";
	public static final int DATABASE_VERSION = 2;

	public static class UserIconTableMetaData {

		private UserIconTableMetaData() {
		}

		public static final String TABLE_NAME = "userIcon";
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_NAME);
		public static final String USERICON_URL = "url";
		public static final String USERICON_LOCALPATH = "localPath";
		public static final String USERICON_LASTMODIFIEDTIME = "lastModifiedTime";
	}
}
