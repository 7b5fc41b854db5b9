package com.cyvolio.walkbox.protocol;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Request methods that each build a message with their parameters, register a
 * pending entry under a new task id, and post the message to the worker queue.
 * Each returns the task id, or -1 when no queue is available.
 */
public class FeedBox {

	/**
	 * Pending requests keyed by task id. Hashtable synchronizes each put and get, so request
	 * methods and the queue's thread can use it at the same time without extra locking per call.
	 * Hashtable rejects null keys and values; here every key is an autoboxed int and every value a
	 * freshly built entity, so neither is ever null.
	 */
	private Hashtable<Integer, ProtocolEntity> mBoxes;
	/**
	 * Every request method checks this for null first. While it is null, a call registers nothing,
	 * posts nothing and returns -1.
	 */
	private Handler mMessageQueue;

	/**
	 * Per-request state kept outside the message. The listener and the caller's userData stay
	 * here, so only the task id in arg1 ties a queued message back to them.
	 */
	private class ProtocolEntity {
		/**
		 * Starts false on every new entry, and no request method in this class changes it.
		 */
		public boolean mCancel;
		/**
		 * Always null when the request methods below create the entry.
		 */
		public Protocol mProtocol;
		public Handler mListener;
		public String mUserData;
		public ProtocolEntity(Protocol protocol, Handler listener,
				String userData) {
			mProtocol = protocol;
			mListener = listener;
			mUserData = userData;
			mCancel = false;
		}
	};

