/*
 * Holds one follower entry of a folder and builds it from a JSON object; both folder follower
 * parsers use the factory.
 */
package com.cyvolio.walkbox.protocol.follow;

import com.cyvolio.walkbox.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

// 关注文件夹的用户
public class FolderFollower {
	private static final String TAG = "FolderFollower";
	public String mFollower;
	public String mTs;
	public String mFollowerNickname;
	public int mStatus;

	public FolderFollower() {
		Util.log(TAG, "New a FolderFollower Object");
	}

	/**
	 * Reads all four fields with strict getters, so a missing or mistyped key returns null rather
	 * than a partly filled object; the callers skip null entries.
	 */
	public static FolderFollower createFolderFollowerFromJSONObject(
			JSONObject followerObject) {
		FolderFollower follower = new FolderFollower();
		try {
			follower.mFollower = followerObject.getString("follower");
			follower.mTs = followerObject.getString("ts");
			follower.mFollowerNickname = followerObject
					.getString("followerNickname");
			follower.mStatus = followerObject.getInt("status");

		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			follower = null;
		}
		return follower;
	}

}
