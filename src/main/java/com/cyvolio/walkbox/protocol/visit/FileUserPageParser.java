/*
 * Parses a paged user-list reply into a FileUserPage. When rtn is 0 it reads the data object's
 * paging fields and page array, turning each entry into a UserProp.
 */
package com.cyvolio.walkbox.protocol.visit;

import com.cyvolio.walkbox.protocol.user.UserProp;
import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUserPageParser extends JSONLoaderParser
{
	private final static String TAG = "FileUserPageParser";
	
	private int mError;
	private FileUserPage mPage;
	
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
	public void parse(JSONObject jObject)
	{
		try {
			mError = jObject.getInt("rtn");
			if (mError == 0)
			{
				JSONObject data = jObject.getJSONObject("data");
				mPage = new FileUserPage();
				mPage.mPageNo = data.getInt("pageNo");
				mPage.mPageNum = data.getInt("pageNum");
				mPage.mTotalNum = data.getInt("totalNum");
				JSONArray page = data.getJSONArray("page");
				for (int i=0; i<page.length(); i++)
				{
					JSONObject userProp = page.getJSONObject(i);
					UserProp user = UserProp.createUserPropFromJSONObject(userProp);
					// Entries for which createUserPropFromJSONObject returns null are skipped, so
					// mList may hold fewer items than the page array.
					if (user != null)
						mPage.mList.add(user);
				}
			}
		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			// One bad entry or missing field discards the whole page, including users already
			// added, and getError then returns this fixed code.
			mError = 200000005;
			mPage = null;
		}
	}
}
