/*
 * Fetches thumbnails and user icons for the rows currently visible in an AbsListView. The scroll
 * listener records the first visible index and the visible count on every scroll. When scrolling
 * goes idle, or when loadVisibleItemThumb is called, the helper asks the ListThumbSource for each
 * visible position's ThumbParams. It maps each one to a URL and starts an ImageLoader download for
 * any that is neither cached nor already requested. Requests are tracked in mRequestedThumb, keyed
 * by the param's toString(), and results come back as Handler messages. A success is reported to
 * the OnGetThumbListener with the row position; a failure drops the key, so the next idle pass
 * tries that thumbnail again.
 */
package com.cyvolio.walkbox.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.AbsListView;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.FileManager;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * listview的图片下载助手
 */
public class ListThumbHelper {
    private static final String TAG = "ListThumbHelper";
    /**
     * Keyed by ThumbParam.toString(), so params with the same user id, URL and type share one
     * request. Entries stay after a successful load and leave only on failure or cancel(), which
     * is what stops duplicate downloads.
     */
    private Map<String, ThumbTask> mRequestedThumb = new Hashtable<String, ThumbTask>();
    protected FileManager mFileManager = new FileManager();
    private OnGetThumbListener mOnGetThumbListener;
    private ListThumbSource mListThumbSource;
    private FeedBox mFeedBox;
    private ImageLoader mImageLoader;
    private int mFirstVisibleItem;
    private int mVisibleItemCount;

    public static final int LISTHELPER_TYPE_BASE = 0;
    /**
     * Types at or above this base are FileManager thumbnail types offset by 10000; lower values
     * are this helper's own kinds. For example, THUMB_TYPE_240_W is 10004 and reaches FileManager
     * as 4.
     */
    public static final int FILEMANAGER_TYPE_BASE = 10000;
    public static final int THUMB_TYPE_72_WH = FILEMANAGER_TYPE_BASE + 0;
    public static final int THUMB_TYPE_USER_ICON = LISTHELPER_TYPE_BASE + 1;
    public static final int THUMB_TYPE_FOLDER_COVER = LISTHELPER_TYPE_BASE + 2;
    public static final int THUMB_TYPE_96_W = FILEMANAGER_TYPE_BASE + 2;
    public static final int THUMB_TYPE_240_W = FILEMANAGER_TYPE_BASE + 4;
    public static final int THUMB_TYPE_500_W = FILEMANAGER_TYPE_BASE + 5;
    public static final int THUMB_TYPE_640_W = FILEMANAGER_TYPE_BASE + 6;

    /**
     * The FileManager type behind a type of this list: 10003 gives 3. List types are returned
     * unchanged.
     */
    public static int getOriginalType(int type) {
        return type >= FILEMANAGER_TYPE_BASE ? type - FILEMANAGER_TYPE_BASE : type;
    }

    /**
     * 默认加载图标的数量
     */
    public static final int DEFAULT_FIRST_LOAD_ICON_COUNT = 7;
    
    public interface ListThumbSource {
        ThumbParam[] getThumbs(int position);
    }

    /**
     * Built through createThumbParam or createUserIconParam. Its toString() doubles as the request
     * key and as the loader's user data, so mUserId, mUrl and mType together identify a request.
     */
    public class ThumbParam {
        public String mUserId;
        public String mUrl;
        public int mType;

        @Override
        public String toString() {
            // String.valueOf turns a null mUserId into "null", so a plain thumbnail of type 10004
            // gets the key "null <url> 10004".
            return new StringBuilder(String.valueOf(mUserId)).append(" ").append(mUrl).append(" ").append(mType).toString();
        }

    }

    /**
     * Bookkeeping for one started download: the loader token that cancel() uses and the list
     * position that is reported back to the listener.
     */
    protected class ThumbTask {
        public ImageLoader.IconToken mToken;
        public int mPosInList;
        public int mTaskid;
        public int mRetrytimes;
        public ThumbParam mThumbParam;

        public ThumbTask(ImageLoader.IconToken token, int retry, int pos, ThumbParam thumbParam) {
            mToken = token;
            mRetrytimes = retry;
            mPosInList = pos;
            mThumbParam = thumbParam;
        }
    }

    public interface OnGetThumbListener {
        void onGetThumb(int pos, String path);
    }

