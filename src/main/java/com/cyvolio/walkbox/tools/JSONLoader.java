/*
 * A DataLoader whose parse decodes the reply body as a JSON object and passes it to the given
 * JSONLoaderParser. It then takes that parser's result and error code.
 */
package com.cyvolio.walkbox.tools;

import com.cyvolio.walkbox.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONLoader extends DataLoader {
	private static final String TAG = "JSONLoader";
	
	private JSONLoaderParser mParser;
	
	public JSONLoader (JSONLoaderParser parser) {
		Util.log (TAG, "New a JSONLoader Object");
		
		mParser = parser;
	}
	
	public Object parse (byte[] b) {
		Object o = null;
		if (b == null) {
			mError = 200000004;
		} else {
			// Decoded with the platform default charset.
			String strJson = new String (b);
			try {
				mParser.parse (new JSONObject (strJson));
			} catch (JSONException e) {
				mError = 200000004;
				return o;
			}
			o = mParser.getResult();
			mError = mParser.getError ();
		}
		
		return o;
	}
}
