/*
 * Fetches a URL by GET or POST through URLLoader and reports one outcome to a DataLoaderListener.
 * The outcome is an error code, a result and this loader. Only the body of an HTTP 200 reply goes
 * to parse, which subclasses override to decode the bytes and set mError. Other statuses and
 * transport errors are reported with a null result.
 */
package com.cyvolio.walkbox.tools;

import com.cyvolio.walkbox.utils.Util;

import java.net.HttpURLConnection;

public class DataLoader {
	private static final String TAG = "DataLoader";
	protected int mError = 0;
	
	/**
	 * Read when a callback fires, not when the request starts, so a second load on this instance
	 * sends both outcomes to the newest listener.
	 */
	private DataLoaderListener mListener;
	
	public static interface DataLoaderListener {
		public void loadCompleted (int error, Object result, DataLoader loader);
	}
	
	public DataLoader() {
		Util.log (TAG, "New a DataLoader Object");
		
	}
	
	public void loadURLByGet (String strUrl, String strCookies, DataLoaderListener listener) {
		mListener = listener;
		
		URLLoader urlLoader = new URLLoader ();
		
		urlLoader.setUrl(strUrl);
		
		if (strCookies != null) urlLoader.addCookie(strCookies);
		
		urlLoader.setOnLoadCompletedListener(new URLLoader.OnLoadCompletedListener () {
			public void onCompleted(byte[] b, int responseCode) {
				Object result = null;
				Util.log (TAG, "onCompleted responseCode: " + responseCode);
				if (HttpURLConnection.HTTP_OK == responseCode) {
					Util.log (TAG, b);
					result = parse (b);
				} else {
					mError = responseCode;
					// A status of -1 passes through unchanged, and any other status is offset,
					// e.g. 404 becomes 100000404.
					if (responseCode != -1) {
						mError += 100000000;
					}
				}
				// After a 200 this reports whatever parse left in mError, since the load methods
				// do not reset it.
				if (mListener != null) mListener.loadCompleted (mError, result, DataLoader.this);
			}
		});
		
		urlLoader.setOnLoadErrorListener(new URLLoader.OnLoadErrorListener () {
			public void OnError(int error) {
				Util.log (TAG, "OnError " + error);
				mError = error;
				if (mListener != null) mListener.loadCompleted (mError, null, DataLoader.this);
			}
		});
		
		urlLoader.loadByGet();
	}
	
	public void loadURLByPost (String strUrl, String strCookies, String strContent, DataLoaderListener listener) {
		mListener = listener;
		
		URLLoader urlLoader = new URLLoader ();
		
		urlLoader.setUrl(strUrl);
		
		if (strCookies != null) urlLoader.addCookie(strCookies);
		
		urlLoader.setOnLoadCompletedListener(new URLLoader.OnLoadCompletedListener () {
			public void onCompleted(byte[] b, int responseCode) {
				Object result = null;
				Util.log (TAG, "onCompleted responseCode: " + responseCode);
				if (HttpURLConnection.HTTP_OK == responseCode) {
					result = parse (b);
				} else {
					mError = responseCode;
					if (responseCode != -1) {
						mError += 100000000;
					}
				}
				if (mListener != null) mListener.loadCompleted (mError, result, DataLoader.this);
			}
		});
		
		urlLoader.setOnLoadErrorListener(new URLLoader.OnLoadErrorListener () {
			public void OnError(int error) {
				Util.log (TAG, "OnError " + error);
				mError = error;
				if (mListener != null) mListener.loadCompleted (mError, null, DataLoader.this);
			}
		});
		
		urlLoader.loadByPost(strContent);
	}
	
	/**
	 * Receives a 200 body, which may be empty, and returns the result given to the listener; this
	 * base version returns null and leaves mError unchanged.
	 */
	protected Object parse (byte[] b) {
		return null;
	}
}
