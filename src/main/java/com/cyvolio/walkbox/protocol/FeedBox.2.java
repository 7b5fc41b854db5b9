package com.cyvolio.walkbox.protocol;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.protocol.image.IconBox;
import com.cyvolio.walkbox.protocol.image.ImageBox;
import com.cyvolio.walkbox.utils.Util;
import java.util.Hashtable;
import java.util.List;

/**
 * Turns each call into a Message on mMessageQueue. The request code goes in what, a new task ID in
 * arg1 and the parameters in a Bundle. The caller's Handler and userData are remembered under that
 * task ID. Every queued request returns -1 when mMessageQueue is null.
 */
public class FeedBox {
	
	/**
	 * Target of every queued request. When it is null, those methods return -1 and send nothing.
	 */
	private Handler mMessageQueue;
	
	/** 消息的Key */
	private Hashtable<Integer, ProtocolEntity> mBoxes;
	
	/**
	 * Per-task record kept in mBoxes, whose key is the task ID placed in arg1 of the request's
	 * Message. mCancel starts as false, and every caller in this class passes a null Protocol.
	 */
	private class ProtocolEntity {
		
		public Protocol mProtocol;
		public Handler mListener;
		public String mUserData;
		public boolean mCancel;
		
		public ProtocolEntity(Protocol p, Handler handler, String userData) {
			mProtocol = p;
			mListener = handler;
			mUserData = userData;
			mCancel = false;
		}
	}
	
	/**
	 * 获取用户属性
	 * 
	 * @param userID
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int getUserProp(String userID, Handler handler, String userData) {
		// This check comes first, so a null queue means getTaskID is not called and mBoxes is left
		// unchanged.
		if (mMessageQueue == null) {
			return -1;
		}
		// Each queued request uses its own code in what; this one shares the "userId" key with
		// getUserBasicInfo but uses code 2 instead of 5.
		Message msg = mMessageQueue.obtainMessage(2);
		msg.arg1 = getTaskID();
		// The entry is stored under the task ID before the message is sent, so it already exists
		// by the time the message can be handled. The same ID is returned to the caller.
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userID);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
	
	/**
	 * 获取批量用户属性
	 * @param userIdList
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int getUserProps(List<String> userIdList, Handler handler, String userData) {
		int taskId = -1;
		// Returns -1 and queues nothing when the queue is missing or the list is null or empty. No
		// task ID is taken in that case.
		if(mMessageQueue != null && userIdList != null && userIdList.size() > 0) {
			// This request carries one comma-joined "userIds" string rather than a list.
			Message msg = mMessageQueue.obtainMessage(3);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
			
			// IDs are joined with commas in list order, so ["a", "b", "c"] becomes "a,b,c". A list
			// with one element is sent without any comma.
			String userIds = userIdList.get(0);
			for(int i = 1; i < userIdList.size(); i++)
			{
				userIds = userIds + "," + userIdList.get(i);
			}
			
			Bundle bundle = new Bundle();
			bundle.putString("userIds", userIds);
			msg.setData(bundle);
			msg.sendToTarget();
			
			return msg.arg1;
		}
		else
			return taskId;
	}
	
	/**
	 * 修改名称
	 * 
	 * @param newUsername
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int modifyUsername(String newUsername, Handler handler, String userData) {
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(4);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("newUsername", newUsername);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
	
	/**
	 * 获取指定用户基本信息
	 * @param userId
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int getUserBasicInfo(String userId, Handler handler, String userData) {
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(5);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
	
	/**
	 * 获取相似用户
	 * @param userId
	 * @param strength
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int getSimilarUser(String userId, int strength, Handler handler, String userData) {
		
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(6);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		// The strength is stored as an int, so the reader must use getInt.
		bundle.putInt("strength", strength);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
	
	/**
	 * 检查升级
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int checkUpgrade(Handler handler, String userData) {
		
		Util.log("FeedBox", "public int checkUpgrade");
		
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(7);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		// This request carries no Bundle at all, only the task ID in arg1.
		msg.sendToTarget();
		
		return msg.arg1;
	}
	
	/* 评论功能 */
	
