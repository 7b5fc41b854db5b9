/*
 * Base type holding one arbitrary user-data object with logged get and set calls; cancel here
 * always returns false.
 */
package com.cyvolio.walkbox.protocol;

import com.cyvolio.walkbox.utils.Util;

public class Protocol {
	private static final String TAG = "Protocol";
	
	private  Object mUserData;
	public void setUserData(Object realUrl) {
		Util.log(TAG, "setUserData:" + realUrl);
		mUserData = realUrl;
	}
	
	public Object getUserData() {
		Util.log(TAG, "getUserData:" + mUserData);
		return  mUserData;
	}
	
	public boolean cancel() {
		return false;
	}
}
