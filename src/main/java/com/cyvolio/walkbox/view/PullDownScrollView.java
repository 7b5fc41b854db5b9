/*
 * Pull-down container whose content is a ScrollView created on first request. isRefreshable allows
 * a pull only while refreshing is enabled and the scroll view sits at its top. The addView
 * overloads put child views tagged "AbsPullDownView" into this container itself, while every other
 * child goes into the scroll view.
 */
package com.cyvolio.walkbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class PullDownScrollView extends AbsPullDownView {

	private boolean mRefreshable = true;
	protected ScrollView mScrollView;

	public PullDownScrollView(Context context) {
		super(context);
	}

	public PullDownScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullDownScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public View getContentView() {
		// Creating it once means every caller, including the addView overloads, shares the same
		// ScrollView.
		if (mScrollView == null) {
			mScrollView = new ScrollView(mContext);
		}
		return mScrollView;
	}
	
	@Override
	public boolean isRefreshable() {
		// mScrollView is only set by getContentView, so this relies on that having run; any scroll
		// offset above zero blocks the pull.
		return mRefreshable && mScrollView.getScrollY() <= 0;
	}
	
	public void setRefreshable(boolean b) {
		mRefreshable = b;
	}
	
	//override addView
	//带有"AbsPullDownView"标记的子View加入本身，其余子View加入内容ScrollView。
	
	@Override
	public void addView(View child) {
		// The tag lets the pull-down machinery place its own views here; a ScrollView takes only
		// one direct child, so at most one untagged child can be added.
		if (child.getTag() != null && child.getTag().equals("AbsPullDownView")) {
			super.addView(child);
		} else {
			((ScrollView) getContentView()).addView(child);
		}
	}
	
	@Override
	public void addView(View child, int index) {
		if (child.getTag() != null && child.getTag().equals("AbsPullDownView")) {
			super.addView(child, index);
		} else {
			((ScrollView) getContentView()).addView(child, index);
		}
	}
	
	@Override
	public void addView(View child, int index,
			ViewGroup.LayoutParams params) {
		if (child.getTag() != null && child.getTag().equals("AbsPullDownView")) {
			super.addView(child, index, params);
		} else {
			((ScrollView) getContentView()).addView(child, index, params);
		}
	}
	
	@Override
	public void addView(View child, int width, int height) {
		if (child.getTag() != null && child.getTag().equals("AbsPullDownView")) {
			super.addView(child, width, height);
		} else {
			((ScrollView) getContentView()).addView(child, width, height);
		}
	}
	
	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		if (child.getTag() != null && child.getTag().equals("AbsPullDownView")) {
			super.addView(child, params);
		} else {
			((ScrollView) getContentView()).addView(child, params);
		}
	}
}
