/*
 * Downloads one cloud file over HTTP GET into a temporary file, then renames it to the task's
 * local path and reports each status change to a Handler. The base Task runs sailing() on its own
 * thread. stop() sets mCancel and interrupts that thread, which ends the read loop and, through
 * the shared mLocker, silences any later status message. Progress and speed go into the shared
 * TaskInfo through updateProgress(). errCode is moved forward phase by phase so that a thrown
 * exception is reported with the step that failed.
 */
package com.cyvolio.walkbox.protocol.task;

import android.os.Handler;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.user.UserInfo;
import com.cyvolio.walkbox.utils.Util;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends Task {

    private static final String TAG = "DownloadTask";
    /**
     * Bytes read per call from the HTTP stream; each chunk is written to the temp file and counted
     * by updateProgress().
     */
    private static final int DOWNLOAD_BUFFER_SIZE = 10 * 1024;
    /**
     * Kept as a field so the finally block can disconnect it whatever phase failed.
     */
    private HttpURLConnection mHttpConn;

    public DownloadTask(TaskInfo taskInfo, UserInfo userInfo, Handler listener) {
        super(userInfo, listener);
        mTaskInfo = taskInfo;
        // The final local path is resolved once here; sailing() writes to a separate temp path and
        // renames onto this one only after a complete read.
        mTaskInfo.mLocalPath = mManager.getUserFilePath(mTaskInfo.mFolderUserId, mTaskInfo.mCloudPath);
        // Calls the one-argument base method, so the task is marked waiting without any Handler
        // message.
        upadteTaskStatus(TaskInfo.TASK_STATUS_WAITING);
    }
    
    /**
     * 设置任务状态
     * @param taskStatus 任务状态
     * @param errCode 错误码
     */
    protected void upadteTaskStatus(int taskStatus, int errCode) {
    	// Holding the same lock as stop() means that once mCancel is set, no later status change
    	// or message gets through. Otherwise the Handler receives what=ACTION_TASK_DOWNLOAD,
    	// arg1=status, arg2=errCode and obj=this task.
    	synchronized (mLocker) {
	    	Util.log(TAG, "upadteTaskStatus " + mCancel + " " + mListener);
	    	if(!mCancel) {
	        	super.upadteTaskStatus(taskStatus);
	        	if (mListener != null && !mCancel) {
	        		mListener.obtainMessage(ACTION_TASK_DOWNLOAD, taskStatus, errCode, this).sendToTarget();
	        	}
	        }
    	}
    }
    
    /**
     * Allows a new start before the first run, while the task is waiting, or after its thread was
     * interrupted.
     */
    @Override
    protected boolean needStartTask() {
        return (mThread == null || mTaskInfo.mTaskStatus == TaskInfo.TASK_STATUS_WAITING || mThread.isInterrupted());
    }
    
    /**
     * Runs on the TaskThread.
     */
    @Override
    protected void sailing() {
    	File tmpFile = null;
        RandomAccessFile fileOutput = null;
        InputStream inputStream = null;
        String tmpFilePath;
        int errCode = 0;

        try {
        	Util.log(TAG, "startDownload");
            byte buf[] = new byte[DOWNLOAD_BUFFER_SIZE];
            int numread;
        	
            
            // The first message the listener gets for this run, always with error code 0.
            upadteTaskStatus(TaskInfo.TASK_STATUS_RUNNING, 0);

            //打开临时文件
            errCode = TaskInfo.ERROR_OPEN_FILE;
            Util.log(TAG, "open File");
            tmpFilePath = mManager.getUserTempFilePath(mTaskInfo.mFolderUserId, mTaskInfo.mCloudPath);
            Util.createDirectory(tmpFilePath.substring(0, tmpFilePath.lastIndexOf('/')));
            tmpFile = new File(tmpFilePath);
            tmpFile.createNewFile();
            fileOutput = new RandomAccessFile(tmpFile, "rw");
            // Truncating to zero means every run restarts from the first byte; nothing of an
            // earlier partial file is reused.
            fileOutput.seek(0);
            fileOutput.setLength(0);

            //获取网络链接
            errCode = TaskInfo.ERROR_HTTP_CONNECTION;
            URL url = new URL(mTaskInfo.mDownloadURL);
            Util.log(TAG, "downloadURL:" + mTaskInfo.mDownloadURL);
            mHttpConn = (HttpURLConnection)url.openConnection();
            mHttpConn.addRequestProperty("Cookie", "xdriveid=" + mUser.mXDriveID);
            mHttpConn.addRequestProperty("Referer", "http://cloudpan.example");
            mHttpConn.setUseCaches(false);
            mHttpConn.setDoInput(true);
            mHttpConn.setDoOutput(false);
            mHttpConn.setRequestMethod("GET");
            // An empty value replaces the default encoding request, so the body arrives unencoded
            // and the byte count can be compared with Content-Length.
            mHttpConn.setRequestProperty("Accept-Encoding", "");
            Util.log(TAG, "request HTTP");
            int status = mHttpConn.getResponseCode();
            Util.log(TAG, "get Response Status:" + status);
            // Any status other than 200, including redirects and 206, ends the run here as a
            // failed HTTP request.
            if (HttpURLConnection.HTTP_OK != status) {
                errCode = TaskInfo.ERROR_HTTP_REQUST_FAILD;
                upadteTaskStatus(TaskInfo.TASK_STATUS_FAILED, errCode);
                Util.log(TAG, "finishDownload");
                return;
            }

            //获取输入流
            inputStream = mHttpConn.getInputStream();
            // A missing header leaves the size unknown (-1); a malformed one makes parseLong throw,
            // reported as ERROR_HTTP_CONNECTION because errCode has not moved on yet.
            String contentLength = mHttpConn.getHeaderField("Content-Length");
            mTaskInfo.mFileSize = (contentLength != null) ? Long.parseLong(contentLength) : -1;
            // Progress is reset only after the request succeeds, so a failed request leaves the
            // previous figures in place.
            mTaskInfo.mOperatedSize = 0;
            mTaskInfo.mProgress = 0;
            
            //检查存储空间容量
            if (mTaskInfo.mFileSize > Util.getAvailableExternalMemorySize()) {
            	// With an unknown size of -1 this check always passes.
            	errCode = TaskInfo.ERROR_OUT_OF_STORAGE;
            	throw new Exception();
            }

            //下载文件
            errCode = TaskInfo.ERROR_HTTP_READ_DATA;
            // The loop ends at end of stream or when stop() has interrupted this thread.
            while (!Thread.currentThread().isInterrupted() && (-1 != (numread = inputStream.read(buf)))) {
                // The error code switches around the write so a thrown exception names the
                // operation that failed: a write error reports ERROR_WRITE_FILE and a read error
                // reports ERROR_HTTP_READ_DATA.
                errCode = TaskInfo.ERROR_WRITE_FILE;
                fileOutput.write(buf, 0, numread);
                errCode = TaskInfo.ERROR_HTTP_READ_DATA;
                updateProgress(numread);
                Util.log(TAG, "[" + mTaskInfo.mOperatedSize + "/" + numread + "/" + mTaskInfo.mFileSize + ", " + status + "]");
            }
            
            //检查文件
            if(mTaskInfo.mFileSize <= 0 || mTaskInfo.mFileSize == mTaskInfo.mOperatedSize){
	            // An interrupt is only recognised here when the size was unknown or fully read. An
	            // interrupted short read falls to the else branch and fails as a read error. After
	            // stop() both updates are suppressed because mCancel is already set.
	            if (Thread.currentThread().isInterrupted()) {
	                Util.log(TAG, "ERROR_CANCEL");
	                mThread = null;
	                errCode = TaskInfo.ERROR_CANCEL;
	                upadteTaskStatus(TaskInfo.TASK_STATUS_FAILED, errCode);
	                Util.log(TAG, "finishDownload");
	                return;
	            }
            } else {
            	// A known size that differs from the bytes received, for example 4096 of 10240, is
            	// reported as ERROR_HTTP_READ_DATA.
            	throw new Exception();
            }
            
            //校验(暂无)
            Util.log(TAG, "TASK_STATUS_CHECKING and TASK_STATUS_SUCCESS");
            // No verification happens between checking and success; listeners just see both states
            // in order.
            upadteTaskStatus(TaskInfo.TASK_STATUS_CHECKING, 0);
            
          //关闭临时文件
            errCode = TaskInfo.ERROR_CLOSE_FILE;
            // A failed rename is reported as ERROR_CLOSE_FILE.
            if (!tmpFile.renameTo(new File(mTaskInfo.mLocalPath))) {
                throw new Exception();
            }
            fileOutput.close();
            fileOutput = null;
            
            //统计下载计数
            Thread statisticsThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// The report runs on its own thread so that a slow call does not hold up the
					// success status.
					if(mTaskInfo.mNeedReport) {
			        	FeedBox.getInstance().reportDownload(mTaskInfo.mFolderUserId,
			        			mTaskInfo.mFileNodeId);
		            }					
				}
			});
			statisticsThread.start();
            
            //下载成功
            upadteTaskStatus(TaskInfo.TASK_STATUS_SUCCESS, 0);
            Util.log(TAG, "finishDownload");
        } catch (Exception e) {
            e.printStackTrace();
            Util.log(TAG, e.getMessage() + "");
            //下载失败
            upadteTaskStatus(TaskInfo.TASK_STATUS_FAILED, errCode);
        } finally {
        	// Each resource is closed in its own try. A stream that was never opened, or
        	// fileOutput already nulled after a successful close, throws NullPointerException
        	// here, which the empty catch absorbs.
        	try {
            	fileOutput.close();
            } catch (Exception e) {
				
			}
            try {
            	inputStream.close();
            } catch (Exception e) {
				
			}
            // Null only when the run failed before the connection was opened.
            if (mHttpConn != null)
                mHttpConn.disconnect();
        }
	}
}
