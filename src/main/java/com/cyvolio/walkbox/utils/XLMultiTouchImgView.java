/*
 * Shows one image in matrix scale mode and keeps the user's zoom and pan in mNewMatrix.
 * getImgMatrix composes that matrix after mMatrix, and the result is handed to setImageMatrix.
 * setImageBitmap picks a starting scale from the image and screen sizes. zoomTo clamps the target
 * scale, scales about a point, then center() pulls the image back so that it is centered or fills
 * the screen edge to edge. The animated variants post runnables on mHandler, which is tied to the
 * constructing thread's looper, and each frame goes through the same clamped zoomTo or postTran.
 */
package com.cyvolio.walkbox.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ImageView;

public class XLMultiTouchImgView extends ImageView {
	private static final String TAG = "XLMultiTouchImgView";
	protected int mWidth = -1;
	protected int mHeight = -1;
	protected Bitmap mBitmap;
	private float mMaxScale = 3.0f;
	private float mMinScale;
	/**
	 * Shared scratch buffer for matrix reads.
	 */
	private float[] mValueArray = new float[9];
	private Matrix mMatrix = new Matrix();
	private Matrix mNewMatrix = new Matrix();
	private Matrix mDisMatrix = new Matrix();
	private Handler mHandler = new Handler();
	private float mScale;
	private int mImgWidth;
	private int mImgHeight;
	private int mScreenWidth;
	private int mScreenHeight;
	private boolean mIsDefault;
	/**
	 * Step factor for zoomIn and zoomOut.
	 */
	static final float SCALE_RATE = 1.25F;
	
	public XLMultiTouchImgView(Context context,int mImgWidth,int mImgHeight,int mScreenWidth,int mScreenHeight) {
		super(context);
		this.mImgWidth = mImgWidth;
		this.mImgHeight = mImgHeight;
		this.mScreenWidth = mScreenWidth;
		this.mScreenHeight = mScreenHeight;
		initImgView();
	}
	
	/**
	 * This constructor and the next leave the screen size at 0, so setScreenWidth and
	 * setScreenHeight are needed before setImageBitmap.
	 */
	public XLMultiTouchImgView(Context context, AttributeSet attrs,int mImgWidth,int mImgHeight) {
		super(context, attrs);
		this.mImgWidth = mImgWidth;
		this.mImgHeight = mImgHeight;
		initImgView();
	}

	public XLMultiTouchImgView(Context context, AttributeSet attrs, int defStyle,int mImgWidth,int mImgHeight) {
		super(context, attrs, defStyle);
		this.mImgWidth = mImgWidth;
		this.mImgHeight = mImgHeight;
		initImgView();
	}

	public void setIsDefault(boolean b) {
		mIsDefault = b;
	}

