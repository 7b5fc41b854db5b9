/*
 * Turns a message-list response into a MessageItemList. The "rtn" status becomes the error, and
 * only a zero status leads to reading "data". Items rejected by MessageItem's factory are dropped,
 * so the list can be shorter than the "msg" array.
 */
package com.cyvolio.walkbox.protocol.message;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageItemListParser extends JSONLoaderParser {

	private int mError;
	private MessageItemList mList;

	private static final String TAG = "MessageItemListParser";

	@Override
	public Object getResult() {
		return mList;
	}

	@Override
	public int getError() {
		return mError;
	}

	@Override
	public void parse(JSONObject json) {
		JSONObject jsonObject;
		try {
			// A non-zero rtn leaves mList unset, so on a fresh parser getResult returns null.
			mError = json.getInt("rtn");
			if (mError == 0) {
				jsonObject = json.getJSONObject("data");

				jsonObject.keys();

				mList = new MessageItemList();
				mList.mTotalNum = jsonObject.getInt("totalNum");
				mList.mPageSize = jsonObject.getInt("pagesize");
				mList.mTotalPage = jsonObject.getInt("totalPage");
				mList.mPageNo = jsonObject.getInt("pageNo");

				JSONArray jsonArray = jsonObject.getJSONArray("msg");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject temp = jsonArray.getJSONObject(i);
					MessageItem item = MessageItem
							.createMessageItemFromJSONObject(temp);
					if (item != null) {
						mList.mList.add(item);
					}
				}
			}
		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			mError = 200000005;
			mList = null;
		}
	}
}
