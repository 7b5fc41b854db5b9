/*
 * Counts holds like, save, view and download totals plus the caller's like status. Its nested
 * CountsParser fills one from the "data" object of a reply and exposes it with the rtn code
 * through getResult and getError.
 */
package com.cyvolio.walkbox.protocol.file;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Counts {
	public int mLike;      //like count (required)
	public int mSave;      //save count (required)
	public int mView;      //view count (required)
	public int mDownload;  //download count (required)
	public int mLikeStatus;//whether u like this image. 0:haven't like 1:like 

	public static class CountsParser extends JSONLoaderParser{

		private static final String TAG = "CountsParser";
		private Counts mCounts;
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
		public void parse(JSONObject rootObject) {
			try {
				// rtn is stored but does not gate parsing: if data holds all five keys, counts are
				// built even when rtn is nonzero.
				mError = rootObject.getInt("rtn");
				JSONObject jsonObj = rootObject.getJSONObject("data");
				mCounts = new Counts();
				mCounts.mLike = jsonObj.getInt("likeCount");
				mCounts.mSave = jsonObj.getInt("saveCount");
				mCounts.mView = jsonObj.getInt("viewCount");
				mCounts.mDownload = jsonObj.getInt("downloadCount");
				mCounts.mLikeStatus = jsonObj.getInt("likeStatus");
			} catch (JSONException e) {
				Util.log(TAG, "JSONException");
				// If any of the six keys is missing, the fixed code replaces rtn and any partly
				// filled counts are dropped.
				mError = 200000005;
				mCounts = null;
			}
		}
	}
}
