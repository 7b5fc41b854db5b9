/*
 * Parses an archive-listing response. The value of rtn becomes the error code, and only when it is
 * 0 are the entries read. A JSON failure sets 200000005 and drops the whole list.
 */
package com.cyvolio.walkbox.protocol.file;

import com.cyvolio.walkbox.tools.JSONLoaderParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RarFileListParser extends JSONLoaderParser {

	private int mError;
	private RarFileList mList = new RarFileList();
	
	@Override
	public Object getResult() {
		return mList;
	}

	@Override
	public int getError() {
		return mError;
	}

	@Override
	public void parse(JSONObject acc) {
		try {
			mError = acc.getInt("rtn");
			if (0 == mError) {
				mList.mNum = acc.getInt("listcount");
				JSONArray ja = acc.getJSONArray("value");
				// The loop runs to listcount rather than the array length, so an array that is too
				// short throws and fails the parse. Nodes that RarFile rejects are stored as null.
				for (int i = 0; i < mList.mNum; ++i) {
					JSONObject node = ja.getJSONObject(i);
					RarFile tmp = RarFile.createRarFileFromJSONObject(node);
					mList.mList.add(tmp);
				}
			}
		} catch (JSONException e) {
			mError = 200000005;
			mList = null;
		}
	}
}
