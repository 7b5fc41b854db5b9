/*
 * Turns a folder-list reply into a FolderList. The integer "rtn" becomes the error code, and only
 * when it is zero are folders collected from "data", which is either a plain array or an object
 * holding "nodes" and "shareCount". Any JSON error drops the result and sets a fixed error code.
 */
package com.cyvolio.walkbox.protocol.folder;

import com.cyvolio.walkbox.tools.JSONGetter;
import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderListParser extends JSONLoaderParser{
	private FolderList mFolderList;
	private int mError;
	
	private static final String TAG = "FolderListParser";
	
	public FolderListParser() {
		super();
		Util.log(TAG,"New a FolderListParser Object");
	}

	@Override
	public Object getResult() {
		return mFolderList;
	}

	@Override
	public void parse(JSONObject jsonObject){

		try {
			mError = jsonObject.getInt("rtn");
			if(mError == 0){
				mFolderList = new FolderList();
				JSONArray jsonArray;
				String dataString = "data";
				// "data" is either an object holding "nodes" or the node array itself
				JSONObject dataObject = JSONGetter.getObject(jsonObject, dataString);
				if(dataObject == null){
					jsonArray = jsonObject.getJSONArray(dataString);
				}else{
					jsonArray = dataObject.getJSONArray("nodes");
					mFolderList.mShareCount = dataObject.getInt("shareCount");
				}
				
				// Rejected entries are skipped so one bad node does not fail the whole list; five
				// nodes with one lacking "size" yield four folders.
				for(int i = 0; i < jsonArray.length(); i++){
					JSONObject obj = jsonArray.getJSONObject(i);
					Folder folder = Folder.createFolderFromJSONObject(obj);
				
					if(folder != null){
						mFolderList.mList.add(folder);
					}				
				}
			}
		} catch (JSONException e) {
			Util.log(TAG,"JSONException");
			// decode error
			mError = 200000005;
			// A bad element, array or shareCount also discards any folders already added.
			mFolderList = null;
		}

	}

	@Override
	public int getError() {
		return mError;
	}

}
