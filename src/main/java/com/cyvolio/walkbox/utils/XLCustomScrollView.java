/*
 * Hands every touch event to a linked image view before the scroll view's own handling, so both
 * react to the same gestures.
 */
package com.cyvolio.walkbox.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class XLCustomScrollView extends ScrollView {
	
	public XLCustomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public XLCustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XLCustomScrollView(Context context) {
		super(context);
	}
	
	/**
	 * Must be called before the first touch event, since dispatchTouchEvent uses img directly.
	 */
	public void setImgView(XLCustomImageView imgvCustomImageView) {
		img = imgvCustomImageView;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	};
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		img.onTouchEvent(ev);
		super.dispatchTouchEvent(ev);
		// Reports each event as handled whatever either view did, so parent ViewGroups keep
		// routing the gesture to this view.
		return true;
	};
	
	private XLCustomImageView img;
}
