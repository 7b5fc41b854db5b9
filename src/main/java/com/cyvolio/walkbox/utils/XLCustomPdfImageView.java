/*
 * Displays a page bitmap through an image matrix: it fits the bitmap to a given screen size when
 * the bitmap is set, then zooms, centers and pans it, optionally as a timed animation. The
 * displayed matrix is always mMatrix followed by mNewMatrix, and every zoom and pan changes only
 * mNewMatrix before reapplying that product. Each zoom step calls center afterwards, which centers
 * the image on an axis where it is smaller than the screen and closes any edge gap where it is
 * larger. The timed variants post a Runnable to a Handler, and the Runnable reposts itself until
 * the duration ends, applying one step per run.
 */
package com.cyvolio.walkbox.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.widget.ImageView;

public class XLCustomPdfImageView extends ImageView {

	/**
	 * The sizes are stored as given and are used in place of the view's measured size. The MATRIX
	 * scale type makes the view draw with the matrix that this class sets.
	 */
	public XLCustomPdfImageView(Context context, int imgwidth, int imgheight, int screenwidth,
			int screenheight, int orientation) {
		super(context);
		mImgWidth = imgwidth;
		mImgHeight = imgheight;
		mScreenWidth = screenwidth;
		mScreenHeight = screenheight;
		this.orientation = orientation;
		setScaleType(ScaleType.MATRIX);
		
	}
	
	/**
	 * Clears both flags, which start as true; nothing in this class sets them back to true.
	 */
	public void setIsTallAndScale(){
		isTallAndNotScale = false;
		mIsOriginal = false;
	}
	
	public boolean getIsTallAndNotScale(){
		return isTallAndNotScale;
	}
	
	public boolean ismIsOriginal(){
		return mIsOriginal;
	}

	public void setIsDefault(boolean isDefault) {
		mIsDefault = isDefault;
	}
	
	public void setIsDocPreview(boolean docPreview){
		isDocPreview = docPreview;
	}
	
	public float getMScale(){
		return mScale;
	}
	
	public float getMImgWidth(){
		return mImgWidth;
	}
	
	public float getMImgHeight(){
		return mImgHeight;
	}
	
	public void setMImgWidth(int width){
		mImgWidth = width;
	}
	
	public void setMImgHeight(int height){
		mImgHeight = height;
	}
	
	public void setScreenWidth(int width){
		mScreenWidth = width;
	}
	
	public void setScreenHeight(int height){
		mScreenHeight = height;
	}
	
	@Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        mBitmap = bm;
        
     // document preview zoom depends on the screen width
     if (mScreenWidth == 480){
     	doc_scale = 1f;
     } else if (mScreenWidth == 720){
     	doc_scale = 1.7f;
     }else if(mScreenWidth == 800){
     	doc_scale = 1.8f;
	 }else if(mScreenWidth == 320){
		 doc_scale = 0.7f;
	 }else if(mScreenWidth == 240){
		 doc_scale = 0.5f;
	 }else{
	 	// Any width that is not matched exactly above, for example 1080, uses a factor of 1.
	 	doc_scale = 1;
	 }