    public ListThumbHelper(ListThumbSource src, int cacheSize) {
        mListThumbSource = src;
        mFeedBox = FeedBox.getInstance();
        mImageLoader = new ImageLoader(cacheSize);
    }

    public AbsListView.OnScrollListener getOnScrollListener() {
        return mOnScrollListener;
    }

    public void setOnGetThumbListener(OnGetThumbListener onGetThumbListener) {
        mOnGetThumbListener = onGetThumbListener;
    }

    /**
     * Stops every outstanding load that has a token, then empties the cache and the request map.
     * After this, late results find no entry and are ignored by onGetThumb.
     */
    public void cancel() {
        Iterator<String> iterator = mRequestedThumb.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            ThumbTask t = mRequestedThumb.get(key);
            if (t.mToken != null) {
                mImageLoader.cancelLoadIcon(t.mToken);
            } else {
                Util.log(TAG, "cancel t.mToken == null");
            }
        }

        mImageLoader.clearCache();
        mRequestedThumb.clear();
    }

    private void onScrollStop() {
        if (mListThumbSource != null) {
            Util.log(TAG, "onScrollStop " + mFirstVisibleItem + " " + mVisibleItemCount);
            // The visible range is half-open: with first = 3 and count = 5, positions 3 through 7
            // are checked.
            for (int i = mFirstVisibleItem; i < mFirstVisibleItem + mVisibleItemCount; i++) {
                ThumbParam[] thumbParams = mListThumbSource.getThumbs(i);
                if (thumbParams != null) {
                    for (int j = 0; j < thumbParams.length; j++) {
                        String url = getThumbUrl(thumbParams[j]);
                        // A param is skipped when its URL already hits the cache or when its key
                        // is already in the request map, so repeated idle passes do not restart
                        // downloads.
                        if (mImageLoader.getIconFromCache(url) == null && !mRequestedThumb.containsKey(thumbParams[j].toString())) {
                            ImageLoader.IconToken token = downloadThumb(thumbParams[j], thumbParams[j].toString());
                            // downloadThumb returns null for list types it does not handle.
                            // Nothing is recorded in that case, so the param is attempted again on
                            // every stop.
                            if (token != null) {
                                mRequestedThumb.put(thumbParams[j].toString(), new ThumbTask(token, 10, i, thumbParams[j]));
                            }
                        }
                    }
                }
            }
        }
    }

	/**
	 * Runs the same pass as a scroll stop, but over a range the caller supplies, so loading does
	 * not depend on a scroll event having happened.
	 */
	public void loadVisibleItemThumb(int firstVisibleItem, int visibleItemCount) {
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;

		onScrollStop();
	}

    /**
     * userData is the request key carried through the loader. Results whose key is no longer in
     * the map, for example after cancel(), are dropped.
     */
    private void onGetThumb(ImageLoader.IconFlinger ico, String userData) {
        ThumbTask t = mRequestedThumb.get(userData);
        if (t != null) {
            if (ico != null && ico.mIcon != null) {
                Util.log(TAG, "onGetThumb " + ico.mToken.mUrl);

                if (mOnGetThumbListener != null) {
                    mOnGetThumbListener.onGetThumb(t.mPosInList, ico.mToken.mUrl);
                }
            } else {
                Util.log(TAG, "onGetThumb fail " + userData);
                mRequestedThumb.remove(userData);
            }
        }
    }

    public ThumbParam createThumbParam(int type, String url) {
        ThumbParam p = new ThumbParam();
        p.mUrl = url;
        p.mType = type;
        return p;
    }

    public ThumbParam createUserIconParam(String userid, String userName) {
        ThumbParam p = new ThumbParam();
        p.mUrl = UserInfoManager.getUserIconUrl(userName);
        p.mType = THUMB_TYPE_USER_ICON;
        p.mUserId = userid;
        return p;
    }

    /**
     * FileManager types lose their 10000 offset (10004 becomes 4); list types pass unchanged,
     * since LISTHELPER_TYPE_BASE is 0. The cache is then looked up by the URL FileManager returns
     * for that type.
     */
    public Bitmap getThumbBmp(String url, int type) {
        // 需要转换一下type了
        switch (getTypeBase(type)) {
        case FILEMANAGER_TYPE_BASE:
            type -= FILEMANAGER_TYPE_BASE;
            break;
        case LISTHELPER_TYPE_BASE:
            type += LISTHELPER_TYPE_BASE;
            break;
        }
        String thumbUrl = mFileManager.getUserThumbUrl(url, type);
        if (thumbUrl == null) {
            Util.log(TAG, "getThumbBmp " + thumbUrl + " type=" + type);
        }
        return mImageLoader.getIconFromCache(thumbUrl);
    }

    /**
     * Uses the same URL as createUserIconParam, so it finds icons downloaded for
     * THUMB_TYPE_USER_ICON params.
     */
    public Bitmap getUserIconBmp(String username) {
        String iconUrl = UserInfoManager.getUserIconUrl(username);
        return mImageLoader.getIconFromCache(iconUrl);
    }

    /**
     * 区分列表自身的类型与FileManager的缩略图类型
     */
    private int getTypeBase(int type) {
        if (type < FILEMANAGER_TYPE_BASE) {
            return LISTHELPER_TYPE_BASE;
        } else {
            return FILEMANAGER_TYPE_BASE;
        }
    }

    /**
     * 下载规定尺寸的封面、头像
     */
    private ImageLoader.IconToken downloadThumb(ThumbParam param, String userData) {
        // Folder covers ask FileManager for type 0, user icons load mUrl as given, and FileManager
        // types drop their offset first. Every load reports to mFeedBoxCallBack, tagged with
        // userData.
        ImageLoader.IconToken token = null;

        int type = param.mType;
        switch (getTypeBase(param.mType)) {
        case LISTHELPER_TYPE_BASE:
            switch (type) {
            case THUMB_TYPE_FOLDER_COVER:
                String folderthumbUrl = mFileManager.getUserThumbUrl(param.mUrl, 0);
                token = mImageLoader.loadIcon(folderthumbUrl, mFeedBoxCallBack, userData);
                break;
            case THUMB_TYPE_USER_ICON:
            	token = mImageLoader.loadIcon(param.mUrl, mFeedBoxCallBack, userData);
                break;
            default:
                Util.log(TAG, "downloadThumb type e 2");
                break;
            }
            break;
        case FILEMANAGER_TYPE_BASE:
            type -= FILEMANAGER_TYPE_BASE;
            String thumbUrl = mFileManager.getUserThumbUrl(param.mUrl, type);
            token = mImageLoader.loadIcon(thumbUrl, mFeedBoxCallBack, userData);
            break;
        default:
            Util.log(TAG, "downloadThumb type e 1");
            break;
        }
        Util.log(TAG, "downloadThumb " + token + " " + param.mUrl);
        return token;
    }

    /**
     * 获取规定尺寸的封面地址
     * 
     * @return null：类型未知
     */
    private String getThumbUrl(ThumbParam param) {
        // Has to yield the same URL downloadThumb loads for each type, because onScrollStop checks
        // the cache with it before deciding to download.
        String path = null;
        int type = param.mType;
        switch (getTypeBase(param.mType)) {
        case LISTHELPER_TYPE_BASE:
            switch (type) {
            case THUMB_TYPE_FOLDER_COVER:
                path = mFileManager.getUserThumbUrl(param.mUrl, 0);
                break;
            case THUMB_TYPE_USER_ICON:
                path = param.mUrl;
                break;
            }
            break;
        case FILEMANAGER_TYPE_BASE:
            type -= FILEMANAGER_TYPE_BASE;
            path = mFileManager.getUserThumbUrl(param.mUrl, type);
            break;
        }
        return path;
    }

    /**
     * onScroll only records the range; downloads wait for SCROLL_STATE_IDLE, so rows that fling
     * past start no loads.
     */
    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            Util.log(TAG, "onScrollStateChanged " + scrollState);
            switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                onScrollStop();
                break;
            default:
                break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            mFirstVisibleItem = firstVisibleItem;
            mVisibleItemCount = visibleItemCount;
        }
    };

    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that constructs this helper. onGetThumb and the listener run on that thread.
     */
    private Handler mFeedBoxCallBack = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 10086:
                String userData = (String) ((ImageLoader.IconFlinger) msg.obj).mToken.mUserData;
                // arg1 of 0 passes the loaded icon on; any other value is forwarded as a null
                // result, which makes onGetThumb drop the request.
                if (msg.arg1 == 0) {
                    onGetThumb((ImageLoader.IconFlinger) msg.obj, userData);
                } else {
                    onGetThumb(null, userData);
                }
                break;
            }
        }

    };
}
