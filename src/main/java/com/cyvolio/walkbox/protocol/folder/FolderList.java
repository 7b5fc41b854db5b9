/*
 * Holds parsed folders plus a share count; addFolderList appends another list's folders and leaves
 * mShareCount unchanged.
 */
package com.cyvolio.walkbox.protocol.folder;

import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class FolderList {
	public List<Folder> mList;
	public int mShareCount;
	private static final String TAG = "FolderList";
	public FolderList() {
		mList = new ArrayList<Folder>();
		mShareCount = 0;
		Util.log(TAG,"New a FolderList Object");
	}
	
	public void addFolderList(FolderList folderList){
		mList.addAll(folderList.mList);
	}
}
