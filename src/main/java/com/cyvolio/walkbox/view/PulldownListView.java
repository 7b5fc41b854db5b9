package com.cyvolio.walkbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvolio.walkbox.R;
import com.cyvolio.walkbox.utils.Util;

/**
 * ListView with a pull-to-refresh header (R.layout.head, always item 0) and an optional
 * MoreItemView footer for the next page. The header goes DONE -> PULL_To_REFRESH while pulled,
 * RELEASE_To_REFRESH once pulled past its own height, and REFRESHING on release, which calls
 * OnRefreshListener.onRefresh; onRefreshComplete takes it back to DONE. The footer loads when
 * tapped, or when a drag up scrolls it into view.
 */
public class PulldownListView extends ListView implements AbsListView.OnScrollListener {

	private static final String TAG = "PulldownListView";

	private final static int RELEASE_To_REFRESH = 0;
	private final static int PULL_To_REFRESH = 1;
	private final static int REFRESHING = 2;
	private final static int DONE = 3;

	// 实际的padding的距离与界面上偏移距离的比例
	private final static int RATIO = 3;

	private LinearLayout headView;
	private TextView tipsTextview;
	private TextView lastUpdatedTextView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;

	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;

	// 用于保证startY的值在一个完整的touch事件中只被记录一次
	private boolean isRecored;
	private int headContentHeight;
	private int startY;
	private int state;
	private boolean isBack;
	private boolean isRefreshable;
	private OnRefreshListener refreshListener;
	private OnScrollListener mOnScrollListener;

	private MoreItemView mMoreItemView;
	private boolean isAddMoreItemView;
	private boolean isRefreshFoot;
	private int mLoadMoreStartY1;
	private int mLoadMoreStartY2;

	public PulldownListView(Context context) {
		super(context);
		init(context);
	}

	public PulldownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setCacheColorHint(context.getResources().getColor(R.color.transparent));
		headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.head, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		arrowImageView.setMinimumWidth(70);
		arrowImageView.setMinimumHeight(50);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

