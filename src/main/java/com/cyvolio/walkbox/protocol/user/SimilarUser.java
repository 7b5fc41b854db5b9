/*
 * Builds one similar-user record from a JSON object that must hold four fields.
 */
package com.cyvolio.walkbox.protocol.user;

import com.cyvolio.walkbox.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class SimilarUser {
	private static final String TAG = "SimilarityUser";
	public String mUserId;
	public String mUsername;
	public String mNickname;
	public double mSimilarity;

	/**
	 * Returns null rather than a partial object when any of userid, username, nickname or
	 * similarity is missing or has the wrong type.
	 */
	public static SimilarUser CreateSimilarityUserFromJSONObject(JSONObject obj) {
		SimilarUser su = new SimilarUser();
		try {
			su.mUserId = obj.getString("userid");
			su.mUsername = obj.getString("username");
			su.mNickname = obj.getString("nickname");
			su.mSimilarity = obj.getDouble("similarity");
		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			su = null;
		}
		return su;
	}
}