	private void initImgView() {
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	private void calculateScale() {
		// The fit scale is the smaller ratio. Example: screen 720x1280 and image 1440x1920 give
		// 0.5 and 0.667, so mScale is 0.5.
		float scaleWidth = (float) mScreenWidth/(float) mImgWidth;
		float scaleHeight = (float) mScreenHeight/(float) mImgHeight;
		mScale = Math.min(scaleWidth, scaleHeight);
	}

	public float getMScale() {
		return mScale;
	}

	public float getMImgWidth() {
		return mImgWidth;
	}

	public float getMImgHeight() {
		return mImgHeight;
	}
	public void setMImgWidth(int mImgWidth) {
		this.mImgWidth = mImgWidth;
	}
	public void setMImgHeight(int mImgHeight) {
		this.mImgHeight = mImgHeight;
	}
	public void setScreenWidth(int mScreenWidth) {
		this.mScreenWidth = mScreenWidth;
	}
	public void setScreenHeight(int mScreenHeight) {
		this.mScreenHeight = mScreenHeight;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK
            && event.getRepeatCount() == 0
            ) {
            // Tracking here is what makes event.isTracking() true in onKeyUp.
            event.startTracking();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
	   
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
        // Back is consumed only when the fit scale is above 1 and the zoom is still above the
        // scale that zoomTo(1) reaches (1, or the min scale if that is higher); otherwise the key
        // goes to ImageView.
        if (keyCode == KeyEvent.KEYCODE_BACK
            && event.isTracking()
            && !event.isCanceled()
            && getMScale() > 1
            && getNewMatrixScale() > Math.max(1f, mMinScale) + 0.001f
            ) {
            zoomTo(1);
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		mBitmap = bm;
		// mScale must be current before the branches below use it.
		calculateScale();
		if (mImgWidth > mScreenWidth &&mImgHeight > mScreenHeight ) {
            zoomTo(mScale, mScreenWidth / 2f, mScreenHeight / 2f);
        } else if (mImgWidth < mScreenWidth &&mImgHeight < mScreenHeight && mScale > mMaxScale) {
        	zoomTo(1, mScreenWidth / 2f, mScreenHeight / 2f);
        }else if(mImgHeight < mScreenHeight &&mImgWidth > mScreenWidth ){
            // Wide but short images anchor the zoom at the vertical gap's midpoint.
            zoomTo(mScale,mScreenWidth/2, (mScreenHeight-mImgHeight)/2f );
        }
        else if(mImgWidth < mScreenWidth&&mImgHeight > mScreenHeight ){
			zoomTo(mScale,(mScreenWidth-mImgWidth)/2, mScreenHeight/2f );
        }else{
              zoomTo(mScale,mScreenWidth/2, mScreenHeight/2);
        }
	}

	protected Matrix getImgMatrix() {
		// The result is a reused field, so callers see it change on the next call.
		mDisMatrix.set(mMatrix);
		mDisMatrix.postConcat(mNewMatrix);
		return mDisMatrix;
	}

	protected void center(boolean horizontal, boolean vertical) {
		if (mBitmap == null) {
			return;
		}
		Matrix m = getImgMatrix();

		// The bitmap's bounds are mapped to where they are drawn now.
		RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		m.mapRect(rect);

		float height = rect.height();
		float width = rect.width();

		float dy = 0;
		float dx = 0;

		if (vertical) {
			int screenHeight = mScreenHeight;
			if (height < screenHeight) {
				// An image shorter than the screen is centered; a taller one has an edge that
				// drifted inside pulled back to the screen edge.
				dy = (screenHeight - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < screenHeight) {
				dy = screenHeight - rect.bottom;
			}
		}

		if (horizontal) {
			int screenWidth = mScreenWidth;
			if (width < screenWidth) {
				// Example: screen 720, width 1000, left 50 gives dx -50, so the left edge meets
				// the screen's left edge.
				dx = (screenWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right < screenWidth) {
				dx = screenWidth - rect.right;
			}
		}

		postTran(dx, dy);
		setImageMatrix(getImgMatrix());
	}

	private void moveToCenter() {
		float curw;
		float curh;
		// Default images and images smaller than the screen are sized unscaled; otherwise the
		// current zoom is applied. The shift is half of any leftover space.
		if (mIsDefault
				|| (mImgWidth < mScreenWidth && mImgHeight < mScreenHeight)) {
			curw = mImgWidth;
			curh = mImgHeight;
		} else {
			curw = mImgWidth * getNewMatrixScale();
			curh = mImgHeight * getNewMatrixScale();
		}

		float deltaw = mScreenWidth - curw;
		float deltah = mScreenHeight - curh;
		float posx = 0.0f;
		float posy = 0.0f;
		if (deltaw > 0) {
			posx = deltaw / 2;
		}
		if (deltah > 0) {
			posy = deltah / 2;
			 
		}
		postTran(posx, posy);
		setImageMatrix(getImgMatrix());
	}

	protected float getValue(Matrix matrix, int whichValue) {
		matrix.getValues(mValueArray);
		// Each read also recomputes mMinScale as half the screen width over the image width, e.g.
		// 720/2/1440 = 0.25. The clamp in zoomTo therefore uses the value from the previous read.
		mMinScale = mScreenWidth/2f/mImgWidth;
		return mValueArray[whichValue];
	}

	protected float getScale(Matrix matrix) {
		// Every scale step here uses equal x and y factors, so x scale stands for both.
		return getValue(matrix, Matrix.MSCALE_X);
	}

	protected float getNewMatrixScale() {
		return getScale(mNewMatrix);
	}

	protected float getMaxScale() {
		if (mBitmap == null) {
			return 1f;
		}
		// Four times the larger of the bitmap-to-mWidth and bitmap-to-mHeight ratios, or 1 with no
		// bitmap.
		float w = (float) mBitmap.getWidth() / (float) mWidth;
		float h = (float) mBitmap.getHeight() / (float) mHeight;
		h = Math.max(w, h) * 4;
		return h;
	}
	
	protected void zoomTo(float scale, float x, float y) {
		if (scale > mMaxScale) {
			scale = mMaxScale;
		} else if (scale < mMinScale) {
			scale = mMinScale;

		}
		float oldScale = getNewMatrixScale();
		// postScale multiplies, so the ratio to the old scale is applied. Example: from 1.5 to 3
		// the factor is 2.
		float f = scale / oldScale;
		mNewMatrix.postScale(f, f, x, y);
		setImageMatrix(getImgMatrix());
		center(true,true);
	}

	protected void zoomTo(final float scale, final float x, final float y,
			final float time) {
		
		// Linear interpolation from the scale at call time. Example: 1 to 2 over 200 ms gives 1.5
		// at 100 ms.
		final float incrementPerMs = (scale - getNewMatrixScale()) / time;
		final float oldScale = getNewMatrixScale();
		final long startms = System.currentTimeMillis();

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				// Elapsed time is capped at time, so the last frame lands on the requested scale,
				// clamped as usual.
				float currentMs = Math.min(time, now - startms);
				float target = oldScale + (incrementPerMs * currentMs);
				zoomTo(target, x, y);
				if (currentMs < time) {
					mHandler.post(this);
				}
			}
		});
	}

	protected void zoomTo(float scale) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
	}

