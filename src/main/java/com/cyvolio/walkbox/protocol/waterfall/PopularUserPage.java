/*
 * Holds one page of popular users and its paging numbers. The nested parser fills it from the
 * response's data object, reading pageNo, pageNum and totalNum before the list. A missing paging
 * field therefore fails the parse before any user is added.
 */
package com.cyvolio.walkbox.protocol.waterfall;

import com.cyvolio.walkbox.tools.JSONLoaderParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopularUserPage {
	public int mPageNo;
	public int mPageNum;
	public int mTotalNum;

	public List<PopularUserInfo> mList = new ArrayList<PopularUserInfo>();
	
	static public class PopularUserPageParser extends JSONLoaderParser {

		private int mError;
		/**
		 * The page is created with the parser, so a second parse call appends to the same list.
		 */
		private PopularUserPage mPage = new PopularUserPage();
		
		@Override
		public Object getResult() {
			return mPage;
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
					JSONObject data = acc.getJSONObject("data");
					mPage.mPageNo = data.getInt("pageNo");
					mPage.mPageNum = data.getInt("pageNum");
					mPage.mTotalNum = data.getInt("totalNum");

					JSONArray ja = data.getJSONArray("list");
					int num = ja.length();
					for (int i = 0; i < num; ++i) {
						JSONObject node = ja.getJSONObject(i);
						// A node that the factory rejects is stored as null.
						PopularUserInfo info = PopularUserInfo.createPopularUserInfoFromJSONObject(node);
						mPage.mList.add(info);
					}
				}
			} catch (JSONException e) {
				// After a failure, getResult returns null rather than a partly filled page.
				mPage = null;
				mError = 200000005;
			}
		}
	}
}
