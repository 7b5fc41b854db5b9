/*
 * Queues and runs download and upload tasks for one user, with a cap on how many of each run at
 * once. Created tasks wait in a holding table until startTask moves them into the started table
 * and appends their id to an ordered list for their type. startNextDownloadTask and
 * startNextUploadTask then walk that list from the front and start the first task whose start()
 * succeeds, if the running count is under the cap. Tasks report back through mTaskHandler, which
 * lowers the counts, forwards results to the listener Handler and fills the freed slot. The shared
 * tables and counts are guarded by this object's monitor.
 */
package com.cyvolio.walkbox.protocol.task;

import android.os.Handler;
import android.os.Message;

import com.cyvolio.walkbox.protocol.user.UserInfo;
import com.cyvolio.walkbox.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

public class TaskManager {

    private static final String TAG = "TaskManager";
    public static final int     ACTION_TASK_DOWNLOAD = 100;
    public static final int     ACTION_TASK_UPLOAD   = 101;
    private static final int    DEFAULT_MAX_DOWNLOAD_TASK_COUNT = 7;
    private static final int    DEFAULT_MAX_UPLOAD_TASK_COUNT = 3;
    private Handler             mListener;
    /**
     * Receives the messages each task posts, with the task in obj and a status code in arg1. It is
     * built with no Looper argument, so it runs on the thread that created this manager. It locks
     * the manager, so it cannot interleave with the public methods. For downloads, an arg1 of 3 or
     * 4 stores arg2 as the result and goes through onDownloadFinished, which frees the slot. For
     * uploads, 4 notifies and frees a slot, 2 frees a slot silently, and 3 notifies without
     * freeing one.
     */
    private Handler             mTaskHandler         = new Handler() {
                                                         public void handleMessage(
                                                                 Message msg) {
                                                             synchronized (TaskManager.this) {
                                                                 if (ACTION_TASK_DOWNLOAD == msg.what) {
                                                                     if (4 == msg.arg1
                                                                             || 3 == msg.arg1) {
                                                                         DownloadTask task = (DownloadTask) msg.obj;
                                                                         // The result must be stored before
                                                                         // onDownloadFinished, because the TaskInfo itself is
                                                                         // what the listener receives.
                                                                         task.mTaskInfo.mResult = msg.arg2;
                                                                         onDownloadFinished(task);
                                                                     }
                                                                 } else {
                                                                     if (4 == msg.arg1) {
                                                                         UploadTask task = (UploadTask) msg.obj;
                                                                         onUploadFinished(task);
                                                                         mCurUploadCount--;
                                                                         startNextUploadTask();
                                                                     } else if (2 == msg.arg1) {
                                                                         mCurUploadCount--;
                                                                         startNextUploadTask();
                                                                     } else if (3 == msg.arg1) {
                                                                         // This upload keeps its slot, because
                                                                         // mCurUploadCount is left as is on this path.
                                                                         UploadTask task = (UploadTask) msg.obj;
                                                                         onUploadFinished(task);
                                                                     }
                                                                 }
                                                             }
                                                         }
                                                     };
    private int                 mMaxDownloadCount    = DEFAULT_MAX_DOWNLOAD_TASK_COUNT;
    private int                 mMaxUploadCount      = DEFAULT_MAX_UPLOAD_TASK_COUNT;
    /**
     * Tasks that were created but not yet started, keyed by id. They hold no slot and are in
     * neither id list until startTask moves them.
     */
    private Hashtable<Integer, Task> mTempTaskList       = new Hashtable<Integer, Task>();
    /**
     * Ids of started downloads in the order startTask added them. This order decides which waiting
     * task startNextDownloadTask tries first.
     */
    private List<Integer>       mDownloadTaskIdList  = new ArrayList<Integer>();
    private List<Integer>       mUploadTaskIdList    = new ArrayList<Integer>();
    /**
     * Started tasks of both types, keyed by id. getTaskInfoList and the start helpers look up each
     * listed id here.
     */
    public Hashtable<Integer, Task> mTaskList            = new Hashtable<Integer, Task>();
    /**
     * Last id handed out; createTaskId advances it.
     */
    private int                 mTaskIdCreator;
    private UserInfo            mUser;

    /**
     * These counts are raised only when start() succeeds in a start helper and lowered only
     * through the handler path, and reset by clearAllTask. Stopping a task leaves them unchanged.
     */
    public int                  mCurDownloadCount;
    public int                  mCurUploadCount;

