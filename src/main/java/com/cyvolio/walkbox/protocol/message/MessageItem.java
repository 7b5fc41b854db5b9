/*
 * Maps one message object from a JSON response onto a plain holder with public fields. The static
 * factory either fills every field it needs or returns null.
 */
package com.cyvolio.walkbox.protocol.message;

import com.cyvolio.walkbox.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageItem {

	private static final String TAG = "MessageItem";

	public int mMsgId;
	public int mMsgType;
	public String mOperator;
	public String mNodeName;
	public String mNodeId;
	public String mNickname;
	public String mReason;
	public String mTimestamp;
	/**
	 * Set only for MSG_TYPE_UNPASS messages; for every other type it keeps the default 0.
	 */
	public int mThemeLevel;

	public static final int MSG_TYPE_APPLY = 1;
	public static final int MSG_TYPE_AGREE = 2;
	public static final int MSG_TYPE_PASS = 3;
	public static final int MSG_TYPE_UNPASS = 4;
	public static final int MSG_TYPE_FILE_DELETED = 5;
	public static final int MSG_TYPE_FILE_TOBEDELETED = 6;

	public static MessageItem createMessageItemFromJSONObject(JSONObject json) {
		MessageItem item = new MessageItem();
		try {
			item.mMsgId = json.getInt("msgId");
			item.mMsgType = json.getInt("msgType");
			item.mOperator = json.getString("operator");
			item.mNodeName = json.getString("nodeName");
			item.mNodeId = json.getString("nodeId");
			item.mNickname = json.getString("nickname");
			item.mReason = json.getString("reason");
			item.mTimestamp = json.getString("ts");
			// "themeLevel" is required only for type 4. If it is missing there, the whole item is
			// rejected; other types never read it.
			if (item.mMsgType == MSG_TYPE_UNPASS) {
				item.mThemeLevel = json.getInt("themeLevel");
			}
		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			item = null;
		}
		return item;
	}
}
