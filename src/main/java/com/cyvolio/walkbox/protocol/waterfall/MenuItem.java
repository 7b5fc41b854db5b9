/*
 * Turns a JSON reply into a list of menu entries, each a code, a name and an image name.
 * MenuItemListParser takes the array under the top-level key menu1 and builds one entry per
 * element through createMenuItemFromJSONObject, skipping nulls. Callers run parse, then read
 * getError and getResult.
 */
package com.cyvolio.walkbox.protocol.waterfall;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuItem
{
	private static final String TAG = "MenuItem";
	
	public String mCode; // 编码
	public String mName; // 中文显示名
	public String mImg;  // 列表页图名
	
	/**
	 * Returns null rather than a partial entry when any of code, name or img is absent.
	 */
	public static MenuItem createMenuItemFromJSONObject(JSONObject object)
	{
		MenuItem item = new MenuItem();
		
		try
		{
			item.mCode = object.getString("code");
			item.mName = object.getString("name");
			item.mImg = object.getString("img");
		}
		catch (JSONException e)
		{
			Util.log(TAG, "JSONException");
			item = null;
		}
		return item;
	}
	
	public static class MenuItemListParser extends JSONLoaderParser
	{
		private static final String TAG = "MenuItemListParser";
		private int mError;
		private List<MenuItem> mList;
		
		@Override
		public Object getResult()
		{
			return mList;
		}
		
		@Override
		public int getError()
		{
			return mError;
		}
		
		@Override
		public void parse(JSONObject jobj)
		{
			// No rtn field is read here, so the error stays 0 unless menu1 or one of its elements
			// fails to parse.
			mError = 0;
			try
			{
					JSONArray arr = jobj.getJSONArray("menu1");
					mList = new ArrayList<MenuItem>();
					for (int i = 0; i < arr.length(); i++)
					{
						JSONObject object = arr.getJSONObject(i);
						MenuItem item = MenuItem.createMenuItemFromJSONObject(object);
						if (item != null)
						{
							mList.add(item);
						}
					}
			}
			catch (JSONException e)
			{
				Util.log(TAG, "JSONException");
				mError = 200000005;
				mList = null;
			}
		}
	}
}
