/*
 * Gives the UI one object for the check-code image, login and logout, with each request handed
 * over as a message to the internal handler and run from its handleMessage. The public methods
 * only post messages, and results come back to the listener Handler: what=2 carries the saved
 * image path (or null), and what=0 carries the shared UserInfo. The image fetch stores a cookie in
 * mVerifyKey, which the check-code login later sends, so getCheckImg should complete before login
 * is called with a check code. A login without a check code instead chains UserProtocol.login,
 * GetUserStorage and WalkboxProtocol.login, filling the same mInfo at each step.
 */
package com.cyvolio.walkbox.protocol;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.walkbox.protocol.user.UserInfo;
import com.cyvolio.walkbox.protocol.user.UserProtocol;
import com.cyvolio.walkbox.protocol.user.UserStorage;
import com.cyvolio.walkbox.protocol.walkbox.WalkboxProtocol;
import com.cyvolio.walkbox.tools.URLLoader;
import com.cyvolio.walkbox.utils.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

//UI内存调用接口
public class MemBox {
	private static final String TAG = "MemBox";
	private static final String BUNDLE_KEY_OF_USER_NAME    = "user_name";
	private static final String BUNDLE_KEY_OF_USER_PASSWORD= "user_password";
	private static final String BUNDLE_KEY_OF_CHECK_CODE   = "check_code";
	/**
	 * Target file for the downloaded check-code image; its path is also sent to the listener as
	 * the message object.
	 */
	private static final String CHECK_IMG_PATH = "/data/data/com.cyvolio.walkbox/config/verifykey.bmp";
	
	private static final int USER_LOGIN = 1000;
	private static final int USER_LOGIN2 = 1001;
	private static final int USER_LOGOUT = 1002;
	private static final int USER_GETCHECKIMG = 1003;
	
	public static final int ERROR_MEMBOX = 10000;
	
	/**
	 * Cookie pair taken from the image response, for example "verifysession=abc" from
	 * "verifysession=abc; path=/", and replayed by doLogin.
	 */
	private String mVerifyKey = "";
	private Handler mListener = null;
	private UserInfo mInfo = null;
	
	public MemBox() {
		Util.log(TAG, "New a MemBox Object");
	}
	
	public void setListener(Handler listener) {
		mListener = listener;		
	}
	
	public boolean getCheckImg() {
		if ( null == mMessageQueue )
			return false;	
		mMessageQueue.sendEmptyMessage(USER_GETCHECKIMG);
		return true;
	}
	
	/**
	 * A non-null checkCode selects the cookie-based web login (USER_LOGIN), and null selects the
	 * protocol chain (USER_LOGIN2). mInfo is replaced with an empty UserInfo on every call, before
	 * either path runs.
	 */
	public boolean login(String userName, String pwd, String checkCode) {
		if ( null == mMessageQueue )
			return false;	
		mInfo = new UserInfo();
		Bundle b = new Bundle();
		b.putString(BUNDLE_KEY_OF_USER_NAME, userName);
		b.putString(BUNDLE_KEY_OF_USER_PASSWORD, pwd);
		Message msg = null;
		if ( null != checkCode ) {
			b.putString(BUNDLE_KEY_OF_CHECK_CODE, checkCode);
			msg = mMessageQueue.obtainMessage(USER_LOGIN);
		}
		else
			msg = mMessageQueue.obtainMessage(USER_LOGIN2);
		msg.setData(b);
		msg.sendToTarget();
		return true;
	}
	
	public boolean logout() {
		if ( null == mMessageQueue )
			return false;
		mMessageQueue.sendEmptyMessage(USER_LOGOUT);
		return true;
	}

