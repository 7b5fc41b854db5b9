/*
 * Holds one page of a fans-list reply, and its nested PageParser builds it for JSONLoader. The
 * parser reads rtn, then the three paging counters, then the page array. It turns each item into a
 * FollowingInfo and skips items for which the factory returns null.
 */
package com.cyvolio.walkbox.protocol.follow;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Page {
	public int mTotalNum;
	public int mPageNo;
	public int mPageNum;
	public List<FollowingInfo> mFollowingList = new ArrayList<FollowingInfo>();

	public static class PageParser extends JSONLoaderParser {
		private static final String TAG = "PageParser";
		private Page mPage;
		private int mError;

		@Override
		public Object getResult() {
			return mPage;
		}

		@Override
		public int getError() {
			return mError;
		}

		@Override
		public void parse(JSONObject jsonObj) {
			try {
				mError = jsonObj.getInt("rtn");
				// A nonzero rtn creates no Page, so a fresh parser's getResult returns null while
				// getError carries the server's code.
				if (mError == 0) {
					JSONObject dataObject = jsonObj.getJSONObject("data");
					mPage = new Page();
					mPage.mPageNo = dataObject.getInt("pageNo");
					mPage.mPageNum = dataObject.getInt("pageNum");
					mPage.mTotalNum = dataObject.getInt("totalNum");
					JSONArray pageArray = dataObject.getJSONArray("page");
					// A non-object element throws out of the loop, so later items are not read.
					for (int i = 0; i < pageArray.length(); i++) {
						JSONObject followingObject = pageArray.getJSONObject(i);
						FollowingInfo info = FollowingInfo
								.CreateFollowingInfoFromJSONObject(followingObject);
						if (info != null) {
							mPage.mFollowingList.add(info);
						}
					}

				}
			} catch (JSONException e) {
				Util.log(TAG, "JSONException");
				// mPage is not cleared here, so getResult may return a partly filled Page together
				// with this code; check getError before using the result.
				mError = 200000005;
			}
		}
	}
}
