/*
 * Runs submitted Runnables on a cached thread pool until release shuts the pool down.
 */
package com.cyvolio.walkbox.tools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadHelper {
	private ExecutorService mThreadPool;
	
	public interface OnNeedHelpListener {
		public Runnable getBusy ();
	}
	
	public ThreadHelper () {
		mThreadPool = Executors.newCachedThreadPool();
	}
	
	public void getHelp (Runnable busy) {
		mThreadPool.submit (busy);
	}
	
	public void release () {
		// Interrupts running tasks and drops queued ones; calling getHelp after this hits a null
		// pool.
		mThreadPool.shutdownNow();
		mThreadPool = null;
	}
}
