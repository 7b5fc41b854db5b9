/*
 * Turns an adaptApp reply into an AdaptSoftwareInfo. The rtn code becomes the error, and only when
 * it is 0 are name, fileUrl and rid read from data.adapt.
 */
package com.cyvolio.walkbox.protocol.adapt;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class AdaptSoftwareParser extends JSONLoaderParser {
	private static final String TAG = "AdaptSoftwareParser";
	private AdaptSoftwareInfo mInfo = null;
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
				JSONObject adapt = data.getJSONObject("adapt");
				mInfo = new AdaptSoftwareInfo();
				mInfo.mName = adapt.getString("name");
				mInfo.mDownloadUrl = adapt.getString("fileUrl");
				mInfo.mResourceId = adapt.getString("rid");
			}
		} catch (JSONException e) {
			// A missing rtn, data, adapt or field ends up here; any partly filled info is
			// discarded and the error is replaced with 200000005.
			Util.log(TAG, "JSONException");
			mInfo = null;
			mError = 200000005;
		}
	}
}
