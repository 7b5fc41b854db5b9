/*
 * Holds the logged-in user's session and identity, stores it in a private SharedPreferences file,
 * and carries it between Android components as a Parcelable. saveUserInfo, loadUserInfo and
 * clearUserInfo share one file and one set of keys, so a load after a clear gives the same values
 * as a load on a fresh install. The parcel also carries the upgrade fields, which the preferences
 * file does not store.
 */
package com.cyvolio.walkbox.protocol.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyvolio.walkbox.utils.Util;

public class UserInfo implements Parcelable {
	private static final String TAG = "UserInfo";

	/**
	 * The %S conversion upper-cases its argument, so the user name abc gives ABC.gif, and a null
	 * name gives NULL.gif.
	 */
	private static final String USER_ICON_URL_FORMATER = "http://img.example/%S.gif";
	
	/**
	 * These are keys inside the user_info preferences file; renaming one leaves values saved under
	 * the old key unread.
	 */
	private static final String WALKBOX_SESSION_ID_NAME = "walkbox_session_id";
	private static final String XDRIVED_ID_NAME = "x_drived_id";
	private static final String USER_ID_NAME = "user_id";
	private static final String USER_NAME_NAME = "user_name";
	private static final String NICK_NAME_NAME = "nick_name";
	private static final String SESSION_ID_NAME = "session_id";	
	private static final String JUMP_KEY_NAME = "jump_key";
	private static final String LOGIN_RESULT_NAME = "login_result";
	private static final String USER_INFO_NAME = "user_info";
	
	public String mWalkboxSessionID;
	public String mUserID; 
	public String mUserName;
	public String mNickName;
	public String mSessionID;
	public String mJumpKey;
	public String mXDriveID;

	/**
	 * Holds -1 when loaded from an empty or cleared store; parsers put the server's login result
	 * here.
	 */
	public int mLoginResult;
	
	public String mNewVersionCode;
	public String mDownloadURL;

	public UserInfo() {
		Util.log(TAG, "New a UserInfo Object");
	}

	public String getUserIconURL() {
		return String.format(USER_ICON_URL_FORMATER, mUserName);
	}
	
	/**
	 * Does nothing for a null userInfo; commit writes synchronously on the calling thread before
	 * it returns.
	 */
	public static void saveUserInfo(Context context, UserInfo userInfo) {
		Util.log(TAG, "saveUserInfo: " + context, true);
		if (userInfo != null) {
			SharedPreferences sp = context.getSharedPreferences(USER_INFO_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();

			editor.putString(WALKBOX_SESSION_ID_NAME, userInfo.mWalkboxSessionID);
			editor.putString(XDRIVED_ID_NAME, userInfo.mXDriveID);
			editor.putString(USER_ID_NAME, userInfo.mUserID);
			editor.putString(USER_NAME_NAME, userInfo.mUserName);
			editor.putString(NICK_NAME_NAME, userInfo.mNickName);
			editor.putString(SESSION_ID_NAME, userInfo.mSessionID);
			editor.putString(JUMP_KEY_NAME, userInfo.mJumpKey);
			editor.putInt(LOGIN_RESULT_NAME, userInfo.mLoginResult);
			editor.commit();
		}
	}

	/**
	 * Never returns null: absent keys read back as empty strings and a login result of -1, and the
	 * upgrade fields stay null because they are never saved.
	 */
	public static UserInfo loadUserInfo(Context context) {
		Util.log(TAG, "loadUserInfo: " + context, true);
		UserInfo userInfo = new UserInfo();

		SharedPreferences sp = context.getSharedPreferences(USER_INFO_NAME, Context.MODE_PRIVATE);
		userInfo.mWalkboxSessionID = sp.getString(WALKBOX_SESSION_ID_NAME, "");
		userInfo.mXDriveID = sp.getString(XDRIVED_ID_NAME, "");
		userInfo.mUserID = sp.getString(USER_ID_NAME, "");
		userInfo.mUserName = sp.getString(USER_NAME_NAME, "");
		userInfo.mNickName = sp.getString(NICK_NAME_NAME, "");
		userInfo.mSessionID = sp.getString(SESSION_ID_NAME, "");
		userInfo.mJumpKey = sp.getString(JUMP_KEY_NAME, "");
		userInfo.mLoginResult = sp.getInt(LOGIN_RESULT_NAME, -1);
		return userInfo;
	}

	/**
	 * Overwrites every key with the defaults that loadUserInfo uses, instead of removing the keys.
	 */
	public static void clearUserInfo(Context context) {
		Util.log(TAG, "clearUserInfo: " + context, true);
		SharedPreferences sp = context.getSharedPreferences(USER_INFO_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		editor.putString(WALKBOX_SESSION_ID_NAME, "");
		editor.putString(XDRIVED_ID_NAME, "");
		editor.putString(USER_ID_NAME, "");
		editor.putString(USER_NAME_NAME, "");
		editor.putString(NICK_NAME_NAME, "");
		editor.putString(SESSION_ID_NAME, "");
		editor.putString(JUMP_KEY_NAME, "");
		editor.putInt(LOGIN_RESULT_NAME, -1);
		editor.commit();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A Parcel is read back by position, so this write order must match the read order in
		// createFromParcel exactly; a new field goes in at the same position in both.
		dest.writeString(mWalkboxSessionID);
		dest.writeString(mXDriveID);
		dest.writeString(mUserID);
		dest.writeString(mUserName);
		dest.writeString(mNickName);
		dest.writeString(mSessionID);
		dest.writeString(mJumpKey);
		dest.writeInt(mLoginResult);
		dest.writeString(mNewVersionCode);
		dest.writeString(mDownloadURL);
	}

	public static final Parcelable.Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
		
		@Override
		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
		
		@Override
		public UserInfo createFromParcel(Parcel source) {
			// Uses the public constructor, so every unparcel also logs a creation message.
			UserInfo userInfo = new UserInfo();
			userInfo.mWalkboxSessionID = source.readString();
			userInfo.mXDriveID = source.readString();
			userInfo.mUserID = source.readString();
			userInfo.mUserName = source.readString();
			userInfo.mNickName = source.readString();
			userInfo.mSessionID = source.readString();
			userInfo.mJumpKey = source.readString();
			userInfo.mLoginResult = source.readInt();
			userInfo.mNewVersionCode = source.readString();
			userInfo.mDownloadURL = source.readString();
			return userInfo;
		}
	};
}
