/*
 * Extends RealNameInfo with game details: two category levels, language, type, screenshot URL,
 * official website, platform and fee; the constructor only logs its creation.
 */
package com.cyvolio.walkbox.protocol.realname;

import com.cyvolio.walkbox.protocol.register.RealNameInfo;
import com.cyvolio.walkbox.utils.Util;

public class GameRealNameInfo  extends RealNameInfo{
	private static final String TAG = "GameRealNameInfo";

	public String mStyleTop; //游戏类别1
	public String mStyleSub; //游戏类别2
	public String mLanguage; //游戏语言
	public int mType; //游戏类型
	public String mSnapUrl; //游戏截图url
	public String mWebSite;//游戏官网地址
	public String mPlatform;//游戏平台
	public int mFee;//收费
	public GameRealNameInfo()
	{
		Util.log(TAG, "new a GameRealNameInfo()");
	}
}