	/**
	 * Every request method follows the same order. It obtains a message carrying the request code
	 * and puts a task id into arg1. It registers the entity under that id, attaches the parameters
	 * and then posts. If there is no queue it returns -1.
	 */
	public int editFileProp(String userId, String nodeId, String desc,
			Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			// obtainMessage binds the message to mMessageQueue, so sendToTarget posts it back to
			// that same handler. The number only selects the request type, and each method in this
			// class passes a different one.
			Message msg = mMessageQueue
					.obtainMessage(312);
			// arg1 is the only link between this message and its entry in mBoxes, so it must stay
			// equal to the key used in the put below.
			msg.arg1 = getTaskID();
			// The entry is registered before the message is posted, so it already exists when the
			// queue's thread handles the message. If the message were posted first, the handler
			// could run and find no entry for this id.
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("userId", userId);
			b.putString("nodeId", nodeId);
			b.putString("desc", desc);
			// The handler reads the parameters back by key name and type. A renamed key or a
			// putString/putInt swap on either side makes the handler get null or 0 instead of the
			// value.
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int getFileDetail(String userId, String nodeId, Handler listener,
			String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(313);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("userId", userId);
			b.putString("nodeId", nodeId);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int getAudioDetail(String userId, String nodeId, Handler listener,
			String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(315);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("userId", userId);
			b.putString("nodeId", nodeId);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int getUserFollowingList(String userId, int pageNo,
			Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(500);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("userId", userId);
			// pageNo goes through unchecked, so zero or negative values reach the handler exactly
			// as given.
			b.putInt("pageNo", pageNo);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int getFolderFollowerList(String userId, String nodeId,
			int pageNo, Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(501);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("userId", userId);
			b.putString("nodeId", nodeId);
			b.putInt("pageNo", pageNo);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int addFolderFollower(String userId, String nodeId, Handler listener,
			String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(502);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("userId", userId);
			b.putString("nodeId", nodeId);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int removeFolderFollower(String userId, String nodeId,
			Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(503);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("userId", userId);
			b.putString("nodeId", nodeId);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	/**
	 * Both lists are stored as given. Their lengths are not compared here, and either may be null
	 * because Bundle accepts null values.
	 */
	public int addMultiFolderFollower(ArrayList<String> userIdList,
			ArrayList<String> nodeIdList, Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(512);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putStringArrayList("userIdList", userIdList);
			b.putStringArrayList("nodeIdList", nodeIdList);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int getMyStatus(String userId, String nodeId, Handler listener,
			String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(504);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("userId", userId);
			b.putString("nodeId", nodeId);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int getFolderAllList(String userId, String nodeId,
			Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(505);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("userId", userId);
			b.putString("nodeId", nodeId);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int getUserFollowerPage(String userId,
			int pageNo, Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(506);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("userId", userId);
			b.putInt("pageNo", pageNo);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int getUserFollowingPage(String userId,
			int pageNo, Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(507);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("userId", userId);
			b.putInt("pageNo", pageNo);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int getFolderFollowerPage(String userId, String nodeId,
			int pageNo, Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(508);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("userId", userId);
			b.putString("nodeId", nodeId);
			b.putInt("pageNo", pageNo);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int addUserFollower(String userId,
			Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(509);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("userId", userId);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int removeUserFollower(String userId,
			Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(510);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("userId", userId);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int checkFollowing(String userId,
			Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(511);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("userId", userId);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int getCommentList(String userId, String nodeId, int pageNo,
			Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(600);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("userId", userId);
			b.putString("nodeId", nodeId);
			b.putInt("pageno", pageNo);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int getCommentCount(String userId, String nodeId,
			Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(601);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("userId", userId);
			b.putString("nodeId", nodeId);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int addComment(String userId,
			String nodeId, String comment, String replyTo,
			Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(602);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("userId", userId);
			b.putString("nodeId", nodeId);
			b.putString("comment", comment);
			b.putString("replyTo", replyTo);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int inviteByEmail(String userId,
			String nodeId, String nodeName, int status, String emails,
			Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(700);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("userId", userId);
			b.putString("nodeId", nodeId);
			// status is the only int among string fields here, so the handler must read it with
			// getInt. It is not range-checked here.
			b.putInt("status", status);
			b.putString("nodeName", nodeName);
			b.putString("emails", emails);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int shareByEmail(String userId,
			String nodeId, String nodeName,
			int shareType,
			String content,
			String emails,
			Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(800);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("userId", userId);
			b.putString("nodeId", nodeId);
			b.putString("nodeName", nodeName);
			// shareType is stored as an int and passed through without checks, like status in
			// inviteByEmail.
			b.putInt("shareType", shareType);
			b.putString("content", content);
			b.putString("emails", emails);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int checkBind(String account, Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(900);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("account", account);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int checkPassword(String password, Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(901);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("password", password);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int sendSms(String number, Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(902);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("number", number);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int register(String account, String password, String nickname,
						String verifyCode, Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(903);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("account", account);
			b.putString("password", password);
			b.putString("nickname", nickname);
			b.putString("verifyCode", verifyCode);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	/**
	 * No Bundle is attached; only the request code and the task id travel. On the handling side
	 * getData() returns an empty Bundle, not null, so reads by key give null or 0.
	 */
	public int getVerifyKey(Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(904);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	/**
	 * pageSize and pageNo go through without range checks. A zero pageSize reaches the handler as
	 * given.
	 */
	public int search(String key, int pageSize, int pageNo,
			Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(1000);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("key", key);
			b.putInt("pageSize", pageSize);
			b.putInt("pageNo", pageNo);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int searchForStyleBox(String key, int pageNo,
			Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(1001);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("key", key);
			b.putInt("pageNo", pageNo);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	/**
	 * Unlike most requests this sends no userId. All three ints, filter included, go through
	 * unchecked.
	 */
	public int getMessageList(int pageNo, int pageSize, int filter,
			Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(1100);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putInt("pageNo", pageNo);
			b.putInt("pageSize", pageSize);
			b.putInt("filter", filter);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	/**
	 * msgIds and nodes are single strings. Any list encoding inside them is left to the caller and
	 * the handler; nothing here splits or checks them.
	 */
	public int deleteMessage(String msgIds, String nodes,
			Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(1101);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("msgIds", msgIds);
			b.putString("nodes", nodes);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	/**
	 * Like getVerifyKey, this posts only the request code and the task id, with no Bundle.
	 */
	public int getLatestMessage(Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(1102);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	/**
	 * Posts only the request code and the task id, with no Bundle.
	 */
	public int getMessageCount(Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(1103);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	/**
	 * isHd is stored with putBoolean, so the handler must read it with getBoolean. getInt or
	 * getString on that key returns the default instead.
	 */
	public int playVod(String userId, String path, boolean isHd,
			Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(1200);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("userId", userId);
			b.putString("path", path);
			b.putBoolean("isHd", isHd);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int playMusic(String userId, String path,
			Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(1201);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("userId", userId);
			b.putString("path", path);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int getPopular(int pageNo, Handler listener, String userData){
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(1300);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putInt("pageNo", pageNo);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	/**
	 * feedIdMin is kept as a String and is never parsed here, so a null or non-numeric value still
	 * reaches the handler as given.
	 */
	public int getNewsFeedEx(String userId, String feedIdMin, Handler listener, String userData){
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(1301);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("userId", userId);
			b.putString("feedIdMin", feedIdMin);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int getLike(String userId, int pageNo, Handler listener, String userData){
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(1302);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("userId", userId);
			b.putInt("pageNo", pageNo);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	/**
	 * Posts only the request code and the task id, with no Bundle.
	 */
	public int getMenu(Handler listener, String userData){
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(1303);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	/**
	 * Posts only the request code and the task id, with no Bundle.
	 */
	public int getPopularMenu(Handler listener, String userData){
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(1306);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}
}
