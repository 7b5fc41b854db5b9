/*
 * Holds one parsed reply of the folder follower-and-collaborator request: three FolderFollower
 * lists filled by FolderAllListParser, plus the follower count and the user id and nickname that
 * belong to the node.
 */
package com.cyvolio.walkbox.protocol.follow;

import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

// 关注文件夹的 追随者和协议者列表
public class FolderAllList {
	private static final String TAG = "FolderAllList";
	public List<FolderFollower> mFollowerList = new ArrayList<FolderFollower>();
	public List<FolderFollower> mCollaboratorList = new ArrayList<FolderFollower>();
	public List<FolderFollower> mInvitingList = new ArrayList<FolderFollower>();
	public int mFollowerCount;
	public String mNodeUserId;
	public String mNodeNickname;

	public FolderAllList() {
		Util.log(TAG, "New a FolderAllList Object");
	}
}
