/*
 * Shows a pull-to-refresh list of feed items, with a loading or empty placeholder and lazily
 * downloaded images. update() fills mList, puts the placeholder in or takes it out as the last
 * footer, refreshes the adapter, then asks ListThumbHelper to load images for the rows on screen.
 * The helper calls getThumbs for each position to learn what to fetch. When a download finishes,
 * its listener refreshes the adapter, so getMyView asks the helper again for that row's bitmap.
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

import com.cyvolio.walkbox.protocol.feed.FeedEx;
import com.cyvolio.walkbox.protocol.feed.FeedEx.NewFileFeed;
import com.cyvolio.walkbox.protocol.feed.FeedEx.NewLikeFeed;
import com.cyvolio.walkbox.protocol.feed.FeedEx.NewUserFollowerFeed;
import com.cyvolio.walkbox.utils.ListThumbHelper;
import com.cyvolio.walkbox.utils.ListThumbHelper.ListThumbSource;
import com.cyvolio.walkbox.utils.ListThumbHelper.OnGetThumbListener;
import com.cyvolio.walkbox.utils.ListThumbHelper.ThumbParam;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.view.PulldownListView.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class NewsFeedList extends RelativeLayout implements ListThumbSource{
	public static final int THUMB_TYPE=10004;
	private static final String TAG = "NewsFeedList";
	private static final int THUMB_CACHE_SIZE=3;
	private static final int DOUBLECLICK_TIME=300;//(ms)头条双击时间间隔

	private PulldownListView mListView;
	private Context mContext;
	private ListThumbHelper mListThumbHelper;
	
	List<FeedEx> mList=new ArrayList<FeedEx>();
	private MyAdapter mAdapter;
	private EmptyView mEmptyView;
	private boolean mIsEmptyViewAdd=false;
	/**
	 * Starts at 0, so the first call to doubleclickToGoTop can never fall inside the double-click
	 * window.
	 */
	private long mlastClicked;
	
	public NewsFeedList(Context context) {
		super(context);
		mContext=context;
		init();
	}
	
	public NewsFeedList(Context context, AttributeSet attrs) {
		super(context,attrs);
		mContext=context;
		init();
	}
	
	private void init() {
		mListView=new PulldownListView(mContext);
		mListView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		addView(mListView);
		mListView.setScrollingCacheEnabled(false);
		mListView.setDivider(null);
		mListView.setFadingEdgeLength(0);
		mAdapter=new MyAdapter();
		
		mListView.setAdapter(mAdapter);
		
		// The helper is handed this list as its ListThumbSource, so it calls back into getThumbs
		// for each position it decides to load.
		mListThumbHelper=new ListThumbHelper(this,THUMB_CACHE_SIZE);
		//滑动listview时,自动触发缩略图下载
		mListView.setOnScrollListener(mListThumbHelper.getOnScrollListener());
		mListView.setSelector(android.R.color.transparent);
		
		//下载好需要通知刷新
		mListThumbHelper.setOnGetThumbListener(new OnGetThumbListener() {
			@Override
			public void onGetThumb(int pos, String url) {
				mAdapter.notifyDataSetChanged();
			}
		});
		
		mEmptyView=new EmptyView(mContext);
		addEmptyView();
		
		// The placeholder starts in loading state, so the list shows it until the first update()
		// arrives.
		setEmptyView(EmptyView.STATUS_LOADING);
	}

	/**
	 * With isAppend false, old items are dropped and pending image downloads are cancelled before
	 * the new list is added. With true, items are added to the end and downloads keep running.
	 */
	public void update(List<FeedEx> list, boolean isAppend) {
		if (isAppend==false) {
			mList.clear();
			cancel();
		}

		mList.addAll(list);
		
		if (mList.size() == 0) {
			//为空
			if (mEmptyView.getStatus() == EmptyView.STATUS_LOADING) {
				setEmptyView(EmptyView.STATUS_DEFAULT);
			}

			addEmptyView();
			mAdapter.notifyDataSetChanged();
		} else {
			//不为空
			removeEmptyView();
			mAdapter.notifyDataSetChanged();
			
			//明确更新一下多线程触发缩略图下载
			int first = mListView.getFirstVisiblePosition();
			int count = mListView.getLastVisiblePosition()
					- mListView.getFirstVisiblePosition() + 1;
			// At least 7 rows are loaded, capped at the items left after first. For example,
			// before layout first may be 0 and count 0: count becomes 7, then 4 if only 4 items
			// exist.
			if (count<7) {
				count=7;
				if(first+count>mList.size()) {
					count=mList.size()-first;
				}
			}
			mListThumbHelper.loadVisibleItemThumb(first, count);
		}
	}
	
	@Override
	public ThumbParam[] getThumbs(int posInList) {
		ThumbParam[] th=null;
		
		// A null item, or any feed type other than 201, 601 or 501, returns null.
		FeedEx data = (FeedEx)mAdapter.getItem(posInList);
		if(data!=null) {
			//代表要下载的缩略图列表
			th=null;
			// These cases must match the switch in getMyView, so each row reads the same kind of
			// image it asked to download.
			switch(data.mFeedType) {
				case 201:
				{
					NewFileFeed feednf=(NewFileFeed)data;
					th=new ThumbParam[1];
					th[0]=mListThumbHelper.createThumbParam(THUMB_TYPE, feednf.mThumbURL);
					break;
				}
				case 601:
				{
					NewLikeFeed feedl=(NewLikeFeed)data;
					th=new ThumbParam[1];
					th[0]=mListThumbHelper.createThumbParam(THUMB_TYPE, feedl.mThumbURL);
					break;
				}
				case 501:
				{
					NewUserFollowerFeed feeduf=(NewUserFollowerFeed)data;
					th=new ThumbParam[1];
					th[0]=mListThumbHelper.createUserIconParam(feeduf.mOwnerUserId, feeduf.mOwnerUsername);
					break;
				}
			}
		}
		
		return th;
	}
	
	public void clear() {
		mList.clear();
		mAdapter.notifyDataSetChanged();
	}
	
	public void cancel() {
		mListThumbHelper.cancel();
	}
	
	public void addHeadItem(View head) {
		mAdapter.addHead(head);
	}
	
	public void addFootItem(View foot) {
		mAdapter.addFoot(foot);
	}
	
	public void removeHeadItem(View head) {
		mAdapter.removeHead(head);
	}
	
	public void removeFootItem(View foot) {
		mAdapter.removeFoot(foot);
	}
	
	public void onRefreshComplete() {
		mListView.onRefreshComplete();
	}
	
	public void setOnPullToRefreshListener(OnRefreshListener l) {
		mListView.setonRefreshListener(l);
	}
	
	/**
	 * The flag keeps the placeholder from being added as a footer twice and makes removal a no-op
	 * when it is absent.
	 */
	public void addEmptyView() {
		if (!mIsEmptyViewAdd) {
			mIsEmptyViewAdd = true;
			mAdapter.addFootAtLast(mEmptyView);
		}
	}

	public void removeEmptyView() {
		if (mIsEmptyViewAdd) {
			mIsEmptyViewAdd = false;
			mAdapter.removeFoot(mEmptyView);
		}
	}
	
	/**
	 * Pushes the placeholder down by half the leftover height, never below 0. For example, with a
	 * 1920px screen, 600px for 200dp and 450px for 150dp, a loading placeholder gets
	 * (1920-600-450)/2 = 435px. The cast means mContext must be an Activity here.
	 */
	private void setEmptyViewPadding() {
		DisplayMetrics dm=Util.getScreenDim((Activity)mContext);
		int sh=dm.heightPixels;//px
		sh-=Util.dip2px(mContext,200);
		if (mEmptyView.getStatus() == EmptyView.STATUS_FAILD
				|| mEmptyView.getStatus() == EmptyView.STATUS_LOADING){
			Util.measureView(mEmptyView);
			sh-=Util.dip2px(mContext,150);
		}else {
			sh-=Util.dip2px(mContext,310);
		}
		sh/=2;
		if (sh<0) {
			sh=0;
		}
		
		mEmptyView.setPadding(0, sh, 0, 0);
	}
	
	public void setEmptyView(int status) {
		mEmptyView.setStatus(status,null);
		setEmptyViewPadding();
	}
	
	public void doubleclickToGoTop() {
		long cur=System.currentTimeMillis();
		// Two calls less than 300ms apart jump to the top. The time is stored either way, so the
		// next call is compared with this one.
		if(DOUBLECLICK_TIME>cur-mlastClicked) {
			mListView.setSelection(0);
		}
		mlastClicked=cur;
	}
	
	//MyAdapter
	private class MyAdapter extends HeadFootAdapter{
		@Override
		public int getMyCount() {
			return mList.size();
		}

		@Override
		public FeedEx getMyItem(int datapos) {
			//datapos为等于headernum的时候就是真正的0
			FeedEx ct = null;
			// Out-of-range positions are logged and give null instead of throwing.
			if (datapos>=0&&datapos<mList.size()) {
				ct = mList.get(datapos);
			}else{
				Util.log(TAG, "getMyItem strange="+datapos);
			}
			return ct;
		}

		@Override
		public long getMyItemId(int datapos) {
			return datapos;
		}

		@Override
		public View getMyView(int datapos, View convertView, ViewGroup parent) {
			FeedEx data = getMyItem(datapos);

			if (convertView == null) {
				convertView = new NewsFeedItemView(mContext);
			} else {
				// A recycled view without the "content" tag is not a feed row, so a new
				// NewsFeedItemView is built instead of casting it.
				if (convertView.getTag() == null) {
					convertView = new NewsFeedItemView(mContext);
				}else {
					Util.log(TAG, "getView reuse");
				}
				
			}

			//Tag用来标识是否是无用的item
			convertView.setTag("content");
			
			//根据详细参数类型来获取对应的缩略图,这样就不会出现获取错误了,采用了getThumbs参数对应的类型
			Bitmap thumbbmp = null;
			Bitmap portrait=null;
			//这里的switch包括了对应的要下载的图片
			switch(data.mFeedType) {
			case 201:
			{
				NewFileFeed feednf=(NewFileFeed)data;
				thumbbmp = mListThumbHelper.getThumbBmp(feednf.mThumbURL,THUMB_TYPE);
                break;
            }
			case 601:
			{
				NewLikeFeed feedl=(NewLikeFeed)data;
				thumbbmp = mListThumbHelper.getThumbBmp(feedl.mThumbURL,THUMB_TYPE);
				break;
			}
            case 501:
			{
				NewUserFollowerFeed feeduf=(NewUserFollowerFeed)data;
				portrait = mListThumbHelper.getUserIconBmp(feeduf.mOwnerUsername);
				break;
			}
            default:
				break;
            }
			
			((NewsFeedItemView)convertView).update(data,thumbbmp,portrait);

			return convertView;
		}
	}
	
}