    /**
     * The listener Handler may be null, in which case finished tasks are not reported. The user is
     * passed to every task this manager creates.
     */
    public TaskManager(UserInfo user, Handler handler) {
        Util.log(TAG, "New a TaskManager Object!");
        mTaskIdCreator = 0;
        mCurDownloadCount = 0;
        mCurUploadCount = 0;
        mUser = user;
        mListener = handler;
    }

    /**
     * Sets the download cap when type is 0 and the upload cap for any other type. A zero or
     * negative count falls back to 3 in both cases, which for downloads is below the default of 7.
     * A lower cap does not stop running tasks; it only holds back later starts until the count
     * drops under it. Always returns true.
     */
    public boolean setMaxTaskCount(int maxCount, int type) {
        if (0 == type) {
            mMaxDownloadCount = maxCount > 0 ? maxCount : 3;
        } else {
            mMaxUploadCount = maxCount > 0 ? maxCount : DEFAULT_MAX_UPLOAD_TASK_COUNT;
        }

        return true;
    }

    /**
     * Registers a download but does not start it; call startTask with the returned id. Downloads
     * are matched by nodeId without regard to case, so asking again for a node already known
     * returns the existing id, and the new URL and paths are ignored. Returns -1 when downloadURL
     * or nodeId is null; real ids start at 1.
     */
    public int createDownloadTask(String folderUserId, String folderNodeId, String cloudPath,
            String downloadURL, String nodeId, boolean needReport) {
        Util.log(TAG, "createDownloadTask folderUserId=" + folderUserId + " folderNodeId="
                + folderNodeId + " cloudPath=" + cloudPath + " downloadURL=" + downloadURL
                + " nodeId=" + nodeId);

        if (null == downloadURL || null == nodeId) {
            return -1;
        }

        TaskInfo info;
        synchronized (this) {
            info = getDownloadTaskInfoByNodeId(nodeId);
            if (null == info) {
                info = new TaskInfo();
                info.mFolderUserId = folderUserId;
                info.mFolderNodeId = folderNodeId;
                info.mFileNodeId = nodeId;
                info.mCloudPath = cloudPath;
                info.mDownloadURL = downloadURL;
                info.mTaskId = createTaskId();
                info.mTaskType = 0;
                info.mNeedReport = needReport;

                // The task gets mTaskHandler, so its status messages come back into this manager.
                DownloadTask task = new DownloadTask(info, mUser, mTaskHandler);

                Util.log(TAG, "createDownloadTask:" + info.mTaskId);
                mTempTaskList.put(info.mTaskId, task);
            }
        }

        Util.log(TAG, "getDownloadTask:" + info.mTaskId);
        return info.mTaskId;
    }

    /**
     * Registers an upload without starting it. Uploads are matched by exact, case-sensitive
     * cloudPath, so a path already known returns the existing id and the new localPath is not
     * stored.
     */
    public int createUploadTask(String folderUserId, String folderNodeId, String cloudPath,
            String localPath) {
        TaskInfo info;
        synchronized (this) {
            info = getUploadTaskInfoByCloudPath(cloudPath);
            if (null == info) {
                info = new TaskInfo();
                info.mFolderUserId = folderUserId;
                info.mFolderNodeId = folderNodeId;
                info.mCloudPath = cloudPath;
                info.mLocalPath = localPath;
                info.mTaskId = createTaskId();
                info.mTaskType = 1;

                UploadTask task = new UploadTask(info, mUser, mTaskHandler);

                Util.log(TAG, "createUploadTask:" + info.mTaskId);
                mTempTaskList.put(info.mTaskId, task);
            }
        }

        Util.log(TAG, "getUploadTask:" + info.mTaskId);
        return info.mTaskId;
    }

    /**
     * Looks in the started table first, then in the holding table. An id that belongs to an upload
     * yields null rather than the upload's info.
     */
    public TaskInfo getDownloadTaskInfo(int taskId) {
        synchronized (this) {
            Task task = mTaskList.get(taskId);
            if (null != task) {
                TaskInfo info = task.getTaskInfo();
                if (0 == info.mTaskType) {
                    return info;
                }
            }

            task = mTempTaskList.get(taskId);
            if (null != task) {
                TaskInfo info = task.getTaskInfo();
                if (0 == info.mTaskType) {
                    return info;
                }
            }

            return null;
        }
    }

