/*
 * Holds one page of parsed FeedEx entries together with the paging values read by
 * FeedExListParser.
 */
package com.cyvolio.walkbox.protocol.feed;

import java.util.ArrayList;
import java.util.List;

public class FeedExList {

	public boolean mRemainedFlag;
	public String mFeedIdMin;
	public List<FeedEx> mList;
	
	public FeedExList() {
		mList = new ArrayList<FeedEx>();
	}
}
