/*
 * Turns app requests into asynchronous protocol calls and sends each result back to a caller's
 * Handler, through one shared instance. Each public request method takes a task id from getTaskID,
 * stores a ProtocolEntity under that id in mBoxes, packs its arguments into a Bundle and queues a
 * message whose what is a request code and whose arg1 is the id, then returns the id at once.
 * MessageThread runs the looper that receives these messages; killMessage switches on the code and
 * calls a do* worker, which builds the matching protocol object, attaches it to the entry and
 * starts the call. The worker's listener shows the session toast on status 11, replies to the
 * caller's Handler unless cancel marked the entry, and then removes the entry. Static members also
 * hold the network flags and the cached current user, and PDFPreViewDownloadAdapter creates
 * per-page download tasks for a PDF preview.
 */
package com.cyvolio.walkbox.protocol;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cyvolio.walkbox.FeedBoxApplication;
import com.cyvolio.walkbox.protocol.adapt.AdaptProtocol;
import com.cyvolio.walkbox.protocol.adapt.AdaptSoftwareInfo;
import com.cyvolio.walkbox.protocol.adapt.SoftwareDetail;
import com.cyvolio.walkbox.protocol.adapt.SoftwareInfo;
import com.cyvolio.walkbox.protocol.comment.CommentList;
import com.cyvolio.walkbox.protocol.comment.CommentProtocol;
import com.cyvolio.walkbox.protocol.feed.FeedExList;
import com.cyvolio.walkbox.protocol.feed.FeedList;
import com.cyvolio.walkbox.protocol.feed.FeedProtocol;
import com.cyvolio.walkbox.protocol.feedback.FeedBackProtocol;
import com.cyvolio.walkbox.protocol.file.AudioDetail;
import com.cyvolio.walkbox.protocol.file.Counts;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.protocol.file.FileDetail;
import com.cyvolio.walkbox.protocol.file.FileList;
import com.cyvolio.walkbox.protocol.file.FileProtocol;
import com.cyvolio.walkbox.protocol.file.FileProxy;
import com.cyvolio.walkbox.protocol.file.FileProxyList;
import com.cyvolio.walkbox.protocol.fileadapter.FileAdapterData;
import com.cyvolio.walkbox.protocol.fileadapter.FileAdapterProtocol;
import com.cyvolio.walkbox.protocol.folder.FolderList;
import com.cyvolio.walkbox.protocol.folder.FolderProtocol;
import com.cyvolio.walkbox.protocol.folderstylebox.FolderStyleBox;
import com.cyvolio.walkbox.protocol.folderstylebox.FolderStyleBoxPage;
import com.cyvolio.walkbox.protocol.folderstylebox.FolderStyleBoxProtocol;
import com.cyvolio.walkbox.protocol.follow.FolderAllList;
import com.cyvolio.walkbox.protocol.follow.FolderFollowerList;
import com.cyvolio.walkbox.protocol.follow.FollowProtocol;
import com.cyvolio.walkbox.protocol.follow.FollowingState;
import com.cyvolio.walkbox.protocol.follow.Page;
import com.cyvolio.walkbox.protocol.follow.UserFollowingList;
import com.cyvolio.walkbox.protocol.image.IconBox;
import com.cyvolio.walkbox.protocol.image.ImageBox;
import com.cyvolio.walkbox.protocol.image.tools.Box;
import com.cyvolio.walkbox.protocol.invite.InviteProtocol;
import com.cyvolio.walkbox.protocol.message.MessageItemList;
import com.cyvolio.walkbox.protocol.message.MessageProtocol;
import com.cyvolio.walkbox.protocol.newbietask.NewbieTaskProtocol;
import com.cyvolio.walkbox.protocol.newbietask.TaskCompletedInfo;
import com.cyvolio.walkbox.protocol.newbietask.TaskStatus;
import com.cyvolio.walkbox.protocol.realname.RealNameProtocol;
import com.cyvolio.walkbox.protocol.register.RealNameInfo;
import com.cyvolio.walkbox.protocol.register.RegisterProtocol;
import com.cyvolio.walkbox.protocol.report.ReportProtocol;
import com.cyvolio.walkbox.protocol.search.SearchItemList;
import com.cyvolio.walkbox.protocol.search.SearchProtocol;
import com.cyvolio.walkbox.protocol.share.ShareProtocol;
import com.cyvolio.walkbox.protocol.stat.StatProtocol;
import com.cyvolio.walkbox.protocol.user.Return;
import com.cyvolio.walkbox.protocol.user.SimilarUserList;
import com.cyvolio.walkbox.protocol.user.UserBasicInfo;
import com.cyvolio.walkbox.protocol.user.UserInfo;
import com.cyvolio.walkbox.protocol.user.UserProp;
import com.cyvolio.walkbox.protocol.user.UserProtocol;
import com.cyvolio.walkbox.protocol.user.UserStorage;
import com.cyvolio.walkbox.protocol.visit.FileUserPage;
import com.cyvolio.walkbox.protocol.visit.VisitProtocol;
import com.cyvolio.walkbox.protocol.walkbox.MusicInfo;
import com.cyvolio.walkbox.protocol.walkbox.VodInfo;
import com.cyvolio.walkbox.protocol.walkbox.WalkboxProtocol;
import com.cyvolio.walkbox.protocol.waterfall.CategoryItem;
import com.cyvolio.walkbox.protocol.waterfall.MenuItem;
import com.cyvolio.walkbox.protocol.waterfall.NoviceGuideMenuItem;
import com.cyvolio.walkbox.protocol.waterfall.PopularMenuItem;
import com.cyvolio.walkbox.protocol.waterfall.PopularUserPage;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallNewsFeed;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallPage;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallProtocol;
import com.cyvolio.walkbox.protocol.weibo.WeiboInfo;
import com.cyvolio.walkbox.protocol.weibo.WeiboProtocol;
import com.cyvolio.walkbox.service.IFeedBoxService;
import com.cyvolio.walkbox.utils.Util;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class FeedBox {

	private static final String TAG = "FeedBox";

	/* 本地Protocol请求及队列执行 */
	private class ProtocolEntity {

		/**
		 * One pending request, kept in mBoxes under its task id. mProtocol is null while the
		 * message waits in the queue; the worker on the message thread sets it just before
		 * starting the call, and cancel only calls Protocol.cancel once it is set.
		 */
		public Protocol mProtocol;

		/**
		 * Handler that receives the reply. cancel clears it once a protocol is attached, and every
		 * completion callback checks it for null before building a reply, so a cleared listener
		 * means nothing is sent.
		 */
		public Handler mListener;

		/**
		 * The caller's own string, copied back unchanged under the 'userData' key of the reply's
		 * data Bundle so the caller can tie the reply to its context.
		 */
		public String mUserData;

		/**
		 * Set by cancel and read by the completion callbacks before replying. A request cancelled
		 * while still queued is started anyway; only its reply is dropped.
		 */
		public boolean mCancel;

		/**
		 * Every request method passes a null protocol here, because no protocol object exists
		 * until killMessage has dispatched the message on the message thread.
		 */
		public ProtocolEntity(Protocol prot, Handler listener, String data) {
			mProtocol = prot;
			mListener = listener;
			mUserData = data;
			mCancel = false;
		}
	}

	/**
	 * Owns the looper on which every request message and every posted Runnable is handled, one at
	 * a time in queue order. Its run method publishes the Handler into the outer mMessageQueue
	 * field, so request methods return -1 until the new thread has got that far.
	 */
	private class MessageThread extends Thread {

		private Looper mLooper;

		@Override
		public void run() {
			// prepare has to come before the Handler is built, because a Handler made without a
			// Looper argument binds to the current thread's looper and throws when there is none.
			Looper.prepare();
			// Assigned on the new thread. The constructor that started the thread does not wait
			// for this, so a request made right after the first getInstance can still find
			// mMessageQueue null and get -1.
			mMessageQueue = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					// Every request message, whatever its code, is passed to killMessage. Posted
					// Runnables carry a callback, so Handler.dispatchMessage runs them directly
					// and they never reach this method.
					killMessage(msg);
				}

				// The request methods read msg.arg1 after sendToTarget(); the looper recycles a
				// handled message and clears arg1, so a copy is queued and the caller's stays intact.
				@Override
				public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
					// Message.obtain(msg) copies what, arg1, arg2, obj, the target, the callback
					// and a copy of the data Bundle, so the worker sees the same request and a
					// posted Runnable still runs.
					return super.sendMessageAtTime(Message.obtain(msg), uptimeMillis);
				}
			};
			// Captured so that quit, called from another thread, can stop this particular looper.
			mLooper = Looper.myLooper();
			// Blocks here dispatching queued messages until quit is called; then run returns and
			// the thread ends.
			Looper.loop();
		}

		public void quit() {
			// mLooper is still null if quit runs before the new thread has reached myLooper, and
			// in that case no looper is stopped.
			if (mLooper != null) {
				mLooper.quit();
			}
		}
	}

	/**
	 * Private, so instances come only from getInstance. The message thread starts at once, while
	 * its Handler is filled in later by that thread itself.
	 */
	private FeedBox() {
		Util.log(TAG, "New a FeedBox Object");
		mMessageThread = new MessageThread();
		mMessageThread.start();

		// getTaskID increments before returning, so the first id handed out is 1.
		mIDCreator = 0;
		// Hashtable methods are synchronized. Entries are put by request methods on the caller's
		// thread and read, updated and removed by the workers and their completion callbacks.
		mBoxes = new Hashtable<Integer, ProtocolEntity>();
	}

	/**
	 * Called at the top of most completion callbacks, before the cancel check, so status 11 shows
	 * the toast even for a cancelled request whose reply is dropped. Any other status does nothing
	 * here.
	 */
	private void showSessionInvalidIfNecessary(int status) {
		// 11: 会话失效
		if (11 == status) {
			FeedBoxApplication.showSessionInvalidToast();
		}
	}
	
	/**
	 * Ids count up from 1. At Integer.MAX_VALUE the counter is set to -1 and then incremented, so
	 * the next id is 0 and counting starts again. Ids from here are never negative, which keeps
	 * them apart from the negative ids that cancel hands to Box.cancelBox.
	 */
	private int getTaskID() {
		Util.log(TAG, "getTaskID=" + (mIDCreator + 1));
		if (Integer.MAX_VALUE == mIDCreator) {
			mIDCreator = -1;
		}
		mIDCreator++;
		return mIDCreator;
	}

	/**
	 * Instance aliases of the static user accessors; setting the user also writes it to storage
	 * through setUserInfo, and reading may load it from storage on first use.
	 */
	public void setCurUser(UserInfo info) {
		setUserInfo(info);
	}

	public UserInfo getCurUser() {
		return getUserInfo();
	}

	/**
	 * Quits the message thread's looper, which stops it before any messages still waiting in the
	 * queue are handled. mBoxes, mMessageQueue and sInstance are left as they are, so getInstance
	 * keeps returning this object afterwards.
	 */
	public void release() {
		if (mMessageThread != null) {
			mMessageThread.quit();
			mMessageThread = null;
		}
	}

	/**
	 * Returns true for any negative id without further checks, and for a positive id that still
	 * has an entry. Returns false when there is no entry, which is also the case once the reply
	 * has been sent and the entry removed.
	 */
	public boolean cancel(int taskID) {
		boolean result = true;

		// getTaskID never produces a negative id, so such an id cannot be a key of mBoxes.
		if (taskID < 0) {
			// Cancel request handled by Image service
			Box.cancelBox(taskID);
		} else {
			ProtocolEntity entity = mBoxes.get(taskID);
			if (entity == null) {
				result = false;
			} else {
				// Marked even while the request is still queued; the worker then starts the
				// protocol as usual and the callback drops the reply when it sees the flag.
				entity.mCancel = true;
				// mProtocol is set only after the worker has run, so only then is there a call to
				// stop and a listener to drop; before that, mCancel alone keeps the reply from
				// being sent.
				if (entity.mProtocol != null) {
					entity.mProtocol.cancel();
					entity.mListener = null;
				}
			}
		}

		return result;
	}

	/**
	 * Queues code 1900 with 'userId'; doQueryNewbieTaskStatus passes it to NewbieTaskProtocol and
	 * replies with what 1900 and a TaskStatus. The returned id comes back as the reply's arg2 and
	 * is the key for cancel; -1 means the message thread has no Handler yet.
	 */
	public int queryNewbieTaskStatus(String userId, Handler listener,
			String data) {
		int id = -1;
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(ACTION_QUERY_NEWBIETASK_STATUS);
		// The id rides in arg1 of the queued message; the worker uses it to find the entry and
		// stores it on the protocol as user data.
		msg.arg1 = getTaskID();
		// The entry has to be stored before sendToTarget, because the worker looks it up and
		// dereferences it with no null check.
		mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, data));

		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		msg.setData(bundle);
		// sendToTarget only enqueues; the worker runs later on the message thread, so this method
		// returns before any network work starts.
		msg.sendToTarget();
		id = msg.arg1;
		return id;
	}

	/**
	 * Same flow as queryNewbieTaskStatus with code 1901; doCompleteNewbieTask replies with what
	 * 1901 and a TaskCompletedInfo as obj.
	 */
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
		// Code 1800 reaches doGetAvailableSoftware, which sends 'fileName' to
		// AdaptProtocol.getAvailableSoftware and replies with what 1800 and a SoftwareInfo in obj.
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
		// Code 1801; the gcid is stored under 'fileGcid', the key doGetMoreProperSoftware reads,
		// and the reply's obj is an AdaptSoftwareInfo.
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
		// Code 1802; 'resourceId' is the only argument, and the reply's obj is a SoftwareDetail.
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
		// Code 1700; the gcid is stored under the key 'gcid', which is what
		// doGetRealNameInfoByGcid reads, and the reply's obj is a RealNameInfo.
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
		// Code 0, the first case of killMessage's switch. The reply's obj is the icon URL string
		// from UserProtocol.GetUserIcon, not an image. Unlike the ImageBox overload further down,
		// this form goes through the queue and mBoxes and can be cancelled by its id.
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
		// Code 1; doGetUserStorage passes a null second argument to UserProtocol.GetUserStorage
		// and replies with a UserStorage.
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

	/**
	 * Pending requests keyed by task id. An entry lives from the request method's put until its
	 * completion callback removes it, and cancel can reach a request only within that window.
	 */
	private Hashtable<Integer, ProtocolEntity> mBoxes;

	/**
	 * Set to null by release; the constructor is the only place it is created.
	 */
	private MessageThread mMessageThread;

	/**
	 * MessageThread's Handler, assigned on that thread. Every request method checks it and returns
	 * -1 while it is null; postRunnableInFeedBox checks it too.
	 */
	private Handler mMessageQueue;

	/**
	 * Last id handed out by getTaskID; only getTaskID changes it after construction.
	 */
	private int mIDCreator;

	/**
	 * Creates the instance, and with it the message thread, on the first call. Later calls,
	 * including calls after release, return the same object.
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

	/**
	 * Records whether the current connection is Wi-Fi, for isNetEnable.
	 */
	public static void setNet(boolean isWifi) {
		mIsWifi = isWifi;
	}

	/**
	 * Records the Wi-Fi-only preference, for isNetEnable.
	 */
	public static void setNetConfig(boolean isWifiOnly) {
		mIsWifiOnly = isWifiOnly;
	}

	/**
	 * Network use is allowed unless Wi-Fi-only is set and the connection is not Wi-Fi. With
	 * isWifiOnly false the result is true whatever isWifi is; with isWifiOnly true it is true only
	 * when isWifi is also true.
	 */
	public static boolean isNetEnable() {
		return !mIsWifiOnly || mIsWifi;
	}

	/* 用户管理 */
	private static UserInfo sInfo;

	/**
	 * Loads the stored user on first access and caches it. After clearUserInfo the cache is null
	 * again, so the next call reloads from the storage that clearUserInfo has just cleared.
	 */
	public static UserInfo getUserInfo() {
		if (sInfo == null) {
			sInfo = UserInfo.loadUserInfo(FeedBoxApplication.getContext());
		}

		return sInfo;
	}

	/**
	 * Updates the cache and writes the same object to storage, so getUserInfo in a later process
	 * loads it back.
	 */
	public static void setUserInfo(UserInfo info) {
		sInfo = info;
		UserInfo.saveUserInfo(FeedBoxApplication.getContext(), sInfo);
	}

	/**
	 * Drops the cached user and the stored copy together, so both getUserInfo paths see the
	 * cleared state.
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
		// The Runnable runs on the message thread, after any request messages already queued.
		// Returns false, posting nothing, when getInstance has never been called or the thread's
		// Handler does not exist yet.
		boolean result = false;
		if (sInstance != null && sInstance.mMessageQueue != null) {
			// post goes through the sendMessageAtTime override, so the queued message is a copy,
			// but the copy keeps the same Runnable as its callback.
			sInstance.mMessageQueue.post(runner);
			result = true;
		}
		return result;
	}

	/**
	 * 取消Runnable，只为了外部使用。
	 */
	public static void removeRunnableInFeedBox(Runnable runner) {
		if (sInstance != null && sInstance.mMessageQueue != null) {
			// removeCallbacks matches queued messages by Runnable, which the copies keep, so a
			// post that has not run yet is removed; one that has already run is unaffected.
			sInstance.mMessageQueue.removeCallbacks(runner);
		}
	}

	/**
	 * The private codes are the what values queued on mMessageQueue and matched in killMessage.
	 * Most request methods and the switch use the same numbers as literals, so changing a code
	 * means changing the request method, the switch case and the constant together.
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

	private static final int USER_MODIFY_USER_ICON = 9;

	private static final int USER_MODIFY_USER_INFO = 10;
	
	private static final int FEED_GET_USER_FEED = 100;

	private static final int FEED_GET_FEED_LIST = 101;

	private static final int FEED_GET_USER_FEED_EX = 102;

	/* 文件 */
	private static final int FILE_GET_FILE_LIST = 300;

	/**
	 * Counts is request code 310 and the enhanced node status 311, matching getCounts and
	 * getNodeAndStatusEx; the file reply codes are numbered differently from these request codes.
	 */
	private static final int FILE_GET_COUNTS = 310;

	private static final int FILE_GET_FILE_LIST_BY_NODE = 301;

	/**
	 * File request codes do not equal the file ACTION_ reply codes: an add-file request is queued
	 * as 303 and answered with 304, ACTION_ADD_FILE, while 303 as a reply value is
	 * ACTION_GET_FOLDER_COVER.
	 */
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

	private static final int FOLLOW_BATCH_CHECK_FOLLOWING = 513;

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

	/* 频道 */
	private static final int WATERFALL_GET_CHANNEL_POPULAR_USER = 1309;

	private static final int WATERFALL_GET_CHANNEL_WATERFALL_FILE = 1310;

	private static final int WATERFALL_GET_CHANNEL_FOLDER_STYLE_BOX_PAGE = 1311;
	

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

	private static final int SEARCH_SEARCH_FOR_WATERFALL_FILE = 1002;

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

	/* 微博 */
	private static final int WEIBO_GET_WEIBO_INFO = 2000;

	private static final int WEIBO_UNBIND_WEIBO = 2001;

	private static final int WEIBO_SHARE_BY_WEIBO = 2002;

	/* 意见反馈 */
	private static final int FEEDBACK_SEND_FEEDBACK = 2100;
	
	/**
	 * The public ACTION_ codes are the what of replies sent to caller Handlers. Each reply has
	 * arg1 the error code, arg2 the task id returned by the request method, obj the result (null
	 * for some requests) and the caller's string under 'userData' in the data Bundle.
	 */
	public static final int ACTION_GET_USER_ICON = 0;

	public static final int ACTION_GET_USER_STORAGE = 1;

	public static final int ACTION_GET_USER_PROP = 2;

	public static final int ACTION_GET_USER_PROPS = 3;

	public static final int ACTION_MODIFY_USERNAME = 4;
	
	public static final int ACTION_GET_USER_BASIC_INFO = 5;
	
	public static final int ACTION_GET_SIMILAR_USER = 6;
	
	public static final int ACTION_CHECK_UPGRADE = 7;

	public static final int ACTION_MODIFY_USER_ICON = 9;

	public static final int ACTION_MODIFY_USER_INFO = 10;
	
	public static final int ACTION_GET_FEED_LIST = 101;

	public static final int ACTION_GET_USER_FEED = 100;

	public static final int ACTION_GET_USER_FEED_EX = 102;

	/**
	 * The file workers reply with hexadecimal literals that equal these values: for example 0x12c
	 * is 300, this constant, and 0x131 is 305, ACTION_REMOVE_FILE.
	 */
	public static final int ACTION_GET_FILE_LIST = 300;

	public static final int ACTION_GET_FILE_LIST_BY_NODE = 301;

	public static final int ACTION_ADD_FILE = 304;

	public static final int ACTION_GET_FILE_THUMB = 302;

	public static final int ACTION_GET_FOLDER_COVER = 303;

	public static final int ACTION_REMOVE_FILE = 305;

	public static final int ACTION_EDIT_FILE_PROP = 311;

	public static final int ACTION_GET_FILE_DETAIL = 312;

	public static final int ACTION_RENAME_FILE = 306;

	public static final int ACTION_SAVE_FILE = 307;

	/**
	 * 311 is also ACTION_EDIT_FILE_PROP, so a listener with both requests in flight tells the
	 * replies apart by arg2, the task id each request method returned.
	 */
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

	public static final int ACTION_BATCH_CHECK_FOLLOWING = 513;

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
	
	/**
	 * The popular menu is queued as 1306 and answered with this 1307; single-category popular is
	 * queued as 1307 and answered as 1308, and the novice guide menu is queued as 1308 and
	 * answered as 1309.
	 */
	public static final int ACTION_GET_POPULAR_MENU = 1307;
	
	public static final int ACTION_GET_SINGLE_CATEGORY_POPULAR = 1308;
	
	public static final int ACTION_GET_NOVICEGUIDE_MENU = 1309;

	/**
	 * Shares 1309 with ACTION_GET_NOVICEGUIDE_MENU, as 310 and 311 are shared above.
	 */
	public static final int ACTION_GET_CHANNEL_POPULAR_USER = 1309;

	public static final int ACTION_GET_CHANNEL_WATERFALL_FILE = 1310;

	public static final int ACTION_GET_CHANNEL_FOLDER_STYLE_BOX_PAGE = 1311;

	public static final int ACTION_GET_USER_STYLE_BOX = 1400;

	public static final int ACTION_GET_RECOMMEND_STYLE_BOX = 1401;

	public static final int ACTION_GET_FOLLOWING_STYLE_BOX = 1402;

	public static final int ACTION_GET_INTRODUCE_STYLE_BOX = 1403;

	public static final int ACTION_PLAY_VOD = 1200;

	public static final int ACTION_PLAY_MUSIC = 1201;

	public static final int ACTION_SEARCH = 1000;

	public static final int ACTION_SEARCH_FOR_STYLE_BOX = 1001;

	public static final int ACTION_SEARCH_FOR_WATERFALL_FILE = 1002;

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
	
	/**
	 * getBestFolderIcon passes this value to ImageBox. On the message queue 1306 is separately the
	 * popular-menu request code.
	 */
	public static final int ACTION_BEST_FOLDER_GET_ICON = 1306;
	
	public static final int ACTION_GET_REALNAMEINFO = 1700;

	public static final int ACTION_QUERY_NEWBIETASK_STATUS = 1900;

	public static final int ACTION_COMPLETE_NEWBIETASK = 1901;

	public static final int ACTION_GET_WEIBO_INFO = 2000;

	public static final int ACTION_UNBIND_WEIBO = 2001;

	public static final int ACTION_SHARE_BY_WEIBO = 2002;

	public static final int ACTION_SEND_FEEDBACK = 2100;
	
	/**
	 * 获取用户属性
	 * 
	 * @param userID
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int getUserProp(String userID, Handler handler, String userData) {
		// Literal 2 is USER_GET_USER_PROP; the worker passes a null second argument to
		// UserProtocol.GetUserProp and replies with a UserProp.
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(2);
		msg.arg1 = getTaskID();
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
		// Returns -1 without queuing when the list is null or empty, as well as when there is no
		// Handler. Otherwise the ids are joined with commas, so a list of u1, u2, u3 is sent as
		// 'u1,u2,u3' under 'userIds'.
		int taskId = -1;
		if(mMessageQueue != null && userIdList != null && userIdList.size() > 0) {
			Message msg = mMessageQueue.obtainMessage(3);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
			
			String userIds = userIdList.get(0);
			// Seeding with element 0 and starting the loop at index 1 puts a comma only between
			// ids; a one-element list is sent as that id alone.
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
		// Code 4; the reply has a null obj and reports the outcome only through arg1.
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
	 * 修改昵称及个人简介
	 */
	public int modifyUserInfo(String nickname, String personalSign, Handler handler, String userData) {
		// Code 10; both strings go in one Bundle, and doModifyUserInfo replies with
		// ACTION_MODIFY_USER_INFO and a null obj.
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(USER_MODIFY_USER_INFO);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("nickname", nickname);
		bundle.putString("personalSign", personalSign);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return msg.arg1;
	}
	
	/**
	 * 修改用户头像: iconPath is the local picture file that is uploaded.
	 */
	public int modifyUserIcon(String iconName, String iconPath, Handler handler, String userData) {
		// Code 9 (killMessage has no case 8); doModifyUserIcon passes both strings to
		// UserProtocol.ModifyUserIcon and replies with ACTION_MODIFY_USER_ICON and a null obj.
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(USER_MODIFY_USER_ICON);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("iconName", iconName);
		bundle.putString("iconPath", iconPath);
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
		// Code 5; doGetUserBasicInfo forwards the id to UserProtocol.GetUserBasicInfo and the
		// reply's obj is a UserBasicInfo.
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
		
		// Code 6; strength goes in as an int and is read back with getInt, so it reaches
		// UserProtocol.GetSimilarUser unchanged, and the reply is a SimilarUserList.
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(6);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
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
		
		// Code 7 carries no Bundle because doCheckUpgrade reads no arguments. Its callback, unlike
		// most, does not pass the error to showSessionInvalidIfNecessary; the reply's obj is a
		// ChechUpgradeReturn.
		Util.log("FeedBox", "public int checkUpgrade");
		
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(7);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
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
		// Code 100; 'max' stays a string end to end and goes unchanged to
		// FeedProtocol.getUserFeed, with a FeedList in the reply.
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(100);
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
	 * 获取我关注用户的信息
	 * 
	 * @param userId
	 * @param max
	 * @param handler
	 * @param userData
	 * @return
	 */
	public int getNewsFeed(String userId, String max, Handler handler, String userData) {
		// Code 101 is handled by doGetFeedList, which calls FeedProtocol.getNewsFeed and replies
		// with what 101, ACTION_GET_FEED_LIST.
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
		// Code 102; 'feedIdMax' is forwarded to FeedProtocol.getUserFeedEx and the reply is a
		// FeedExList.
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(102);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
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
		// Code 200; doGetFolderList passes a null second argument to FolderProtocol.getFolderList
		// and replies with the whole FolderList.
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
		// Code 202 reuses FolderProtocol.getFolderList with one-element user and node id lists,
		// and replies with the first folder of the result rather than the list.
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
		// Code 203; doMakeFolder reads all nine values back under the same keys and replies with
		// whatever FolderProtocol.mkDir returned. status and category travel as ints, topic as a
		// boolean.
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(203);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		bundle.putString("path", path);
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
		// Code 204; when the server error code is 0 the reply's arg1 is replaced by the status of
		// the first commit entry, so a per-entry result shows up in arg1.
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
		// Code 205; the folder's owner and node go under the same 'userId' and 'nodeId' keys as
		// other requests, and the reply carries the CommitList with the error code as received.
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(205);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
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
		// Code 206; the worker passes a null third argument to FolderProtocol.getProp and replies
		// with a folder Return.Prop.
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
		// Code 207; both the old and new names are sent, and the reply's obj is the Integer etag
		// from FolderProtocol.editProp.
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
		// Code 208; collaboratorId and the int status are read back by doChangeCollaboratorStatus,
		// and the reply's obj is the Integer the protocol reports.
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
		// Code 209; the answer string goes with the folder's ids to FolderProtocol.apply, and the
		// reply's obj is an Integer.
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
		// Code 210; msgId is an int in the Bundle, read with getInt, and the reply has a null obj.
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(210);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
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
		// Code 314; doGetFileContent replies with 0x139, which is 313, ACTION_GET_FILE_CONTENT,
		// and a FileDetail.
		if (mMessageQueue == null) {
			return -1;
		}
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
		// No 'pageNo' is stored, and Bundle.getInt returns 0 for a missing key, so doGetFileList
		// asks FileProtocol.getFileList for page 0.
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
	 * 获取文件列表的第pageNo页; the reply is the same as getFileList's, with the page fields set.
	 */
	public int getFileList(String userId, String path, int pageNo, Handler handler, String userData) {
		// Same code 300 as the two-argument form, with pageNo stored: a pageNo of 2 reaches
		// FileProtocol.getFileList as 2, and the reply is a FileList with what 0x12c, 300.
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(FILE_GET_FILE_LIST);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		bundle.putString("path", path);
		bundle.putInt("pageNo", pageNo);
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
		// Code 301; the worker calls FileProtocol.getFileListByNode and replies with 0x12d, which
		// is 301, ACTION_GET_FILE_LIST_BY_NODE.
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
		// The File travels in msg.obj, not the Bundle; the queued copy keeps obj, and
		// doGetFileThumb casts it back. The reply is 0x12e, 302, with a path string.
		if (mMessageQueue == null) {
			return -1;
		}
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
		// Delegates with thumbType 0, which passes the range check of the next overload.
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
		// A null or empty URL, or a type outside 0 to 4, returns 0 without creating an ImageBox.
		// Neither path stores an mBoxes entry or uses the message queue.
		if (thumbUrl == null || "".equals(thumbUrl) || thumbType < 0 || thumbType > 4) {
			return 0;
		}
		// 302 has the value of ACTION_GET_FILE_THUMB.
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
		// A null or empty URL or a negative size returns 0; a width or height of 0 passes the
		// check.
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
		// No argument check here: iconUrl and code go straight to ImageBox together with 1306.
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
		// Takes a URL and user id and goes through ImageBox with 0, the value of
		// ACTION_GET_USER_ICON, instead of the message queue used by the two-string overload.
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
		// Bypasses the message queue and mBoxes: the result comes back through the
		// OnLoadIconListener, and the returned int is whatever IconBox.loadIcon gives.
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
		// Code 303; size is an int here, while saveFile sends a long. The reply is 0x130, which is
		// 304, ACTION_ADD_FILE, with a FileProxy.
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
		// Code 304; isDir is a boolean read back with getBoolean, and the reply is 0x131, 305,
		// ACTION_REMOVE_FILE, with a RemoveRtn.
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
		// Code 305; isFile is read back with getBoolean, and the reply is 0x132, 306,
		// ACTION_RENAME_FILE, with a FileProxyList.
		if (mMessageQueue == null) {
			return -1;
		}
		Message msg = mMessageQueue.obtainMessage(305);
		msg.arg1 = getTaskID();
		mBoxes.put(msg.arg1, new ProtocolEntity(null, handler, userData));
		Bundle bundle = new Bundle();
		bundle.putString("userId", folderUserId);
		bundle.putString("nodeId", folderNodeId);
		bundle.putString("path", path);
		bundle.putString("name", name);
		bundle.putString("newName", newName);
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
		// Code 306; size goes as a long and is read with getLong, so values above
		// Integer.MAX_VALUE survive the trip. The reply is 0x133, 307, ACTION_SAVE_FILE, with a
		// SaveRtn.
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
		// Code 307; the reply is 0x134, 308, ACTION_SAVE_FILE_BY_NODE, with a null obj.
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
		
		// Code 308; the reply is 0x135, 309, ACTION_GET_NODE_STATUS, with a NodeAndStatus.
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
		
		// Code 309; the filename goes with the ids to FileProtocol.getPreviewInfo, and the reply
		// is 0x136, 310, ACTION_GET_PREVIEW_INFO, with an obj typed only as Object.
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
		
		// Code 310 (FILE_GET_COUNTS); the reply is 0x137, 311, ACTION_GET_COUNTS, with a file
		// Counts.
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
		
		// Code 311; the reply is 0x136, 310, ACTION_GET_NODE_STATUS_EX, with a NodeAndStatusEx.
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

	/**
	 * Code 312; the reply is 0x137, 311, ACTION_EDIT_FILE_PROP, with a null obj. taskId stays -1
	 * unless a message was sent.
	 */
	public int editFileProp(String userId, String nodeId, String desc,
			Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(312);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("userId", userId);
			b.putString("nodeId", nodeId);
			b.putString("desc", desc);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	/**
	 * Code 313; the reply is 0x138, 312, ACTION_GET_FILE_DETAIL, with a FileDetail, the same type
	 * getFileContent's reply carries.
	 */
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

	/**
	 * Code 315; doGetAudioDetail replies with what 314, ACTION_GET_AUDIO_DETAIL, and an
	 * AudioDetail.
	 */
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

	/**
	 * Code 500; pageNo travels as an int, and the reply is a UserFollowingList.
	 */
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
			b.putInt("pageNo", pageNo);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	/**
	 * Code 501; user id, node id and page go to FollowProtocol.getFolderFollowerList, and the
	 * reply is a FolderFollowerList.
	 */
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

	/**
	 * Code 502; the reply's obj is the Integer FollowProtocol.addFolderFollower reports.
	 */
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

	/**
	 * Code 503, the reverse of addFolderFollower with the same keys; the reply's obj is an
	 * Integer.
	 */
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
	 * Code 512; both lists are stored with putStringArrayList and read back with
	 * getStringArrayList, then passed as two separate arguments to
	 * FollowProtocol.addMutiFolderFollower. The reply's obj is an Integer.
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

	/**
	 * Code 504; the reply is a follow Return.MyStatus for the given folder.
	 */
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

	/**
	 * Code 505; the reply is a FolderAllList for the given folder.
	 */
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

	/**
	 * Code 506; the reply is a follow Page, the type the following-page and folder-follower-page
	 * requests also use.
	 */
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

	/**
	 * Code 507; same keys as getUserFollowerPage, and the reply is a Page.
	 */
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

	/**
	 * Code 508; the node id limits the page to one folder's followers, and the reply is a Page.
	 */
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

	/**
	 * Code 509; the reply has a null obj and reports only the error code.
	 */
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

	/**
	 * Code 510; the worker uses the same AddOrRemoveUserFollowerListener as addUserFollower and
	 * replies with a null obj.
	 */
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

	/**
	 * Code 511; the reply's obj is the Integer FollowProtocol.checkFollowing reports.
	 */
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

	/**
	 * The ids go as one comma-joined "userIds" string, like getUserProps.
	 */
	public int batchCheckFollowing(List<String> userIdList,
			Handler listener, String userData) {
		// Code 513; a list of a and b is sent as 'a,b', and the reply's obj is a List of
		// FollowingState.
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(FOLLOW_BATCH_CHECK_FOLLOWING);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("userIds", TextUtils.join(",", userIdList));
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	/**
	 * Code 600; the page goes under lowercase 'pageno', the key doGetCommentList reads, unlike the
	 * 'pageNo' key of other requests, so both sides must be changed together.
	 */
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

	/**
	 * Code 601; the reply is a List of comment Return.Count.
	 */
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

	/**
	 * Code 602; doAddComment passes the comment first and then userId, nodeId and replyTo to
	 * CommentProtocol.add, and replies with an Integer.
	 */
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

	/**
	 * Code 700; 'emails' is one string passed to InviteProtocol as it is, and the worker passes
	 * status before nodeName.
	 */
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
			b.putInt("status", status);
			b.putString("nodeName", nodeName);
			b.putString("emails", emails);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	/**
	 * Code 800; doShareByEmail calls ShareProtocol.shareByEmail with emails, userId, nodeName,
	 * content, nodeId and shareType in that order, which differs from this method's parameter
	 * order.
	 */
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
			b.putInt("shareType", shareType);
			b.putString("content", content);
			b.putString("emails", emails);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	/**
	 * Code 2000 with no Bundle; the reply's obj is a WeiboInfo.
	 */
	public int getWeiboInfo(Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(WEIBO_GET_WEIBO_INFO);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	/**
	 * Code 2001; the int the protocol's callback receives besides the error is not passed on, and
	 * the reply's obj is null.
	 */
	public int unBindWeibo(String weiboName, Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(WEIBO_UNBIND_WEIBO);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("weiboName", weiboName);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	/**
	 * type is one of WeiboProtocol.TYPE_SHARE_*.
	 */
	public int shareByWeibo(String weiboName, String content,
			String userId, String nodeId, int type,
			Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(WEIBO_SHARE_BY_WEIBO);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("weiboName", weiboName);
			b.putString("content", content);
			b.putString("userId", userId);
			b.putString("nodeId", nodeId);
			b.putInt("type", type);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	public int sendFeedBack(String title, String content, String link,
			Handler listener, String userData) {
		// Code 2100; the int result of FeedBackProtocol.SendFeedBack is dropped, so the reply
		// carries only the error code.
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(FEEDBACK_SEND_FEEDBACK);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("title", title);
			b.putString("content", content);
			b.putString("link", link);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	/**
	 * Code 900; the registration callbacks for codes 900 to 904 do not call
	 * showSessionInvalidIfNecessary, so status 11 here shows no toast. The reply's obj is the
	 * response string.
	 */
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

	/**
	 * Code 901; the reply's obj is the string RegisterProtocol.checkPassword reports.
	 */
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

	/**
	 * Code 902; the number goes unchanged to RegisterProtocol.sendSms, and the reply carries a
	 * string.
	 */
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

	/**
	 * Code 903; the four strings reach RegisterProtocol.register in the order account, password,
	 * nickname, verifyCode, and the reply carries a string.
	 */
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
	 * Code 904 is handled by doGetVerifyCode, which takes no arguments and replies with a byte
	 * array as obj.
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
	 * Code 1000; pageSize and pageNo both go to SearchProtocol.search, and the reply is a
	 * SearchItemList.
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

	/**
	 * Code 1001; no page size is sent, and the reply is a FolderStyleBoxPage.
	 */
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
	 * Code 1002; the key and page go to SearchProtocol.searchForWaterfallFile, and the reply is a
	 * WaterfallPage.
	 */
	public int searchForWaterfallFile(String key, int pageNo,
			Handler listener, String userData) {
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(SEARCH_SEARCH_FOR_WATERFALL_FILE);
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
	 * Code 1100; the three ints go to MessageProtocol.getList in the same order, and the reply is
	 * a MessageItemList.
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
	 * Code 1101; both strings are passed unchanged to MessageProtocol.delete, and the reply's obj
	 * is null.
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
	 * Code 1102 with no Bundle; the reply is a message Return.LatestCount.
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
	 * Code 1103 with no Bundle; the reply's obj is an Integer count.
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
	 * Code 1200; isHd is a boolean in the Bundle. Like the registration group, the play callbacks
	 * skip the session toast; the reply is a VodInfo.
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

	/**
	 * Code 1201; user id and path go to WalkboxProtocol.playMusic, and the reply is a MusicInfo.
	 */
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

	/**
	 * Code 1300; only the page number is sent, and the reply is a WaterfallPage.
	 */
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
	 * Code 1301 goes to doGetNewsFeed and WaterfallProtocol, while getNewsFeed uses code 101 and
	 * FeedProtocol; this reply is a WaterfallNewsFeed.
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

	/**
	 * Code 1302; user id and page go to WaterfallProtocol.getLike, and the reply is a
	 * WaterfallPage.
	 */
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
	 * Code 1303 with no Bundle; the reply is a List of MenuItem.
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
	 * Queued as 1306 and answered with what 1307, ACTION_GET_POPULAR_MENU; the obj is a List of
	 * PopularMenuItem.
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

	/**
	 * The three channel requests below page through one channel, named by its code.
	 */
	public int getChannelPopularUser(String code, int pageNo, Handler listener, String userData){
		// Code 1309; the reply uses the same value and carries a PopularUserPage.
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(WATERFALL_GET_CHANNEL_POPULAR_USER);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("code", code);
			b.putInt("pageNo", pageNo);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	/**
	 * Code 1310; the worker uses WaterfallProtocol's GetSinglePopularListener and replies with a
	 * WaterfallPage.
	 */
	public int getChannelWaterfallFile(String code, int pageNo, Handler listener, String userData){
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(WATERFALL_GET_CHANNEL_WATERFALL_FILE);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("code", code);
			b.putInt("pageNo", pageNo);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

	/**
	 * Code 1311; the worker uses WaterfallProtocol's GetBestListener and replies with a
	 * FolderStyleBoxPage.
	 */
	public int getChannelFolderStyleBoxPage(String code, int pageNo, Handler listener, String userData){
		int taskId = -1;
		if (mMessageQueue != null) {
			Message msg = mMessageQueue
					.obtainMessage(WATERFALL_GET_CHANNEL_FOLDER_STYLE_BOX_PAGE);
			msg.arg1 = getTaskID();
			mBoxes.put(msg.arg1, new ProtocolEntity(null, listener, userData));
			Bundle b = new Bundle();
			b.putString("code", code);
			b.putInt("pageNo", pageNo);
			msg.setData(b);
			msg.sendToTarget();
			taskId = msg.arg1;
		}
		return taskId;
	}

    public int getBest(String themeCode, int pageNo, Handler listener, String userData) {
        // Code 1304; the explicit Integer.valueOf is the same boxing the other request methods get
        // implicitly. The reply is a FolderStyleBoxPage.
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1304);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        Bundle b = new Bundle();
        b.putString("themeCode", themeCode);
        b.putInt("pageNo", pageNo);
        msg.setData(b);
        msg.sendToTarget();
        return msg.arg1;
    }

    public int getCategorys(Handler listener, String userData) {
        // Code 1305 with no Bundle; the reply is a List of CategoryItem.
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1305);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        msg.sendToTarget();
        return msg.arg1;
    }

    public int getSingleCategoryPopular(String code,int pageNo, Handler listener, String userData) {
        // Queued as 1307 and answered as 1308, ACTION_GET_SINGLE_CATEGORY_POPULAR, with a
        // WaterfallPage.
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1307);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        Bundle b = new Bundle();
        b.putString("code",code);
        b.putInt("pageNo", pageNo);
        msg.setData(b);
        msg.sendToTarget();
        return msg.arg1;
    }

    public int getNoviceGuideMenu(Handler listener, String userData) {
        // Queued as 1308 and answered as 1309, ACTION_GET_NOVICEGUIDE_MENU, with a List of
        // NoviceGuideMenuItem.
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1308);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        msg.sendToTarget();
        return msg.arg1;
    }

    public int getUserStyleBox(String userId, Handler listener, String userData) {
        // Code 1400; the reply is a List of FolderStyleBox for the given user.
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1400);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        Bundle b = new Bundle();
        b.putString("userId", userId);
        msg.setData(b);
        msg.sendToTarget();
        return msg.arg1;
    }

    public int getRecommendStyleBox(String userId, int pageNo, int pageSize, Handler listener, String userData) {
        // Code 1401; pageSize is sent along with pageNo, and the reply is a FolderStyleBoxPage.
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1401);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        Bundle b = new Bundle();
        b.putString("userId", userId);
        b.putInt("pageNo", pageNo);
        b.putInt("pageSize", pageSize);
        msg.setData(b);
        msg.sendToTarget();
        return msg.arg1;
    }

    public int getFollowingStyleBox(String userId, int pageNo, int pageSize, Handler listener, String userData) {
        // Code 1402; same keys as getRecommendStyleBox, and the reply is a FolderStyleBoxPage.
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1402);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        Bundle b = new Bundle();
        b.putString("userId", userId);
        b.putInt("pageNo", pageNo);
        b.putInt("pageSize", pageSize);
        msg.setData(b);
        msg.sendToTarget();
        return msg.arg1;
    }

    public int getIntroduceStyleBox(String themeCode, Handler listener, String userData) {
        // Code 1403; its switch case sits after 1600, which does not matter because a switch
        // matches by value. The reply is a FolderStyleBoxPage.
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1403);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        Bundle b = new Bundle();
        b.putString("themeCode", themeCode);
        msg.setData(b);
        msg.sendToTarget();
        return msg.arg1;
    }

    public int getFileUserPage(String userId, String nodeId, int type, int pageNo, int pageSize, Handler listener, String userData) {
        // Code 1502; type, pageNo and pageSize travel as ints, and the reply is a FileUserPage.
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1502);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        Bundle b = new Bundle();
        b.putString("userId", userId);
        b.putString("nodeId", nodeId);
        b.putInt("type", type);
        b.putInt("pageNo", pageNo);
        b.putInt("pageSize", pageSize);
        msg.setData(b);
        msg.sendToTarget();
        return msg.arg1;
    }

    public int getBrowsingPage(String userId, String nodeId, int pageNo, int pageSize, Handler listener, String userData) {
        // Code 1503; the reply is the same FileUserPage type as getFileUserPage, requested without
        // a type argument.
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1503);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        Bundle b = new Bundle();
        b.putString("userId", userId);
        b.putString("nodeId", nodeId);
        b.putInt("pageNo", pageNo);
        b.putInt("pageSize", pageSize);
        msg.setData(b);
        msg.sendToTarget();
        return msg.arg1;
    }

    public int getVisitCounts(String userId, String nodeId, Handler listener, String userData) {
        // Code 1504; the reply is a visit Counts, a different class from the file Counts of
        // getCounts.
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1504);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        Bundle b = new Bundle();
        b.putString("userId", userId);
        b.putString("nodeId", nodeId);
        msg.setData(b);
        msg.sendToTarget();
        return msg.arg1;
    }

    /**
     * Runs on the caller's thread with no task id, Handler or mBoxes entry: it reports through a
     * new VisitProtocol and then through the static ReportProtocol.reportFileDownload.
     */
    public void reportDownload(String userId, String nodeId) {
       VisitProtocol vpt = new VisitProtocol();
       vpt.reportDownload(userId, nodeId);

       ReportProtocol.reportFileDownload(userId, nodeId);
    }

    public int addLike(String userId, String nodeId, Handler listener, String userData) {
        // Code 1505; user and node ids go to VisitProtocol.addLike, and the reply is a visit
        // Return.LikeCounts.
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1505);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        Bundle b = new Bundle();
        b.putString("userId", userId);
        b.putString("nodeId", nodeId);
        msg.setData(b);
        msg.sendToTarget();
        return msg.arg1;
    }

    public int delLike(String userId, String nodeId, Handler listener, String userData) {
        // Code 1506, the reverse of addLike with the same keys; the reply is a LikeCounts.
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1506);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        Bundle b = new Bundle();
        b.putString("userId", userId);
        b.putString("nodeId", nodeId);
        msg.setData(b);
        msg.sendToTarget();
        return msg.arg1;
    }

    /**
     * Static and outside the queue: builds a StatProtocol and reports at once on the caller's
     * thread, with no reply and no task id.
     */
    public static void report(String ver, String os, String sc, String pid) {
        StatProtocol spt = new StatProtocol();
        spt.report(ver, os, sc, pid);
    }

    public int getAdapter(String fileName, Handler listener, String userData) {
        // Code 1600; the file name goes to FileAdapterProtocol.getAdapter, and the reply is a
        // FileAdapterData.
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1600);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        Bundle b = new Bundle();
        b.putString("fileName", fileName);
        msg.setData(b);
        msg.sendToTarget();
        return msg.arg1;
    }


    // Dispatches a queued request to its worker by message code.
    private void killMessage(Message msg) {
        // Runs on the message thread. Each worker only starts its protocol call and returns, so
        // the thread is free for the next message; a code with no case matches nothing and does
        // nothing.
        switch (msg.what) {
        // user relative
        case 0:
            doGetUserIcon(msg);
            break;
        case 1:
            doGetUserStorage(msg);
            break;
        case 2:
            doGetUserProp(msg);
            break;
        case 3:
            doGetUserProps(msg);
            break;
        case 4:
            doModifyUsername(msg);
            break;
        case 5:
            doGetUserBasicInfo(msg);
            break;
        case 6:
            doGetSimilarUser(msg);
            break;
        case 7:
            doCheckUpgrade(msg);
            break;
        // There is no case 8; 9 is the user-icon change.
        case 9:
            doModifyUserIcon(msg);
            break;
        case 10:
            doModifyUserInfo(msg);
            break;
        // feed relative
        case 100:
            doGetUserFeed(msg);
            break;
        case 101:
            doGetFeedList(msg);
            break;
        case 102:
            doGetUserFeedEx(msg);
            break;
        // folder relative
        case 200:
            doGetFolderList(msg);
            break;
        case 202:
            doGetFolder(msg);
            break;
        case 203:
            doMakeFolder(msg);
            break;
        case 204:
            doRemovFolder(msg);
            break;
        case 205:
            doRenameFolder(msg);
            break;
        case 206:
            doGetProp(msg);
            break;
        case 207:
            doEditProp(msg);
            break;
        case 208:
            doChangeCollaboratorStatus(msg);
            break;
        case 209:
            doApply(msg);
            break;
        case 210:
            doAgree(msg);
            break;
        // file relative
        case 300:
            doGetFileList(msg);
            break;
        case 301:
            doGetFileListByNode(msg);
            break;
        case 302:
            doGetFileThumb(msg);
            break;
        case 303:
            doAddFile(msg);
            break;
        case 304:
            doRemoveFile(msg);
            break;
        case 305:
            doRenameFile(msg);
            break;
        case 306:
            doSaveFile(msg);
            break;
        case 307:
            doSaveFileByNode(msg);
            break;
        case 308:
            doGetNodeAndStatus(msg);
            break;
        case 309:
            doGetPreviewInfo(msg);
            break;
        case 310:
            doGetCounts(msg);
            break;
        case 311:
            doGetNodeAndStatusEx(msg);
            break;
        case 312:
            doEditFileProp(msg);
            break;
        case 313:
            doGetFileDetail(msg);
            break;
        case 314:
            doGetFileContent(msg);
            break;
        case 315:
            doGetAudioDetail(msg);
            break;
        // follow relative
        case 500:
            doGetUserFollowingList(msg);
            break;
        case 501:
            doGetFolderFollowerList(msg);
            break;
        case 502:
            doAddFolderFollower(msg);
            break;
        case 503:
            doRemoveFolderFollower(msg);
            break;
        case 504:
            doGetMyStatus(msg);
            break;
        case 505:
            doGetFolderAllList(msg);
            break;
        case 506:
            doGetUserFollowerPage(msg);
            break;
        case 507:
            doGetUserFollowingPage(msg);
            break;
        case 508:
            doGetFolderFollowerPage(msg);
            break;
        case 509:
            doAddUserFollower(msg);
            break;
        case 510:
            doRemoveUserFollower(msg);
            break;
        case 511:
            doCheckFollowing(msg);
            break;
        case 512:
            doAddMultiFolderFollower(msg);
            break;
        case 513:
            doBatchCheckFollowing(msg);
            break;
        // comment relative
        case 600:
            doGetCommentList(msg);
            break;
        case 601:
            doGetCommentCount(msg);
            break;
        case 602:
            doAddComment(msg);
            break;
        // invite relative
        case 700:
            doInviteByEmail(msg);
            break;
        // share relative
        case 800:
            doShareByEmail(msg);
            break;
        // register relative
        case 900:
            doCheckBind(msg);
            break;
        case 901:
            doCheckPassword(msg);
            break;
        case 902:
            doSendSms(msg);
            break;
        case 903:
            doRegister(msg);
            break;
        case 904:
            doGetVerifyCode(msg);
            break;
        // search relative
        case 1000:
            doSearch(msg);
            break;
        case 1001:
            doSearchForStyleBox(msg);
            break;
        case 1002:
            doSearchForWaterfallFile(msg);
            break;
        // message relative
        case 1100:
            doGetMessageList(msg);
            break;
        case 1101:
            doDeleteMessage(msg);
            break;
        case 1102:
            doGetLatestMessage(msg);
            break;
        case 1103:
            doGetMessageCount(msg);
            break;
        // play relative
        case 1200:
            doPlayVod(msg);
            break;
        case 1201:
            doPlayMusic(msg);
            break;
        // feed box relative
        case 1300:
            doGetPopular(msg);
            break;
        case 1301:
            doGetNewsFeed(msg);
            break;
        case 1302:
            doGetLike(msg);
            break;
        case 1303:
            doGetMenu(msg);
            break;
        case 1304:
            doGetBest(msg);
            break;
        case 1305:
            doGetCategorys(msg);
            break;
        // 1306 is the popular menu; doGetPopularMenu answers it with 1307.
        case 1306:
            doGetPopularMenu(msg);
            break;
        case 1400:
            doGetUserStyleBox(msg);
            break;
        case 1401:
            doGetRecommendStyleBox(msg);
            break;
        case 1402:
            doGetFollowingStyleBox(msg);
            break;
        case 1500:
            doAddLikeOrSave(msg);
            break;
        case 1501:
            doDelLikeOrSave(msg);
            break;
        case 1502:
            doGetFileUserPage(msg);
            break;
        case 1503:
            doGetBrowsingPage(msg);
            break;
        case 1504:
            doGetVisitCounts(msg);
            break;
        case 1505:
            doAddLike(msg);
            break;
        case 1506:
            doDelLike(msg);
            break;
        case 1600:
            doGetAdapter(msg);
            break;
        case 1403:
            doGetIndroduceStyleBox(msg);
            break;
        case 1307:
            doGetSingleCategoryPopular(msg);
            break;
        case 1308:
            doGetNoviceGuideMenu(msg);
            break;
        case 1309:
            doGetChannelPopularUser(msg);
            break;
        case 1310:
            doGetChannelWaterfallFile(msg);
            break;
        case 1311:
            doGetChannelFolderStyleBoxPage(msg);
            break;
        //realname relative
        case 1700:
            doGetRealNameInfoByGcid(msg);
            break;
        case 1800:
            doGetAvailableSoftware(msg);
            break;
        case 1801:
            doGetMoreProperSoftware(msg);
            break;
        case 1802:
            doGetSoftwareDetail(msg);
            break;
        case 1900:
            doQueryNewbieTaskStatus(msg);
            break;
        case 1901:
            doCompleteNewbieTask(msg);
            break;
        // weibo and feedback relative
        case 2000:
            doGetWeiboInfo(msg);
            break;
        case 2001:
            doUnBindWeibo(msg);
            break;
        case 2002:
            doShareByWeibo(msg);
            break;
        case 2100:
            doSendFeedBack(msg);
            break;
        }
    }

    /**
     * Every worker follows this pattern: build the protocol, tag it with the Integer task id,
     * attach it to the entry so cancel can stop it, then start the call with a listener that
     * replies and cleans up.
     */
    private void doQueryNewbieTaskStatus(Message msg) {
        NewbieTaskProtocol protocol = new NewbieTaskProtocol();
        // The id is stored as user data because the callback gets only the protocol back and has
        // to find the entry from it.
        protocol.setUserData(Integer.valueOf(msg.arg1));
        ProtocolEntity pe = mBoxes.get(Integer.valueOf(msg.arg1));
        pe.mProtocol = protocol;
        // The null second argument is passed through to NewbieTaskProtocol as is.
        protocol.queryNewbieTaskStatus(msg.getData().getString("userId"), null, new NewbieTaskProtocol.QueryTaskStatusListener() {

            @Override
            public void onCompleted(int errorCode,TaskStatus taskStatus,
                    NewbieTaskProtocol protocol) {
                // Shown before the cancel check, so it happens even when no reply is sent.
                showSessionInvalidIfNecessary(errorCode);
                Integer id = (Integer) protocol.getUserData();
                ProtocolEntity pe = mBoxes.get(id);
                if ((!pe.mCancel) && (pe.mListener != null)) {
                    // what 1900, arg1 the error code, arg2 the task id, obj the TaskStatus.
                    Message m = pe.mListener.obtainMessage(1900,
                            errorCode, id.intValue(), taskStatus);

                    Bundle b = new Bundle();
                    b.putString("userData", pe.mUserData);
                    m.setData(b);
                    m.sendToTarget();
                }

                // Removed whether or not a reply was sent; a cancel of this id after this point
                // returns false.
                mBoxes.remove(id);
            }
        });
    }

    /**
     * Same steps as doQueryNewbieTaskStatus with NewbieTaskProtocol.completeNewbieTask and the
     * same null second argument.
     */
    private void doCompleteNewbieTask(Message msg) {
        NewbieTaskProtocol protocol = new NewbieTaskProtocol();
        protocol.setUserData(Integer.valueOf(msg.arg1));
        ProtocolEntity pe = mBoxes.get(Integer.valueOf(msg.arg1));
        pe.mProtocol = protocol;
        protocol.completeNewbieTask(msg.getData().getString("userId"), null, new NewbieTaskProtocol.CompeleteTaskListener() {

            @Override
            public void onCompleted(int errorCode, TaskCompletedInfo info,
                    NewbieTaskProtocol protocol) {
                showSessionInvalidIfNecessary(errorCode);
                Integer id = (Integer) protocol.getUserData();
                ProtocolEntity pe = mBoxes.get(id);
                if ((!pe.mCancel) && (pe.mListener != null)) {
                    // what 1901, with the TaskCompletedInfo as obj.
                    Message m = pe.mListener.obtainMessage(1901,
                            errorCode, id.intValue(), info);

                    Bundle b = new Bundle();
                    b.putString("userData", pe.mUserData);
                    m.setData(b);
                    m.sendToTarget();
                }

                mBoxes.remove(id);
            }
        });
    }

    /**
     * Reads 'fileName' from the request Bundle, the key getAvailableSoftware stored, and starts
     * AdaptProtocol.getAvailableSoftware.
     */
    private void doGetAvailableSoftware(Message msg) {
        AdaptProtocol protocol = new AdaptProtocol();
        protocol.setUserData(Integer.valueOf(msg.arg1));
        ProtocolEntity pe = mBoxes.get(Integer.valueOf(msg.arg1));
        pe.mProtocol = protocol;
        protocol.getAvailableSoftware(msg.getData().getString("fileName"), new AdaptProtocol.GetAvailableSoftwareListener() {

            @Override
            public void onCompleted(int errorCode, SoftwareInfo info,
                    AdaptProtocol protocol) {
                showSessionInvalidIfNecessary(errorCode);
                Integer id = (Integer) protocol.getUserData();
                ProtocolEntity pe = mBoxes.get(id);
                if ((!pe.mCancel) && (pe.mListener != null)) {
                    // what 1800, ACTION_GET_AVAILABLE_SOFTWARE, with the SoftwareInfo.
                    Message m = pe.mListener.obtainMessage(1800,
                            errorCode, id.intValue(), info);

                    Bundle b = new Bundle();
                    b.putString("userData", pe.mUserData);
                    m.setData(b);
                    m.sendToTarget();
                }

                mBoxes.remove(id);
            }
        });
    }

    /**
     * Reads 'fileGcid' and starts AdaptProtocol.getMoreProperSoftware.
     */
    private void doGetMoreProperSoftware(Message msg) {
        AdaptProtocol protocol = new AdaptProtocol();
        protocol.setUserData(Integer.valueOf(msg.arg1));
        ProtocolEntity pe = mBoxes.get(Integer.valueOf(msg.arg1));
        pe.mProtocol = protocol;
        protocol.getMoreProperSoftware(msg.getData().getString("fileGcid"), new AdaptProtocol.GetMoreProperSoftwareListener() {

            @Override
            public void onCompleted(int errorCode, AdaptSoftwareInfo info,
                    AdaptProtocol protocol) {
                showSessionInvalidIfNecessary(errorCode);
                Integer id = (Integer) protocol.getUserData();
                ProtocolEntity pe = mBoxes.get(id);
                if ((!pe.mCancel) && (pe.mListener != null)) {
                    // what 1801, with the AdaptSoftwareInfo.
                    Message m = pe.mListener.obtainMessage(1801,
                            errorCode, id.intValue(), info);

                    Bundle b = new Bundle();
                    b.putString("userData", pe.mUserData);
                    m.setData(b);
                    m.sendToTarget();
                }

                mBoxes.remove(id);
            }
        });
    }

    /**
     * Reads 'resourceId' and starts AdaptProtocol.getSoftwareDetail.
     */
    private void doGetSoftwareDetail(Message msg) {
        AdaptProtocol protocol = new AdaptProtocol();
        protocol.setUserData(Integer.valueOf(msg.arg1));
        ProtocolEntity pe = mBoxes.get(Integer.valueOf(msg.arg1));
        pe.mProtocol = protocol;
        protocol.getSoftwareDetail(msg.getData().getString("resourceId"), new AdaptProtocol.GetSoftwareDetailListener() {

            @Override
            public void onCompleted(int errorCode, SoftwareDetail info,
                    AdaptProtocol protocol) {
                showSessionInvalidIfNecessary(errorCode);
                Integer id = (Integer) protocol.getUserData();
                ProtocolEntity pe = mBoxes.get(id);
                if ((!pe.mCancel) && (pe.mListener != null)) {
                    // what 1802, with the SoftwareDetail.
                    Message m = pe.mListener.obtainMessage(1802,
                            errorCode, id.intValue(), info);

                    Bundle b = new Bundle();
                    b.putString("userData", pe.mUserData);
                    m.setData(b);
                    m.sendToTarget();
                }

                mBoxes.remove(id);
            }
        });
    }

    /**
     * Reads the 'gcid' key and starts RealNameProtocol.getRealNameInfoByGcid.
     */
    private void doGetRealNameInfoByGcid(Message msg) {
        RealNameProtocol protocol = new RealNameProtocol();
        protocol.setUserData(Integer.valueOf(msg.arg1));
        ProtocolEntity pe = mBoxes.get(Integer.valueOf(msg.arg1));
        pe.mProtocol = protocol;
        protocol.getRealNameInfoByGcid(msg.getData().getString("gcid"), new RealNameProtocol.GetRealNameInfoListener() {
            @Override
            public void onCompleted(int errorCode, RealNameInfo info,
                    RealNameProtocol protocol) {
                showSessionInvalidIfNecessary(errorCode);
                Integer id = (Integer) protocol.getUserData();
                ProtocolEntity pe = mBoxes.get(id);
                if ((!pe.mCancel) && (pe.mListener != null)) {
                    // what 1700, ACTION_GET_REALNAMEINFO, with the RealNameInfo.
                    Message m = pe.mListener.obtainMessage(1700,
                            errorCode, id.intValue(), info);

                    Bundle b = new Bundle();
                    b.putString("userData", pe.mUserData);
                    m.setData(b);
                    m.sendToTarget();
                }
                mBoxes.remove(id);
            }
        });
    }

	/**
	 * Handles code 0: starts UserProtocol.GetUserIcon with the stored username.
	 */
	private void doGetUserIcon(Message msg) {
		UserProtocol userProtocol = new UserProtocol();
		// The int id is autoboxed to Integer here; the callback's cast to Integer depends on that.
		userProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = userProtocol;
		userProtocol.GetUserIcon(
				msg.getData().getString("username"),
				new UserProtocol.GetUserIconListener() {
					
					@Override
					public void onCompleted(int errCode, String url,
							UserProtocol prot) {
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							// what 0, with the URL string as obj.
							Message msg = entity.mListener.obtainMessage(0,
									errCode, data.intValue(), url);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						// Removal comes after the reply so the entry still exists while mCancel
						// and mListener are read.
						mBoxes.remove(data);
					}
				});
	}

	/**
	 * Handles code 1: starts UserProtocol.GetUserStorage for the stored user id.
	 */
	private void doGetUserStorage(Message msg) {
		UserProtocol userProtocol = new UserProtocol();
		userProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = userProtocol;
		userProtocol.GetUserStorage(
				msg.getData().getString("userId"),
				null,
				new UserProtocol.GetUserStorageListener() {
					
					@Override
					public void onCompleted(int errCode,
							UserStorage userStorage, UserProtocol prot) {
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							// what 1, with the UserStorage.
							Message msg = entity.mListener.obtainMessage(
									1, errCode, data.intValue(), userStorage);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	/**
	 * Handles code 2: starts UserProtocol.GetUserProp for one user id.
	 */
	private void doGetUserProp(Message msg) {
		UserProtocol userProtocol = new UserProtocol();
		userProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = userProtocol;
		userProtocol.GetUserProp(
				msg.getData().getString("userId"),
				null,
				new UserProtocol.GetUserPropListener() {
					
					@Override
					public void onCompleted(int errCode, UserProp userProp,
							UserProtocol prot) {
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							// what 2, with the UserProp.
							Message msg = entity.mListener.obtainMessage(
									2, errCode, data.intValue(), userProp);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	/**
	 * Handles code 3: passes the comma-joined 'userIds' string built by getUserProps to
	 * UserProtocol.getUserProps.
	 */
	private void doGetUserProps(Message msg) {
		UserProtocol userProtocol = new UserProtocol();
		userProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = userProtocol;
		userProtocol.getUserProps(
				msg.getData().getString("userIds"),
				null,
				new UserProtocol.GetUserPropsListener() {
					
					@Override
					public void onCompleted(int errCode, List<UserProp> userProps,
							UserProtocol prot) {
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							// what 3, with a List of UserProp.
							Message msg = entity.mListener.obtainMessage(
									3, errCode, data.intValue(), userProps);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	/**
	 * Handles code 4: starts UserProtocol.ModifyUsername with the new name.
	 */
	private void doModifyUsername(Message msg) {
		UserProtocol userProtocol = new UserProtocol();
		userProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = userProtocol;
		userProtocol.ModifyUsername(
				msg.getData().getString("newUsername"),
				new UserProtocol.ModifyUsernameListener() {
					
					@Override
					public void onCompleted(int errCode, UserProtocol prot) {
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							// what 4 and a null obj; only arg1 reports the outcome.
							Message msg = entity.mListener.obtainMessage(
									4, errCode, data.intValue(), null);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}
	/**
	 * Handles code 10; ModifyUserInfo reports back through UserProtocol's ModifyUsernameListener
	 * interface.
	 */
	private void doModifyUserInfo(Message msg) {
		UserProtocol p = new UserProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.ModifyUserInfo(b.getString("nickname"), b.getString("personalSign"),
				new UserProtocol.ModifyUsernameListener() {
					@Override
					public void onCompleted(int error, UserProtocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer id = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(id);
						if (!pe.mCancel && pe.mListener != null) {
							// The Integer id unboxes into the int arg2.
							Message reply = pe.mListener.obtainMessage(ACTION_MODIFY_USER_INFO, error, id, null);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							reply.setData(d);
							reply.sendToTarget();
						}
						mBoxes.remove(id);
					}
				});
	}
	/**
	 * Handles code 9: reads 'iconName' and 'iconPath' and starts UserProtocol.ModifyUserIcon.
	 */
	private void doModifyUserIcon(Message msg) {
		UserProtocol p = new UserProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.ModifyUserIcon(b.getString("iconName"), b.getString("iconPath"),
				new UserProtocol.ModifyUsernameListener() {
					@Override
					public void onCompleted(int error, UserProtocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer id = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(id);
						if (!pe.mCancel && pe.mListener != null) {
							Message reply = pe.mListener.obtainMessage(ACTION_MODIFY_USER_ICON, error, id, null);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							reply.setData(d);
							reply.sendToTarget();
						}
						mBoxes.remove(id);
					}
				});
	}

	/**
	 * Handles code 5: starts UserProtocol.GetUserBasicInfo for the stored user id.
	 */
	private void doGetUserBasicInfo(Message msg) {
		UserProtocol userProtocol = new UserProtocol();
		userProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = userProtocol;
		userProtocol.GetUserBasicInfo(
				msg.getData().getString("userId"),
				new UserProtocol.GetUserBasicInfoListener() {
					
					@Override
					public void onCompleted(int errCode, UserBasicInfo userBasicInfo,
							UserProtocol prot) {
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							// what 5, with the UserBasicInfo.
							Message msg = entity.mListener.obtainMessage(
									5, errCode, data.intValue(), userBasicInfo);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	/**
	 * Handles code 6: reads the user id and the int strength and starts
	 * UserProtocol.GetSimilarUser.
	 */
	private void doGetSimilarUser(Message msg) {
		UserProtocol userProtocol = new UserProtocol();
		userProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = userProtocol;
		Bundle bundle = msg.getData();
		userProtocol.GetSimilarUser(
				bundle.getString("userId"),
				bundle.getInt("strength"),
				new UserProtocol.GetSimilarUserListener() {
					
					@Override
					public void onCompleted(int errCode,
							SimilarUserList similarUserList, UserProtocol prot) {
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							// what 6, with the SimilarUserList.
							Message msg = entity.mListener.obtainMessage(
									6, errCode, data.intValue(), similarUserList);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}
	
	/**
	 * Handles code 7: no request Bundle is read before UserProtocol.checkUpgrade starts.
	 */
	private void doCheckUpgrade(Message msg) {
		Util.log("FeedBox","private void doCheckUpgrade");
		UserProtocol userProtocol = new UserProtocol();
		userProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = userProtocol;
		userProtocol.checkUpgrade(
				new UserProtocol.CheckUpgradeListener() {
					@Override
					public void onCompleted(int errCode,Return.ChechUpgradeReturn ret,
							UserProtocol prot) {	
						// The callback goes straight to the lookup; status 11 here shows no toast.
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							Message msg = entity.mListener.obtainMessage(
									7, errCode, data.intValue(), ret);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	/**
	 * Handles code 100: reads 'userId' and 'max' and starts FeedProtocol.getUserFeed.
	 */
	private void doGetUserFeed(Message msg) {
		FeedProtocol feedProtocol = new FeedProtocol();
		feedProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = feedProtocol;
		Bundle bundle = msg.getData();
		feedProtocol.getUserFeed(
				bundle.getString("userId"),
				bundle.getString("max"),
				new FeedProtocol.OnGetFeedListCompletedListener() {
			
					@Override
					public void onCompleted(FeedList list, int errCode,
							FeedProtocol prot) {
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							// what 100, with the FeedList.
							Message msg = entity.mListener.obtainMessage(
									100, errCode, data.intValue(), list);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	/**
	 * Handles code 101 through FeedProtocol.getNewsFeed, not WaterfallProtocol.
	 */
	private void doGetFeedList(Message msg) {
		FeedProtocol feedProtocol = new FeedProtocol();
		feedProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = feedProtocol;
		Bundle bundle = msg.getData();
		feedProtocol.getNewsFeed(
				bundle.getString("userId"), 
				bundle.getString("max"),
				new FeedProtocol.OnGetFeedListCompletedListener() {
			
					@Override
					public void onCompleted(FeedList list, int errCode,
							FeedProtocol prot) {
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							// what 101, with the FeedList.
							Message msg = entity.mListener.obtainMessage(
									101, errCode, data.intValue(), list);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	/**
	 * Handles code 102: reads 'userId' and 'feedIdMax' and starts FeedProtocol.getUserFeedEx.
	 */
	private void doGetUserFeedEx(Message msg) {
		FeedProtocol feedProtocol = new FeedProtocol();
		feedProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = feedProtocol;
		Bundle bundle = msg.getData();
		feedProtocol.getUserFeedEx(
				bundle.getString("userId"),
				bundle.getString("feedIdMax"),
				new FeedProtocol.GetUserFeedExListener() {

					@Override
					public void onCompleted(int errCode,
							FeedExList feedExList, FeedProtocol prot) {
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							// what 102, with the FeedExList.
							Message msg = entity.mListener.obtainMessage(
									102, errCode, data.intValue(),
									feedExList);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	/**
	 * Handles code 200: starts FolderProtocol.getFolderList for one user.
	 */
	private void doGetFolderList(Message msg) {
		FolderProtocol folderProtocol = new FolderProtocol();
		folderProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = folderProtocol;
		folderProtocol.getFolderList(
				msg.getData().getString("userId"),
				null,
				new FolderProtocol.GetFolderListListener() {
					
					@Override
					public void onCompleted(int errCode, FolderList folderList,
							FolderProtocol prot) {						
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							// what 200, with the whole FolderList.
							Message msg = entity.mListener.obtainMessage(
									200, errCode, data.intValue(), folderList);							
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	/**
	 * Handles code 202 by asking for a folder list limited to one user and node.
	 */
	private void doGetFolder(Message msg) {
		FolderProtocol folderProtocol = new FolderProtocol();
		folderProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = folderProtocol;
		Bundle bundle = msg.getData();
		// The single ids are wrapped in lists because FolderProtocol.getFolderList is called here
		// with lists of user and node ids.
		List<String> userIdList = new ArrayList<String>();
		userIdList.add(bundle.getString("userId"));
		List<String> nodeIdList = new ArrayList<String>();
		nodeIdList.add(bundle.getString("nodeId"));
		folderProtocol.getFolderList(
				bundle.getString("userId"),
				userIdList,
				nodeIdList,
				null,
				new FolderProtocol.GetFolderListListener() {
					@Override
					public void onCompleted(int errCode, FolderList folderList,
							FolderProtocol prot) {						
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							// only the first (requested) folder is passed on
							Object folderInfo = null;
							// A null or empty list leaves folderInfo null, so obj can be null even
							// when arg1 is 0.
							if (folderList != null && folderList.mList.size() > 0)
								folderInfo = folderList.mList.get(0);
							Message msg = entity.mListener.obtainMessage(
									202, errCode, data.intValue(), folderInfo);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	/**
	 * Handles code 203; the values are read in the order FolderProtocol.mkDir takes them, not the
	 * order makeFolder stored them.
	 */
	private void doMakeFolder(Message msg) {
		FolderProtocol folderProtocol = new FolderProtocol();
		folderProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = folderProtocol;
		Bundle bundle = msg.getData();
		folderProtocol.mkDir(
				bundle.getString("userId"),
				bundle.getString("path"), 
				bundle.getInt("category"), 
				bundle.getString("desc"), 
				bundle.getInt("status"), 
				bundle.getBoolean("topic"), 
				bundle.getString("nodeId"), 
				bundle.getString("question"), 
				bundle.getString("answer"), 
				null,
				new FolderProtocol.MkDirListener() {					
					@Override
					public void onCompleted(int errCode, Object mkDirReturn,
							FolderProtocol prot) {						
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							// what 203, with the mkDir result as obj.
							Message msg = entity.mListener.obtainMessage(
									203, errCode, data.intValue(), mkDirReturn);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	/**
	 * Handles code 204: starts FolderProtocol.rmDir with the stored ids, path and name.
	 */
	private void doRemovFolder(Message msg) {
		FolderProtocol folderProtocol = new FolderProtocol();
		folderProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = folderProtocol;
		Bundle bundle = msg.getData();
		folderProtocol.rmDir(
				bundle.getString("userId"),
				bundle.getString("nodeId"), 
				bundle.getString("path"), 
				bundle.getString("name"),  
				null,
				new FolderProtocol.CommitListListener() {
					
					@Override
					public void onCompleted(int errCode,
							com.cyvolio.walkbox.protocol.folder.Return.CommitList commitList,
							FolderProtocol prot) {						
						// Called with the server's code before it may be replaced, so a status
						// taken from the commit entry never triggers the toast.
						showSessionInvalidIfNecessary(errCode);
						// on success, report the status of the first committed entry
						if (errCode == 0 && commitList != null 
								&& commitList.mList.size() > 0) {
							// Example: errCode 0 and a first entry with mStatus 3 send a reply
							// whose arg1 is 3; a non-zero errCode, or a null or empty list, leaves
							// arg1 as the server's code.
							errCode = commitList.mList.get(0).mStatus; 
						}
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							Message msg = entity.mListener.obtainMessage(
									204, errCode, data.intValue(), commitList);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	/**
	 * Handles code 205: starts FolderProtocol.renameDir; unlike removal, errCode is passed on as
	 * received.
	 */
	private void doRenameFolder(Message msg) {
		FolderProtocol folderProtocol = new FolderProtocol();
		folderProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = folderProtocol;
		Bundle bundle = msg.getData();
		folderProtocol.renameDir(
				bundle.getString("userId"), 
				bundle.getString("nodeId"), 
				bundle.getString("path"), 
				bundle.getString("name"), 
				bundle.getString("newName"),
				null,
				new FolderProtocol.CommitListListener() {
					
					@Override
					public void onCompleted(int errCode,
							com.cyvolio.walkbox.protocol.folder.Return.CommitList commitList,
							FolderProtocol prot) {						
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							// what 205, with the CommitList.
							Message msg = entity.mListener.obtainMessage(
									205, errCode, data.intValue(), commitList);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	/**
	 * Handles code 206: starts FolderProtocol.getProp for the stored folder.
	 */
	private void doGetProp(Message msg) {
		FolderProtocol folderProtocol = new FolderProtocol();
		folderProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = folderProtocol;
		Bundle bundle = msg.getData();
		folderProtocol.getProp(
				bundle.getString("userId"),
				bundle.getString("nodeId"), 
				null,
				new FolderProtocol.PropListListener() {
					
					@Override
					public void onCompleted(int errCode,
							com.cyvolio.walkbox.protocol.folder.Return.Prop prop,
							FolderProtocol prot) {						
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							// what 206, with the Prop.
							Message msg = entity.mListener.obtainMessage(
									206, errCode, data.intValue(), prop);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	/**
	 * Handles code 207: reads the nine stored values and starts FolderProtocol.editProp.
	 */
	private void doEditProp(Message msg) {
		FolderProtocol folderProtocol = new FolderProtocol();
		folderProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = folderProtocol;
		Bundle bundle = msg.getData();
		folderProtocol.editProp(
				bundle.getString("userId"),
				bundle.getString("nodeId"), 
				bundle.getInt("status"), 
				bundle.getInt("category"), 
				bundle.getString("desc"), 
				bundle.getString("question"), 
				bundle.getString("answer"), 
				bundle.getString("name"),
				bundle.getString("newName"),
				null,
				new FolderProtocol.EditPropListener() {
					
					@Override
					public void onCompleted(int errCode, Integer etag,
							FolderProtocol prot) {
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							// what 207, with the Integer etag.
							Message msg = entity.mListener.obtainMessage(
									207, errCode, data.intValue(), etag);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	/**
	 * Handles code 208: starts FolderProtocol.changeCollaboratorStatus with a null fifth argument.
	 */
	private void doChangeCollaboratorStatus(Message msg) {
		FolderProtocol protocol = new FolderProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();
		protocol.changeCollaboratorStatus(b.getString("userId"), b.getString("nodeId"), b.getString("collaboratorId"), b.getInt("status"), null,
				new FolderProtocol.ChangeCollaboratorStatusListener() {

					@Override
					public void onCompleted(int errorCode, Integer rtn, FolderProtocol obj) {
						// FeedBox.this names the outer instance explicitly; it reaches the same
						// members as the unqualified calls in other callbacks.
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							// what 208, with the Integer the protocol reports.
							Message msg = entity.mListener.obtainMessage(208, errorCode, id.intValue(), rtn);
							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	/**
	 * Handles code 209: starts FolderProtocol.apply with the folder ids and the answer.
	 */
	private void doApply(Message msg) {
		FolderProtocol protocol = new FolderProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();

		protocol.apply(
				b.getString("userId"), 
				b.getString("nodeId"), 
				b.getString("answer"), 
				new FolderProtocol.ApplyListener() {					

					@Override
					public void onCompleted(int errorCode, Integer rtn, FolderProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							// what 209, with the Integer result.
							Message msg = entity.mListener.obtainMessage(209, errorCode, id.intValue(), rtn);
							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	/**
	 * Handles code 210: starts FolderProtocol.agree with the int msgId read by getInt.
	 */
	private void doAgree(Message msg) {
		FolderProtocol protocol = new FolderProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();
		protocol.agree(
				b.getInt("msgId"), 
				b.getString("agreeUserId"), 
				b.getString("userId"), 
				b.getString("nodeId"), 
				new FolderProtocol.AgreeListener() {
					@Override
					public void onCompleted(int errorCode, FolderProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							// what 210 and a null obj.
							Message msg = entity.mListener.obtainMessage(210, errorCode, id.intValue(), null);
							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	/**
	 * Handles code 300: starts FileProtocol.getFileList with the stored user, path and page.
	 */
	private void doGetFileList(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();
		// getInt gives 0 when the two-argument getFileList queued the request.
		protocol.getFileList(b.getString("userId"), b.getString("path"), b.getInt("pageNo"), new FileProtocol.GetFileListListener() {
			@Override
			public void onCompleted(int errorCode, FileList fileList, FileProtocol obj) {
				FeedBox.this.showSessionInvalidIfNecessary(errorCode);
				Integer id = (Integer) obj.getUserData();
				FeedBox.ProtocolEntity entity = FeedBox.this.mBoxes.get(id);
				if ((!entity.mCancel) && (entity.mListener != null)) {
					// 0x12c is 300, ACTION_GET_FILE_LIST.
					Message msg = entity.mListener.obtainMessage(0x12c, errorCode, id.intValue(), fileList);
					Bundle b = new Bundle();
					b.putString("userData", entity.mUserData);
					msg.setData(b);
					msg.sendToTarget();
				}
				FeedBox.this.mBoxes.remove(id);
			}
		});
	}

	/**
	 * Handles code 301: starts FileProtocol.getFileListByNode.
	 */
	private void doGetFileListByNode(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();
		protocol.getFileListByNode(b.getString("userId"), b.getString("nodeId"), new FileProtocol.GetFileListListener() {
			@Override
			public void onCompleted(int errorCode, FileList fileList, FileProtocol obj) {
				FeedBox.this.showSessionInvalidIfNecessary(errorCode);
				Integer id = (Integer) obj.getUserData();
				FeedBox.ProtocolEntity entity = FeedBox.this.mBoxes.get(id);
				if ((!entity.mCancel) && (entity.mListener != null)) {
					// 0x12d is 301, ACTION_GET_FILE_LIST_BY_NODE.
					Message msg = entity.mListener.obtainMessage(0x12d, errorCode, id.intValue(), fileList);
					Bundle b = new Bundle();
					b.putString("userData", entity.mUserData);
					msg.setData(b);
					msg.sendToTarget();
				}
				FeedBox.this.mBoxes.remove(id);
			}
		});
	}

	/**
	 * Handles code 302: starts FileProtocol.getThumb with the stored user and the File in obj.
	 */
	private void doGetFileThumb(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();
		// msg.obj is the File that getFileThumb gave to obtainMessage; the queued copy keeps it.
		protocol.getThumb(b.getString("userId"), (File) msg.obj, new FileProtocol.GetThumbListener() {
			@Override
			public void onCompleted(int errorCode, String path, FileProtocol obj) {
				FeedBox.this.showSessionInvalidIfNecessary(errorCode);
				Integer id = (Integer) obj.getUserData();
				FeedBox.ProtocolEntity entity = FeedBox.this.mBoxes.get(id);
				if ((!entity.mCancel) && (entity.mListener != null)) {
					// 0x12e is 302, ACTION_GET_FILE_THUMB; obj is the path string.
					Message msg = entity.mListener.obtainMessage(0x12e, errorCode, id.intValue(), path);
					Bundle b = new Bundle();
					b.putString("userData", entity.mUserData);
					msg.setData(b);
					msg.sendToTarget();
				}
				FeedBox.this.mBoxes.remove(id);
			}
		});
	}

	/**
	 * Handles code 303: starts FileProtocol.addFile with the int size.
	 */
	private void doAddFile(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();

		protocol.addFile(
				b.getString("userId"), 
				b.getString("nodeId"), 
				b.getString("path"), 
				b.getInt("size"), 
				new FileProtocol.AddFileListener() {					
					@Override
					public void onCompleted(int errorCode, FileProxy proxy, FileProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							// 0x130 is 304, ACTION_ADD_FILE, with the FileProxy.
							Message msg = entity.mListener.obtainMessage(0x130, errorCode, id.intValue(), proxy);
							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	/**
	 * Handles code 304: starts FileProtocol.removeFile with the isDir flag.
	 */
	private void doRemoveFile(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();
		protocol.removeFile(
				b.getString("userId"), 
				b.getString("nodeId"), 
				b.getString("path"), 
				b.getString("name"), 
				b.getBoolean("isDir"), 
				new FileProtocol.RemoveFileListener() {
					public void onCompleted(int errorCode, com.cyvolio.walkbox.protocol.file.Return.RemoveRtn rtn, FileProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							// 0x131 is 305, ACTION_REMOVE_FILE, with the RemoveRtn.
							Message msg = entity.mListener.obtainMessage(0x131, errorCode, id.intValue(), rtn);
							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	/**
	 * Handles code 305: starts FileProtocol.renameFile with the isFile flag.
	 */
	private void doRenameFile(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();
		protocol.renameFile(
				b.getString("userId"), 
				b.getString("nodeId"), 
				b.getString("path"), 
				b.getString("name"), 
				b.getString("newName"), 
				b.getBoolean("isFile"), 
				new FileProtocol.RenameFileListener() {

					@Override
					public void onCompleted(int errorCode, FileProxyList proxyList, FileProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							// 0x132 is 306, ACTION_RENAME_FILE, with the FileProxyList.
							Message msg = entity.mListener.obtainMessage(0x132, errorCode, id.intValue(), proxyList);
							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	/**
	 * Handles code 306: starts FileProtocol.save, with the size read back by getLong.
	 */
	private void doSaveFile(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();
		protocol.save(
				b.getString("fromUserId"), 
				b.getString("fromPath"), 
				b.getString("toUserId"), 
				b.getString("toPath"), 
				b.getLong("size"), 
				new FileProtocol.SaveListener() {

					@Override
					public void onCompleted(int errorCode, com.cyvolio.walkbox.protocol.file.Return.SaveRtn rtn, FileProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							// 0x133 is 307, ACTION_SAVE_FILE, with the SaveRtn.
							Message msg = entity.mListener.obtainMessage(0x133, errorCode, id.intValue(), rtn);
							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	/**
	 * Handles code 307: starts FileProtocol.saveByNode.
	 */
	private void doSaveFileByNode(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();
		protocol.saveByNode(
				b.getString("fromUserId"), 
				b.getString("fromNodeId"), 
				b.getString("toUserId"), 
				b.getString("toPath"), 
				new FileProtocol.SaveExListener() {

					@Override
					public void onCompleted(int errorCode, FileProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							// 0x134 is 308, ACTION_SAVE_FILE_BY_NODE, with no obj.
							Message msg = entity.mListener.obtainMessage(0x134, errorCode, id.intValue(), null);
							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	/**
	 * Handles code 308: starts FileProtocol.getNodeAndStatus.
	 */
	private void doGetNodeAndStatus(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();

		protocol.getNodeAndStatus(b.getString("userId"), b.getString("nodeId"),
				new FileProtocol.GetNodeAndStatusListener() {
					@Override
					public void onCompleted(int errorCode, com.cyvolio.walkbox.protocol.file.Return.NodeAndStatus rtn, FileProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							// 0x135 is 309, ACTION_GET_NODE_STATUS.
							Message msg = entity.mListener.obtainMessage(0x135, errorCode, id.intValue(), rtn);

							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	/**
	 * Handles code 309: starts FileProtocol.getPreviewInfo with the filename.
	 */
	private void doGetPreviewInfo(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();

		protocol.getPreviewInfo(
				b.getString("userId"), 
				b.getString("nodeId"), 
				b.getString("filename"),
				new FileProtocol.GetPreviewInfoListener() {
					public void onCompleted(int errorCode, Object rtn, FileProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							// 0x136 is 310, ACTION_GET_PREVIEW_INFO.
							Message msg = entity.mListener.obtainMessage(0x136, errorCode, id.intValue(), rtn);

							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	/**
	 * Handles code 310: starts FileProtocol.getCounts.
	 */
	private void doGetCounts(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();

		protocol.getCounts(
				b.getString("userId"), 
				b.getString("nodeId"),
				new FileProtocol.GetCountsListener() {
					@Override
					public void onCompleted(int errorCode, Counts c, FileProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							// 0x137 is 311, ACTION_GET_COUNTS.
							Message msg = entity.mListener.obtainMessage(0x137, errorCode, id.intValue(), c);

							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	/**
	 * Handles code 311: starts FileProtocol.getNodeAndStatusEx.
	 */
	private void doGetNodeAndStatusEx(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();

		protocol.getNodeAndStatusEx(b.getString("userId"), b.getString("nodeId"),
				new FileProtocol.GetNodeAndStatusExListener() {
					@Override
					public void onCompleted(int errorCode, com.cyvolio.walkbox.protocol.file.Return.NodeAndStatusEx rtn, FileProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							// 0x136 is 310, ACTION_GET_NODE_STATUS_EX, the same value preview
							// replies use.
							Message msg = entity.mListener.obtainMessage(0x136, errorCode, id.intValue(), rtn);

							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	/**
	 * Handles code 312: starts FileProtocol.editFileProp with the description.
	 */
	private void doEditFileProp(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();
		protocol.editFileProp(
				b.getString("userId"), 
				b.getString("nodeId"),
				b.getString("desc"),
				new FileProtocol.EditFilePropListener() {

					@Override
					public void onCompleted(int errorCode, FileProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							// 0x137 is 311, ACTION_EDIT_FILE_PROP, with no obj.
							Message msg = entity.mListener.obtainMessage(0x137, errorCode, id.intValue(), null);

							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	/**
	 * Handles code 314: starts FileProtocol.getFileContent.
	 */
	private void doGetFileContent(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();
		protocol.getFileContent(
				b.getString("userId"), 
				b.getString("nodeId"),
				new FileProtocol.GetFileContentListener() {

					@Override
					public void onCompleted(int errorCode, FileDetail detail, FileProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							// 0x139 is 313, ACTION_GET_FILE_CONTENT.
							Message msg = entity.mListener.obtainMessage(0x139, errorCode, id.intValue(), detail);

							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	/**
	 * Handles code 313: starts FileProtocol.getFileDetail.
	 */
	private void doGetFileDetail(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();
		protocol.getFileDetail(
				b.getString("userId"), 
				b.getString("nodeId"),
				new FileProtocol.GetFileDetailListener() {

					@Override
					public void onCompleted(int errorCode, FileDetail detail, FileProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							// 0x138 is 312, ACTION_GET_FILE_DETAIL.
							Message msg = entity.mListener.obtainMessage(0x138, errorCode, id.intValue(), detail);

							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

    /**
     * Handles code 315: starts FileProtocol.getAudioDetail.
     */
    private void doGetAudioDetail(Message msg) {
        FileProtocol protocol = new FileProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.getAudioDetail(b.getString("userId"), b.getString("nodeId"),
                new FileProtocol.GetAudioDetailListener() {

                    @Override
                    public void onCompleted(int error, AudioDetail rtn, FileProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            // what 314, ACTION_GET_AUDIO_DETAIL, with the AudioDetail.
                            Message msg = entity.mListener.obtainMessage(
                                    314, error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Handles code 500: starts FollowProtocol.getUserFollowingList with the stored user and page.
     */
    private void doGetUserFollowingList(Message msg) {
        FollowProtocol protocol = new FollowProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.getUserFollowingList(b.getString("userId"), b.getInt("pageNo"),
                new FollowProtocol.GetUserFollowingListListener() {

                    @Override
                    public void onCompleted(int error, UserFollowingList rtn, FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            // what 500; the Integer id unboxes into arg2.
                            Message msg = entity.mListener
                                    .obtainMessage(
                                            500,
                                            error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Handles code 501: starts FollowProtocol.getFolderFollowerList.
     */
    private void doGetFolderFollowerList(Message msg) {
        FollowProtocol protocol = new FollowProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.getFolderFollowerList(b.getString("userId"), b.getString("nodeId"),
                b.getInt("pageNo"),
                new FollowProtocol.GetFolderFollowerListListener() {

                    @Override
                    public void onCompleted(int error, FolderFollowerList rtn,
                            FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            // what 501, with the FolderFollowerList.
                            Message msg = entity.mListener
                                    .obtainMessage(
                                            501,
                                            error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Handles code 502: starts FollowProtocol.addFolderFollower.
     */
    private void doAddFolderFollower(Message msg) {
        FollowProtocol protocol = new FollowProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.addFolderFollower(b.getString("userId"), b.getString("nodeId"),
                new FollowProtocol.AddFolderFollowerListener() {

                    @Override
                    public void onCompleted(int error, Integer rtn, FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            // what 502, with the Integer result.
                            Message msg = entity.mListener
                                    .obtainMessage(
                                            502,
                                            error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Handles code 503: starts FollowProtocol.removeFolderFollower.
     */
    private void doRemoveFolderFollower(Message msg) {
        FollowProtocol protocol = new FollowProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.removeFolderFollower(b.getString("userId"), b.getString("nodeId"),
                new FollowProtocol.RemoveFolderFollowerListener() {

                    @Override
                    public void onCompleted(int error, Integer rtn, FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            // what 503, with the Integer result.
                            Message msg = entity.mListener
                                    .obtainMessage(
                                            503,
                                            error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Handles code 512; getStringArrayList returns exactly the lists addMultiFolderFollower
     * stored, or null for a list passed as null.
     */
    private void doAddMultiFolderFollower(Message msg) {
        FollowProtocol protocol = new FollowProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.addMutiFolderFollower(b.getStringArrayList("userIdList"),
                b.getStringArrayList("nodeIdList"),
                new FollowProtocol.AddMultiFolderFollowerListener() {

                    @Override
                    public void onCompleted(int error, Integer rtn, FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            // what 512, with the Integer result.
                            Message msg = entity.mListener.obtainMessage(
                                    512, error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Handles code 504: starts FollowProtocol.getMyStatus.
     */
    private void doGetMyStatus(Message msg) {
        FollowProtocol protocol = new FollowProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.getMyStatus(b.getString("userId"), b.getString("nodeId"),
                new FollowProtocol.GetMyStatusListener() {

                    @Override
                    public void onCompleted(int error,
                            com.cyvolio.walkbox.protocol.follow.Return.MyStatus rtn,
                            FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            // what 504, with the MyStatus.
                            Message msg = entity.mListener.obtainMessage(
                                    504, error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Handles code 505: starts FollowProtocol.getFolderAllList.
     */
    private void doGetFolderAllList(Message msg) {
        FollowProtocol protocol = new FollowProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.getFolderAllList(b.getString("userId"), b.getString("nodeId"),
                new FollowProtocol.GetFolderAllListListener() {

                    @Override
                    public void onCompleted(int error, FolderAllList rtn, FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            // what 505, with the FolderAllList.
                            Message msg = entity.mListener.obtainMessage(
                                    505, error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Handles code 506: starts FollowProtocol.getUserFollowerPage.
     */
    private void doGetUserFollowerPage(Message msg) {
        FollowProtocol protocol = new FollowProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.getUserFollowerPage(b.getString("userId"), b.getInt("pageNo"),
                new FollowProtocol.GetPageListener() {

                    @Override
                    public void onCompleted(int error, Page rtn, FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            // what 506, with the Page.
                            Message msg = entity.mListener.obtainMessage(
                                    506, error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Handles code 507: starts FollowProtocol.getUserFollowingPage with the same GetPageListener
     * type.
     */
    private void doGetUserFollowingPage(Message msg) {
        FollowProtocol protocol = new FollowProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.getUserFollowingPage(b.getString("userId"), b.getInt("pageNo"),
                new FollowProtocol.GetPageListener() {

                    @Override
                    public void onCompleted(int error, Page rtn, FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            // what 507, with the Page.
                            Message msg = entity.mListener.obtainMessage(
                                    507, error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Handles code 508: starts FollowProtocol.getFolderFollowerPage.
     */
    private void doGetFolderFollowerPage(Message msg) {
        FollowProtocol protocol = new FollowProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.getFolderFollowerPage(b.getString("userId"), b.getString("nodeId"),
                b.getInt("pageNo"), new FollowProtocol.GetPageListener() {

                    @Override
                    public void onCompleted(int error, Page rtn, FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            // what 508, with the Page.
                            Message msg = entity.mListener.obtainMessage(
                                    508, error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Handles code 509: starts FollowProtocol.addUserFollower.
     */
    private void doAddUserFollower(Message msg) {
        FollowProtocol protocol = new FollowProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.addUserFollower(b.getString("userId"),
                new FollowProtocol.AddOrRemoveUserFollowerListener() {

                    @Override
                    public void onCompleted(int error, FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            // what 509 and a null obj.
                            Message msg = entity.mListener.obtainMessage(
                                    509, error, id, null);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Handles code 510: starts FollowProtocol.removeUserFollower.
     */
    private void doRemoveUserFollower(Message msg) {
        FollowProtocol protocol = new FollowProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.removeUserFollower(b.getString("userId"),
                new FollowProtocol.AddOrRemoveUserFollowerListener() {

                    @Override
                    public void onCompleted(int error, FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            // what 510 and a null obj.
                            Message msg = entity.mListener.obtainMessage(
                                    510, error, id, null);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Handles code 511: starts FollowProtocol.checkFollowing.
     */
    private void doCheckFollowing(Message msg) {
        FollowProtocol protocol = new FollowProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.checkFollowing(b.getString("userId"),
                new FollowProtocol.CheckFollowingListener() {

                    @Override
                    public void onCompleted(int error, Integer rtn, FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            // what 511, with the Integer result.
                            Message msg = entity.mListener.obtainMessage(
                                    511, error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });

    }

    /**
     * Handles code 513: passes the comma-joined 'userIds' string to
     * FollowProtocol.batchCheckFollowing.
     */
    private void doBatchCheckFollowing(Message msg) {
        FollowProtocol p = new FollowProtocol();
        p.setUserData(msg.arg1);
        ProtocolEntity pe = mBoxes.get(msg.arg1);
        pe.mProtocol = p;
        Bundle b = msg.getData();
        p.batchCheckFollowing(b.getString("userIds"),
                new FollowProtocol.BatchCheckFollowingListener() {
                    @Override
                    public void onCompleted(int error, List<FollowingState> states, FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity pe = mBoxes.get(id);
                        if (!pe.mCancel && pe.mListener != null) {
                            // ACTION_BATCH_CHECK_FOLLOWING is 513, with the List of
                            // FollowingState.
                            Message reply = pe.mListener.obtainMessage(ACTION_BATCH_CHECK_FOLLOWING, error, id, states);
                            Bundle d = new Bundle();
                            d.putString("userData", pe.mUserData);
                            reply.setData(d);
                            reply.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Handles code 600: reads the lowercase 'pageno' key and starts CommentProtocol.getList.
     */
    private void doGetCommentList(Message msg) {
        CommentProtocol protocol = new CommentProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.getList(b.getString("userId"), b.getString("nodeId"), b.getInt("pageno"),
                new CommentProtocol.GetCommentListListener() {

                    @Override
                    public void onCompleted(int error, CommentList rtn, CommentProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            // what 600, with the CommentList.
                            Message msg = entity.mListener.obtainMessage(
                                    600, error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Handles code 601: starts CommentProtocol.getCounts.
     */
    private void doGetCommentCount(Message msg) {
        CommentProtocol protocol = new CommentProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.getCounts(b.getString("userId"), b.getString("nodeId"),
                new CommentProtocol.GetCountListListener() {

                    @Override
                    public void onCompleted(int error,
                            List<com.cyvolio.walkbox.protocol.comment.Return.Count> rtn,
                            CommentProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            // what 601, with the List of Count.
                            Message msg = entity.mListener.obtainMessage(
                                    601, error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Handles code 602: starts CommentProtocol.add with the comment first.
     */
    private void doAddComment(Message msg) {
        CommentProtocol protocol = new CommentProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.add(b.getString("comment"), b.getString("userId"), b.getString("nodeId"),
                b.getString("replyTo"), new CommentProtocol.AddListener() {

                    @Override
                    public void onCompleted(int error, Integer rtn, CommentProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            // what 602, with the Integer result.
                            Message msg = entity.mListener.obtainMessage(
                                    602, error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Handles code 700: starts InviteProtocol.inviteByEmail.
     */
    private void doInviteByEmail(Message msg) {
        InviteProtocol protocol = new InviteProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.inviteByEmail(b.getString("userId"), b.getString("nodeId"), b.getInt("status"),
                b.getString("nodeName"), b.getString("emails"), new InviteProtocol.InviteListener() {

                    @Override
                    public void onCompleted(int error, Integer rtn, InviteProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            // what 700, with the Integer result.
                            Message msg = entity.mListener.obtainMessage(
                                    700, error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }
	
	/**
	 * Handles code 800: starts ShareProtocol.shareByEmail with the stored values.
	 */
	private void doShareByEmail(Message m) {
		ShareProtocol p = new ShareProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		p.shareByEmail(b.getString("emails"), 
				b.getString("userId"), 
				b.getString("nodeName"), 
				b.getString("content"), 
				b.getString("nodeId"), 
				b.getInt("shareType"), 
				new ShareProtocol.ShareListener() {
					@Override
					public void onCompleted(int err, Integer m, ShareProtocol p) {
						showSessionInvalidIfNecessary(err);
						Integer pid = (Integer)p.getUserData();
						ProtocolEntity e = mBoxes.get(pid);
						
						if (!e.mCancel && e.mListener != null) {
							// what 800, with the Integer m as obj.
							Message m2 = e.mListener.obtainMessage(800, err, pid, m);
							Bundle b = new Bundle();
							b.putString("userData", e.mUserData);
							m2.setData(b);
							m2.sendToTarget();
						}
						
						mBoxes.remove(pid);
					}
				});
	}
	/**
	 * Handles code 2000: WeiboProtocol.getWeiboInfo takes only the listener.
	 */
	private void doGetWeiboInfo(Message msg) {
		WeiboProtocol p = new WeiboProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.getWeiboInfo(
				new WeiboProtocol.GetWeiboInfoListener() {
					@Override
					public void onCompleted(int error, WeiboInfo info, WeiboProtocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer id = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(id);
						if (!pe.mCancel && pe.mListener != null) {
							// ACTION_GET_WEIBO_INFO is 2000, with the WeiboInfo.
							Message reply = pe.mListener.obtainMessage(ACTION_GET_WEIBO_INFO, error, id, info);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							reply.setData(d);
							reply.sendToTarget();
						}
						mBoxes.remove(id);
					}
				});
	}
	/**
	 * Handles code 2001: starts WeiboProtocol.unBindWeibo with the stored name.
	 */
	private void doUnBindWeibo(Message msg) {
		WeiboProtocol p = new WeiboProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.unBindWeibo(b.getString("weiboName"),
				new WeiboProtocol.UnBindWeiboListener() {
					@Override
					public void onCompleted(int error, int action, WeiboProtocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer id = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(id);
						if (!pe.mCancel && pe.mListener != null) {
							// ACTION_UNBIND_WEIBO is 2001, with a null obj.
							Message reply = pe.mListener.obtainMessage(ACTION_UNBIND_WEIBO, error, id, null);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							reply.setData(d);
							reply.sendToTarget();
						}
						mBoxes.remove(id);
					}
				});
	}
	/**
	 * Handles code 2002: starts WeiboProtocol.shareByWeibo with the five stored values.
	 */
	private void doShareByWeibo(Message msg) {
		WeiboProtocol p = new WeiboProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.shareByWeibo(b.getString("weiboName"), b.getString("content"),
				b.getString("userId"), b.getString("nodeId"), b.getInt("type"),
				new WeiboProtocol.ShareByWeiboListener() {
					@Override
					public void onCompleted(int error, String rtnMsg, WeiboProtocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer id = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(id);
						if (!pe.mCancel && pe.mListener != null) {
							// ACTION_SHARE_BY_WEIBO is 2002, with the message string.
							Message reply = pe.mListener.obtainMessage(ACTION_SHARE_BY_WEIBO, error, id, rtnMsg);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							reply.setData(d);
							reply.sendToTarget();
						}
						mBoxes.remove(id);
					}
				});
	}
	/**
	 * Handles code 2100: starts FeedBackProtocol.SendFeedBack.
	 */
	private void doSendFeedBack(Message msg) {
		FeedBackProtocol p = new FeedBackProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.SendFeedBack(b.getString("title"), b.getString("content"), b.getString("link"),
				new FeedBackProtocol.SendFeedBackListener() {
					@Override
					public void onCompleted(int error, int rtn, FeedBackProtocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer id = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(id);
						if (!pe.mCancel && pe.mListener != null) {
							// ACTION_SEND_FEEDBACK is 2100, with a null obj.
							Message reply = pe.mListener.obtainMessage(ACTION_SEND_FEEDBACK, error, id, null);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							reply.setData(d);
							reply.sendToTarget();
						}
						mBoxes.remove(id);
					}
				});
	}
	
	/**
	 * Handles code 900: starts RegisterProtocol.checkBind with the stored account.
	 */
	private void doCheckBind(Message m) {
		RegisterProtocol p = new RegisterProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		p.checkBind(b.getString("account"), new RegisterProtocol.CheckBindListener(){
			@Override
			public void onCompleted(int err, String rsp, RegisterProtocol p) {
				// The lookup comes first; no session toast is shown in this group.
				Integer pid = (Integer)p.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					// what 900, with the response string.
					Message m2 = e.mListener.obtainMessage(900, err, pid, rsp);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m2.setData(b);
					m2.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}			
		});
	}
	
	/**
	 * Handles code 901: starts RegisterProtocol.checkPassword.
	 */
	private void doCheckPassword(Message m) {
		RegisterProtocol p = new RegisterProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		p.checkPassword(b.getString("password"), new RegisterProtocol.CheckPwdListener() {
			@Override
			public void onCompleted(int err, String msg, RegisterProtocol p) {
				Integer pid = (Integer)p.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					// what 901, with the response string.
					Message m2 = e.mListener.obtainMessage(901, err, pid, msg);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m2.setData(b);
					m2.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}			
		});
	}
	
	/**
	 * Handles code 902: starts RegisterProtocol.sendSms.
	 */
	private void doSendSms(Message m) {
		RegisterProtocol p = new RegisterProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		p.sendSms(b.getString("number"), new RegisterProtocol.SendSmsListener() {
			@Override
			public void onCompleted(int err, String msg, RegisterProtocol p) {
				Integer pid = (Integer)p.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					// what 902, with the response string.
					Message m2 = e.mListener.obtainMessage(902, err, pid, msg);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m2.setData(b);
					m2.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}			
		});
	}
	
	/**
	 * Handles code 903: starts RegisterProtocol.register with the four stored strings.
	 */
	private void doRegister(Message m) {
		RegisterProtocol p = new RegisterProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		p.register(b.getString("account"), 
				b.getString("password"), 
				b.getString("nickname"), 
				b.getString("verifyCode"), 
				new RegisterProtocol.RegisterListener() {
					@Override
					public void onCompleted(int err, String msg, RegisterProtocol p) {
						Integer pid = (Integer)p.getUserData();
						ProtocolEntity e = mBoxes.get(pid);
						
						if (!e.mCancel && e.mListener != null) {
							// what 903, with the response string.
							Message m2 = e.mListener.obtainMessage(903, err, pid, msg);
							Bundle b = new Bundle();
							b.putString("userData", e.mUserData);
							m2.setData(b);
							m2.sendToTarget();
						}
						
						mBoxes.remove(pid);
					}	
				});
	}
	
	/**
	 * Handles code 904: no Bundle is read before RegisterProtocol.getVerifyCode starts.
	 */
	private void doGetVerifyCode(Message m) {
		RegisterProtocol p = new RegisterProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		p.getVerifyCode(new RegisterProtocol.GetVerifyCodeListener() {
			@Override
			public void onCompleted(int err, byte[] gif, RegisterProtocol p) {
				Integer pid = (Integer)p.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					// what 904, with the byte array as obj.
					Message m2 = e.mListener.obtainMessage(904, err, pid, gif);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m2.setData(b);
					m2.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}
		});
	}
	
	/**
	 * Handles code 1000: starts SearchProtocol.search.
	 */
	private void doSearch(Message m) {
		SearchProtocol p = new SearchProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		p.search(b.getString("key"), b.getInt("pageSize"), b.getInt("pageNo"), new SearchProtocol.SearchListener() {
			@Override
			public void onCompleted(int err, SearchItemList itemList, SearchProtocol p) {
				showSessionInvalidIfNecessary(err);
				Integer pid = (Integer)p.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					// what 1000, with the SearchItemList.
					Message m = e.mListener.obtainMessage(1000, err, pid, itemList);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m.setData(b);
					m.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}		
		});
	}
	
	/**
	 * Handles code 1001: starts SearchProtocol.searchForStyleBox.
	 */
	private void doSearchForStyleBox(Message m) {
		SearchProtocol p = new SearchProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		p.searchForStyleBox(b.getString("key"), b.getInt("pageNo"), new SearchProtocol.SearchForStyleBoxListener() {
			@Override
			public void onCompleted(int err, FolderStyleBoxPage item, SearchProtocol p) {
				showSessionInvalidIfNecessary(err);
				
				Integer pid = (Integer)p.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					// what 1001, with the FolderStyleBoxPage.
					Message m = e.mListener.obtainMessage(1001, err, pid, item);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m.setData(b);
					m.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}		
		});
	}
	/**
	 * Handles code 1002: starts SearchProtocol.searchForWaterfallFile.
	 */
	private void doSearchForWaterfallFile(Message msg) {
		SearchProtocol p = new SearchProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.searchForWaterfallFile(b.getString("key"), b.getInt("pageNo"),
				new SearchProtocol.SearchForWaterfallFileListener() {
					@Override
					public void onCompleted(int error, WaterfallPage page, SearchProtocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer id = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(id);
						if (!pe.mCancel && pe.mListener != null) {
							// ACTION_SEARCH_FOR_WATERFALL_FILE is 1002, with the WaterfallPage.
							Message reply = pe.mListener.obtainMessage(ACTION_SEARCH_FOR_WATERFALL_FILE, error, id, page);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							reply.setData(d);
							reply.sendToTarget();
						}
						mBoxes.remove(id);
					}
				});
	}
	
	/**
	 * Handles code 1100: starts MessageProtocol.getList with page, size and filter.
	 */
	private void doGetMessageList(Message m) {
		MessageProtocol p = new MessageProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		p.getList(b.getInt("pageNo"), b.getInt("pageSize"), b.getInt("filter"), new MessageProtocol.GetListListener() {
			@Override
			public void onCompleted(int err, MessageItemList itemList, MessageProtocol p) {
				showSessionInvalidIfNecessary(err);
				Integer pid = (Integer)p.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					// what 1100, with the MessageItemList.
					Message m = e.mListener.obtainMessage(1100, err, pid, itemList);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m.setData(b);
					m.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}		
		});
	}
	
	/**
	 * Handles code 1101: starts MessageProtocol.delete.
	 */
	private void doDeleteMessage(Message m) {
		MessageProtocol p = new MessageProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		p.delete(b.getString("msgIds"), b.getString("nodes"), new MessageProtocol.DeleteListener() {
			@Override
			public void onCompleted(int err, MessageProtocol p) {
				showSessionInvalidIfNecessary(err);
				Integer pid = (Integer)p.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					// what 1101 and a null obj.
					Message m = e.mListener.obtainMessage(1101, err, pid, null);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m.setData(b);
					m.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}		
		});
	}
	
	/**
	 * Handles code 1102: no Bundle is read before MessageProtocol.getLatest starts.
	 */
	private void doGetLatestMessage(Message m) {
		MessageProtocol p = new MessageProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		p.getLatest(new MessageProtocol.GetLatestListener() {
			@Override
			public void onCompleted(int err, com.cyvolio.walkbox.protocol.message.Return.LatestCount count,
					MessageProtocol p) {
				showSessionInvalidIfNecessary(err);
				Integer pid = (Integer)p.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					// what 1102, with the LatestCount.
					Message m = e.mListener.obtainMessage(1102, err, pid, count);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m.setData(b);
					m.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}		
		});
	}
	
	/**
	 * Handles code 1103: no Bundle is read before MessageProtocol.getCount starts.
	 */
	private void doGetMessageCount(Message m) {
		MessageProtocol p = new MessageProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		p.getCount(new MessageProtocol.GetCountListener() {
			@Override
			public void onCompleted(int err, Integer count, MessageProtocol p) {
				showSessionInvalidIfNecessary(err);
				Integer pid = (Integer)p.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					// what 1103, with the Integer count.
					Message m = e.mListener.obtainMessage(1103, err, pid, count);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m.setData(b);
					m.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}		
		});
	}
	
	/**
	 * Handles code 1200: starts WalkboxProtocol.playVod with the isHd flag.
	 */
	private void doPlayVod(Message m) {
		WalkboxProtocol p = new WalkboxProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		p.playVod(b.getString("userId"), b.getString("path"), b.getBoolean("isHd"), new WalkboxProtocol.PlayVodListener() {
			@Override
			public void onCompleted(int err, VodInfo info, WalkboxProtocol p) {
				// No session toast in the play callbacks; the lookup comes first.
				Integer pid = (Integer)p.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					// what 1200, with the VodInfo.
					Message m = e.mListener.obtainMessage(1200, err, pid, info);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m.setData(b);
					m.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}			
		});
	}
	
	/**
	 * Handles code 1201: starts WalkboxProtocol.playMusic.
	 */
	private void doPlayMusic(Message m) {
		WalkboxProtocol p = new WalkboxProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		p.playMusic(b.getString("userId"), b.getString("path"), new WalkboxProtocol.PlayMusicListener() {
			@Override
			public void onCompleted(int err, MusicInfo info, WalkboxProtocol p) {
				Integer pid = (Integer)p.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					// what 1201, with the MusicInfo.
					Message m = e.mListener.obtainMessage(1201, err, pid, info);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m.setData(b);
					m.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}			
		});
	}
	
	/**
	 * Handles code 1300: starts WaterfallProtocol.getPopular with the page.
	 */
	private void doGetPopular(Message m) {
		WaterfallProtocol p = new WaterfallProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		p.getPopular(b.getInt("pageNo"), new WaterfallProtocol.GetPopularListener() {
			@Override
			public void onCompleted(int err, WaterfallPage pageItem, Protocol p2) {
				showSessionInvalidIfNecessary(err);
				// The Waterfall callbacks are typed with the base Protocol, which suffices since
				// only getUserData is called on it.
				Integer pid = (Integer)p2.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					// what 1300, with the WaterfallPage.
					Message m = e.mListener.obtainMessage(1300, err, pid, pageItem);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m.setData(b);
					m.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}		
		});
	}
	
	/**
	 * Handles code 1301: starts WaterfallProtocol.getNewsFeed with 'userId' and 'feedIdMin'.
	 */
	private void doGetNewsFeed(Message m) {
		WaterfallProtocol p = new WaterfallProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		p.getNewsFeed(b.getString("userId"), b.getString("feedIdMin"), new WaterfallProtocol.GetNewsFeedListener() {
			@Override
			public void onCompleted(int err, WaterfallNewsFeed newsFeed, Protocol p2) {
				showSessionInvalidIfNecessary(err);
				Integer pid = (Integer)p2.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					// what 1301, with the WaterfallNewsFeed.
					Message m = e.mListener.obtainMessage(1301, err, pid, newsFeed);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m.setData(b);
					m.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}		
		});
	}
	
	/**
	 * Handles code 1302: starts WaterfallProtocol.getLike.
	 */
	private void doGetLike(Message m) {
		WaterfallProtocol p = new WaterfallProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		p.getLike(b.getString("userId"), b.getInt("pageNo"), new WaterfallProtocol.GetLikeListener() {
			@Override
			public void onCompleted(int err, WaterfallPage pageItem, Protocol p2) {
				showSessionInvalidIfNecessary(err);
				Integer pid = (Integer)p2.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					// what 1302, with the WaterfallPage.
					Message m = e.mListener.obtainMessage(1302, err, pid, pageItem);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m.setData(b);
					m.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}		
		});
	}
	
	/**
	 * Handles code 1303: starts WaterfallProtocol.getMenu.
	 */
	private void doGetMenu(Message m) {
		WaterfallProtocol p = new WaterfallProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		p.getMenu(new WaterfallProtocol.GetMenuListener() {
			@Override
			public void onCompleted(int err, List<MenuItem> menuItems, Protocol p2) {
				showSessionInvalidIfNecessary(err);
				Integer pid = (Integer)p2.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					// what 1303, with the List of MenuItem.
					Message m = e.mListener.obtainMessage(1303, err, pid, menuItems);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m.setData(b);
					m.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}		
		});
	}
	
	/**
	 * Handles code 1306: starts WaterfallProtocol.getPopularMenu.
	 */
	private void doGetPopularMenu(Message m) {
		WaterfallProtocol p = new WaterfallProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		p.getPopularMenu(new WaterfallProtocol.GetPopularMenuListener() {
			@Override
			public void onCompleted(int err, List<PopularMenuItem> menuItems, Protocol p2) {
				showSessionInvalidIfNecessary(err);
				Integer pid = (Integer)p2.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					// Replies with 1307, ACTION_GET_POPULAR_MENU, not the 1306 it was queued with.
					Message m = e.mListener.obtainMessage(1307, err, pid, menuItems);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m.setData(b);
					m.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}		
		});
	}
	/**
	 * Handles code 1309: starts WaterfallProtocol.getChannelPopularUser with the channel code and
	 * page.
	 */
	private void doGetChannelPopularUser(Message msg) {
		WaterfallProtocol p = new WaterfallProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.getChannelPopularUser(b.getString("code"), b.getInt("pageNo"),
				new WaterfallProtocol.GetChannelPopularUserListener() {
					@Override
					public void onCompleted(int error, PopularUserPage page, Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer id = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(id);
						if (!pe.mCancel && pe.mListener != null) {
							// ACTION_GET_CHANNEL_POPULAR_USER is 1309, with the PopularUserPage.
							Message reply = pe.mListener.obtainMessage(ACTION_GET_CHANNEL_POPULAR_USER, error, id, page);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							reply.setData(d);
							reply.sendToTarget();
						}
						mBoxes.remove(id);
					}
				});
	}
	/**
	 * Handles code 1310: starts WaterfallProtocol.getChannelWaterfallFile.
	 */
	private void doGetChannelWaterfallFile(Message msg) {
		WaterfallProtocol p = new WaterfallProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.getChannelWaterfallFile(b.getString("code"), b.getInt("pageNo"),
				new WaterfallProtocol.GetSinglePopularListener() {
					@Override
					public void onCompleted(int error, WaterfallPage page, Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer id = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(id);
						if (!pe.mCancel && pe.mListener != null) {
							// ACTION_GET_CHANNEL_WATERFALL_FILE is 1310, with the WaterfallPage.
							Message reply = pe.mListener.obtainMessage(ACTION_GET_CHANNEL_WATERFALL_FILE, error, id, page);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							reply.setData(d);
							reply.sendToTarget();
						}
						mBoxes.remove(id);
					}
				});
	}
	/**
	 * Handles code 1311: starts WaterfallProtocol.getChannelFolderStyleBoxPage.
	 */
	private void doGetChannelFolderStyleBoxPage(Message msg) {
		WaterfallProtocol p = new WaterfallProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.getChannelFolderStyleBoxPage(b.getString("code"), b.getInt("pageNo"),
				new WaterfallProtocol.GetBestListener() {
					@Override
					public void onCompleted(int error, FolderStyleBoxPage page, Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer id = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(id);
						if (!pe.mCancel && pe.mListener != null) {
							// ACTION_GET_CHANNEL_FOLDER_STYLE_BOX_PAGE is 1311, with the
							// FolderStyleBoxPage.
							Message reply = pe.mListener.obtainMessage(ACTION_GET_CHANNEL_FOLDER_STYLE_BOX_PAGE, error, id, page);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							reply.setData(d);
							reply.sendToTarget();
						}
						mBoxes.remove(id);
					}
				});
	}

	/**
	 * Handles code 1307: starts WaterfallProtocol.getSingleCategoryPopular with the category code
	 * and page.
	 */
	private void doGetSingleCategoryPopular(Message msg) {
		WaterfallProtocol p = new WaterfallProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.getSingleCategoryPopular(b.getString("code"), b.getInt("pageNo"),
				new WaterfallProtocol.GetSinglePopularListener() {
					@Override
					public void onCompleted(int error, WaterfallPage page,
							Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer reqId = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(reqId);
						if (!pe.mCancel && pe.mListener != null) {
							// Replies with 1308, ACTION_GET_SINGLE_CATEGORY_POPULAR, not the 1307
							// it was queued with.
							Message msg = pe.mListener.obtainMessage(
									1308,
									error, reqId, page);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							msg.setData(d);
							msg.sendToTarget();
						}

						mBoxes.remove(reqId);
					}

				});
	}

	/**
	 * Handles code 1308: starts WaterfallProtocol.getNoviceGuideMenu with no arguments.
	 */
	private void doGetNoviceGuideMenu(Message msg) {
		WaterfallProtocol p = new WaterfallProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		p.getNoviceGuideMenu(new WaterfallProtocol.GetNoviceGuideMenuListener() {
			@Override
			public void onCompleted(int error,
					List<NoviceGuideMenuItem> items, Protocol protocol) {
				showSessionInvalidIfNecessary(error);
				Integer reqId = (Integer) protocol.getUserData();
				ProtocolEntity pe = mBoxes.get(reqId);
				if (!pe.mCancel && pe.mListener != null) {
					// Replies with 1309, ACTION_GET_NOVICEGUIDE_MENU, not the 1308 it was queued
					// with.
					Message msg = pe.mListener
							.obtainMessage(
									1309,
									error, reqId, items);
					Bundle d = new Bundle();
					d.putString("userData", pe.mUserData);
					msg.setData(d);
					msg.sendToTarget();
				}

				mBoxes.remove(reqId);
			}
		});
	}

	/**
	 * Handles code 1304: starts WaterfallProtocol.getBest with the theme code and page.
	 */
	private void doGetBest(Message msg) {
		WaterfallProtocol p = new WaterfallProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.getBest(b.getString("themeCode"), b.getInt("pageNo"),
				new WaterfallProtocol.GetBestListener() {
					@Override
					public void onCompleted(int error,
							FolderStyleBoxPage page, Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer reqId = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(reqId);
						if (!pe.mCancel && pe.mListener != null) {
							// what 1304, with the FolderStyleBoxPage.
							Message msg = pe.mListener.obtainMessage(
									1304, error, reqId,
									page);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							msg.setData(d);
							msg.sendToTarget();
						}

						mBoxes.remove(reqId);
					}
				});
	}

	/**
	 * Handles code 1305: starts WaterfallProtocol.getCategorys.
	 */
	private void doGetCategorys(Message msg) {
		WaterfallProtocol p = new WaterfallProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		p.getCategorys(new WaterfallProtocol.GetCategorysListener() {
			@Override
			public void onCompleted(int error, List<CategoryItem> items,
					Protocol protocol) {
				showSessionInvalidIfNecessary(error);
				Integer reqId = (Integer) protocol.getUserData();
				ProtocolEntity pe = mBoxes.get(reqId);
				if (!pe.mCancel && pe.mListener != null) {
					// what 1305, with the List of CategoryItem.
					Message msg = pe.mListener.obtainMessage(
							1305, error, reqId, items);
					Bundle d = new Bundle();
					d.putString("userData", pe.mUserData);
					msg.setData(d);
					msg.sendToTarget();
				}

				mBoxes.remove(reqId);
			}
		});
	}

	/**
	 * Handles code 1400: starts FolderStyleBoxProtocol.getUserStyleBox.
	 */
	private void doGetUserStyleBox(Message msg) {
		FolderStyleBoxProtocol p = new FolderStyleBoxProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle d = msg.getData();
		p.getUserStyleBox(d.getString("userId"),
				new FolderStyleBoxProtocol.GetUserStyleBoxListener() {
					@Override
					public void onCompleted(int error, List<FolderStyleBox> items,
							Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer reqId = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(reqId);
						if (!pe.mCancel && pe.mListener != null) {
							// what 1400, with the List of FolderStyleBox.
							Message msg = pe.mListener.obtainMessage(
									1400,
									error, reqId, items);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							msg.setData(d);
							msg.sendToTarget();
						}

						mBoxes.remove(reqId);						
					}
				});
	}

	/**
	 * Handles code 1401: starts FolderStyleBoxProtocol.getRecommendStyleBox with page and size.
	 */
	private void doGetRecommendStyleBox(Message msg) {
		FolderStyleBoxProtocol p = new FolderStyleBoxProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle d = msg.getData();
		p.getRecommendStyleBox(d.getString("userId"), d.getInt("pageNo"),
				d.getInt("pageSize"),
				new FolderStyleBoxProtocol.GetRecommendStyleBoxListener() {
					@Override
					public void onCompleted(int error, FolderStyleBoxPage page,
							Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer reqId = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(reqId);
						if (!pe.mCancel && pe.mListener != null) {
							// what 1401, with the FolderStyleBoxPage.
							Message msg = pe.mListener.obtainMessage(
									1401,
									error, reqId, page);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							msg.setData(d);
							msg.sendToTarget();
						}

						mBoxes.remove(reqId);						
					}
				});
	}

	/**
	 * Handles code 1402: starts FolderStyleBoxProtocol.getFollowingStyleBox with page and size.
	 */
	private void doGetFollowingStyleBox(Message msg) {
		FolderStyleBoxProtocol p = new FolderStyleBoxProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle d = msg.getData();
		p.getFollowingStyleBox(d.getString("userId"), d.getInt("pageNo"),
				d.getInt("pageSize"),
				new FolderStyleBoxProtocol.GetFollowingStyleBoxListener() {
					@Override
					public void onCompleted(int error, FolderStyleBoxPage page,
							Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer reqId = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(reqId);
						if (!pe.mCancel && pe.mListener != null) {
							// what 1402, with the FolderStyleBoxPage.
							Message msg = pe.mListener.obtainMessage(
									1402,
									error, reqId, page);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							msg.setData(d);
							msg.sendToTarget();
						}

						mBoxes.remove(reqId);
					}
				});
	}

	/**
	 * Handles code 1403: starts FolderStyleBoxProtocol.getIntroduceStyleBox with the theme code.
	 */
	private void doGetIndroduceStyleBox(Message msg) {
		FolderStyleBoxProtocol p = new FolderStyleBoxProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.getIntroduceStyleBox(b.getString("themeCode"),
				new FolderStyleBoxProtocol.GetIntroduceStyleBoxListener() {
					@Override
					public void onCompleted(int error, FolderStyleBoxPage page,
							Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer reqId = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(reqId);
						if (!pe.mCancel && pe.mListener != null) {
							// what 1403, with the FolderStyleBoxPage.
							Message msg = pe.mListener.obtainMessage(
									1403,
									error, reqId, page);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							msg.setData(d);
							msg.sendToTarget();
						}

						mBoxes.remove(reqId);
					}
				});
	}
	
	/**
	 * Handles code 1500: reads 'userId', 'nodeId' and the int 'type' and starts
	 * VisitProtocol.addLikeOrSave; getInt gives 0 for a missing 'type'.
	 */
	private void doAddLikeOrSave(Message msg) {
		VisitProtocol p = new VisitProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.addLikeOrSave(b.getString("userId"), b.getString("nodeId"), b.getInt("type"),
				new VisitProtocol.AddLikeOrSaveListener() {
					@Override
					public void onCompleted(int error,
							com.cyvolio.walkbox.protocol.visit.Return.LikeCounts counts,
							Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer reqId = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(reqId);
						if (!pe.mCancel && pe.mListener != null) {
							// what 1500, with the LikeCounts.
							Message msg = pe.mListener
									.obtainMessage(
											1500,
											error, reqId, counts);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							msg.setData(d);
							msg.sendToTarget();
						}

						mBoxes.remove(reqId);
					}
				});
	}
	
	/**
	 * Handles code 1501: starts VisitProtocol.delLikeOrSave with the two ids.
	 */
	private void doDelLikeOrSave(Message msg) {
		VisitProtocol p = new VisitProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.delLikeOrSave(b.getString("userId"), b.getString("nodeId"),
				new VisitProtocol.DelLikeOrSaveListener() {
					@Override
					public void onCompleted(int error,
							com.cyvolio.walkbox.protocol.visit.Return.LikeCounts counts,
							Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer reqId = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(reqId);
						if (!pe.mCancel && pe.mListener != null) {
							// what 1501, with the LikeCounts.
							Message msg = pe.mListener
									.obtainMessage(
											1501,
											error, reqId, counts);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							msg.setData(d);
							msg.sendToTarget();
						}

						mBoxes.remove(reqId);
					}
				});
	}
	
	/**
	 * Handles code 1502: starts VisitProtocol.getFileUserPage with type, page and size.
	 */
	private void doGetFileUserPage(Message msg) {
		VisitProtocol p = new VisitProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.getFileUserPage(b.getString("userId"), b.getString("nodeId"), b.getInt("type"),
				b.getInt("pageNo"), b.getInt("pageSize"),
				new VisitProtocol.GetFileUserPageListener() {
					@Override
					public void onCompleted(int error, FileUserPage page,
							Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer reqId = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(reqId);
						if (!pe.mCancel && pe.mListener != null) {
							// what 1502, with the FileUserPage.
							Message msg = pe.mListener
									.obtainMessage(
											1502,
											error, reqId, page);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							msg.setData(d);
							msg.sendToTarget();
						}

						mBoxes.remove(reqId);
					}
				});
	}
	
	/**
	 * Handles code 1503: starts VisitProtocol.getBrowsingPage with page and size.
	 */
	private void doGetBrowsingPage(Message msg) {
		VisitProtocol p = new VisitProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.getBrowsingPage(b.getString("userId"), b.getString("nodeId"),
				b.getInt("pageNo"), b.getInt("pageSize"),
				new VisitProtocol.GetBrowsingPageListener() {
					@Override
					public void onCompleted(int error, FileUserPage page,
							Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer reqId = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(reqId);
						if (!pe.mCancel && pe.mListener != null) {
							// what 1503, with the FileUserPage.
							Message msg = pe.mListener
									.obtainMessage(
											1503,
											error, reqId, page);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							msg.setData(d);
							msg.sendToTarget();
						}

						mBoxes.remove(reqId);
					}
				});
	}
	
	/**
	 * Handles code 1504: starts VisitProtocol.getCounts.
	 */
	private void doGetVisitCounts(Message msg) {
		VisitProtocol p = new VisitProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.getCounts(b.getString("userId"), b.getString("nodeId"),
				new VisitProtocol.GetCountsListener() {
					@Override
					public void onCompleted(int error,
							com.cyvolio.walkbox.protocol.visit.Counts counts,
							Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer reqId = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(reqId);
						if (!pe.mCancel && pe.mListener != null) {
							// what 1504, with the visit Counts.
							Message msg = pe.mListener
									.obtainMessage(
											1504,
											error, reqId, counts);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							msg.setData(d);
							msg.sendToTarget();
						}
						mBoxes.remove(reqId);						
					}
				});
	}
	
	/**
	 * Handles code 1505: starts VisitProtocol.addLike.
	 */
	private void doAddLike(Message msg) {
		VisitProtocol p = new VisitProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.addLike(b.getString("userId"), b.getString("nodeId"),
				new VisitProtocol.AddLikeListener() {

					@Override
					public void onCompleted(int error,
							com.cyvolio.walkbox.protocol.visit.Return.LikeCounts counts,
							Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer reqId = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(reqId);
						if (!pe.mCancel && pe.mListener != null) {
							// what 1505, with the LikeCounts.
							Message msg = pe.mListener.obtainMessage(
									1505, error, reqId,
									counts);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							msg.setData(d);
							msg.sendToTarget();
						}

						mBoxes.remove(reqId);
					}
				});
	}
	
	/**
	 * Handles code 1506: starts VisitProtocol.delLike.
	 */
	private void doDelLike(Message msg) {
		VisitProtocol p = new VisitProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.delLike(b.getString("userId"), b.getString("nodeId"),
				new VisitProtocol.DelLikeListener() {
					@Override
					public void onCompleted(int error,
							com.cyvolio.walkbox.protocol.visit.Return.LikeCounts counts,
							Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer reqId = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(reqId);
						if (!pe.mCancel && pe.mListener != null) {
							// what 1506, with the LikeCounts.
							Message msg = pe.mListener.obtainMessage(
									1506, error, reqId,
									counts);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							msg.setData(d);
							msg.sendToTarget();
						}
						mBoxes.remove(reqId);
					}
				});
	}
	
	/**
	 * Handles code 1600: starts FileAdapterProtocol.getAdapter with the file name.
	 */
	private void doGetAdapter(Message msg) {
		FileAdapterProtocol p = new FileAdapterProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.getAdapter(b.getString("fileName"), new FileAdapterProtocol.GetAdapterListener() {
			@Override
			public void onCompleted(int error, FileAdapterData adapter, Protocol protocol) {
				showSessionInvalidIfNecessary(error);
				Integer reqId = (Integer) protocol.getUserData();
				ProtocolEntity pe = mBoxes.get(reqId);
				if (!pe.mCancel && pe.mListener != null) {
					// what 1600, with the FileAdapterData.
					Message msg = pe.mListener.obtainMessage(
							1600, error, reqId,
							adapter);
					Bundle d = new Bundle();
					d.putString("userData", pe.mUserData);
					msg.setData(d);
					msg.sendToTarget();
				}
				mBoxes.remove(reqId);
				
			}
		});
	}
	
	/**
	 * Holds a service and one preview info so page downloads can be created one at a time; both
	 * setters must be called before createDownloadTask does anything.
	 */
	public static class PDFPreViewDownloadAdapter {
		/**
		 * Set by setService; while null, createDownloadTask returns -1.
		 */
		private IFeedBoxService mService;
		/**
		 * Set by setPDFPreViewInfo; its mNum is the page range upper bound and its mUrl the base
		 * of each page's download URL.
		 */
		private com.cyvolio.walkbox.protocol.file.Return.PDFPreviewInfo mPreviewInfo;
		
		public PDFPreViewDownloadAdapter() {
		}
		
		public void setService(IFeedBoxService service) {
			mService = service;
		}
		
		public void setPDFPreViewInfo(com.cyvolio.walkbox.protocol.file.Return.PDFPreviewInfo previewInfo) {
			mPreviewInfo = previewInfo;
		}
		
		/**
		 * Returns -1 without calling the service when either field is unset or pageNum is outside
		 * 1 to mNum; otherwise returns the service's task id. A RemoteException from the service
		 * call reaches the caller.
		 */
		public int createDownloadTask(String userId, String nodeId, 
		        String cloudpath, String name, int pageNum) throws RemoteException {

			int taskId = -1;
			// only pages within the preview's page range are downloaded
			if (mPreviewInfo != null && mService != null && (pageNum >= 1 && pageNum <= mPreviewInfo.mNum)) {
				FileManager fm = new FileManager();
			    // Example: page 3 of 'a.pdf' gets the key '3-a.pdf', so each page of one file has
			    // its own key.
			    String key = String.format("%d-%s", pageNum, name);
				// The local path for this page is derived from cloudpath by
				// FileManager.changeUserPDFPreviewPath.
				String path = fm.changeUserPDFPreviewPath(cloudpath, pageNum);
				// The page is appended as a query parameter, so page 3 downloads from mUrl
				// followed by '&p=3'; the final false is passed to the service unchanged.
				taskId = mService.createDownloadTask(userId, nodeId, path, 
						mPreviewInfo.mUrl + "&p=" + pageNum, key, false);					
			}
			return taskId;
		}
	}
}