	/**
	 * Cachetime is the current time in whole seconds, for example 1700000000123 ms gives
	 * 1700000000, so each request URL differs. Completion and error both answer with what=2: the
	 * file path on success, or null when writing fails or loading fails.
	 */
	private void doGetCheckImg() {
		URLLoader urlLoader = new URLLoader();
		urlLoader.setUrl("http://verify2.service.example/image");
		urlLoader.addArg("cachetime", Long.toString(System.currentTimeMillis()/1000));
		urlLoader.setOnLoadHeaderCompletedListener(
				new URLLoader.OnLoadHeaderCompletedListener() {  
					public void onHeaderCompleted(Map<String, List<String>> header) {
						List<String> listCookies = header.get("set-cookie");
						if ( null != listCookies ) {
							String strCookies = listCookies.get(0);
							// Only the first Set-Cookie value is kept, cut before its first ';'.
							mVerifyKey = strCookies.substring(0, strCookies.indexOf(';'));
							Util.log(TAG, mVerifyKey);
						}
					}
				}
		);
		
		urlLoader.setOnLoadCompletedListener(
				new URLLoader.OnLoadCompletedListener() {
					public void onCompleted(byte[] b, int responseCode) {
						BufferedOutputStream out = null;
						try {
							// The body is written as received, and responseCode is not checked
							// here.
							out = new BufferedOutputStream(new FileOutputStream(new File(CHECK_IMG_PATH)));
							out.write(b);
							out.flush();
							out.close();
							if ( null != mListener ) {
								Message msg = mListener.obtainMessage(2, CHECK_IMG_PATH);
								msg.sendToTarget();
							}
						}
						catch (Exception e) {
							if ( null != mListener ) {
								Message msg = mListener.obtainMessage(2, null);
								msg.sendToTarget();
							}
						}
						finally {
							if ( null != out ) {
								try {
									out.close();
								}
								catch (IOException e) {
								}
							}
						}
					}
				}
		);
		
		urlLoader.setOnLoadErrorListener(
				new URLLoader.OnLoadErrorListener() {
					public void OnError(int error) {
						if ( null != mListener ) {
							Message msg = mListener.obtainMessage(2, null);
							msg.sendToTarget();
						}
					}
				}
		);
		
		urlLoader.loadByGet();
	}
	
	/**
	 * Builds a form POST in which the user name and check code are URL-encoded and the password is
	 * passed through Util.md5 twice and sent as-is in p. The verify cookie from the image step
	 * goes with it. The result is always reported as what=0 with mInfo, from the header callback
	 * or the error callback.
	 */
	private void doLogin(Bundle b) {
		URLLoader urlLoader = new URLLoader();
		urlLoader.setUrl("http://login.service.example/secbloglogin/");
		urlLoader.addCookie(mVerifyKey);
		
		urlLoader.setOnLoadHeaderCompletedListener(
				new URLLoader.OnLoadHeaderCompletedListener() {  
					public void onHeaderCompleted(Map<String, List<String>> header) {
						List<String> listCookies = header.get("set-cookie");
						if ( null != listCookies ) {
							String strCookies = new String();
							for (int i=0; i<listCookies.size(); i++) {
								String strCookie = listCookies.get(i);
								// Each cookie keeps its name=value and its trailing ';', so
								// "blogresult=0; path=/" and "userid=42; path=/" join into
								// "blogresult=0;userid=42;". fillUserInfo relies on that ';' to
								// find where each value ends.
								strCookies += strCookie.substring(0, strCookie.indexOf(';')+1);
							}
							Util.log(TAG, "login cookies received: " + listCookies.size());
							fillUserInfo(strCookies);
							if ( null != mListener ) {
								Message msg = mListener.obtainMessage(0, mInfo);
								msg.sendToTarget();
							}						
						}
						else {
							// No Set-Cookie header yields an empty string, which fillUserInfo
							// turns into ERROR_MEMBOX.
							String strCookies = new String();
							fillUserInfo(strCookies);
							if ( null != mListener ) {
								Message msg = mListener.obtainMessage(0, mInfo);
								msg.sendToTarget();
							}
						}
					}
				}
		);
		
		urlLoader.setOnLoadErrorListener(
				new URLLoader.OnLoadErrorListener() {
					public void OnError(int error) {
						mInfo.mLoginResult = error;
						if ( null != mListener ) {
							Message msg = mListener.obtainMessage(0, mInfo);
							msg.sendToTarget();
						}
					}
				}
		);
		
		String strPwd = b.getString(BUNDLE_KEY_OF_USER_PASSWORD);
		strPwd = Util.md5(Util.md5(strPwd));
		String strContent = "u=" + encodeField(b.getString(BUNDLE_KEY_OF_USER_NAME)) + "&p=" + strPwd + "&verifycode=" +
							encodeField(b.getString(BUNDLE_KEY_OF_CHECK_CODE)) + "&u1=http%3A%2F%2Fwww.service.example";
		Util.log(TAG, "login request for " + b.getString(BUNDLE_KEY_OF_USER_NAME));
		urlLoader.loadByPost(strContent);
	}
	
