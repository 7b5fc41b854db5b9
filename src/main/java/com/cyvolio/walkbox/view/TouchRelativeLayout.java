/*
 * A RelativeLayout that can forward all of its touch input to another view. Once a view is set
 * with setRelativeView, each event has its location rewritten to (10, 10) and goes to that view
 * instead of this layout's children.
 */
package com.cyvolio.walkbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class TouchRelativeLayout extends RelativeLayout {
	private View mRelativeView;

	public TouchRelativeLayout(Context context) {
		super(context);
	}

	public TouchRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setRelativeView(View v){
		mRelativeView = v;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While a target view is set, every event is reported as handled, whatever the target
		// returns.
		if(mRelativeView != null){
			ev.setLocation(10, 10);
			mRelativeView.dispatchTouchEvent(ev);
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
}
