/*
 * Applies the same request pattern as FileInfoManager to folder properties (message 206), folder
 * contents (202) and apply requests (209). Every listener, whatever its interface, goes into
 * mListenerMap under the current mRequestId string, which also travels as userData. The Handler
 * casts the stored listener to the interface its message type expects. Property and folder replies
 * with error 0 are cached under prefixed user-and-node keys, so repeats are answered synchronously
 * with result 0. Apply results are never cached.
 */
package com.cyvolio.walkbox.utils;

import android.os.Handler;
import android.os.Message;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.folder.Folder;
import com.cyvolio.walkbox.protocol.folder.Return;

import java.util.HashMap;
import java.util.Map;

public class FolderInfoManager {
	private final static String TAG = "FolderInfoManager"; 
	private FeedBox mFeedBox = null;
	/**
	 * Bound to the Looper of the thread that builds the manager, so all callbacks run on that
	 * thread.
	 */
	private Handler mFeedboxCallback = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 206:
				onGetFolderProp(msg.arg1, (Return.Prop)msg.obj, msg.getData().getString("userData"));
				break;
			case 202:
				onGetFolder(msg.arg1, (Folder)msg.obj, msg.getData().getString("userData"));
				break;
			case 209:
				onApply(msg.arg1, msg.getData().getString("userData"));
				break;
			default: break;
			}
		}
	};
	
	private long mRequestId = 0;
	/**
	 * Holds three listener types under one key space; a reply whose type does not match the stored
	 * listener fails the cast with ClassCastException.
	 */
	private Map<String, Object> mListenerMap = new HashMap<String, Object>();
	private Map<String, Object> mCache = new HashMap<String, Object>();
	private Map<String, String> mCacheKey = new HashMap<String, String>();
	
	public interface GetFolderProp {
		public void onGetFolderProp(int result, Return.Prop prop);
	}
	
	public interface GetFolder {
		public void onGetFolder(int result, Folder folder);
	}
	
	public interface Apply {
		public void onApply(int result);
	}
	
	public FolderInfoManager() {
		mFeedBox = FeedBox.getInstance();
	}
	
	@Override
	protected void finalize() throws Throwable {
		Util.log(TAG, "finalize,clear cache");
		mListenerMap.clear();
		mCache.clear();
		mCacheKey.clear();
		super.finalize();
	}
	
	public void getFolderProp(String userId, String nodeId, GetFolderProp listener) {
		// The "FolderProp_" and "Folder_" prefixes keep the property and contents caches apart for
		// the same user and node.
		Object obj = mCache.get("FolderProp_" + userId + nodeId);
		if(obj != null) {
			listener.onGetFolderProp(0, (Return.Prop)obj);
		} else {
			mCacheKey.put(mRequestId + "", "FolderProp_" + userId + nodeId);
			mListenerMap.put(mRequestId + "", listener);
			mFeedBox.getProp(userId, nodeId, mFeedboxCallback, mRequestId++ + "");		
		}
	}
	
	private void onGetFolderProp(int error, Return.Prop prop, String key) {
		
		// Only successful replies are cached; the listener is still told about failures.
		if(error==0) {
			String cachekey = mCacheKey.get(key);
			if(cachekey != null) {
				mCache.put(cachekey, prop);
				mCacheKey.remove(key);
			}
		}
		
		GetFolderProp l = (GetFolderProp)mListenerMap.get(key);
		Util.log(TAG, "GetFolderProp " + error + " key=" + key);
		if(l != null) {
			Util.log(TAG, "GetFolderProp ok");
			l.onGetFolderProp(error, prop);
			mListenerMap.remove(key);
		}
	}

	public void getFolder(String userId, String nodeId, GetFolder listener) {
		Object obj = mCache.get("Folder_" + userId + nodeId);
		if(obj != null) {
			listener.onGetFolder(0, (Folder)obj);
		} else {
			mCacheKey.put(mRequestId + "", "Folder_" + userId + nodeId);
			mListenerMap.put(mRequestId + "", listener);
			mFeedBox.getFolder(userId, nodeId, mFeedboxCallback, mRequestId++ + "");					
		}
	}
	
	private void onGetFolder(int error, Folder folder, String key) {
		
		if(error==0) {
			String cachekey = mCacheKey.get(key);
			if(cachekey != null) {
				mCache.put(cachekey, folder);
				mCacheKey.remove(key);
			}
		}
		
		GetFolder l = (GetFolder)mListenerMap.get(key);
		Util.log(TAG, "onGetFolder " + error + " key=" + key);
		if(l != null) {
			Util.log(TAG, "GetFolderProp ok");
			l.onGetFolder(error, folder);
			mListenerMap.remove(key);
		}
	}
	
	public void apply(String folderuserid, String foldernodeid, Apply listener) {
		mListenerMap.put(mRequestId + "", listener);
		// A null answer sends a plain apply, while applyQuestion sends the given answer; both
		// reply through onApply.
		mFeedBox.apply(folderuserid, foldernodeid, null, mFeedboxCallback, mRequestId++ + "");			
	}
	
	public void applyQuestion(String folderuserid, String foldernodeid, String answer, Apply listener) {
		mListenerMap.put(mRequestId + "", listener);
		mFeedBox.apply(folderuserid, foldernodeid, answer, mFeedboxCallback, mRequestId++ + "");			
	}
	
	/**
	 * Apply results touch no cache; the listener is called once and then removed, so a repeated
	 * reply is ignored.
	 */
	private void onApply(int error, String key) {
		Apply l = (Apply)mListenerMap.get(key);
		if(l != null) {
			l.onApply(error);
			mListenerMap.remove(key);
		}
	}
	
}
