/*
 * Parses a response whose "rtn" code is 0 into a FileProxyList, one FileProxy per element of the
 * "data" array; callers run parse, then read getError and getResult.
 */
package com.cyvolio.walkbox.protocol.file;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileProxyListParser extends JSONLoaderParser{
	private static final String TAG = "FileProxyListParser";
	private FileProxyList mList;
	private int mError;
	
	public FileProxyListParser() {
		Util.log(TAG, "New a FileProxyListParser Object");
	}
	@Override
	public Object getResult() {
		return mList;
	}

	@Override
	public int getError() {
		return mError;
	}

	@Override
	public void parse(JSONObject jsonobject) {
		JSONArray jsonarray;
		try {
			mError = jsonobject.getInt("rtn");			
			// For a nonzero code mList is not rebuilt, so only the code is meaningful.
			if (0 == mError){				
				FileProxy fileproxy;
				mList = new FileProxyList();
				jsonarray = jsonobject.getJSONArray("data");
				for (int i = 0; i < jsonarray.length(); i++){
					jsonobject = jsonarray.getJSONObject(i);
					fileproxy = FileProxy.createFileProxyFromJSONObject(jsonobject);
					// Elements the factory rejects are dropped silently, so the list can be
					// shorter than the array.
					if (null!=fileproxy){
						mList.mList.add(fileproxy);
					}
				} 
			}
		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			// A JSONException anywhere replaces the server code with the fixed value 200000005 and
			// clears the list.
			mError = 200000005;
			mList = null;
		}
	}

}
