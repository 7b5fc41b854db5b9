package com.cyvolio.walkbox.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that also feeds every touch event to a gesture detector, like XLCustomScrollView
 * does for its image view.
 */
public class XLScrollView extends ScrollView {

	private GestureDetector mGestureDetector;

	public XLScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public XLScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XLScrollView(Context context) {
		super(context);
	}

	public void setGestureDetector(GestureDetector detector) {
		mGestureDetector = detector;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mGestureDetector != null) {
			mGestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
}
