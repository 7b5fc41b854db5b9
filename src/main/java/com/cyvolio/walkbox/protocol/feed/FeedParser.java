/*
 * Parses an older-format feed response into a FeedList returned by getResult, with the "rtn" code
 * returned by getError.
 */
package com.cyvolio.walkbox.protocol.feed;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedParser extends JSONLoaderParser {

	private static final String TAG = "FeedParser";
	
	private FeedList mList;
	private int mError;

	@Override
	public Object getResult() {
		return mList;
	}

	@Override
	public int getError() {
		return mError;
	}

	@Override
	public void parse(JSONObject json) {
		
		JSONObject jData = null;
		try {
			mError = json.getInt("rtn");
			// A nonzero code returns before any list is built.
			if (mError != 0) {
				return;
			}
			
			// A missing "data" leaves the result unset with error 0, unlike other missing keys,
			// which trigger the failure path.
			try {
				jData = json.getJSONObject("data");
			} catch (JSONException e) {
				// without data the list stays unset
			}
			if (jData != null) {
				mList = new FeedList();
				mList.mCount = jData.getInt("count");
				mList.mMinFlag = jData.getString("feedIdMin");
				mList.mMaxFlag = jData.getString("feedIdMax");
				// Only exactly 1 counts as remaining; 0 or 2 give false.
				mList.mIsRemain = (1 == jData.getInt("remainedFlag")) ? true : false;
				JSONArray jArray = jData.getJSONArray("json");
				for (int i = 0; i < jArray.length(); ++i) {
					JSONObject j = jArray.getJSONObject(i);
					Feed newFeed = Feed.createFeedFromJSONObject(j);
					if (newFeed != null) {
						mList.mFeeds.add(newFeed);
					}
				}
			}
		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			mList = null;
			// Fixed code for any JSON failure, replacing the server code.
			mError = 200000005;
		}

	}

}
