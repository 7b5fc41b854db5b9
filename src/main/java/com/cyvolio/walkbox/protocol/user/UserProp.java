/*
 * Represents a user from a list reply and parses such lists. UserPropParser walks data.infoList
 * and builds one UserProp per element. createUserPropFromJSONObject builds a single one and
 * returns null on bad input. The parser reads entries inline rather than through that factory, so
 * one bad entry discards the whole list.
 */
package com.cyvolio.walkbox.protocol.user;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProp {
	private static final String TAG = "UserProp";
	
	/**
	 * Unlike UserInfo's icon format, this uses %s, so the name keeps its case.
	 */
	private static final String ICON_URL_FORMAT = "http://imain.example/imgus/%s.gif";
	
	public String mUserId;
	public String mUserName;
	public String mNickName;

	public String getIconURL() {
		return String.format(ICON_URL_FORMAT, mUserName);
	}

	/**
	 * Expects userId with a capital I, unlike the lowercase userid key read by the other parsers.
	 */
	public static UserProp createUserPropFromJSONObject(JSONObject jobj) {
		UserProp up = new UserProp();
		try {
			up.mUserId = jobj.getString("userId");
			up.mUserName = jobj.getString("username");
			up.mNickName = jobj.getString("nickname");
		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			up = null;
		}
		return up;
	}
	
	public static class UserPropParser extends JSONLoaderParser {
		private static final String TAG = "UserPropParser";
		private List<UserProp> mUserProp;
		private int mError;
		
		public UserPropParser() {
			super();

			Util.log(TAG, "New a UserPropParser Object");
		}
		
		@Override
		public Object getResult() {
			return mUserProp;
		}

		@Override
		public void parse(JSONObject obj) {
			try {
				mError = obj.getInt("rtn");
				// The list is created only once an element exists, so on a fresh parser an empty
				// infoList or a non-zero rtn leaves getResult null rather than an empty list.
				if (0 == mError) {
					JSONObject data = obj.getJSONObject("data");
					JSONArray jarr = data.getJSONArray("infoList");
					if (null != jarr) {
						int n = jarr.length();
						for (int i = 0; i < n; ++i) {
							if(null == mUserProp)
							{
								mUserProp = new ArrayList<UserProp>();
							}
							
							JSONObject js = jarr.getJSONObject(i);
							UserProp up = new UserProp();
							up.mUserId = js.getString("userId");
							up.mUserName = js.getString("username");
							up.mNickName = js.getString("nickname");
							mUserProp.add(up);
						}
					}
				}
			} catch (JSONException e) {
				Util.log(TAG, "JSONException");
				mError = 200000005;
				mUserProp = null;
			}
		}

		@Override
		public int getError() {
			return mError;
		}
		
	}
}
