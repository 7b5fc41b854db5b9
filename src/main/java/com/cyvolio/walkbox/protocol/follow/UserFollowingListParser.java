/*
 * Parses a paged following-list reply into a UserFollowingList. "rtn" becomes the error code, and
 * when it is 0 the paging counts and each entry of "page" are read from "data". Any JSONException
 * sets the error to 200000005 and drops the partial list.
 */
package com.cyvolio.walkbox.protocol.follow;

import com.cyvolio.walkbox.protocol.folder.Folder;
import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFollowingListParser extends JSONLoaderParser {
	private final static String TAG = "UserFollowingListParser";
	
	private UserFollowingList mList;
	private int mError;
	
	public UserFollowingListParser() {
		Util.log(TAG, "New a UserFollowingListParser Object");
	}
	
	@Override
	public Object getResult() {
		return mList;
	}

	@Override
	public int getError() {
		return mError;
	}

	@Override
	public void parse(JSONObject jsonObject) {
		try {
			mError = jsonObject.getInt("rtn");
			if (0 == mError) {
				JSONObject data = jsonObject.getJSONObject("data");
				
				mList = new UserFollowingList();
				mList.mTotalNum = data.getInt("totalNum");
				mList.mPageNo = data.getInt("pageNo");
				mList.mPageNum = data.getInt("pageNum");
				
				JSONArray list = data.getJSONArray("page");
				for (int i = 0; i < list.length(); i++) {
					JSONObject node = list.getJSONObject(i);
					// Entries for which createFolderFromJSONObject returns null are skipped, so
					// mList can hold fewer folders than the "page" array has entries.
					Folder folder = Folder.createFolderFromJSONObject(node);
					if (folder != null) {
						mList.mList.add(folder);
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
