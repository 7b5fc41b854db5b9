/*
 * Turns one archive-listing node into a RarFile. The sub-folder and sub-file counts are read only
 * for directories, and any missing or mistyped field makes the factory return null.
 */
package com.cyvolio.walkbox.protocol.file;

import org.json.JSONException;
import org.json.JSONObject;

public class RarFile {
	public String mFileName;
	public boolean mIsDir;
	public int mSubFileNum;
	public int mSubFolderNum;
	public long mFileSize;
	
	static public RarFile createRarFileFromJSONObject(JSONObject node) {
		RarFile file = new RarFile();
		try {
			file.mFileName = node.getString("FileName");
			// Only a FileAttr of exactly 1 marks a directory.
			file.mIsDir = 1 == node.getInt("FileAttr");
			file.mFileSize = node.getLong("FileSize");
			if (file.mIsDir) {
				file.mSubFolderNum = node.getInt("SubfolderNum");
				file.mSubFileNum = node.getInt("SubFileNum");
			}
		} catch (JSONException e) {
			file = null;
		}
		return file;
	}
}
