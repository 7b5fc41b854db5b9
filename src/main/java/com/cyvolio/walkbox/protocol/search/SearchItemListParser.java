/*
 * Parses a search response. It reads the rtn code, then data.totalNum, then each entry of
 * data.page into a SearchItemList. getResult returns that list and getError returns the code.
 */
package com.cyvolio.walkbox.protocol.search;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实现搜索条目列表信息解析器接口
 */
public class SearchItemListParser extends JSONLoaderParser
{
	/** 调试用 */
	private static final String TAG = "SearchItemListParser";
	
	private int				mError;
	private SearchItemList	mSearchItemList;
	
	@Override
	public Object getResult()
	{
		return mSearchItemList;
	}

	@Override
	public int getError()
	{
		return mError;
	}

	@Override
	public void parse(JSONObject jsonObject)
	{
		try
		{
			mError = jsonObject.getInt("rtn");
			if(mError != 0)
			{
				// A nonzero rtn returns before a list is created, so getResult gives whatever
				// mSearchItemList already held (null on a fresh parser).
				return;
			}
			JSONObject jsonData = jsonObject.getJSONObject("data");
			mSearchItemList = new SearchItemList();
			mSearchItemList.mTotalNum = jsonData.getInt("totalNum");
			if(mSearchItemList.mTotalNum == 0)
			{
				// When totalNum is 0, the page array is never read and the result is an empty
				// list.
				return;
			}
			JSONArray jsonArray = jsonData.getJSONArray("page");
			for(int i = 0; i < jsonArray.length(); ++i)
			{
				JSONObject jsonObject2 = jsonArray.getJSONObject(i);
				SearchItem searchItem = SearchItem.createSearchItemFromJSONObject(jsonObject2);
				// Entries that SearchItem rejects are dropped, so mList can be shorter than the
				// page array.
				if(searchItem != null)
				{
					mSearchItemList.mList.add(searchItem);
				}
			}
		}
		catch (JSONException e)
		{
			Util.log(TAG, "JSONException");
			// A missing or mistyped rtn, data, totalNum or page sets this error code and discards
			// the partial list.
			mError = 200000005;
			mSearchItemList = null;
		}
	}
}
