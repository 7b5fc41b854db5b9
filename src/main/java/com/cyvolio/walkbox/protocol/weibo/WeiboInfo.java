/*
 * Reads which weibo accounts are bound. When rtn is 0, the sinaweibo_android and qweibo_android
 * keys of the data object are read, and an absent key just leaves its account null.
 */
package com.cyvolio.walkbox.protocol.weibo;

import com.cyvolio.walkbox.tools.JSONLoaderParser;

import org.json.JSONObject;

public class WeiboInfo {
	public static final String SINA_WEIBO_NAME = "sinaweibo_android";
	public static final String Q_WEIBO_NAME = "qweibo_android";
	
	public String mSinaWeiboAccount;//不为空，表示绑定了新浪微博
	public String mQWeiboAccount;//不为空，表示绑定了腾讯微博
	
	static public class WeiboInfoParser extends JSONLoaderParser {

		private int mErrCode;
		private WeiboInfo mInfo;
		
		@Override
		public void parse(JSONObject acc) {
			try {
				mErrCode = acc.getInt("rtn");
				if (0 == mErrCode) {
					JSONObject node = acc.getJSONObject("data");
					mInfo = new WeiboInfo();
					
					// Each account is read in its own try block, so a missing one does not stop
					// the other from being read.
					try{
						mInfo.mSinaWeiboAccount = node.getString(SINA_WEIBO_NAME);
					}catch(Exception e) {
						// not bound to this service
					}
					try {
						mInfo.mQWeiboAccount = node.getString(Q_WEIBO_NAME);
					} catch (Exception e) {
						// not bound to this service
					}
				}
			} catch (Exception e) {
				mErrCode = 200000005;
				mInfo = null;
			}
		}

		@Override
		public int getError() {
			return mErrCode;
		}

		@Override
		public Object getResult() {
			return mInfo;
		}
		
	}
}
