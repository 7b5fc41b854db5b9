/*
 * Shows a pull-to-refresh list of WaterfallFile entries as MyFollowNewsItemView rows and loads
 * their avatars and thumbnails lazily. init builds the list, its HeadFootAdapter subclass and a
 * ListThumbHelper that follows scrolling. This class feeds the helper through getThumbs, and each
 * finished load redraws the list so the rows pick up the cached bitmaps. update replaces or
 * appends data and starts loads for the visible rows. An EmptyView kept as the last footer shows
 * loading, empty or failure states while the data list is empty.
 */
package com.cyvolio.walkbox.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cyvolio.walkbox.protocol.waterfall.WaterfallFile;
import com.cyvolio.walkbox.utils.ListThumbHelper;
import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class MyFollowNewsList extends RelativeLayout implements ListThumbHelper.ListThumbSource{
	private static final int THUMB_CACHE_SIZE = 3;
    /**
     * The same key must go to createThumbParam and getThumbBmp, or loaded thumbnails are never
     * found.
     */
    public static final int THUMB_TYPE = 10004;
    
    private static final String TAG = "NewsFeedList";
    private Context mContext;
    public PulldownListView mListView;
    List<WaterfallFile> mList = new ArrayList<WaterfallFile>();
    
	private MyAdapter mAdapter;
	private ListThumbHelper mListThumbHelper;
	private EmptyView mEmptyView;		//加载为空的View
    /**
     * Guards against adding the empty view twice or removing it when it is absent.
     */
    private boolean mIsEmptyViewAdd = false;
    private static final int DOUBLECLICK_TIME = 300; 
	/**
	 * Time of the previous doubleclickToGoTop call in milliseconds; it starts at 0, so the first
	 * call never jumps.
	 */
	private long mlastClicked;
	
	public MyFollowNewsList(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	public MyFollowNewsList(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
	
	private void init() {
		mListView = new PulldownListView(mContext);
	    mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    addView(mListView);
	    
	    mListView.setScrollingCacheEnabled(false);		//关闭滚动缓存
	    mListView.setDivider(null);						//数据之间的分隔线
	    mListView.setFadingEdgeLength(0);
	    
	    mAdapter = new MyAdapter();
	    mListView.setAdapter(mAdapter);
	    
	    mListView.setSelector(android.R.color.transparent);
	    
	    //缩略图加载
	    mListThumbHelper = new ListThumbHelper(this, THUMB_CACHE_SIZE);
	    // Scroll events go to the helper, which works out which rows to load thumbnails for.
	    mListView.setOnScrollListener(mListThumbHelper.getOnScrollListener());
	    mListThumbHelper.setOnGetThumbListener(new ListThumbHelper.OnGetThumbListener() {
	        @Override
	        public void onGetThumb(int datapos, String username) {
	            // Any finished avatar or thumbnail redraws all rows; getMyView then reads the
	            // bitmaps from the helper again.
	            mAdapter.notifyDataSetChanged();
	        }
	    });
	    
	    mEmptyView = new EmptyView(mContext);
	    addEmptyView();
	    // The list stays in the loading state until the first update.
	    setEmptyView(EmptyView.STATUS_LOADING, null);
	}
	
	public void update(List<WaterfallFile> list, boolean isAppend) {
		// A full replace also calls cancel() before the new data is added.
		if (!isAppend) {
			mList.clear();
			cancel();
		}
		mList.addAll(list);

		if (mList.size() == 0) {
			// An empty result turns the loading state into the default empty state; any other
			// status set by the caller is kept.
			if (mEmptyView.getStatus() == EmptyView.STATUS_LOADING) {
				setEmptyView(EmptyView.STATUS_DEFAULT, null);
			}
			addEmptyView();
			mAdapter.notifyDataSetChanged();
		} else {
			removeEmptyView();
			mAdapter.notifyDataSetChanged();
			int first = mListView.getFirstVisiblePosition();
			int count = mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition() + 1;
			// At least 7 rows from the first visible one are loaded, but never past the list end.
			// For example, first 0 with 3 visible rows and 5 items gives count 5; first 0 with 10
			// visible rows keeps 10.
			if (count < 7) {
				count = 7;
				if (first + count > mList.size()) {
					count = mList.size() - first;
				}
			}
			mListThumbHelper.loadVisibleItemThumb(first, count);
		}
	}
	
	public void addHeadItem(View v) {
		mAdapter.addHead(v);
    }

	/**
	 * 往底部添加视图
	 * @param v
	 */
    public void addFootItem(View v) {
    	mAdapter.addFoot(v);
    }
    
    public void removeHeadItem(View v) {
    	mAdapter.removeHead(v);
    }
    
    public void removeFootItem(View v) {
    	mAdapter.removeFoot(v);
    }
    
    /**
     * 继承自：ListThumbHelper.ListThumbSource(缩略图的接口)
     * 获取缩略图参数：用户头像、缩略图
     */
    @Override
    public ListThumbHelper.ThumbParam[] getThumbs(int datapos) {
		WaterfallFile file = mAdapter.getMyItem(datapos);
		// Out-of-range positions yield null from getMyItem, and null is returned instead of
		// parameters.
		if (file == null)
			return null;
    	// Avatar first, then thumbnail, keyed by the operator username and the thumb URL that
    	// getMyView uses to read them back.
    	return new ListThumbHelper.ThumbParam[]{
                mListThumbHelper.createUserIconParam(file.mOperator, file.mOperatorUsername),
                mListThumbHelper.createThumbParam(THUMB_TYPE, file.mThumbURL),
        };
    }
    
    public void cancel() {
    	mListThumbHelper.cancel();
    }
    
    public void onRefreshComplete() {
    	mListView.onRefreshComplete();
    }
    public void setOnPullToRefreshListener(PulldownListView.OnRefreshListener l) {
    	mListView.setonRefreshListener(l);
    }
    public void addEmptyView() {
        if (!mIsEmptyViewAdd) {
            mIsEmptyViewAdd = true;
            // Added with addFootAtLast so it stays below any other footers.
            mAdapter.addFootAtLast(mEmptyView);
        }
    }
    public void removeEmptyView() {
        if (mIsEmptyViewAdd) {
            mIsEmptyViewAdd = false;
            mAdapter.removeFoot(mEmptyView);
        }
    }
	private void setEmptyViewPadding() {
		// Needs an Activity context. The top padding centres the empty view: take 60 dp for the
		// title bar and 310 dp, or 150 dp for the failed and loading states, from the screen
		// height, then halve. At 3 px per dp on a 1920 px screen, 1920-180-930=810, which gives
		// 405 px; negative results clamp to 0.
		DisplayMetrics dm = Util.getScreenDim((Activity)mContext);
		int sh = dm.heightPixels;
		sh -= Util.dip2px(mContext, 60); // 减去标题栏高度
		if (mEmptyView.getStatus() != EmptyView.STATUS_FAILD
				&& mEmptyView.getStatus() != EmptyView.STATUS_LOADING) {
			sh -= Util.dip2px(mContext, 310);
		} else {
			Util.measureView(mEmptyView);
			sh -= Util.dip2px(mContext, 150);
		}
		sh /= 2;
		if (sh < 0)
			sh = 0;
		mEmptyView.setPadding(0, sh, 0, 0);
	}
	public void setEmptyView(int status, OnClickListener onClickListener) {
		// The padding depends on the status, so it is recomputed on every status change.
		mEmptyView.setStatus(status, onClickListener);
		setEmptyViewPadding();
	}
	
	/**
	 * 双击回到顶部
	 */
	public void doubleclickToGoTop(){
		long click = System.currentTimeMillis();
		// Two calls within 300 ms scroll to the first position; each call resets the reference
		// time, so a third quick call jumps again.
		if(DOUBLECLICK_TIME > click - mlastClicked){
			mListView.setSelection(0);
		}
		mlastClicked = click;
	}
	
	private class MyAdapter extends HeadFootAdapter {

		@Override
		public int getMyCount() {
			return mList.size();
		}

		@Override
		public WaterfallFile getMyItem(int datapos) {
			WaterfallFile f;
			if (datapos >= 0 && datapos < mList.size()) {
				f = mList.get(datapos);
			} else {
				Util.log(TAG, "getMyItem strange=" + datapos);
				f = null;
			}
			return f;
		}

		@Override
		public long getMyItemId(int datapos) {
			// Ids are positions, so an item's id changes when items are inserted before it.
			return datapos;
		}

		/**
		 * @param convertView : 可复用的视图,带"content"标签时直接复用
		 */
		@Override
		public View getMyView(int datapos, View convertView, ViewGroup parent) {
			// Only views tagged "content" were created here; any untagged convertView is replaced
			// by a new row.
			if (convertView == null) {
	            convertView = new MyFollowNewsItemView(mContext);
	        } else if (convertView.getTag() == null) { 
	            convertView = new MyFollowNewsItemView(mContext);
	        } else {
	            Util.log(TAG, "getView reuse");
	        }
	        convertView.setTag("content");
	        
			// datapos must be in range, because a null file would fail on the bitmap lookups.
			WaterfallFile file = getMyItem(datapos);
			// The bitmaps may be null while loading; updata then shows defaults, and the next
			// onGetThumb redraw fills them in.
			Bitmap userico = mListThumbHelper.getUserIconBmp(file.mOperatorUsername);		//用户头像
			Bitmap thumb = mListThumbHelper.getThumbBmp(file.mThumbURL, THUMB_TYPE);		//缩略图
			
			((MyFollowNewsItemView)convertView).updata(file, userico, thumb);
			return convertView;
		}
	}
}
