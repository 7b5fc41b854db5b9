/*
 * Holds one page of search results: the server's total match count and the items parsed from that
 * page.
 */
package com.cyvolio.walkbox.protocol.search;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索条目列表信息类
 */
public class SearchItemList
{
	/** 调试用 */
	@SuppressWarnings("unused")
	private static final String TAG = "SearchItemList";
	
	public int mTotalNum;
	public List<SearchItem> mList = new ArrayList<SearchItem>();
}
