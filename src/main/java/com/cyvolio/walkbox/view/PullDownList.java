/*
 * Extends ListView with pull-to-refresh, using a PullDownItem header and a tall ImageView footer
 * added through a HeadFootAdapter. The header is hidden by scrolling it above the top with
 * setSelectionFromTop and a negative offset. Finger moves and scroll callbacks run onScorlling,
 * which sets the header state from where its bottom edge lies. Lifting the finger or reaching
 * scroll idle runs onScrollstop, which either hides the header again or starts a refresh, disables
 * the list and calls the listener. The caller must then call onRefreshComplete to re-enable the
 * list and hide the header.
 */
package com.cyvolio.walkbox.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyvolio.walkbox.utils.Util;

public class PullDownList extends ListView implements AbsListView.OnScrollListener {
	private static final String TAG = "PullDownList";
	private PullDownItem mPullDownItem;
	private HeadFootAdapter mAdapter;
	private Context mContext;
	/**
	 * Its top padding starts at the screen height, so even a short list can scroll far enough to
	 * hide the header. onScorlling later shrinks or removes it.
	 */
	private ImageView mDownView;
	/**
	 * The client's listener; the list keeps itself registered with super and forwards each event
	 * to this one.
	 */
	private AbsListView.OnScrollListener mOnScrollListener;
	public OnPullToRefreshListener mOnPullToRefreshListener;

	/**
	 * Tracks whether the footer is in the adapter, so it is never added or removed twice.
	 */
	private boolean mbDownAdded = false;
	/**
	 * True from the start of a pull-triggered refresh until onRefreshComplete; that method does
	 * nothing while it is false.
	 */
	public boolean mIsPullRefresh = false;

	public PullDownList(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public PullDownList(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public PullDownList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	private void init() {
		mPullDownItem = new PullDownItem(mContext);
		mDownView = new ImageView(mContext);
		int scrh = Util.getScreenDim((Activity) mContext).heightPixels;
		mDownView.setPadding(0, scrh, 0, 5);

		this.setSelector(android.R.color.transparent);
		// Calling super bypasses the override below, which would only store the listener.
		super.setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Any adapter that is not a HeadFootAdapter throws ClassCastException here. The header and
		// footer are added again on every call.
		mAdapter = (HeadFootAdapter) adapter;
		mAdapter.addHeadAtTop(mPullDownItem);
		mAdapter.addFootAtLast(mDownView);
		mbDownAdded = true;
		super.setAdapter(mAdapter);
		// The list starts with the header scrolled fully out of view.
		setSelectionFromTop(0, -mPullDownItem.getScrollHeight());
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		mOnScrollListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			onScrollstop();
			break;
		case MotionEvent.ACTION_MOVE:
			onScorlling();
			break;
		default:
			break;
		}
		// Touch events are only inspected here and always passed on, so normal scrolling and
		// flinging still work.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		onScorlling();
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
		Util.log(TAG, "onScrollStateChanged " + scrollState);
		// Idle also marks the end of a fling after the finger has already lifted.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			onScrollstop();
		}
	}

	private void onScrollstop() {
		// A pull let go below the threshold goes back to hidden; a pull past it becomes a refresh.
		if (mPullDownItem.getState() == PullDownItem.STATE_PULL) {
			mPullDownItem.setState(PullDownItem.STATE_NOSHOW);
			setSelectionFromTop(0, -mPullDownItem.getScrollHeight());
		} else if (mPullDownItem.getState() == PullDownItem.STATE_RELEASE) {
			mPullDownItem.setState(PullDownItem.STATE_REFRESHING);
			setSelectionFromTop(0, -mPullDownItem.getScrollHeight());
			// With no listener the header stays in STATE_REFRESHING and the list stays enabled.
			if (mOnPullToRefreshListener != null) {
				// The list stays disabled until onRefreshComplete enables it again.
				setEnabled(false);
				mIsPullRefresh = true;
				mOnPullToRefreshListener.onPullToRefresh();
			}
		}
	}

	private void onScorlling() {
		int firstVisibleItem = getFirstVisiblePosition();
		Util.log(TAG, "onScorlling mPullDownItem.getBottom()=" + mPullDownItem.getBottom());
		// The header sits at adapter position 0, so its state is only judged while that position
		// is visible.
		if (firstVisibleItem == 0) {
			if (mPullDownItem.getState() != PullDownItem.STATE_REFRESHING) {
				// With an 80 px content height, a bottom edge at 100 gives release and 50 gives
				// pull. At 10 or below the state is left as it is.
				if (mPullDownItem.getBottom() > mPullDownItem.getChangeStateHeight()) {
					if (mPullDownItem.getState() != PullDownItem.STATE_RELEASE) {
						mPullDownItem.setState(PullDownItem.STATE_RELEASE);
					}
				} else if (mPullDownItem.getBottom() > 10) {
					if (mPullDownItem.getState() != PullDownItem.STATE_PULL) {
						mPullDownItem.setState(PullDownItem.STATE_PULL);
					}
				}
			}
		} else {
			// Once the header has scrolled off, the pull state resets to hidden.
			if (mPullDownItem.getState() != PullDownItem.STATE_NOSHOW) {
				mPullDownItem.setState(PullDownItem.STATE_NOSHOW);
			}
			if (mAdapter != null && mbDownAdded) {
				int last = getLastVisiblePosition();
				// 只有最后一项可见时才显示底部填充
				if (last != mAdapter.getCount() - 1) {
					// After removal only setAdapter or onRefreshComplete adds the footer back.
					mAdapter.removeFoot(mDownView);
					mbDownAdded = false;
				} else if (getChildCount() >= 2) {
					// The second-to-last child is the last real item. The footer fills the gap
					// below it, e.g. list height 800 and item bottom 650 give padding 150.
					View v = getChildAt(getChildCount() - 2);
					int newpad = getHeight() - v.getBottom();
					mDownView.setPadding(0, newpad, 0, 5);
				}
			}
		}
	}

	/**
	 * When no pull-triggered refresh is running, this call only invalidates the view.
	 */
	public void onRefreshComplete() {
		if (mIsPullRefresh) {
			setEnabled(true);
			if (!mbDownAdded) {
				mAdapter.addFootAtLast(mDownView);
				mbDownAdded = true;
	        }
			mPullDownItem.setState(PullDownItem.STATE_NOSHOW);
			mPullDownItem.setUpdatedTime(Util.getNowDateString());
			setSelectionFromTop(0, -mPullDownItem.getScrollHeight());
			mIsPullRefresh = false;
		}
		invalidate();
	}

	public void setOnPullToRefreshListener(OnPullToRefreshListener l) {
		mOnPullToRefreshListener = l;
	}

	public interface OnPullToRefreshListener {
		public void onPullToRefresh();
	}
}