		// The header is not laid out yet; measured by hand, then hidden above the top by a
		// negative top padding of its height.
		Util.measureView(headView);
		headContentHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -1 * headContentHeight, 0, 0);
		headView.invalidate();
		addHeaderView(headView, null, false);
		super.setOnScrollListener(this);

		animation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);

		reverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);

		state = DONE;
		isRefreshable = false;

		// The footer stays hidden until showMoreItemView.
		mMoreItemView = new MoreItemView(context);
		mMoreItemView.setState(MoreItemView.STATE_MORE);
		mMoreItemView.setVisibility(GONE);
		mMoreItemView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mMoreItemView.load();
			}
		});
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		isRefreshable = true;
	}

	/**
	 * Ends a refresh: hides the header and stamps the update time.
	 */
	public void onRefreshComplete() {
		state = DONE;
		lastUpdatedTextView.setText("最近更新:" + Util.getNowDateString());
		changeHeaderViewByState();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		lastUpdatedTextView.setText("最近更新:" + Util.getNowDateString());
		super.setAdapter(adapter);
	}

	/**
	 * Keeps the caller's listener; this view stays the real one and passes every call on.
	 */
	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		mOnScrollListener = l;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// True only when the last row, footer included, is on screen.
		isRefreshFoot = firstVisibleItem + visibleItemCount == totalItemCount;
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads the next page at the bottom, with no refresh running, and only after a drag up,
		// so a pull-down on a short list does not also load more.
		if (isRefreshFoot && isAddMoreItemView && mMoreItemView.getVisibility() == VISIBLE
				&& state == DONE && mLoadMoreStartY1 > mLoadMoreStartY2) {
			Util.log(TAG, "load more");
			mMoreItemView.load();
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLoadMoreStartY1 = y;
			mLoadMoreStartY2 = y;
			if (isRefreshable && getFirstVisiblePosition() == 0 && !isRecored) {
				isRecored = true;
				startY = y;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (isRefreshable && state != REFRESHING) {
				if (state == PULL_To_REFRESH) {
					state = DONE;
					changeHeaderViewByState();
				}
				if (state == RELEASE_To_REFRESH) {
					state = REFRESHING;
					changeHeaderViewByState();
					if (refreshListener != null) {
						refreshListener.onRefresh();
					}
				}
			}
			isRecored = false;
			isBack = false;
			break;

		case MotionEvent.ACTION_MOVE:
			mLoadMoreStartY2 = y;
			if (!isRefreshable) {
				break;
			}
			if (!isRecored && getFirstVisiblePosition() == 0) {
				isRecored = true;
				startY = y;
			}
			// While refreshing the header does not follow the finger.
			if (state != REFRESHING && isRecored) {
				if (state == RELEASE_To_REFRESH) {
					setSelection(0);
					// pushed back under the header height, or all the way up
					if ((y - startY) / RATIO < headContentHeight && (y - startY) > 0) {
						state = PULL_To_REFRESH;
						changeHeaderViewByState();
					} else if (y - startY <= 0) {
						state = DONE;
						changeHeaderViewByState();
					}
				}
				if (state == PULL_To_REFRESH) {
					setSelection(0);
					if ((y - startY) / RATIO >= headContentHeight) {
						state = RELEASE_To_REFRESH;
						isBack = true;
						changeHeaderViewByState();
					} else if (y - startY <= 0) {
						state = DONE;
						changeHeaderViewByState();
					}
				}
				if (state == DONE && y - startY > 0) {
					state = PULL_To_REFRESH;
					changeHeaderViewByState();
				}
				if (state == PULL_To_REFRESH || state == RELEASE_To_REFRESH) {
					headView.setPadding(0, (y - startY) / RATIO - headContentHeight, 0, 0);
				}
			}
			break;
		default:
			break;
		}
		// Always passed on, so normal scrolling keeps working during a pull.
		return super.onTouchEvent(event);
	}

	// 当状态改变时候，调用该方法，以更新界面
	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_To_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			tipsTextview.setVisibility(View.VISIBLE);
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.startAnimation(animation);
			tipsTextview.setText("松开刷新");
			break;
		case PULL_To_REFRESH:
			progressBar.setVisibility(View.INVISIBLE);
			tipsTextview.setVisibility(View.VISIBLE);
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			// 是由RELEASE_To_REFRESH状态转变来的
			if (isBack) {
				isBack = false;
				arrowImageView.startAnimation(reverseAnimation);
			}
			tipsTextview.setText("下拉刷新");
			break;
		case REFRESHING:
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.INVISIBLE);
			tipsTextview.setText("正在刷新...");
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			break;
		case DONE:
			headView.setPadding(0, -1 * headContentHeight, 0, 0);
			progressBar.setVisibility(View.INVISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setImageResource(R.drawable.xllist_goicon);
			tipsTextview.setText("下拉刷新");
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			break;
		}
	}

	// =============================== "more" footer

	public void setOnLoadListener(MoreItemView.OnLoadListener listener) {
		mMoreItemView.setOnLoadListener(listener);
	}

	/**
	 * Attaches the footer once; it stays hidden until showMoreItemView.
	 */
	public void addMoreItemView() {
		if (!isAddMoreItemView) {
			addFooterView(mMoreItemView, null, false);
			isAddMoreItemView = true;
		}
	}

	public void showMoreItemView() {
		mMoreItemView.setVisibility(VISIBLE);
	}

	public void unShowMoreItemView() {
		mMoreItemView.setVisibility(GONE);
	}

	public void haveMoreItem() {
		mMoreItemView.setState(MoreItemView.STATE_MORE);
	}

	public void noMoreItem() {
		mMoreItemView.setState(MoreItemView.STATE_NONE);
	}

	public void loadingItem() {
		mMoreItemView.setState(MoreItemView.STATE_GETTING);
	}
}
