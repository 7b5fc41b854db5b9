/*
 * Static lookups on org.json objects that return a fixed fallback instead of throwing when a key
 * is missing or holds the wrong type. Because of this, callers cannot tell a missing key from a
 * stored value equal to the fallback.
 */
package com.cyvolio.walkbox.tools;

import com.cyvolio.walkbox.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONGetter {
	private static String TAG = "JSONGetter";
	
	public static long getLong (JSONObject data, String name) {
		long ret;
		
		try {
			ret = data.getLong(name);
		} catch (JSONException e) {
			// Falls back to -1 without logging, unlike the other getters here.
			ret = -1;
		}

		return ret;
	}
	
	public static int getInt (JSONObject data, String name) {
		int ret;
		
		try {
			ret = data.getInt (name);
		} catch (JSONException e) {
			Util.log (TAG, "int value " + name + " not found");
			// Falls back to 0, which is also what a stored 0 returns.
			ret = 0;
		}
		
		return ret;
	}
	
	public static String getString (JSONObject data, String name) {
		String ret;
		
		try {
			ret = data.getString (name);
		} catch (JSONException e) {
			Util.log (TAG, "String value " + name + " not found");
			ret = "";
		}
		
		return ret;	
	}
	
	public static JSONObject getObject (JSONObject data, String name) {
		JSONObject ret;
		
		try {
			ret = data.getJSONObject (name);
		} catch (JSONException e) {
			Util.log (TAG, "Object value " + name + " not found");
			ret = null;
		}
		
		return ret;	
	}
	
	public static JSONArray getArray (JSONObject data, String name) {
		JSONArray ret;
		
		try {
			ret = data.getJSONArray(name);
		} catch (JSONException e) {
			Util.log (TAG, "Object value " + name + " not found");
			ret = null;
		}
		
		return ret;
	}
	
	/**
	 * An index out of range, e.g. 5 in a three-element array, gives null.
	 */
	public static Object getInArray (JSONArray array, int i) {
		Object ret;
		
		try {
			ret = array.get(i);
		} catch (JSONException e) {
			Util.log (TAG, "Object intex " + i + " not found in Array");
			ret = null;
		}
		
		return ret;
	}
}
