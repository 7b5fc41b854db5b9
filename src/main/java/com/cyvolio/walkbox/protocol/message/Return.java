/*
 * Groups two parsers for message-count responses and the holder for the latest counts. Both
 * parsers read "rtn" as the error and look at "data" only when it is 0.
 */
package com.cyvolio.walkbox.protocol.message;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Return {

	public static class LatestCountParser extends JSONLoaderParser {
		private int mError;
		private LatestCount mRtn;

		public Object getResult() {
			return mRtn;
		}

		public int getError() {
			return mError;
		}

		public void parse(JSONObject json) {
			JSONObject jsonObject;
			try {
				// A non-zero rtn leaves mRtn null on a fresh parser. A JSON failure replaces the
				// error with 200000005 and clears the result.
				mError = json.getInt("rtn");
				if (mError == 0) {
					jsonObject = json.getJSONObject("data");

					mRtn = new LatestCount();
					mRtn.mMsgCount = jsonObject.getInt("msgCount");
					mRtn.mFeedCount = jsonObject.getInt("feedCount");
				}
			} catch (JSONException e) {
				Util.log(TAG, "JSONException");
				mError = 200000005;
				mRtn = null;
			}
		}

		private static final String TAG = "LatestCountParser";

	}

	public static class LatestCount {
		public int mMsgCount; // 消息条数
		public int mFeedCount; // 好友动态条数
	}

	public static class GetCountParser extends JSONLoaderParser {
		private int mError;
		private Integer mRtn;

		public Object getResult() {
			return mRtn;
		}

		public int getError() {
			return mError;
		}

		public void parse(JSONObject json) {
			JSONObject jsonObject;
			try {
				mError = json.getInt("rtn");
				if (mError == 0) {
					jsonObject = json.getJSONObject("data");
					// getInt's int result is autoboxed into the Integer field. On a fresh parser,
					// getResult therefore returns null only when rtn is non-zero or parsing
					// failed.
					mRtn = jsonObject.getInt("count");
				}
			} catch (JSONException e) {
				Util.log(TAG, "JSONException");
				mError = 200000005;
				mRtn = null;
			}
		}

		private static final String TAG = "CountParser";

	}
}
