/*
 * Resolves user properties and user icons for callers, answering from a cache or a local file when
 * it can and otherwise asking FeedBox, whose replies come back as Handler messages. Each server
 * request is tagged with a string request id. That id keys the pending listener and, for
 * properties, the cache key, so the Handler can route the reply to the right callback and then
 * drop the entry. Fetched properties go into a static map shared by every instance. Static helpers
 * also keep the current user id and nickname in SharedPreferences, with an in-memory copy that is
 * read first.
 */
package com.cyvolio.walkbox.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.FileManager;
import com.cyvolio.walkbox.protocol.user.UserProp;

import java.util.HashMap;
import java.util.Map;

public class UserInfoManager {
    private final static String TAG = "UserInfoManager";
    public static final String USER_ICON_URL_FORMATER = "http://avatar.example/imgus/%s.gif";
    
    /**
     * 用户属性接口回调
     */
    public interface GetUserPropListener {
        public void onGetUserProp(int errno, UserProp userProp);
    }

    /**
     * 用户头像接口回调
     */
    public interface GetUserIconListener {
        public void onGetUserIcon(int errno, String iconFilePath);
    }

    /**
     * Replies from FeedBox arrive here. What 0 carries an icon result and what 2 a property
     * result; arg1 is the error code, obj the payload, and the request id sits under the
     * "userData" key of the bundle. Other codes are ignored.
     */
    private Handler mFeedboxCallback = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                onGetUserIcon(msg.arg1, (String) msg.obj, msg.getData().getString("userData"));
                break;
            case 2:
                onGetUserProp(msg.arg1, (UserProp) msg.obj, msg.getData().getString("userData"));
                break;
            default:
                break;
            }
        }
    };

    /**
     * Static, so a property fetched through one instance is served from cache to every other
     * instance; keys have the form "UserProp_" plus the user id.
     */
    private static Map<String, Object> mCache = new HashMap<String, Object>();
    /**
     * Counter for request ids, shared by property and icon requests: the first request gets "0",
     * the next "1", and so on, so ids never repeat within one instance.
     */
    private long mRequestId = 0;
    private Map<String, GetUserPropListener> mPropMap = new HashMap<String, GetUserPropListener>();
    private Map<String, GetUserIconListener> mIcomMap = new HashMap<String, GetUserIconListener>();
    private FileManager mFileManager = new FileManager();
    /**
     * Maps a pending property request id to the cache key its result should be stored under.
     */
    private Map<String, String> mCacheKey = new HashMap<String, String>();
    private FeedBox mFeedBox = FeedBox.getInstance();

    @Override
    protected void finalize() throws Throwable {
        Util.log(TAG, "finalize,clear cache");
        mPropMap.clear();
        mIcomMap.clear();
        mCache.clear();
        mCacheKey.clear();
        super.finalize();
    }

    /**
     * 获取用户属性，优先从缓存获取，如果不存在再向服务器请求
     * 
     * @param userId
     *            用户id
     * @param listener
     *            数据回调
     */
    public void getUserProp(String userId, GetUserPropListener listener) {
        Object obj = mCache.get("UserProp_" + userId);
        if (obj != null) {
            // A cache hit calls the listener synchronously, before this method returns, with error
            // 0.
            listener.onGetUserProp(0, (UserProp) obj);
        } else {
            mPropMap.put("" + mRequestId, listener);
            mCacheKey.put("" + mRequestId, "UserProp_" + userId);
            // The listener and cache key are stored under the current id before the request is
            // sent. The post-increment makes the id passed here match those entries, and the next
            // call uses the next number.
            mFeedBox.getUserProp(userId, mFeedboxCallback, "" + mRequestId++);
        }

    }

    /**
     * 获取用户头像，优先从本地文件获取，如果不存在再向服务器请求
     * 
     * @param userId
     *            用户id
     * @param userName
     *            用户名，用于拼接头像url
     * @param listener
     *            数据回调
     */
    public void getUserIcon(String userId, String userName, GetUserIconListener listener) {
        String fn = mFileManager.getUserIconPath(userId);
        // An icon already on disk is reported at once; otherwise FeedBox downloads it from a URL
        // built from the user name and keyed to the user id.
        if (Util.isFileExist(fn)) {
            listener.onGetUserIcon(0, fn);
        } else {
            mIcomMap.put("" + mRequestId, listener);
            String userIconUrl = getUserIconUrl(userName);
            mFeedBox.getUserIcon(userIconUrl, userId, mFeedboxCallback, "" + mRequestId++);
        }
    }

    public static String getUserIconUrl(String userName) {
        return String.format(USER_ICON_URL_FORMATER, userName);
    }

    private void onGetUserProp(int errno, UserProp userProp, String userData) {
        // Only successful replies are cached, and the pending cache-key entry is removed only in
        // that case.
        if (errno == 0) {
            String cacheKey = mCacheKey.get(userData);
            if (cacheKey != null) {
                mCache.put(cacheKey, userProp);
                mCacheKey.remove(userData);
            }
        }
        GetUserPropListener listener = mPropMap.get(userData);
        Util.log(TAG, "onGetUserProp " + errno + " " + userProp);
        // The listener is removed after it runs, so a second reply with the same id finds nothing
        // and is ignored.
        if (listener != null) {
            Util.log(TAG, "onGetUserProp ok");
            listener.onGetUserProp(errno, userProp);
            mPropMap.remove(userData);
        }
    }

    private void onGetUserIcon(int errno, String iconFilePath, String userData) {
        GetUserIconListener listener = mIcomMap.get(userData);
        Util.log(TAG, "onGetUserIcon " + iconFilePath);
        if (listener != null) {
            Util.log(TAG, "onGetUserIcon ok");
            listener.onGetUserIcon(errno, iconFilePath);
            mIcomMap.remove(userData);
        }
    }

    private static final String USERINFOFILE = "USERINFOFILE";
    private static final String USERINFO_ID = "UserID";
    private static String mUserId = null;

    /**
     * Updates the in-memory copy first, then writes the id to the private preferences file with a
     * synchronous commit.
     */
    public static void saveUserID(Activity act, String userid) {
        mUserId = userid;
        SharedPreferences.Editor editor = null;
        SharedPreferences preferences = null;
        preferences = act.getSharedPreferences(USERINFOFILE, Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putString(USERINFO_ID, userid);
        editor.commit();
    }

    public static String getUserID(Activity act) {
        SharedPreferences preferences = act.getSharedPreferences(USERINFOFILE,
                Context.MODE_PRIVATE);
        // Preferences are read only while no id is held in memory; once one is set, by saving or
        // by an earlier read, the static copy wins.
        if (mUserId == null) {
            mUserId = preferences.getString(USERINFO_ID, null);
        }
        Util.log(TAG, "getUserID " + mUserId);
        return mUserId;
    }

    private static final String USERINFO_NICKNAME = "UserNickName";
    private static String mUserNick = null;

    public static void saveUserNick(Activity act, String userNick) {
        mUserNick = userNick;
        SharedPreferences.Editor editor = null;
        SharedPreferences preferences = null;
        // The nickname constant serves as both the preferences file name and the key inside it, so
        // the nickname is stored apart from the user id file.
        preferences = act.getSharedPreferences(USERINFO_NICKNAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putString(USERINFO_NICKNAME, userNick);
        editor.commit();
    }

    public static String getUserNick(Activity act) {
        SharedPreferences preferences = act.getSharedPreferences(USERINFO_NICKNAME,
                Context.MODE_PRIVATE);
        if (mUserNick == null) {
            mUserNick = preferences.getString(USERINFO_NICKNAME, null);
        }
        Util.log(TAG, "getUserNick " + mUserNick);
        return mUserNick;
    }
}
