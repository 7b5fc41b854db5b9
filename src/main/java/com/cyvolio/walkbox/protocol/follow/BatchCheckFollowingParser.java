/*
 * Parses a batch follow-check response into one FollowingState per element of the data array, kept
 * in array order. The list is only created when rtn is 0, so getResult stays null otherwise.
 */
package com.cyvolio.walkbox.protocol.follow;

import com.cyvolio.walkbox.tools.JSONLoaderParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatchCheckFollowingParser extends JSONLoaderParser {

	private int mError;
	private List<FollowingState> mList;
	
	@Override
	public Object getResult() {
		return mList;
	}

	@Override
	public int getError() {
		return mError;
	}

	@Override
	public void parse(JSONObject acc) {
		try {
			mError = acc.getInt("rtn");
			if (0 == mError) {
				mList = new ArrayList<FollowingState>();
				JSONArray array = acc.getJSONArray("data");
				int num = array.length();
				for (int i = 0; i < num; ++i) {
					JSONObject node = array.getJSONObject(i);
					FollowingState state = new FollowingState();
					state.mUserId = node.getString("userId");
					// The user counts as followed only when isFollowing equals 1.
					state.mIsFollowing = 1 == node.getInt("isFollowing");
					mList.add(state);
				}
			}
		} catch (JSONException e) {
			// One malformed element discards every state parsed so far.
			mError = 200000005;
			mList = null;
		}
	}
}
