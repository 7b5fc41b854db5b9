/*
 * Runs an Android service that holds a transfer task manager and a login session and offers them
 * to other processes through a binder interface. On creation it reports device data, builds a
 * TaskManager from the saved user, goes foreground through reflection, and starts a looper thread
 * that creates the MemBox and gives it mUserHandler as its listener. Task updates arrive on
 * mTaskHandler, which shows toasts for finished or failed uploads and passes each TaskInfo to
 * registered ITaskListeners. A login message replaces the TaskManager. Remote calls mostly forward
 * to TaskManager or MemBox and return -1, false or null while the target is null.
 */
package com.cyvolio.walkbox.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;

import com.cyvolio.walkbox.R;
import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.MemBox;
import com.cyvolio.walkbox.protocol.ProtocolInfo;
import com.cyvolio.walkbox.protocol.task.Task;
import com.cyvolio.walkbox.protocol.task.TaskInfo;
import com.cyvolio.walkbox.protocol.task.TaskManager;
import com.cyvolio.walkbox.protocol.user.UserInfo;
import com.cyvolio.walkbox.utils.DeviceInfo;
import com.cyvolio.walkbox.utils.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class FeedBoxService extends Service {
	private static final String TAG = "FeedBoxService";

	/**
	 * These values are the Message.what codes that mUserHandler switches on; no case matches
	 * ACTION_USER_ERROR, so such a message falls through to the default branch and is ignored.
	 */
	public static final int ACTION_USER_ERROR = -1;
	public static final int ACTION_USER_LOGIN = 0;
	public static final int ACTION_USER_LOGOUT = 1;
	public static final int ACTION_USER_GETCHECKIMG = 2;

	/**
	 * These parameter lists let initForeground look up setForeground(boolean),
	 * startForeground(int, Notification) and stopForeground(boolean) by reflection.
	 */
	private static final Class<?>[] mSetForegroundSignature = new Class[] {
			boolean.class };
	private static final Class<?>[] mStartForegroundSignature = new Class[] {
			int.class, Notification.class };
	private static final Class<?>[] mStopForegroundSignature = new Class[] {
			boolean.class };

	private MemBox mMemBox;
	private TaskManager mTaskManager;
	private MessageThread mMessageThread;
	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;

	private RemoteCallbackList<IUserActionListener> mUserActionListeners;
	private RemoteCallbackList<ITaskListener> mTaskListeners;

	// 使用反射实现 startForeground 和 stopForeground
	private Object[] mSetForegroundArgs = new Object[1];
	/**
	 * The argument arrays are reused on every call; the setForeground array is shared by the start
	 * and stop paths, and each path writes slot 0 before invoking.
	 */
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	private int mForegroundID = 111;

	/**
	 * This lock keeps a task broadcast and registerTaskListener's duplicate scan from overlapping,
	 * since a RemoteCallbackList throws IllegalStateException if beginBroadcast is called while
	 * another broadcast is open.
	 */
	private Object mTaskLoccker = new Object();
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the service, which is
	 * the main thread.
	 */
	private Handler mTaskHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			synchronized (mTaskLoccker) {
				TaskInfo taskinfo = (TaskInfo) msg.obj;
				// task type 1: upload; status 3: finished, 4: failed
				if (taskinfo != null && taskinfo.mTaskType == 1) {
				    if (taskinfo.mTaskStatus == 3) {
	                    Toast.makeText(FeedBoxService.this, "\""+taskinfo.mLocalPath+"\"上传成功!", Toast.LENGTH_SHORT).show();
	                } else if (taskinfo.mTaskStatus == 4) {
	                    Toast.makeText(FeedBoxService.this, "\""+taskinfo.mLocalPath+"\"上传失败!", Toast.LENGTH_SHORT).show();
	                }
				}
				// An exception from one listener, such as a dead remote process, is swallowed so
				// the rest still get the update; finishBroadcast must follow every beginBroadcast
				// or the next broadcast fails.
				int cout = mTaskListeners.beginBroadcast();
				for (int i = 0; i < cout; i++) {
				    try {
					ITaskListener listner = mTaskListeners.getBroadcastItem(i);
					listner.onCompleted((TaskInfo) msg.obj);
				    }catch (Exception e) {
                    }
				}
				mTaskListeners.finishBroadcast();
			}

		}
	};

	/**
	 * This lock guards mUserActionListeners broadcasts and the duplicate scan in
	 * registerUserActionListener.
	 */
	private Object mUserActionLocker = new Object();
	private Handler mUserHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_USER_LOGIN:
				// On login the user is saved and a new TaskManager for that user replaces the
				// reference in mTaskManager, so later remote task calls act on the new user's
				// tasks.
				UserInfo.saveUserInfo(FeedBoxService.this, (UserInfo) msg.obj);
				mTaskManager = new TaskManager((UserInfo) msg.obj, mTaskHandler);
				synchronized (mUserActionLocker) {
					int count = mUserActionListeners.beginBroadcast();
					for (int i = 0; i < count; i++) {
					    try {
						IUserActionListener listener = mUserActionListeners
								.getBroadcastItem(i);
						listener.onUserAction((UserInfo) msg.obj,
								ACTION_USER_LOGIN);

					    } catch (Exception e) {
	                    }

					}
					mUserActionListeners.finishBroadcast();
				}
				break;

			// Logout only notifies the listeners; mTaskManager and the saved user stay as they
			// are.
			case ACTION_USER_LOGOUT:
				synchronized (mUserActionLocker) {

					int count = mUserActionListeners.beginBroadcast();
					for (int i = 0; i < count; i++) {
					    try {
						    IUserActionListener listener = mUserActionListeners
								    .getBroadcastItem(i);
						    listener.onUserAction((UserInfo) msg.obj,
								    ACTION_USER_LOGOUT);
                        } catch (Exception e) {
                        }

					}
					mUserActionListeners.finishBroadcast();
				}
				break;
			// For this code msg.obj is a String, which is passed unchanged to onCheckImgPrepared.
			case ACTION_USER_GETCHECKIMG:
				synchronized (mUserActionLocker) {
					int cout = mUserActionListeners.beginBroadcast();
					for (int i = 0; i < cout; i++) {
					    try {
						IUserActionListener listener = mUserActionListeners.getBroadcastItem(i);
						listener.onCheckImgPrepared((String) msg.obj);
					    } catch (Exception e) {
	                    }
					}
					mUserActionListeners.finishBroadcast();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate() {
		Util.log(TAG, "onCreate PId: " + android.os.Process.myPid(), true);
		super.onCreate();

        String ver = getString(R.string.version);
        String os = "android" + android.os.Build.VERSION.SDK_INT;
        DeviceInfo dev = new DeviceInfo(this);
        try {
            Util.log("xxx", this.toString());
            // The size string is height, then width, for example "1920*1080"; if DeviceInfo throws
            // NotInitException, the report is skipped and startup goes on.
            String sc = dev.getScreenHeight() + "*" + dev.getScreenWidth();
            String pid = dev.getPeerId();
            FeedBox.report(ver, os, sc, pid);
        } catch (DeviceInfo.NotInitException e) {
			e.printStackTrace();
		}

		UserInfo info = UserInfo.loadUserInfo(this);
		// mTaskHandler runs on this same main thread, so no task message is handled before
		// onCreate returns and mTaskListeners exists by then.
		mTaskManager = new TaskManager(info, mTaskHandler);

		initForeground();
		// startForeground is given an empty Notification under mForegroundID.
		startForegroundCompat(mForegroundID, new Notification());
		try {
			// The peer id and client version are written to static ProtocolInfo fields; if
			// DeviceInfo is not ready, both keep their earlier values.
			ProtocolInfo.mPeerID = new DeviceInfo(this).getPeerId();
			ProtocolInfo.mClientVersion = getString(R.string.version);
		} catch (DeviceInfo.NotInitException e) {
			e.printStackTrace();
		}

		mUserActionListeners = new RemoteCallbackList<IUserActionListener>();
		mTaskListeners = new RemoteCallbackList<ITaskListener>();
		// mMemBox is created on the new thread, so it can still be null just after onCreate;
		// login, getCheckImg and logout return false in that window.
		mMessageThread = new MessageThread();
		mMessageThread.start();
	}
	
	@Override
	public void onDestroy() {
		Util.log(TAG, "onDestroy", true);
		super.onDestroy();
		// Teardown leaves foreground, clears the stored user, stops the looper thread and kills
		// both callback lists, which unregisters every listener.
		stopForegroundCompat(mForegroundID);
		UserInfo.clearUserInfo(this);
		mTaskManager = null;
		
		mMessageThread.quit();
		mMessageThread = null;
		
		mUserActionListeners.kill();
		mUserActionListeners = null;
		
		mTaskListeners.kill();
		mTaskListeners = null;
		
		// The whole process is killed here, so nothing after onDestroy runs in it.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new stub, but all stubs share this service's fields.
		return new FeedBoxServiceImpl();
	}

	public class FeedBoxServiceImpl extends IFeedBoxService.Stub {

		@Override
		public int createDownloadTask(String folderUserId, String folderNodeId,
				String cloudPath, String downloadURL, String fileNodeId,
				boolean needReport) throws RemoteException {
			Util.log(TAG, "/***********************creatDownloadTask:");
			Util.log(TAG, "FolderUserID: " + folderUserId);
			Util.log(TAG, "FolderNodeID: " + folderNodeId);
			Util.log(TAG, "CloudPath: " + cloudPath);
			Util.log(TAG, "DownloadURL: " + downloadURL);
			Util.log(TAG, "FileNodeID: " + fileNodeId);
			Util.log(TAG, "**********************************************/");

			// The result is -1 when there is no TaskManager; otherwise it is whatever
			// TaskManager.createDownloadTask returns.
			return ((mTaskManager == null) ? -1 : mTaskManager
					.createDownloadTask(folderUserId, folderNodeId, cloudPath,
							downloadURL, fileNodeId, needReport));
		}

		@Override
		public int createUploadTask(String folderUserId, String folderNodeId,
				String cloudPath, String localPath) throws RemoteException {
			Util.log(TAG, "/***********************createUploadTask:");
			Util.log(TAG, "FolderUserID: " + folderUserId);
			Util.log(TAG, "FolderNodeID: " + folderNodeId);
			Util.log(TAG, "CloudPath: " + cloudPath);
			Util.log(TAG, "LocalPath: " + localPath);
			Util.log(TAG, "**********************************************/");
			return ((mTaskManager == null) ? -1 : mTaskManager
					.createUploadTask(folderUserId, folderNodeId, cloudPath, localPath));
		}

		@Override
		public boolean registerUserActionListener(
				IUserActionListener actionListener) throws RemoteException {
			// The scan compares each listener by reference under an open broadcast; the method
			// returns true whether the listener was added, already present or null.
			synchronized (mUserActionLocker) {
				if (actionListener != null) {
					int count = mUserActionListeners.beginBroadcast();
					boolean isListenerExist = false;
					for (int i = 0; i < count; i++) {
						if (mUserActionListeners.getBroadcastItem(i) == actionListener) {
							isListenerExist = true;
							break;
						}
					}
					mUserActionListeners.finishBroadcast();

					if (!isListenerExist) {
						mUserActionListeners.register(actionListener);
					}
					return true;
				}
				return true;
			}
		}

		@Override
		public boolean startTask(int taskID) throws RemoteException {
			return ((mTaskManager == null) ? false : mTaskManager
					.startTask(taskID));
		}

		@Override
		public boolean stopTask(int taskID) throws RemoteException {
			boolean result = false;
			if (mTaskManager == null) {
				result = false;
			} else {
				// The boxed id is the key into TaskManager's task map; an unknown id gives null
				// and leaves both counters as they are.
				Task task = mTaskManager.mTaskList.get(new Integer(taskID));
				// task type 0: download, 1: upload. Only a running task holds a slot: a waiting one
				// has none, and a finished or failed one had its slot freed by TaskManager's handler.
				if (task != null && task.mTaskInfo.mTaskType == 0
						&& (task.mTaskInfo.mTaskStatus == TaskInfo.TASK_STATUS_RUNNING
								|| task.mTaskInfo.mTaskStatus == TaskInfo.TASK_STATUS_CHECKING)) {
					mTaskManager.mCurDownloadCount--;
				} else if (task != null && task.mTaskInfo.mTaskType == 1
						&& task.mTaskInfo.mTaskStatus == TaskInfo.TASK_STATUS_RUNNING) {
					mTaskManager.mCurUploadCount--;

				}
				// The counter is lowered before TaskManager.stopTask runs and stays lowered
				// whatever that call returns; for example, stopping one of two running downloads
				// moves mCurDownloadCount from 2 to 1.
				result = mTaskManager.stopTask(taskID);
			}

			return result;
		}

		@Override
		public boolean unregisterUserActionListener(
				IUserActionListener actionListener) throws RemoteException {
              // Unregistering opens no broadcast, so it does not take mUserActionLocker.
              if (actionListener == null) {
                    return false;
              }
				mUserActionListeners.unregister(actionListener);

				return true;
		}

		@Override
		public boolean registerTaskListener(ITaskListener taskListener)
				throws RemoteException {
			synchronized (mTaskLoccker) {
				if (taskListener != null) {
					int count = mTaskListeners.beginBroadcast();
					boolean isListenerExist = false;
					for (int i = 0; i < count; i++) {
						if (mTaskListeners.getBroadcastItem(i) == taskListener) {
							isListenerExist = true;
							break;
						}
					}
					mTaskListeners.finishBroadcast();

					if (!isListenerExist) {
						mTaskListeners.register(taskListener);
					}
					return true;
				}
				return true;
			}
		}

		@Override
		public boolean unregisterTaskListener(ITaskListener taskListener)
				throws RemoteException {
			mTaskListeners.unregister(taskListener);
			return true;
		}

		@Override
		public TaskInfo[] getTaskInfoList(int startIndex, int count, int taskType)
				throws RemoteException {
			List<TaskInfo> result = null;
			if (mTaskManager != null) {
				// startIndex and count are not used: the whole list for taskType is returned, or
				// null when there is no manager or the manager returns null.
				result = mTaskManager.getTaskInfoList(taskType);
				if (result != null) {
					TaskInfo[] tasks = new TaskInfo[result.size()];
					result.toArray(tasks);
					return tasks;
				}
			}

			return null;
		}

		@Override
		public TaskInfo getUploadTaskInfo(int taskId) throws RemoteException {
			return (mTaskManager == null) ? null : mTaskManager
					.getUploadTaskInfo(taskId);

		}

		@Override
		public TaskInfo getDownloadTaskInfo(int taskId) throws RemoteException {
			return (mTaskManager == null) ? null : mTaskManager
					.getDownloadTaskInfo(taskId);
		}

		@Override
		public TaskInfo getUploadTaskInfoByPath(String uploadPath)
				throws RemoteException {
			// The path lookup uses the String overload of getUploadTaskInfo.
			return (mTaskManager == null) ? null : mTaskManager
					.getUploadTaskInfo(uploadPath);
		}

		@Override
		public TaskInfo getDownloadTaskInfoByNodeId(String fileNodeId)
				throws RemoteException {
			return (mTaskManager == null) ? null : mTaskManager
					.getDownloadTaskInfo(fileNodeId);
		}

		@Override
		public boolean login(String userName, String password,
				String checkImgCode) throws RemoteException {
			// The boolean comes straight from MemBox; listeners are reached separately through the
			// ACTION_USER_* messages handled by mUserHandler, which MemBox holds as its listener.
			return (mMemBox == null ? false : mMemBox.login(userName, password,
					checkImgCode));
		}

		@Override
		public boolean getCheckImg() throws RemoteException {
			return mMemBox == null ? false : mMemBox.getCheckImg();
		}

		@Override
		public boolean logout() throws RemoteException {
			return mMemBox == null ? false : mMemBox.logout();
		}

		@Override
		public boolean retryTask(int taskId) throws RemoteException {
			return (mTaskManager == null ? false : mTaskManager.retryTask(taskId));
		}

		@Override
		public boolean setMaxTaskCount(int maxTaskCount, int taskType)
				throws RemoteException {
			return (mTaskManager == null ? false : mTaskManager
					.setMaxTaskCount(maxTaskCount, taskType));
		}

		@Override
		public void clearAllTask() throws RemoteException {
			if (mTaskManager != null) {
				mTaskManager.clearAllTask();
			}

		}
	}

	/**
	 * This thread owns a Looper so that mMemBox is created and used on a thread of its own, apart
	 * from the main thread.
	 */
	private class MessageThread extends Thread {
		private Looper mLooper;

		@Override
		public void run() {
			Looper.prepare();
			mMemBox = new MemBox();
			mMemBox.setListener(mUserHandler);
			mLooper = Looper.myLooper();
			Looper.loop();
		}

		/**
		 * If run has not yet stored the looper, quit does nothing.
		 */
		public void quit() {
			if (mLooper != null) {
				mLooper.quit();
			}
		}
	}

	/**
	 * getMethod searches public methods, including the ones inherited from Service. When both
	 * startForeground and stopForeground are found, setForeground is never looked up; when either
	 * is missing, both are cleared and setForeground becomes the fallback.
	 */
	private void initForeground() {
		try {
			mStartForeground = getClass().getMethod("startForeground",
					mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground",
					mStopForegroundSignature);
			return;
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			mStartForeground = mStopForeground = null;
		}
		try {
			mSetForeground = getClass().getMethod("setForeground",
					mSetForegroundSignature);
		} catch (NoSuchMethodException e) {
			mSetForeground = null;
		}
	}

	/**
	 * The method returns true only when the call completes; an exception from the target or an
	 * access failure gives false.
	 */
	private boolean invokeMethod(Method method, Object[] args) {
		boolean isSuccess = false;
		try {
			method.invoke(this, args);
			isSuccess = true;
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		}

		return isSuccess;
	}

	private void startForegroundCompat(int id, Notification notification) {
		boolean isRet = false;
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			isRet = invokeMethod(mStartForeground, mStartForegroundArgs);
			if (isRet) {
				Util.log(TAG, "startForegroundCompat<startForeground>");
			}
		} else {
			/* Fall back on the old API */
			mSetForegroundArgs[0] = Boolean.TRUE;
			isRet = invokeMethod(mSetForeground, mSetForegroundArgs);
			if (isRet) {
				Util.log(TAG, "startForegroundCompat<setForeground:true>");
			}
		}
	}

	void stopForegroundCompat(int id) {
		boolean isRet = false;
		if (mStopForeground != null) {
			// Passing true to stopForeground also removes the foreground notification.
			mStopForegroundArgs[0] = Boolean.TRUE;
			isRet = invokeMethod(mStopForeground, mStopForegroundArgs);
			if (isRet) {
				Util.log(TAG, "stopForegroundCompat<stopForeground>");
			}
		} else {
			/* Fall back on the old API */
			mSetForegroundArgs[0] = Boolean.FALSE;
			isRet = invokeMethod(mSetForeground, mSetForegroundArgs);
			if (isRet) {
				Util.log(TAG, "stopForegroundCompat<setForeground:false>");
			}
		}
	}
}
