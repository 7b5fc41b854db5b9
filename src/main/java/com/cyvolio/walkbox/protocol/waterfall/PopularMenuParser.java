/*
 * Parses a popular-menu reply whose entries sit one level deeper than in the other menu parsers,
 * under data.menu. The status under rtn is stored first; only a 0 leads on to building the list,
 * and elements that yield null are skipped.
 */
package com.cyvolio.walkbox.protocol.waterfall;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopularMenuParser extends JSONLoaderParser
{
	private static final String TAG = "PopularMenuParser";
	private int mError;
	private List<PopularMenuItem> mList;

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
				JSONObject data = jobj.getJSONObject("data");
				JSONArray arr = data.getJSONArray("menu");

				mList = new ArrayList<PopularMenuItem>();

				for (int i = 0; i < arr.length(); i++)
				{
					JSONObject object = arr.getJSONObject(i);
					PopularMenuItem item = PopularMenuItem
							.createPopularMenuItemFromJSONObject(object);
					if (item != null)
					{
						mList.add(item);
					}
				}
			}
		}
		catch (JSONException e)
		{
			// A missing data or menu key, or a malformed element, ends here: the error becomes
			// 200000005 and the result null.
			Util.log(TAG, "JSONException");
			mError = 200000005;
			mList = null;
		}
	}
}
