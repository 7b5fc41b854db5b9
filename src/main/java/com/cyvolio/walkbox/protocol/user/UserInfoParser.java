/*
 * Parses a login reply into a UserInfo, using two codes. rtn decides whether the data object is
 * read at all, and blogresult decides whether the identity fields are filled. When rtn is 0, the
 * reported error becomes the login result, so callers check a single number.
 */
package com.cyvolio.walkbox.protocol.user;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoParser extends JSONLoaderParser {
	private static final String TAG = "UserInfoParser";
	
	private UserInfo mUserInfo;
	private int mError;

	public UserInfoParser() {
		super();

		Util.log(TAG, "New a UserInfoParser Object");
	}

	@Override
	public Object getResult() {
		return mUserInfo;
	}

	@Override
	public void parse(JSONObject json) {
		try {
			mError = json.getInt("rtn");
			mUserInfo = new UserInfo();
			if (0 == mError
					|| 1001 == mError
					|| 1002 == mError) {
				JSONObject data = json.getJSONObject("data");
				mUserInfo.mLoginResult = Integer.parseInt(data.getString("blogresult"));
				// Identity fields are read only on a successful login; if the decoded user name is
				// empty, usernewno takes its place.
				if (0 == mUserInfo.mLoginResult) {
					mUserInfo.mUserID = data.getString("userid");
					mUserInfo.mUserName = data.getString("usrname");
					if (null != mUserInfo.mUserName) {
						mUserInfo.mUserName = URLDecoder.decode(mUserInfo.mUserName);
					}
					mUserInfo.mNickName = data.getString("usernick");
					mUserInfo.mSessionID = data.getString("sessionid");
					mUserInfo.mJumpKey = data.getString("jumpkey");
					if(mUserInfo.mUserName == null || mUserInfo.mUserName.equals(""))
					{
						mUserInfo.mUserName = data.getString("usernewno");
					}
				}
				// Upgrade info is optional in the response
				try
				{
					mUserInfo.mNewVersionCode = data.getString("newVersion");
					mUserInfo.mDownloadURL = data.getString("downloadUrl");
				}
				catch(Exception e){}
			}

			// Example: rtn 0 with blogresult 3 gives getError 3; rtn 1001 keeps 1001 while the
			// login result is still stored; any other rtn yields a UserInfo with null strings and
			// login result 0.
			if (0 == mError) {
				mError = mUserInfo.mLoginResult;
			}
		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			mError = 200000005;
			mUserInfo = null;
		}
	}

	@Override
	public int getError() {
		return mError;
	}
}