	/**
	 * String.valueOf turns a null field into the text "null" before encoding; if the charset
	 * lookup throws, the raw value is returned.
	 */
	private static String encodeField(String s) {
		try {
			return URLEncoder.encode(String.valueOf(s), "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			return s;
		}
	}
	
	/**
	 * Runs three calls in sequence, each started from the previous one's callback: account login,
	 * storage lookup by mUserID, then walkbox login with mUserID and mSessionID. Any failure stops
	 * the chain, stores the error in mLoginResult (not on the first step when a UserInfo was
	 * supplied) and reports what=0 to the listener.
	 */
	private void doLogin2(Bundle b) {
		Util.log(TAG, "UserProtocol.login start");
		UserProtocol userProtocol = new UserProtocol();
		userProtocol.login(b.getString(BUNDLE_KEY_OF_USER_NAME), b.getString(BUNDLE_KEY_OF_USER_PASSWORD),
				null, new UserProtocol.LoginListener() {
					public void onCompleted(int error, UserInfo userInfo, UserProtocol protocol) {
						Util.log(TAG, "UserProtocol.login end, error=" + error);
						mInfo = userInfo;
						// 11001 is accepted as a successful login as well
					    if ( error==ProtocolInfo.SUCCESS || error==11001 ) {
					    	// Published right after the account login succeeds, and again after
					    	// each later step with the updated fields.
					    	FeedBox.setUserInfo(mInfo);
					    	
							Util.log(TAG, "UserProtocol.GetUserStorage start");
							UserProtocol userProtocol = new UserProtocol();
							userProtocol.GetUserStorage(mInfo.mUserID, null,
									new UserProtocol.GetUserStorageListener() {
										public void onCompleted(int error, UserStorage userStorage, UserProtocol userProtocol) {
											Util.log(TAG, "UserProtocol.GetUserStorage end, error=" + error);
											if ( ProtocolInfo.SUCCESS==error ) {
												mInfo.mXDriveID = userStorage.mXDriveId;
												
							    				Util.log(TAG, "WalkboxProtocol.login start");
							    				WalkboxProtocol walkboxProtocol = new WalkboxProtocol();   				
							    				walkboxProtocol.login(mInfo.mUserID, mInfo.mSessionID, new WalkboxProtocol.LoginListener(){
													public void onCompleted(int error, String sessionId, WalkboxProtocol walkboxProtocol) {
														Util.log(TAG, "WalkboxProtocol.login end, error=" + error);
														if ( ProtocolInfo.SUCCESS == error ) {
															mInfo.mWalkboxSessionID = sessionId;
														}
														else
															mInfo.mLoginResult = error;
														FeedBox.setUserInfo(mInfo);
														if ( null != mListener ) {
															Message msg = mListener.obtainMessage(0, mInfo);
															msg.sendToTarget();
														}
													}
							    				});
											}
											else {
												mInfo.mLoginResult = error;
												FeedBox.setUserInfo(mInfo);
												if ( null != mListener ) {
													Message msg = mListener.obtainMessage(0, mInfo);
													msg.sendToTarget();
												}
											}
										}
									}
							);
					    }
					    else {
					    	if ( null != mListener ) {
					    		// The protocol may hand back no UserInfo, and then only this
					    		// fallback object carries the error code. When no listener is set,
					    		// nothing is created or sent.
					    		if ( null == mInfo ) {
					    			mInfo = new UserInfo();
					    			mInfo.mLoginResult = error;
					    		}
					    		Message msg = mListener.obtainMessage(0, mInfo);
					    		msg.sendToTarget();
					    	}
					    }
					}
			}
		);	
	}
	
	/**
	 * Created at field initialisation with no Looper argument, so it binds to the Looper of the
	 * thread constructing MemBox, and all do* work starts there.
	 */
	private Handler mMessageQueue = new Handler() {
		public void handleMessage(Message msg) {
			switch ( msg.what ) {
				case USER_GETCHECKIMG:
					doGetCheckImg();
					break;
				case USER_LOGIN:
					Bundle b = msg.getData();
					doLogin(b);
					break;
				case USER_LOGIN2:
					b = msg.getData();
					doLogin2(b);
					break;
				case USER_LOGOUT:
					doLogout();
					break;
				default:
					break;
			}
		}
	};	
	
	/**
	 * Fire-and-forget GET with no listeners, so the caller gets no result, and mInfo and
	 * mVerifyKey are left unchanged.
	 */
	private void doLogout() {
		URLLoader urlLoader = new URLLoader();
		urlLoader.setUrl("http://login.service.example/unregister/");
		urlLoader.loadByGet();
	}
	
	/**
	 * Stores the whole cookie string in mXDriveID and then reads fields only when "blogresult=" is
	 * present. Each substring offset equals its key length, for example 11 for "blogresult=", so
	 * "blogresult=0;userid=42;" gives result 0 and user id "42". The first match of each key wins,
	 * and each value runs up to the next ';'.
	 */
	private void fillUserInfo(String strCookies) {
		mInfo.mXDriveID = strCookies;
		int nIndex = strCookies.indexOf("blogresult=");
		if ( -1 != nIndex ) {
			String strTemp = strCookies.substring(nIndex);
			mInfo.mLoginResult = Integer.parseInt(strTemp.substring(11, strTemp.indexOf(';')));
			nIndex = strCookies.indexOf("userid=");
			if ( -1 != nIndex ) {
				strTemp = strCookies.substring(nIndex);
				mInfo.mUserID = strTemp.substring(7, strTemp.indexOf(';'));
			}
			nIndex = strCookies.indexOf("usrname=");
			if ( -1 != nIndex ) {
				strTemp = strCookies.substring(nIndex);
				mInfo.mUserName = strTemp.substring(8, strTemp.indexOf(';'));
			}
			nIndex = strCookies.indexOf("usernick=");
			if ( -1 != nIndex ) {
				strTemp = strCookies.substring(nIndex);
				mInfo.mNickName = strTemp.substring(9, strTemp.indexOf(';'));
			}
			nIndex = strCookies.indexOf("sessionid=");
			if ( -1 != nIndex ) {
				strTemp = strCookies.substring(nIndex);
				mInfo.mSessionID = strTemp.substring(10, strTemp.indexOf(';'));
			}
			nIndex = strCookies.indexOf("jumpkey=");
			if ( -1 != nIndex ) {
				strTemp = strCookies.substring(nIndex);
				mInfo.mJumpKey = strTemp.substring(8, strTemp.indexOf(';'));
			}			
		}
		else {
			// Without a result cookie the login counts as failed, and every parsed field except
			// mXDriveID is cleared.
			mInfo.mLoginResult = ERROR_MEMBOX;
			mInfo.mUserID = null;
			mInfo.mUserName = null;
			mInfo.mNickName = null;
			mInfo.mSessionID = null;
			mInfo.mJumpKey = null;
		}
	}
}
