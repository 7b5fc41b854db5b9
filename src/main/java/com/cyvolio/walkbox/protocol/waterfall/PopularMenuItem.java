/*
 * Builds one popular-menu entry, a code and a name, from a JSON object; if either key is missing
 * the factory returns null instead of a partial entry.
 */
package com.cyvolio.walkbox.protocol.waterfall;

import com.cyvolio.walkbox.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class PopularMenuItem
{
	private static final String TAG = "PopularMenuItem";
	public String mCode; // 编码
	public String mName; // 名字

	public static PopularMenuItem createPopularMenuItemFromJSONObject(
			JSONObject object)
	{
		PopularMenuItem item = new PopularMenuItem();

		try
		{
			item.mCode = object.getString("code");
			item.mName = object.getString("name");

		}
		catch (JSONException e)
		{
			Util.log(TAG, "JSONException");
			item = null;
		}

		return item;
	}
}
