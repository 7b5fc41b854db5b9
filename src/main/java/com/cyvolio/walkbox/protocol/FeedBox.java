package com.cyvolio.walkbox.protocol;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyvolio.walkbox.FeedBoxApplication;
import com.cyvolio.walkbox.protocol.image.tools.Box;
import com.cyvolio.walkbox.protocol.user.UserInfo;
import com.cyvolio.walkbox.utils.Util;
import java.util.Hashtable;

/**
 * Process-wide entry point for protocol requests. Requests are queued as Messages to one
 * background thread, and each is tracked by a task ID in mBoxes.
 */
public class FeedBox {

	private static final String TAG = "FeedBox";

	/* 本地Protocol请求及队列执行 */
	private class ProtocolEntity {

		/**
		 * Per-request record kept in mBoxes, keyed by task ID.
		 */
		public Protocol mProtocol;

		public Handler mListener;

		public String mUserData;

		/**
		 * Set by cancel(); it is never cleared once set.
		 */
		public boolean mCancel;

		public ProtocolEntity(Protocol prot, Handler listener, String data) {
			mProtocol = prot;
			mListener = listener;
			mUserData = data;
			mCancel = false;
		}
	}

	private class MessageThread extends Thread {

		private Looper mLooper;

		@Override
		public void run() {
			// Must run before the Handler is created, or the Handler has no looper on this thread
			// to attach to.
			Looper.prepare();
			// This Handler is bound to this worker thread's looper. Every message sent through
			// mMessageQueue is therefore handled here, off the caller's thread.
			mMessageQueue = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					killMessage(msg);
				}
			};
			// Set only after the Handler exists. A quit() arriving before this point finds mLooper
			// null and does nothing.
			mLooper = Looper.myLooper();
			Looper.loop();
		}

		public void quit() {
			if (mLooper != null) {
				mLooper.quit();
			}
		}
	}

	/**
	 * Private so that getInstance() is the only way to create the object. The message thread
	 * starts here, but its Handler is not ready until that thread runs.
	 */
	private FeedBox() {
		Util.log(TAG, "New a FeedBox Object");
		mMessageThread = new MessageThread();
		mMessageThread.start();

		mIDCreator = 0;
		mBoxes = new Hashtable<Integer, ProtocolEntity>();
	}

	private void showSessionInvalidIfNecessary(int status) {
		// 11: 会话失效
		if (11 == status) {
			FeedBoxApplication.showSessionInvalidToast();
		}
	}
	
	private int getTaskID() {
		Util.log(TAG, "getTaskID=" + (mIDCreator + 1));
		// Wraps from Integer.MAX_VALUE back to 0, not to a negative number, so IDs handed out here
		// are never negative. cancel() relies on that to tell these tasks apart from negative IDs
		// owned by Box.
		if (Integer.MAX_VALUE == mIDCreator) {
			mIDCreator = -1;
		}
		mIDCreator++;
		return mIDCreator;
	}

	/**
	 * Delegates to the static user store, so the current user is shared by the whole process
	 * rather than held per instance.
	 */
	public void setCurUser(UserInfo info) {
		setUserInfo(info);
	}

	public UserInfo getCurUser() {
		return getUserInfo();
	}

	/**
	 * Stops the worker looper and drops the thread reference. A second call does nothing because
	 * the field is nulled.
	 */
	public void release() {
		if (mMessageThread != null) {
			mMessageThread.quit();
			mMessageThread = null;
		}
	}

	public boolean cancel(int taskID) {
		boolean result = true;

		// Negative IDs never come from getTaskID(), so they skip the mBoxes lookup entirely.
		if (taskID < 0) {
			// Cancel request handled by Image service
			Box.cancelBox(taskID);
		} else {
			// Returns false only when a non-negative ID has no entry. Cancelling an ID that is
			// already cancelled still returns true.
			ProtocolEntity entity = mBoxes.get(taskID);
			if (entity == null) {
				result = false;
			} else {
				entity.mCancel = true;
				// Entries queued by the request methods start with a null Protocol. For those,
				// only mCancel is set and the listener is kept.
				if (entity.mProtocol != null) {
					entity.mProtocol.cancel();
					entity.mListener = null;
				}
			}
		}

		return result;
	}

	/**
	 * All request methods follow the same pattern. They take a fresh task ID, record the listener
	 * and caller data under it, and put the single argument in the message Bundle. The task ID is
	 * returned for use with cancel(), or -1 if the queue is not ready.
	 */
	public int queryNewbieTaskStatus(String userId, Handler listener,
			String data) {
		int id = -1;
		// mMessageQueue is assigned on the worker thread after start(). A request made before that
		// thread has prepared its looper returns -1 and queues nothing.
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(ACTION_QUERY_NEWBIETASK_STATUS);
		msg.arg1 = getTaskID();
		// The entity is registered under the task ID before sendToTarget(), so the entry already
		// exists when the worker thread handles the message.
		mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, data));

		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		msg.setData(bundle);
		msg.sendToTarget();
		id = msg.arg1;
		return id;
	}

	public int completeNewbieTask(String userId, Handler listener, String data) {
		int id = -1;
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(ACTION_COMPLETE_NEWBIETASK);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, data));

		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		msg.setData(bundle);
		msg.sendToTarget();
		id = msg.arg1;
		return id;
	}

	/**
	 * 文件适配：获取可用的软件
	 */
	public int getAvailableSoftware(String fileName, Handler listener,
			String data) {
		int id = -1;
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(ADAPT_GET_AVAILABLE_SOFTWARE);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, data));

		Bundle bundle = new Bundle();
		bundle.putString("fileName", fileName);
		msg.setData(bundle);
		msg.sendToTarget();
		id = msg.arg1;

		return id;
	}

	/**
	 * 文件适配：获取更多适用于该文件的软件.
	 */
	public int getMoreProperSoftware(String fileGcid, Handler listener,
			String data) {
		int id = -1;
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(ADAPT_GET_MORE_PROPER_SOFTWARE);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, data));

		Bundle bundle = new Bundle();
		bundle.putString("fileGcid", fileGcid);
		msg.setData(bundle);
		msg.sendToTarget();
		id = msg.arg1;

		return id;
	}

	/**
	 * 文件适配：获取软件详情.
	 */
	public int getSoftwareDetail(String resourceId, Handler listener,
			String data) {
		int id = -1;
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(ADAPT_GET_SOFTWARE_DETAIL);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, data));

		Bundle bundle = new Bundle();
		bundle.putString("resourceId", resourceId);
		msg.setData(bundle);
		msg.sendToTarget();
		id = msg.arg1;

		return id;
	}

	/**
	 * 实名认证：获取实名信息
	 */
	public int getRealNameInfoByGcid(String fileGcid, Handler listener,
			String data) {
		int id = -1;
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(REALNAME_GET_REALNAME_INFO);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, data));

		Bundle bundle = new Bundle();
		bundle.putString("gcid", fileGcid);
		msg.setData(bundle);
		msg.sendToTarget();
		id = msg.arg1;

		return id;
	}

	/**
	 * 用户信息管理：获取用户图标
	 */
	public int getUserIcon(String username, Handler listener, String data) {
		int id = -1;
		if (mMessageQueue == null) {
			return id;
		}
		Message msg = mMessageQueue.obtainMessage(USER_GET_USER_ICON);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, data));

		Bundle bundle = new Bundle();
		bundle.putString("username", username);
		msg.setData(bundle);
		msg.sendToTarget();
		id = msg.arg1;

		return id;
	}

	/**
	 * 用户信息管理：获取用户存储
	 */
	public int getUserStorage(String userId, Handler listener, String data) {
		int id = -1;
		if (mMessageQueue == null) {
			return id;
		}
		Message msg = mMessageQueue.obtainMessage(USER_GET_USER_STORAGE);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, data));

		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		msg.setData(bundle);
		msg.sendToTarget();
		id = msg.arg1;

		return id;
	}

	// 用于FeedBox程序环境的初始化及获取FeedBox对象
	private static FeedBox sInstance; // 单例模式实例

	private Hashtable<Integer, ProtocolEntity> mBoxes;

	private MessageThread mMessageThread;

	private Handler mMessageQueue;

	private int mIDCreator;

	/**
	 * Created lazily on the first call. Nothing here resets sInstance, so the same object is
	 * returned afterwards, even after release().
	 */
	public static FeedBox getInstance() {
		if (sInstance == null) {
			sInstance = new FeedBox();
		}

		Util.log(TAG, "getInstance: " + sInstance);

		return sInstance;
	}

	/* 检测网络是否可用 */
	private static boolean mIsWifi = false;

	private static boolean mIsWifiOnly = false;

	public static void setNet(boolean isWifi) {
		mIsWifi = isWifi;
	}

	public static void setNetConfig(boolean isWifiOnly) {
		mIsWifiOnly = isWifiOnly;
	}

	/**
	 * True unless Wi-Fi-only mode is on and the device is not on Wi-Fi. For example,
	 * mIsWifiOnly=true with mIsWifi=false gives false; mIsWifiOnly=false gives true whatever
	 * mIsWifi is.
	 */
	public static boolean isNetEnable() {
		return !mIsWifiOnly || mIsWifi;
	}

	/* 用户管理 */
	private static UserInfo sInfo;

	/**
	 * Loaded from storage on first access and cached afterwards.
	 */
	public static UserInfo getUserInfo() {
		if (sInfo == null) {
			sInfo = UserInfo.loadUserInfo(FeedBoxApplication.getContext());
		}

		return sInfo;
	}

	/**
	 * Updates the cache and persists it in one step, so the next getUserInfo() returns this object
	 * without reloading.
	 */
	public static void setUserInfo(UserInfo info) {
		sInfo = info;
		UserInfo.saveUserInfo(FeedBoxApplication.getContext(), sInfo);
	}

	/**
	 * Clears both the cache and the stored copy, so the next getUserInfo() reloads from storage
	 * after the clear.
	 */
	public static void clearUserInfo() {
		sInfo = null;
		UserInfo.clearUserInfo(FeedBoxApplication.getContext());
	}

	/**
	 * 把一个Runnable放入FeedBox的消息线程执行，只为了外部使用。如果FeedBox正常运行，返回TRUE。你可以根据返回值决定是否执行
	 * 你的放弃操作。
	 */
	public static boolean postRunnableInFeedBox(Runnable runner) {
		// Returns false when getInstance() has never been called or the worker Handler is not
		// ready yet. In that case the runnable is not queued at all.
		boolean result = false;
		if (sInstance != null && sInstance.mMessageQueue != null) {
			sInstance.mMessageQueue.post(runner);
			result = true;
		}
		return result;
	}

	/**
	 * 取消Runnable，只为了外部使用。
	 */
	public static void removeRunnableInFeedBox(Runnable runner) {
		// Does nothing under the same conditions in which postRunnableInFeedBox() would return
		// false.
		if (sInstance != null && sInstance.mMessageQueue != null) {
			sInstance.mMessageQueue.removeCallbacks(runner);
		}
	}

	/**
	 * Private service codes, grouped by hundreds per area: user 0-7, feed 100s, folder 200s, file
	 * 300s, find 400s, follow 500s, comment 600s, and so on.
	 */
	private static final int USER_GET_USER_ICON = 0;

	private static final int USER_GET_USER_STORAGE = 1;

	/*
	 * 各种服务代码的定义
	 */
	private static final int USER_GET_USER_PROP = 2;

	private static final int USER_GET_USER_PROPS = 3;

	private static final int USER_MODIFY_USERNAME = 4;
	
	private static final int USER_GET_USER_BASIC_INFO = 5;

	private static final int USER_GET_SIMILAR_USER = 6;

	private static final int USER_CHECK_UPGRADE = 7;
	
	private static final int FEED_GET_USER_FEED = 100;

	private static final int FEED_GET_FEED_LIST = 101;

	private static final int FEED_GET_USER_FEED_EX = 102;

	/* 文件 */
	private static final int FILE_GET_FILE_LIST = 300;

	private static final int FILE_GET_COUNTS = 310;

	private static final int FILE_GET_FILE_LIST_BY_NODE = 301;

	private static final int FILE_ADD_FILE = 303;

	private static final int FILE_GET_FILE_THUMB = 302;

	private static final int FILE_REMOVE_FILE = 304;

	private static final int FILE_EDIT_FILE_PROP = 312;

	private static final int FILE_GET_FILE_DETAIL = 313;

	private static final int FILE_RENAME_FILE = 305;

	private static final int FILE_SAVE_FILE = 306;

	private static final int FILE_SAVE_FILE_BY_NODE = 307;

	private static final int FILE_GET_NODE_STATUS = 308;

	private static final int FILE_GET_NODE_STATUS_EX = 311;

	private static final int FILE_GET_PREVIEW_INFO = 309;

	private static final int FILE_GET_FILE_CONTENT = 314;

	/* 音频 */
	private static final int FILE_GET_AUDIO_DETAIL = 315;

	/* 文件夹 */
	private static final int FOLDER_GET_FOLDER_LIST = 200;

	private static final int FOLDER_GET_FOLDER_LIST_BY_ITEMLIST = 201;

	private static final int FOLDER_GET_FOLDER = 202;

	private static final int FOLDER_MAKE_FOLDER = 203;

	private static final int FOLDER_REMOVE_FOLDER = 204;

	private static final int FOLDER_EDIT_PROP = 207;

	private static final int FOLDER_GET_PROP = 206;

	private static final int FOLDER_RENAME_FOLDER = 205;

	private static final int FOLDER_CHANGE_STATUS = 208;

	private static final int FOLDER_APPLY = 209;

	private static final int FOLDER_AGREE = 210;

	/* 文件夹跟随 */
	private static final int FOLLOW_GET_USER_FOLLOWING_LIST = 500;

	private static final int FOLLOW_GET_FOLDER_FOLLOWER_LIST = 501;

	private static final int FOLLOW_ADD_FOLDER_FOLLOWER = 502;

	private static final int FOLLOW_REMOVE_FOLDER_FOLLOWER = 503;

	private static final int FOLLOW_GET_MY_STATUS = 504;

	private static final int FOLLOW_GET_FOLDER_ALL_LIST = 505;

	private static final int FOLLOW_GET_USER_FOLLOWER_PAGE = 506;

	private static final int FOLLOW_GET_USER_FOLLOWING_PAGE = 507;

	private static final int FOLLOW_GET_FOLDER_FOLLOWER_PAGE = 508;

	private static final int FOLLOW_ADD_USER_FOLLOWER = 509;

	private static final int FOLLOW_REMOVE_USER_FOLLOWER = 510;

	private static final int FOLLOW_CHECK_FOLLOWING = 511;

	private static final int FOLLOW_ADD_MULTIFOLDER_FOLLOWER = 512;

	/* 留言 */
	private static final int MESSAGE_GET_MESSAGE_LIST = 1100;

	private static final int MESSAGE_GET_LATEST_MESSAGE = 1102;

	private static final int MESSAGE_DELETE_MESSAGE = 1101;

	private static final int MESSAGE_GET_MESSAGE_COUNT = 1103;

	private static final int FIND_GET_THEME_LIST = 400;

	private static final int FIND_GET_THEME_ITEM_LIST = 401;

	private static final int FIND_GET_LABEL_LIST = 402;

	private static final int FIND_GET_LABEL_ITEM_LIST = 403;

	/* 文件分享邮件 */
	private static final int SHARE_BY_EMAIL = 800;

	/* 文件邀请邮件 */
	private static final int INVITE_BY_EMAIL = 700;

	/* 用户注册 */
	private static final int REGISTER_CHECK_BIND = 900;

	private static final int REGISTER_CHECK_PASSWORD = 901;

	private static final int REGISTER_SEND_SMS = 902;

	private static final int REGISTER_REGISTER = 903;

	private static final int REGISTER_GET_VERIFY_CODE = 904;

	/* 游记 */
	private static final int WATERFALL_GET_NEWSFEED = 1301;

	private static final int WATERFALL_GET_LIKE = 1302;

	private static final int WATERFALL_GET_BEST = 1304;

	private static final int WATERFALL_GET_MENU = 1303;

	private static final int WATERFALL_GET_CATEGORYS = 1305;
	
	/* 游记 流行 */
	private static final int WATERFALL_GET_POPULAR = 1300;
	
	private static final int WATERFALL_GET_SINGLE_CATEGORY_POPULAR = 1307;
		
	private static final int WATERFALL_GET_POPULAR_MENU = 1306;
	
	private static final int WATERFALL_GET_NOVICEGUIDE_MENU = 1308;
	

	/* 游记风格馆 */
	private static final int STYLE_BOX_GET_USER = 1400;

	private static final int STYLE_BOX_GET_RECOMMEND = 1401;

	private static final int STYLE_BOX_GET_FOLLOWING = 1402;

	private static final int STYLE_BOX_GET_INTRODUCE = 1403;

	// 用户点播
	private static final int WALKBOX_PLAY_VOD = 1200;

	private static final int WALKBOX_PLAY_MUSIC = 1201;

	/* 搜索 */
	private static final int SEARCH_SEARCH = 1000;

	private static final int SEARCH_SEARCH_FOR_STYLE_BOX = 1001;

	/* 访问 */
	private static final int VISIT_GET_BROWSING_PAGE = 1503;

	private static final int VISIT_GET_FILE_USER_PAGE = 1502;

	private static final int VISIT_GET_COUNTS = 1504;

	// LIKE OR STORE
	private static final int VISIT_ADD_LIKE_OR_SAVE = 1500;

	private static final int VISIT_DEL_LIKE_OR_SAVE = 1501;
	
	// LIKE
	private static final int VISIT_ADD_LIKE = 1505;

	private static final int VISIT_DEL_LIKE = 1506;

	/* 评论 */
	private static final int COMMENT_GET_COMMENT_LIST = 600;

	private static final int COMMENT_GET_COMMENT_COUNT = 601;

	private static final int COMMENT_ADD_COMMENT = 602;

	/* 文件适配器 */
	private static final int FILE_ADAPTER_GET_ADAPTER = 1600;

	private static final int ADAPT_GET_AVAILABLE_SOFTWARE = 1800;

	private static final int ADAPT_GET_MORE_PROPER_SOFTWARE = 1801;

	private static final int ADAPT_GET_SOFTWARE_DETAIL = 1802;
	
	/* 获取实名 */
	private static final int REALNAME_GET_REALNAME_INFO = 1700;

	/* 新手任务 */
	private static final int NEWBIETASK_QUERY_NEWBIETASK_STATUS = 1900;

	private static final int NEWBIETASK_COMPLETE_NEWBIETASK = 1901;
	
	/**
	 * Public action codes exposed to callers. These form a separate table from the private service
	 * codes above.
	 */
	public static final int ACTION_GET_USER_ICON = 0;

	public static final int ACTION_GET_USER_STORAGE = 1;

	public static final int ACTION_GET_USER_PROP = 2;

	public static final int ACTION_GET_USER_PROPS = 3;

	public static final int ACTION_MODIFY_USERNAME = 4;
	
	public static final int ACTION_GET_USER_BASIC_INFO = 5;
	
	public static final int ACTION_GET_SIMILAR_USER = 6;
	
	public static final int ACTION_CHECK_UPGRADE = 7;
	
	public static final int ACTION_GET_FEED_LIST = 101;

	public static final int ACTION_GET_USER_FEED = 100;

	public static final int ACTION_GET_USER_FEED_EX = 102;

	public static final int ACTION_GET_FILE_LIST = 300;

	public static final int ACTION_GET_FILE_LIST_BY_NODE = 301;

	/**
	 * Equal names do not mean equal values across the two tables. For example, FILE_ADD_FILE is
	 * 303 while ACTION_ADD_FILE is 304.
	 */
	public static final int ACTION_ADD_FILE = 304;

	public static final int ACTION_GET_FILE_THUMB = 302;

	public static final int ACTION_GET_FOLDER_COVER = 303;

	public static final int ACTION_REMOVE_FILE = 305;

	public static final int ACTION_EDIT_FILE_PROP = 311;

	public static final int ACTION_GET_FILE_DETAIL = 312;

	public static final int ACTION_RENAME_FILE = 306;

	public static final int ACTION_SAVE_FILE = 307;

	public static final int ACTION_GET_COUNTS = 311;

	public static final int ACTION_SAVE_FILE_BY_NODE = 308;

	public static final int ACTION_GET_NODE_STATUS = 309;

	public static final int ACTION_GET_NODE_STATUS_EX = 310;

	public static final int ACTION_GET_AUDIO_DETAIL = 314;

	public static final int ACTION_GET_PREVIEW_INFO = 310;

	public static final int ACTION_GET_FILE_CONTENT = 313;

	public static final int ACTION_GET_FOLDER_LIST = 200;

	public static final int ACTION_GET_FOLDER_LIST_BY_ITEMLIST = 201;

	public static final int ACTION_GET_FOLDER = 202;

	public static final int ACTION_MAKE_FOLDER = 203;

	public static final int ACTION_REMOVE_FOLDER = 204;

	public static final int ACTION_EDIT_PROP = 207;

	public static final int ACTION_GET_PROP = 206;

	public static final int ACTION_RENAME_FOLDER = 205;

	public static final int ACTION_CHANGE_STATUS = 208;

	public static final int ACTION_APPLY = 209;

	public static final int ACTION_AGREE = 210;

	public static final int ACTION_GET_USER_FOLLOWING_LIST = 500;

	public static final int ACTION_GET_FOLDER_FOLLOWER_LIST = 501;

	public static final int ACTION_ADD_FOLDER_FOLLOWER = 502;

	public static final int ACTION_REMOVE_FOLDER_FOLLOWER = 503;

	public static final int ACTION_GET_MY_STATUS = 504;

	public static final int ACTION_GET_FOLDER_ALL_LIST = 505;

	public static final int ACTION_GET_USER_FOLLOWER_PAGE = 506;

	public static final int ACTION_GET_USER_FOLLOWING_PAGE = 507;

	public static final int ACTION_GET_FOLDER_FOLLOWER_PAGE = 508;

	public static final int ACTION_ADD_USER_FOLLOWER = 509;

	public static final int ACTION_REMOVE_USER_FOLLOWER = 510;

	public static final int ACTION_CHECK_FOLLOWING = 511;

	public static final int ACTION_ADD_MULTIFOLDER_FOLLOWER = 512;

	public static final int ACTION_GET_MESSAGE_LIST = 1100;

	public static final int ACTION_GET_LATEST_MESSAGE = 1102;

	public static final int ACTION_DELETE_MESSAGE = 1101;

	public static final int ACTION_GET_MESSAGE_COUNT = 1103;

	public static final int ACTION_GET_THEME_LIST = 400;

	public static final int ACTION_GET_THEME_ITME_LIST = 401;

	public static final int ACTION_GET_LABEL_LIST = 402;

	public static final int ACTION_GET_LABEL_ITEM_LIST = 403;

	public static final int ACTION_INVITE_BY_EMAIL = 700;

	public static final int ACTION_SHARE_BY_EMAIL = 800;

	public static final int ACTION_CHECK_BIND = 900;

	public static final int ACTION_CHECK_PASSWORD = 901;

	public static final int ACTION_SEND_SMS = 902;

	public static final int ACTION_REGISTER = 903;

	public static final int ACTION_GET_VERIFY_CODE = 904;

	public static final int ACTION_GET_NEWSFEED = 1301;

	public static final int ACTION_GET_LIKE = 1302;

	public static final int ACTION_GET_BEST = 1304;

	public static final int ACTION_GET_MENU = 1303;

	public static final int ACTION_GET_CATEGORYS = 1305;
	
	public static final int ACTION_GET_POPULAR = 1300;
	
	public static final int ACTION_GET_POPULAR_MENU = 1307;
	
	public static final int ACTION_GET_SINGLE_CATEGORY_POPULAR = 1308;
	
	public static final int ACTION_GET_NOVICEGUIDE_MENU = 1309;

	public static final int ACTION_GET_USER_STYLE_BOX = 1400;

	public static final int ACTION_GET_RECOMMEND_STYLE_BOX = 1401;

	public static final int ACTION_GET_FOLLOWING_STYLE_BOX = 1402;

	public static final int ACTION_GET_INTRODUCE_STYLE_BOX = 1403;

	public static final int ACTION_PLAY_VOD = 1200;

	public static final int ACTION_PLAY_MUSIC = 1201;

	public static final int ACTION_SEARCH = 1000;

	public static final int ACTION_SEARCH_FOR_STYLE_BOX = 1001;

	public static final int ACTION_GET_FILE_USER_PAGE = 1502;

	public static final int ACTION_GET_BROWSING_PAGE = 1503;

	public static final int ACTION_GET_VISIT_COUNTS = 1504;

	public static final int ACTION_ADD_LIKE_OR_SAVE = 1500;

	public static final int ACTION_DEL_LIKE_OR_SAVE = 1501;

	public static final int ACTION_ADD_LIKE = 1505;

	public static final int ACTION_DEL_LIKE = 1506;

	public static final int ACTION_GET_COMMENT_LIST = 600;

	public static final int ACTION_GET_COMMENT_COUNT = 601;

	public static final int ACTION_ADD_COMMENT = 602;

	public static final int ACTION_GET_ADAPTER = 1600;

	public static final int ACTION_GET_AVAILABLE_SOFTWARE = 1800;

	public static final int ACTION_GET_MORE_PROPER_SOFTWARE = 1801;

	public static final int ACTION_GET_SOFTWARE_DETAIL = 1802;
	
	public static final int ACTION_BEST_FOLDER_GET_ICON = 1306;
	
	public static final int ACTION_GET_REALNAMEINFO = 1700;

	public static final int ACTION_QUERY_NEWBIETASK_STATUS = 1900;

	public static final int ACTION_COMPLETE_NEWBIETASK = 1901;
}
