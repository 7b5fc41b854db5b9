/*
 * Holds one page of comments together with the paging numbers copied from the reply; mList starts
 * empty.
 */
package com.cyvolio.walkbox.protocol.comment;

import java.util.ArrayList;
import java.util.List;

public class CommentList {
	public int mPageNo;
	public int mPageNum;
	public int mTotalComment;
	public List<Comment> mList;

	public CommentList() {
		mList = new ArrayList<Comment>();
	}
}
