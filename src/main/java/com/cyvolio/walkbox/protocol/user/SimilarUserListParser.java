/*
 * Parses a similar-users reply into a SimilarUserList. It reads the similarusers array when the
 * reported size is positive and the hotusers array when the size is below six. An entry that fails
 * to parse is skipped on its own, but a missing array or top-level key throws and discards the
 * whole result.
 */
package com.cyvolio.walkbox.protocol.user;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimilarUserListParser extends JSONLoaderParser {
	private static final String TAG = "SimilarityUserListParser";
	private SimilarUserList mList;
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
	public void parse(JSONObject obj) {
		try {
			mError = obj.getInt("rtn");
			if (0 == mError) {
				JSONObject data = obj.getJSONObject("data");
				mList = new SimilarUserList();
				mList.mSize = data.getInt("size");
				if (0 < mList.mSize) {
					JSONArray arr = data.getJSONArray("similarusers");
					for (int i = 0; i < arr.length(); ++i) {
						JSONObject so = arr.getJSONObject(i);
						SimilarUser su = SimilarUser.CreateSimilarityUserFromJSONObject(so);
						if (null != su) {
							mList.mSimilarUserList.add(su);
						}
					}
				}

				// Hot users fill in when there are few similar ones: size 4 reads both arrays,
				// size 0 reads only hotusers, and size 8 reads only similarusers.
				if (mList.mSize < 6) {
					JSONArray arr = data.getJSONArray("hotusers");
					for (int i = 0; i < arr.length(); ++i) {
						JSONObject so = arr.getJSONObject(i);
						SimilarUser su = SimilarUser.CreateSimilarityUserFromJSONObject(so);
						if (null != su) {
							mList.mHotUserList.add(su);
						}
					}
				}
			}
		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			mError = 200000005;
			mList = null;
		}
	}

}
