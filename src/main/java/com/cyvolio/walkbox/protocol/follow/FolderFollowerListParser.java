/*
 * Parses a paged folder follower reply into a FolderFollowerList for
 * FollowProtocol.getFolderFollowerList, and reports the server's rtn through getError.
 */
package com.cyvolio.walkbox.protocol.follow;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderFollowerListParser extends JSONLoaderParser {
	private static final String TAG = "FolderFollowerListParser";
	private FolderFollowerList mList;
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
	public void parse(JSONObject jsonObj) {
		try {
			mError = jsonObj.getInt("rtn");
			if (mError == 0) {
				JSONObject dataObject = jsonObj.getJSONObject("data");
				mList = new FolderFollowerList();
				// The paging counters are read before the array, so a missing counter aborts the
				// parse before any entry is added.
				mList.mTotalNum = dataObject.getInt("totalNum");
				mList.mPageNo = dataObject.getInt("pageNo");
				mList.mPageNum = dataObject.getInt("pageNum");
				JSONArray pageArray = dataObject.getJSONArray("page");
				// A non-object element is not caught per entry here, so it aborts the whole page
				// with the parse error code; entries that lack follower fields are still just
				// skipped.
				for (int i = 0; i < pageArray.length(); i++) {
					JSONObject followerObject = pageArray.getJSONObject(i);
					FolderFollower info = FolderFollower
							.createFolderFollowerFromJSONObject(followerObject);
					if (info != null) {
						mList.mList.add(info);
					}
				}
			}

		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			// The partial list is dropped, so getResult returns null whenever getError holds this
			// parse code.
			mError = 200000005;
			mList = null;
		}
	}
}
