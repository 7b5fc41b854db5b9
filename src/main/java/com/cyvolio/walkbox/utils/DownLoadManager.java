/*
 * Downloads whole files, PDF preview pages and pictures through a bound FeedBoxService and reports
 * each result to a per-request listener. Until the binder arrives, requests wait in five parallel
 * pending lists, and onServiceConnected replays them through doDownload after registering
 * mTaskListener. Once bound, doDownload either answers at once from a local copy or creates and
 * starts a service task, keeping the listener and File under the task id. Service callbacks reach
 * mTaskListener on a binder thread and are posted to mHander, which clears both maps and calls the
 * listener. release() unregisters the task listener and unbinds.
 */
package com.cyvolio.walkbox.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.FileManager;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.protocol.file.Return;
import com.cyvolio.walkbox.protocol.task.TaskInfo;
import com.cyvolio.walkbox.service.FeedBoxService;
import com.cyvolio.walkbox.service.IFeedBoxService;
import com.cyvolio.walkbox.service.ITaskListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownLoadManager {
    private static final String TAG = "DownLoadManager";
    /**
     * Message codes for mHander; the service callback turns a finished status into ACTION_DOWNOK
     * and any other status into ACTION_DOWNFAIL.
     */
    private static final int ACTION_DOWNOK = 1;
    private static final int ACTION_DOWNFAIL = 2;
    private Context mCtx = null;
    protected IFeedBoxService mService = null;
    /**
     * One adapter serves every PDF preview request, so its preview info and service are set again
     * on each call just before createDownloadTask.
     */
    FeedBox.PDFPreViewDownloadAdapter mAdapter = new FeedBox.PDFPreViewDownloadAdapter();
    /**
     * Synchronized because doDownload writes it on the caller's thread while onCompleted reads it
     * on a binder thread; mFiles uses the same task-id keys.
     */
    private Map<Integer, OnDownLoadListener> mOnDownLoadListeners = Collections.synchronizedMap(new HashMap<Integer, OnDownLoadListener>());
    private Map<Integer, File> mFiles = new HashMap<Integer, File>();
    /**
     * These five lists are parallel: entry i of each one describes the same queued request.
     */
    private List<File> mfpBeforeBind = new ArrayList<File>();
    private List<OnDownLoadListener> mlpBeforeBind = new ArrayList<OnDownLoadListener>();
    private List<Integer> mtpBeforeBind = new ArrayList<Integer>();
    private List<Integer> mnpBeforeBind = new ArrayList<Integer>();
    private List<Return.PDFPreviewInfo> mipBeforeBind = new ArrayList<Return.PDFPreviewInfo>();
    protected FileManager mFileManager;
    /**
     * True only when bindService succeeded, so unbindService does nothing for a connection that
     * was never made.
     */
    private boolean mIsServiceBinded = false;
    private String mIsPdfDown;

    public DownLoadManager(Context ctx) {
        mCtx = ctx;
        mFileManager = new FileManager();
        bindService();
    }

    /**
     * Returns null when the service is not connected or the remote call throws.
     */
    public TaskInfo getTaskInfo(int taskId) {
        TaskInfo result = null;
        if (null != mService) {
            try {
                result = mService.getDownloadTaskInfo(taskId);
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * A pending entry is matched by reference, and only the first match is removed. All pending
     * lists are trimmed at the same index to keep file/listener pairs aligned.
     */
    public boolean cancelDownloadFile(File file, int taskId) {
        for (int i = 0, size = mfpBeforeBind.size(); i < size; i++) {
            if (file == mfpBeforeBind.get(i)) {
                mfpBeforeBind.remove(i);
                mlpBeforeBind.remove(i);
                mtpBeforeBind.remove(i);
                mnpBeforeBind.remove(i);
                mipBeforeBind.remove(i);
                break;
            }
        }
        try {
            mService.stopTask(taskId);
        } catch (Exception e) {
        }

        // With both entries gone, a later completion for this task finds no listener and posts
        // nothing.
        mFiles.remove(taskId);

        mOnDownLoadListeners.remove(taskId);

        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        // Fallback for callers that never call release(); because unbindService resets
        // mIsServiceBinded, a second unbind is skipped.
        unbindService();
        super.finalize();
    }

    public void release() {
        unbindService();
    }

    private void bindService() {

        if (!mIsServiceBinded) {
            Intent intent = new Intent();
            intent.setClass(mCtx, FeedBoxService.class);
            // Flag 0 means this binding does not create the service itself, so onServiceConnected
            // only arrives once the service exists.
            mIsServiceBinded = mCtx.bindService(intent, mServiceConn, 0);
        }
    }

    private void unbindService() {
        if (mIsServiceBinded) {
            if (mService != null) {
                try {
                    // Unregistering before unbinding stops the service from calling back into a
                    // manager that is going away.
                    mService.unregisterTaskListener(mTaskListener);
                } catch (RemoteException e) {

                    e.printStackTrace();
                }
            }
            mCtx.unbindService(mServiceConn);
            mIsServiceBinded = false;
        }
    }

    public int downLoadPdf(File file, OnDownLoadListener listener, int Num, Return.PDFPreviewInfo pdfInfo) {
        mIsPdfDown = "yes";
        // Num is the preview page number; a value of 0 or a null pdfInfo creates no task, so -1 is
        // returned.
        return doDownload(file, listener,  2, Num,pdfInfo);
    }

    public int downloadPic(File file, OnDownLoadListener listener) {
        mIsPdfDown = "no";
        return doDownload(file, listener,  3, 0,null);
    }

    /**
     * Returns a task id above 0 when a task was created, 0 when the file is already local, and -1
     * when the request was queued or failed. isPdfOrPic is 2 for a PDF preview page, 3 for a
     * picture and 0 for a whole file (downloadFile).
     */
    private int doDownload(File file, OnDownLoadListener listener,  int isPdfOrPic, int pdfnum
            , Return.PDFPreviewInfo pdfInfo) {
        Util.log(TAG, "downloadFile ");
        int ret = -1;
        // The pending lists must stay the same length, because index i of one belongs with
        // index i of the others.
        if (null == mService) {
            // 服务没有Bind成功
            mlpBeforeBind.add(listener);
            mfpBeforeBind.add(file);
            mtpBeforeBind.add(isPdfOrPic);
            mnpBeforeBind.add(pdfnum);
            mipBeforeBind.add(pdfInfo);
            ret = -1;
        } else {
            // 检查本地是否已经存在文件
            FileManager fm = new FileManager();

            String filePath;
            if(isPdfOrPic!=2){
                filePath =fm.getUserFilePath(file.mFolderUserId,
                                file.mPath + file.mName);
                 } else{
                filePath= fm.getUserPDFPreviewPath(file.mFolderUserId,
                         file.mPath + file.mName, pdfnum);

            }

            if (Util.isFileExist(filePath)) {
                // The listener runs synchronously on the caller's thread here, before doDownload
                // returns 0, and no task is created.
                listener.OnDownLoadSucceed(file, filePath);
                ret = 0;
            } else {
                // 转换得到路径
                ret = -1;
                // Picture names swap this URL for the thumbnail URL when getUserThumbUrl returns
                // one; the URL is only passed to the non-PDF task below.
                String downloadURL = file.mDownloadURL;
                // 5: picture file type
                if (5 == FileHandler.getFileTypeByName(file.mName)) {
                    String tmp = new FileManager().getUserThumbUrl(file.mThumbURL, 5);
                    if (null != tmp) {
                        downloadURL = tmp;
                    }
                    
                }
                try {
                    if (isPdfOrPic==2) {
                        if (pdfnum != 0&&pdfInfo!=null) {
                            mAdapter.setPDFPreViewInfo(pdfInfo);
                            mAdapter.setService(mService);
                            String cloudpath;
                            // Joins folder and name with exactly one slash, for example "/docs"
                            // and "a.pdf" or "/docs/" and "a.pdf" both give "/docs/a.pdf".
                            if (!file.mPath.endsWith("/"))
                            {
                                cloudpath = file.mPath + "/" + file.mName;
                            }
                            else
                            {
                                cloudpath = file.mPath + file.mName ;  
                            }
                            ret = mAdapter.createDownloadTask(file.mFolderUserId,
                                    file.mFolderNodeId,cloudpath, file.mNodeId, pdfnum);
                            }
                           
                    } else {
                        ret = mService.createDownloadTask(file.mFolderUserId,
                                file.mFolderNodeId, file.mPath + file.mName, downloadURL,
                                file.mNodeId,true);
                    }

                    // Both maps are filled before the task is started or retried, so a completion
                    // that arrives right after the start still finds its listener and File.
                    if (ret > 0) {
                        TaskInfo taskinfo = mService.getDownloadTaskInfo(ret);
                        if (null != taskinfo) {
                            mOnDownLoadListeners.put(taskinfo.mTaskId, listener);
                            mFiles.put(taskinfo.mTaskId, file);
                            // 4: task ended in error
                            if (4 == taskinfo.mTaskStatus) {
                                Util.log(TAG, "重试下载任务");
                                mService.retryTask(ret);
                            } else {
                                Util.log(TAG, "新的下载任务");
                                mService.startTask(ret);
                            }
                        } else {
                            // A task id with no task info is reported as -1 and nothing is stored
                            // for it.
                            ret = -1;
                        }
                    }
                } catch (RemoteException e) {
                    Util.log(TAG, "downloadFile exception");
                    e.printStackTrace();
                    ret = -1;
                }
            }
        }
        return ret;
    }

    public int downloadFile(File file, OnDownLoadListener listener) {
        Util.log(TAG, "downloadFile ");
        return doDownload(file, listener,  0, 0, null);
    }

    /**
     * Runs on a binder thread and only posts to mHander. It reads the listener map, which is
     * synchronized; the listeners are called on the handler's thread.
     */
    private ITaskListener mTaskListener = new ITaskListener.Stub() {

        @Override
        public void onCompleted(TaskInfo taskInfo) throws RemoteException {
            // Ids this manager did not store, or that were cancelled, are ignored.
            if (mOnDownLoadListeners.containsKey(taskInfo.mTaskId)) {
                Util.log(TAG, "onCompleted");
                OnDownLoadListener listener = mOnDownLoadListeners.get(taskInfo.mTaskId);
                if (null != listener) {
                    // 3: task finished
                    if (taskInfo.mTaskStatus == 3) {
                        // The listener travels as msg.obj and the TaskInfo as a parcelable under
                        // "taskinfo", which handleMessage reads back.
                        Message msg = mHander.obtainMessage(ACTION_DOWNOK, listener);
                        Bundle b = new Bundle();
                        b.putParcelable("taskinfo", taskInfo);
                        msg.setData(b);
                        msg.sendToTarget();
                    } else {
                        Message msg = mHander.obtainMessage(ACTION_DOWNFAIL, listener);
                        Bundle b = new Bundle();
                        b.putParcelable("taskinfo", taskInfo);
                        msg.setData(b);
                        msg.sendToTarget();
                    }
                }
            }
        }

    };

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this manager, so
     * listeners run on that thread; constructing it on a thread without a Looper fails.
     */
    private Handler mHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_DOWNOK:
                    OnDownLoadListener ldok = (OnDownLoadListener) msg.obj;

                    TaskInfo infook = msg.getData().getParcelable("taskinfo");

                    File fileok = mFiles.get(infook.mTaskId);

                    // Entries are removed before the listener runs, so a listener that starts a
                    // new download is not affected by this cleanup.
                    mFiles.remove(infook.mTaskId);

                    mOnDownLoadListeners.remove(infook.mTaskId);

                    ldok.OnDownLoadSucceed(fileok, infook.mLocalPath);

                    break;
                case ACTION_DOWNFAIL:
                    OnDownLoadListener ldfail = (OnDownLoadListener) msg.obj;

                    TaskInfo infofail = msg.getData().getParcelable("taskinfo");

                    File fileerror = mFiles.get(infofail.mTaskId);

                    mOnDownLoadListeners.remove(infofail.mTaskId);

                    mFiles.remove(infofail.mTaskId);

                    // The task's mResult is handed to the listener as its error code.
                    ldfail.OnDownLoadFail(fileerror, infofail.mResult);
                    break;
                default:
                    break;
            }
        }
    };

    private ServiceConnection mServiceConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IFeedBoxService.Stub.asInterface(service);
            if (null != mService) {
                try {
                    mService.registerTaskListener(mTaskListener);
                    // mService is already set, so each replayed request takes the bound branch and
                    // is not queued again; if registering the listener throws, this loop is
                    // skipped and the requests stay queued.
                    for (int i = 0, count = mlpBeforeBind.size(); i < count; i++) {
                        doDownload(mfpBeforeBind.get(i), mlpBeforeBind.get(i), mtpBeforeBind.get(i),
                                mnpBeforeBind.get(i), mipBeforeBind.get(i));
                    }
                    mfpBeforeBind.clear();
                    mlpBeforeBind.clear();
                    mtpBeforeBind.clear();
                    mnpBeforeBind.clear();
                    mipBeforeBind.clear();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Requests made after a disconnect are queued again until the next connection; tasks
            // already in the maps are kept.
            mService = null;
        }

    };

    /**
     * Either method runs on mHander's thread for service tasks, or directly on the caller's thread
     * when the file is already local.
     */
    public interface OnDownLoadListener {
        public void OnDownLoadFail(File file, int errCode);

        public void OnDownLoadSucceed(File file, String localPath);
    }

}
