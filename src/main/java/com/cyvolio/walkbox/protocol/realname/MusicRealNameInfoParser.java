/*
 * Parses a music resource-info reply into a MusicRealNameInfo, reading both base and
 * music-specific fields from the object stored under the reply's single top-level key. getError
 * derives its code from whether a result exists rather than from mError. Success is therefore 0
 * and any failure is 200000005.
 */
package com.cyvolio.walkbox.protocol.realname;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicRealNameInfoParser extends JSONLoaderParser{
	
	private static final String TAG = "MusicRealNameInfoParser";

	private MusicRealNameInfo mInfo;
	private int mError;
	
	public MusicRealNameInfoParser()
	{
		Util.log(TAG, "new a MusicRealNameInfoParser");
	}

	@Override
	public Object getResult() {
		return mInfo;
	}

	@Override
	public int getError() {
		// mError is not consulted; a null result alone signals failure.
		return mInfo == null ? 200000005 : 0;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void parse(JSONObject json) {
		
		mError = 0;
		try {
			mInfo = new MusicRealNameInfo();
			String key = null;
			
			// Only the first key returned by the iterator is used; for example, a reply {"abc":
			// {...}} is read from the object under "abc", and any further keys are ignored.
			Iterator<String> it = json.keys();
			// An empty reply is turned into a JSONException so it takes the same failure path as a
			// missing field.
			if (!it.hasNext()) throw new JSONException("empty reply");
			key = it.next();
			
			json = json.getJSONObject(key);
			
			// Every field uses getString or getInt, so one absent or mistyped key fails the whole
			// parse.
			mInfo.mName = json.getString("name"); //名称
			mInfo.mDesc = json.getString("desc"); //简介
			mInfo.mVersion = json.getString("version"); //版本
			
			mInfo.mLength = json.getInt("length"); //播放时长
			mInfo.mAlbumId = json.getString("albumid"); // 专辑id
			mInfo.mAlbumName = json.getString("albumname"); //专辑名
			mInfo.mIndex = json.getInt("index"); //专辑内位置 
			
			mInfo.mArea = json.getString("area"); //地区
			mInfo.mComposer = json.getString("composer"); //作曲
			mInfo.mAuthor = json.getString("author"); //作者
			mInfo.mLyrics = json.getString("lyrics"); //歌词
			
			mInfo.mIntro = json.getString("intro"); //介绍
			mInfo.mStyle = json.getString("style"); //风格
			mInfo.mPostTime = json.getString("posttime"); //发布时间
			mInfo.mCompany = json.getString("company"); //发行公司
			mInfo.mSinger = json.getString("singer"); //歌手
			mInfo.mCoverUrl = json.getString("coverurl"); //专辑封面
			mInfo.mTimeLyrics = json.getString("time_lyrics"); //带时间歌词
			
		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			mError = 200000005;
			// Clearing the partly filled object makes getResult return null and getError report
			// 200000005.
			mInfo = null;
		}
	}
}
