/*
 * Turns FeedBox's asynchronous node-status and comment-count calls into per-call listener
 * callbacks. Each request takes the current mRequestId as a string key, stores its listener under
 * that key, and sends the key as userData. The Handler reads the key back and routes the reply by
 * message type: 309 for node status, 601 for counts. Node-status replies with error 0 are cached,
 * so a repeat request for the same user and node is answered at once with result 0. Comment counts
 * are always fetched.
 */
package com.cyvolio.walkbox.utils;

import android.os.Handler;
import android.os.Message;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.file.Return;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileInfoManager {
	private final static String TAG = "FileInfoManager"; 

	private FeedBox mFeedBox = null;
	/**
	 * Created with the instance, so it binds to the constructing thread's Looper; replies run on
	 * that thread, and the manager must be built on a thread that has a Looper.
	 */
	private Handler mFeedboxCallback = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 309: 
				onGetNodeAndStatus(msg.arg1, (Return.NodeAndStatus)msg.obj, msg.getData().getString("userData"));
				break;
			case 601:
				onGetFileCommentCount(msg.arg1, (List<com.cyvolio.walkbox.protocol.comment.Return.Count>)msg.obj, msg.getData().getString("userData"));
				break;
			default: break;
			}
		}
	};
	
	/**
	 * Shared by both request kinds. For example, if it is 5, the maps get key "5" and FeedBox
	 * receives "5"; the post-increment then leaves 6 for the next call.
	 */
	private long mRequestId = 0;
	private Map<String, GetNodeAndStatusListener> mPropMap = new HashMap<String, GetNodeAndStatusListener>();
	private Map<String, GetFileCommentCountListener> mCommentCountMap = new HashMap<String, GetFileCommentCountListener>();
	private Map<String, String> mCommentNodeMap = new HashMap<String, String>();
	
	private Map<String, Object> mCache = new HashMap<String, Object>();
	private Map<String, String> mCacheKey = new HashMap<String, String>();
	
	public interface GetNodeAndStatusListener {
		public void onGetNodeAndStatus(int result, Return.NodeAndStatus nodestatus);
	}

	public interface GetFileCommentCountListener {
		public void onGetFileCommentCount(int result, String nodeId, int count);
	}
	
	public FileInfoManager() {
		mFeedBox = FeedBox.getInstance();
	}
	
	@Override
	protected void finalize() throws Throwable {
		Util.log(TAG, "finalize,clear cache");
		mCacheKey.clear();
		mCache.clear();
		mPropMap.clear();
		mCommentCountMap.clear();
		super.finalize();
	}
	
	public void getNodeAndStatus(String userId, String nodeId, GetNodeAndStatusListener listener) {
		// A cache hit calls the listener synchronously, before this method returns, and sends no
		// request.
		Object obj = mCache.get("NodeAndStatus_" + userId + nodeId);
		if(obj != null) {
			listener.onGetNodeAndStatus(0, (Return.NodeAndStatus)obj);
		} else {
			mCacheKey.put(mRequestId + "", "NodeAndStatus_" + userId + nodeId);
			mPropMap.put(mRequestId + "", listener);
			mFeedBox.getNodeAndStatus(userId, nodeId, mFeedboxCallback, mRequestId++ + "");		
		}
	}
	
	private void onGetNodeAndStatus(int error, Return.NodeAndStatus nodestatus, String requestkey) {
		
		// Only error 0 stores the result; the listener below is still called for any error code.
		if(error==0) {
			String cachekey = mCacheKey.get(requestkey);
			if(cachekey != null) {
				mCache.put(cachekey, nodestatus);
				mCacheKey.remove(requestkey);
			}
		}

		GetNodeAndStatusListener l = mPropMap.get(requestkey);
		Util.log(TAG, "onGetNodeAndStatus " + error + " key=" + requestkey);
		if(l != null) {
			Util.log(TAG, "onGetNodeAndStatus ok");
			l.onGetNodeAndStatus(error, nodestatus);
			// Removing the listener after the call means a second reply with the same key finds
			// none and is dropped.
			mPropMap.remove(requestkey);
		}
		
	}
	
	public void getFileCommentCount(String userId, String nodeId, GetFileCommentCountListener listener) {
		mCommentCountMap.put(mRequestId + "", listener);
		mCommentNodeMap.put(mRequestId + "", nodeId);
		mFeedBox.getCommentCount(userId, nodeId, mFeedboxCallback, mRequestId++ + "");					
	}
	
	private void onGetFileCommentCount(int error, List<com.cyvolio.walkbox.protocol.comment.Return.Count> countlist, String requestkey) {
		
		// With a null or empty list the listener is called with a count of 0.
		String nodeId = mCommentNodeMap.remove(requestkey);
		
		GetFileCommentCountListener l = mCommentCountMap.remove(requestkey);
		Util.log(TAG, "onGetFileCommentCount " + error + " key=" + requestkey);
		if(l != null) {
			Util.log(TAG, "onGetFileCommentCount ok");
			if (countlist != null && countlist.size() != 0){
				// Reports the node id and count from the first list element only, not the node id
				// that was requested.
				l.onGetFileCommentCount(error, countlist.get(0).mNodeId, countlist.get(0).mCount);
			} else {
				l.onGetFileCommentCount(error, nodeId, 0);
			}
		}
	}
}
