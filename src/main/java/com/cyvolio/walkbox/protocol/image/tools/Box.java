/*
 * Delegates a Runner's work to the IRunner in mRunner: doRun runs it on the runner's own thread
 * and doCancel cancels it. runBox queues a box in the shared BoxManager, and cancelBox cancels one
 * by its id.
 */
package com.cyvolio.walkbox.protocol.image.tools;

import android.os.Handler;

public abstract class Box extends Runner {

	
	public static int runBox(Box box) {
		BoxManager manager = BoxManager.getInstance();
		return manager.start(box);
	}
	
	public static void cancelBox(int boxId) {
		BoxManager manager = BoxManager.getInstance();
		manager.cancel(boxId);
	}
	
	protected Handler mCompletedListener;
	protected IRunner mRunner;
	protected Object mUserData;
	
	protected Box(Handler completedListener, Object userData) {
		mCompletedListener = completedListener;
		mUserData = userData;
	}
	
	@Override
	public void doRun() {
		if(mRunner != null) {
			mRunner.run();
		}
	}
	
	@Override
	public void doCancel() {
		if(mRunner != null) {
			mRunner.cancel();
		}
	}
}
