/*
 * Turns the JSON reply of the follower-and-collaborator request into a FolderAllList and hands it
 * to JSONLoader through getResult and getError. parse reads rtn first and builds the object only
 * when rtn is 0. Any missing top-level field under data throws and discards the whole result,
 * while bad entries inside the three arrays are dropped one by one in parseList.
 */
package com.cyvolio.walkbox.protocol.follow;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderAllListParser extends JSONLoaderParser {
	private static final String TAG = "FolderAllListParser";
	private FolderAllList mList;
	private int mError;

	public FolderAllListParser() {
		Util.log(TAG, "New a FolderAllListParser Object");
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
	public void parse(JSONObject jsonObj) {
		try {
			// A nonzero rtn skips building the list, so a freshly created parser then returns null
			// from getResult while getError carries the server's code.
			mError = jsonObj.getInt("rtn");
			if (mError == 0) {
				JSONObject dataObject = jsonObj.getJSONObject("data");
				mList = new FolderAllList();
				JSONArray followerArray = dataObject
						.getJSONArray("followerList");
				parseList(followerArray, mList.mFollowerList);

				JSONArray collaboratorArray = dataObject
						.getJSONArray("collaboratorList");
				parseList(collaboratorArray, mList.mCollaboratorList);

				JSONArray invitingArray = dataObject
						.getJSONArray("invitingList");
				parseList(invitingArray, mList.mInvitingList);

				mList.mFollowerCount = dataObject.getInt("followerCount");
				mList.mNodeUserId = dataObject.getString("nodeUserId");
				mList.mNodeNickname = dataObject.getString("nodeNickName");
			}
		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			// A JSON error replaces the server's code with this fixed value, and mList is cleared
			// so a half-filled list is not returned with it.
			mError = 200000005;
			mList = null;
		}
	}

	/**
	 * Copies every usable entry of one array into the given list; an element that is not an
	 * object, or one that createFolderFollowerFromJSONObject rejects with null, is skipped and the
	 * loop moves on.
	 */
	private void parseList(JSONArray pageArray, List<FolderFollower> list) {
		for (int i = 0; i < pageArray.length(); i++) {
			try {
				JSONObject followerObject = pageArray.getJSONObject(i);
				FolderFollower info = FolderFollower
						.createFolderFollowerFromJSONObject(followerObject);
				if (info != null) {
					list.add(info);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}
}
