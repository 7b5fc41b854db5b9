/*
 * Groups like-count data with two parsers for it. LikeCountsParser checks only the top-level rtn;
 * AddOrDelParser also reads data's "_ret_code" and builds LikeCounts only when both codes are 0.
 * On failure either one returns null from getResult and reports the code through getError.
 */
package com.cyvolio.walkbox.protocol.visit;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Return {
	public static class LikeCounts {
		public int mUserLikeCount; // 用户喜欢的总数
		public int mFileLikeCount; // 文件被多少人喜欢
		public LikeCounts()
		{
			
		}
		
	}

	public static class LikeCountsParser extends JSONLoaderParser
	{
		private final static String TAG = "LikeCountsParser";
		
		private LikeCounts mCounts;
		private int mError;

		@Override
		public Object getResult() {
			return mCounts;
		}

		@Override
		public int getError() {
			return mError;
		}

		@Override
		public void parse(JSONObject jObject) {
			try {
				mError = jObject.getInt("rtn");
				// Only rtn 0 reads data; any other rtn becomes the error with no counts built.
				if (mError == 0)
				{
					JSONObject data = jObject.getJSONObject("data");
					mCounts = new LikeCounts();
					mCounts.mUserLikeCount = data.getInt("userLikeCount");
					mCounts.mFileLikeCount = data.getInt("fileLikeCount");
				}
			} catch (JSONException e) {
				Util.log(TAG, "JSONException");
				mError = 200000005;
				mCounts = null;
			}
		}
	}
	
	public static class AddOrDelParser extends JSONLoaderParser
	{
		private final static String TAG = "AddOrDelParser";
		
		private LikeCounts mRtn;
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
		public void parse(JSONObject jObject) {
			try {
				mError = jObject.getInt("rtn");
				if (mError == 0)
				{
					JSONObject data = jObject.getJSONObject("data");
					// The inner code overwrites mError, so rtn 0 with _ret_code 3 gives getError 3
					// and leaves getResult null.
					mError = data.getInt("_ret_code");
					if (mError == 0)
					{
						mRtn = new LikeCounts();
						mRtn.mUserLikeCount = data.getInt("userLikeCount");
						mRtn.mFileLikeCount = data.getInt("fileLikeCount");
					}
				}
			} catch (JSONException e) {
				Util.log(TAG, "JSONException");
				// A JSONException at either level replaces whatever code was already set with this
				// fixed value.
				mError = 200000005;
				mRtn = null;
			}
		}
	}
}