    /**
     * Mirror of the download lookup by id; the id of a download yields null here.
     */
    public TaskInfo getUploadTaskInfo(int taskId) {
        synchronized (this) {
            Task task = mTaskList.get(taskId);
            if (null != task) {
                TaskInfo info = task.getTaskInfo();
                if (1 == info.mTaskType) {
                    return info;
                }
            }

            task = mTempTaskList.get(taskId);
            if (null != task) {
                TaskInfo info = task.getTaskInfo();
                if (1 == info.mTaskType) {
                    return info;
                }
            }

            return null;
        }
    }

    public TaskInfo getDownloadTaskInfo(String nodeId) {
        synchronized (this) {
            return getDownloadTaskInfoByNodeId(nodeId);
        }
    }

    /**
     * Caller must hold the monitor. Started downloads are scanned in list order and the first
     * match is kept, but the holding table is scanned afterwards and a match there replaces it, so
     * an unstarted task wins. Holding-table uploads are skipped by the type check, and started
     * uploads are never seen because only the download id list is walked.
     */
    private TaskInfo getDownloadTaskInfoByNodeId(String nodeId) {
        TaskInfo info = null;
        Task task;
        TaskInfo ti;

        int size = mDownloadTaskIdList.size();
        Util.log(TAG, "size " + size);
        for (int i = 0; i < size; i++) {
            task = mTaskList.get(mDownloadTaskIdList.get(i));
            if (null != task) {
                ti = task.getTaskInfo();
                if (ti.mFileNodeId.equalsIgnoreCase(nodeId)) {
                    info = ti;
                    break;
                }
            }
        }

        Collection<Task> tasks = mTempTaskList.values();
        for (Task temp : tasks) {
            ti = temp.getTaskInfo();
            if (0 == ti.mTaskType && ti.mFileNodeId.equalsIgnoreCase(nodeId)) {
                info = ti;
                break;
            }
        }

        return info;
    }

    public TaskInfo getUploadTaskInfo(String cloudPath) {
        synchronized (this) {
            return getUploadTaskInfoByCloudPath(cloudPath);
        }
    }

    /**
     * Caller must hold the monitor. Unlike the download search, this returns on the first hit, so
     * a started upload wins over an unstarted one with the same path.
     */
    private TaskInfo getUploadTaskInfoByCloudPath(String cloudPath) {
        int size = mUploadTaskIdList.size();
        Task task;
        TaskInfo ti;
        for (int i = 0; i < size; i++) {
            task = mTaskList.get(mUploadTaskIdList.get(i));
            if (null != task) {
                ti = task.getTaskInfo();
                if (cloudPath.equals(ti.mCloudPath)) {
                    return ti;
                }
            }
        }

        Collection<Task> tasks = mTempTaskList.values();
        for (Task temp : tasks) {
            ti = temp.getTaskInfo();
            if (1 == ti.mTaskType && cloudPath.equals(ti.mCloudPath)) {
                return ti;
            }
        }

        return null;
    }

    /**
     * Returns only started tasks, in start order, in a new list. Tasks still in the holding table
     * are left out, and a type other than 0 or 1 gives an empty list.
     */
    public List<TaskInfo> getTaskInfoList(int taskType) {
        List<TaskInfo> taskList = new ArrayList<TaskInfo>();
        synchronized (this) {
            if (0 == taskType) {
                int size = mDownloadTaskIdList.size();
                for (int i = 0; i < size; i++) {
                    taskList.add(mTaskList.get(mDownloadTaskIdList.get(i)).getTaskInfo());
                }
            } else if (1 == taskType) {
                int size = mUploadTaskIdList.size();
                for (int i = 0; i < size; i++) {
                    taskList.add(mTaskList.get(mUploadTaskIdList.get(i)).getTaskInfo());
                }
            }
        }
        return taskList;
    }

