/*
 * Parses a newer-format feed response into a FeedExList returned by getResult, with the server
 * code from "rtn" returned by getError.
 */
package com.cyvolio.walkbox.protocol.feed;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedExListParser extends JSONLoaderParser {

	private static final String TAG = "FeedExListParser";

	private FeedExList mList;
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
		try {
			mError = json.getInt("rtn");
			// A nonzero code builds no list, so the error is reported without a new result.
			if (mError == 0) {

				JSONObject data = json.getJSONObject("data");

				mList = new FeedExList();
				mList.mRemainedFlag = (1 == data.getInt("remainedFlag")) ? true : false;
				mList.mFeedIdMin = data.getString("feedIdMin");

				JSONArray feedExJSONArray = data.getJSONArray("json");
				for (int i = 0; i < feedExJSONArray.length(); ++i) {
					JSONObject feedExJSONObject = feedExJSONArray.getJSONObject(i);
					// Entries that fail to parse or have an unknown type come back null and are
					// skipped.
					FeedEx newFeedEx = FeedEx.createFeedExFromJSONObject(feedExJSONObject);
					if (newFeedEx != null) {
						mList.mList.add(newFeedEx);
					}
				}
			}
		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			// Any JSON failure replaces the server code with this fixed value and discards the
			// partly built list.
			mError = 200000005;
			mList = null;
		}
	}
}
