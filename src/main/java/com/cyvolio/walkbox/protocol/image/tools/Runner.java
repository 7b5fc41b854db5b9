/*
 * Gives a task a status and its own thread. run marks it RUNNING and calls doRun on a new thread,
 * while cancel calls doCancel, interrupts that thread and marks it CANCELED. Each status change is
 * posted to the state-listener Handler with the runner in obj and the status in arg1, which is how
 * RunnerManager follows progress. Subclasses supply doRun and doCancel.
 */
package com.cyvolio.walkbox.protocol.image.tools;

import android.os.Handler;
import android.os.Message;

public abstract class Runner implements IRunner {
	private RunnerThread mRunnerThread;

	protected Handler mStateChangedListener;
	protected RunnerInfo mRunnerInfo = new RunnerInfo();
	protected Integer mId;

	public static class RunnerInfo {
		public static final int STATUS_WAITING = 1;
		public static final int STATUS_CHECKING = 3;
		public static final int STATUS_RUNNING = 2;
		public static final int STATUS_SUCCESS = 4;
		public static final int STATUS_FAILED = 5;
		public static final int STATUS_CANCELED = 6;

		public int mStatus = STATUS_WAITING;
	}

	protected Runner() {
	}

	public void setStateChangedListener(Handler listener) {
		mStateChangedListener = listener;
	}

	public Integer getId() {
		return mId;
	}

	protected void setId(Integer id) {
		mId = id;
	}

	public RunnerInfo getRunnerInfo() {
		return mRunnerInfo;
	}

	@Override
	public final void run() {
		mRunnerThread = new RunnerThread();
		// The status turns RUNNING before the thread is started, so listeners hear of it before
		// doRun can report a later status.
		updateStatus(RunnerInfo.STATUS_RUNNING);
		mRunnerThread.start();
	}

	@Override
	public final void cancel() {
		doCancel();
		// A thread that was never started or is already interrupted is left alone, but the status
		// still becomes CANCELED.
		if (mRunnerThread != null && !mRunnerThread.isInterrupted()) {
			mRunnerThread.interrupt();
			mRunnerThread = null;
		}
		updateStatus(RunnerInfo.STATUS_CANCELED);
	}

	public abstract void doRun();

	public abstract void doCancel();

	/**
	 * A status equal to the current one is dropped, so a second cancel posts no message.
	 */
	protected synchronized void updateStatus(int status) {
		if (mRunnerInfo.mStatus != status) {
			mRunnerInfo.mStatus = status;
			if (mStateChangedListener != null) {
				Message msg = mStateChangedListener.obtainMessage(0, this);
				msg.arg1 = mRunnerInfo.mStatus;
				msg.sendToTarget();
			}
		}
	}

	private class RunnerThread extends Thread {
		@Override
		public void run() {
			doRun();
		}
	}
}
