/*
 * Extends Gallery so that its selected child, an XLCustomImageView, can be pinch-zoomed,
 * double-tap-zoomed and panned, while the Gallery scrolls or pages only once the image's edge is
 * reached. The pinch listener and gesture detector pass scale changes to the image view. For each
 * drag step, onScroll decides whether to move the image, move the Gallery or send message 6 to
 * mHandler. onTouchEvent snaps the image back into place on lift, and onFling pages one item
 * unless a zoom happened during the gesture. The caller supplies the screen size, the first, final
 * and next-page flags and the Handler.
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

public class XLCustomGallery extends Gallery{

	private static final String TAG = "XLCustomGallery";
	private GestureDetector mDetector;
	private int mScreenWidth;
	private int mScreenHeight;
	private boolean mIsFirst;
	private boolean mIsFinal;
	private boolean mHasNextPage;
	private boolean mIsSmallScaling = false;
	private XLCustomImageView mImgView;

	private Handler mHandler;
	
	public XLCustomGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setHandler(Handler handler){
		mHandler = handler;
	}
	
	public XLCustomGallery(Context context) {
		super(context);
	}
	
	public XLCustomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor creates the gesture detector and the pinch listener; the other two
		// leave mDetector null, so taps and pinches do nothing there.
		mDetector = new GestureDetector(new XLGestureDetectorListener());
		setOnTouchListener(new OnTouchListener() {
			// basev is the finger distance at the first two-finger move, basescale the image scale
			// at the first finger down.
			float basev;
			float basescale;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mImgView = (XLCustomImageView) getSelectedView();
				if(mImgView != null){
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						basev = 0;
						basescale = mImgView.getNewMatrixScale();
					}
					
					if(event.getAction() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 2){
						mIsSmallScaling = true;
						mImgView.setIsTallAndScale();
						float x = event.getX(0) - event.getX(1);
						float y = event.getY(0) - event.getY(1);
						//二点的间距
						float value =(float) Math.sqrt(x * x + y * y);
						// Example: a baseline of 200 px growing to 300 px gives scale 1.5, so a
						// base scale of 2 becomes 3.
						if (basev == 0) {
							basev = value;
						}else{
							float scale = value / basev;
							// Because x is getX(0) minus getX(1), the pivot works out to the first
							// pointer's position.
							mImgView.doBigOrSmall(basescale * scale, event.getX(1) + x, event.getY(1) + y);
						}
					}
				}
				return false;
			}
		});
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(mDetector != null)
			mDetector.onTouchEvent(event);
		float width;
		float height;
		switch (event.getAction()) {         
        case MotionEvent.ACTION_UP: 
    		View view = getSelectedView();
    		if(view != null && view instanceof XLCustomImageView){
    			mImgView = (XLCustomImageView) view;
    			width = mImgView.getNewMatrixScale() * mImgView.getMImgWidth();
    			height = mImgView.getNewMatrixScale() * mImgView.getMImgHeight();
        		// An image within the screen width less 50 and the screen height animates back to
        		// its default scale, centred; on 720 by 1280, a 600 by 900 image qualifies.
        		if((int)width  <= mScreenWidth - 50 && (int)height <= mScreenHeight){
        			mImgView.doBigOrSmall(mImgView.getmDefaultScale(), 
        					mScreenWidth / 2, mScreenHeight / 2,200);
        		}else{
        			// MTRANS_X and MTRANS_Y are the left and top of the drawn image; adding the
        			// scaled size gives its right and bottom.
        			float[] v = new float[9];
        			Matrix matrix = mImgView.getImgMatrix();
        			matrix.getValues(v);
        			float pic_top_position = v[Matrix.MTRANS_Y];
        			float pic_base_position = pic_top_position + height;
        			float pic_left_position = v[Matrix.MTRANS_X];
        			float pic_right_position = pic_left_position + width;
        			// Right minus width equals left, so the offset passed is -left, e.g. 30 for a
        			// left of -30.
        			if(mIsFirst && mImgView.ismIsOriginal() && (height / width < 2)
        					&& pic_right_position > mScreenWidth){
        				System.out.println("ic_right_position>mScreenWidth");
        				mImgView.postTranslateAverageX(-(pic_right_position - width), 200);   	
        			}else if(mIsFirst && mImgView.ismIsOriginal() && (height / width >= 2)){
        				mImgView.postTranslateAverageX(-(pic_right_position - width), 200); 	
            			// A top below the screen top with the bottom past the screen end gets
            			// offset -top; a top above with the bottom inside gets screen height minus
            			// bottom.
            			if(pic_top_position > 0 && pic_base_position > mScreenHeight){
            				mImgView.postTranslateAverage(-pic_top_position,250);
            			}
            			if(pic_top_position < 0 && pic_base_position < mScreenHeight){
            				mImgView.postTranslateAverage(mScreenHeight - pic_base_position,250);
            			}     					
        			}else {
        				if(mIsFinal && mImgView.ismIsOriginal() && pic_left_position < 0){
        					mImgView.postTranslateAverageX(-pic_left_position, 200);
        					
        				}else if(pic_left_position > 0 && pic_right_position > mScreenWidth){
        					mImgView.postTranslateAverageX(-pic_left_position, 200);
                			if(pic_top_position > 0 && pic_base_position > mScreenHeight){
                				mImgView.postTranslateAverage(-pic_top_position,250);
                			}
                			if(pic_top_position < 0 && pic_base_position < mScreenHeight){
                				mImgView.postTranslateAverage(mScreenHeight - pic_base_position,250);
                			}
        				}else if(height > mScreenHeight){
        					System.out.println("height>mScreenHeight pic_top_position = " + pic_top_position);
        				
        					if(pic_top_position > 0){
        						mImgView.postTranslateAverage(-pic_top_position,250);
        					}
        					if(pic_base_position < mScreenHeight){
        						mImgView.postTranslateAverage(mScreenHeight - pic_base_position,250);
        					}
        					
        				}else if(pic_top_position < 0){
        					mImgView.postTranslateAverage(-pic_top_position,250);
        				}else if(pic_base_position > mScreenHeight){
        					mImgView.postTranslateAverage(mScreenHeight - pic_base_position,250);
        				}
        			}
        		}
    		}
       }
		
		boolean handled = super.onTouchEvent(event);
		// Cleared on every lift, after the fling check, so the next fling pages again.
		if(event.getAction() == MotionEvent.ACTION_UP){
			mIsSmallScaling = false;
		}
		return handled;
	}
	
	/**
	 * distanceX and distanceY are the previous position minus the current one, so a positive
	 * distanceX means the finger moved left.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		mImgView = (XLCustomImageView) getSelectedView();
		if(mImgView != null){
    		Matrix matrix = mImgView.getImgMatrix();
			float[] valuearray = new float[9];
			matrix.getValues(valuearray);
			float left ;
	        float right; 
	        float width = mImgView.getNewMatrixScale() * mImgView.getMImgWidth();
			float height = mImgView.getNewMatrixScale() * mImgView.getMImgHeight();
			
			//Put the content in the window
			if((int)width  <= mScreenWidth){
				// A tall image, over twice as high as wide, scrolls vertically at five times the
				// drag when the horizontal part is under a sixth of the screen, e.g. 120 px on
				// 720.
				if(height / width > 2){
					if(Math.abs(distanceX) < mScreenWidth / 6){
						mImgView.postTranslateAverage(-distanceY * 5, 220);
					}else{
						// On the first page, a drag toward the previous item moves an
						// original-state image instead of paging.
						if(mIsFirst && distanceX < 0 && mImgView.ismIsOriginal()){
							mImgView.postTran(-distanceX,0);
						}else if(mIsFinal && distanceX > 0){
							if (!mImgView.ismIsDefault() && mHasNextPage){
								mHandler.sendEmptyMessage(6);
							}
						}else{
							super.onScroll(e1, e2, distanceX, distanceY);
						}
					}
				}else{
					if(mIsFirst && distanceX < 0 && mImgView.ismIsOriginal()){
						mImgView.postTran(-distanceX,0);
					}else if(mIsFinal && distanceX > 0){
						if (mImgView.ismIsOriginal()){
							mImgView.postTran(-distanceX,0);
						}
						// Message 6 is sent only for a step wider than an eighth of the screen,
						// e.g. 90 px on 720.
						if (!mImgView.ismIsDefault() && mHasNextPage && distanceX > mScreenWidth / 8){
							mHandler.sendEmptyMessage(6);
						}
					}else{
						super.onScroll(e1, e2, distanceX, distanceY);
					}
				}
			}else{			
		        // Wider than the screen: the image pans until an edge meets the screen edge, and
		        // only then does the drag move the Gallery or send message 6.
		        left = valuearray[Matrix.MTRANS_X];
		        right = left + width;
		        Rect r = new Rect();
		        mImgView.getGlobalVisibleRect(r);
				if(distanceX > 0){//Slide to the right
					// r is the view's on-screen bounds; while its left edge sits right of the
					// screen's left edge, the Gallery keeps scrolling.
					if(r.left > 0){
						super.onScroll(e1, e2, distanceX, distanceY);
					}else if( right < mScreenWidth){
						if (mIsFinal && !mImgView.ismIsDefault() && mHasNextPage){
							mHandler.sendEmptyMessage(6);
							mImgView.postTranslateAverageX(mScreenWidth - right, 200);
						}else{
							super.onScroll(e1, e2, distanceX, distanceY);
						}
					}else{
						// A tall unscaled image with a small horizontal part scrolls only
						// vertically, at three times the drag.
						if(mImgView.getIsTallAndNotScale()){
							if(Math.abs(distanceX) < mScreenWidth / 6){
								mImgView.postTranDuration(0,-distanceY * 3, 250);
							}else{
								mImgView.postTran(-distanceX,-distanceY);
							}
						}else{
							mImgView.postTran(-distanceX,-distanceY);
						}
					}
				}else if(distanceX < 0){ //Slide to the left
					if( r.right < mScreenWidth){
						// Example: on a 720 px screen the view's right edge must be left of 576
						// before message 6 is sent.
						if(r.right < (mScreenWidth * 4 / 5) && mIsFinal && !mImgView.ismIsDefault() && mHasNextPage){
							mHandler.sendEmptyMessage(6);
							mImgView.postTranslateAverageX(mScreenWidth - r.right, 200);
						}else{
							super.onScroll(e1, e2, distanceX, distanceY);
						}
					}else{
						if(left > 0){
							super.onScroll(e1, e2, distanceX, distanceY);
						}else{
							if(mImgView.getIsTallAndNotScale()){
								if(Math.abs(distanceX) < mScreenWidth / 6){
									mImgView.postTranDuration(0,-distanceY * 3, 250);
								}else{
									mImgView.postTran(-distanceX,-distanceY);
								}
							}else{
								mImgView.postTran(-distanceX,-distanceY);
							}
						}
					}
				}
			}		
		}
		return false;
	}
	
	public void setScreenSize(int mScreenWidth, int mScreenHeight) {
		this.mScreenWidth = mScreenWidth;
		this.mScreenHeight = mScreenHeight;
	}

	/**
	 * A fling becomes one D-pad key step; toLeft counts a finger moving right, or not at all, as
	 * left. After a zoom in the gesture it returns false without paging.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean ret = true;
		if(!mIsSmallScaling){
			if(toLeft(e1,e2)){
				int my_key_event = KeyEvent.KEYCODE_DPAD_LEFT;
		 		onKeyDown(my_key_event, null);
			}else{
				int my_key_event = KeyEvent.KEYCODE_DPAD_RIGHT;
		 		onKeyDown(my_key_event, null);
			}
		}else{
			ret = false;
		}
		
		return ret;
	}
	
	private class XLGestureDetectorListener extends GestureDetector.SimpleOnGestureListener{
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			View v = getSelectedView();
			if(v == null){
				return false;
			}
			mImgView = (XLCustomImageView) v;
			mIsSmallScaling = true;
			mImgView.setIsTallAndScale();
			// Toggles: above getMScale it zooms out to that scale, otherwise in to mMaxScale,
			// centred on the screen.
			if(mImgView.getNewMatrixScale() > mImgView.getMScale()){
				mImgView.doBigOrSmall(mImgView.getMScale(),mScreenWidth / 2, mScreenHeight / 2,200);
			}else{
				mImgView.doBigOrSmall(mImgView.mMaxScale,mScreenWidth / 2, mScreenHeight / 2,200);
			}
			return true;
		}
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			mHandler.sendEmptyMessage(3);
			return true;
		}
	}
	
	private boolean toLeft(MotionEvent e1,MotionEvent e2){
		return e2.getX() - e1.getX() >= 0;
	}

	public boolean ismIsFirst() {
		return mIsFirst;
	}

	/**
	 * The caller must update these flags when the selection changes; onScroll and onTouchEvent
	 * read them on each gesture.
	 */
	public void setmIsFirst(boolean mIsFirst) {
		this.mIsFirst = mIsFirst;
	}

	public boolean ismIsFinal() {
		return mIsFinal;
	}

	public void setmIsFinal(boolean mIsFinal) {
		this.mIsFinal = mIsFinal;
	}

	public void setmHasNextPage(boolean mHasNextPage) {
		this.mHasNextPage = mHasNextPage;
	}

}
