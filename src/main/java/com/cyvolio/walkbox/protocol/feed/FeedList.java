/*
 * Accumulates pages of older-format Feed entries and keeps the paging flags of the most recent
 * page.
 */
package com.cyvolio.walkbox.protocol.feed;

import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class FeedList {

	private static final String TAG = "FeedList";

	public int mCount;
	public String mMinFlag;
	public String mMaxFlag;
	public boolean mIsRemain;

	public List<Feed> mFeeds;

	public FeedList() {
		mFeeds = new ArrayList<Feed>();
		Util.log(TAG, "New a FeedList Object");
	}
	
	/**
	 * Counts add up, while the flags and the remain marker are overwritten; for example, 20 held
	 * plus a page of 10 gives mCount 30 and that page's feedIdMin and feedIdMax.
	 */
	public void addFeedList(FeedList feedlist) {
		mCount += feedlist.mCount;
		mMinFlag = feedlist.mMinFlag;
		mMaxFlag = feedlist.mMaxFlag;
		mIsRemain = feedlist.mIsRemain;
		mFeeds.addAll(feedlist.mFeeds);
	}
	
	public void clear() {
		mCount = 0;
		mMinFlag = null;
		mMaxFlag = null;
		mIsRemain = false;
		mFeeds.clear();
	}
}
