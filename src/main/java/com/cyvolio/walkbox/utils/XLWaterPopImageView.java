/*
 * An ImageView that reads its own touch stream and handles taps, drags and pinches itself. A press
 * and release within 350 ms that moves less than 7 px on each axis counts as a tap and goes to the
 * stored click listener. A one-finger drag moves the view by laying it out again, but only while
 * the view is larger than the parent area. A two-finger pinch grows or shrinks the frame in 4%
 * steps. On release the view is clamped inside, or centred in, the parent area given to
 * setImageBitmap(bm, w, h), and a 300 ms TranslateAnimation slides it from its old place. Those
 * bounds stay 0 until that call.
 */
package com.cyvolio.walkbox.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

/**
 * 支持双指放大,缩小,拖动的瀑布流弹出框图片
 * 
 */
public class XLWaterPopImageView extends ImageView {
	private static final String TAG = "XLWaterPopImageView";
	
	/**
	 * Fraction of the current size added or removed on each side per zoom step; for a 400 px
	 * width, (int)(400*0.04)=16 px per side, giving 432 after one step.
	 */
	private static final float scale = 0.04f;//放大缩小的比率
	
	// We can be in one of these 3 states
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    
	/**
	 * DOWN sets DRAG, POINTER_DOWN with a spread over 10 px sets ZOOM, and UP or POINTER_UP sets
	 * NONE.
	 */
	private int mCurMode = NONE;
	
	/**
	 * mDragStartX is the grab point's x inside the view; mDragStartY is raw screen y minus
	 * getTop(), so MOVE can rebuild the top from raw y alone.
	 */
	private int mDragStartX;// 拖动开始时矩形框内的坐标
	private int mDragStartY;
	
	private int mStartX;//记录ACTION_DOWN时的坐标
	private int mStartY;
	
	private int mDragStartRawX;
	private int mDragStartRawY;
	
	/**
	 * Updated only in setScale, so both are 0 until the first zoom step.
	 */
	private int mCurWidth;// 记录当前长度
	private int mCurHeight;// 记录当前高度
	
	private int mBitmapWidth;//图片的长度
	private int mBitmapHeight;//图片的高度
	
	/**
	 * Set by setImageBitmap(bm, w, h); every snap-back, drag and zoom limit uses these.
	 */
	private int mMaxWidth = 0;// 最大拖拽范围的宽
	private int mMaxHeight = 0;//最大拖拽范围的高
	
	private TranslateAnimation mTransAnim;//复位的动画
	
	private float mOriginDistance = 0.0f;//双指触屏时双指间的初始距离
	private float mCurDistance = 0.0f;//当前的双指距离
	
	private long mCurTime;//用来记录按下的时间
	
	private View.OnClickListener mOnClickListener;
	
	public XLWaterPopImageView(Context context) {
		super(context);
	}

	public XLWaterPopImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XLWaterPopImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_MASK strips the pointer index, so POINTER_DOWN/UP match for any finger.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:

			mCurMode = DRAG;
			
			/**
			 * 记录按下的时间，松开时如果间隔很短并且XY坐标基本不变，那么就认为是单击
			 */
			mCurTime = System.currentTimeMillis();//记录按下的时间
			
			mDragStartX = (int) event.getX();
			mDragStartRawX = (int) event.getRawX();
			mDragStartRawY = (int) event.getRawY();
			mDragStartY = mDragStartRawY - this.getTop();
			
			mStartX = (int) event.getRawX();//记录ACTION_DOWN时候的坐标
			mStartY = (int) event.getRawY();
			
			
			// The spread is recorded here only when two pointers are already reported; otherwise
			// POINTER_DOWN records it.
			if(event.getPointerCount() == 2){//意味着双指触屏
				mOriginDistance = spacing(event);
			}

			break;
		case MotionEvent.ACTION_UP:
			
			long curTime = System.currentTimeMillis();
			
			// Example: released 200 ms later and 3 px away on each axis gives a tap; 8 px on
			// either axis, or 400 ms, goes on to the snap-back.
			if(curTime - mCurTime < 350//如果时间间隔小于350ms，并且坐标基本不变，则视为单击
					 && Math.abs(event.getRawX() - mStartX) < 7
					 && Math.abs(event.getRawY() - mStartY) < 7){

					// The break skips the snap-back, so a tap leaves layout and mCurMode as they
					// were.
					onClick();
					break;
			}
			
