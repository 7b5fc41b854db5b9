/*
 * Base for a transfer task. start() marks the shared TaskInfo as running and runs the subclass's
 * sailing() on a new TaskThread. stop() flags cancellation under mLocker and interrupts that
 * thread. updateProgress() turns byte counts into a percentage and a per-second speed.
 */
package com.cyvolio.walkbox.protocol.task;

import android.os.Handler;

import com.cyvolio.walkbox.protocol.FileManager;
import com.cyvolio.walkbox.protocol.user.UserInfo;
import com.cyvolio.walkbox.utils.Util;

public abstract class Task {
	public TaskInfo mTaskInfo;
    public static final int ACTION_TASK_DOWNLOAD = 100;
    public static final int ACTION_TASK_UPLOAD = 101;

    protected Handler mListener;
    protected FileManager mManager;
    protected TaskThread mThread;
    /**
     * Lock that subclasses share with stop() so that the cancel flag and status updates do not
     * interleave.
     */
    protected Object mLocker;
    /**
     * Set only by stop() in this class; nothing shown here clears it again.
     */
    protected boolean mCancel;
    /**
     * Bytes counted since the last speed sample; reset by TaskThread and after each sample.
     */
    private long mTotalBytes;
    private long mPreTime;
    
    protected UserInfo mUser;

    protected Task(UserInfo userInfo, Handler listener) {
        mListener = listener;
        mUser = userInfo;
        mManager = new FileManager();
        mCancel = false;
        mLocker = new Object();
    }
    
    public TaskInfo getTaskInfo() {
    	return mTaskInfo;
    }

    public boolean start() {
        if (needStartTask()) {
            // The status becomes running on the caller's thread, before the new thread has
            // started.
            mTaskInfo.mTaskStatus = TaskInfo.TASK_STATUS_RUNNING;
            mTaskInfo.mStartedTime = System.currentTimeMillis();
            mThread = new TaskThread();
            mThread.start();
            return true;
        }
        return false;
    }

    /**
     * Always returns true, even if the task never started.
     */
    public boolean stop() {
    	synchronized (mLocker) {
    		mCancel = true;
        	if (null != mThread) {
        		mThread.interrupt();
        	}
        	return true;
    	}
    }

    /**
     * Pausing and resuming are not supported here; both always report false.
     */
    public boolean pause() {
        return false;
    }

    public boolean resume() {
        return false;
    }
    
    /**
     * 是否需要启动任务
     */
    protected abstract boolean needStartTask();
    
    /**
     * 执行任务
     */
    protected abstract void sailing();
    
    /**
     * 设置任务状态
     * @param taskStatus 任务状态
     */
    protected void upadteTaskStatus(int taskStatus) {
    	mTaskInfo.mTaskStatus = taskStatus;
    }
    
    /**
     * With mOperatedSize at 5120 of mFileSize 20480, progress is 25.0. With an unknown size of -1,
     * it comes out negative. Speed is resampled only after more than 1000 ms. For example, 300000
     * bytes over 1500 ms gives 200000 bytes per second.
     */
    protected final void updateProgress(long deltaSize) {
    	long curTime = System.currentTimeMillis();
    	
    	mTotalBytes += deltaSize;
    	mTaskInfo.mOperatedSize += deltaSize;
        mTaskInfo.mProgress = (float) ((((double) mTaskInfo.mOperatedSize * 100) / (double) mTaskInfo.mFileSize));
        if(curTime - mPreTime > 1000) {
        	mTaskInfo.mSpeed = (int) (mTotalBytes * 1000.0 / (curTime - mPreTime));
        	Util.log("CheckRunnable", "time = " + (curTime - mPreTime) + " mSpeed = " + mTaskInfo.mSpeed);
        	mTotalBytes = 0;
        	mPreTime = curTime;
        }
    }
    
    protected class TaskThread extends Thread {
    	@Override
    	public void run() {
    		// Resetting here makes the first speed sample measure from the moment the thread
    		// starts.
    		mTotalBytes = 0;
    		mPreTime = System.currentTimeMillis();
    		sailing();
    	}
    }
}
