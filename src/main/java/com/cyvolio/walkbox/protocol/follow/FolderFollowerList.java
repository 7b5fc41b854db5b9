/*
 * Holds one page of folder followers parsed by FolderFollowerListParser, together with the
 * server's total, page number and page count.
 */
package com.cyvolio.walkbox.protocol.follow;

import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

// 关注文件夹的用户列表
public class FolderFollowerList {
	private static final String TAG = "FolderFollowerList";
	public List<FolderFollower> mList = new ArrayList<FolderFollower>();
	public int mTotalNum = 0;
	public int mPageNo = 0;
	public int mPageNum = 0;

	public FolderFollowerList() {
		Util.log(TAG, "New a FolderFollowerList Object");
	}

	/**
	 * Appends the other list's entries after this one's, for example to gather several pages; the
	 * three paging counters keep their values.
	 */
	public void addFolderFollowerList(FolderFollowerList list) {
		for (FolderFollower info : list.mList) {
			mList.add(info);
		}
	}
}
