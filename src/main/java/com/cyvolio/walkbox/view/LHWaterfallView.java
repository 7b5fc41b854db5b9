/*
 * Lays out adapter items in several side-by-side vertical columns, one per adapter row index, and
 * scrolls and fills each one on its own inside one ViewGroup. The adapter supplies the row count,
 * the item count of each row, a size ratio and a view for each item. AdapterDataSetObserver copies
 * the item counts and calls layoutChildren, which rebuilds each row downward from its first
 * visible position. Touch moves go from onTouchEvent to scroll, which shifts rows, drops children
 * that left the view and fills the gaps; flings call scroll repeatedly from FlingRunnable. State
 * for each row lives in parallel arrays indexed by row, all sized in setAdapter, so setAdapter
 * must run before the view is measured or touched.
 */
package com.cyvolio.walkbox.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.cyvolio.walkbox.R;
import com.cyvolio.walkbox.utils.Util;

import java.lang.reflect.Array;

/**
 * 自定义瀑布流视图，按列（row）排列子View并纵向滚动，支持增量刷新
 */
public class LHWaterfallView extends ViewGroup {

    /**
     * Each row's child array starts with ARRAY_INITIAL_CAPACITY slots and grows by
     * ARRAY_CAPACITY_INCREMENT in addInArray when it is full, e.g. from 12 to 24 slots when a
     * thirteenth view is added.
     */
    private static final int ARRAY_CAPACITY_INCREMENT = 12;
    private static final int ARRAY_INITIAL_CAPACITY = 12;

    /**
     * Regular layout - usually an unsolicited layout from the view system
     */
    static final int LAYOUT_MODE_NORMAL = 0;

    /**
     * Force the layout to start from the top
     */
    static final int LAYOUT_MODE_FROCETOP = 1;

    /**
     * REST is idle, DOWN means a finger is down but has not passed the slop, SCROLL means dragging
     * and FLING means FlingRunnable is animating; FlingRunnable.run only keeps going while the
     * mode is FLING.
     */
    static final int TOUCH_MODE_REST = -1;

    static final int TOUCH_MODE_DOWN = 0;

    static final int TOUCH_MODE_TAP = 1;

    static final int TOUCH_MODE_DONE_WAITING = 2;

    static final int TOUCH_MODE_SCROLL = 3;

    static final int TOUCH_MODE_FLING = 4;

    private static final String TAG = "LHWaterfallView";

    private WaterfallAdapter mAdapter;

    private RecycleBin mRecycler;

    private OnScrollListener mOnScrollListener;

    /**
     * Row count, taken from the adapter in setAdapter; it is 0 before that, so loops over rows do
     * nothing.
     */
    private int mNumRow;

    /**
     * Number of live entries at the front of each mChildren[row]; the slots after it hold null.
     */
    private int[] mChildrenCount;

    private int mCacheColorHint;

    /**
     * Fallback value only; init replaces it with the platform's scaled touch slop.
     */
    private int mTouchSlop = 3;

    private boolean mSmoothScrollbarEnabled = true;

    int mTouchMode = TOUCH_MODE_REST;

    /**
     * Read by layoutChildren: NORMAL keeps each row's current first-child top and trims children
     * above the view, FROCETOP starts rows at top 0 without trimming. scrollToTop and the data
     * observer set it, and it stays until one of them changes it.
     */
    int mLayoutMode = LAYOUT_MODE_NORMAL;

    /**
     * When set to true, calls to requestLayout() will not propagate up the parent hierarchy. This is
     * used to layout the children during a layout pass.
     */
    private boolean mBlockLayoutRequests = false;

    /**
     * Only updated when a listener is set, so reportScrollStateChange sends each change once.
     */
    private int mLastScrollState = OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * Set by the observer; while it is true, makeAndAddView skips active views and layoutChildren
     * scraps old children. Only reset() clears it.
     */
    private boolean mDataChanged;

    int mLastY;

    /**
     * Y of the last handled touch. In DOWN mode it stays at the press point, so the slop test
     * measures the total travel; in SCROLL mode it follows each event, so scroll gets the change
     * from one event to the next.
     */
    float mlastMotionY;

    /**
     * Column width computed in onMeasure; it gives each child's width, its height through the
     * adapter ratio, and each row's left edge.
     */
    private int mItemWidth;

    /**
     * Horizontal gap: onMeasure takes it off the total width once and off each column once, and
     * setupChild uses it to space the row left edges.
     */
    private int mDividerWidth = 5;

    /**
     * Vertical gap that fillDown, fillUp and fillGap leave between neighbouring children of a row.
     */
    private int mDividerHeight = 5;

    /**
     * Created on the first fling and reused after that.
     */
    private FlingRunnable mFlingRunnable;

    private VelocityTracker mVelocityTracker;

    /**
     * Fling threshold and cap, both in pixels per second, read from ViewConfiguration in init.
     */
    private int mMinimumVelocity;

    private int mMaximumVelocity;

    /**
     * Parent width spec saved in onMeasure so that setupChild can build child width specs outside
     * a measure pass.
     */
    private int mWidthMeasureSpec;

    private Context mContext;

    private AdapterDataSetObserver mDataSetObserver;

    /**
     * Out-parameter for obtainView: element 0 tells whether the returned view is the reused scrap
     * view.
     */
    final boolean[] mIsScrap = new boolean[1];

    /** Adapter position of the first visible child in each row */
    private int[] mFirstVisiblePosition;

    /**
     * Row tops saved by pause and used once by layoutChildren, which then stores -1 to mean none.
     * The new arrays from setAdapter hold 0, so the first layout starts each row at top 0.
     */
    private int[] mFirstVisibleViewTop;

    /**
     * Item count of each row as last copied from the adapter by the observer; layoutChildren
     * throws if it no longer matches the adapter.
     */
    private int[] mItemCount;

    /**
     * Attached views of each row, in top-to-bottom order; index 0 shows adapter position
     * mFirstVisiblePosition[row]. This array is kept apart from the ViewGroup's own child list,
     * whose order can differ.
     */
    private View[][] mChildren;

    public LHWaterfallView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    /**
     * Turns on clicks, drawing and vertical scrollbars from the scrollbar styleable, then reads
     * the slop and fling velocity limits scaled for the display.
     */
    private void init() {
        setClickable(true);
        setFocusableInTouchMode(true);
        setWillNotDraw(false);
        setAlwaysDrawnWithCacheEnabled(false);

        final TypedArray arry = mContext.obtainStyledAttributes(R.styleable.scrollbar);

        setVerticalScrollBarEnabled(true);
        // initializeScrollbars reads the attributes from the array, so recycle must come after it.
        initializeScrollbars(arry);
        arry.recycle();
        awakenScrollBars();

        final ViewConfiguration configuration = ViewConfiguration.get(mContext);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();

        mRecycler = new RecycleBin();
    }

