/*
 * Parses a single folder object with no rtn envelope. getError follows from whether a Folder was
 * built: 0 on success and a fixed code otherwise.
 */
package com.cyvolio.walkbox.protocol.folder;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONObject;

public class FolderParser extends JSONLoaderParser{
	private Folder mFolder;
	private static final String TAG = "FolderParser";
	
	public FolderParser() {
		super();
		
		Util.log(TAG,"New a FolderParser Object");
	}

	@Override
	public Object getResult() {
		return mFolder;
	}

	@Override
	public void parse(JSONObject jsonObject){
		mFolder = Folder.createFolderFromJSONObject(jsonObject);
	}

	@Override
	public int getError() {
		return mFolder != null ? 0 : 200000005;
	}

}
