/*
 * One parsed news-feed reply: its pictures, a more-remaining flag and the feedIdMin string.
 */
package com.cyvolio.walkbox.protocol.waterfall;

import java.util.ArrayList;
import java.util.List;

public class WaterfallNewsFeed
{
	public boolean mRemainedFlag;
	public String mFeedIdMin;
	public List<WaterfallFile> mList;
	
	public WaterfallNewsFeed()
	{
		mList = new ArrayList<WaterfallFile>();
	}
}
