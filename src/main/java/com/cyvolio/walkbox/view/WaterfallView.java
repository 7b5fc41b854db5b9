/*
 * Lays out file items in three staggered columns inside a scroll view, keeping a live item view
 * only for items whose rectangle overlaps the visible scroll range. addItem puts each item in the
 * shortest column, records its rectangle in a ViewProxy and attaches a view if it is visible.
 * onScrollChanged and resume call doa to re-sync attached views with the scroll position, and
 * pause detaches every view. Column bottoms in mCurrentY are shared by all of these, and addItem
 * needs mItemWidth, which is set only after a layout pass.
 */
package com.cyvolio.walkbox.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;
import android.widget.ScrollView;

import com.cyvolio.walkbox.protocol.FileManager;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallFile;
import com.cyvolio.walkbox.utils.ImageLoader;
import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

public abstract class WaterfallView extends ScrollView implements WaterfallFileItemView.OnItemClickListener {

	private final static String TAG = "WaterfallView";
	/**
	 * Number of columns; the gap constants are in pixels.
	 */
	private final static int NUM_OF_GAP = 3;
	protected final static int HORIZONTAL_GAP = 4;
	private final static int VERTICAL_GAP = 4;
	/**
	 * Bottom y of each column including its trailing gap; mStartY is the value clearItems resets
	 * each column to.
	 */
	public int[] mCurrentY = new int[NUM_OF_GAP];
	public int[] mStartY = new int[NUM_OF_GAP];

	private static class ViewArray {
		public List<ViewProxy> mViews = new ArrayList<ViewProxy>();

		public ViewArray() {

		}

	}

	/**
	 * Holds an item's rectangle in panel coordinates so visibility can be tested without a view;
	 * mView is non-null only while a view exists.
	 */
	private class ViewProxy {
		public int mLeft;
		public int mTop;
		public int mRight;
		public int mBottom;
		public WaterfallFile mFile;
		public boolean mIsShowing;
		public WaterfallFileItemView mView;
		public boolean mIsThumbSupported;

		public ViewProxy(int left, int top, int right, int bottom, WaterfallFile file, boolean isThumbSupported) {
			mLeft = left;
			mTop = top;
			mRight = right;
			mBottom = bottom;
			mFile = file;
			getShowStatus(getScrollY(), getScrollY() + getHeight());
			mIsThumbSupported = isThumbSupported;
		}

		public boolean getShowStatus(int curTop, int curBottom) {
			// Inclusive overlap test: an item whose top equals the viewport bottom still counts as
			// showing.
			mIsShowing = (mTop <= curBottom && mBottom >= curTop);
			return mIsShowing;
		}
	}

	private int mItemWidth;
	private ViewArray[] mProxys = new ViewArray[NUM_OF_GAP];
	protected AbsoluteLayout mPanel;
	protected ImageLoader mImageLoader = new ImageLoader(16);
	protected FileManager mFileManager = new FileManager();
	
	private Context mContext;