    /**
     * Enters SCROLL mode once the distance moved since the press is larger than the touch slop; it
     * then tells the listener, asks ancestors to stop intercepting and returns true. Only the size
     * of the delta counts, e.g. -12 with a slop of 8 starts a scroll.
     */
    private boolean startScrollIfNeeded(int y) {
        final int deltaY = y;
        final int distance = Math.abs(deltaY);

        if (distance > mTouchSlop) {
            mTouchMode = TOUCH_MODE_SCROLL;
            setPressed(false);
            reportScrollStateChange(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            requestDisallowInterceptTouchEvent(true);
            return true;
        }
        return false;
    }

    /**
     * Handles drag scrolling and flings. It always returns true, so once the view gets the down
     * event it keeps the whole gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // One tracker collects the gesture from its first event until UP or CANCEL recycles it.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                switch (mTouchMode) {
                    // A press during a fling switches to SCROLL. FlingRunnable.run returns on any
                    // mode other than FLING, so the fling stops on its next frame and the drag
                    // carries on without a new slop check.
                    case TOUCH_MODE_FLING:
                        mTouchMode = TOUCH_MODE_SCROLL;
                        reportScrollStateChange(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                        break;
                    default:
                        mTouchMode = TOUCH_MODE_DOWN;
                        break;
                }

                mlastMotionY = ev.getY();
                break;

            case MotionEvent.ACTION_MOVE: {
                final int y = (int) ev.getY();
                // Measured from the press point while waiting for the slop, or from the previous
                // event while scrolling; a positive value means the finger moved down.
                int deltaY = (int) (y - mlastMotionY);

                switch (mTouchMode) {
                    case TOUCH_MODE_DOWN:
                    case TOUCH_MODE_TAP:
                    case TOUCH_MODE_DONE_WAITING:
                        startScrollIfNeeded(deltaY);
                        break;
                    case TOUCH_MODE_SCROLL:
                        // The first scroll after the slop is crossed uses the whole distance from
                        // the press point, because mlastMotionY only moves forward here.
                        scroll(deltaY);
                        mlastMotionY = ev.getY();
                        break;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                switch (mTouchMode) {
                    case TOUCH_MODE_SCROLL:
                        boolean ok = false;
                        // A fling runs only if there are children and no row blocks it in the loop
                        // below.
                        final int childCount = getChildCount();
                        if (childCount > 0) {
                            ok = true;
                            for (int i = 0; i < mNumRow; i++) {
                                View temp = getRowChildAt(i, 0);
                                // A row blocks the fling when it starts at item 0 with its first
                                // top at or below the top edge, has more items than attached
                                // children, and its last child ends inside the view height.
                                if (mFirstVisiblePosition[i] == 0 && temp != null
                                        && temp.getTop() >= 0) {
                                    // The first item is top aligned
                                    if (mFirstVisiblePosition[i] + mChildrenCount[i] < mItemCount[i]) {
                                        temp = getRowChildAt(i, mChildrenCount[i] - 1);
                                        if (temp.getBottom() <= getHeight()) {
                                            // The last item is bottom aligned
                                            ok = false;
                                        }
                                    }
                                }
                            }

                            if (ok) {
                                final VelocityTracker velocityTracker = mVelocityTracker;
                                // Velocity in pixels per second, capped at the platform maximum in
                                // either direction.
                                velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);

                                final int initialVelocity = (int) velocityTracker.getYVelocity();
                                if (Math.abs(initialVelocity) > mMinimumVelocity) {
                                    if (mFlingRunnable == null) {
                                        mFlingRunnable = new FlingRunnable();
                                    }
                                    reportScrollStateChange(OnScrollListener.SCROLL_STATE_FLING);
                                    // The tracker gives a negative velocity when the finger moves
                                    // up. Negating it makes FlingRunnable produce negative deltas,
                                    // which scroll treats as moving the content up; e.g. an upward
                                    // flick of -3000 px/s starts the fling with 3000.
                                    mFlingRunnable.start(-initialVelocity);
                                } else {
                                    mTouchMode = TOUCH_MODE_REST;
                                    reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
                                }

                            } else {
                                mTouchMode = TOUCH_MODE_REST;
                                reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
                            }
                        } else {
                            mTouchMode = TOUCH_MODE_REST;
                            reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
                        }
                        break;

                    case TOUCH_MODE_DOWN:
                    case TOUCH_MODE_TAP:
                    case TOUCH_MODE_DONE_WAITING:
                        // A press that never passed the slop just returns to REST, and no scroll
                        // state is reported.
                        mTouchMode = TOUCH_MODE_REST;
                    default:
                        break;
                }

                // Recycled on UP so that the next DOWN obtains a fresh tracker.
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }

                invalidate();
                break;
            }

            // Cancel returns to REST and frees the tracker without starting a fling.
            case MotionEvent.ACTION_CANCEL:
                mTouchMode = TOUCH_MODE_REST;
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                break;

            default:
                break;

        }
        return true;
    }

    /**
     * Watches gestures headed for the children and takes them over once the finger moves past the
     * slop, or when a press arrives during a fling; in every other case the children keep the
     * events.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Recorded here so that the move check in this method, or onTouchEvent after
                // interception, measures from the press point.
                mlastMotionY = ev.getY();
                switch (mTouchMode) {
                    case TOUCH_MODE_FLING:
                        // Intercepting a press during a fling lets the DOWN branch of onTouchEvent
                        // turn the fling into a drag.
                        return true;
                    default:
                        mTouchMode = TOUCH_MODE_DOWN;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                switch (mTouchMode) {
                    case TOUCH_MODE_DOWN:
                        final int y = (int) ev.getY();
                        final int deltaY = (int) (y - mlastMotionY);
                        // Returning true sends a cancel to the child and routes the rest of the
                        // gesture to onTouchEvent, already in SCROLL mode.
                        if (startScrollIfNeeded(deltaY)) {
                            return true;
                        }
                        break;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                // An up that was never intercepted ends the wait and reports IDLE.
                mTouchMode = TOUCH_MODE_REST;
                reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
                break;
            }

        }

        return false;
    }

    /**
     * Sets the data behind this WaterfallView.
     * 
     * @param adapter The Adapter which is responsible for maintaining the data backing this
     *            waterfallView and for producing a view to represent an item in that data set.
     */
    public void setAdapter(WaterfallAdapter adapter) {
        // The adapter must be non-null, since getRowCount is called on it directly below.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        // reset runs before the arrays are replaced, so it clears the rows counted by the old
        // mNumRow.
        reset();

        mAdapter = adapter;
        mNumRow = mAdapter.getRowCount();
        mFirstVisiblePosition = new int[mNumRow];
        mFirstVisibleViewTop = new int[mNumRow];
        mItemCount = new int[mNumRow];
        // Creates mNumRow arrays of ARRAY_INITIAL_CAPACITY views each; addInArray replaces a row's
        // array when it fills up.
        mChildren = (View[][])Array.newInstance(View.class,new int[]{mNumRow,ARRAY_INITIAL_CAPACITY});
        mChildrenCount = new int[mNumRow];

        mRecycler.clear();

        mDataSetObserver = new AdapterDataSetObserver();
        mAdapter.registerDataSetObserver(mDataSetObserver);

        mRecycler.setViewTypeCount(mAdapter.getViewTypeCount());
        // DataSetObservable calls its observers synchronously, so this copies the item counts
        // through onChanged and lays out the children before setAdapter returns.
        mAdapter.notifyDataSetChanged();
    }

    public int getRowCount() {
        return mNumRow;
    }

    public int getDividerHeight() {
        return mDividerHeight;
    }

    /**
     * Returns the count from the last observer callback, which can lag behind the adapter until it
     * sends a notification.
     */
    public int getRowItemCount(int rowIndex) {
        return mItemCount[rowIndex];
    }

    /**
     * Clears the contents of this WaterfallView.
     */
    public void reset() {
        // Rows are cleared only when an adapter exists, because only then do the per-row arrays
        // exist. First positions go back to 0 so the next layout starts at the top;
        // mFirstVisibleViewTop is left as it is.
        if (mAdapter != null) {
            for (int i = 0; i < mNumRow; i++) {
                mFirstVisiblePosition[i] = 0;
                mItemCount[i] = 0;

                detachRowAllViewFromParent(i);

            }
        }
        // Clearing mDataChanged lets makeAndAddView look for active views again.
        mDataChanged = false;
        invalidate();
        requestLayout();
    }

    /**
     * The same clearing as reset, for one row; layoutChildren uses it for a row whose item count
     * is 0.
     */
    private void resetRow(int row) {
        mFirstVisiblePosition[row] = 0;
        mItemCount[row] = 0;
        detachRowAllViewFromParent(row);
    }

    /**
     * With smooth scrollbars the extent is counted in hundredths of an item: 100 for each attached
     * child across all rows, less the clipped parts of each row's first and last child. E.g. one
     * row of 5 children in a 1000-pixel view, first child top -50 and height 200, last child
     * bottom 1100 and height 200, gives 500 - 25 - 50 = 425.
     */
    @Override
    protected int computeVerticalScrollExtent() {
        final int count = getChildCount();

        if (count > 0) {
            if (mSmoothScrollbarEnabled) {
                int extent = count * 100;

                for (int i = 0; i < mNumRow; i++) {
                    int rowCount = getRowChildCount(i);
                    if (rowCount > 0) {
                        View view = getRowChildAt(i, 0);
                        final int top = view.getTop();
                        int height = view.getHeight();

                        if (height > 0) {
                            // top is zero or negative for a clipped first child, so this subtracts
                            // the hidden part.
                            extent += (top * 100) / height;
                        }

                        view = getRowChildAt(i, rowCount - 1);
                        final int bottom = view.getBottom();
                        height = view.getHeight();
                        if (height > 0) {
                            extent -= ((bottom - getHeight()) * 100) / height;
                        }
                    }
                }

                return extent;
            } else {
                // Without smooth scrollbars the thumb is a single unit against a range counted in
                // whole items.
                return 1;
            }
        }
        return 0;
    }

    /**
     * The range is the total item count of all rows, times 100 in smooth mode so that it shares
     * units with the extent and the offset; e.g. rows of 20 and 30 items give 5000.
     */
    @Override
    protected int computeVerticalScrollRange() {
        int result = 0;
        
        for(int i=0;i<mNumRow;i++){
            result += mItemCount[i];
        }
        
        if (mSmoothScrollbarEnabled) {
            result = Math.max(result * 100, 0);
        }
        return result;
    }

    /**
     * In smooth mode each row adds its first visible position times 100 plus the hidden part of
     * its first child; e.g. position 4 with top -50 and height 200 adds 400 + 25 = 425. Rows
     * without children add nothing.
     */
    @Override
    protected int computeVerticalScrollOffset() {
        int result = 0;

        if (getChildCount() > 0) {

            if (mSmoothScrollbarEnabled) {
                for (int i = 0; i < mNumRow; i++) {
                    int rowCount = getRowChildCount(i);
                    if (rowCount > 0) {
                        int index = mFirstVisiblePosition[i];
                        View view = getRowChildAt(i, 0);
                        final int top = view.getTop();
                        int height = view.getHeight();
                        // Clamped at 0 so that a first child pulled below the top edge cannot give
                        // a negative offset.
                        result += Math.max(index * 100 - (height > 0 ? (top * 100) / height : 0), 0);
                    }
                }
            } else {
                for (int i = 0; i < mNumRow; i++) {
                    int index = mFirstVisiblePosition[i];
                    final int count = getRowChildCount(i);
                    int rangeOffset;
                    int rangeDiff;
                    final int rowItemCount = mItemCount[i];

                    // Non-smooth mode guesses where the visible block sits: at the start when item
                    // 0 shows, at the end when the last item shows, and otherwise at the middle of
                    // the block.
                    if (index == 0) {
                        rangeOffset = 0;
                    } else if (index + count == rowItemCount) {
                        rangeOffset = rowItemCount;
                    } else {
                        rangeOffset = index + count / 2;
                    }

                    rangeDiff = rowItemCount;

                    float result1 = ((float) rangeOffset / rangeDiff);

                    // Adds the first position plus the visible count scaled by that fraction, cut
                    // to an int by the compound assignment. E.g. index 10, 6 children and 40 items
                    // give 10 + 6 * 13/40 = 11.95, which adds 11 to a running total of 0.
                    result += index + count * result1;
                }
            }

        }

        return result;
    }

    /**
     * The size comes from the default View measurement, and the width is then split into mNumRow
     * equal columns. E.g. width 1080, divider 5 and three rows give (1080 - 5) / 3 - 5 = 353.
     * mNumRow is the divisor, so setAdapter must have set it first.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int whole = getMeasuredWidth() - mDividerWidth;

        mItemWidth = whole / mNumRow - mDividerWidth;

        mWidthMeasureSpec = widthMeasureSpec;
    }

    /**
     * Dropped while layoutChildren or scroll is adding, removing or moving children, so those
     * changes do not queue another layout pass.
     */
    @Override
    public void requestLayout() {
        if (!mBlockLayoutRequests) {
            super.requestLayout();
        }
    }

    /**
     * Lays out the rows again only when this view's bounds changed; data changes reach
     * layoutChildren directly through the observer. Children are forced to lay out again so that
     * setupChild measures them anew.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Util.log("LHWaterfallView", "onLayout:" + changed);
        if (changed) {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                getChildAt(i).forceLayout();
            }
            mRecycler.markChildrenDirty();
            layoutChildren();
        }

    }

    /**
     * 在layoutChildren中,会尝试复用子View.
     */
    private void layoutChildren() {
        // Blocks re-entry: a call made while layout requests are blocked, whether from
        // layoutChildren or from scroll, returns without doing anything. The finally block clears
        // the flag only if this call set it.
        boolean blockLayoutRequests = mBlockLayoutRequests;
        if (!blockLayoutRequests) {
            mBlockLayoutRequests = true;
        } else {
            return;
        }

        try {
            if (mAdapter == null) {
                // With no adapter there are no per-row arrays, so reset skips the row clearing and
                // only asks for a redraw and a layout.
                reset();
                invokeOnItemScrollListener();
                mBlockLayoutRequests = false;
                return;
            }

            for (int nRow = 0; nRow < mNumRow; nRow++) {
                int childCount = getRowChildCount(nRow);
                int top = 0;

                // An empty row is cleared and skipped. A row whose count differs from the
                // adapter's means the adapter changed without notifying, and that throws.
                if (mItemCount[nRow] == 0) {
                    resetRow(nRow);
                    invokeOnItemScrollListener();
                    continue;
                } else if (mItemCount[nRow] != mAdapter.getItemCount(nRow)) {
                    throw new IllegalStateException(
                            "The content of the adapter has changed but "
                                    + "ListView did not receive a notification. Make sure the content of "
                                    + "your adapter is not modified from a background thread, but only "
                                    + "from the UI thread. [in ListView(" + getId() + ", "
                                    + this.getClass() + ") with Adapter(" + mAdapter.getClass()
                                    + ")]");
                }

                /**
                 * 1.1 记录所有上次布局时的可视子View, 回收到回收站中 或者 作为活动View保留.
                 */
                if (mDataChanged) {
                    // After a data change the old children may show stale data, so they go to the
                    // recycler as scrap instead of being kept as active views for their positions.
                    for (int i = 0; i < childCount; i++) {
                        mRecycler.addScrapView(getRowChildAt(nRow, i));
                    }

                } else {
                    mRecycler.fillActiveViews(nRow, childCount, mFirstVisiblePosition[nRow]);
                }

                /**
                 * 2.0 取暂停时记录的第一个可见元素的Top; 若未记录, 普通模式下取当前第一个子View的Top, 否则为0.
                 */
                top = mFirstVisibleViewTop[nRow];
                // The saved top is used only once; -1 marks it as used, so later layouts fall back
                // to the current first child.
                mFirstVisibleViewTop[nRow] = -1;

                // With no saved top, FROCETOP mode restarts the row at 0, while NORMAL mode keeps
                // its first child's current top, e.g. -120 after scrolling. This must be read
                // before the detach below empties the row.
                if (-1 == top) {
                    top = 0;
                    if (mLayoutMode == LAYOUT_MODE_NORMAL) {
                        View v = getRowChildAt(nRow, 0);
                        if (v != null) {
                            top = v.getTop();
                            Util.log(TAG, "Top[ " + nRow + "]: " + top);
                        }

                    }
                }

                /**
                 * 2.1 清理所有可见Child
                 */
                detachRowAllViewFromParent(nRow);

                /**
                 * 2.2 重新布局 fillfromTop.
                 */
                fillFromTop(nRow, top);
                // fillDown only adds downward from top, so adjustViewsUpOrDown then moves the row
                // up if its first child starts below the top edge.
                adjustViewsUpOrDown(nRow);

                /**
                 * 3.删除顶部不可见的child View.
                 */
                if (mLayoutMode == LAYOUT_MODE_NORMAL) {
                    // Trims children that lie wholly above the view. If even the last child ends
                    // above the view, all children but that last one are dropped.
                    int index = 0;
                    childCount = getRowChildCount(nRow);
                    if (childCount > 0) {
                        if ((getRowChildAt(nRow, childCount - 1).getBottom() < 0)) {
                            index = childCount - 1;
                        } else {
                            for (int i = 0; i >= childCount - 1; i++) {
                                if ((getRowChildAt(nRow, i).getBottom() >= 0)) {
                                    break;
                                }
                                index++;
                            }
                        }
                    }
                    // Removing index children from the front moves the row's first position by the
                    // same amount, e.g. 2 removed from position 7 gives 9.
                    if (index > 0) {
                        mFirstVisiblePosition[nRow] += index;
                        detachRowViewsFromParent(nRow, 0, index);
                    }
                }
            }

            // Runs after all rows, so views set aside by fillActiveViews and not reused go to the
            // recycler once.
            mRecycler.scrapActiveViews();
            invokeOnItemScrollListener();
            invalidate();
        } finally {
            if (!blockLayoutRequests) {
                mBlockLayoutRequests = false;
            }
        }
    }

    /**
     * Set the listener that will receive notifications every time the waterfallView scrolls.
     * 
     * @param listener the scroll listener.
     */
    public void setOnScrollListener(OnScrollListener listener) {
        // Reports the current position right away, so a new listener starts with the live per-row
        // arrays.
        mOnScrollListener = listener;
        invokeOnItemScrollListener();
    }

    /**
     * Notify our scroll listener (if there is one) of the current scroll position
     */
    private void invokeOnItemScrollListener() {
        // The arrays passed are this view's own fields, so the listener sees later updates, and
        // anything it writes changes the layout state.
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(this, mFirstVisiblePosition, mChildrenCount, mItemCount);
        }
    }

