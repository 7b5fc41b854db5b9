/*
 * A ListView that adds pull-down refresh through a hidden header and pull-up loading through a
 * ReconsMoreItemView footer. onTouchEvent drives the header through the states DONE,
 * PULL_To_REFRESH, RELEASE_To_REFRESH and REFRESHING, and changeHeaderViewByState redraws the
 * header for each state. Refresh and load-more requests go out through OnRefreshListener and
 * OnLoadMoreListener. The caller then reports the result with onLoadComplete. onLoadMoreComplete
 * then updates the footer, and it may chain another load or post a Handler message that inserts
 * the adapter's empty view. The adapter must be a ReconsHeadFootAdapter, because footer and
 * empty-view handling goes through its extra methods.
 */
package com.cyvolio.walkbox.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvolio.walkbox.R;
import com.cyvolio.walkbox.utils.Util;

import java.util.Date;
import java.util.List;

/**
 * 一个实现下拉刷新的列表控件。
 */
public class ReconsPulldownListView extends ListView implements
		AbsListView.OnScrollListener {

	private static final String TAG = "ReconsPulldownListView";

	/**
	 * Header states kept in mPullRefreshState; LOADING is only tested for, and no code path
	 * assigns it.
	 */
	private final static int RELEASE_To_REFRESH = 0;
	private final static int PULL_To_REFRESH = 1;
	private final static int REFRESHING = 2;
	private final static int DONE = 3;
	private final static int LOADING = 4;

	// 实际的padding的距离与界面上偏移距离的比例
	private final static int RATIO = 3;

	private LayoutInflater inflater;

	private LinearLayout headView;

	private TextView tipsTextview;
	private TextView lastUpdatedTextView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;

	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;

	// 用于保证startY的值在一个完整的touch事件中只被记录一次
	private boolean isRecored;

	private int headContentWidth;
	private int headContentHeight;

	/**
	 * Touch Y at which the current pull began, recorded only once per gesture while the first list
	 * position is visible.
	 */
	private int startY;
	private int firstItemIndex;

	/**
	 * Y at ACTION_DOWN and latest Y at ACTION_MOVE; onScrollStateChanged treats Y1 > Y2, a finger
	 * moved upward, as a pull-up for load-more.
	 */
	private int mLoadMoreStartY1;
	private int mLoadMoreStartY2;

	/**
	 * Starts as DONE; every change is followed by changeHeaderViewByState so the header matches
	 * it.
	 */
	private int mPullRefreshState;// 当前状态

	/**
	 * Becomes true only through setOnRefreshListener and false through removePulldownListView;
	 * while false, touches only feed the load-more Y values.
	 */
	private boolean isRefreshable;
	/**
	 * Set when the pull crosses into RELEASE_To_REFRESH so a later return to PULL_To_REFRESH plays
	 * the reverse arrow animation once.
	 */
	private boolean isBack;
	private OnScrollListener mOnScrollListener;

	/**
	 * True while the last adapter item is on screen, as computed in onScroll.
	 */
	private boolean isRefreshFoot;
	/**
	 * Holds the last non-null item click listener so it can be restored after the empty view has
	 * disabled clicks.
	 */
	private OnItemClickListener mOnItemClickListener;
	private ReconsHeadFootAdapter mAdapter;
	private ReconsMoreItemView mMoreItemView;

	/**
	 * Tracks whether mMoreItemView is currently registered as a footer, so adding and removing it
	 * are each done at most once.
	 */
	private boolean isAddMoreItemView = false;
    private EmptyView mEmptyView;
	/**
	 * Codes returned by getMoreItemState: the first three are the footer's own states, and
	 * STATE_GONE and STATE_NO_EMPTYVIEW are the values 3 and 5 returned when the footer is hidden
	 * or not registered.
	 */
	public static final int STATE_MORE = 0;
	public static final int STATE_GETTING = 1;
	public static final int STATE_NONE = 2;
	public static final int STATE_GONE = 3;

	public static final int STATE_NO_EMPTYVIEW = 5;
	public OnRefreshListener refreshListener;
	/**
	 * 标志
	 */
	public boolean mIsMoreItemLoading = false;

	/**
	 * doRefresh sets this to -10 and doPullRefresh sets it to -9; handler message 0 acts only at
	 * -10, and a failed load posts message 1 only when not -9.
	 */
	private int mEmptyViewCurrentStatus = -10;

	public ReconsPulldownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ReconsPulldownListView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * 
	 * @Title: addMoreItemView
	 * @Description: 注册MoreItemView.
	 * @return void
	 */
	public void addMoreItemView() {
		// Footer registration is not selectable, and the flag makes repeated calls no-ops.
		if (!isAddMoreItemView) {
			addFooterView(mMoreItemView, null, false);
			isAddMoreItemView = true;
		}
	}

	/**
	 * @Description: 删除刷新控件
	 */
	public void removePulldownListView() {
		// Only the header view is removed; disabling isRefreshable makes onTouchEvent skip all
		// pull handling.
		removeHeaderView(headView);
		isRefreshable = false;
	}

	/**
	 * 在ListView中添加一个头Layout，作为下来刷新的头控件。
	 * 
	 * @param context
	 */
	private void init(Context context) {
		setCacheColorHint(context.getResources().getColor(R.color.transparent));
		inflater = LayoutInflater.from(context);

		headView = (LinearLayout) inflater.inflate(R.layout.head, null);

		arrowImageView = (ImageView) headView
				.findViewById(R.id.head_arrowImageView);
		arrowImageView.setMinimumWidth(70);
		arrowImageView.setMinimumHeight(50);
		progressBar = (ProgressBar) headView
				.findViewById(R.id.head_progressBar);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView
				.findViewById(R.id.head_lastUpdatedTextView);

		// The header has no parent yet, so it is measured by hand to learn its natural height
		// before any layout pass.
		measureView(headView);
		headContentHeight = headView.getMeasuredHeight();
		headContentWidth = headView.getMeasuredWidth();

		// A negative top padding equal to the header height pushes the whole header above the
		// list, hiding it until the user pulls.
		headView.setPadding(0, -1 * headContentHeight, 0, 0);

		headView.invalidate();

		addHeaderView(headView, null, false);
		// The list listens to its own scrolling; the public setOnScrollListener override only
		// stores the caller's listener, and the callbacks forward to it.
		super.setOnScrollListener(this);

		animation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);

		reverseAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);

		mPullRefreshState = DONE;
		isRefreshable = false;

		// The footer starts hidden in the loading state, so loadMoreData's visibility check blocks
		// loading until setMoreItemState shows it.
		mMoreItemView = new ReconsMoreItemView(context);
		mMoreItemView.setVisibility(GONE);
		mMoreItemView.setState(ReconsMoreItemView.STATE_GETTING);
		addMoreItemView();
	}

	@Override
	public void setOnItemClickListener(
			AdapterView.OnItemClickListener onItemClickListener) {
		// A null listener is passed to the list but not stored, so the handler can disable clicks
		// while mOnItemClickListener survives for onLoadMoreComplete to restore.
		if (onItemClickListener != null) {
			mOnItemClickListener = onItemClickListener;
		}
		super.setOnItemClickListener(onItemClickListener);
	}

	public void onScroll(AbsListView arg0, int firstVisiableItem,
			int visibleItemCount, int totalItemCount) {
		firstItemIndex = firstVisiableItem;
		Util.log("PulldownListView", "onScroll " + firstVisiableItem);
		// For example, first 10, visible 5 and total 15 means the last item is showing.
		if ((firstVisiableItem + visibleItemCount == totalItemCount)) {
			isRefreshFoot = true;
		} else {
			isRefreshFoot = false;
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(arg0, firstVisiableItem,
					visibleItemCount, totalItemCount);
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Util.log("PulldownListView", "onScrollStateChanged " + scrollState);
		// Load more only when the bottom is reached, the footer is registered, no pull refresh is
		// under way, and the last gesture moved upward.
		if (isRefreshFoot && isAddMoreItemView
				&& mPullRefreshState == DONE
				&& mLoadMoreStartY1 > mLoadMoreStartY2) {
			Util.log("FolderActivity", "isRefreshFoot----" + isRefreshFoot);
			loadMoreData();
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	/**
	 * The listener is stored for forwarding and is never registered with the list itself, which
	 * keeps this class as the real scroll listener.
	 */
	public void setOnScrollListener(
			android.widget.AbsListView.OnScrollListener l) {
		mOnScrollListener = l;
	}

	/**
	 * @Title: onTouchEvent
	 * @Description: 处理用户在ListView上touch事件，上拉下拉的处理。
	 * @param event
	 * @return
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	public boolean onTouchEvent(MotionEvent event) {

		// The touch is always handed to ListView afterwards, so normal scrolling keeps working
		// alongside the pull handling.
		if (isRefreshable) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLoadMoreStartY1 = (int) event.getY();
				// startY is recorded only if the list is already at its top when the finger goes
				// down; otherwise ACTION_MOVE records it once the top is reached.
				if (getFirstVisiblePosition() == 0 && !isRecored) {
					isRecored = true;
					startY = (int) event.getY();
				}
				break;

			case MotionEvent.ACTION_UP:

				// Releasing short of the threshold hides the header again, and releasing past it
				// starts a refresh; no state change happens while a refresh is already running.
				if (mPullRefreshState != REFRESHING
						&& mPullRefreshState != LOADING) {
					if (mPullRefreshState == PULL_To_REFRESH) {
						mPullRefreshState = DONE;
						changeHeaderViewByState();
					}

					if (mPullRefreshState == RELEASE_To_REFRESH) {
						mPullRefreshState = REFRESHING;
						changeHeaderViewByState();
						doPullRefresh();
					}
				}

				// Resetting the flags lets the next gesture record a fresh startY.
				isRecored = false;
				isBack = false;
				break;
			case MotionEvent.ACTION_MOVE:
				int tempY = (int) event.getY();
				// While the finger moves, this Y is taken on every event, so it holds the finger's
				// position at the latest move.
				mLoadMoreStartY2 = (int) event.getY();
				if (!isRecored && getFirstVisiblePosition() == 0) {
					isRecored = true;
					startY = tempY;
				}

				if (mPullRefreshState != REFRESHING && isRecored
						&& mPullRefreshState != LOADING) {
					// 保证在释放的过程中，仅仅只更新header的状态。
					if (mPullRefreshState == RELEASE_To_REFRESH) {
						// 下拉移动大于距离
						setSelection(0);

						// Drag distance is divided by RATIO, which is 3, before being compared
						// with the header height, so the finger must travel three header heights
						// to reach RELEASE_To_REFRESH.
						if (((tempY - startY) / RATIO < headContentHeight)
								&& (tempY - startY) > 0) {
							mPullRefreshState = PULL_To_REFRESH;
							changeHeaderViewByState();
						}
						// 下拉快一执行就松手了。。。。
						else if (tempY - startY <= 0) {
							mPullRefreshState = DONE;
							changeHeaderViewByState();
						}
					}

					// 下拉移动不超过距离，处理PULl_To_REFRESH状态时候的变化
					if (mPullRefreshState == PULL_To_REFRESH) {
						// Pins the list to its first row so the drag pulls the header instead of
						// scrolling the content.
						setSelection(0);

						// With a 60 px header, a 180 px drag gives 180/3 = 60, which is not below
						// 60, so the state becomes RELEASE_To_REFRESH.
						if ((tempY - startY) / RATIO >= headContentHeight) {
							mPullRefreshState = RELEASE_To_REFRESH;
							isBack = true;
							changeHeaderViewByState();
						} else if (tempY - startY <= 0) {
							mPullRefreshState = DONE;
							changeHeaderViewByState();
						}
					}

					// 未曾移动一点距离然后放手,不刷新
					if (mPullRefreshState == DONE) {
						// Any downward movement from DONE starts a pull; the checks run in
						// sequence, so the same event can then set the padding below.
						if (tempY - startY > 0) {
							mPullRefreshState = PULL_To_REFRESH;
							changeHeaderViewByState();
						}
					}

					// Integer division makes the header reveal in steps; for example, a 60 px
					// header dragged 90 px gets padding -60 + 30 = -30, half visible.
					if (mPullRefreshState == PULL_To_REFRESH) {
						headView.setPadding(0, -1 * headContentHeight
								+ (tempY - startY) / RATIO, 0, 0);

					}

					// Past the threshold the padding goes positive, so the header moves down away
					// from the top with a gap above it.
					if (mPullRefreshState == RELEASE_To_REFRESH) {
						headView.setPadding(0, (tempY - startY) / RATIO
								- headContentHeight, 0, 0);
					}
				}
				break;
			default:
				break;
			}
		} else {
			// Without a refresh listener only the load-more start and end Y values are tracked.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLoadMoreStartY1 = (int) event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				mLoadMoreStartY2 = (int) event.getY();
				break;
			default:
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	// 当状态改变时候，调用该方法，以更新界面
	private void changeHeaderViewByState() {
		switch (mPullRefreshState) {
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
				// The flag is consumed here so the reverse animation plays only on the first
				// redraw after leaving RELEASE_To_REFRESH.
				isBack = false;
				arrowImageView.clearAnimation();
				arrowImageView.startAnimation(reverseAnimation);

				tipsTextview.setText("下拉刷新");
			} else {
				tipsTextview.setText("下拉刷新");
			}
			break;

		case REFRESHING:

			// Zero padding shows the full header for the whole refresh, until DONE hides it again.
			headView.setPadding(0, 0, 0, 0);

			progressBar.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.INVISIBLE);
			tipsTextview.setText("正在刷新...");
			lastUpdatedTextView.setVisibility(View.VISIBLE);

			break;
		case DONE:
			// Restores the arrow image and hides the header by moving it back above the list.
			headView.setPadding(0, -1 * headContentHeight, 0, 0);
			progressBar.setVisibility(View.INVISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setImageResource(R.drawable.xllist_goicon);
			tipsTextview.setText("下拉刷新");
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * 
	 * @Title: setOnRefreshListener
	 * @Description: 设置刷新控件的监听。
	 * @param ol
	 * @return void
	 */
	public void setOnRefreshListener(OnRefreshListener ol) {
		this.refreshListener = ol;
		// Registering a listener is the only thing that turns on pull-to-refresh handling in
		// onTouchEvent.
		isRefreshable = true;
	}

	/**
	 * 用户处理下拉刷新时，当刷新结束的时候，调用此方法以隐藏刷新头。
	 * 
	 * @param isSuccessful
	 *            ，控制是否刷新成功.
	 * @param isAppend
	 *            ，控制加载到数据和已有数据是否续接。true,续接；false,重新加载
	 */
	public void onLoadComplete(boolean isSuccessful, boolean isAppend) {
		// A non-append result means the data was reloaded, so the refresh header is closed; footer
		// and empty-view handling runs in both cases.
		if (!isAppend) {
			onRefreshComplete();
		}
		onLoadMoreComplete(isSuccessful);
	}

	/**
	 * 
	 * @Title: onRefreshComplete
	 * @Description: 刷新完成。
	 * @return void
	 */
	public void onRefreshComplete() {
		mPullRefreshState = DONE;

		lastUpdatedTextView.setText("最近更新:" + new Date().toLocaleString());
		changeHeaderViewByState();
	}

	/**
	 * 
	 * @Title: doRefresh
	 * @Description: 执行刷新动作.
	 * @return void
	 */
	public void doRefresh() {
		if (refreshListener != null) {
			mEmptyViewCurrentStatus = -10;
			// While a load-more is still in progress the refresh is skipped and only the header is
			// reset with a new timestamp.
			if (!mIsMoreItemLoading) {
				if (mPullRefreshState == DONE) {
					// Clearing the adapter's footers before reloading removes any old empty view;
					// this step runs only when no pull refresh is showing.
					mAdapter.clearFootViews();

					// If nothing is loaded yet, message 0 fires after 100 ms to show the empty
					// view, provided doPullRefresh has not changed the status in the meantime.
					if (getRealCount() == 0) {
						mHandler.sendEmptyMessageDelayed(0, 100);

					}
				}
				refreshListener.onRefresh();
			} else {
				mPullRefreshState = DONE;
				lastUpdatedTextView.setText("最近更新:"
						+ new Date().toLocaleString());
				changeHeaderViewByState();
			}
		}
	}

	/**
	 * @return void
	 * @Description: 下拉刷新
	 */
	public void doPullRefresh() {
		if (refreshListener != null) {
			// Unlike doRefresh, this neither clears footers nor schedules the empty view, and the
			// -9 status stops message 0 and a failed load from showing one.
			mEmptyViewCurrentStatus = -9;
			if (!mIsMoreItemLoading) {
				refreshListener.onRefresh();
			} else {
				mPullRefreshState = DONE;
				lastUpdatedTextView.setText("最近更新:"
						+ new Date().toLocaleString());
				changeHeaderViewByState();
			}
		}
	}

	/**
	 * @param child
	 * @Description: 测量view
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// The width spec is built from an unspecified parent size of zero; the height is exact if
		// the layout params give a positive height, and unspecified otherwise, so the header
		// reports its natural height.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * 
	 * @ClassName: OnRefreshListener
	 * @Description: 监听刷新动作。
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	}

	public void setAdapter(ListAdapter adapter) {
		lastUpdatedTextView.setText("最近更新:" + new Date().toLocaleString());
		// The adapter must be a ReconsHeadFootAdapter, because the cast throws ClassCastException
		// for any other type.
		mAdapter = (ReconsHeadFootAdapter) adapter;
		super.setAdapter(adapter);
	}

	private void setMoreItemState(int state) {
		// Registers the footer if it was removed, then shows it in the given state.
		addMoreItemView();
		mMoreItemView.setVisibility(VISIBLE);
		mMoreItemView.setState(state);
	}

	public void unShowMoreItemView() {
		addMoreItemView();
		mMoreItemView.setVisibility(GONE);
	}

	public void removeMoreItemView() {
		// Guarded by the flag so removing twice is a no-op.
		if (isAddMoreItemView) {
			removeFooterView(mMoreItemView);
			isAddMoreItemView = false;
		}
	}

	/**
	 * 加载更多，调用监听。
	 */
	public void loadMoreData() {
		// Needs a listener, a registered and visible footer, a state other than STATE_NONE, and no
		// load already running; setting mIsMoreItemLoading then blocks reentry and refreshes until
		// onLoadMoreComplete.
		if (mOnLoadMoreListener != null && isAddMoreItemView
				&& getMoreItemState() != STATE_NONE
				&& mMoreItemView.getVisibility() == View.VISIBLE
				&& !mIsMoreItemLoading) {
			mIsMoreItemLoading = true;
			// The value 1 equals STATE_GETTING, so the footer switches to its loading look unless
			// it already shows it.
			if(1 != getMoreItemState()){
				setMoreItemState(1);
			}
			mOnLoadMoreListener.loadMoreData();
		}
	}

	private int getRealCount() {

		// The count comes from the adapter's getMyCount, and it is 0 when no adapter has been set.
		return mAdapter != null ? mAdapter.getMyCount() : 0;
	}

	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case 0: {
				// Acts only if no pull refresh or load result has changed the status since
				// doRefresh posted this message, and only if the list is still empty and idle.
				if (mEmptyViewCurrentStatus == -10) {

					if (getRealCount() == 0 && !mIsMoreItemLoading) {
						Rect r = new Rect();
						getGlobalVisibleRect(r);
						
						// The list's visible height on screen; a zero height falls back to 310 dp.
						int a = r.bottom -r.top;
						
						if(a==0)
							a = Util.dip2px(getContext(), 310);
							
						// b is the total measured height of the adapter's header views, subtracted
						// so the empty view centres in the space below them.
						int b = 0;
						if (mAdapter != null) {
							
                            if (mAdapter.getHeadViews().size() != 0) {
                                for(int i=0;i<mAdapter.getHeadViews().size();i++){
                                	b += mAdapter.getHeadViews().get(i).getMeasuredHeight();
                                }
                            }

                            mEmptyView = (EmptyView) mAdapter.getEmptyView(0);
                            if (mEmptyView != null) {
                                mAdapter.addFootView(mEmptyView);
                                // For example, a = 800, b = 100 and 30 dp = 60 px give a top
                                // padding of 700/2 - 60 = 290.
                                mEmptyView.setPadding(0, (a-b)/2 - Util.dip2px(getContext(), 30), 0, 0);
                                // Clicks are turned off while the empty view is listed; the stored
                                // listener is kept and restored at the end of onLoadMoreComplete.
                                setOnItemClickListener(null);
                            }
						}
					} else {
						// Once data has arrived, any empty view from an earlier message is taken
						// out.
						if (mEmptyView != null && mAdapter != null)
							mAdapter.removeFootView(mEmptyView);
					}
				}
				break;
			}
			case 1: {
				// Shown after a failed load with no data: uses the adapter's empty view 1 and the
				// list's laid-out height, with the same centring as message 0.
				int x = getHeight();

				if (mAdapter != null) {
					mEmptyView = (EmptyView) mAdapter.getEmptyView(1);
					if (mEmptyView != null) {
						int b = 0;
						mAdapter.addFootView(mEmptyView);
						
                        List<View> lv = mAdapter.getHeadViews();

                        if (lv.size() != 0) {
                            for(int i=0;i<lv.size();i++){
                            	b += lv.get(i).getMeasuredHeight();
                            }
						}
                        mEmptyView.setPadding(0, (x-b)/2 - Util.dip2px(getContext(), 30), 0, 0);
						setOnItemClickListener(null);
					}
				}
				break;
			}
			case 2: {
				int y = getHeight();
				if (mAdapter != null) {
					mEmptyView = (EmptyView) mAdapter.getEmptyView(2);
					if (mEmptyView != null) {
						int b = 0;
						mAdapter.addFootView(mEmptyView);
						
                        List<View> lv = mAdapter.getHeadViews();

                        if (lv.size() != 0) {
                            for(int i=0;i<lv.size();i++){
                            	b += lv.get(i).getMeasuredHeight();
                            }
                        }
                        // Shown when loading finished with no data remaining; same centring as
                        // message 1, but raised by 115 dp instead of 30 dp.
                        mEmptyView.setPadding(0, (y-b)/2 - Util.dip2px(getContext(), 115), 0, 0);
						setOnItemClickListener(null);
					}
				}
				break;
			}

			default:
				break;
			}
		}
	};

	/**
	 * @Description: 上拉加载完成。
	 * @param isSuccessful
	 *            ，控制是否加载成功。
	 */
	private void onLoadMoreComplete(boolean isSuccessful) {

		// The loading flag is cleared first so the chained loadMoreData call below can run.
		mIsMoreItemLoading = false;
		getHeight();
		getMeasuredHeight();
		
		if (mOnLoadMoreListener != null && isAddMoreItemView) {
			if (isSuccessful) {
				// isDataRemain decides whether the footer offers more or shows that the end has
				// been reached.
				if (mOnLoadMoreListener.isDataRemain()) {
					setMoreItemState(STATE_MORE);
					if (mEmptyView != null) {
						mAdapter.removeFootView(mEmptyView);
					}
					
					//总数
					int a = getRealCount();
					//最后一个显示的Item
					int b = getLastVisiblePosition();
					// If the count does not exceed the visible span plus 3, the list is treated as
					// not yet full and another load starts at once; for example, count 10 with
					// positions 0 to 12 gives 10 > 15, which is false, so it loads again.
					int c = getFirstVisiblePosition();
					//判断显示的Items是否已经超过了列表高度
					if(a > Math.abs(b-c)+3 && b!= -1){
					}else{
						loadMoreData();
					}
				} else {

					int a = getRealCount();
					// An empty finished list gets empty view 2 and a hidden footer, and it returns
					// before the click listener is restored.
					if (a == 0) {
						mEmptyViewCurrentStatus = STATE_NONE;
						mHandler.sendEmptyMessage(2);
						unShowMoreItemView();
						return;
					}

					if (mEmptyView != null) {
						mAdapter.removeFootView(mEmptyView);
					}

					setMoreItemState(STATE_NONE);
				}
			} else {
				// A failed load with no data hides the footer, and it shows empty view 1 unless
				// the load came from a pull refresh.
				if (getRealCount() == 0) {
					if (mEmptyViewCurrentStatus != -9) {
						mEmptyViewCurrentStatus = 1;
						mHandler.sendEmptyMessage(1);
					}

					unShowMoreItemView();
					return;
				}

				if (mEmptyView != null) {
					mAdapter.removeFootView(mEmptyView);
				}
				// After a failure with data present, the footer returns to STATE_MORE so the user
				// can retry, unless the end was already reached.
				if (getMoreItemState() != STATE_NONE) {
					setMoreItemState(STATE_MORE);
				}
			}
		} else {
			// Without a load-more listener, or with the footer unregistered, both the empty view
			// and the footer are removed.
			if (mEmptyView != null) {
				mAdapter.removeFootView(mEmptyView);
			}
			removeMoreItemView();
		}
		// Restores the listener that the empty-view messages may have cleared.
		setOnItemClickListener(mOnItemClickListener);
		Util.log("FolderActivity", "one time over");
	}

	private OnLoadMoreListener mOnLoadMoreListener;

	/**
	 * @Description: 设置回调的接口。
	 * @param ol
	 */
	public void setOnLoadMoreListener(OnLoadMoreListener ol) {
		// Only the first non-null listener sticks, and later calls are ignored.
		if (mOnLoadMoreListener == null) {
			mOnLoadMoreListener = ol;
		}
	}

	/**
	 * @Title: getMoreItemState.
	 * @Description: 获取showMoreItem的状态.
	 */
	public int getMoreItemState() {
		// Returns 5 when the footer is not registered, 3 when it is hidden, and otherwise the
		// footer's own state.
		return isAddMoreItemView ? (mMoreItemView.getVisibility() == View.VISIBLE) ? mMoreItemView
				.getState() : 3 : 5;

	}

	/**
	 * 
	 * @ClassName: OnLoadMoreListener
	 * @Description: 加载更多时的回调监听
	 */
	public interface OnLoadMoreListener {
		public void loadMoreData();

		/**
		 * Asked after each successful load to decide whether the footer offers more.
		 */
		public boolean isDataRemain();
	}
}