    /**
     * A task still in the holding table is moved into the started table, its id is appended to its
     * type's list, and a slot fill is tried. The task may still wait if the cap is reached or
     * earlier ids take the slot, and the call returns true either way. For a task already started,
     * the call acts as a restart.
     */
    public boolean startTask(int taskId) {
        boolean bRet = true;

        Util.log(TAG, "startTask taskId=" + taskId);

        synchronized (this) {
            Task task = mTempTaskList.get(new Integer(taskId));
            Util.log(TAG, "Put temp task:<" + taskId + ", " + task + "> to running list");
            if (null != task) {
                mTempTaskList.remove(new Integer(taskId));

                TaskInfo info = task.getTaskInfo();
                if (info.mTaskType == 0) {
                    mDownloadTaskIdList.add(info.mTaskId);
                    mTaskList.put(info.mTaskId, task);
                    startNextDownloadTask();
                } else {
                    mUploadTaskIdList.add(info.mTaskId);
                    mTaskList.put(info.mTaskId, task);
                    startNextUploadTask();
                }
            } else {
                task = mTaskList.get(new Integer(taskId));
                Util.log(TAG, "Reset running task:<" + taskId + ", " + task + ">");
                if (null == task) {
                    Util.log(TAG, "startTask task==null");
                    bRet = false;
                } else {
                    TaskInfo info = task.getTaskInfo();
                    if (0 == info.mTaskType) {
                        File file = new File(info.mLocalPath);
                        // A download with status 3 whose local file still exists is reported to
                        // the listener again without being rerun. That path calls
                        // onDownloadFinished(TaskInfo) directly, so mCurDownloadCount is not
                        // lowered. If the file is gone, the status is reset and the task is queued
                        // again.
                        if (3 == info.mTaskStatus) {
                            if (file.exists()) {
                                onDownloadFinished(task.getTaskInfo());
                            } else {
                                info.resetStatus();
                                startNextDownloadTask();
                            }
                        } else if (4 == task.getTaskInfo().mTaskStatus) {
                            // Status 4 is reset and put back in line; any other status makes the
                            // call return false.
                            info.resetStatus();
                            startNextDownloadTask();
                        } else {
                            bRet = false;
                        }
                    } else {
                        // Uploads can only be restarted from status 4.
                        if (4 == task.getTaskInfo().mTaskStatus) {
                            info.resetStatus();
                            startNextUploadTask();
                        } else {
                            bRet = false;
                        }
                    }
                }
            }
        }

        return bRet;
    }

    /**
     * Only a started task with status 4 is retried. The reset task keeps its old list position, so
     * it may run after earlier waiting ids, or later if the cap is reached. Returns true once the
     * reset is done, whether or not the task actually started.
     */
    public boolean retryTask(int taskId) {
        boolean bRet = false;

        synchronized (this) {
            Util.log(TAG, "retryTask taskId=" + taskId);
            Task task = mTaskList.get(new Integer(taskId));
            if (null != task) {
                TaskInfo info = task.getTaskInfo();
                if (4 == info.mTaskStatus) {
                    info.resetStatus();
                    if (info.mTaskType == 0) {
                        startNextDownloadTask();
                    } else if (info.mTaskType == 1) {
                        startNextUploadTask();
                    }
                    bRet = true;
                }
            }
        }
        return bRet;
    }

    /**
     * Returns true even when no started task has this id; unstarted tasks in the holding table are
     * not touched.
     */
    public boolean stopTask(int taskId) {
        synchronized (this) {
            Util.log(TAG, "stopTask taskId=" + taskId);
            stopTaskByTaskId(taskId);
            return true;
        }
    }

    /**
     * Caller must hold the monitor. Calls stop() on the task, drops it from the table and from its
     * list, then tries to start the next waiting task of the same type. Returns false when the id
     * is not in the started table, which clearAllTask uses to tell whether the list shrank.
     */
    private boolean stopTaskByTaskId(int taskId) {
        boolean bRet = true;
        Util.log(TAG, "stopTask taskId=" + taskId);

        Task task = mTaskList.get(new Integer(taskId));
        if (null != task) {
            task.stop();
            mTaskList.remove(new Integer(taskId));
            if (task.getTaskInfo().mTaskType == 0) {
                for (int i = 0; i < mDownloadTaskIdList.size(); i++) {
                    if (taskId == mDownloadTaskIdList.get(i)) {
                        mDownloadTaskIdList.remove(i);
                        break;
                    }
                }
                startNextDownloadTask();
            } else {
                for (int i = 0; i < mUploadTaskIdList.size(); i++) {
                    if (taskId == mUploadTaskIdList.get(i)) {
                        mUploadTaskIdList.remove(i);
                        break;
                    }
                }
                startNextUploadTask();
            }
        } else {
            bRet = false;
        }

        return bRet;
    }

