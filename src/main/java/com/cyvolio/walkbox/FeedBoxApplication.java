/*
 * Keeps the one Application instance in the static mApplication for getContext, and at startup
 * sets up CrashHandler and sends its earlier reports. It registers SessionInvalidReceiver for
 * ACTION_SESSION_INVALID. Any code can call the static showSessionInvalidToast to broadcast that
 * action, and the receiver then shows a login-expired toast.
 */
package com.cyvolio.walkbox;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.cyvolio.walkbox.utils.Util;

public class FeedBoxApplication extends Application {
	private static final String TAG = "FeedBoxApplication";
	
	public static FeedBoxApplication mApplication;
	private BroadcastReceiver mReceiver;
	
	public static final String ACTION_SESSION_INVALID = "com.cyvolio.walkbox.ACTION_SESSION_INVALID";
	
	private Toast mCurToast;
	
	public static Context getContext() {
		return mApplication;
	}
	
	/**
	 * when session is invalid this method will be called
	 */
	public static void showSessionInvalidToast() {
		// Relies on mApplication, which is set in onCreate, so this must not run before the
		// application is created.
		mApplication.sendBroadcast(new Intent(ACTION_SESSION_INVALID));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		mApplication = this;
		
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		crashHandler.sendPreviousReportsToServer();

		
			IntentFilter filter=new IntentFilter();

			filter.addAction(ACTION_SESSION_INVALID);
			
			mReceiver=new SessionInvalidReceiver();
			this.registerReceiver(mReceiver, filter);
			
	}
	
	public void onTerminate() {
		super.onTerminate();
		unregisterReceiver(mReceiver);
	}
	
	public class NetworkMonitorReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				Util.log(TAG, "Target Action:"+intent.getAction());
				ConnectivityManager netManager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			}
		}
		
	}

	public class SessionInvalidReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
		    	showSessionInvalidToast(context);
		}
		
	}
	
    /**
     * Cancels the previous toast first, so repeated expiry broadcasts replace each other instead
     * of queuing.
     */
    private void showSessionInvalidToast(Context context) {
    		if(mCurToast != null)
    			mCurToast.cancel();
    		
    		mCurToast = Toast.makeText(context, "你此次登录已经过期，请重新登录", Toast.LENGTH_LONG);
    		mCurToast.show();
    }
}
