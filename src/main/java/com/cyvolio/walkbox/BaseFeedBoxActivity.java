/*
 * Base activity that keeps a binding to FeedBoxService while it is in the foreground: it binds in
 * onResume and unbinds in onPause. Once connected, it gets the IFeedBoxService interface,
 * registers mServiceCallBack as the user-action listener, and then calls the onConnectService
 * hook. Listener callbacks are not handled here; they are wrapped in Messages and passed to
 * mServiceMsgHandler, which a subclass assigns. A login callback also stores the user in
 * mUserInfo.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.cyvolio.walkbox.protocol.user.UserInfo;
import com.cyvolio.walkbox.service.FeedBoxService;
import com.cyvolio.walkbox.service.IFeedBoxService;
import com.cyvolio.walkbox.service.IUserActionListener;
import com.cyvolio.walkbox.utils.Util;

public class BaseFeedBoxActivity extends Activity {

	/**
	 * Set by each subclass through the constructor and used as the tag for every log line here.
	 */
	private String TAG;
	/**
	 * Values for msg.what on messages posted to mServiceMsgHandler.
	 */
	public static final int MSG_ONGETVERIFYKEY = 0;
	public static final int MSG_ONLOGINRESULT = 1;
	public static final int MSG_ONLOGOUTRESULT = 3;
	public static final int MSG_ONGETFOLDERLISTCOMPLETED = 4;
	protected IFeedBoxService mFeedBoxService;
	/**
	 * True only between a bindService call that returned true and the next unbindService, so
	 * repeated resume and pause calls neither double-bind nor unbind twice.
	 */
	protected boolean mIsServiceBinded;
	/**
	 * Subclasses must assign this; while it is null, service callbacks are logged and dropped.
	 */
	protected Handler mServiceMsgHandler;
	protected UserInfo mUserInfo;

	public BaseFeedBoxActivity(String tag) {
		TAG = tag;
	}

	// service注册接口
	private IUserActionListener mServiceCallBack = new IUserActionListener.Stub() {
		// Forwards the url as msg.obj under MSG_ONGETVERIFYKEY.
		public void onCheckImgPrepared(String url) throws RemoteException {
			Util.log(TAG, "onCheckImgPrepared " + url);
			if (mServiceMsgHandler != null) {
				Message msg = new Message();
				msg.obj = url;
				msg.what = MSG_ONGETVERIFYKEY;
				mServiceMsgHandler.sendMessage(msg);
			} else {
				Util.log(TAG, "mServiceMsgHandler == null");
			}
		}

		public void onUserAction(UserInfo userInfo, int operation)
				throws RemoteException {
			Util.log(TAG, "onUserAction");
			if (mServiceMsgHandler != null) {
				Message msg = new Message();
				msg.obj = userInfo;
				// Operation 0 is login and 1 is logout; any other value leaves msg.what at 0,
				// which equals MSG_ONGETVERIFYKEY, with userInfo as obj.
				if (operation == 0) {// 登陆就更新user信息 关联登陆user和mUserinfo
					Util.log("res", "msg_login");
					msg.what = MSG_ONLOGINRESULT;
					mUserInfo = userInfo;
				} else if (operation == 1) {
					msg.what = MSG_ONLOGOUTRESULT;

				}
				mServiceMsgHandler.sendMessage(msg);
			} else {
				Util.log(TAG, "mServiceMsgHandler == null");
			}
		}
	};

	@Override
	protected void onDestroy() {
		Util.log(TAG, "onDestroy");
		super.onDestroy();

	}

	@Override
	protected void onStart() {
		Util.log(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Util.log(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onResume() {
		Util.log(TAG, "onResume");
		// Binds on every resume, so each new connection registers the listener again.
		bindService();
		super.onResume();
	}

	@Override
	protected void onPause() {
		Util.log(TAG, "onPause");
		// Unbinding here does not reset mFeedBoxService, so it keeps the last interface after
		// pause.
		unbindService();
		super.onPause();
	}

	/**
	 * Hook for subclasses that runs after listener registration is attempted; the default does
	 * nothing.
	 */
	protected void onConnectService() {

	}

	protected void bindService() {
		Util.log(TAG, "bindService");
		if (!mIsServiceBinded) {
			Intent intent = new Intent();
			intent.setClass(this, FeedBoxService.class);
			// Binds through the application context so unbindService uses the same context; a
			// false result leaves the flag false, so the next resume tries again.
			mIsServiceBinded = this.getApplicationContext().bindService(
					intent, mServiceConn, BIND_AUTO_CREATE);
			Util.log(TAG, "bindService " + mIsServiceBinded);
		}
	}

	protected void unbindService() {
		Util.log(TAG, "unbindService ,cur bind stat " + mIsServiceBinded);
		if (mIsServiceBinded) {
			this.getApplicationContext().unbindService(mServiceConn);
			mIsServiceBinded = false;
		}
	}

	// Service连接回调接口
	private ServiceConnection mServiceConn = new ServiceConnection() {

		// Called when the service is lost unexpectedly; the binding stays in place, so
		// onServiceConnected may run again later.
		public void onServiceDisconnected(ComponentName name) {
			// Service异常中止时动作

			mFeedBoxService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {

			Util.log(TAG, "onServiceConnected");
			mFeedBoxService = IFeedBoxService.Stub.asInterface(service);
			if (mFeedBoxService == null) {
				Util.log(TAG, "Get Service Interface Fail");
				finish();
			} else {
				// A failed registration is only printed, and onConnectService still runs
				// afterward.
				try {
					Util.log(TAG,
							"onServiceConnected 2"
									+ mServiceCallBack.toString());
					boolean bok = mFeedBoxService
							.registerUserActionListener(mServiceCallBack);
					Util.log(TAG, "onServiceConnected registerUserActionListener "
									+ bok);
				} catch (RemoteException e) {

					e.printStackTrace();
				}
				// 连接上Service之后发生的动作
				onConnectService();

			}
		}

	};
}
