/*
 * Holds the detail of one software entry: scalar fields, screenshot URLs and a list of other
 * recommended entries. The lists start empty so parsers can append without null checks. The static
 * factory builds the slimmer recommended entries, which leave mIntro unset and their lists empty.
 */
package com.cyvolio.walkbox.protocol.adapt;

import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SoftwareDetail {
	private static final String TAG = "SoftwareDetail";
	public String mResourceId;
	public String mName;
	public String mIconUrl;
	public String mVersion;
	public String mIntro;
	public String mDeveloper;
	public String mSize;
	public String mDownloadUrl;

	public List<String> mSnapUrlList;
	public List<SoftwareDetail> mOtherRecmd;

	public SoftwareDetail() {
		mSnapUrlList = new ArrayList<String>();
		mOtherRecmd = new ArrayList<SoftwareDetail>();
		
		Util.log(TAG, "SoftwareDetail");
	}

	static public SoftwareDetail createSoftwareDetailFromJSONObject(JSONObject obj) {
		SoftwareDetail detail = new SoftwareDetail();

		// All seven keys are required; any missing one makes the factory return null instead of a
		// partial object.
		try {
			detail.mResourceId = obj.getString("resourceId");
			detail.mName = obj.getString("resourceName");
			detail.mVersion = obj.getString("supportVersionEditor");
			detail.mIconUrl = obj.getString("resourceIcon");
			detail.mSize = obj.getString("fileSize");
			detail.mDeveloper = obj.getString("developer");
			detail.mDownloadUrl = obj.getString("fileUrl");
		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			detail = null;
		}

		return detail;
	}
}
