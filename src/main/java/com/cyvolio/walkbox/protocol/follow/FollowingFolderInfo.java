/*
 * Holds one followed folder of a fans-list user, given by the owner's user id, the node id and the
 * node name, and builds it from JSON.
 */
package com.cyvolio.walkbox.protocol.follow;

import com.cyvolio.walkbox.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowingFolderInfo {
	private static final String TAG = "FollowingFolderInfo";
	public String mUserId;
	public String mNodeId;
	public String mNodeName;

	/**
	 * A missing or mistyped key returns null instead of a partial object; FollowingInfo leaves
	 * such entries out of its folder list.
	 */
	public static FollowingFolderInfo CreateFollowingFolderInfoFromJSONObject(
			JSONObject followingFolderObject) {
		FollowingFolderInfo info = new FollowingFolderInfo();
		try {
			info.mUserId = followingFolderObject.getString("userId");
			info.mNodeId = followingFolderObject.getString("nodeId");
			info.mNodeName = followingFolderObject.getString("nodeName");
		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			info = null;
		}
		return info;
	}
}
