/*
 * Turns a complete-task JSON reply into a TaskCompletedInfo, filling it only when "rtn" is 0;
 * otherwise it keeps the server's code and leaves the result null.
 */
package com.cyvolio.walkbox.protocol.newbietask;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskCompletedParser extends JSONLoaderParser{
	
	private static final String TAG = "TaskCompletedParser";
	
	private TaskCompletedInfo mInfo;
	private int mError;
	
	@Override
	public Object getResult() {
		return mInfo;
	}
	
	@Override
	public int getError() {
		return mError;
	}
	
	@Override
	public void parse(JSONObject json) {
		try {
			mError = json.getInt("rtn");
			if (mError == 0) {
				JSONObject data = json.getJSONObject("data");
				mInfo = new TaskCompletedInfo();
				
				mInfo.mTaskStatus = data.getInt("taskStatus");
				
				mInfo.mRewardSpace = data.getString("rewardSpace");
			}
		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			// Any missing or mistyped field, including "rtn" itself, gives error 200000005 and
			// drops the partly filled result.
			mError = 200000005;
			mInfo = null;
		}
	}
}
