/*
 * Hosts a pull-down list inside a frame and drives it from a shared list of data objects that
 * subclasses turn into row views. The adapter places head and foot views around the data rows. An
 * empty-state footer and a load-more footer are swapped in and out depending on whether the data
 * list is empty. One scroll listener feeds thumbnail loading, an optional outside listener and the
 * auto-load-more check, and the thumbnail helper redraws the list whenever a thumb arrives.
 * Callers pass new data through update, then report paging results through onGetMore.
 */
package com.cyvolio.walkbox.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.cyvolio.walkbox.MyFolderListActivity;
import com.cyvolio.walkbox.MyNetDiskActivity;
import com.cyvolio.walkbox.R;
import com.cyvolio.walkbox.utils.ListThumbHelper;
import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply row views, per-row thumbnail parameters and recycle handling; the list's
 * recycler callback reaches onRecycleView only for data rows.
 */
public abstract class BaseListView extends FrameLayout implements ListThumbHelper.ListThumbSource, AbsListView.RecyclerListener{
	/**
	 * Number of entries the thumbnail helper is created with.
	 */
	private static final int THUMB_CACHE_SIZE = 16;
	
	protected Context mContext;
	private PulldownListView mListView;
	protected HeadFootAdapter mAdapter;
	private EmptyView mEmptyView;
	private MoreItemView mMoreItemView;
	protected ListThumbHelper mListThumbHelper;
	private AbsListView.OnScrollListener mOnScrollListener;
	/**
	 * Data rows shown by the adapter, indexed by data position; update either clears it or appends
	 * to it.
	 */
	public List<Object> mList = new ArrayList<Object>();

	/**
	 * Track whether each footer is currently in the adapter, so adding or removing it twice does
	 * nothing.
	 */
	private boolean mIsEmptyViewAdd = false;
	private boolean mIsMoreItemViewAdd = false;
	/**
	 * Whether the last row was visible at the previous scroll event; auto-load fires only on the
	 * change from false to true.
	 */
	private boolean mIsMoreItemShow = false;
	private boolean mIsAutoLoadMore = false;
	
    /**
     * Two calls to doubleclickToGoTop closer together than this many milliseconds count as a
     * double tap.
     */
    private static final int DOUBLECLICK_TIME = 300;
	private long mlastClicked;
	
	public BaseListView(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	public BaseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
	
	public BaseListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}
	
	/**
	 * Builds the list and adapter, wires thumbnail loading and scrolling, and starts with the
	 * empty footer in its loading state; every constructor ends here.
	 */
	private void init(){
		mListView = new PulldownListView(mContext);
		mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(mListView);
		
		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);
		
        mListView.setScrollingCacheEnabled(false);
		mListView.setDivider(null);
		
		mListView.setFadingEdgeLength(0);
	    mListView.setScrollbarFadingEnabled(true);
		
		mListThumbHelper = new ListThumbHelper(this, THUMB_CACHE_SIZE);
		final AbsListView.OnScrollListener thumbScrollListener = mListThumbHelper.getOnScrollListener();
		mListView.setOnScrollListener(thumbScrollListener);
		// Any thumbnail that finishes loading redraws the whole list, so visible rows can pick up
		// the new bitmap.
		mListThumbHelper.setOnGetThumbListener(new ListThumbHelper.OnGetThumbListener(){

			@Override
			public void onGetThumb(int pos, String url) {
				mAdapter.notifyDataSetChanged();	
			}});
		mListView.setSelector(R.drawable.fb_view_bg);
		
