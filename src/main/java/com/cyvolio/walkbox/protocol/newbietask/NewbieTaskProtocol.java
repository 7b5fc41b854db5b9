/*
 * Requests the newbie task's status and marks it complete over HTTP GET, parsing the JSON replies
 * with TaskInfoParser or TaskCompletedParser and passing the results to caller-supplied listeners.
 * Each request stores its listener in a field that the loader callback reads later. A second call
 * made before the first reply arrives therefore replaces the listener that both replies will
 * reach. The public entry points ignore their user ID and session arguments and always use task
 * type 9, and the inner methods send nothing for any other type.
 */
package com.cyvolio.walkbox.protocol.newbietask;

import com.cyvolio.walkbox.protocol.Protocol;
import com.cyvolio.walkbox.protocol.ProtocolInfo;
import com.cyvolio.walkbox.tools.DataLoader;
import com.cyvolio.walkbox.tools.JSONLoader;

public class NewbieTaskProtocol extends Protocol {
	
	private final static String TAG = "NewbieTaskProtocol";
	
	private QueryTaskStatusListener mQueryTaskStatusListener = null;
	private CompeleteTaskListener mCompeleteTaskListener = null;
	
	public interface CompeleteTaskListener {
		public abstract void onCompleted(int err, TaskCompletedInfo info, NewbieTaskProtocol caller);
	}
	
	public interface QueryTaskStatusListener {
		public abstract void onCompleted(int err, TaskStatus taskInfo, NewbieTaskProtocol caller);
	}
	
	public static String getErrorMessage(int error) {
		return ProtocolInfo.getErrInfo(error);
	}
	
	//查询新手任务状态，获取任务列表
	public void queryTaskStatus(int taskType, QueryTaskStatusListener listener) {		
		if (taskType == 9) {
			mQueryTaskStatusListener = listener;
			
			String strUrl = "http://task-server.example/newbieTask/query?taskType=" + taskType +
					"&onlyjson=1" +
					"&type=android&protocol=";
			JSONLoader jsonLoader = new JSONLoader(new TaskInfoParser());
			jsonLoader.loadURLByGet(strUrl, null, new DataLoader.DataLoaderListener() {
				@Override
				public void loadCompleted(int err, Object result, DataLoader loader) {
					// The query listener hears only successful, non-null replies; on an error or a
					// null result it is never called.
					if ((mQueryTaskStatusListener != null) && (err == 0)) {
						TaskInfo info = (TaskInfo)result;
						if (info != null) {
							// Only the first task in the list is passed on; get(0) throws
							// IndexOutOfBoundsException on an empty list, and the entry itself may
							// be null if that task failed to parse.
							TaskStatus taskStatus = info.mTaskList.get(0);
							mQueryTaskStatusListener.onCompleted(err, taskStatus, NewbieTaskProtocol.this);
						}
					}
				}
			});
		}
	}
	
	//完成任务
	private void completeTask(int taskType, CompeleteTaskListener listener) {
		if (taskType == 9) {
			mCompeleteTaskListener = listener;
			
			String strUrl = "http://task-server.example/newbieTask/complete?taskType=" + taskType +
					"&onlyjson=1" +
					"&type=android&protocol=";
			JSONLoader jsonLoader = new JSONLoader(new TaskCompletedParser());
			jsonLoader.loadURLByGet(strUrl, null, new DataLoader.DataLoaderListener() {
				@Override
				public void loadCompleted(int err, Object result, DataLoader loader) {
					// Unlike the query callback, this one forwards every outcome, including
					// errors, where result may be null.
					if (mCompeleteTaskListener != null) {
						mCompeleteTaskListener.onCompleted(err, (TaskCompletedInfo)result, NewbieTaskProtocol.this);
					}
				}
			});
		}
	}
	
	
	/**
	 * userID and userSessionCookies are not used; the request always carries task type 9.
	 */
	public void queryNewbieTaskStatus(String userID, String userSessionCookies, QueryTaskStatusListener listener) {
		queryTaskStatus(9, listener);
	}
	
	public void completeNewbieTask(String userID, String userSessionCookies, CompeleteTaskListener listener) {
		completeTask(9, listener);
	}
}
