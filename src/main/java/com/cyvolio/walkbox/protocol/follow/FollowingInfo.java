/*
 * Holds one user entry of a fans page together with the folders that user follows. It is built
 * from JSON by the static factory, and Page.PageParser collects these entries into a Page.
 */
package com.cyvolio.walkbox.protocol.follow;

import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowingInfo {
	private static final String TAG = "FollowingInfo";
	public String mUserId;
	public String mUsername;
	public String mNickname;
	public List<FollowingFolderInfo> mFolderList = new ArrayList<FollowingFolderInfo>();

	/**
	 * Missing user fields or a missing followingList make the whole entry null, and so does a
	 * non-object element in that array, because the exception is caught outside the loop. A folder
	 * entry that FollowingFolderInfo rejects is only left out of mFolderList.
	 */
	public static FollowingInfo CreateFollowingInfoFromJSONObject(
			JSONObject followingObject) {
		FollowingInfo info = new FollowingInfo();
		try {
			info.mUserId = followingObject.getString("userId");
			info.mUsername = followingObject.getString("username");
			info.mNickname = followingObject.getString("nickname");
			JSONArray followingFolderArray = followingObject
					.getJSONArray("followingList");
			for (int i = 0; i < followingFolderArray.length(); i++) {
				JSONObject followingFolderObject = followingFolderArray
						.getJSONObject(i);
				FollowingFolderInfo folderInfo = FollowingFolderInfo
						.CreateFollowingFolderInfoFromJSONObject(followingFolderObject);
				if (folderInfo != null) {
					info.mFolderList.add(folderInfo);
				}
			}

		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			info = null;
		}
		return info;
	}
}
