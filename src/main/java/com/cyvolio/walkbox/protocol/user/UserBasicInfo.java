/*
 * Holds a user's profile summary and parses it from a reply. On rtn 0 the nested parser copies the
 * data object's fields into a new UserBasicInfo; on any other rtn it creates no result and only
 * records the code.
 */
package com.cyvolio.walkbox.protocol.user;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBasicInfo {

	public String mUsername;
	public String mNickname;
	public boolean mIsVip;
	public int mVipLevel;
	public int mFollowingCount;
	public int mFollowerCount;
	public int mLikeCount;
	public int mThemeCount;
	/** Never null: "" when the reply has no personalSign. */
	public String mPersonalSign;
	
	public static class UserBasicInfoParser extends JSONLoaderParser{
		private static final String TAG = "UserBasicInfoParser";
		private UserBasicInfo mInfo;
		private int mError;

		/**
		 * Null on a fresh parser until a parse with rtn 0 succeeds.
		 */
		@Override
		public Object getResult() {
			return mInfo;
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
					mInfo = new UserBasicInfo();
					mInfo.mUsername = data.getString("username");
					mInfo.mNickname = data.getString("nickname");
					mInfo.mIsVip = data.getBoolean("isVip");
					mInfo.mVipLevel = data.getInt("vipLevel");
					mInfo.mFollowingCount = data.getInt("followingCount");
					mInfo.mFollowerCount = data.getInt("followerCount");
					mInfo.mLikeCount = data.getInt("likeCount");
					mInfo.mThemeCount = data.getInt("themeCount");
					mInfo.mPersonalSign = data.optString("personalSign", "");
				}
			} catch (JSONException e) {
				Util.log(TAG, "JSONException");
				mError = 200000005;
				mInfo = null;
			}
		}
	}

}
