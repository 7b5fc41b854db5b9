/*
 * An abstract pull-down container that builds its content on first request: a waterfall list and a
 * subclass-made empty view, stacked in one FrameLayout. Subclasses provide the adapter through
 * getAdapter() and the overlay through createEmptyView(). Both are called once, when
 * getContentView() first builds the panel. Scroll events from the waterfall pass through a fixed
 * inner listener to whatever listener was set last. The refresh and bottom-edge checks read the
 * waterfall's row positions. Until getContentView() has run, both view fields are null.
 */
package com.cyvolio.walkbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public abstract class LHPullDownWaterfallView extends AbsPullDownView {
	private static final String TAG="LHPullDownWaterfallView";
	
	protected LHWaterfallView mWaterfallViewLH;	
	protected View mEmptyView;
	private FrameLayout mPanel;
	/**
	 * Kept apart from the waterfall's own listener so it can be set or replaced at any time,
	 * before or after the panel exists.
	 */
	private LHWaterfallView.OnScrollListener mOnScrollListener;
		
	public LHPullDownWaterfallView(Context context) {
		super(context);
	}

	public LHPullDownWaterfallView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LHPullDownWaterfallView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	private void initWaterfallView(){
		mWaterfallViewLH = new LHWaterfallView(mContext);
		mWaterfallViewLH.setAdapter(getAdapter());
		// Each callback reads mOnScrollListener when the event arrives, so a later
		// setOnScrollListener call takes effect without registering again, and a null listener
		// drops events.
		mWaterfallViewLH.setOnScrollListener(new LHWaterfallView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(LHWaterfallView view,
					int scrollState) {
				if (mOnScrollListener != null) {
					mOnScrollListener.onScrollStateChanged(view, scrollState);
				}
			}
			
			@Override
			public void onViewDetect(int row, int start, int count) {
				if (mOnScrollListener != null) {
					mOnScrollListener.onViewDetect(row, start, count);
				}
			}

			@Override
			public void onScroll(LHWaterfallView view,
					int[] firstVisibleItem, int[] visibleItemCount,
					int[] totalItemCount) {
				if (mOnScrollListener != null) {
					mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
			
			@Override
			public void onViewAdd(int row, int start, int count) {
				if (mOnScrollListener != null) {
					mOnScrollListener.onViewAdd(row, start, count);
				}
			}
		});
	}
	
	abstract protected View createEmptyView(); 
	
	private void initEmptyView(){
		mEmptyView = this.createEmptyView();
	}
	
	protected void reset(){
		if ( null != mWaterfallViewLH ){
			mWaterfallViewLH.reset();
		}
	}
	
	private void initPanel(){
		initWaterfallView();
		initEmptyView();
		
		// The empty view is added after the waterfall, so the FrameLayout draws it on top; both
		// share one full-size LayoutParams.
		mPanel = new FrameLayout(mContext);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mWaterfallViewLH.setLayoutParams(lp);
		mEmptyView.setLayoutParams(lp);
		
		mPanel.addView(mWaterfallViewLH);
		mPanel.addView(mEmptyView);
	}
	
	public int getScrollRange() {
		return mWaterfallViewLH.computeVerticalScrollRange(); 
	}

	public int getScrollExtent() {
		return mWaterfallViewLH.computeVerticalScrollExtent(); 
	}

	public int getCurrentScrollOffset() {
		return mWaterfallViewLH.computeVerticalScrollOffset(); 
	}
	
	public void setOnScrollListener(LHWaterfallView.OnScrollListener l){
		mOnScrollListener = l;
	}
	
	public abstract LHWaterfallView.WaterfallAdapter getAdapter();
	
	@Override
	public View getContentView() {
		// Lazy creation on the first call; every later call returns the same panel.
		if (null == mPanel){
			initPanel();
		}
		return mPanel;
	}

	@Override
	public boolean isRefreshable() {
		boolean refreshable = false;
		// A visible empty view allows refresh whatever the list position is.
		if ( mEmptyView.getVisibility() == View.VISIBLE){
			refreshable = true;
		}else{
			// Only row 0 is checked. && binds tighter than ||, so this reads (position 0 and first
			// child's top >= 0) or no items. For example, position 0 with a top of -12 gives false
			// unless the item count is 0.
			int mostfirstPosition = mWaterfallViewLH.getFirstViewPosition()[0];
			if ( 0 == mostfirstPosition && mWaterfallViewLH.getRowChildAt(0, 0) != null && mWaterfallViewLH.getRowChildAt(0, 0).getTop() >= 0
					|| mWaterfallViewLH.getItemCount() == 0 )
				refreshable = true;
		}
		return refreshable;
	}

	@Override
	public boolean isReachButtomEdge() {
		boolean refreshable = true;
		// Starts true, and any non-empty row can set it false; rows with no children are skipped,
		// so zero rows gives true. For example, with a height of 800 and a divider of 4, end is
		// 796; a row with firstPosition 10, 5 children, 15 items and a last bottom of 790 counts
		// as at the bottom.
		for (int nRow = 0; nRow < mWaterfallViewLH.getRowCount(); nRow++){
			int childCount = mWaterfallViewLH.getRowChildCount(nRow);
			if ( 0 != childCount ) {
				int end = this.getHeight() - mWaterfallViewLH.getDividerHeight();
				int firstPosition = mWaterfallViewLH.getFirstViewPosition()[nRow];
				int lastBottom = mWaterfallViewLH.getRowChildAt(nRow, childCount - 1).getBottom();
				if (firstPosition + childCount != mWaterfallViewLH.getRowItemCount(nRow)
						|| lastBottom > end) {
					refreshable = false;
				}
			}
		}
		return refreshable;
	}
	
	public LHWaterfallView getWaterFallView(){
		return mWaterfallViewLH;
	}
	
	public View getEmptyView(){
		return mEmptyView;
	}
	
	/**
	 * The empty view is always shown. showData decides whether the waterfall stays visible under
	 * it; INVISIBLE keeps its layout space.
	 */
	public void showEmptyView(boolean showData) {
		mEmptyView.setVisibility(View.VISIBLE);
		if (showData ){
			mWaterfallViewLH.setVisibility(View.VISIBLE);
		}else {
			mWaterfallViewLH.setVisibility(View.INVISIBLE);
		}
	}
	
	public void hideEmptyView(){
		mEmptyView.setVisibility(View.INVISIBLE);
		mWaterfallViewLH.setVisibility(View.VISIBLE);
	}
}
