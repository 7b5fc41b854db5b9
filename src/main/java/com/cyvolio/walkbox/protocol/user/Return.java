/*
 * Holds an upgrade reply and parses one from JSON: parse reads the rtn code into the error field
 * and, on the branch that reads data, fills a ChechUpgradeReturn from three required strings;
 * getResult and getError then report what the last parse left.
 */
package com.cyvolio.walkbox.protocol.user;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Return {
	public static class ChechUpgradeReturn {
		public String mNewVersion;
		public String mDownloadUrl;
		public String mInfo;
	}
	
	public static class CheckUpgradeParser extends JSONLoaderParser {
		private static final String TAG = "CheckUpgradeParser";
		private ChechUpgradeReturn mRtn;
		private int mError;

		@Override
		public Object getResult() {
			return mRtn;
		}

		@Override
		public int getError() {
			return mError;
		}

		@Override
		public void parse(JSONObject obj) {
			try {
				mError = obj.getInt("rtn");
				if (0 != mError) {
					JSONObject data = obj.getJSONObject("data");
					mRtn = new ChechUpgradeReturn();
					mRtn.mNewVersion = data.getString("newVersion");
					mRtn.mDownloadUrl = data.getString("downloadUrl");
					mRtn.mInfo = data.getString("info");
				}
			} catch (JSONException e) {
				Util.log(TAG, "JSONException");
				// Any missing or mistyped key ends here: the error becomes the fixed code
				// 200000005 and the result is dropped, so callers never get a half-filled object.
				mError = 200000005;
				mRtn = null;
			}
		}
		
	}
}
