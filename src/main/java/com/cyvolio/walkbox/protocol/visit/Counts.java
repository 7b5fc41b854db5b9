/*
 * Holds a download count and a browsing count parsed from a JSON reply. CountsParser reads the
 * top-level "rtn" and, only when it is 0, builds a Counts from the "data" object.
 */
package com.cyvolio.walkbox.protocol.visit;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Counts {
	public int mDownloadCount;
	public int mBrowsingCount;
	
	public static class CountsParser extends JSONLoaderParser
	{
		private final static String TAG = "CountsParser";
		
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
		public void parse(JSONObject jObject) {
			try {
				mError = jObject.getInt("rtn");
				// A nonzero rtn is kept as the error and mCounts is not assigned, so a fresh
				// parser returns null from getResult.
				if (mError == 0)
				{
					JSONObject data = jObject.getJSONObject("data");
					mCounts = new Counts();
					mCounts.mDownloadCount = data.getInt("downloadCount");
					mCounts.mBrowsingCount = data.getInt("browsingCount");
				}
			} catch (JSONException e) {
				Util.log(TAG, "JSONException");
				// A missing or non-integer field lands here, so a partly filled Counts is dropped
				// and this fixed code replaces rtn.
				mError = 200000005;
				mCounts = null;
			}
		}
	}
}