	/**
	 * 获取我的评论信息
	 * 
	 * @param userId
	 * @param max
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int getUserFeed(String userId, String max, Handler handler, String userData) {
		if (mMessageQueue == null) {
			return -1;
		}
		// Comment requests use codes 100 to 102, folder and invitation requests use 200 to 210,
		// and file requests use 300 to 314. Each code must match what the queue's handler expects.
		Message msg = mMessageQueue.obtainMessage(100);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		bundle.putString("max", max);
		// The "max" value is passed through as a string without being parsed here.
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
	
	/**
	 * 获取我关注用户的信息
	 * 
	 * @param userId
	 * @param max
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int getNewsFeed(String userId, String max, Handler handler, String userData) {
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(101);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		bundle.putString("max", max);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
	
	/**
	 * 获取当前用户的评论信息
	 * @param userId
	 * @param feedIdMax
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int getUserFeedEx(String userId, String feedIdMax, Handler handler, String userData) {
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(102);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		// Uses the "feedIdMax" key, not "max", so the handler for 102 reads a different key than
		// the one for 100 and 101.
		bundle.putString("feedIdMax", feedIdMax);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
	
	/* 文件夹功能 */
	
	/**
	 * 获取文件夹列表
	 * 
	 * @param userId
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int getFolderList(String userId, Handler handler, String userData) {
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(200);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
	
	/**
	 * 获取文件夹内容
	 * 
	 * @param userId
	 * @param nodeId
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int getFolder(String userId, String nodeId, Handler handler, String userData) {
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(202);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		bundle.putString("nodeId", nodeId);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
	
	/**
	 * 创建文件夹
	 * @param userId
	 * @param path
	 * @param category
	 * @param desc
	 * @param status
	 * @param topic
	 * @param nodeId
	 * @param question
	 * @param answer
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int makeFolder(String userId, String path, int category,String desc,
			int status, boolean topic, String nodeId, String question, String answer,
			Handler handler, String userData) {
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(203);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		bundle.putString("path", path);
		// The category and status are ints and topic is a boolean. Keys are read by name, so the
		// order of the puts does not matter.
		bundle.putInt("category", category);
		bundle.putString("desc", desc);
		bundle.putBoolean("topic", topic);
		bundle.putString("nodeId", nodeId);
		bundle.putInt("status", status);
		bundle.putString("question", question);
		bundle.putString("answer", answer);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
	
	/**
	 * 删除文件夹
	 * 
	 * @param userId
	 * @param nodeId
	 * @param path
	 * @param name
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int removeFolder(String userId, String nodeId, String path, String name,
			Handler handler, String userData) {
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(204);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		bundle.putString("nodeId", nodeId);
		bundle.putString("path", path);
		bundle.putString("name", name);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
	
	/**
	 * 文件夹改名
	 * 
	 * @param folderUserId
	 * @param folderNodeId
	 * @param path
	 * @param name
	 * @param newName
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int renameFolder(String folderUserId, String folderNodeId, String path,
			String name, String newName, Handler handler, String userData) {
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(205);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		// The folder owner and node are stored under the plain "userId" and "nodeId" keys shared
		// by the other folder requests.
		bundle.putString("userId", folderUserId);
		bundle.putString("nodeId", folderNodeId);
		bundle.putString("path", path);
		bundle.putString("name", name);
		bundle.putString("newName", newName);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
	
	/**
	 * 获取文件夹属性
	 * 
	 * @param userId
	 * @param nodeId
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int getProp(String userId, String nodeId, Handler handler, String userData) {
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(206);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		bundle.putString("nodeId", nodeId);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
	
	/**
	 * 修改文件夹属性
	 * @param userId
	 * @param nodeId
	 * @param status
	 * @param category
	 * @param desc
	 * @param question
	 * @param answer
	 * @param name
	 * @param newName
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int editProp(String userId, String nodeId, int status,
			int category, String desc, String question, String answer, String name,String newName,
			Handler handler, String userData) {
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(207);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		bundle.putString("nodeId", nodeId);
		bundle.putInt("status", status);
		bundle.putInt("category", category);
		bundle.putString("desc", desc);
		bundle.putString("question", question);
		bundle.putString("answer", answer);
		bundle.putString("name", name);
		bundle.putString("newName", newName);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
	
	/**
	 * 修改协作者状态
	 * @param userId
	 * @param nodeId
	 * @param collaboratorId
	 * @param status
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int changeCollaboratorStatus(String userId, String nodeId, String collaboratorId, int status,
			Handler handler, String userData) {
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(208);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		bundle.putString("nodeId", nodeId);
		bundle.putString("collaboratorId", collaboratorId);
		bundle.putInt("status", status);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
	
	/* 邀请功能 */
	
