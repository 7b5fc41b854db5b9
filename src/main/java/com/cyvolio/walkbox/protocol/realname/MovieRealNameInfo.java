/*
 * Extends RealNameInfo with video details such as album id, season and episode numbers, area,
 * style, play length, poster URL and director fields; the constructor only logs its creation.
 */
package com.cyvolio.walkbox.protocol.realname;

import com.cyvolio.walkbox.protocol.register.RealNameInfo;
import com.cyvolio.walkbox.utils.Util;

public class MovieRealNameInfo extends RealNameInfo{
	private static final String TAG = "MovieRealNameInfo";

	public int mSid;		//专辑id
		
	public int mSeason;		//系列号
	
	public int mEp;			//集数号
	
	public String mArea;	//地区
	
	public String mStyle;	//风格
	
	public int mLength;		//播放时长
	
	public String mPosterUrl;//视频海报下载地址
	
	public String mDirector;	//导演
	public String mDirectorDesc;	//导演说明
	
	public String mActorsId;
	
	public MovieRealNameInfo()
	{
		Util.log(TAG, "new a RealNameInfo()");
	}
}