			int distX = 0;
			int distY = 0;
			// Taller than the parent: top is clamped to 0 or bottom to mMaxHeight, and distY keeps
			// old-minus-new top. Example: height 1000, parent 800, top 50 gives top 0 and distY
			// 50.
			if (this.getHeight() > mMaxHeight) {//图片纵向长度大于最大长度
				/**
				 * 竖直偏移
				 */
				if (this.getTop() > 0) {
					int dis = this.getTop();
					this.layout(this.getLeft(), 0, this.getRight(),this.getHeight() + 0);
					distY = dis - this.getTop();
				}
				if (this.getBottom() < mMaxHeight) {
					distY = this.getHeight() - mMaxHeight +this.getTop();
					this.layout(this.getLeft(),
							mMaxHeight - this.getHeight(), this.getRight(),
							mMaxHeight);
				}
			} else {
				// Not taller: both checks move the view to the centred top (mMaxHeight-h)/2.
				// Example: parent 800, height 600, top 40 gives target 100 and distY -60.
				if (this.getTop() < (mMaxHeight - this.getHeight()) / 2) {
					distY = this.getTop() - (mMaxHeight - this.getHeight()) / 2;
					this.layout(this.getLeft(), (mMaxHeight - this.getHeight())/ 2, this.getRight(),
							(mMaxHeight + this.getHeight()) / 2);
				}
				if (this.getBottom() > (mMaxHeight + this.getHeight()) / 2) {
					distY = this.getHeight() - (mMaxHeight +this.getHeight()) / 2 +this.getTop();
					this.layout(this.getLeft(), (mMaxHeight - this.getHeight())/ 2, this.getRight(),
							(mMaxHeight + this.getHeight()) / 2);
				}
			}
			/**
			 * 横向偏移
			 */
			if (this.getWidth() > mMaxWidth) {
				// Same clamping and centring as the vertical pass, applied to left and right with
				// mMaxWidth.
				if (this.getLeft() > 0) {
					distX =this.getLeft();
					this.layout(0, this.getTop(), this.getWidth() + 0,this.getBottom());
				}
				if (this.getRight() < mMaxWidth) {
					distX = this.getWidth() - mMaxWidth + this.getLeft();
					this.layout(mMaxWidth - this.getWidth(), this.getTop(),mMaxWidth, this.getBottom());
				}
			} else {
				if (this.getLeft() < (mMaxWidth - this.getWidth()) / 2) {
					distX = this.getLeft() - (mMaxWidth - this.getWidth()) / 2;
					this.layout((mMaxWidth - this.getWidth()) / 2,
							this.getTop(), (mMaxWidth + this.getWidth()) / 2,
							this.getBottom());
				}
				if (this.getRight() > (mMaxWidth + this.getWidth()) / 2) {
					distX = this.getWidth() - (mMaxWidth +this.getWidth()) / 2 + this.getLeft();
					this.layout((mMaxWidth - this.getWidth()) / 2,
							this.getTop(), (mMaxWidth + this.getWidth()) / 2,
							this.getBottom());
				}
			}
			// TranslateAnimation(dist, 0, ...) first draws the view at its old spot and then
			// slides it to the new layout.
			if(distX != 0 || distY != 0){
				mTransAnim = new TranslateAnimation(distX, 0, distY, 0);
				mTransAnim.setDuration(300);
				this.startAnimation(mTransAnim);
			}
			mCurMode = NONE;//恢复到none模式
			
			break;
		case MotionEvent.ACTION_POINTER_UP:
			Util.log(TAG, "when pointer up,the pointer count" + event.getPointerCount());
			// Lifting one finger ends the zoom; the remaining finger does not drag again until a
			// new ACTION_DOWN.
			mCurMode = NONE;//回复none模式
			
			break;

		case MotionEvent.ACTION_POINTER_DOWN://双指触屏
			// Pointers 10 px or less apart do not start a zoom.
			if (spacing(event) > 10f) {
				mCurMode = ZOOM;
				
				mOriginDistance = spacing(event);
			}
			
