/*
 * Holds one comment and builds it from a JSON object. CommentListParser calls the factory once per
 * list element and drops any entry for which it returns null.
 */
package com.cyvolio.walkbox.protocol.comment;

import com.cyvolio.walkbox.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment {
	private static final String TAG = "Comment";
	public String mUsername;
	public String mReplyTo;
	public String mUserId;
	public String mId;
	public String mNickname;
	public String mReplyToNickname;
	public String mReplyToUsername;
	public String mInsertTime;
	public String mContent;
	public String mUserIconPath;

	public static Comment createCommentFromJSONObject(JSONObject obj) {
		Comment comment = new Comment();

		// All nine keys are required, and a single missing one makes the factory return null.
		// mUserIconPath is not read here and stays null.
		try {
			comment.mUsername = obj.getString("username");
			comment.mReplyTo = obj.getString("replyTo");
			comment.mUserId = obj.getString("userId");
			comment.mNickname = obj.getString("nickname");
			comment.mReplyToNickname = obj.getString("replyToNickname");
			comment.mReplyToUsername = obj.getString("replyToUsername");
			comment.mInsertTime = obj.getString("insertTime");
			comment.mId = obj.getString("id");
			comment.mContent = obj.getString("content");
		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			comment = null;
		}

		return comment;
	}

	@Override
	public String toString() {
		// Debug text for logging; it leaves out mId and mUserIconPath.
		return "mUsername:" + mUsername 
		+ " mReplyTo:" + mReplyTo 
		+ " mUserId:" + mUserId 
		+ " mNickname:" + mNickname 
		+ " mReplyToNickname:" + mReplyToNickname 
		+ " mReplyToUsername:" + mReplyToUsername 
		+ " mInsertTime" + mInsertTime
		+ " mContent:" + mContent;
	}
}
