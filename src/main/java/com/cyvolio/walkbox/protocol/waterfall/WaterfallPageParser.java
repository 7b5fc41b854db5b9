/*
 * Parses a paged picture reply into a WaterfallPage: rtn first, then, only when it is 0, the
 * paging numbers and one WaterfallFile per element of nodes, with nulls skipped.
 */
package com.cyvolio.walkbox.protocol.waterfall;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaterfallPageParser extends JSONLoaderParser
{
	private static final String TAG = "WaterfallPageParser";
	private int mError;
	private WaterfallPage mPage;
	@Override
	public Object getResult()
	{
		return mPage;
	}
	@Override
	public int getError()
	{
		return mError;
	}
	@Override
	public void parse(JSONObject jobj)
	{
		try
		{
			// A nonzero rtn leaves mPage unchanged.
			mError = jobj.getInt("rtn");
			if (mError == 0)
			{
				JSONObject data = jobj.getJSONObject("data");
				mPage = new WaterfallPage();
				mPage.mPageNo = data.getInt("pageNo");
				mPage.mTotalNum = data.getInt("totalNum");
				// 由于该信息可能因接口返回的json数据包存在两种情况，
				// 因此采用try&catch来进行处理
				try {
					mPage.mPageNum = data.getInt("pageNum");
					
					// 当pageNo小于pageNum的情况，说明还有新的页面可以加载
					if(mPage.mPageNo < mPage.mPageNum){
						mPage.mRemainedFlag = true;
					}else{
						mPage.mRemainedFlag = false;
					}
				}catch(JSONException e) {
					// 当前接口json数据，没有pageNum字段，用remainedFlag字段来控制加载
					mPage.mPageNum = -1;
					// If remainedFlag is missing too, this throw is not caught by the inner block,
					// so the outer catch sets the error 200000005 and drops the page.
					mPage.mRemainedFlag = (1 == data.getInt("remainedFlag"));
				}
				
				JSONArray nodes = data.getJSONArray("nodes");
				for (int i = 0; i < nodes.length(); i++)
				{
					JSONObject node = nodes.getJSONObject(i);
					WaterfallFile file = WaterfallFile.createWaterfallFileFromJSONObject(node);
					if (file != null)
					{
						mPage.mList.add(file);
					}
				}
			}
		}
		catch (JSONException e)
		{
			Util.log(TAG, "JSONException");
			mError = 200000005;
			mPage = null;
		}
	}
}
