/*
 * Parses a guide-menu reply: the status under rtn goes to mError and, only when it is 0, each
 * element of the data array becomes a NoviceGuideMenuItem in mList. Callers run parse, then read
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

public class NoviceGuideMenuParser extends JSONLoaderParser
{
	private static final String TAG = "NoviceGuideMenuParser";
	private int mError;
	private List<NoviceGuideMenuItem> mList;
	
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
			if (mError == 0)
			{
				mList = new ArrayList<NoviceGuideMenuItem>();
				JSONArray array = jobj.getJSONArray("data");
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject object = array.getJSONObject(i);
					NoviceGuideMenuItem item = NoviceGuideMenuItem.createNoviceGuideMenuItemFromJSONObject(object);
					// There is no null check here, so an element lacking code or img adds a null
					// entry to the list.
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
