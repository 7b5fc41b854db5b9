/*
 * Turns a detail reply into a SoftwareDetail, with rtn becoming the error code. Only when rtn is 0
 * does it read the required fields from data, then the optional otherRecmd and snapUrl arrays,
 * then supportVersionEditor. A failure on any required field, including the version read last,
 * discards the whole detail and sets error 200000005.
 */
package com.cyvolio.walkbox.protocol.adapt;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoftwareDetailParser extends JSONLoaderParser {
	private static final String TAG = "SoftwareDetailParser";
	private SoftwareDetail mDetail;
	private int mError;

	@Override
	public Object getResult() {
		return mDetail;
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

				mDetail = new SoftwareDetail();
				mDetail.mResourceId = data.getString("resourceId");
				mDetail.mDeveloper = data.getString("developer");
				mDetail.mDownloadUrl = data.getString("fileUrl");
				mDetail.mIconUrl = data.getString("resourceIcon");
				mDetail.mIntro = data.getString("intro");
				mDetail.mName = data.getString("resourceName");
				mDetail.mSize = data.getString("fileSize");

				// A missing or malformed otherRecmd array is ignored, and elements already added
				// stay. An entry the factory can't parse is added as null, so readers of
				// mOtherRecmd must allow null elements.
				try {
					JSONArray otherRecmd = data.getJSONArray("otherRecmd");
					if (otherRecmd != null) {
						JSONObject soft;
						for (int i = 0; i < otherRecmd.length(); ++i) {
							soft = otherRecmd.getJSONObject(i);
							mDetail.mOtherRecmd.add(SoftwareDetail
									.createSoftwareDetailFromJSONObject(soft));
						}
					}
				} catch (JSONException e) {
				}

				try {
					JSONArray arr = data.getJSONArray("snapUrl");
					if (arr != null) {
						for (int i = 0; i < arr.length(); ++i) {
							mDetail.mSnapUrlList.add(arr.getString(i));
						}
					}
				} catch (JSONException e) {
				}

				// This is read after the optional arrays, so a missing version still discards the
				// screenshots and recommendations already collected.
				mDetail.mVersion = data.getString("supportVersionEditor");
			}
		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			mError = 200000005;
			mDetail = null;
		}
	}
}