		mEmptyView = new EmptyView(mContext);
		addEmptyView();
		// The empty footer shows its loading status until the first update arrives.
		setEmptyView(EmptyView.STATUS_LOADING, null);
		mMoreItemView = new MoreItemView(mContext);
		// Replaces the thumbnail listener set above with one that forwards to it first, then to
		// any outside listener, and then checks for auto-load.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				thumbScrollListener.onScrollStateChanged(view, scrollState);
				if(mOnScrollListener != null){
					mOnScrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				thumbScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				if(mOnScrollListener != null){
					mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
				
				// 滚动到底部时自动加载更多
				if(mIsMoreItemViewAdd && mIsAutoLoadMore) {
						boolean laststate = mIsMoreItemShow;
						// Last visible position equal to totalItemCount - 1 means the final
						// adapter row is on screen.
						if(mListView.getLastVisiblePosition() == totalItemCount - 1) {
							mIsMoreItemShow = true;
						} else {
							mIsMoreItemShow = false;
						}
						// Loading starts only when the last row has just come into view and the
						// footer is in STATE_MORE. Switching to STATE_GETTING first keeps later
						// scroll events from loading again until onGetMore sets the state.
						if(mIsMoreItemShow && (mIsMoreItemShow != laststate) && (mMoreItemView.getState() == MoreItemView.STATE_MORE)) {
							mMoreItemView.setState(MoreItemView.STATE_GETTING);
							mMoreItemView.load();
						}
				}
			}
			
		});
		
		mListView.setRecyclerListener(this);
		
	}
	
	public void setEmptyView(int status, OnClickListener listener){
		mEmptyView.setStatus(status,listener);
		setEmptyViewPadding();
	}
	
	/**
	 * Centres the empty view by padding it with half the screen height left after a fixed
	 * allowance: 150 dip for failed or loading status, 310 dip otherwise. The padding is clamped
	 * at zero and then reduced by 30 dip in the folder-list and net-disk screens. mContext must be
	 * an Activity, or the cast throws.
	 */
	private void setEmptyViewPadding() {
		DisplayMetrics dm = Util.getScreenDim((Activity)mContext);
		int sh = dm.heightPixels;
		if(mEmptyView.getStatus() == EmptyView.STATUS_FAILD || mEmptyView.getStatus() == EmptyView.STATUS_LOADING){
			sh -= Util.dip2px(mContext, 150);
		}else{
			sh -= Util.dip2px(mContext, 310);
		}
		sh /= 2;
		if(sh < 0)
			sh = 0;
		if((Activity)mContext instanceof MyFolderListActivity
				|| (Activity)mContext instanceof MyNetDiskActivity)
		sh -= Util.dip2px(mContext, 30);
		mEmptyView.setPadding(0, sh, 0, 0);
	}
	
	/**
	 * Showing the empty footer first takes away the load-more footer; removeEmptyView does the
	 * reverse.
	 */
	public void addEmptyView(){
		removeMoreItemView();
		if(!mIsEmptyViewAdd){
			mIsEmptyViewAdd = true;
			mAdapter.addFootAtLast(mEmptyView);
		}
	}
	
	public void removeEmptyView(){
		addMoreItemView();
		if(mIsEmptyViewAdd){
			mIsEmptyViewAdd = false;
			mAdapter.removeFoot(mEmptyView);
		}
	}
	
	protected abstract View getContentView(int datapos, Object data, View convertView, ViewGroup parent);
	public abstract void onRecycleView(View retView);
	
	public void cancel(){
		mListThumbHelper.cancel();
	}
	
	public void onRefreshComplete(){
		mListView.onRefreshComplete();
	}
	
	/**
	 * Reports the result of a page load: STATE_MORE re-arms loading by scroll or tap, and
	 * STATE_NONE stops it.
	 */
	public void onGetMore(boolean isHaveMore){
		if(isHaveMore){
			mMoreItemView.setState(MoreItemView.STATE_MORE);
		}else{
			mMoreItemView.setState(MoreItemView.STATE_NONE);
		}
	}
	/**
	 * 设置下拉刷新监听
	 */
	public void setOnPullToRefreshListener(PulldownListView.OnRefreshListener l){
		mListView.setonRefreshListener(l);
	}

	/**
	 * setEmptyViewPadding casts this context to Activity, so a replacement context must be one.
	 */
	public void setContext(Context context){
		mContext = context;
	}

	/**
	 * 更新视图
	 */
	public void update(List<?> list, boolean isAppend){
		// A full replace also cancels pending thumbnail work for the old rows.
		if(!isAppend){
			mList.clear();
			cancel();
		}
		mList.addAll(list);
		// An empty result turns a still-loading empty view into its default status; a failed or
		// other status set by the caller is kept.
		if(mList.size() == 0){
			if(mEmptyView.getStatus() == EmptyView.STATUS_LOADING)
				setEmptyView(EmptyView.STATUS_DEFAULT, null);
			addEmptyView();
			mAdapter.notifyDataSetChanged();
		}else{
			removeEmptyView();
			mAdapter.notifyDataSetChanged();
			// Loads thumbnails for the visible rows, but for at least 7 rows when fewer are
			// visible, capped at the end of the data. Example: first 3 and last 5 give a count of
			// 3, which is raised to 7; with 8 data items, 3 + 7 exceeds 8, so the count becomes 5.
			int first = mListView.getFirstVisiblePosition();
			int count = mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition() + 1;
			if(count < 7){
				count = 7; 
				if(first + count > mList.size())
					count = mList.size() - first;
			}
			mListThumbHelper.loadVisibleItemThumb(mListView.getFirstVisiblePosition(),count);
		}
	}

	public void addHeadItem(View view) {
		mAdapter.addHead(view);
	}
	
	public void addFootItem(View view) {
		mAdapter.addFoot(view);
	}
	
	public void removeHeadItem(View view) {
		mAdapter.removeHead(view);
	}
	
	public void removeFootItem(View view) {
		mAdapter.removeFoot(view);
	}
	/**
	 * 双击回到顶部
	 */
	public void doubleclickToGoTop() {
		// Example: calls at 1000 ms and 1200 ms are 200 ms apart, under 300, so the second call
		// jumps to the top; each call becomes the new reference time.
		long cur = System.currentTimeMillis();
		if(DOUBLECLICK_TIME > cur - mlastClicked){
			mListView.setSelection(0);
		}
		mlastClicked = cur;
	}
	/**
	 * 单击回到顶部
	 */
	public void clickToGoTop(){
		mListView.setSelection(0);
	}
	
	public HeadFootAdapter getAdapter() {
		return mAdapter;
	}
	
	/**
	 * With auto-load, the scroll listener starts loading; otherwise a tap on the footer does,
	 * under the same STATE_MORE to STATE_GETTING rule. The listener must be set before
	 * addMoreItemView will add the footer.
	 */
	public void setGetMoreListener(boolean isAutoLoad, MoreItemView.OnLoadListener listener){
		mIsAutoLoadMore = isAutoLoad;
		mMoreItemView.setOnLoadListener(listener);
		if (!mIsAutoLoadMore){
			mMoreItemView.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					if(mMoreItemView.getState() == MoreItemView.STATE_MORE){
						mMoreItemView.setState(MoreItemView.STATE_GETTING);
						mMoreItemView.load();
					}
				}
			});
		}
	}
	
	public void addMoreItemView(){
		// The footer is added only once a load listener exists, so lists without paging never show
		// it.
		if (!mIsMoreItemViewAdd && mMoreItemView.mOnLoadListener != null) {
			addFootItem(mMoreItemView);
			mIsMoreItemViewAdd = true;
		}
	}
	
	public void removeMoreItemView(){
		if (mIsMoreItemViewAdd && mMoreItemView.mOnLoadListener != null) {
			removeFootItem(mMoreItemView);
			mIsMoreItemViewAdd = false;
		}
	}
	
	public void setMoreItemState(int state){
		mMoreItemView.setState(state);
	}
	
	public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener){
		mOnScrollListener = onScrollListener;
	}

    public abstract ListThumbHelper.ThumbParam[] getThumbs(int posInList);
    
    /**
     * Serves mList as the data rows. getMyItem returns null for a position outside the list, and
     * the row id is the data position itself.
     */
    public class MyAdapter extends HeadFootAdapter{

		@Override
		public int getMyCount() {
			return mList.size();
		}

		@Override
		public Object getMyItem(int datapos) {
			if(datapos >= 0 && datapos < mList.size())
				return mList.get(datapos);
			else
				return null;
		}

		@Override
		public long getMyItemId(int datapos) {
			return datapos;
		}

		@Override
		public View getMyView(int datapos, View contentView, ViewGroup parent) {
			Object data = getMyItem(datapos);
    		return getContentView(datapos, data, contentView, parent);
		}
		
		public void notifyDataSetChanged(){
			super.notifyDataSetChanged();
		}
    }

	/**
	 * Head and foot views are skipped, so only data rows are passed to onRecycleView.
	 */
	@Override
	public void onMovedToScrapHeap(View view) {
		if(!mAdapter.isHeadFootView(view)){
			onRecycleView(view);
		}
		
	}	
}