			break;
		case MotionEvent.ACTION_MOVE:
			if (mCurMode == DRAG) {
				// Dragging is allowed only when the view overflows the parent in width or height;
				// a view that fits stays where the snap-back put it.
				if (this.getHeight() > mMaxHeight
						|| this.getWidth() > mMaxWidth) {
					// Keeps the grab point under the finger in raw screen coordinates, storing the
					// current event's raw position first and then placing the view with it.
					mDragStartRawX = (int) event.getRawX();
					mDragStartRawY = (int) event.getRawY();
					this.layout(mDragStartRawX - mDragStartX, mDragStartRawY
							- mDragStartY,
							mDragStartRawX - mDragStartX + this.getWidth(),
							mDragStartRawY - mDragStartY + this.getHeight());
				}
			} else if (mCurMode == ZOOM){
				
				if(spacing(event) > 10f){
					mCurDistance = spacing(event);//获取当前双指距离
					float gapDistance = mCurDistance - mOriginDistance;//获取双指距离的间隔
					// Each step compares the spread with its value at the last step, and
					// mOriginDistance is then reset, so every further change of more than 5 px
					// triggers one more 4% step.
					if(gapDistance != 0 && Math.abs(gapDistance) > 5){//如果有变化，并且超过了5,则开始缩放
						if(gapDistance > 0){//扩大
							setScale(scale, 1);
						}else{//缩小
							setScale(scale, 0);
						}
						mOriginDistance = mCurDistance;
					}
				}
			}
		default:
			break;
		}

		// Returning true consumes every event, so the whole gesture comes here and clicks reach
		// the listener only through onClick().
		return true;
	}
	
	/**
	 * The bitmap size is the lower limit for zooming out and the parent size is the drag and snap
	 * area; with a null bitmap the previous bitmap size is kept.
	 */
	public void setImageBitmap(Bitmap bm, int parentWidth, int parentHeight){
		setImageBitmap(bm);
		if(bm != null){
			mBitmapWidth = bm.getWidth();
			mBitmapHeight = bm.getHeight();
		}
		
		this.mMaxWidth = parentWidth;
		this.mMaxHeight = parentHeight;
	}

	/**
	 * flag 1 grows and flag 0 shrinks the frame through setFrame. Each limit is tested on the size
	 * before the step, so a step can pass it: at 1190 px against a 1200 px cap, growth adds 2*47
	 * and reaches 1284.
	 */
	private void setScale(float temp, int flag) {

		if (flag == 1)// 放大
		{
			if (mCurWidth < mMaxWidth * 1.5 && mCurHeight < mMaxHeight * 1.5) {
				setFrame(getLeft() - (int) (getWidth() * temp), getTop()
						- (int) (getHeight() * temp), getRight()
						+ (int) (getWidth() * temp), getBottom()
						+ (int) (getHeight() * temp));
			}
		} else if (flag == 0)// 缩小
		{
			if (mCurWidth > mBitmapWidth * 1.02 && mCurHeight > mBitmapHeight * 1.02) {
				setFrame(getLeft() + (int) (getWidth() * temp), getTop()
						+ (int) (getHeight() * temp), getRight()
						- (int) (getWidth() * temp), getBottom()
						- (int) (getHeight() * temp));

			}
		}
		mCurWidth = getWidth();
		mCurHeight = getHeight();

		Util.log(TAG, mCurWidth + "");
		Util.log(TAG, mCurHeight + "");
	}

	/**
	 * Distance between pointers 0 and 1 in view coordinates; each call site is reached only when
	 * two or more pointers are down.
	 */
	private float spacing(MotionEvent event) {//多点触屏时测量双指间的距离
	      float x = event.getX(0) - event.getX(1);
	      float y = event.getY(0) - event.getY(1);
	      return FloatMath.sqrt(x * x + y * y);
	}
	
	/**
	 * The listener is kept here and is called only by the tap test in onTouchEvent, not by View's
	 * own click handling.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l){
		this.mOnClickListener = l;
	}
	
	public void onClick(){
		if(this.mOnClickListener != null){
			this.mOnClickListener.onClick(this);
		}
	}
}
