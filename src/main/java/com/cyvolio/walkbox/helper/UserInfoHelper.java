/*
 * Keeps an in-memory map from user ID to UserInfo behind one lazily created instance, plus a map
 * from user ID to one OnUserInfoPreparedListener. getUserInfo answers from the map when it can;
 * otherwise it runs a MyThread for the ID and listener and returns null. Callers must therefore
 * treat null as not yet available.
 */
package com.cyvolio.walkbox.helper;

import com.cyvolio.walkbox.protocol.user.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class UserInfoHelper {
	private static UserInfoHelper mInstance = null;
	/**
	 * Created on the first getUserInfo call rather than in the constructor.
	 */
	private Map<String, UserInfo> mUserInfoMap;
	/**
	 * Holds at most one listener per user ID: registering again for the same ID replaces the
	 * earlier listener, and unregistering removes by ID whichever listener is passed.
	 */
	private Map<String, OnUserInfoPreparedListener> mListenersMap;
	
	private UserInfoHelper() {
		
		mUserInfoMap = null;
	}
	
	public static UserInfoHelper getInstance() {
		if(mInstance==null) {
			mInstance = new UserInfoHelper();
		}
		return mInstance;
	}
	
	/**
	 * 根据用户ID查询相应用户资料
	 * @param userID
	 * @param listener
	 * @return
	 */
	public UserInfo getUserInfo(String userID, OnUserInfoPreparedListener listener) {
		UserInfo userInfo;
		if(mUserInfoMap==null) {
			mUserInfoMap = new HashMap<String, UserInfo>();
		}
		userInfo = mUserInfoMap.get(userID);
		if(userInfo!=null) {
			// 缓存命中，直接返回
		} else {
			Thread mThread = new MyThread(userID, listener);
			mThread.run();
			userInfo = null;
		}
		return userInfo;
	}
	
	public void registerOnUserInfoPreparedListener(String userID, OnUserInfoPreparedListener listener) {
		if(mListenersMap==null) {
			mListenersMap = new HashMap<String, UserInfoHelper.OnUserInfoPreparedListener>();
		}
		if(userID!=null&&listener!=null) {
			mListenersMap.put(userID,listener);
		}
	}
	
	public void unRegisterOnUserInfoPreparedListener(String userID, OnUserInfoPreparedListener listener) {
		if(mListenersMap==null) {
			mListenersMap = new HashMap<String, UserInfoHelper.OnUserInfoPreparedListener>();
		}
		if(userID!=null && listener!=null) {
			mListenersMap.remove(userID);
		}
	}
	
	public void cancel() {
		
	}
	
	public interface OnUserInfoPreparedListener {
		public void onPrepared(int arg1, UserInfo userInfo,  UserInfoHelper mHelper);
	}
	
	class MyThread extends Thread {
		private String mUserId;
		private OnUserInfoPreparedListener mListener;
		
		MyThread(String userId, OnUserInfoPreparedListener listener) {
			mUserId = userId;
			mListener = listener;
		}
		
		@Override
		public void run() {
			super.run();
		}
	}
}
