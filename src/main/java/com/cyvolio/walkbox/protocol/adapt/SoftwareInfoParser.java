/*
 * Turns a recmdApp reply into a SoftwareInfo. rtn becomes the error, and only at rtn 0 are name
 * and url read from data.
 */
package com.cyvolio.walkbox.protocol.adapt;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class SoftwareInfoParser extends JSONLoaderParser {
	private String TAG = "SoftwareInfoParser";
	private SoftwareInfo mInfo = null;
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
	public void parse(JSONObject obj) {
		try {
			mError = obj.getInt("rtn");

			if (mError == 0) {
				JSONObject data = obj.getJSONObject("data");
				mInfo = new SoftwareInfo();
				mInfo.mName = data.getString("name");
				mInfo.mDownloadUrl = data.getString("url");
			}
		} catch (JSONException e) {
			// Any missing key, rtn included, clears the result and sets error 200000005.
			Util.log(TAG, "JSONException ");
			mError = 200000005;
			mInfo = null;
		}
	}
}
