/*
 * Plain holder of seven public string fields, all left null by the constructor, which only writes
 * a log line.
 */
package com.cyvolio.walkbox.protocol.register;

import com.cyvolio.walkbox.utils.Util;

public class RealNameInfo {
	private static final String TAG = "RealNameInfo";
	public String mName;
	public String mCompany;
	public String mIntro;
	public String mTags;
	public String mDesc;
	public String mPostTime;
	public String mVersion;
	
	public RealNameInfo() {
		Util.log(TAG, "new a RealNameInfo()");
	}
	
}
