/*
 * Turns one search-result JSON object into a SearchItem. It returns null when any required key is
 * missing or has the wrong type, so callers can skip bad entries.
 */
package com.cyvolio.walkbox.protocol.search;

import com.cyvolio.walkbox.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索条目类
 */
public class SearchItem
{
	/** 调试用 */
	private static final String TAG = "SearchItem";
	
	public String	mName;
	public String	mNickname;
	public String	mTags;
	public String	mDesc;
	public String	mUserId;
	public String	mNodeId;
	public String	mLastUpdateTime;
	public int		mDirType;
	public String	mFolderNodeId;
	
    public static SearchItem createSearchItemFromJSONObject(JSONObject jsonObject)
    {
    	SearchItem searchItem = new SearchItem();
		try
		{
			searchItem.mName = jsonObject.getString("name");
			searchItem.mNickname = jsonObject.getString("nickname");
			searchItem.mTags = jsonObject.getString("tags");
			searchItem.mDesc = jsonObject.getString("descr");
			searchItem.mUserId = jsonObject.getString("userId");
			searchItem.mNodeId = jsonObject.getString("nodeId");
			searchItem.mLastUpdateTime = jsonObject.getString("lastUpdateTime");
			// dir_type must read as an integer, and any other value fails the whole item.
			searchItem.mDirType = jsonObject.getInt("dir_type");
			try
			{
				// theme_nodeid is optional. When it is absent, the item's own node ID is copied
				// in; for example, nodeId "a1" with no theme_nodeid gives mFolderNodeId "a1".
				searchItem.mFolderNodeId = jsonObject.getString("theme_nodeid");
			}
			catch (JSONException e)
			{
				searchItem.mFolderNodeId = searchItem.mNodeId;
			}
		}
		catch (JSONException e)
		{
			Util.log(TAG, "JSONException");
			// A failure in any required field throws away the partly filled object.
			searchItem = null;
		}
		return searchItem;
    }
}
