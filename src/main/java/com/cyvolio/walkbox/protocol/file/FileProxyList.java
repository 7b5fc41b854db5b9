/*
 * Wraps a list of FileProxy records; the constructor creates the backing list, and
 * addFileProxyList appends another list's records after the existing ones.
 */
package com.cyvolio.walkbox.protocol.file;

import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class FileProxyList {	
	private static final String TAG = "FileProxyList";
	public FileProxyList(){
		Util.log(TAG, "New a FileProxyList Object");
		mList = new ArrayList<FileProxy>();
	}
	public List<FileProxy>	mList;
	public void addFileProxyList(FileProxyList lst) {
		mList.addAll(lst.mList);
	}
}
