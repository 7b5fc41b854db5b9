/*
 * Carries one page of users with its paging numbers; the list starts empty so parsers can append
 * to it directly.
 */
package com.cyvolio.walkbox.protocol.visit;

import com.cyvolio.walkbox.protocol.user.UserProp;

import java.util.ArrayList;
import java.util.List;

public class FileUserPage {
	public int mPageNo;
	public int mPageNum;
	public int mTotalNum;
	public List<UserProp> mList;
	
	public FileUserPage()
	{
		mList = new ArrayList<UserProp>();
	}
}
