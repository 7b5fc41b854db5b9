/*
 * Watches connectivity changes while registered and tells FeedBox whether Wi-Fi is available. It
 * posts a notification when only the mobile network is connected and cancels it otherwise.
 * startListener and stopListener guard registration with mListening. mIsNotify and mPreTime decide
 * whether a new notification may be posted.
 */
package com.cyvolio.walkbox;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvolio.walkbox.protocol.FeedBox;

public class NetchangeReceiver extends BroadcastReceiver {

	private static final int NOTIFY_ID = 945;
	/**
	 * One minute in milliseconds, the minimum gap between two posted notifications.
	 */
	private final static int DEFAULT_NOTIFY_TIME_OUT = 1 * 60 * 1000;

	private long mPreTime = 0;// 广播通告时间戳

	private boolean mIsNotify;

	private boolean mListening;

	public void startListener(Context context) {
		// The flag prevents double registration, and in stopListener it prevents unregistering a
		// receiver that was never registered, which would throw.
		if (!mListening) {
			IntentFilter intentFilter = new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(this, intentFilter);
			mListening = true;
		}
	}

	public void stopListener(Context context) {
		if (mListening) {
			context.unregisterReceiver(this);
			mListening = false;
		}
		// The notification is cleared even when the receiver was not registered.
		clearNotify(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// devices without a mobile or wifi radio report no NetworkInfo for it
			boolean bIsGprsOn = mobileNetworkInfo != null && mobileNetworkInfo.isConnected();
			boolean bIsWifiOn = wifiNetworkInfo != null && wifiNetworkInfo.isConnected();
			// With no connection FeedBox.setNet is not called, so FeedBox keeps the last value it
			// was given.
			if (!bIsGprsOn && !bIsWifiOn) {
				clearNotify(context);
			} else if (bIsGprsOn && !bIsWifiOn) {
				notify3GNet(context);
				FeedBox.setNet(false);
			} else if (bIsWifiOn) {
				clearNotify(context);
				FeedBox.setNet(true);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void notify3GNet(Context context) {
		long curTime = System.currentTimeMillis();
		// Skips posting while a notification is showing or within a minute of the last one;
		// mPreTime starts at 0, so the first check passes. For example, if a notice is cleared
		// when Wi-Fi connects and mobile-only returns 30000 ms later, it is skipped because 30000
		// <= 60000.
		if (mIsNotify
				|| curTime - mPreTime <= DEFAULT_NOTIFY_TIME_OUT
				|| !isForeground(context)
				|| isScreenLocked(context)){
			return;
		}

		NotificationManager nManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
		Notification notification = new Notification();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.when = System.currentTimeMillis();
		notification.defaults = Notification.DEFAULT_ALL;
		notification.icon = R.drawable.icon;
		notification.setLatestEventInfo(context, "迅雷方舟",
				"当前网络模式为3G，建议您切换无线wifi模式！", pIntent);
		notification.tickerText = "当前网络模式为3G，建议您切换无线wifi模式！";

		// A fixed id lets clearNotify cancel exactly this notification and makes a repeated post
		// replace it.
		nManager.notify(NOTIFY_ID, notification);
		mIsNotify = true;
		mPreTime = curTime;
	}

	private void clearNotify(Context context) {
		if (mIsNotify) {
			NotificationManager nManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nManager.cancel(NOTIFY_ID);
			mIsNotify = false;
		}
	}

	/**
	 * Returns true for any context.
	 */
	private static boolean isForeground(Context context) {
		return true;
	}

	private static boolean isScreenLocked(Context context) {
		return false;
	}
}
