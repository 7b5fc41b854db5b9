/*
 * Parses a popular-user list response. When rtn is 0, each node of data.list becomes a
 * PopularUserInfo in array order. Any JSON failure nulls the list and sets error 200000005.
 */
package com.cyvolio.walkbox.protocol.waterfall;

import com.cyvolio.walkbox.tools.JSONLoaderParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopularUserInfoListParser extends JSONLoaderParser {

	private int mError;
	private List<PopularUserInfo> mList = new ArrayList<PopularUserInfo>();
	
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
				// fails with a format error when "data" is absent
				JSONObject data = acc.getJSONObject("data");
				
				// The list is read from inside "data".
				JSONArray ja = data.getJSONArray("list");
				int num = ja.length();
				for (int i = 0; i < num; ++i) {
					JSONObject node = ja.getJSONObject(i);
					// A node rejected by the factory is added as null, so the list can hold null
					// entries.
					PopularUserInfo info = PopularUserInfo.createPopularUserInfoFromJSONObject(node);
					mList.add(info);
				}
			}
		} catch (JSONException e) {
			// Entries added before the failure are lost along with the list.
			mList = null;
			mError = 200000005;
		}
	}
}
