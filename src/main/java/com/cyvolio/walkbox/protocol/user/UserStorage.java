/*
 * Holds one account's storage figures and parses them from a JSON response. UserStorageParser
 * reads "rtn", builds a UserStorage from "data" only when that code is 0, and leaves the result
 * null otherwise.
 */
package com.cyvolio.walkbox.protocol.user;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStorage {

	public String mXDriveId;
	public long mMaxStorage;
	public long mUsedStorage;

	private static final String TAG = "UserStorage";

	public UserStorage() {
		super();
		Util.log(TAG, "New a UserStorage Object");
	}

	public static class UserStorageParser extends JSONLoaderParser {
		private static final String TAG = "UserStorageParser";

		private UserStorage mStorage = null;
		private int mError = 0;

		@Override
		public Object getResult() {
			return mStorage;
		}

		@Override
		public int getError() {
			return mError;
		}

		@Override
		public void parse(JSONObject json) {

			try {
				// A nonzero rtn is returned as the error, with no storage object.
				mError = json.getInt("rtn");
				if (mError == 0) {
					JSONObject userStorage = json.getJSONObject("data");
					mStorage = new UserStorage();

					// mXDriveId is filled from the "_cookie" field of data.
					mStorage.mXDriveId = userStorage.getString("_cookie");
					mStorage.mMaxStorage = userStorage.getLong("_max_storage");
					mStorage.mUsedStorage = userStorage.getLong("_used_storage");
				}
			} catch (JSONException e) {
				Util.log(TAG, "JSONException");

				// Cleared so that an object half-filled before a missing field is never returned;
				// 200000005 marks the JSON failure.
				mStorage = null;
				mError = 200000005;
			}
		}
	}
}
