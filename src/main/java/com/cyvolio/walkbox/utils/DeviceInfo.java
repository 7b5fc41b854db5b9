package com.cyvolio.walkbox.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.UUID;

/**
 * Screen size and the peer id of this install. Built with a null context (the application
 * before its onCreate), every getter throws NotInitException.
 */
public class DeviceInfo {
	private static final String TAG = "DeviceInfo";
	private static final String PREFERENCE_NAME = "device_info";
	private static final String KEY_PEER_ID = "peer_id";

	private Context mContext;

	public DeviceInfo(Context context) {
		mContext = context;
	}

	public int getScreenWidth() throws NotInitException {
		return getMetrics().widthPixels;
	}

	public int getScreenHeight() throws NotInitException {
		return getMetrics().heightPixels;
	}

	/**
	 * 16 upper-case hex digits, made once per install and kept in preferences.
	 */
	public String getPeerId() throws NotInitException {
		checkInit();
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		String peerId = sp.getString(KEY_PEER_ID, null);
		if (peerId == null) {
			peerId = UUID.randomUUID().toString().replace("-", "").substring(0, 16)
					.toUpperCase(Locale.US);
			sp.edit().putString(KEY_PEER_ID, peerId).commit();
			Util.log(TAG, "new peer id " + peerId);
		}
		return peerId;
	}

	private DisplayMetrics getMetrics() throws NotInitException {
		checkInit();
		return mContext.getResources().getDisplayMetrics();
	}

	private void checkInit() throws NotInitException {
		if (mContext == null) {
			throw new NotInitException();
		}
	}

	public static class NotInitException extends Exception {
		private static final long serialVersionUID = 1L;

		public NotInitException() {
			super("DeviceInfo has no context");
		}
	}
}
