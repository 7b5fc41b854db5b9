/*
 * Turns a JSON reply into a list of categories, each an integer id and a name.
 * CategoryItemListParser reads the status under rtn and, only when it is 0, builds one item per
 * element of the data array through createCategoryItemFromJSONObject, skipping elements that yield
 * null. Callers run parse, then read getError and getResult.
 */
package com.cyvolio.walkbox.protocol.waterfall;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryItem
{
	private static final String TAG = "CategoryItem";
	public int mId;
	public String mName;
	
	/**
	 * Gives null instead of a half-filled item when id or name is missing or mistyped.
	 */
	public static CategoryItem createCategoryItemFromJSONObject(JSONObject object)
	{
		CategoryItem item = new CategoryItem();
		
		try
		{
			item.mId = object.getInt("id");
			item.mName = object.getString("name");
		}
		catch (JSONException e)
		{
			Util.log(TAG, "JSONException");
			item = null;
		}
		return item;
	}
	
	public static class CategoryItemListParser extends JSONLoaderParser
	{
		private static final String TAG = "CategoryItemListParser";
		private int mError;
		private List<CategoryItem> mList;
		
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
			try
			{
				mError = jobj.getInt("rtn");
				// A nonzero rtn leaves mList as it was, which is null on a fresh parser.
				if (mError == 0)
				{
					JSONArray arr = jobj.getJSONArray("data");
					mList = new ArrayList<CategoryItem>();
					for (int i = 0; i < arr.length(); i++)
					{
						JSONObject object = arr.getJSONObject(i);
						CategoryItem item = CategoryItem.createCategoryItemFromJSONObject(object);
						if (item != null)
						{
							mList.add(item);
						}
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