        // These are the fit ratios per axis. For a 720x1280 screen and a 1440x1800 image they are
        // 0.5 and about 0.711, so portrait takes 0.5 and the whole image fits.
        mWFloat = mScreenWidth / (float)mImgWidth;
        mHFloat = mScreenHeight / (float)mImgHeight;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			mScale = Math.min(mWFloat, mHFloat);
		} else {
			// Orientation 0 is Configuration.ORIENTATION_UNDEFINED, which fits to width only. For
			// landscape neither assignment runs, so mScale keeps its previous value and the
			// branches below apply no fit.
			if (orientation == 0) {

				mScale = mWFloat;
			}
		}

		// 高度和宽度比较
        if (mImgWidth > mScreenWidth && mImgHeight > mScreenHeight) {
        	// This is integer division, so a 1000x2999 image gives 2 and is not treated as tall,
        	// while 1000x3000 gives 3. Every size branch below runs this same tall, portrait or
        	// undefined logic, so the result depends on the ratio and orientation rather than on
        	// which branch matched.
        	if ((mImgHeight / mImgWidth) > 2) {
        		float scale = mScreenWidth / (float)mImgWidth;
        		doBigOrSmallFirst(scale, mScreenWidth / 2, 0);  // tall image: fit to screen width, anchored at top
    		}else {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					doBigOrSmallFirst(mScale,(mScreenWidth / 2f),  (mScreenHeight / 2f));
					// In document preview a second zoom to doc_scale about the screen center
					// follows the fit. It must come after doBigOrSmallFirst, which sets the
					// mMinScale used for clamping. The target is absolute, so the final scale is
					// doc_scale clamped between 0.7 times the fit and 3, not the fit times
					// doc_scale.
					if (isDocPreview) {
						doBigOrSmall(doc_scale, mScreenWidth / 2, mScreenHeight / 2);
					}
				} else {
					if (orientation == 0) {
						doBigOrSmallFirst(mScale,(mScreenWidth / 2f), 0);
					}
				}
    			
    		}
		} else if (mImgWidth < mScreenWidth && mImgHeight < mScreenHeight && mScale > 10) {
			//宽度和高度都小于屏幕的宽度高度时，放大显示,竖屏显示放大
			if ((mImgHeight / mImgWidth) > 2) {
        		// This branch is reached only when the fit scale exceeds 10, for example a 50x60
        		// image on a 720x1280 screen (14.4 and about 21.3, so 14.4). Smaller upscales fall
        		// to the final else, which runs the same steps.
        		float scale = mScreenWidth / (float)mImgWidth;
        		doBigOrSmallFirst(scale, mScreenWidth / 2, 0);  // tall image: fit to screen width, anchored at top
    		}else {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					doBigOrSmallFirst(mScale,(mScreenWidth / 2f),  (mScreenHeight / 2f));
					if (isDocPreview) {
						doBigOrSmall(doc_scale, mScreenWidth / 2, mScreenHeight / 2);
					}
				} else {
					if (orientation == 0) {
						doBigOrSmallFirst(mScale,(mScreenWidth / 2f), 0);
					}
				}
    			
    		}
        }
        else if (mImgHeight < mScreenHeight && mImgWidth > mScreenWidth) {
        	if ((mImgHeight / mImgWidth) > 2) {
        		float scale = mScreenWidth / (float)mImgWidth;
        		doBigOrSmallFirst(scale, mScreenWidth / 2, 0);  // tall image: fit to screen width, anchored at top
    		}else {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					doBigOrSmallFirst(mScale,(mScreenWidth / 2f),  (mScreenHeight / 2f));
					if (isDocPreview) {
						doBigOrSmall(doc_scale, mScreenWidth / 2, mScreenHeight / 2);
					}
				} else {
					if (orientation == 0) {
						doBigOrSmallFirst(mScale,(mScreenWidth / 2f), 0);
					}
				}
    			
    		}
		} else if (mImgWidth < mScreenWidth && mImgHeight > mScreenHeight) {
			if ((mImgHeight / mImgWidth) > 2) {
				float scale = mScreenWidth / (float) mImgWidth;
				doBigOrSmallFirst(scale, mScreenWidth / 2, 0); // tall image: fit to screen width, anchored at top
			} else {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					doBigOrSmallFirst(mScale,(mScreenWidth / 2f),  (mScreenHeight / 2f));
					if (isDocPreview) {
						doBigOrSmall(doc_scale, mScreenWidth / 2, mScreenHeight / 2);
					}
				} else {
					if (orientation == 0) {
						doBigOrSmallFirst(mScale,(mScreenWidth / 2f), 0);
					}
				}

			}
		}
        else {
        	// remaining cases: fit to the screen normally
       		if ((mImgHeight / mImgWidth) > 2) {
				float scale = mScreenWidth / (float) mImgWidth;
				doBigOrSmallFirst(scale, mScreenWidth / 2, 0); // tall image: fit to screen width, anchored at top
			} else {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					doBigOrSmallFirst(mScale, (mScreenWidth / 2f),
							(mScreenHeight / 2f));
					if (isDocPreview) {
						doBigOrSmall(doc_scale, mScreenWidth / 2,
								mScreenHeight / 2);
					}
				} else {
					if (orientation == 0) {
						doBigOrSmallFirst(mScale, (mScreenWidth / 2f), 0);
					}
				}

			}
		}
	}
	
	/**
	 * Rebuilds the shared mDisMatrix as mMatrix followed by mNewMatrix. The same object is
	 * returned on every call, so a caller that keeps it sees later rebuilds.
	 */
	protected Matrix getImgMatrix() {
        mDisMatrix.set(mMatrix);
        mDisMatrix.postConcat(mNewMatrix);
        
        return mDisMatrix;
    }
	
	/**
	 * Maps the bitmap's bounds through the current matrix and computes one translation. Example:
	 * an image 500 wide on a 720 screen with left at 0 moves 110 right, and one 900 wide with left
	 * at 20 moves 20 left. Does nothing until a bitmap is set.
	 */
	protected void center() {
		
		if (mBitmap == null) {
            return;
        }

        Matrix m = getImgMatrix();
        RectF rect = new RectF(0, 0, mBitmap.getWidth(),
                mBitmap.getHeight());
        
        m.mapRect(rect);
        
        float deltaX = 0, deltaY = 0;
        
        final float rect_width = rect.width();
        final float rect_height = rect.height();
        
        final int view_width = mScreenWidth;
        
        if (rect_width < view_width) {
        	deltaX = (view_width - rect_width) / 2.0f - rect.left;
        }
        else {
        	if (rect.left > 0) {
            	deltaX = -rect.left;
            }
            else if (rect.right < view_width) {
            	deltaX = view_width - rect.right;
            }
        }
        
        final int view_height = mScreenHeight;
        
        if (rect_height < view_height) {
        	deltaY = (view_height - rect_height) / 2.0f - rect.top;
        }
        
        else {
        	
        	if (rect.top > 0) {
            	deltaY = -rect.top;
            }
            else if (rect.bottom < view_height) {
            	deltaY = view_height - rect.bottom;
            }
        	
		}
        
        
        postTran(deltaX, deltaY);

        setImageMatrix(getImgMatrix());
	}
	
	protected float getValue(Matrix m, int valueType) {
        m.getValues(mValueArray);
        
        return mValueArray[valueType];
    }
	
	/**
     * get scale from matrix
     */
    protected float getScale(Matrix m) {
        // MSCALE_X equals the zoom factor only while the matrix has no rotation or skew, and none
        // of the operations here add any.
        return getValue(m, Matrix.MSCALE_X);
    }
    
    protected float getNewMatrixScale() {
    	return getScale(mNewMatrix);
    }
    
    /**
     * Treats scale as an absolute target. It clamps the target to mMinScale..mMaxScale, divides by
     * the current mNewMatrix scale and post-scales by that ratio about (x, y); going from 1.5 to a
     * target of 3 uses a ratio of 2. Before doBigOrSmallFirst runs, mMinScale is 0.
     */
    protected void doBigOrSmall(final float scale, final float x, final float y) {
    	
    	float tmp_scale = scale;
        if (tmp_scale > mMaxScale) {
        	tmp_scale = mMaxScale;
        }
        else if (tmp_scale <= mMinScale) {
        	tmp_scale = mMinScale;
        }
        
        float old_scale = getNewMatrixScale();
        float scale_d = tmp_scale/ old_scale;
        mNewMatrix.postScale(scale_d, scale_d, x, y);
        
        setImageMatrix(getImgMatrix()); 
        center();
    }
    
    /**
     * Works like doBigOrSmall, but first records scale as mDefaultScale and sets the zoom floor to
     * 70% of it, so a fit of 0.5 gives a floor of 0.35 for later zooms. A scale above 3 is still
     * capped at 3.
     */
    protected void doBigOrSmallFirst(final float scale, final float x, final float y) {
    	
    	mDefaultScale = scale;
    	mMinScale = 0.7f * scale;
    	
    	float tmp_scale = scale;
        if (tmp_scale > mMaxScale) {
        	tmp_scale = mMaxScale;
        }
        else if (tmp_scale <= mMinScale) {
        	tmp_scale = mMinScale;
        }
        
        float old_scale = getNewMatrixScale();
        float scale_d = tmp_scale/ old_scale;
        mNewMatrix.postScale(scale_d, scale_d, x, y);
        
        setImageMatrix(getImgMatrix()); 
        center();
    }
	
    
    /**
     * Animates toward scale over time milliseconds by linear interpolation from the scale at call
     * time. Going from 1 to 2 over 200 ms gives a speed of 0.005 per ms and 1.5 at 100 ms. Elapsed
     * time is capped at time, so the last run hits the target exactly, and each step still clamps
     * and centers.
     */
    protected void doBigOrSmall(final float scale, final float x, final float y, final float time) {
    	
        final float increase_speed = (scale - getNewMatrixScale()) / time;
        
        final float old_scale = getNewMatrixScale();

        final long start_now = System.currentTimeMillis();
        mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				float cur = Math.min(time, now - start_now);
				float target = old_scale + (increase_speed* cur);
				doBigOrSmall(target, x, y);
				
				if (cur < time) {
					mHandler.post(this);
				}
			}
		});
    }
    
    /**
     * Translation accumulates in mNewMatrix. Unlike zooming, no center call follows, so a pan can
     * leave a gap at an edge.
     */
    protected void postTran(float x, float y) {
    	mNewMatrix.postTranslate(x, y);
        setImageMatrix(getImgMatrix());
    }
    
    public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	/**
	 * Pans dy pixels over cost_Time ms at constant speed, and post_tran_tmp_y holds the distance
	 * already applied so each run moves only the difference. For dy 300 over 300 ms, a run at 100
	 * ms moves 100 and one at 250 ms moves 150 more.
	 */
	protected void postTranslateAverage(final float dy, final float cost_Time) {
    	
    	post_tran_tmp_y = 0;
    	
    	float speedPerMilliSecond = dy / cost_Time;
    	final long start = System.currentTimeMillis();
    	mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				long operate_now_time = System.currentTimeMillis();
				final float do_operate_time = Math.min(cost_Time, operate_now_time - start);
				postTran(0, (speedPerMilliSecond * do_operate_time) - post_tran_tmp_y);
				post_tran_tmp_y = speedPerMilliSecond * do_operate_time;
				
				if (do_operate_time < cost_Time) {
					mHandler.post(this);
				}
			}
		});
    }
    
    /**
     * Two-axis form of the same scheme, tracking the applied distance in post_tran_tmp_x and
     * post_tran_tmp_y. The single-axis pans share these fields and reset them when they start.
     */
    protected void postTranDuration(final float x, final float y, final float time) {
    	
    	post_tran_tmp_y = 0;
    	post_tran_tmp_x = 0;
    	
    	float speedPerMilliSecondY = y / time;
    	float speedPerMilliSecondX = x / time;
    	
    	final float speedPerMilliSecondXC = speedPerMilliSecondX;
    	final float speedPerMilliSecondYC = speedPerMilliSecondY;
    	final long start = System.currentTimeMillis();
    	mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				long operate_now_time = System.currentTimeMillis();
				final float do_operate_time = Math.min(time, operate_now_time - start);
				postTran((speedPerMilliSecondXC * do_operate_time) - post_tran_tmp_x,
						(speedPerMilliSecondYC * do_operate_time) - post_tran_tmp_y);
				post_tran_tmp_y = speedPerMilliSecondYC * do_operate_time;
				post_tran_tmp_x = speedPerMilliSecondXC * do_operate_time;
				if (do_operate_time < time) {
					mHandler.post(this);
				}
			}
		});
    }
    
    public float getmDefaultScale() {
		return mDefaultScale;
	}

	/**
	 * X-only counterpart of postTranslateAverage, tracking progress in post_tran_tmp_x.
	 */
	protected void postTranslateAverageX(final float dX, final float cost_Time) {
    	
    	post_tran_tmp_x = 0;
    	
    	float speedPerMilliSecond = dX / cost_Time;
    	final long start = System.currentTimeMillis();
    	mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				long operate_now_time = System.currentTimeMillis();
				final float do_operate_time = Math.min(cost_Time, operate_now_time - start);
				postTran((speedPerMilliSecond * do_operate_time) - post_tran_tmp_x, 0);
				post_tran_tmp_x = speedPerMilliSecond * do_operate_time;
				
				if (do_operate_time < cost_Time) {
					mHandler.post(this);
				}
			}
		});
    }
	
    protected Bitmap mBitmap;
	protected int mWidth = -1;
    protected int mHeight = -1;
    /**
     * mScale is the fit computed in setImageBitmap, mMaxScale caps every zoom at 3, and mMinScale
     * is set by doBigOrSmallFirst.
     */
    private float mScale, mMaxScale = 3.0f, mMinScale;
    private float mDefaultScale;
    private float[] mValueArray = new float[9];
    /**
     * Nothing in this class changes mMatrix, so it stays the identity and the displayed matrix
     * equals mNewMatrix. mDisMatrix is a reused buffer for their product.
     */
    private Matrix mMatrix = new Matrix();
    private Matrix mNewMatrix = new Matrix();
    private Matrix mDisMatrix = new Matrix();
    
    /**
     * Uses the looper of the thread that creates the view, so every animation step runs on that
     * thread.
     */
    private Handler mHandler = new Handler();
    static final float SCALE_RATE = 1.25F;	//缩放倍数
    
    private static final String TAG = "XLCustomImageView";

    
    private int mScreenWidth;
    private int mScreenHeight;
    
    private int mImgWidth;
    private int mImgHeight;
    
	private float mWFloat, mHFloat;
	float tmp_float = 0;
	
	private boolean isTallPic;
	private boolean mIsDefault;
	private boolean isTallAndNotScale = true;
	private boolean isDocPreview = false;
	float post_tran_tmp_y = 0;
	private float doc_scale =0f;
	float post_tran_tmp_x = 0;
    private boolean mIsOriginal = true;
    
    private int orientation;
    
}
