/*
 * Reads the status under rtn into mError; only a 0 leads on to data, where remainedFlag becomes a
 * boolean and each element of nodes becomes a WaterfallFile, with nulls skipped.
 */
package com.cyvolio.walkbox.protocol.waterfall;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaterfallNewsFeedParser extends JSONLoaderParser
{
	private static final String TAG = "WaterfallNewsFeedParser";
	private int mError;
	private WaterfallNewsFeed mFeed;
	
	@Override
	public Object getResult()
	{
		return mFeed;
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
			mError = jobj.getInt("rtn");
			if (mError == 0)
			{
				JSONObject data = jobj.getJSONObject("data");
				mFeed = new WaterfallNewsFeed();
				// Only the value 1 means true; 0, 2 or any other number gives false.
				mFeed.mRemainedFlag = (1 == data.getInt("remainedFlag"));
				mFeed.mFeedIdMin = data.getString("feedIdMin");
				JSONArray nodes = data.getJSONArray("nodes");
				for (int i = 0; i < nodes.length(); i++)
				{
					JSONObject node = nodes.getJSONObject(i);
					WaterfallFile file = WaterfallFile.createWaterfallFileFromJSONObject(node);
					if (file != null)
					{
						mFeed.mList.add(file);
					}
				}
			}
		}
		catch (JSONException e)
		{
			Util.log(TAG, "JSONException");
			mError = 200000005;
			// The feed object built so far is dropped, so getResult gives null after a parse
			// error.
			mFeed = null;
		}
	}
}
