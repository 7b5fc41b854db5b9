/*
 * Builds one popular user from a JSON node. Every field except recommendReason is required, so a
 * missing field yields null. A missing recommendReason only leaves that field null.
 */
package com.cyvolio.walkbox.protocol.waterfall;

import org.json.JSONException;
import org.json.JSONObject;

public class PopularUserInfo {
	
	public static final String TAG = "PopularUserInfo";
	
	public String mUserId;
	public String mUserName;
	public String mNickName;
	public int mFollowerCount;
	public int mThemeCount;
	public String mPersonalSign;
	public boolean mFlagV;
	public String mRecommendReason;
	/**
	 * The factory never sets this, so it keeps its initial 0.
	 */
	public int mFollowstate = 0; 
	
	static public PopularUserInfo createPopularUserInfoFromJSONObject(JSONObject node) {
		PopularUserInfo info = null;
		try {
			info = new PopularUserInfo();
			info.mUserId = node.getString("userId");
			info.mUserName = node.getString("username");
			info.mNickName = node.getString("nickname");
			info.mFollowerCount = node.getInt("followerCount");
			info.mThemeCount = node.getInt("themeCount");
			info.mPersonalSign = node.getString("personalSign");
			// Only a flagV of 1 counts as true.
			info.mFlagV = 1 == node.getInt("flagV");
			try{
				info.mRecommendReason = node.getString("recommendReason");
			}catch(Exception e) {
				// recommendReason is optional
			}
		} catch (JSONException e) {
			info = null;
		}
		return info;
	}
	
}