	public WaterfallView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public WaterfallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public WaterfallView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	private void init() {
		mPanel = new AbsoluteLayout(mContext);
		mPanel.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		this.addView(mPanel);
		this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Example: a measured width of 400 gives (400 - 16) / 3 = 128 pixels per column.
				mItemWidth = (mPanel.getMeasuredWidth() - (NUM_OF_GAP + 1) * HORIZONTAL_GAP) / NUM_OF_GAP;
			}
		});
		for (int i = 0; i < NUM_OF_GAP; i++) {
			mCurrentY[i] = 0;
			mProxys[i] = new ViewArray();
		}
		this.setFadingEdgeLength(0);
	}

	public void addItem(WaterfallFile file, Bitmap bitmap) {
		int width;
		int height;
		boolean isThumbSupported;
		if (bitmap == null) {
			// Without a bitmap a square aspect is assumed, so the item height equals the column
			// width.
			width = Util.dip2px(mContext, 150);
			height = Util.dip2px(mContext, 150);
			isThumbSupported = false;
		} else {
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			isThumbSupported = true;
		}
		// Example: a 200x300 bitmap gives hw 1.5, and with a width of 128 the height is 192.
		float hw = (float) height / width;
		int h = (int) (mItemWidth * hw);
		// put the item into the shortest column
		int igap = 0;
		int nexty = mCurrentY[0];
		// Strict less-than means ties go to the lowest column index.
		for (int i = 0; i < NUM_OF_GAP; ++i) {
			if (mCurrentY[i] < nexty) {
				nexty = mCurrentY[i];
				igap = i;
			}
		}
		// Example: column 2 with width 128 gives x = 3 * 4 + 128 * 2 = 268.
		int nextx = (igap + 1) * HORIZONTAL_GAP + mItemWidth * igap;
		nexty += VERTICAL_GAP;
		mCurrentY[igap] += h + VERTICAL_GAP;

		// The top is the new column bottom minus h, so the vertical gap sits above the item: a
		// column at 0 with h 192 gives top 4 and bottom 196.
		ViewProxy proxy = new ViewProxy(nextx, mCurrentY[igap] - h, nextx + mItemWidth, mCurrentY[igap], file,
				isThumbSupported);
		// A view is built even for an off-screen item; the next doa removes it and clears mView.
		createWaterfallFileItemView(proxy, bitmap);
		if (proxy.getShowStatus(getScrollY(), getScrollY() + getHeight())) {
			mPanel.addView(proxy.mView);
		}
		Util.log(TAG, "******" + mProxys[igap]);
		Util.log(TAG, "" + mProxys[igap].mViews);
		mProxys[igap].mViews.add(proxy);
	}
	
	public void pause(){
		for (int i = 0; i < NUM_OF_GAP; i++) {
			List<ViewProxy> array = mProxys[i].mViews;
			for (ViewProxy proxy : array) {
				if (proxy.mView == null) {
					continue;
				}
				// Views are dropped, not only detached; resume rebuilds visible ones through doa
				// without a bitmap.
				proxy.mView.changeIfNeccessary(false);
				mPanel.removeView(proxy.mView);
				proxy.mView = null;
			}
		}
	}

	public void resume(){
		doa();
	}
	
	public void clearItems() {
		// Removing all panel children also discards any views the proxies still point to.
		mPanel.removeAllViews();
		for (int i = 0; i < NUM_OF_GAP; i++) {
			mCurrentY[i] = mStartY[i];
			mProxys[i].mViews.clear();
		}
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		Util.log(TAG, "start onScrollChanged: [" + x + ", " + y + "] [" + oldX + ", " + oldY + "]");
		doa();
		Util.log(TAG, "end onScrollChanged");
	}

	private void createWaterfallFileItemView(ViewProxy proxy, Bitmap bitmap) {
		if (proxy.mView == null) {
			WaterfallFileItemView itemView = new WaterfallFileItemView(getContext());
			itemView.setOnItemClickListener(this);
			itemView.setThumbSupport(mImageLoader, mFileManager);
			AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(proxy.mRight - proxy.mLeft, proxy.mBottom - proxy.mTop,
					proxy.mLeft, proxy.mTop);

			itemView.setLayoutParams(params);
			itemView.update(proxy.mFile, proxy.mIsThumbSupported, bitmap);
			proxy.mView = itemView;
		}
	}

	// Attaches item views inside the visible scroll range and detaches the rest.
	protected synchronized void doa() {
		final int curTop = getScrollY();
		final int height = getHeight();
		// Skips work while the view is shorter than 100 pixels, for example a height of 0 before
		// the first layout, leaving attachments unchanged.
		if (height < 100) {
			return;
		}
		final int curBottom = curTop + height;
		int showCount = 0;
		int allCount = 0;
		for (int i = 0; i < NUM_OF_GAP; i++) {
			ViewArray array = mProxys[i];
			int count = array.mViews.size();

			for (int index = 0; index < count; index++) {
				ViewProxy proxy = array.mViews.get(index);
				allCount++;
				if (proxy.getShowStatus(curTop, curBottom)) {
					showCount++;
					if (proxy.mView == null) {
						// Recreated views get no bitmap.
						createWaterfallFileItemView(proxy, null);
					}
					// Android throws if a view that already has a parent is added again, so only
					// detached views are added.
					if (proxy.mView.getParent() == null) {
						mPanel.addView(proxy.mView);
					}
					proxy.mView.changeIfNeccessary(true);
				} else {
					if (proxy.mView != null) {
						mPanel.removeView(proxy.mView);
						proxy.mView.changeIfNeccessary(false);
						proxy.mView = null;
					}
				}
			}
		}
		Util.log(TAG, "[" + allCount + ", " + showCount + "]");
	}

}
