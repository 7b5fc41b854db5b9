/*
 * Queues runners and keeps at most mMaxRunningCount of them running, three by default. start gives
 * each runner a negative id, makes mHandler its state listener and starts the first WAITING runner
 * if a slot is free. When a runner reports SUCCESS or FAILED, mHandler frees its entry and starts
 * the next one; cancel removes entries directly. The queue, the table and the count are changed
 * under this object's lock.
 */
package com.cyvolio.walkbox.protocol.image.tools;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class RunnerManager {
	private static final int DEFAULT_MAX_RUNNING_COUNT = 3;
	private static final int MIN_RUNNER_ID = -8888;
	private static final int MAX_RUNNER_ID = -1; // 即不超过-1

	private List<Integer> mRunnerQueue;
	private Map<Integer, Runner> mRunnerTable;
	private int mCurRunningCount;
	private int mMaxRunningCount;
	private int mRunnerIdCreator;

	/**
	 * Messages come from Runner.updateStatus; RUNNING, WAITING and CANCELED change nothing here,
	 * and CHECKING only retries a start without freeing a slot.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Runner obj = (Runner) msg.obj;
			if (obj != null) {
				if (Runner.RunnerInfo.STATUS_SUCCESS == msg.arg1
						|| Runner.RunnerInfo.STATUS_FAILED == msg.arg1) {
					removeRunner(obj.getId());
					startNextRunnerIfNeccessary();
				} else if (Runner.RunnerInfo.STATUS_CHECKING == msg.arg1) {
					startNextRunnerIfNeccessary();
				}
			}
		}
	};

	protected RunnerManager() {
		mRunnerQueue = new ArrayList<Integer>();
		mRunnerTable = new Hashtable<Integer, Runner>();
		mMaxRunningCount = DEFAULT_MAX_RUNNING_COUNT;
		mCurRunningCount = 0;
		mRunnerIdCreator = MIN_RUNNER_ID;
	}

	/**
	 * Values below 1 are ignored, so the limit stays at least one.
	 */
	protected void setMaxRunningCount(int count) {
		if (count >= 1) {
			mMaxRunningCount = count;
		}
	}

	/**
	 * The counter starts at -8888 and rises before use, so the first id is -8887; after -1 the
	 * next id is -8888, and the sequence repeats every 8888 calls.
	 */
	public synchronized Integer createRunnerId() {
		if (mRunnerIdCreator >= MAX_RUNNER_ID) {
			mRunnerIdCreator = MIN_RUNNER_ID;
		} else {
			++mRunnerIdCreator;
		}
		return new Integer(mRunnerIdCreator);
	}

	public Runner getRunner(int npid) {
		synchronized (this) {
			return mRunnerTable.get(new Integer(npid));
		}
	}

	public int start(Runner runner) {
		runner.setStateChangedListener(mHandler);

		Integer runnerId = createRunnerId();
		runner.setId(runnerId);
		synchronized (this) {
			mRunnerQueue.add(runnerId);
			mRunnerTable.put(runnerId, runner);
		}
		startNextRunnerIfNeccessary();

		return runnerId;
	}

	public void cancel(int npid) {
		synchronized (this) {
			Runner runner = mRunnerTable.get(new Integer(npid));
			// Cancelled runners are removed here, because the handler ignores the CANCELED status.
			// Removed before cancel, so removeRunner still sees whether the runner was waiting.
			removeRunner(npid);
			if (runner != null) {
				runner.cancel();
			}
		}
		startNextRunnerIfNeccessary();
	}

	/**
	 * Walks the queue from its end and then resets the count to zero directly rather than through
	 * removeRunner.
	 */
	public void cancelAll() {
		synchronized (this) {
			int size = mRunnerQueue.size();
			for (int i = size - 1; i >= 0; --i) {
				Runner ap = mRunnerTable.get(mRunnerQueue.get(i));
				if (ap != null) {
					ap.cancel();
				}
			}
			mRunnerQueue.clear();
			mRunnerTable.clear();
			mCurRunningCount = 0;
		}
	}

	/**
	 * Removes the id from both the table and the queue; an unknown id changes nothing.
	 */
	protected void removeRunner(int npid) {
		synchronized (this) {
			Runner runner = mRunnerTable.remove(new Integer(npid));

			int size = mRunnerQueue.size();
			for (int i = 0; i < size; i++) {
				Integer tmp = mRunnerQueue.get(i);
				if (tmp.intValue() == npid) {
					mRunnerQueue.remove(i);
					break;
				}
			}
			// Only a runner still here that was started frees a slot; a waiting one never took one.
			if (runner != null && Runner.RunnerInfo.STATUS_WAITING != runner.getRunnerInfo().mStatus) {
				--mCurRunningCount;
			}
		}
	}

	/**
	 * Starts at most one runner per call: the first WAITING one in start order. run sets RUNNING
	 * before it returns, so later passes skip that runner.
	 */
	private void startNextRunnerIfNeccessary() {
		synchronized (this) {
			if (mCurRunningCount < mMaxRunningCount) {
				for (Integer id : mRunnerQueue) {
					Runner runner = mRunnerTable.get(id);
					if ((runner != null)
							&& (Runner.RunnerInfo.STATUS_WAITING == runner
									.getRunnerInfo().mStatus)) {
						runner.run();
						mCurRunningCount++;
						break;
					}
				}
			}
		}
	}
}