    public void clearAllTask() {
        synchronized (this) {

            mTempTaskList.clear();

            int taskId;
            Task task;
            // Drop tasks that are not running; running ones are stopped below.
            for (int i = 0; i < mDownloadTaskIdList.size(); i++) {
                taskId = mDownloadTaskIdList.get(i);
                task = mTaskList.get(taskId);

                if (null != task) {
                    if (task.mTaskInfo.mTaskStatus != 1) {
                        mTaskList.remove(taskId);
                        mDownloadTaskIdList.remove(i);
                        // Step back so the next pass reads the id that slid into slot i after the
                        // removal.
                        i--;
                    }
                } else {
                    Util.log(TAG, "clearAllTask task=null taskId=" + taskId);
                }
            }

            for (int i = 0; i < mDownloadTaskIdList.size(); i++) {
                taskId = mDownloadTaskIdList.get(i);
                // The id leaves the list only when stopTaskByTaskId finds its task, so the index
                // steps back only then. An id with no task is passed over and left for the final
                // clear.
                if (stopTaskByTaskId(taskId)) {
                    i--;
                }
            }

            // The same two passes, for uploads.
            for (int i = 0; i < mUploadTaskIdList.size(); i++) {
                taskId = mUploadTaskIdList.get(i);
                task = mTaskList.get(taskId);

                if (null != task) {
                    if (task.mTaskInfo.mTaskStatus != 1) {
                        mTaskList.remove(taskId);
                        mUploadTaskIdList.remove(i);
                        i--;
                    }
                } else {
                    Util.log(TAG, "clearAllTask task=null taskId=" + taskId);
                }
            }

            for (int i = 0; i < mUploadTaskIdList.size(); i++) {
                taskId = mUploadTaskIdList.get(i);
                if (stopTaskByTaskId(taskId)) {
                    i--;
                }
            }

            // Clears whatever the loops left, such as ids that had no task. Stopped tasks send no
            // more messages, so their slots are freed here; the id counter is not reset.
            mDownloadTaskIdList.clear();
            mUploadTaskIdList.clear();
            mTaskList.clear();
            mCurDownloadCount = mCurUploadCount = 0;
        }
    }

    /**
     * Used for downloads reported through mTaskHandler. It frees the slot, then notifies the
     * listener and starts the next task through the TaskInfo overload.
     */
    protected void onDownloadFinished(DownloadTask task) {
        mCurDownloadCount--;
        onDownloadFinished(task.getTaskInfo());
    }

    /**
     * Posts the TaskInfo to the listener with what set to ACTION_TASK_DOWNLOAD, then tries to fill
     * a slot. startTask also calls this directly for a re-report, where mCurDownloadCount does not
     * change.
     */
    protected void onDownloadFinished(TaskInfo taskInfo) {
        if (null != mListener) {
            mListener.obtainMessage(ACTION_TASK_DOWNLOAD, taskInfo).sendToTarget();
        }
        Util.log(TAG, "/==============================================================");
        Util.log(TAG, "Task: <" + taskInfo.mTaskId + "> Finished!");
        Util.log(TAG, "===============================================================/");
        startNextDownloadTask();
    }

    /**
     * Only notifies the listener; mTaskHandler decides whether the upload's slot is freed.
     */
    protected void onUploadFinished(UploadTask task) {
        if (null != mListener) {
            mListener.obtainMessage(ACTION_TASK_UPLOAD, task.getTaskInfo()).sendToTarget();
        }
    }

    /**
     * Starts at most one task per call: the first id in list order whose start() returns true, and
     * only while the running count is below the cap. Ids whose start() returns false are passed
     * over. It locks the same monitor as the manager's synchronized blocks, so calling it from
     * inside them does not block.
     */
    protected synchronized void startNextDownloadTask() {
        Util.log(TAG, "/**************************************************************");
        Util.log(TAG, "startNextDownloadTask:");
        if (mCurDownloadCount < mMaxDownloadCount) {
            for (Integer taskId : mDownloadTaskIdList) {
                Task task = mTaskList.get(taskId);
                if (task.start()) {
                    mCurDownloadCount++;
                    Util.log(TAG, "Task: <" + taskId + "> Started!");
                    break;
                }
            }
        }
        Util.log(TAG, "**************************************************************/");
    }

    /**
     * Upload counterpart of startNextDownloadTask, with the same rule of one task per call.
     */
    protected synchronized void startNextUploadTask() {
        if (mCurUploadCount < mMaxUploadCount) {
            for (Integer taskId : mUploadTaskIdList) {
                Task task = mTaskList.get(taskId);
                if (task.start()) {
                    mCurUploadCount++;
                    break;
                }
            }
        }
    }

    /**
     * Ids run from 1 upward, so they never equal the -1 error value. When the counter is at
     * Integer.MAX_VALUE, it resets to 0 and the next id is 1 again instead of overflowing to a
     * negative number.
     */
    private int createTaskId() {
        if (Integer.MAX_VALUE == mTaskIdCreator) {
            mTaskIdCreator = 0;
        }
        return ++mTaskIdCreator;
    }
}