    /**
     * Notify our scroll listener (if there is one) of a change in scroll state.
     * 
     * @param newState the new scroll state
     */
    private void reportScrollStateChange(int newState) {
        // Only real changes are sent; without a listener mLastScrollState never moves.
        if (newState != mLastScrollState) {
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollStateChanged(this, newState);
                mLastScrollState = newState;
            }
        }
    }

    /**
     * Moves every row by incrementalDeltaY pixels, where a negative value moves the content up to
     * reveal later items. It then drops children that left the view and fills the gaps. It returns
     * true when no row moved: all rows show their last item inside the bottom on an upward move,
     * or every row is empty or held at its top. FlingRunnable stops on true; onTouchEvent ignores
     * the result.
     */
    public boolean scroll(int incrementalDeltaY) {

        final boolean down = incrementalDeltaY < 0;

        // Block layout requests for now

        mBlockLayoutRequests = true;
        // First pass: a row is not at the edge if items remain below it or its last child ends
        // below getHeight() minus the divider.
        boolean atEdge = true;
        for (int nRow = 0; nRow < mNumRow; nRow++) {
            final int childCount = getRowChildCount(nRow);
            if (childCount != 0) {
                final int effectivePaddingBottom = getHeight() - mDividerHeight;

                final int rowFirstPosition = mFirstVisiblePosition[nRow];
                final int lastBottom = getRowChildAt(nRow, (childCount - 1)).getBottom();
                if ((rowFirstPosition + childCount) != mItemCount[nRow]
                        || lastBottom > effectivePaddingBottom) {
                    atEdge = false;
                    // Don't scroll the last item above the bottom edge
                    if ((rowFirstPosition + childCount) == mItemCount[nRow] && down
                            && ((lastBottom + incrementalDeltaY) <= effectivePaddingBottom)) {
                        // Shrinks the shared delta so the last item stops at the bottom edge; e.g.
                        // edge 995, last bottom 1010 and delta -40 become -15. Later rows use the
                        // shrunken delta.
                        incrementalDeltaY = effectivePaddingBottom - lastBottom;
                    }
                }
            }
        }
        // Every non-empty row already ends at its last item, and an empty view also lands here, so
        // an upward move is refused without touching any view.
        if (atEdge && down) {
            mBlockLayoutRequests = false;
            return true;
        }

        atEdge = true;
        for (int nRow = 0; nRow < mNumRow; nRow++) {
            int count = getRowChildCount(nRow);
            if (count == 0) {
                continue;
            }
            final View firstChild = getRowChildAt(nRow, 0);
            final int firstTop = firstChild.getTop();
            final View lastChild = getRowChildAt(nRow, count - 1);
            final int lastBottom = lastChild.getBottom();
            final int effectivePaddingTop = 0;

            final int effectivePaddingBottom = getHeight();
            final int spaceAbove = firstTop + effectivePaddingTop;
            final int spaceBelow = effectivePaddingBottom - lastBottom;

            final int height = getHeight();
            if (incrementalDeltaY < 0) {
                // Limits one step to less than a full view height, e.g. -1500 in a 1000-pixel view
                // becomes -999.
                incrementalDeltaY = Math.max(-(height - 1), incrementalDeltaY);
            } else {
                incrementalDeltaY = Math.min(height - 1, incrementalDeltaY);
            }

            final int rowFirstPosition = mFirstVisiblePosition[nRow];
            // A row already at item 0 with its first top at or below the top edge is left in place
            // when the content moves down.
            if (rowFirstPosition == 0) {
                final int firstTop1 = firstChild.getTop();
                if (firstTop1 >= effectivePaddingTop && incrementalDeltaY >= 0) {
                    continue;
                }
            }

            int start = 0;
            int count1 = 0;

            // Recycle the children that have left the visible area
            if (down) {
                // Content moving up: children whose bottoms are already above 0 are scrapped from
                // the front. Positions are checked before this move's offset is applied.
                int top = 0;
                for (int i = 0; i < count; i++) {
                    final View child = getRowChildAt(nRow, i);
                    if (child.getBottom() >= top) {
                        break;
                    } else {
                        count1++;
                        mRecycler.addScrapView(child);
                    }

                }
            } else {
                // Content moving down: children whose tops are already below the view are scrapped
                // from the end; start ends at the lowest such index.
                int bottom = 0 + getHeight();
                for (int i = count - 1; i >= 0; i--) {
                    final View child = getRowChildAt(nRow, i);
                    if (child.getTop() <= bottom) {
                        break;
                    } else {
                        start = i;
                        count1++;
                        mRecycler.addScrapView(child);
                    }
                }
            }

            // A row with a single child keeps it even when it is off screen; count1 is then set to
            // 0 so that the first position below does not move.
            if (count1 > 0 && count != 1) {
                detachRowViewsFromParent(nRow, start, count1);
            } else {
                count1 = 0;
            }

            offsetChildrenTopAndBottom(nRow, incrementalDeltaY);

            if (down) {
                // Only removal from the front shifts the first position; removal from the end
                // leaves it alone.
                mFirstVisiblePosition[nRow] += count1;
            }

            final int absIncrementalDeltaY = Math.abs(incrementalDeltaY);
            // The gap check uses the space measured before the move; e.g. a first top of 0 and a
            // delta of 20 leave a 20-pixel gap, so fillGap runs.
            if (spaceAbove < absIncrementalDeltaY || spaceBelow < absIncrementalDeltaY) {
                fillGap(down, nRow);
            }

            atEdge = false;
        }

        // Redraws, reports positions and shows the scrollbars only when some row moved.
        if (!atEdge) {
            invalidate();
            invokeOnItemScrollListener();
            awakenScrollBars();
        }
        mBlockLayoutRequests = false;
        return atEdge;
    }

    /**
     * Extends a row after a scroll. Moving up appends one divider below the last child; moving
     * down prepends one divider above the first child, then pulls the row up if item 0 ended up
     * below the top edge. An empty row starts at 0 when appending or at the view height when
     * prepending.
     */
    private void fillGap(boolean down, int row) {
        final int count = getRowChildCount(row);
        if (down) {
            int startOffset = 0;
            if (count > 0) {
                startOffset = getRowChildAt(row, (count - 1)).getBottom() + mDividerHeight;
            }

            final int position = mFirstVisiblePosition[row] + count;
            fillDown(row, position, startOffset);
        } else {
            int startOffset = getHeight();
            if (count > 0) {
                startOffset = getRowChildAt(row, 0).getTop() - mDividerHeight;
            }
            fillUp(row, mFirstVisiblePosition[row] - 1, startOffset);
            correctTooLow(row, getRowChildCount(row));
        }
    }

    /**
     * Adds children at rising positions, each one divider below the one before, until the next top
     * reaches the view height or the row runs out of items. E.g. starting at top 900 in a
     * 1000-pixel view with 150-pixel items adds one child spanning 900 to 1050, then stops at next
     * top 1055.
     */
    private void fillDown(int row, int pos, int nextTop) {
        final int end = getHeight();

        while (nextTop < end && pos < mItemCount[row]) {
            View child = makeAndAddView(row, pos, nextTop, true);
            nextTop = child.getBottom() + mDividerHeight;
            pos++;
        }
    }

    /**
     * Adds children at falling positions, each ending one divider above the top before it, until
     * the next bottom reaches 0 or position 0 has been added. It then stores the last added
     * position as the first visible one; if pos is -1 or there is no room, nothing is added and
     * the first position becomes pos + 1.
     */
    private void fillUp(int row, int pos, int nextBottom) {
        int end = 0;
        while (nextBottom > end && pos >= 0) {
            View child = makeAndAddView(row, pos, nextBottom, false);

            nextBottom = child.getTop() - mDividerHeight;

            pos--;
        }
        mFirstVisiblePosition[row] = pos + 1;
    }

    /**
     * Clamps the first position into 0 to itemCount-1, e.g. 15 with 10 items becomes 9, then fills
     * downward from top.
     */
    private void fillFromTop(int row, int top) {
        mFirstVisiblePosition[row] = Math.min(mFirstVisiblePosition[row], mItemCount[row] - 1);
        if (mFirstVisiblePosition[row] < 0) {
            mFirstVisiblePosition[row] = 0;
        }
        int position = mFirstVisiblePosition[row];
        fillDown(row, position, top);
    }

    private void correctTooHigh(int row, int childCount) {
        // First see if the last item is visible
        int lastPosition = mFirstVisiblePosition[row] + childCount - 1;
        if (lastPosition == mItemCount[row] - 1 && childCount > 0) {
            // Get last child
            final View lastChild = getRowChildAt(row, childCount - 1);

            final int lastBottom = lastChild.getBottom();
            // Get the bottom edge of the screen
            int bottomOffset = getHeight() - lastBottom;

            View firstChild = getRowChildAt(row, 0);
            final int firstTop = firstChild.getTop();

            // If the last child ends above the bottom edge and there is more above
            if (bottomOffset > 0
                    && (mFirstVisiblePosition[row] > 0 || firstTop < 0)) {
                if (mFirstVisiblePosition[row] == 0) {
                    // Don't pull the top too far down
                    bottomOffset = Math.min(bottomOffset, 0 - firstTop);
                }
                // Shift the views
                offsetChildrenTopAndBottom(row, bottomOffset);
                if (mFirstVisiblePosition[row] > 0) {
                    // Prepend views as needed
                    fillUp(row, mFirstVisiblePosition[row] - 1, firstChild.getTop()
                            - mDividerHeight);
                    adjustViewsUpOrDown(row);
                }
            }
        }
    }

    /**
     * Acts only when item 0 is shown with its top below the top edge. The row moves up by that
     * gap, but when the last item is also shown, by no more than the part past the bottom; e.g.
     * first top 30 and last bottom 1010 in a 1000-pixel view move it 10. Items revealed below are
     * then added with fillDown.
     */
    private void correctTooLow(int row, int childCount) {
        // First see if the first item is visible
        if (mFirstVisiblePosition[row] == 0 && childCount > 0) {
            // Get first child
            final View firstChild = getRowChildAt(row, 0);

            final int firstTop = firstChild.getTop();
            int size = getHeight();

            int end = size - 0;
            // Get the top edge of the screen
            int topOffset = firstTop - 0;

            View lastChild = getRowChildAt(row, childCount - 1);
            final int lastBottom = lastChild.getBottom();
            final int lastPosition = mFirstVisiblePosition[row] + childCount - 1;

            // If there is space above the first child
            if (topOffset > 0) {
                // But bottom is not at the end
                if (lastPosition < mItemCount[row] - 1
                        || lastBottom > end) {
                    // If we are at the end, don't drag the
                    // bottom below the end
                    if (lastPosition == mItemCount[row] - 1) {
                        // Don't pull the bottom too much further up
                        topOffset = Math.min(topOffset, lastBottom - end);
                    }
                    // Shift the views
                    offsetChildrenTopAndBottom(row, -topOffset);
                    if (lastPosition < mItemCount[row] - 1) {
                        // Append views as needed
                        fillDown(row, lastPosition + 1, lastChild.getBottom() + mDividerHeight);
                        adjustViewsUpOrDown(row);
                    }
                } else if (lastPosition == mItemCount[row] - 1) {
                    // Every item fits inside the view, so the row is just aligned to the top.
                    adjustViewsUpOrDown(row);
                }
            }
        }
    }

    /**
     * Moves a row up so that its first child starts at 0 for item 0, or one divider down
     * otherwise; a first child above that point is left where it is. E.g. top 20 at position 3
     * with a divider of 5 moves the row up by 15.
     */
    private void adjustViewsUpOrDown(int row) {
        final int childCount = getRowChildCount(row);
        int delta;

        if (childCount > 0) {
            View child;

            // 第一个可见的点, 根据情况移动
            child = getRowChildAt(row, 0);
            delta = child.getTop();

            if (mFirstVisiblePosition[row] != 0) {
                delta -= mDividerHeight;
            }

            if (delta < 0) {
                delta = 0;
            }

            if (delta != 0) {
                offsetChildrenTopAndBottom(row, -delta);
            }
        }
    }

    /**
     * Shifts each attached child of one row; other rows and the ViewGroup child order are not
     * touched.
     */
    private void offsetChildrenTopAndBottom(int row, int offset) {
        for (int i = 0, count = getRowChildCount(row); i < count; i++) {
            final View child = getRowChildAt(row, i);
            child.offsetTopAndBottom(offset);
        }
    }

    /**
     * Obtain the view and add it to our Children.
     * 
     * @param y the y top or bottom of the item
     * @param flow if true, flow from top to bottom
     * @return The view that was added
     */
    private View makeAndAddView(int row, int position, int y, boolean flow) {
        View child;

        // Active views are reused only when the data has not changed since they were laid out;
        // otherwise the adapter is asked through obtainView.
        if (!mDataChanged) {
            child = mRecycler.getActiveView(row, position);
            if (child != null) {
                setupChild(child, row, position, y, flow, true);
                return child;
            }
        }
        child = obtainView(row, position, mIsScrap);

        setupChild(child, row, position, y, flow, mIsScrap[0]);
        Util.log(TAG, "[<" + row + "> " + child.getTop() + ", " + child.getBaseline() + "]");
        return child;
    }

    /**
     * Places one child in a row. The child is recorded in the row array and attached or added to
     * the ViewGroup. It is measured if it is new or dirty, then positioned in the row's column
     * with y as its top when flowing down or its bottom when flowing up.
     */
    private void setupChild(View child, int row, int position, int y, boolean flowDown,
            boolean recycled) {

        final boolean needToMeasure = !recycled || child.isLayoutRequested();

        LayoutParams p = (LayoutParams)child.getLayoutParams();
        if (p == null) {
            // A view without params gets the column width and a height of ratio times width, e.g.
            // ratio 1.5 and width 353 give 529.
            p = new LayoutParams(mItemWidth, (int)(mAdapter.getRatioWH(row, position) * mItemWidth), 0);
        }
        
        p.viewType = mAdapter.getItemViewType(row,position);
        
        // Flowing down appends (index -1) and flowing up prepends (index 0), which keeps the row
        // array in top-to-bottom order.
        addInArray(child, row, flowDown ? -1 : 0);
        if (mOnScrollListener != null) {
            mOnScrollListener.onViewAdd(row, position, 1);
        }
        // A recycled view is attached again at the end of the ViewGroup's children. forceAdd makes
        // a recycled view go through addViewInLayout once, and is then cleared.
        if (recycled && !p.forceAdd) {
            attachRowViewToParent(row, child, flowDown ? -1 : 0, p);
            Util.log("WF", "attachView:" + child);
        } else {
            p.forceAdd = false;
            addRowViewInLayout(row, child, flowDown ? -1 : 0, p, true);
            Util.log("WF", "addView:" + child);

        }

        if (needToMeasure) {
            // The width spec comes from the parent spec saved in onMeasure. A positive params
            // height is exact; otherwise the child picks its own height.
            int childWidthSpec = getChildMeasureSpec(mWidthMeasureSpec, 0, p.width);
            int lpHeight = p.height;
            int childHeightSpec;
            if (lpHeight > 0) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
            } else {
                childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            child.measure(childWidthSpec, childHeightSpec);
        } else {
            // A reused view keeps its measured size; cleanupLayoutState clears its pending layout
            // flag.
            cleanupLayoutState(child);
        }

        int w = child.getMeasuredWidth();
        int h = child.getMeasuredHeight();

        // Flowing up treats y as the bottom, so a 200-pixel child at y 500 spans 300 to 500.
        final int childTop = flowDown ? y : y - h;

        // Row r starts at r * (divider + column width), e.g. row 2 at (5 + 353) * 2 = 716; row 0
        // starts at 0.
        final int childrenLeft = (mDividerWidth + mItemWidth) * row;

        if (needToMeasure) {
            final int childRight = childrenLeft + w;
            final int childBottom = childTop + h;
            child.layout(childrenLeft, childTop, childRight, childBottom);
        } else {
            // Moves a child that is already laid out by the difference instead of calling layout
            // again.
            child.offsetLeftAndRight(childrenLeft - child.getLeft());
            child.offsetTopAndBottom(childTop - child.getTop());
        }
    }

    /**
     * Gets a view and have it show the data associated with the specified position. This is called
     * when we have already discovered that the view is not available for reuse in the recycle bin.
     * The only choices left are converting an old view or making a new one.
     * 
     * @param position The position to display
     * @param isScrap Array of at least 1 boolean, the first entry will become true if the returned
     *            view was taken from the scrap heap, false if otherwise.
     * @return A view displaying the data associated with the specified position
     */
    View obtainView(int row, int position, boolean[] isScrap) {
        isScrap[0] = false;

        View scrapView;

        scrapView = mRecycler.getScrapView(row, position);
        View child;
        // When the adapter returns a different view, the scrap goes back to the recycler and the
        // new view gets the cache color. Only a reused scrap is reported through isScrap and told
        // that its temporary detach has ended.
        if (scrapView != null) {
            child = mAdapter.getView(row, position, scrapView, this);
            if (child != scrapView) {
                // The adapter didn't use it; put it back.
                mRecycler.addScrapView(scrapView);
                if (mCacheColorHint != 0) {
                    child.setDrawingCacheBackgroundColor(mCacheColorHint);
                }
            } else {
                isScrap[0] = true;
                child.onFinishTemporaryDetach();
            }
        } else {
            // With no scrap, the adapter gets a null convertView and must create the view.
            child = mAdapter.getView(row, position, scrapView, this);
            if (mCacheColorHint != 0) {
                child.setDrawingCacheBackgroundColor(mCacheColorHint);
            }
        }

        return child;
    }

    /**
     * Attach a view to the end of this waterfallView's children.
     * 
     * @param child
     * @param index ignored, the view is always attached at the end
     */
    private void attachRowViewToParent(int row, View child, int index, ViewGroup.LayoutParams p) {
        attachViewToParent(child, getChildCount(), p);
    }

    /**
     * Add a view as a child during layout.
     * 
     * @param child The view to add
     * @param index The index position of the view to add
     */
    private void addRowViewInLayout(int row, View child, int index, ViewGroup.LayoutParams p,
            boolean preventRequestLayout) {
        // Index -1 appends to the ViewGroup's children and 0 prepends; preventRequestLayout set to
        // true keeps the add from requesting a layout.
        addViewInLayout(child, index, p, preventRequestLayout);

    }

    /**
     * Inserts child into the row's array at index, where -1 means append, shifting later entries
     * right and growing the array by ARRAY_CAPACITY_INCREMENT when full. An index past the count
     * throws. E.g. count 12 in a 12-slot array with index 0 copies into a 24-slot array and leaves
     * slot 0 for the child.
     */
    private void addInArray(View child, int row, int index) {
        View[] children = mChildren[row];
        final int count = mChildrenCount[row];
        int size = children.length;
        if (index < 0) {
            index = mChildrenCount[row];
        }
        if (index == count) {
            if (size == count) {
                mChildren[row] = new View[size + ARRAY_CAPACITY_INCREMENT];
                System.arraycopy(children, 0, mChildren[row], 0, size);
                children = mChildren[row];
            }
            children[mChildrenCount[row]++] = child;
        } else if (index < count) {
            if (size == count) {
                mChildren[row] = new View[size + ARRAY_CAPACITY_INCREMENT];
                System.arraycopy(children, 0, mChildren[row], 0, index);
                System.arraycopy(children, index, mChildren[row], index + 1, count - index);
                children = mChildren[row];
            } else {
                System.arraycopy(children, index, children, index + 1, count - index);
            }
            children[index] = child;
            mChildrenCount[row]++;
        } else {
            throw new IndexOutOfBoundsException("index=" + index + " count=" + count);
        }
    }

    /**
     * 暂时停止运行,记录下每行第一个可见元素的位置
     */
    public void pause() {
        // Saves each row's first-child top for the next layoutChildren, or -1 for an empty row,
        // then detaches every child. mFirstVisiblePosition is kept, and the rows stay empty until
        // resume or another layout.
        for (int i = 0; i < mNumRow; i++) {

            if (mChildrenCount[i] > 0) {
                mFirstVisibleViewTop[i] = mChildren[i][0].getTop();
            } else {
                mFirstVisibleViewTop[i] = -1;
            }

            detachRowAllViewFromParent(i);

        }
    }

    /**
     * 恢复运行，重新layout
     */
    public void resume() {
        // Rebuilds each row from its kept first position and the top saved by pause.
        layoutChildren();
    }

    /**
     * Detaches and removes every child of the row and sets its slots to null. The listener gets
     * the first position and the count before the count goes to 0.
     */
    private void detachRowAllViewFromParent(int row) {
        for (int i = 0; i < mChildrenCount[row]; i++) {
            detachViewFromParent(mChildren[row][i]);
            removeDetachedView(mChildren[row][i], false);
            Util.log("WF", "detachView:" + mChildren[row][i]);
            mChildren[row][i] = null;
        }

        if (mOnScrollListener != null) {
            mOnScrollListener.onViewDetect(row, mFirstVisiblePosition[row], mChildrenCount[row]);
        }
        mChildrenCount[row] = 0;
    }

    /**
     * Detach a range of children of the given row from this waterfallView and remove them from
     * the row's child array.
     */
    private void detachRowViewsFromParent(int row, int start, int count) {
        // Clamps the range to the row's children and detaches those views. It reports the adapter
        // position of the range start with the count as passed in, then compacts the array through
        // removeFromArray.
        int childrenCount = mChildrenCount[row];
        start = Math.max(0, start);
        int end = Math.min(childrenCount, start + count);

        for (int i = start; i < end; i++) {
            detachViewFromParent(mChildren[row][i]);
            removeDetachedView(mChildren[row][i], false);
            Util.log("WF", "detachView:" + mChildren[row][i]);
        }
        if (mOnScrollListener != null) {
            mOnScrollListener.onViewDetect(row, mFirstVisiblePosition[row] + start, count);
        }
        removeFromArray(row, start, count);
    }

    /**
     * Closes the gap left by removed entries. A range that ends at the count is set to null in
     * place; otherwise later entries shift down and the freed tail is set to null. E.g. count 5
     * with start 1 and count 2 copies slots 3-4 to 1-2, nulls slots 3-4 and leaves a count of 3.
     */
    private void removeFromArray(int row, int start, int count) {
        final View[] children = mChildren[row];
        final int childrenCount = mChildrenCount[row];

        start = Math.max(0, start);
        final int end = Math.min(childrenCount, start + count);

        if (start == end) {
            return;
        }

        if (end == childrenCount) {
            for (int i = start; i < end; i++) {
                children[i] = null;
            }
        } else {
            System.arraycopy(children, end, children, start, childrenCount - end);

            for (int i = childrenCount - (end - start); i < childrenCount; i++) {
                children[i] = null; // Don't hang onto the old references
            }
        }

        mChildrenCount[row] -= (end - start);
    }

    /**
     * Checked only against the array length; slots past mChildrenCount[row] hold null.
     */
    public View getRowChildAt(int row, int childIndex) {
        return mChildren[row][childIndex];
    }

    public int getRowChildCount(int row) {
        return mChildrenCount[row];
    }

    /**
     * Puts every row back at item 0 and switches to FROCETOP, so layoutChildren starts each row at
     * top 0; the mode stays until the observer sets NORMAL again.
     */
    public void scrollToTop() {

        for (int i = 0; i < mNumRow; i++) {
            mFirstVisiblePosition[i] = 0;
        }
        mLayoutMode = LAYOUT_MODE_FROCETOP;
        this.layoutChildren();
    }

    /**
     * Returns the live array, not a copy.
     */
    public int[] getFirstViewPosition() {
        return mFirstVisiblePosition;
    }

    /**
     * Total over all rows of the counts last copied from the adapter.
     */
    public int getItemCount() {
        int sum = 0;
        for (int i = 0; i < mNumRow; i++) {
            sum += mItemCount[i];
        }
        return sum;
    }

    /**
     * Animates a fling by feeding Scroller positions into scroll once per posted frame. It stops
     * when the Scroller finishes, when scroll reports an edge, or when the touch mode leaves
     * FLING.
     */
    private class FlingRunnable implements Runnable {

        private final Scroller mScroller;

        private int mLastFlingY;

        public FlingRunnable() {
            mScroller = new Scroller(getContext());
        }

        void start(int initialVelocity) {
            // Starts at the top or the bottom of the Scroller's 0 to MAX_VALUE range, so motion in
            // either direction stays inside it.
            int initialY = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
            mLastFlingY = initialY;
            mScroller.fling(0, initialY, 0, initialVelocity, 0, Integer.MAX_VALUE, 0,
                    Integer.MAX_VALUE);
            mTouchMode = TOUCH_MODE_FLING;
            // The first step runs from the view's message queue after the current touch event
            // returns.
            post(this);
        }

        void startScroll(int distance, int duration) {
            int initialY = distance < 0 ? Integer.MAX_VALUE : 0;
            mLastFlingY = initialY;
            mScroller.startScroll(0, initialY, 0, distance, duration);
            mTouchMode = TOUCH_MODE_FLING;
            post(this);
        }

        private void endFling() {
            mTouchMode = TOUCH_MODE_REST;
            reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
            // Removing the callbacks also cancels a step that is already posted.
            LHWaterfallView.this.removeCallbacks(this);
        }

        @Override
        public void run() {

            switch (mTouchMode) {

                default:
                    return;

                case TOUCH_MODE_FLING: {
                    if (getChildCount() == 0) {
                        endFling();
                        return;
                    }

                    final Scroller scroller = mScroller;
                    boolean more = scroller.computeScrollOffset();
                    final int y = scroller.getCurrY();
                    // The change since the last frame, with its sign flipped; e.g. y going from
                    // 400 to 460 gives -60, which moves the content up.
                    int delta = mLastFlingY - y;
                    boolean atEnd = scroll(delta);

                    // mLastFlingY only moves forward while the fling goes on; after a stop it is
                    // no longer read.
                    if (more && !atEnd) {
                        invalidate();
                        mLastFlingY = y;

                        post(this);

                    } else {
                        endFling();
                    }
                    break;

                }

            }

        }
    }

    /**
     * Receives adapter notifications, copies the item counts into mItemCount and lays out again,
     * choosing the layout mode by how the counts changed.
     */
    class AdapterDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            mDataChanged = true;
            // Any shrinking row beats growth: counts [10, 10] that become [12, 8] end at -1 in
            // either row order, because growth only sets 1 when the state is not already -1.
            int state = 0; // 0:no change 1:increase -1:decrease
            for (int i = 0; i < mNumRow; i++) {

                if (mItemCount[i] < mAdapter.getItemCount(i)) {
                    if (state != -1) state = 1;
                    mItemCount[i] = mAdapter.getItemCount(i);
                } else if (mItemCount[i] > mAdapter.getItemCount(i)) {
                    state = -1;
                    mItemCount[i] = mAdapter.getItemCount(i);
                }
            }

            if (state == 1) {
                mLayoutMode = LAYOUT_MODE_NORMAL;
            } else if (state == -1) {
                // After a shrink, the first positions can point past the new ends, so every row
                // restarts at item 0 from top 0.
                for (int j = 0; j < mNumRow; j++) {
                    mFirstVisiblePosition[j] = 0;
                }
                mLayoutMode = LAYOUT_MODE_FROCETOP;
            } else {
                // Growth or no count change keeps each row's current scroll position.
                mLayoutMode = LAYOUT_MODE_NORMAL;
            }

            layoutChildren();
        }

        @Override
        public void onInvalidated() {
            // Counts go to 0, so layoutChildren clears every row.
            mDataChanged = true;

            for (int i = 0; i < mNumRow; i++)
                mItemCount[i] = 0;

            layoutChildren();
        }

    }

    /**
     * Implement this interface to be notified when a view is moved to the scrap heap
     */
    public interface RecyclerListener {
        /**
         * This method is called when a view is added to the RecycleBin's scrap heap
         * 
         * @param view The view added to the RecycleBin's scrap heap
         */
        void onMovedToScrapHeap(View view);
    }

    /**
     * Provides the data and the views for an LHWaterfallView.
     */
    public static abstract class WaterfallAdapter {
        /**
         * Holds the registered observers; notifyDataSetChanged and notifyDataSetInvalidated call
         * them synchronously.
         */
        private final DataSetObservable mDataSetObservable = new DataSetObservable();

        /**
         * Register an observer that is called when changes happen to the data used by this adapter.
         * 
         * @param observer the object that gets notified when the data set changes.
         */
        public void registerDataSetObserver(DataSetObserver observer) {
            mDataSetObservable.registerObserver(observer);
        }

        /**
         * Unregister an observer that has previously been registered with this adapter via
         * {@link #registerDataSetObserver}.
         * 
         * @param observer the object to unregister.
         */
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mDataSetObservable.unregisterObserver(observer);
        }

        /**
         * Notifies the attached observers that the underlying data has been changed and any View
         * reflecting the data set should refresh itself.
         */
        public void notifyDataSetChanged() {
            mDataSetObservable.notifyChanged();
        }

        /**
         * Notifies the attached observers that the underlying data is no longer valid or available.
         */
        public void notifyDataSetInvalidated() {
            mDataSetObservable.notifyInvalidated();
        }

        /**
         * Read once in setAdapter to size the per-row arrays, so a change takes effect only
         * through another setAdapter.
         */
        public abstract int getRowCount();

        /**
         * Compared with mItemCount in the observer and in layoutChildren, which throws on a
         * mismatch.
         */
        public abstract int getItemCount(int row);

        /**
         * Multiplied by the column width to get the height of a view that has no layout params.
         */
        public abstract float getRatioWH(int row, int position);

        /**
         * convertView is a scrap view from the recycler or null; returning a different view leaves
         * the scrap with the recycler.
         */
        public abstract View getView(int row, int position, View convertView,
                View parentWaterfallView);

        /**
         * setupChild stores it in the child's LayoutParams.
         */
        public abstract int getItemViewType(int row, int position);

        /**
         * setAdapter passes it to the recycler.
         */
        public abstract int getViewTypeCount();

    }

    /**
     * Hooks the layout calls to keep and reuse views: layoutChildren fills active views or scrap,
     * scroll adds scrap, and makeAndAddView and obtainView ask for views back.
     */
    public static class RecycleBin {

        public void clear() {
        }

        public View getScrapView(int row, int position) {
            return null;
        }

        public View getActiveView(int row, int position) {
            return null;
        }

        public void scrapActiveViews() {
        }

        public void fillActiveViews(int row, int childCount, int firstActivePosition) {
        }

        public void setViewTypeCount(int viewTypeCount) {
        }

        public void markChildrenDirty() {
        }

        public void addScrapView(View scrap) {
        }

    }

    /**
     * Child params that add viewType from the adapter and forceAdd, which makes setupChild add a
     * recycled view instead of attaching it again.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        int viewType;

        boolean forceAdd;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /**
         * setupChild uses this for views without params; viewType is then replaced with the
         * adapter's value.
         */
        public LayoutParams(int width, int height, int viewType) {
            super(width, height);
            this.viewType = viewType;
        }

        public LayoutParams(android.view.ViewGroup.LayoutParams source) {
            super(source);
        }

    }

    public interface OnScrollListener {

        /**
         * The view is not scrolling.
         */
        public static int SCROLL_STATE_IDLE = 0;

        /**
         * The user is scrolling using touch, and their finger is still on the screen
         */
        public static int SCROLL_STATE_TOUCH_SCROLL = 1;

        /**
         * The user had previously been scrolling using touch and had performed a fling. The
         * animation is now coasting to a stop
         */
        public static int SCROLL_STATE_FLING = 2;

        /**
         * Callback method to be invoked when the scroll state changes.
         * 
         * @param view The view whose scroll state is being reported
         * @param scrollState The current scroll state. One of {@link #SCROLL_STATE_IDLE},
         *            {@link #SCROLL_STATE_TOUCH_SCROLL} or {@link #SCROLL_STATE_FLING}.
         */
        public void onScrollStateChanged(LHWaterfallView view, int scrollState);

        /**
         * setupChild calls it once for each child placed, always with a count of 1.
         */
        public void onViewAdd(int row, int position, int childCount);

        /**
         * Called when children leave a row, with the adapter position of the first removed child
         * and the count requested; clearing a whole row passes the row's first position and its
         * child count.
         */
        public void onViewDetect(int row, int firstPosition, int childCount);

        /**
         * Receives the view's own per-row arrays of first positions, attached child counts and
         * item counts.
         */
        public void onScroll(LHWaterfallView view, int[] firstVisibleItem, int[] rowVisibleItemCounts,
                int[] rowTotalItemCounts);
    }

}
