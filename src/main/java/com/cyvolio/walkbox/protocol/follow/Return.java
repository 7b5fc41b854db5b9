/*
 * Three parsers turn a server JSON reply into a result and an error code. Each reads the top-level
 * "rtn" code and, only when it is 0, reads fields of the "data" object. A missing field or a wrong
 * type ends in the JSONException handler, which sets the error to 200000005 and clears the result.
 * Callers call parse first and then read getResult and getError.
 */
package com.cyvolio.walkbox.protocol.follow;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Return {
	/**
	 * Plain holder that GetMyStatusParser fills field by field, with each value taken straight
	 * from "data".
	 */
	public static class MyStatus {
		private final static String TAG = "MyStatus";
		
		public String mUserId;
		public String mNodeId; 
		public String mFollower;
		public String mTs;
		public int mStatus;
		
		public MyStatus() {
			Util.log(TAG, "New a MyStatus Object");
		}
	}
	
	public static class GetMyStatusParser extends JSONLoaderParser {
		private final static String TAG = "GetMyStatusParser";
		
		private MyStatus mRtn;
		private int mError;
		
		public GetMyStatusParser() {
			Util.log(TAG, "New a GetMyStatusParser Object");
		}

		@Override
		public Object getResult() {
			return mRtn;
		}

		@Override
		public int getError() {
			return mError;
		}

		/**
		 * A non-zero "rtn" is kept as the error and leaves mRtn unset, so a fresh parser then
		 * returns null from getResult.
		 */
		@Override
		public void parse(JSONObject jsonObject) {
			try {
				mError = jsonObject.getInt("rtn");
				if (0 == mError) {
					JSONObject data = jsonObject.getJSONObject("data");
					mRtn = new MyStatus();
					mRtn.mUserId = data.getString("userId");
					mRtn.mNodeId = data.getString("nodeId");
					mRtn.mFollower = data.getString("follower");
					mRtn.mTs = data.getString("ts");
					mRtn.mStatus = data.getInt("status");
				}
			} catch (JSONException e) {
				Util.log(TAG, "JSONException");
				mError = 200000005;
				mRtn = null;
			}
		}
	}
	
	public static class CheckFollowingParser extends JSONLoaderParser {
		private final static String TAG = "CheckFollowingParser";

		/**
		 * Boxed so that getResult can return null when "rtn" is non-zero or parsing failed.
		 */
		private Integer mState;

		private int mError;

		@Override
		public Object getResult() {
			return mState;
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
					mState = data.getInt("followState");
				}
			} catch (JSONException e) {
				Util.log(TAG, "JSONException");
				mError = 200000005;
				mState = null;
			}
		}
	}
	
	
	
	public static class GetResultCodeParser extends JSONLoaderParser {
		private final static String TAG = "GetResultCodeParser";
		
		private int mError;
		
		
		@Override
		public Object getResult() {
			return mError;
		}

		@Override
		public int getError() {
			return mError;
		}

		/**
		 * One field first holds "rtn" and is then replaced by "resultCode", so on success getError
		 * and getResult both give the result code. For example, {"rtn":0,"data":{"resultCode":3}}
		 * yields 3, while {"rtn":7} yields 7.
		 */
		@Override
		public void parse(JSONObject jsonObject) {
			try {
				mError = jsonObject.getInt("rtn");

				if (0 == mError) {
					JSONObject data = jsonObject.getJSONObject("data");
					mError = data.getInt("resultCode");
				}
			} catch (JSONException e) {
				Util.log(TAG, "JSONException");
				mError = 200000005;
			}
		}
	}
}
