/*
 * Extends RealNameInfo with software details: screenshot and icon URLs, two category levels,
 * language, a numeric platform number, website and fee; the constructor only logs its creation.
 */
package com.cyvolio.walkbox.protocol.realname;

import com.cyvolio.walkbox.protocol.register.RealNameInfo;
import com.cyvolio.walkbox.utils.Util;

public class SoftwareRealNameInfo extends RealNameInfo{
	private static final String TAG = "SoftwareRealNameInfo";

	public String mSnapUrl; //软件截图url

	public String mIconUrl;	//软件icon地址
	
	public String mStyleTop; //软件类别1
	
	public String mStyleSub; //软件类别2
	
	public String mLanguage; //软件语言
	
	public int mPlatform; //软件平台号
	public String mWebSite; //官网地址
	
	public int mFee; //收费
	
	public SoftwareRealNameInfo()
	{
		Util.log(TAG, "new a SoftwareRealNameInfo()");
	}
}
