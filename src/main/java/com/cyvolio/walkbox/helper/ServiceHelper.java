/*
 * Binds the application context to FeedBoxService on demand and hands the resulting
 * IFeedBoxService to registered listeners. A caller asks getService; while no connection exists it
 * gets null and a bind request is issued. The ServiceConnection callback later stores the
 * interface and notifies every registered listener with onServicePrepared. Listeners instead get
 * onServiceNotPrepared when the binder cannot be converted or the connection drops. Listeners
 * should therefore be registered before calling getService so they hear about the connection.
 */
package com.cyvolio.walkbox.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cyvolio.walkbox.FeedBoxApplication;
import com.cyvolio.walkbox.service.FeedBoxService;
import com.cyvolio.walkbox.service.IFeedBoxService;
import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class ServiceHelper {
	private static final String TAG = "ServiceHelper";
	private static ServiceHelper mInstance = null;
	private Context mContex = null;
	/**
	 * Null until onServiceConnected succeeds and reset to null on disconnect; getService uses it
	 * to decide whether to bind.
	 */
	private IFeedBoxService mFeedBoxService = null;
	private List<OnServicePreparedListener> mOnServicePreparedListeners;
	
	private ServiceHelper() {
		mContex = FeedBoxApplication.getContext();
		mFeedBoxService = null;
		mOnServicePreparedListeners = new ArrayList<ServiceHelper.OnServicePreparedListener>();
	}
	
	public static final ServiceHelper getInstance() {
		if(mInstance==null) {
			mInstance = new ServiceHelper();
		}
		return mInstance;
	}
	
	/**
	 * Returns the stored interface, or null while unbound after running the bind runnable; a newly
	 * bound interface reaches callers only through OnServicePreparedListener.
	 */
	public IFeedBoxService getService() {
		if(mFeedBoxService!=null) {
			return mFeedBoxService;
		} else {
			Thread thread = new Thread(mCallBackRunnable);
			thread.run();
		}
		return null;
	}
	
	public void registerOnServicePreparedListener(OnServicePreparedListener listener) {
		if(mOnServicePreparedListeners==null) {
			mOnServicePreparedListeners = new ArrayList<ServiceHelper.OnServicePreparedListener>();
		}
		if(listener!=null) {
			mOnServicePreparedListeners.add(listener);
		}
	}
	
	public void unRegisterOnServicePreparedListener(OnServicePreparedListener listener) {
		if(mOnServicePreparedListeners==null) {
			mOnServicePreparedListeners = new ArrayList<ServiceHelper.OnServicePreparedListener>();
		}
		if(listener!=null) {
			mOnServicePreparedListeners.remove(listener);
		}
	}
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Util.log(TAG, "onServiceDisconnected");
			// Cleared before notifying listeners so the next getService call binds again instead
			// of returning a stale interface.
			mFeedBoxService = null;
			for (OnServicePreparedListener listener : mOnServicePreparedListeners) {
				listener.onServiceNotPrepared();
			}
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Util.log(TAG, "onServiceConnected");
			mFeedBoxService = IFeedBoxService.Stub.asInterface(service);
			if(mFeedBoxService!=null) {
				for (OnServicePreparedListener listener : mOnServicePreparedListeners) {
					listener.onServicePrepared(mFeedBoxService, ServiceHelper.this);
				}
			} else {
				for (OnServicePreparedListener listener : mOnServicePreparedListeners) {
					listener.onServiceNotPrepared();
				}
			}
		}
	};
	
	private Runnable mCallBackRunnable = new Runnable() {
		@Override
		public void run() {
			bindService();
		}
	};
	
	private void bindService() {
		Intent intent = new Intent();
		intent.setClass(mContex, FeedBoxService.class);
		// BIND_AUTO_CREATE starts the service if it is not running, so a single getService call is
		// enough to bring it up.
		mContex.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void unBindService() {
		if(mFeedBoxService!=null) {
			mContex.unbindService(mServiceConnection);
		}
	}
	
	public interface OnServicePreparedListener {
		public void onServicePrepared(IFeedBoxService service, ServiceHelper mHelper);
		public void onServiceNotPrepared();
	}
}
