/*
 * One parsed page of pictures with its paging numbers; the list starts empty and the parser
 * appends to it.
 */
package com.cyvolio.walkbox.protocol.waterfall;

import java.util.ArrayList;
import java.util.List;

public class WaterfallPage
{
	public int mPageNo;                // 当前页码
	public int mPageNum;               // 记录页面数量
	public int mTotalNum;              // 记录总条数
	public boolean mRemainedFlag;      // 记录是否还有更多条数据，该标记表示是否还有内容，而并非还有页面数。
	public List<WaterfallFile> mList;
	
	public WaterfallPage()
	{
		mList = new ArrayList<WaterfallFile>();
	}
}
