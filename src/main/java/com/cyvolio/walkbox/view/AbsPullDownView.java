/*
 * A FrameLayout that stacks a pull-down header, a content view supplied by a subclass, and a
 * "more" footer, and offsets all three by one vertical value, mCurY, during onLayout. While the
 * subclass reports the top or bottom edge, a small vertical move the right way cancels the child's
 * gesture and starts a refresh mode. In that mode, later moves change mCurY with damping and drive
 * the header or footer state. On ACTION_UP, release() either springs back through the MyScroller
 * runnable or holds the item open and calls the listener. The caller must then call
 * onRefreshComplete to scroll closed.
 */
package com.cyvolio.walkbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.cyvolio.walkbox.R;

import java.util.Date;

public abstract class AbsPullDownView extends FrameLayout {

	public static final String TAG = "AbsPullDownView";
	protected Context mContext;
	private View mContent;
	private PullDownItem mPullDownItem;
	private MoreItem mMoreItem;
	private OnRefreshListener mOnRefreshListener;
	private OnMoreListener mOnMoreListener;
	/**
	 * Positive shows the header above the content; negative shows the footer below it.
	 */
	private MyScroller mMyScroller;
	private int mCurY = 0;
	private static final int REFRESH_MODE_REFRESH = 0;
	private static final int REFRESH_MODE_MORE = 1;
	private static final int REFRESH_MODE_ENDING = 2;
	private static final int REFRESH_MODE_NONE = -1;
	/**
	 * mRefreshMode goes to ENDING on release and to NONE when mCurY reaches 0. mMoveMode keeps the
	 * last direction, so move() can still update the right item while the scroll closes.
	 */
	private int mRefreshMode = REFRESH_MODE_NONE;
	private int mMoveMode = REFRESH_MODE_NONE;
	private int mScreenHeight;
	/**
	 * Starts false, so the footer reads the "no more" text and cannot load until
	 * setHaveMore(true).
	 */
	private boolean mHaveMore = false;

	public AbsPullDownView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public AbsPullDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public AbsPullDownView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	private void init() {
		mMyScroller = new MyScroller();
		mPullDownItem = new PullDownItem(mContext);
		mPullDownItem.setTag("AbsPullDownView");
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mPullDownItem.setLayoutParams(lp);
		addView(mPullDownItem);

		// getContentView() runs inside the constructor, so a subclass override runs before that
		// subclass's own field initializers.
		mContent = getContentView();
		mContent.setTag("AbsPullDownView");
		ViewGroup.LayoutParams clp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		mContent.setLayoutParams(clp);
		addView(mContent);
		
		mMoreItem = new MoreItem(mContext);
		mMoreItem.setTag("AbsPullDownView");
		ViewGroup.LayoutParams mlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mMoreItem.setLayoutParams(mlp);
		addView(mMoreItem);
		
		setClickable(true);
		mScreenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
	}

	public abstract View getContentView();
	/**
	 * Both edge hooks return false by default, so no pull starts unless a subclass overrides them.
	 */
	public boolean isRefreshable(){
		return false;
	}
	
	public boolean isReachButtomEdge(){
		return false;
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		mOnRefreshListener = l;
	}

	public void setOnMoreListener(OnMoreListener l) {
		mOnMoreListener = l;
	}

	public void onRefreshComplete() {
		mPullDownItem.mLastUpdate.setText("最近更新:"
				+ new Date().toLocaleString());
		scrollToClose();
	}
	
	/**
	 * Like onRefreshComplete(), but it also updates the footer's more/end state before scrolling
	 * back to 0.
	 */
	public void onRefreshComplete(boolean havemore) {
		Log.d("LHWaterfallFileList_impl", "onRefreshComplete more ");
		mPullDownItem.mLastUpdate.setText("最近更新:"
				+ new Date().toLocaleString());
		setHaveMore(havemore);
		scrollToClose();
	}
	
