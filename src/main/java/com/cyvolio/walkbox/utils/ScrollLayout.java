/*
 * Lays out its children side by side, each as wide as this view, and scrolls horizontally between
 * them as pages. A touch goes first through onInterceptTouchEvent, which claims a mostly
 * horizontal drag once it passes the touch slop, and then through onTouchEvent, which scrolls with
 * the finger inside the page range. On release, onTouchEvent picks a page by fling speed or by
 * nearest position. snapToScreen starts a Scroller animation that computeScroll steps each frame,
 * and it records mCurScreen, which onLayout uses to put the scroll back on the current page while
 * no animation runs.
 */
package com.cyvolio.walkbox.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager: each child is one page as wide as this view. A swipe moves to the next or
 * previous page, a slow drag snaps to the nearest one, and the page control follows.
 */
public class ScrollLayout extends ViewGroup {
	private static final String TAG = "ScrollLayout";
	/**
	 * Speed in pixels per second, since the tracker is computed with units of 1000; a release
	 * faster than this turns one page whatever the drag distance.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private PageControlView mPageControlView;
	/**
	 * Index of the current page, kept within 0 to childCount - 1 by snapToScreen and onLayout, and
	 * 0 when there are no children.
	 */
	private int mCurScreen;
	private int mTouchSlop;
	private float mLastMotionX;
	private float mLastMotionY;
	private boolean mIsBeingDragged;

	public ScrollLayout(Context context) {
		super(context);
		init(context);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setPageControlView(PageControlView pageControlView) {
		mPageControlView = pageControlView;
	}

	/**
	 * Removing every page also goes back to the first.
	 */
	@Override
	public void removeAllViews() {
		super.removeAllViews();
		// Stops a pending snap first, or computeScroll would keep scrolling towards the old page
		// after the reset.
		mScroller.forceFinished(true);
		mCurScreen = 0;
		scrollTo(0, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width comes from the spec's size whatever its mode.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Each child is forced to exactly this view's width and gets the parent's height spec
			// unchanged.
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		// Height is the tallest child unless the parent fixes it: children of 300 and 420 give
		// 420, but an EXACTLY spec of 500 gives 500.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Gone children take no page slot, so the pages that follow shift left.
			if (child.getVisibility() != View.GONE) {
				child.layout(childLeft, 0, childLeft + width, child.getMeasuredHeight());
				childLeft += width;
			}
		}
		// Keeps the current page valid after children are removed: page 4 with 2 children becomes
		// 1, and with none it becomes 0.
		if (mCurScreen >= getChildCount()) {
			mCurScreen = Math.max(0, getChildCount() - 1);
		}
		// The jump happens only when no snap is animating, so a layout pass during a snap doesn't
		// cut it short.
		if (mScroller.isFinished()) {
			scrollTo(mCurScreen * width, 0);
		}
	}

	private void snapToScreen(int whichScreen) {
		// Clamps to the page range; with no children, min gives -1 and max brings it back to 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		// Distance from the current scroll to the target page's left edge, for example width 480,
		// scrollX 600, page 2 gives 960 - 600 = 360.
		int delta = whichScreen * getWidth() - getScrollX();
		if (delta != 0) {
			// The duration is 2 ms per pixel, so 360 pixels animate over 720 ms.
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		}
		if (whichScreen != mCurScreen) {
			Util.log(TAG, "page " + whichScreen);
		}
		mCurScreen = whichScreen;
		if (mPageControlView != null) {
			mPageControlView.generatePageControl(whichScreen);
		}
		// The redraw makes the framework call computeScroll, which drives the animation.
		invalidate();
	}

	private void snapToDestination() {
		int width = getWidth();
		// Width is 0 before the first layout, and skipping here avoids dividing by zero.
		if (width > 0) {
			// Rounds to the nearest page: at width 480, scrollX 719 gives 959 / 480 = 1, and
			// scrollX 720 gives 2.
			snapToScreen((getScrollX() + width / 2) / width);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// Asks for another frame while the Scroller still reports movement.
			postInvalidate();
		}
	}

	/**
	 * Takes the touch from the pages once the finger moves sideways more than the touch slop.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
			// A finger that lands during a snap is intercepted at once, so onTouchEvent can stop
			// the page where it is.
			mIsBeingDragged = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mLastMotionX);
			float dy = Math.abs(ev.getY() - mLastMotionY);
			// Only a move past the slop and wider than it is tall is claimed; vertical moves stay
			// with the child.
			if (dx > mTouchSlop && dx > dy) {
				mIsBeingDragged = true;
				// Restarts the reference point here, so the first scroll step doesn't jump by the
				// slop distance.
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The tracker is obtained on the first event of a gesture and recycled on up or cancel.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// The delta is positive when the finger moves left, which scrolls towards later pages.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			// The last page's left edge is the furthest scroll: with 3 pages of 480 that is 960,
			// so a drag can't pass either end.
			int max = Math.max(0, (getChildCount() - 1) * getWidth());
			int target = Math.max(0, Math.min(getScrollX() + deltaX, max));
			scrollTo(target, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			// Positive velocity means the finger moved right, which goes to the previous page; the
			// page-count checks keep a fling at either end from asking for a page that isn't
			// there.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mIsBeingDragged = false;
			break;
		}
		// Every event is consumed so the moves and the release keep arriving.
		return true;
	}
}
