/*
 * Extends RealNameInfo with music details, including author, singer, composer, album name, id and
 * position, cover URL, style, length, plain lyrics and timed lyrics. MusicRealNameInfoParser fills
 * every one of these fields from a resource-info reply.
 */
package com.cyvolio.walkbox.protocol.realname;

import com.cyvolio.walkbox.protocol.register.RealNameInfo;
import com.cyvolio.walkbox.utils.Util;

public class MusicRealNameInfo extends RealNameInfo{
	
	private static final String TAG = "MusicRealNameInfo";
	
	public String mAuthor;  //作者
	public String mCoverUrl; //专辑封面
	public String mArea; //地区
	public int mIndex; //专辑内位置 
	public String mSinger; //歌手
	public String mAlbumName; //专辑名
	public String mAlbumId; // 专辑id
	public String mComposer; //作曲
	public String mLyrics; //歌词
	public String mStyle; //风格
	public int mLength; //播放时长
	public String mTimeLyrics; //带时间歌词

	public MusicRealNameInfo()
	{
		Util.log(TAG, "new a MusicRealNameInfo()");
	}
}
