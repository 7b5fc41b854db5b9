/*
 * Turns a getList reply into a CommentList. rtn becomes the error, and at rtn 0 the paging values
 * and each element of commentList are read.
 */
package com.cyvolio.walkbox.protocol.comment;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentListParser extends JSONLoaderParser {
	private static final String TAG = "CommentListParser";
	private CommentList mCommentList;
	private int mError;

	@Override
	public Object getResult() {
		return mCommentList;
	}
	
	@Override
	public int getError() {
		return mError;
	}

	@Override
	public void parse(JSONObject obj) {
		try {
			mError = obj.getInt("rtn");
			if (mError == 0) {
				JSONObject data = obj.getJSONObject("data");
				mCommentList = new CommentList();
				mCommentList.mPageNo = data.getInt("pageNo");
				mCommentList.mPageNum = data.getInt("pageNum");
				mCommentList.mTotalComment = data.getInt("totalComment");
				
				JSONArray arr = data.getJSONArray("commentList");
				
				// Elements with incomplete fields are skipped, so mList can be shorter than the
				// array. An element that isn't an object throws instead and discards the whole
				// list.
				for (int i = 0; i < arr.length(); ++i) {
					JSONObject obj1 = arr.getJSONObject(i);
					Comment c = Comment.createCommentFromJSONObject(obj1);
					if (c != null) {
						mCommentList.mList.add(c);
					}
				}
			}

		} catch (JSONException e) {
			// Error 200000005 replaces the rtn value, and the result becomes null.
			Util.log(TAG, "JSONException");
			mError = 200000005;
			mCommentList = null;
		}

	}
}
