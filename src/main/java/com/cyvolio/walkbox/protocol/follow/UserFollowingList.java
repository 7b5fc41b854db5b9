/*
 * Holds one page of followed folders plus the paging counts that the server reports.
 */
package com.cyvolio.walkbox.protocol.follow;

import com.cyvolio.walkbox.protocol.folder.Folder;
import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class UserFollowingList {
	private final static String TAG = "UserFollowingList";
	
	public List<Folder> mList;
	public int mTotalNum;
	public int mPageNo;
	public int mPageNum;
	
	public UserFollowingList() {
		Util.log(TAG, "New a UserFollowingList Object");
		mList = new ArrayList<Folder>();
		mTotalNum = 0;
		mPageNo = 0;
		mPageNum = 0;
	}
	
	/**
	 * Appends only the other list's folders, while mTotalNum, mPageNo and mPageNum keep this
	 * object's values.
	 */
	public void addUserFollowingList(UserFollowingList followingList) {
		mList.addAll(followingList.mList);	
	}
}