	protected void zoomToPoint(float scale, float x, float y) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The pan moves the point to the view center, then the zoom happens there.
		panBy(cx - x, cy - y);
		zoomTo(scale, cx, cy);
	}

	protected void zoomIn() {
		zoomIn(SCALE_RATE);
	}

	protected void zoomOut() {
		zoomOut(SCALE_RATE);
	}

	protected void zoomIn(float rate) {
		// The check comes before the step, so a step from 2.8 lands at 3.5.
		if (getNewMatrixScale() >= mMaxScale) {
			return; 
		}
		if (mBitmap == null) {
			return;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;

		mNewMatrix.postScale(rate, rate, cx, cy);
		setImageMatrix(getImgMatrix());
	}

	protected void zoomOut(float rate) {
		if (mBitmap == null) {
			return;
		}

		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The step is tried on a copy; if it would drop below 1, the matrix is reset to plain
		// scale 1 instead.
		Matrix tmp = new Matrix(mNewMatrix);
		tmp.postScale(1f / rate, 1f / rate, cx, cy);
		if (getScale(tmp) < 1f) {
			mNewMatrix.setScale(1f, 1f, cx, cy);
		} else {
			mNewMatrix.postScale(1f / rate, 1f / rate, cx, cy);
		}
		setImageMatrix(getImgMatrix());
		
		center(true,true);
	}

	protected void panBy(float x, float y) {
		postTran(x, y);
		setImageMatrix(getImgMatrix());
	}

	protected void postTran(float dx, float dy) {
		mNewMatrix.postTranslate(dx, dy);
		setImageMatrix(getImgMatrix());
	}

	/**
	 * Distance already moved by the running postTranslateDur animation.
	 */
	float _dy = 0.0f;

	protected void postTranslateDur(float dy, float duration) {
		_dy = 0;
		final float incrementPerMs = dy / duration;
		final long startTime = System.currentTimeMillis();
		final float durationMs = duration;

		mHandler.post(new Runnable() {
			@Override
			public void run() {

				long now = System.currentTimeMillis();
				float currentMs = Math.min(durationMs, now - startTime);
				float target = incrementPerMs * currentMs;
				// Only the change since the last frame is applied. Example: dy 300 over 300 ms,
				// frames at 100 and 250 ms move 100, then 150.
				postTran(0, target - _dy);
				_dy = target;
				if (currentMs < durationMs) {
					mHandler.post(this);
				}
			}
		});
	}
}
