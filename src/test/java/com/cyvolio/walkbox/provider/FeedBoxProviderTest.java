/*
 * Exercises the user-icon provider through the content resolver. Items are addressed by
 * CONTENT_URI plus the encoded icon URL, insert accepts only that item URI, a second insert for
 * the same URL gives null and keeps the first row, and update and delete each report one row.
 */
package com.cyvolio.walkbox.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.cyvolio.walkbox.provider.FeedBoxProviderMetaData.UserIconTableMetaData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user-icon cache provider, through the content resolver and the manifest's authority. */
@RunWith(RobolectricTestRunner.class)
public class FeedBoxProviderTest {
	private static final String URL = "http://avatar.example/imgus/demo.gif";
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	private static ContentValues icon(String localPath) {
		ContentValues v = new ContentValues();
		v.put(UserIconTableMetaData.USERICON_URL, URL);
		v.put(UserIconTableMetaData.USERICON_LOCALPATH, localPath);
		v.put(UserIconTableMetaData.USERICON_LASTMODIFIEDTIME, "1700000000");
		return v;
	}

	/**
	 * Gives null when the query finds no row.
	 */
	private String localPath(Uri uri) {
		try (Cursor c = resolver.query(uri, null, null, null, null)) {
			return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(UserIconTableMetaData.USERICON_LOCALPATH)) : null;
		}
	}

	@Test
	public void insertQueryUpdateDelete() {
		// Uri.encode escapes the slashes and colon, so the whole icon URL becomes one path
		// segment.
		Uri item = resolver.insert(Uri.withAppendedPath(UserIconTableMetaData.CONTENT_URI, Uri.encode(URL)), icon("/icons/a.gif"));
		assertEquals("/icons/a.gif", localPath(item));
		ContentValues v = new ContentValues();
		v.put(UserIconTableMetaData.USERICON_LOCALPATH, "/icons/b.gif");
		assertEquals(1, resolver.update(item, v, null, null));
		// The collection URI sees the updated path because this is the only row.
		assertEquals("/icons/b.gif", localPath(UserIconTableMetaData.CONTENT_URI));
		assertEquals(1, resolver.delete(item, null, null));
		assertNull(localPath(UserIconTableMetaData.CONTENT_URI));
	}

	@Test
	public void insertTakesOneNewIconAtItsOwnUri() {
		Uri item = Uri.withAppendedPath(UserIconTableMetaData.CONTENT_URI, Uri.encode(URL));
		// Inserting at the collection URI throws instead of adding a row.
		assertThrows(IllegalArgumentException.class, () -> resolver.insert(UserIconTableMetaData.CONTENT_URI, icon("/x")));
		assertTrue(resolver.insert(item, icon("/icons/a.gif")) != null);
		assertNull(resolver.insert(item, icon("/icons/c.gif")));
		assertEquals("/icons/a.gif", localPath(item));
	}
}
