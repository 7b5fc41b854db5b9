/*
 * Holds one page of messages plus the paging counters the server reported for that page.
 */
package com.cyvolio.walkbox.protocol.message;

import java.util.ArrayList;
import java.util.List;

public class MessageItemList {
	private static final String TAG = "MessageItemList";
	public int mTotalNum;
	public int mPageSize;
	public int mTotalPage;
	public int mPageNo;
	public List<MessageItem> mList;

	public MessageItemList() {
		// Starts empty rather than null so the parser can append items directly.
		mList = new ArrayList<MessageItem>();
	}
}
