/*
 * Builds one guide-menu entry from a JSON object; code and img are required, and a missing one
 * makes the factory return null.
 */
package com.cyvolio.walkbox.protocol.waterfall;

import com.cyvolio.walkbox.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class NoviceGuideMenuItem
{
	private static final String TAG = "NoviceGuideMenuItem";
	public String mCode; // 编码
	public String mImage; // 图片名
	public String mName; // 分类名
	public String mEngName; // 分类英文名
	
	public static NoviceGuideMenuItem createNoviceGuideMenuItemFromJSONObject(JSONObject object)
	{
		NoviceGuideMenuItem item = new NoviceGuideMenuItem();
		
		try
		{
			item.mCode = object.getString("code");
			item.mImage = object.getString("img");
			
			// engname 和 name 字段可能不存在，缺失时忽略
			try{
				// name is read first with a null default, so it is kept even when the engname
				// lookup below throws and leaves mEngName null.
				item.mName = object.optString("name", null);
				item.mEngName = object.getString("engname");
			}catch(Exception e){
			}
		}
		catch (JSONException e)
		{
			Util.log(TAG, "JSONException");
			item = null;
		}
		
		return item;
	}
}
