/*
 * Adds pinch zoom, panning and tap gestures to a Gallery whose selected item may be an
 * XLMultiTouchImgView. A touch listener set in the two-argument constructor turns two-finger moves
 * into zoomTo calls on the selected image, and each event then reaches onTouchEvent, which feeds a
 * GestureDetector for double and single taps. onScroll pans a zoomed image until its edge meets
 * the screen edge, and only then lets the gallery scroll. setScreenSize must be called first,
 * because the fits-on-screen checks compare against those bounds.
 */
package com.cyvolio.walkbox.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

public class XLMultiTouchGallery extends Gallery{
	private static final String TAG = "XLMultiTouchGallery";
	private XLMultiTouchImgView mImgView;
	private GestureDetector mDetector;
	/**
	 * Receives message 3 on a confirmed single tap; set through setHandler.
	 */
	private Handler mHandler;
	/**
	 * Both stay 0 until setScreenSize, so until then any image with a nonzero size counts as
	 * larger than the screen.
	 */
	private int mScreenWidth;
	private int mScreenHeight;

	
	public void setHandler(Handler h) {
		mHandler = h;
	}
	public XLMultiTouchGallery(Context context) {
		super(context);
	}
	public XLMultiTouchGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor creates the detector and the pinch listener, so with the other
		// constructors mDetector stays null.
		mDetector = new GestureDetector(new XLGestureDetectorListener());
		setOnTouchListener(new OnTouchListener() {
			float basev = 0;// 两点之间的距离
			float basescale;// 图片的默认basscale

			public boolean onTouch(View v, MotionEvent event) {
				View v1 = getSelectedView();
				if (v1 instanceof XLMultiTouchImgView) {
					mImgView = (XLMultiTouchImgView) v1;
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// A new gesture resets the finger distance and snapshots the current
						// scale, so the pinch scales relative to the zoom at touch-down.
						basev = 0;
						basescale = mImgView.getNewMatrixScale();
					}
					if (event.getAction() == MotionEvent.ACTION_MOVE
							&& event.getPointerCount() == 2) {
						float x = event.getX(0) - event.getX(1);
						float y = event.getY(0) - event.getY(1);
						float value = (float) Math.sqrt(x * x + y * y);
						// The first two-finger move only records the starting distance.
						if (basev == 0) {
							basev = value;
						} else {
							// Example: fingers 100 px apart at the first move and 150 px now gives
							// 1.5, so the target is 1.5 times basescale.
							float scale = value / basev;
							// getX(1) + x equals getX(0), so the zoom is anchored at the first
							// pointer.
							mImgView.zoomTo(scale * basescale, event.getX(1)
									+ x, event.getY(1) + y);
						}
					}
				}
				// Returning false lets the event go on to onTouchEvent, so the detector and the
				// gallery still see it.
				return false;
			}
		});
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		if (mDetector != null) {
			mDetector.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_OUTSIDE:
			break;
		case MotionEvent.ACTION_UP: {
			View v = getSelectedView();
			if (v instanceof XLMultiTouchImgView) {
				mImgView = (XLMultiTouchImgView) v;
				float width =mImgView.getMImgWidth() * mImgView.getNewMatrixScale();
				float height =mImgView.getMImgHeight()* mImgView.getNewMatrixScale();
				if((int)width > mScreenWidth||(int)height >mScreenHeight){
					Matrix m = mImgView.getImgMatrix();
					float[] mm = new float[9];
					m.getValues(mm);
				}
			}
			break;
		}
			default:
				break;
		}
		return super.onTouchEvent(event);
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// A plain view, or an image that fits the screen, scrolls the gallery normally; a larger
		// image pans first.
		View currentView = getSelectedView();
		if (currentView instanceof XLMultiTouchImgView) {
			mImgView = (XLMultiTouchImgView) currentView;
			float slop = (float) (mImgView.getWidth() * mImgView
					.getNewMatrixScale() * 0.6);
			Matrix m = mImgView.getImgMatrix();
			float[] mValuearray = new float[9];
			m.getValues(mValuearray);
			float width =mImgView.getMImgWidth() * mImgView.getNewMatrixScale();
			float height =mImgView.getMImgHeight()* mImgView.getNewMatrixScale();
			if((int)width <= mScreenWidth&&(int)height <=mScreenHeight){
				super.onScroll(e1, e2, distanceX, distanceY);
			}else{
			// Index 2 is the translate-x of the combined matrix. Example: screen 720, scaled width
			// 1440, left -600 gives right 840, so the image pans; with left -750 the right edge is
			// 690 and the gallery scrolls.
			float mLeft  =mValuearray[2];
			float mRight = mLeft + width;
			Rect r = new Rect();
			mImgView.getGlobalVisibleRect(r);
			if(distanceX > 0){		// 向左滑动
				// A positive visible left means the gallery is already part-way between items, so
				// it keeps scrolling.
				if(r.left >0){
					super.onScroll(e1, e2, distanceX, distanceY);
				}else{
					if(mRight<mScreenWidth){
						super.onScroll(e1, e2, distanceX, distanceY);
					}else{
						mImgView.postTran(-distanceX, -distanceY);
					}
				}
			}else if(distanceX < 0){ // 向右滑动
				if(r.right < mScreenWidth){
					super.onScroll(e1, e2, distanceX, distanceY);
				}else{
					if(mLeft>0){
						super.onScroll(e1, e2, distanceX, distanceY);
					}else{
						mImgView.postTran(-distanceX, -distanceY);
					}
				}
			}
			}
		} else {
			super.onScroll(e1, e2, distanceX, distanceY);
		}
		return false;
	}
	
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	{  
			// The finger moved right, so KEYCODE_DPAD_LEFT steps to the previous item.
			if (toLeft(e1, e2)) 
			{
				int my_key_event =KeyEvent.KEYCODE_DPAD_LEFT;
				onKeyDown(my_key_event, null);
			}
			else 
			{
				int my_key_event =KeyEvent.KEYCODE_DPAD_RIGHT;
				onKeyDown(my_key_event, null);
			}
			// Returning true keeps Gallery's own fling from running after the one-item step.
			return true;
		}
	public XLMultiTouchGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private class XLGestureDetectorListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			View v = getSelectedView();
			if (v instanceof XLMultiTouchImgView) 
			{
				mImgView = (XLMultiTouchImgView) v;
				// If the image is zoomed past its fit scale, it animates back to that scale over
				// 200 ms; otherwise it animates to scale 1.
				if (mImgView.getNewMatrixScale() > mImgView.getMScale()) 
				{
					mImgView.zoomTo(mImgView.getMScale(), mScreenWidth/2, mScreenHeight/2, 200);
				}
				else
				{
					mImgView.zoomTo(1, mScreenWidth/2, mScreenHeight/2, 200);
				}
			}
			return true;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			mHandler.sendEmptyMessage(3);
			return true;
		}
		
	}
	
	public void setScreenSize(int screenWidth, int screenHeight){
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
	}
	private boolean toLeft(MotionEvent e1, MotionEvent e2)
	{
		// This is true only when the finger ended to the right of where it started.
		float x = e2.getX() - e1.getX();
		if (x > 0)
		{	return true;	}
		else
		{	return false;	}
	}
}