	/**
	 * 发出申请
	 * 
	 * @param userId
	 * @param nodeId
	 * @param answer
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int apply(String userId, String nodeId, String answer, Handler handler, String userData) {
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(209);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		bundle.putString("nodeId", nodeId);
		bundle.putString("answer", answer);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
	
    /**
     * 同意
     * 
     * @param msgId
     * @param agreeUserId
     * @param userId
     * @param nodeId
     * @param handler
     * @param userData
     * @return
     */
	public int agree(int msgId, String agreeUserId, String userId,
            String nodeId, Handler handler, String userData) {
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(210);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		// The msgId is an int, while the user and node IDs are strings.
		bundle.putInt("msgId", msgId);
		bundle.putString("agreeUserId", agreeUserId);
		bundle.putString("userId", userId);
		bundle.putString("nodeId", nodeId);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
		
	/**
	 * 获取文件内容
	 * 
	 * @param userId
	 * @param nodeId
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int getFileContent(String userId, String nodeId, Handler handler, String userData) {
		if (mMessageQueue == null) {
			return -1;
		}
		// Request code 314 falls in the 300 range used by the file requests, even though this
		// method sits among the invitation calls.
		Message msg = mMessageQueue.obtainMessage(314);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		bundle.putString("nodeId", nodeId);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}

	/* 文件功能 */
	
	/**
	 * 获取文件列表
	 * 
	 * @param userId
	 * @param path
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int getFileList(String userId, String path, Handler handler, String userData) {
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(300);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		bundle.putString("path", path);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
	
	/**
	 * 获取文件列表
	 * 
	 * @param userId
	 * @param nodeId
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int getFileListByNode(String userId, String nodeId, Handler handler, String userData) {
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(301);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		bundle.putString("nodeId", nodeId);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
	
	/**
	 * 获取指定文件的缩略图
	 * 
	 * @param userId
	 * @param file
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int getFileThumb(String userId, File file, Handler handler, String userData) {
		if (mMessageQueue == null) {
			return -1;
		}
		// The File travels in msg.obj rather than in the Bundle; only the user ID goes into the
		// Bundle.
		Message msg = mMessageQueue.obtainMessage(302, file);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
	
	/**
	 * 获取指定url缩略图 (已移除,以后不用)
	 * 
	 * @param thumbUrl
	 * @param handler
	 * @param userData
	 */
	@Deprecated
	public int getThumb(String thumbUrl, Handler handler, String userData) {
		// Delegates with a thumbType of 0.
		return getThumb(thumbUrl, 0, handler, userData);
	}
	
	/**
	 * 获取指定url对应类型的缩略图 (已移除,以后不用)
	 * 
	 * @param thumbUrl
	 * @param thumbType
	 * @param handler
	 * @param userData
	 */
	@Deprecated
	public int getThumb(String thumbUrl, int thumbType, Handler handler, String userData) {
		// Unlike the queued requests, invalid input here returns 0, not -1. The thumbType must be
		// from 0 to 4 inclusive.
		if (thumbUrl == null || "".equals(thumbUrl) || thumbType < 0 || thumbType > 4) {
			return 0;
		}
		// This path goes straight to ImageBox and never touches mMessageQueue or mBoxes, so it
		// runs even when the queue is null. The 302 passed here is the same request code that
		// getFileThumb uses.
		ImageBox box = new ImageBox(handler, userData, 302);
		return box.getThumb(thumbUrl, thumbType);
	}
	
	/**
	 * 获取指定url对应尺寸的缩略图 (已移除,以后不用)
	 * 
	 * @param thumbUrl
	 * @param width
	 * @param height
	 * @param handler
	 * @param userData
	 */
	@Deprecated
	public int getThumb(String thumbUrl, int width, int height, Handler handler, String userData) {
		// Only negative sizes are rejected, so a width or height of 0 still reaches ImageBox.
		if (thumbUrl == null || "".equals(thumbUrl) || width < 0 || height < 0) {
			return 0;
		}
		ImageBox box = new ImageBox(handler, userData, 302);
		return box.getThumb(thumbUrl, width, height);
	}
	
	/**
	 * 获取文件夹最佳Icon (已移除,以后不用)
	 * 
	 * @param iconUrl
	 * @param code
	 * @param handler
	 * @param userData
	 */
	@Deprecated
	public int getBestFolderIcon(String iconUrl, String code, Handler handler, String userData) {
		// There is no argument check here; null or empty inputs are passed to ImageBox as they
		// are.
		ImageBox box = new ImageBox(handler, userData, 1306);
		return box.getBestFolderIcon(iconUrl, code);
	}
	
	/**
	 * 获取用户Icon (已移除,以后不用)
	 * 
	 * @param iconUrl
	 * @param userId
	 * @param handler
	 * @param userData
	 */
	@Deprecated
	public int getUserIcon(String iconUrl, String userId, Handler handler, String userData) {
		// Passes 0 as the code, unlike the 302 and 1306 used by the other ImageBox calls.
		ImageBox box = new ImageBox(handler, userData, 0);
		return box.getUserIcon(iconUrl, userId);
	}
	
	/**
	 * 加载指定Icon
	 * @param iconUrl
	 * @param listener
	 * @return
	 */
	public int loadIcon(String iconUrl, IconBox.OnLoadIconListener listener) {
		// Creates a new IconBox on every call. The result comes back through the listener rather
		// than a Handler, and nothing is registered in mBoxes.
		IconBox box = new IconBox();
		return box.loadIcon(iconUrl, listener);
	}
	
	/**
	 * 添加文件(上传文件)
	 * 
	 * @param userId
	 * @param nodeId
	 * @param path
	 * @param size
	 * @param handler
	 * @param userData
	 * @return
	 */
    public int addFile(String userId, String nodeId, String path, int size,
			Handler handler, String userData) {
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(303);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		bundle.putString("nodeId", nodeId);
		bundle.putString("path", path);
		// The size is stored as an int here, while saveFile stores its size as a long.
		bundle.putInt("size", size);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
	
	/**
	 * 删除文件
	 * 
	 * @param userId
	 * @param nodeId
	 * @param path
	 * @param name
	 * @param isDir
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int removeFile(String userId, String nodeId, String path, String name, boolean isDir,
			Handler handler, String userData) {
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(304);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		bundle.putString("nodeId", nodeId);
		bundle.putString("path", path);
		bundle.putString("name", name);
		// Stored as a boolean, so the reader must use getBoolean for "isDir".
		bundle.putBoolean("isDir", isDir);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
	/**
	 * 文件改名
	 * 
	 * @param folderUserId
	 * @param folderNodeId
	 * @param path
	 * @param name
	 * @param newName
	 * @param isFile
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int renameFile(String folderUserId, String folderNodeId, String path,
			String name, String newName, boolean isFile,Handler handler, String userData) {
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(305);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		// The folder owner and node are stored under the plain "userId" and "nodeId" keys, the
		// same as in renameFolder.
		bundle.putString("userId", folderUserId);
		bundle.putString("nodeId", folderNodeId);
		bundle.putString("path", path);
		bundle.putString("name", name);
		bundle.putString("newName", newName);
		// Stored as a boolean, so the reader must use getBoolean for "isFile".
		bundle.putBoolean("isFile", isFile);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
	/**
	 * 根据User ID 存入文件
	 * @param fromUserId
	 * @param fromPath
	 * @param toUserId
	 * @param toPath
	 * @param size
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int saveFile(String fromUserId, String fromPath, String toUserId, String toPath,
			long size,Handler handler, String userData) {
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(306);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("fromUserId", fromUserId);
		bundle.putString("fromPath", fromPath);
		bundle.putString("toUserId", toUserId);
		bundle.putString("toPath", toPath);
		// The size is stored as a long here but as an int in addFile. The reader must use getLong
		// for request 306 and getInt for request 303.
		bundle.putLong("size", size);
		msg.setData(bundle);
		msg.sendToTarget();
		return  msg.arg1;
	}
	/**
	 * 另存为文件
	 * @param fromUserId
	 * @param fromNodeId
	 * @param toUserId
	 * @param toPath
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int saveFileByNode(String fromUserId, String fromNodeId, String toUserId, String toPath,
			Handler handler, String userData) {
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(307);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("fromUserId", fromUserId);
		bundle.putString("fromNodeId", fromNodeId);
		bundle.putString("toUserId", toUserId);
		bundle.putString("toPath", toPath);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
	
	/**
	 * 获取文件或文件夹的节点以及状态
	 * @param userId
	 * @param nodeId
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int getNodeAndStatus(String userId, String nodeId, Handler handler, String userData) {
		
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(308);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		bundle.putString("nodeId", nodeId);
		msg.setData(bundle);
		msg.sendToTarget();

		return msg.arg1;
	}
	
	/**
	 * 获取预览文件信息
	 * @param userId
	 * @param nodeId
	 * @param filename
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int getPreviewInfo(String userId, String nodeId, String filename, Handler handler, String userData) {
		
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(309);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		bundle.putString("nodeId", nodeId);
		bundle.putString("filename", filename);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
	
	/**
	 * 获取统计信息
	 * @param userId
	 * @param nodeId
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int getCounts(String userId, String nodeId, Handler handler, String userData) {
		
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(310);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		bundle.putString("nodeId", nodeId);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
	
	/**
	 * 获取节点及状态(增强的)
	 * @param userId
	 * @param nodeId
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int getNodeAndStatusEx(String userId, String nodeId, Handler handler, String userData) {
		
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(311);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		bundle.putString("nodeId", nodeId);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
}
