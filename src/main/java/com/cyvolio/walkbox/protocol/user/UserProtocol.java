/*
 * Wraps the account-related HTTP requests as asynchronous calls: login, storage, user properties,
 * icon download, profile edits, similar users and the upgrade check. Each public method stores its
 * listener in a field, builds a URL (and, for profile edits, a form body), and hands a parser to a
 * JSONLoader or ImageLoader. The loader callback then forwards the parsed result to the listener.
 * A nonzero error that ProtocolInfo does not recognise is shifted by a per-operation base such as
 * 10000 or 20000, so getErrorMessage can tell operations apart. Listeners are read from their
 * fields only when the response arrives, so a second call of the same method before the first
 * completes sends both results to the newer listener.
 */
package com.cyvolio.walkbox.protocol.user;

import android.util.Base64;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.FileManager;
import com.cyvolio.walkbox.protocol.Protocol;
import com.cyvolio.walkbox.protocol.ProtocolInfo;
import com.cyvolio.walkbox.tools.DataLoader;
import com.cyvolio.walkbox.tools.ImageLoader;
import com.cyvolio.walkbox.tools.JSONLoader;
import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProtocol extends Protocol {

	/**
	 * Base added to login errors that ProtocolInfo does not claim. For example, a raw server code
	 * 2 becomes 10002, which getErrorMessage maps to the wrong-password text.
	 */
	public final static int LOGIN_BASE_ERROR = 10000;
	public final static int LOGIN_SUCCEED = LOGIN_BASE_ERROR + 0;
	public final static int LOGIN_UPDATE_OPTIONAL = LOGIN_BASE_ERROR + 1001; // 可选升级
	public final static int LOGIN_UPDATE_MUST = LOGIN_BASE_ERROR + 1002; // 强制升级
	public final static int LOGIN_BETA_NOT_ACTIVE = LOGIN_BASE_ERROR + 1005; // 内测资格尚未审核

	public final static int GET_STORAGE_BASE_ERROR = 20000;
	/**
	 * Raw storage code 11 plus GET_STORAGE_BASE_ERROR gives 20011.
	 */
	public final static int GET_STORAGE_SESSION_INVALID = GET_STORAGE_BASE_ERROR + 11; // session无效

	public final static int LOGOUT_BASE_ERROR = 30000;
	public final static int LOGOUT_SUCCEED = LOGOUT_BASE_ERROR + 0;

	public final static int MODIFY_USERNAME_BASE_ERROR = 40000;

	public final static int GET_USER_BASIC_INFO_BASE_ERROR = 50000;

	public final static int GET_SIMILAR_USER_BASE_ERROR = 60000;

	/**
	 * checkUpgrade adds this base without first excluding zero, so raw codes 1001 to 1004 arrive
	 * as 71001 to 71004 and match the constants below.
	 */
	public final static int CHECK_UPGRADE_BASE_ERROR = 70000;
	public final static int CHECK_UPGRADE_OPTIONAL = CHECK_UPGRADE_BASE_ERROR + 1001; // 可选升级
	public final static int CHECK_UPGRADE_MUST = CHECK_UPGRADE_BASE_ERROR + 1002; // 强制升级
	public final static int CHECK_UPGRADE_IP_INVALID = CHECK_UPGRADE_BASE_ERROR + 1003; // ip无效
	public final static int CHECK_UPGRADE_BETA_VERSION = CHECK_UPGRADE_BASE_ERROR + 1004; // beta版

	public final static int MODIFY_USER_INFO_BASE_ERROR = 80000;

	public final static int MODIFY_USER_ICON_BASE_ERROR = 90000;

	// strength of similarity
	public final static int SIMILARITY_STRENGTH_STRONG = 0; // strong
	/**
	 * These values go, unchanged, into the strength query parameter built by GetSimilarUser.
	 */
	public final static int SIMILARITY_STRENGTH_MEDIUM = 1; // medium
	public final static int SIMILARITY_STRENGTH_WEAK = 2; // weak
	public final static int SIMILARITY_STRENGTH_ALL = 3; // all

	/**
	 * Each request method keeps its own listener field, and the callback reads that field at
	 * completion time rather than capturing the listener argument.
	 */
	private LoginListener mLoginListener = null;

	private GetUserStorageListener mGetStorageListener = null;

	private GetUserPropListener mGetUserPropListener = null;
	private GetUserPropsListener mGetUserPropsListener = null;
	private GetUserIconListener mGetUserIconListener = null;

	private ModifyUsernameListener mModifyUsernameListener = null;
	/**
	 * ModifyUserInfo and ModifyUserIcon reuse the ModifyUsernameListener type but have separate
	 * fields, so the three profile edits never overwrite each other's listener.
	 */
	private ModifyUsernameListener mModifyUserInfoListener = null;
	private ModifyUsernameListener mModifyUserIconListener = null;

	private GetUserBasicInfoListener mGetUserBasicInfoListener = null;

	private GetSimilarUserListener mGetSimilarUserListener = null;

	private CheckUpgradeListener mCheckUpgradeListener = null;

	public interface LoginListener {
		/**
		 * info may be null when loading or parsing fails; error is the code after any
		 * LOGIN_BASE_ERROR shift.
		 */
		void onCompleted(int error, UserInfo info, UserProtocol protocol);
	}

	public interface GetUserStorageListener {
		void onCompleted(int error, UserStorage result, UserProtocol protocol);
	}

	public interface GetUserPropListener {
		void onCompleted(int error, UserProp prop, UserProtocol protocol);
	}

	public interface GetUserPropsListener {
		void onCompleted(int error, List<UserProp> props, UserProtocol protocol);
	}

	public interface GetUserIconListener {
		void onCompleted(int error, String filePath, UserProtocol protocol);
	}

	public interface ModifyUsernameListener {
		void onCompleted(int error, UserProtocol protocol);
	}

	public interface GetUserBasicInfoListener {
		void onCompleted(int error, UserBasicInfo basicInfo, UserProtocol protocol);
	}

	public interface GetSimilarUserListener {
		void onCompleted(int error, SimilarUserList result, UserProtocol protocol);
	}

	public interface CheckUpgradeListener {
		void onCompleted(int error, Return.ChechUpgradeReturn result, UserProtocol protocol);
	}

	public enum SimilarityStrength {
		strong, medium
	}

	public UserProtocol() {
		super();
	}

	/**
	 * Expects codes that already carry their operation base. Login-range codes get fixed texts,
	 * and every unmatched code falls through to ProtocolInfo.getErrInfo.
	 */
	public static String getErrorMessage(int errorCode) {
		String str = "";
		switch (errorCode) {
		case GET_STORAGE_SESSION_INVALID:
			str = "会话无效";
			break;
		case LOGIN_SUCCEED:
			str = "登录成功";
			break;
		case LOGIN_UPDATE_OPTIONAL:
			str = "可选升级";
			break;
		case LOGIN_UPDATE_MUST:
			str = "强制升级";
			break;

		// Equal to LOGIN_BASE_ERROR + 1, which is raw login code 1 after the shift in login; the
		// cases up to 10012 follow the same pattern.
		case 0 + 10001:
			str = "验证码错误，请重新输入验证码";
			break;
		case 0 + 10002:
			str = "密码错误，请重新输入密码";
			break;
		case 0 + 10003:
			str = "服务器忙3，请一会再登录";
			break;
		case 0 + 10004:
			str = "帐号不存在，请重新输入帐号";
			break;
		case 0 + 10005:
			str = "网络数据错误，请重新登录";
			break;
		case 0 + 10006:
			str = "帐号被锁定，请换帐号登录";
			break;
		case 0 + 10007:
			str = "会话失败，请重新登录";
			break;
		case 0 + 10008:
			str = "服务器忙8，请一会再登录";
			break;
		case 0 + 10009:
			str = "验证码长度不对，请重新输入";
			break;
		case 0 + 10010:
			str = "非法验证码，请重新输入";
			break;
		case 0 + 10011:
			str = "验证码超时，请重新输入";
			break;
		case 0 + 10012:
			str = "网络超时，请重新登录";
			break;

		// All four upgrade codes share one fixed string rather than a per-code message.
		case CHECK_UPGRADE_OPTIONAL:
		case CHECK_UPGRADE_MUST:
		case CHECK_UPGRADE_IP_INVALID:
		case CHECK_UPGRADE_BETA_VERSION:
			str = "这条协议请不要调用我好吗?";
			break;

		default:
			str = ProtocolInfo.getErrInfo(errorCode);
			break;
		}

		return str;
	}

	/**
	 * The password is hashed twice with Util.md5 and sent in place of the plain text. The user
	 * name is URL-encoded, and the cookie string travels separately through loadURLByGet.
	 */
	public void login(final String strUserName, final String strPassword, String strCookies, LoginListener listener) {
		mLoginListener = listener;

		// 对密码先执行两遍MD5加密
		String strNewPassword = Util.md5(Util.md5(strPassword));

		final String strUrl = "http://api.netdisk.example/userInfo/sec2login?" + "u=" + URLEncoder.encode(strUserName)
				+ "&p=" + strNewPassword + "&needBetaAuth=" + "1" + "&onlyjson=1";

		JSONLoader jsonLoader = new JSONLoader(new UserInfoParser());
		jsonLoader.loadURLByGet(strUrl, strCookies, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int error, Object result, DataLoader loader) {

				if (mLoginListener != null) {
					// Besides shifting the code, writes the shifted value into
					// UserInfo.mLoginResult, so the object and the error argument agree. For
					// example, raw 1002 becomes 11002, which is LOGIN_UPDATE_MUST.
					if (error != 0 && !ProtocolInfo.isErrorInProtocolInfo(error)) {
						error += LOGIN_BASE_ERROR;
						if (result != null) {
							((UserInfo) result).mLoginResult = error;
						}
					}

					// The cast is applied whether or not loading succeeded, so info can be null
					// here.
					UserInfo info = (UserInfo) result;
					mLoginListener.onCompleted(error, info, UserProtocol.this);
				}
			}
		});
	}

	/**
	 * strUserId is placed in the query without URL encoding, so it must already be query-safe.
	 */
	public void GetUserStorage(String strUserId, String strCookies, GetUserStorageListener listener) {
		mGetStorageListener = listener;

		final String strUrl = "http://api.netdisk.example/userInfo/getUserStorage?userid=" + strUserId + "&onlyjson=1";

		JSONLoader jsonLoader = new JSONLoader(new UserStorage.UserStorageParser());
		jsonLoader.loadURLByGet(strUrl, strCookies, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int error, Object result, DataLoader loader) {

				if (mGetStorageListener != null) {
					// For example, raw 11 becomes 20011, which is GET_STORAGE_SESSION_INVALID.
					if (error != 0 && !ProtocolInfo.isErrorInProtocolInfo(error)) {
						error += GET_STORAGE_BASE_ERROR;
					}
					mGetStorageListener.onCompleted(error, (UserStorage) result, UserProtocol.this);
				}
			}
		});
	}

	/**
	 * userIds is URL-encoded as a single parameter. The parser yields a List of UserProp, which is
	 * passed through whole.
	 */
	public void getUserProps(String userIds, String cookie, GetUserPropsListener listener) {
		mGetUserPropsListener = listener;

		String url = "http://api.netdisk.example/userInfo/getUserInfo?userIds=" + URLEncoder.encode(userIds)
				+ "&onlyjson=1&type=" + "android" + "&protocol=";
		JSONLoader jsonLoader = new JSONLoader(new UserProp.UserPropParser());
		jsonLoader.loadURLByGet(url, cookie, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int error, Object result, DataLoader loader) {
				if (mGetUserPropsListener != null) {
					List<UserProp> props = (List<UserProp>) result;
					// No base is added here. A null list forces -1 even if the loader reported 0,
					// a non-null list keeps the loader's code, and an empty list is not treated as
					// an error.
					if (props == null) {
						error = -1;
					}
					mGetUserPropsListener.onCompleted(error, props, UserProtocol.this);
				}
			}
		});
	}

	/**
	 * Same endpoint as getUserProps, but only the first parsed entry is delivered.
	 */
	public void GetUserProp(String strUserId, String strCookies, GetUserPropListener listener) {
		mGetUserPropListener = listener;

		final String strUrl = "http://api.netdisk.example/userInfo/getUserInfo?userIds=" + strUserId + "&onlyjson="
				+ "1" + "&type=" + "android" + "&protocol=";

		JSONLoader jsonLoader = new JSONLoader(new UserProp.UserPropParser());
		jsonLoader.loadURLByGet(strUrl, strCookies, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int error, Object result, DataLoader loader) {

				if (mGetUserPropListener != null) {
					List<UserProp> props = (List<UserProp>) result;
					UserProp prop = null;
					if (props != null && props.size() > 0) {
						prop = props.get(0);
					}
					// Both a null list and an empty list end up here, reporting -1 with a null
					// prop.
					if (prop == null) {
						error = -1;
					}
					mGetUserPropListener.onCompleted(error, prop, UserProtocol.this);
				}
			}
		});
	}

	public void GetUserIcon(String strUserName, GetUserIconListener listener) {
		mGetUserIconListener = listener;

		// The encoded name is used for both the remote URL and the local file name, so the two
		// stay consistent for names with spaces or non-ASCII characters.
		strUserName = URLEncoder.encode(strUserName);
		final String strUrl = "http://img.portal.example/imgus/" + strUserName + ".gif";
		final String strFilePath = new FileManager().getUserIconPath(strUserName);
		ImageLoader imageLoader = new ImageLoader();
		imageLoader.loadURLByGet(strUrl, strFilePath, new ImageLoader.ImageLoaderListener() {

			@Override
			public void loadCompleted(int error) {

				if (mGetUserIconListener != null) {
					// The path is passed even when error is nonzero, so callers must check error
					// before reading the file.
					mGetUserIconListener.onCompleted(error, strFilePath, UserProtocol.this);
				}
			}
		});
	}

	/**
	 * Shared by the three profile-edit methods. The integer "result" field serves as both the
	 * result and the error, and a missing or non-integer field yields 200000005.
	 */
	private class ModifyUsernameParser extends JSONLoaderParser {
		private static final String TAG = "ModifyUsernameParser";
		private int mError = 0;

		@Override
		public Object getResult() {
			return mError;
		}

		@Override
		public int getError() {
			return mError;
		}

		@Override
		public void parse(JSONObject json) {
			try {
				mError = json.getInt("result");
			} catch (JSONException e) {
				Util.log(TAG, "JSONException");
				mError = 200000005;
			}
		}
	}

	/**
	 * Posts the full baseinfo form with only nickname filled and every other field sent empty. The
	 * session id comes from FeedBox.getUserInfo() at the moment the request is built.
	 */
	public void ModifyUsername(String newUsername, ModifyUsernameListener listener) {
		mModifyUsernameListener = listener;
		String url = "http://profile.portal.example/ajax?c=user&a=baseinfo";
		String content = "nickname=" + URLEncoder.encode(newUsername)
				+ "&birth_year=&birth_month=&birth_day=&province=&city=&roleid=0&introduction=&birthday=";

		JSONLoader JSONLoader = new JSONLoader(new ModifyUsernameParser());
		JSONLoader.loadURLByPost(url, "sessionid=" + FeedBox.getUserInfo().mSessionID, content,
				new DataLoader.DataLoaderListener() {

					@Override
					public void loadCompleted(int error, Object result, DataLoader loader) {

						if (mModifyUsernameListener != null) {
							// For example, raw 3 becomes 40003.
							if (error != 0 && !ProtocolInfo.isErrorInProtocolInfo(error)) {
								error += MODIFY_USERNAME_BASE_ERROR;
							}
							mModifyUsernameListener.onCompleted(error, UserProtocol.this);
						}
					}
				});
	}

	/**
	 * 修改昵称及个人简介: the same form as ModifyUsername, with the introduction filled in.
	 */
	public void ModifyUserInfo(String nickname, String personalSign, ModifyUsernameListener listener) {
		mModifyUserInfoListener = listener;
		String url = "http://profile.portal.example/ajax?c=user&a=baseinfo";
		String content = "nickname=" + URLEncoder.encode(nickname)
				+ "&birth_year=&birth_month=&birth_day=&province=&city=&roleid=0&introduction="
				+ URLEncoder.encode(personalSign) + "&birthday=";

		JSONLoader jsonLoader = new JSONLoader(new ModifyUsernameParser());
		jsonLoader.loadURLByPost(url, "sessionid=" + FeedBox.getUserInfo().mSessionID, content,
				new DataLoader.DataLoaderListener() {

					@Override
					public void loadCompleted(int error, Object result, DataLoader loader) {

						if (mModifyUserInfoListener != null) {
							if (error != 0 && !ProtocolInfo.isErrorInProtocolInfo(error)) {
								// Uses MODIFY_USER_INFO_BASE_ERROR (80000), not the username base,
								// even though the endpoint and parser are the same.
								error += MODIFY_USER_INFO_BASE_ERROR;
							}
							mModifyUserInfoListener.onCompleted(error, UserProtocol.this);
						}
					}
				});
	}

	/**
	 * 修改用户头像: the picture at iconPath goes up Base64-encoded in the form field "data". A file
	 * that cannot be read is reported as ERROR_URLLOADER_PREPARE and nothing is sent.
	 */
	public void ModifyUserIcon(String iconName, String iconPath, ModifyUsernameListener listener) {
		mModifyUserIconListener = listener;
		String url = "http://profile.portal.example/ajax?c=user&a=avatar";
		String content;
		try {
			RandomAccessFile file = new RandomAccessFile(iconPath, "r");
			// The whole file is read into memory in one array sized from file.length().
			byte[] data = new byte[(int) file.length()];
			file.readFully(data);
			file.close();
			// Base64 output may contain '+', '/' and '=', which would be altered inside a form
			// body, so the encoded text is URL-encoded as well.
			content = "name=" + URLEncoder.encode(iconName) + "&data="
					+ URLEncoder.encode(Base64.encodeToString(data, Base64.NO_WRAP));
		} catch (IOException e) {
			// This failure is reported synchronously, before this method returns, unlike every
			// other result, which arrives through the loader callback.
			if (mModifyUserIconListener != null) {
				mModifyUserIconListener.onCompleted(ProtocolInfo.ERROR_URLLOADER_PREPARE, this);
			}
			return;
		}

		JSONLoader jsonLoader = new JSONLoader(new ModifyUsernameParser());
		jsonLoader.loadURLByPost(url, "sessionid=" + FeedBox.getUserInfo().mSessionID, content,
				new DataLoader.DataLoaderListener() {

					@Override
					public void loadCompleted(int error, Object result, DataLoader loader) {

						if (mModifyUserIconListener != null) {
							if (error != 0 && !ProtocolInfo.isErrorInProtocolInfo(error)) {
								error += MODIFY_USER_ICON_BASE_ERROR;
							}
							mModifyUserIconListener.onCompleted(error, UserProtocol.this);
						}
					}
				});
	}

	public void GetUserBasicInfo(String userId, GetUserBasicInfoListener listener) {
		mGetUserBasicInfoListener = listener;
		String url = "http://api.netdisk.example/aboutUser/getBasicInfo?userId=" + userId + "&onlyjson=1&type="
				+ "android" + "&protocol=";

		JSONLoader jsonLoader = new JSONLoader(new UserBasicInfo.UserBasicInfoParser());
		// No cookie is sent, so this lookup does not depend on a session.
		jsonLoader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int error, Object result, DataLoader loader) {

				if (mGetUserBasicInfoListener != null) {
					if (error != 0 && !ProtocolInfo.isErrorInProtocolInfo(error)) {
						error += GET_USER_BASIC_INFO_BASE_ERROR;
					}
					mGetUserBasicInfoListener.onCompleted(error, (UserBasicInfo) result, UserProtocol.this);
				}
			}
		});
	}

	public void GetSimilarUser(String userId, int strength, GetSimilarUserListener listener) {
		mGetSimilarUserListener = listener;

		// strength is written as a plain integer; the SIMILARITY_STRENGTH_* constants give its
		// meaning.
		String url = "http://api.netdisk.example/recmd/getSimilarityUser?userId=" + userId + "&strength=" + strength
				+ "&onlyjson=1&type=" + "android" + "&protocol=";

		JSONLoader jsonLoader = new JSONLoader(new SimilarUserListParser());
		jsonLoader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int error, Object result, DataLoader loader) {

				if (mGetSimilarUserListener != null) {
					if (error != 0 && !ProtocolInfo.isErrorInProtocolInfo(error)) {
						error += GET_SIMILAR_USER_BASE_ERROR;
					}
					mGetSimilarUserListener.onCompleted(error, (SimilarUserList) result, UserProtocol.this);
				}
			}
		});
	}

	public void checkUpgrade(CheckUpgradeListener listener) {
		mCheckUpgradeListener = listener;
		String url = "http://api.netdisk.example/userInfo/upgradeCheck?onlyjson=1&type=" + "android" + "&protocol=";

		JSONLoader jsonLoader = new JSONLoader(new Return.CheckUpgradeParser());
		jsonLoader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int error, Object result, DataLoader loader) {

				if (mCheckUpgradeListener != null) {
					// Unlike the other callbacks, zero is not excluded, so a raw 0 also gains
					// CHECK_UPGRADE_BASE_ERROR unless ProtocolInfo claims it.
					if (!ProtocolInfo.isErrorInProtocolInfo(error)) {
						error += CHECK_UPGRADE_BASE_ERROR;
					}
					mCheckUpgradeListener.onCompleted(error, (Return.ChechUpgradeReturn) result, UserProtocol.this);
				}
			}
		});
	}
}
