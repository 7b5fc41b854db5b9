/*
 * Extracts one value of a chosen type (object, int or string) stored under one key of the
 * top-level JSON object. It reports error 200000005 when no value was obtained.
 */
package com.cyvolio.walkbox.tools;

import com.cyvolio.walkbox.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONCommonParser extends JSONLoaderParser {
	private static final String TAG = "JSONCommonParser";

	public static final byte VALUE_TYPE_JSONOBJECT = 0;
	public static final byte VALUE_TYPE_INT = 1;
	public static final byte VALUE_TYPE_STRING = 2;
	private Object mObj;
	private byte mValueType;
	private String mKey;
	
	public JSONCommonParser (byte type, String key) {
		mValueType = type;
		mKey = key;
	}
	
	
	public Object getResult() {
		return mObj;
	}

	public void parse(JSONObject obj) {
		try {
			switch (mValueType) {
			case VALUE_TYPE_JSONOBJECT:
				mObj = obj.getJSONObject (mKey);
				break;
			case VALUE_TYPE_INT:
				mObj = obj.getInt (mKey);
				break;
			case VALUE_TYPE_STRING:
				mObj = obj.getString(mKey);
				break;
			default:
				mObj = null;
			}
		} catch (JSONException e) {
			Util.log (TAG, "JSONException");
			mObj = null;
		}
	}

	/**
	 * Any null result gives 200000005, whether it comes from a missing key, a mismatched type or
	 * an unknown type byte.
	 */
	public int getError() {
		return mObj == null ? 200000005 : 0;
	}

}