	public void setHaveMore(boolean havemore) {
		mHaveMore = havemore;
		if (!mHaveMore) {
			mMoreItem.setState(MoreItem.STATE_END);
		} else {
			mMoreItem.setState(STATE_CLOSE);
		}
	}

	/**
	 * Reset on DOWN and on every MOVE, so distanceY is the change since the last event and is
	 * positive when the finger moves up.
	 */
	private float mLastMotionY;

	public boolean isRefreshMode() {
		return mRefreshMode != REFRESH_MODE_NONE;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean r = true;

		// onScroll runs first. When it enters refresh mode, it has already sent CANCEL to the
		// children, and the event is not dispatched again. While mRefreshMode is not NONE,
		// including ENDING, children get no events.
		if (isRefreshable() || isReachButtomEdge() || isRefreshMode()) {
			onScroll(ev);
		}

		if (isRefreshMode()) {
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				Log.d("abs", "ACTION_UP");
				release();
			}
		} else {
			r = super.dispatchTouchEvent(ev);
		}
		return r;
	}

	private void onScroll(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			mLastMotionY = e.getY();
		}
		if (e.getAction() == MotionEvent.ACTION_MOVE) {
			float ey = e.getY();
			float distanceY = mLastMotionY - ey;
			if (isRefreshMode()) {
				boolean moveable = false;
				if (mRefreshMode == REFRESH_MODE_REFRESH) {
					if (mPullDownItem.mState == STATE_PULL
							|| mPullDownItem.mState == STATE_RELEASE_TO_REFRESH
							|| mPullDownItem.mState == STATE_CLOSE) {
						moveable = true;
					}
				} else if (mRefreshMode == REFRESH_MODE_MORE) {
					if (mMoreItem.mState == MoreItem.STATE_MORE
							|| mMoreItem.mState == MoreItem.STATE_RELEASE_TO_MORE
							|| mMoreItem.mState == STATE_CLOSE
							|| mMoreItem.mState == MoreItem.STATE_END) {
						moveable = true;
					}
				}

				// Damping: x=|mCurY| capped at 0.4H, factor 0.8-x/(0.5H). With H=1000, mCurY 0
				// gives 0.8, 200 gives 0.4, and 400 or more gives 0, so the pull stops near 40% of
				// the screen.
				if (moveable) {
					// 拉得越远阻尼越大
					float x = Math.abs(mCurY);
					if (x > 0.4f * mScreenHeight) {
						x = 0.4f * mScreenHeight;
					}
					float y = 0.8f - x / (0.5f * mScreenHeight);
					move(-(int) (distanceY * y));
				}
			} else if (distanceY < -DISTANCE_REFRESHABLE && isRefreshable()
					&& mOnRefreshListener != null) {
				Log.d("abs", "mRefreshMode");
				mRefreshMode = REFRESH_MODE_REFRESH;
				mMoveMode = REFRESH_MODE_REFRESH;
				// The current event is turned into CANCEL and sent to the children so they drop
				// their gesture.
				e.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(e);
			} else if (distanceY > DISTANCE_REFRESHABLE
					&& isReachButtomEdge() && mOnMoreListener != null) {
				mRefreshMode = REFRESH_MODE_MORE;
				mMoveMode = REFRESH_MODE_MORE;
				e.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(e);
			}
			mLastMotionY = ey;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// 内容区随 mCurY 偏移
		int width = mContent.getMeasuredWidth();
		int height = mContent.getMeasuredHeight();
		int l = (0);
		int t = mCurY;
		mContent.layout(l, t, l + width, t + height);
		// 下拉头紧贴内容区上方
		int pdWidth = mPullDownItem.getMeasuredWidth();
		int pdHeight = mPullDownItem.getMeasuredHeight();
		int parentWidth = right - left;
		int pdl = (parentWidth - pdWidth) / 2;
		int pdt = mCurY - pdHeight;
		mPullDownItem.layout(pdl, pdt, pdl + pdWidth, pdt + pdHeight);
		
		// 更多项紧贴内容区下方
		int mWidth = mMoreItem.getMeasuredWidth();
		int mHeight = mMoreItem.getMeasuredHeight();
		int ml = (parentWidth - mWidth) / 2;
		int mt = mCurY + height;
		mMoreItem.layout(ml, mt, ml + mWidth, mt + mHeight);
	}

	/**
	 * MoreItem also uses STATE_CLOSE and STATE_REFRESHING; its own 0, 1 and 4 share numbers with
	 * values here.
	 */
	private static final int STATE_RELEASE_TO_REFRESH = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_REFRESHING = 2;
	private static final int STATE_REFRESHING_COMPLETE = 3;
	private static final int STATE_NOMORE = 4;
	private static final int STATE_CLOSE = -1;

	/**
	 * Used both as the per-event trigger and as slack past the item height before
	 * release-to-refresh.
	 */
	private static final int DISTANCE_REFRESHABLE = 5;

	private class PullDownItem extends FrameLayout {

		private ImageView mArrow;
		private ProgressBar mProgressBar;
		private TextView mText;
		private TextView mLastUpdate;
		private Animation mArrorAnim;
		private Animation mArrorReverseAnim;
		public int mState = STATE_CLOSE;

		public PullDownItem(Context context) {
			super(context);
			init();
		}

		private void init() {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View v = inflater.inflate(R.layout.head, this);
			mArrow = (ImageView) v.findViewById(R.id.head_arrowImageView);
			mProgressBar = (ProgressBar) v.findViewById(R.id.head_progressBar);
			mText = (TextView) v.findViewById(R.id.head_tipsTextView);
			mLastUpdate = (TextView) v
					.findViewById(R.id.head_lastUpdatedTextView);
			// The arrow turns to -180 on entering release state and back on returning to pull;
			// setFillAfter holds the end angle.
			mArrorAnim = new RotateAnimation(0, -180,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			mArrorAnim.setInterpolator(new LinearInterpolator());
			mArrorAnim.setDuration(250);
			mArrorAnim.setFillAfter(true);
			mArrorReverseAnim = new RotateAnimation(-180, 0,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			mArrorReverseAnim.setInterpolator(new LinearInterpolator());
			mArrorReverseAnim.setDuration(200);
			mArrorReverseAnim.setFillAfter(true);
			setState(STATE_CLOSE);
		}

		/**
		 * PULL and RELEASE_TO_REFRESH are ignored while refreshing or complete. The closing
		 * scroll's PULL calls leave the spinner up until move() sets CLOSE at 0.
		 */
		public void setState(int state) {
			Log.d("abs", "PullDownItem setState " + state);
			switch (state) {
			case STATE_RELEASE_TO_REFRESH: {
				if (mState != STATE_RELEASE_TO_REFRESH) {
					if (mState != STATE_REFRESHING
							&& mState != STATE_REFRESHING_COMPLETE) {
						mArrow.setVisibility(View.VISIBLE);
						mProgressBar.setVisibility(View.INVISIBLE);
						mArrow.clearAnimation();
						mArrow.startAnimation(mArrorAnim);
						mText.setText("松开刷新");
						mState = state;
					}
				}
				break;
			}
			case STATE_PULL: {
				if (mState != STATE_PULL) {
					if (mState != STATE_REFRESHING
							&& mState != STATE_REFRESHING_COMPLETE) {
						mText.setText("下拉刷新");
						mProgressBar.setVisibility(View.INVISIBLE);
						mArrow.setVisibility(View.VISIBLE);
						mArrow.clearAnimation();
						mArrow.startAnimation(mArrorReverseAnim);
						mState = state;
					}
				}
				break;
			}
			case STATE_REFRESHING: {
				if (mState != STATE_REFRESHING) {
					mText.setText("正在刷新...");
					mProgressBar.setVisibility(View.VISIBLE);
					mArrow.clearAnimation();
					mArrow.setVisibility(View.INVISIBLE);
					mState = state;
				}
				break;
			}
			case STATE_REFRESHING_COMPLETE: {
				mText.setText("刷新完成");
				mProgressBar.setVisibility(View.INVISIBLE);
				mArrow.setVisibility(View.VISIBLE);
				mArrow.clearAnimation();
				mState = state;
				break;
			}
			case STATE_CLOSE: {
				// Only the text changes; arrow and spinner keep their last visibility until the
				// next PULL resets them.
				if (mState != STATE_CLOSE) {
					mText.setText("已关闭");
					mState = state;
				}
				break;
			}
			}
		}
	}

	private class MoreItem extends FrameLayout {
		private ProgressBar mProgressBar;
		private TextView mText;
		public int mState = STATE_CLOSE;

		public MoreItem(Context context) {
			super(context);
			init();
		}

		private void init() {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.list_moreitem, this);
			mText = (TextView) v.findViewById(R.id.lmi_moretext);
			mProgressBar = (ProgressBar) v.findViewById(R.id.lmi_progressbar);
		}

		/**
		 * Every change except STATE_END requires mHaveMore. If mHaveMore is false, the end text
		 * and hidden spinner are applied after the switch whatever state was asked for.
		 */
		public void setState(int state) {
			Log.d("abs", "MoreItem setState " + state);
			switch (state) {
			case STATE_RELEASE_TO_MORE: {
				if (mState != STATE_RELEASE_TO_MORE && mState != STATE_REFRESHING
						&& mHaveMore) {
					mText.setText("释放获取更多");
					mProgressBar.setVisibility(View.GONE);
					mState = state;
				}
				break;
			}
			case STATE_CLOSE: {
				if (mState != STATE_CLOSE && mHaveMore) {
					mProgressBar.setVisibility(View.GONE);
					mState = state;
				}
				break;
			}
			case STATE_MORE: {
				if (mState != STATE_MORE && mState != STATE_REFRESHING
						&& mHaveMore) {
					mText.setText("上拉获取更多");
					mProgressBar.setVisibility(View.GONE);
					mState = state;
				}
				break;
			}
			case STATE_REFRESHING: {
				if (mState != STATE_REFRESHING && mHaveMore) {
					mText.setText("正在加载中...");
					mProgressBar.setVisibility(View.VISIBLE);
					mState = state;
				}
				break;
			}
			case STATE_END: {
				if(mState != STATE_END){
				mText.setText("没有更多内容");
				mProgressBar.setVisibility(View.GONE);
				mState = state;
				}
				break;
			}
			}
			if(!mHaveMore) {
				mText.setText("没有更多内容");
				mProgressBar.setVisibility(View.GONE);
			}
		}		
		
		private static final int STATE_MORE = 1;
		private static final int STATE_RELEASE_TO_MORE = 0;
		private static final int STATE_END = 4;
	}

	/**
	 * Example in refresh mode with a 60 px header: h=65, mCurY 30 gives PULL, 70 gives RELEASE,
	 * and below 0 it is clamped to 0 and gives CLOSE. More mode mirrors this with negative
	 * offsets. requestLayout makes onLayout apply the new offset.
	 */
	private void move(int dy) {
		if (dy == 0)
			return;
		mCurY += dy;
		if (mMoveMode == REFRESH_MODE_REFRESH) {
			int h = mPullDownItem.getMeasuredHeight() + DISTANCE_REFRESHABLE;
			if (mCurY <= 0) {
				mCurY = 0;
				mPullDownItem.setState(STATE_CLOSE);
			} else if (mCurY <= h) {
				mPullDownItem.setState(STATE_PULL);
			} else {
				mPullDownItem.setState(STATE_RELEASE_TO_REFRESH);
			}
		} else if (mMoveMode == REFRESH_MODE_MORE) {
			int h = mMoreItem.getMeasuredHeight() + DISTANCE_REFRESHABLE;
			if (mCurY >= 0) {
				mCurY = 0;
				mMoreItem.setState(STATE_CLOSE);
			} else if (-mCurY <= h) {
				mMoreItem.setState(MoreItem.STATE_MORE);
			} else {
				mMoreItem.setState(MoreItem.STATE_RELEASE_TO_MORE);
			}
		}
		// Reaching 0 after release ends ENDING, which lets touches reach the children again.
		if (mCurY == 0 && mRefreshMode == REFRESH_MODE_ENDING) {
			mRefreshMode = REFRESH_MODE_NONE;
		}
		requestLayout();
	}

	/**
	 * Posts itself every 33 ms while the Scroller runs and passes each frame's change to move().
	 * Animated scrolls therefore get the same clamping and item-state updates as finger moves.
	 */
	private class MyScroller implements Runnable {
		private Scroller mScroller;
		private int mLastY = 0;

		public MyScroller() {
			mScroller = new Scroller(mContext);
		}

		@Override
		public void run() {
			boolean bScrolling = mScroller.computeScrollOffset();
			int curY = mScroller.getCurrY();
			// Example: frames at 0, -20, -45 feed move() -20, then -25.
			int dy = curY - mLastY;
			move(dy);
			if (bScrolling) {
				mLastY = curY;
				postDelayed(this, 33);
			} else {
				removeCallbacks(this);
			}
		}

		public void startScroll(int dy) {
			if (dy == 0)
				return;
			// A pending run is removed first so an old and a new scroll never both apply deltas.
			removeCallbacks(this);
			mLastY = 0;
			mScroller.startScroll(0, 0, 0, dy);
			post(this);
		}
	}

	private void scrollToClose() {
		mMyScroller.startScroll(-mCurY);
	}

	/**
	 * Leaves the item fully shown: mCurY 150 with a 60 px header scrolls by -90 to 60; mCurY -150
	 * with a 50 px footer scrolls by 100 to -50.
	 */
	private void scrollToUpdate() {
		if (mMoveMode == REFRESH_MODE_REFRESH) {
			mMyScroller.startScroll(-mCurY + mPullDownItem.getMeasuredHeight());
		} else if (mMoveMode == REFRESH_MODE_MORE) {
			mMyScroller.startScroll(-mCurY - mMoreItem.getMeasuredHeight());
		}
	}

	/**
	 * The mode is captured before it changes. With mCurY not 0 it becomes ENDING, so during a
	 * pending refresh the item stays open and touches are consumed until onRefreshComplete brings
	 * mCurY to 0. Only the release states start a load; other states spring closed.
	 */
	private void release() {
		int refreshmode = mRefreshMode;
		if (mCurY == 0) {
			mRefreshMode = REFRESH_MODE_NONE;
		} else {
			mRefreshMode = REFRESH_MODE_ENDING;
		}
		if (refreshmode == REFRESH_MODE_REFRESH) {
			switch (mPullDownItem.mState) {
			case STATE_CLOSE:
			case STATE_PULL:
				scrollToClose();
				break;
			case STATE_RELEASE_TO_REFRESH:
				if (mOnRefreshListener != null) {
					mPullDownItem.setState(STATE_REFRESHING);
					scrollToUpdate();
					mOnRefreshListener.onRefresh();
				} else {
					scrollToClose();
				}
				break;
			}
		} else if (refreshmode == REFRESH_MODE_MORE) {
			switch (mMoreItem.mState) {
			case STATE_CLOSE:
			case MoreItem.STATE_MORE:
			case MoreItem.STATE_END:
				scrollToClose();
				break;
			case MoreItem.STATE_RELEASE_TO_MORE:
				// Loading more also needs mHaveMore; otherwise the footer just closes.
				if (mOnMoreListener != null && mHaveMore) {
					mMoreItem.setState(STATE_REFRESHING);
					scrollToUpdate();
					mOnMoreListener.onMore();
				} else {
					scrollToClose();
				}
				break;
			}
		}
	}

	/**
	 * Called on the touch thread right after the header scroll starts; the implementer must later
	 * call onRefreshComplete.
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	}

	public interface OnMoreListener {
		public void onMore();
	}
}
