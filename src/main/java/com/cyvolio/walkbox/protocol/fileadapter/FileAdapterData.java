/*
 * Parses a JSON reply into a name and URL pair: the nested parser reads the integer "rtn" as its
 * error code and, only when it is zero, builds a FileAdapterData from the "name" and "url" strings
 * inside "data".
 */
package com.cyvolio.walkbox.protocol.fileadapter;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class FileAdapterData {
	public String mName;
	public String mURL;
	
	public static class FileAdapterDataParser extends JSONLoaderParser{
		private static final String TAG = "FileAdapterDataParser";
		private int mError;
		private FileAdapterData mData;
		
		@Override
		public Object getResult() {
			return mData;
		}

		@Override
		public int getError() {
			return mError;
		}

		@Override
		public void parse(JSONObject jsonObject) {
			try {
				mError = jsonObject.getInt("rtn");
				// On a nonzero rtn mData is not touched, so a fresh parser's getResult gives null.
				if (mError == 0) {
					JSONObject jsonObj = jsonObject.getJSONObject("data");
					mData = new FileAdapterData();
					mData.mName = jsonObj.getString("name");
					mData.mURL = jsonObj.getString("url");
				}
			} catch (JSONException e) {
				Util.log(TAG,"JSONException");
				// decode error
				mError = 200000005;
				// A missing key or wrong type replaces even a zero rtn already read, so the caller
				// gets an error with no data.
				mData = null;
			}
		}
		
	}
}
