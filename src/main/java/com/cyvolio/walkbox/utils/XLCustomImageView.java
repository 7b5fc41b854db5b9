/*
 * Shows a bitmap through a matrix so it can be zoomed and panned. setImageBitmap picks a first
 * scale from the image and screen sizes, so those sizes must be set first, through the
 * five-argument constructor or the size setters, and it also sets the zoom limits. Each zoom or
 * pan is posted onto mNewMatrix, combined with mMatrix by getImgMatrix, and pushed to the view.
 * After a zoom, center() snaps the mapped image so it fills or is centered on the screen. The
 * timed variants repeat these steps from a Handler until their duration has passed, and they track
 * progress in shared fields.
 */
package com.cyvolio.walkbox.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

public class XLCustomImageView extends ImageView {
	private static final String TAG = "XLCustomImageView";

	protected int mWidth = -1;
	protected int mHeight = -1;

	protected Bitmap mBitmap;

	// 竖着的图片需要另外的分辨率 max能放大到10倍，其它图片max只能放大到4倍
	public float mMaxScale = 4.0f;
	// 默认的图片比例
	private float mScale;
	// 缩小的最小比例 是由默认的比例 * 0.7 得来
	private float mMinScale;
	// 默认的比例，用于松手时的恢复操作
	private float mDefaultScale;

	// 图片匹配屏幕的水平比例
	private float mWFloat;
	// 图片匹配屏幕的垂直比例
	private float mHFloat;

	// 矩阵个数 3x3
	private float[] mValueArray = new float[9];
	// 矩阵变换。
	private Matrix mMatrix = new Matrix();
	/**
	 * Holds every zoom and pan applied so far. It starts as identity, so the first scale read from
	 * it is 1. Its MSCALE_X entry is treated as the current zoom.
	 */
	private Matrix mNewMatrix = new Matrix();
	/**
	 * Reusable output of getImgMatrix: callers get this same instance each time, and it is
	 * overwritten on the next call.
	 */
	private Matrix mDisMatrix = new Matrix();

	// 图片最大尺寸与第一次加载显示的区分标识
	private boolean isTallPic;
	/**
	 * Set by setImageBitmap when the integer ratio height/width is at least 2, and cleared by
	 * setIsTallAndScale. While it is set, the minimum zoom is the height-fit ratio instead of 70%
	 * of the default.
	 */
	private boolean isTallAndNotScale;
	private boolean mIsDefault;
	/**
	 * True after setImageBitmap, and false once setIsTallAndScale runs.
	 */
	private boolean mIsOriginal = true;

	// 用于保存图片屏幕相关属性
	private int mImgWidth;
	private int mImgHeight;

	private int mScreenWidth;
	private int mScreenHeight;

	// 做大小的变化
	private Handler mHandler = new Handler();

	static final float SCALE_RATE = 1.25f;

	float tmp_float = 0;

	/** * 自定义图片控件构造函数 */
	public XLCustomImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);

	}

	/**
	 * Stores the sizes that setImageBitmap divides by and that center() uses as the view extent.
	 */
	public XLCustomImageView(Context context, int imgwidth, int imgheight,
			int screenwidth, int screenheight) {
		super(context);
		// 获取图片屏幕相关属性
		mImgWidth = imgwidth;
		mImgHeight = imgheight;
		mScreenWidth = screenwidth;
		mScreenHeight = screenheight;
		setScaleType(ScaleType.MATRIX);
	}

	public XLCustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public XLCustomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Clears both flags, but the minimum zoom set by doBigOrSmallFirst stays as it was.
	 */
	public void setIsTallAndScale() {
		isTallAndNotScale = false;
		mIsOriginal = false;
	}

	public boolean getIsTallAndNotScale() {
		return isTallAndNotScale;
	}

	public void setIsDefault(boolean b) {
		mIsDefault = b;
	}

	public boolean ismIsDefault() {
		return mIsDefault;
	}

	public boolean ismIsOriginal() {
		return mIsOriginal;
	}
	
	public float getMScale() {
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
	
	public void setScreenHeight (int height){
		mScreenHeight = height;
	}

	/** * 设置图片 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		mIsOriginal = true;
		// 存储图片
		mBitmap = bm;

		// 计算缩放比例
		mWFloat = (float) mScreenWidth / mImgWidth;
		// Example: a 2160x1440 image on a 1080x1920 screen gives mWFloat = 0.5 and mHFloat ≈ 1.33,
		// so mScale = 0.5, the factor that fits the whole image.
		mHFloat = (float) mScreenHeight / mImgHeight;
		// 取最小的比例
		mScale = Math.min(mWFloat, mHFloat);
		// Zeroed before the first scale is chosen; doBigOrSmallFirst sets the real minimum. The
		// tall test below divides two ints, so 1500/500 = 3 sets the flag while 1900/1000 = 1 does
		// not.
		mMinScale = 0;

		// 当图片比较高的时候 添加一些变量
		if (mImgHeight / mImgWidth >= 2.0f) {
			isTallAndNotScale = true;
			// 长图的时候添加比例参数为10
			mMaxScale = 10.0f;
		} else {
			isTallAndNotScale = false;
			mMaxScale = 4.0f;
		}

		// 图片过大时，把比例设为最小适应屏幕
		if (mImgWidth > mScreenWidth && mImgHeight > mScreenHeight) {
			// 当图片比较高的时候 传进的缩放比例为x的缩放比例（继续完整显示效果）
			if ((float) mImgHeight / mImgWidth > 2.0f) {
				// Long images are scaled to fill the width around a pivot at the top center. The
				// image top therefore stays at y = 0 and the top of the image shows first. Every
				// branch below repeats this case.
				doBigOrSmallFirst(mWFloat, mScreenWidth / 2, 0.0f);
			} else {
				// An image larger than the screen both ways is shrunk to fit entirely, with the
				// screen center as pivot.
				doBigOrSmallFirst(mScale, mScreenWidth / 2.0f,
						mScreenHeight / 2.0f);
			}
		}

		// 图片过于小的时候 按原始大小显示
		// 当图片比较窄且长 传进的缩放比例为x的缩放比例（继续完整显示效果）
		else if (mImgWidth < mScreenWidth && mImgHeight < mScreenHeight
				&& mScale > 10.0f) {
			if ((float) mImgHeight / mImgWidth > 2.0f) {
				doBigOrSmallFirst(mWFloat, mScreenWidth / 2, 0.0f);
			} else {
				// An image whose fit factor exceeds 10 is shown at scale 1.0 instead of being
				// blown up.
				doBigOrSmallFirst(1.0f, mScreenWidth / 2.0f,
						mScreenHeight / 2.0f);
			}
		}

		// 当图片长过屏幕宽，但是没有屏幕高
		else if (mImgHeight < mScreenHeight && mImgWidth > mScreenWidth) {
			if ((float) mImgHeight / mImgWidth > 2.0f) {
				doBigOrSmallFirst(mWFloat, mScreenWidth / 2, 0.0f);
			} else {
				// Example: a 2160x1440 image takes this branch and calls doBigOrSmallFirst(0.5,
				// 540, 240). center() afterwards corrects any offset the pivot leaves.
				doBigOrSmallFirst(mScale, mScreenWidth / 2, (mScreenHeight
						- mImgHeight) / 2.0f);
			}
		}

		// 当图片的宽度未超过屏幕
		else if (mImgWidth < mScreenWidth && mImgHeight > mScreenHeight) {
			if ((float) mImgHeight / mImgWidth > 2.0f) {
				doBigOrSmallFirst(mWFloat, mScreenWidth / 2, 0.0f);
			} else {
				doBigOrSmallFirst(mScale, (mScreenWidth - mImgWidth) / 2,
						mScreenHeight / 2.0f);
			}
		}

		// 长图默认显示顶部
		else {
			// Example: a 500x1500 image on 1080x1920 fits inside the screen with mScale ≈ 1.28, so
			// it reaches here. Its ratio of 3 calls doBigOrSmallFirst(2.16, 540, 0), with max 10
			// and min 1.28.
			if ((float) mImgHeight / mImgWidth > 2.0f) {
				doBigOrSmallFirst(mWFloat, mScreenWidth / 2, 0.0f);
			} else {
				doBigOrSmallFirst(mScale, mScreenWidth / 2, mScreenHeight / 2);
			}
		}
	}

	// 获得当前的图像矩阵，并返回结果。
	protected Matrix getImgMatrix() {
		// mMatrix is never changed here, so the result is mNewMatrix applied after mMatrix.
		mDisMatrix.set(mMatrix);
		mDisMatrix.postConcat(mNewMatrix);
		return mDisMatrix;
	}

	// 居中图片
	protected void center() {
		if (mBitmap == null) {
			return;
		}

		Matrix m = getImgMatrix();

		// Bounds come from the bitmap's pixel size mapped through the current matrix. The view
		// extent used below is the stored screen size, not the measured view size.
		RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		m.mapRect(rect);

		// 保存控件坐标系中的图片坐标
		float dX = 0;
		float dY = 0;

		float rect_width = rect.width();
		float rect_height = rect.height();

		// 横向居中或填满
		int view_width = mScreenWidth;
		// A narrower image is centered. Example: width 500 with left 100 in a 1080 view gives dX =
		// 190, which moves left to 290 and leaves equal margins. A wider image only loses a gap at
		// one edge, and the left edge is checked first.
		if (rect_width < view_width) {
			// 相对于控件左上角原点，居中图片在坐标系中的左边界
			dX = (view_width - rect_width) / 2 - rect.left;
		} else if (rect.left > 0) {
			dX = -rect.left;
		} else if (rect.right < view_width) {
			dX = view_width - rect.right;
		}

		// 纵向居中或填满
		int view_height = mScreenHeight;
		// Same rule vertically: center when shorter, otherwise close a gap at the top, else one at
		// the bottom.
		if (rect_height < view_height) {
			dY = (view_height - rect_height) / 2 - rect.top;
		} else if (rect.top > 0) {
			dY = -rect.top;
		} else if (rect.bottom < view_height) {
			dY = view_height - rect.bottom;
		}

		// The correction goes into mNewMatrix, so later zooms and pans build on the centered
		// position.
		postTran(dX, dY);
		setImageMatrix(getImgMatrix());
	}

	// 获取矩阵的值
	protected float getValue(Matrix matrix, int valueIndex) {
		// Fills the shared nine-slot buffer, so the value must be read before the next call.
		matrix.getValues(mValueArray);
		return mValueArray[valueIndex];
	}

	// 获取缩放的比例值
	protected float getScale(Matrix matrix) {
		// MSCALE_X alone is the zoom because both postScale calls here pass equal x and y factors
		// and nothing rotates.
		return getValue(matrix, Matrix.MSCALE_X);
	}

	// 获取新的矩阵大小，并返回结果。
	protected float getNewMatrixScale() {
		return getScale(mNewMatrix);
	}

	protected void doBigOrSmall(float scale, float pointX, float pointY) {
		// scale is an absolute zoom. Example: with mMaxScale at 4, a request for 6 becomes 4.
		if (scale > mMaxScale) {
			scale = mMaxScale;
		} else if (scale < mMinScale) {
			scale = mMinScale;
		}
		// 当前的比例
		float old_scale = getNewMatrixScale();
		// Turns the absolute target into a relative factor. Example: going from 0.5 to 1.0 posts a
		// factor of 2.
		float scale_d = scale / old_scale;
		// 围绕一个点做x,y轴的缩放
		mNewMatrix.postScale(scale_d, scale_d, pointX, pointY);
		// 设置图像的一个变换矩阵
		setImageMatrix(getImgMatrix());
		// 居中图片
		center();

	}

	// 第一次加载图片用的
	protected void doBigOrSmallFirst(float scale, float pointX, float pointY) {
		// The clamp uses the min scale reset to 0 by setImageBitmap, because the new one is set
		// only below.
		if (scale > mMaxScale) {
			scale = mMaxScale;
		} else if (scale < mMinScale) {
			scale = mMinScale;
		}
		// 记录默认比例并确定最小比例
		mDefaultScale = scale;
		if (!isTallAndNotScale) {
			// Example: a default of 0.5 gives a minimum of 0.35. Tall images instead keep the
			// height-fit ratio as their minimum.
			mMinScale = scale * 0.7f;
		} else {
			mMinScale = mHFloat;
		}

		float old_scale = getNewMatrixScale();
		float scale_d = scale / old_scale;
		// 围绕一个点做x,y轴的缩放
		mNewMatrix.postScale(scale_d, scale_d, pointX, pointY);
		// 设置图像的一个变换矩阵
		setImageMatrix(getImgMatrix());
		// 居中图片
		center();

	}

	// 图片缩放动画，在cost_time毫秒内完成
	protected void doBigOrSmall(final float scale, final float pointX,
			final float pointY, float cost_time) {
		// 每毫秒的缩放变化量
		final float time = cost_time;
		// Linear change per millisecond. Example: 0.5 to 1.0 over 200 ms is 0.0025 per ms, so the
		// frame at 80 ms targets 0.7.
		final float increase_speed = (scale - getNewMatrixScale()) / time;
		final float old_scale = getNewMatrixScale();
		final long start_now = System.currentTimeMillis();

		// The Runnable reposts itself on mHandler, which belongs to the looper of the thread that
		// built the view. Elapsed time is capped at the duration, so the last frame requests
		// exactly scale, still subject to the clamp in doBigOrSmall.
		mHandler.post(new Runnable() {
			public void run() {
				long now = System.currentTimeMillis();
				// 已经过的时间，最多为time
				float cur = Math.min(time, now - start_now);
				// 当前的比例随时间线性变化
				float target = old_scale + increase_speed * cur;
				doBigOrSmall(target, pointX, pointY);
				// 动画未结束时继续下一帧
				if (cur < time) {
					mHandler.post(this);
				}
			}
		});
	}

	// 移动相关的操作，在这个添加
	protected void postTran(float dX, float dY) {
		// Adds the shift to the accumulated matrix and shows it at once.
		mNewMatrix.postTranslate(dX, dY);
		setImageMatrix(getImgMatrix());
	}

	// 分时平移时已经移动的距离
	float post_tran_tmp_y = 0;
	/**
	 * Shared by postTranDuration, postTranslateAverage and postTranslateAverageX. Each one resets
	 * the axes it uses when it starts.
	 */
	float post_tran_tmp_x = 0;

	protected void postTranDuration(final float dx, final float dy,
			final float time) {
		post_tran_tmp_y = 0;
		post_tran_tmp_x = 0;
		// Constant speed per millisecond for each axis.
		final float speedPerMilliSecondY = dy / time;
		final float speedPerMilliSecondX = dx / time;
		final long start = System.currentTimeMillis();
		mHandler.post(new Runnable() {
			public void run() {
				long operate_now_time = System.currentTimeMillis();
				float do_operate_time = Math.min(time, operate_now_time - start);
				// Each frame applies only what is left beyond the distance already moved. Example:
				// dx 100 over 250 ms moves 40 by 100 ms, then 60 − 40 = 20 more at 150 ms. The
				// capped final frame brings the total to exactly dx and dy.
				postTran(speedPerMilliSecondX * do_operate_time
						- post_tran_tmp_x, speedPerMilliSecondY
						* do_operate_time - post_tran_tmp_y);
				post_tran_tmp_y = speedPerMilliSecondY * do_operate_time;
				post_tran_tmp_x = speedPerMilliSecondX * do_operate_time;
				if (do_operate_time < time) {
					mHandler.post(this);
				}
			}
		});
	}

	// 在cost_Time毫秒内匀速纵向移动dy
	protected void postTranslateAverage(final float dy, final float cost_Time) {
		post_tran_tmp_y = 0;
		// Example: dy 300 over 250 ms is 1.2 px per ms.
		final float speedPerMilliSecond = dy / cost_Time;
		final long start = System.currentTimeMillis();
		mHandler.post(new Runnable() {
			public void run() {
				long operate_now_time = System.currentTimeMillis();
				// 已经过的时间，最多为cost_Time
				float do_operate_time = Math.min(cost_Time, operate_now_time
						- start);
				// 从动画开始到现在的时间*速度 匀速移动；
				postTran(0, speedPerMilliSecond * do_operate_time
						- post_tran_tmp_y);
				// Records the total moved so far, so the next frame adds only the difference.
				post_tran_tmp_y = speedPerMilliSecond * do_operate_time;
				if (do_operate_time < cost_Time) {
					mHandler.post(this);
				}
			}
		});

	}

	// 位移动画距离为dx的时候在时间cost_Time间执行完毕
	protected void postTranslateAverageX(final float dX, final float cost_Time) {
		post_tran_tmp_x = 0;
		// Same scheme as postTranslateAverage, but horizontal.
		final float speedPerMilliSecond = dX / cost_Time;
		final long start = System.currentTimeMillis();

		mHandler.post(new Runnable() {
			public void run() {
				long operate_now_time = System.currentTimeMillis();
				float do_operate_time = Math.min(cost_Time, operate_now_time
						- start);
				postTran(speedPerMilliSecond * do_operate_time - post_tran_tmp_x,
						0);
				// Total horizontal distance moved since the start, used to compute the next
				// frame's step.
				post_tran_tmp_x = speedPerMilliSecond * do_operate_time;
				if (do_operate_time < cost_Time) {
					mHandler.post(this);
				}
			}
		});
	}

	/**
	 * The scale chosen when the image was first loaded. It is the value a release springs back to.
	 */
	public float getmDefaultScale() {
		return mDefaultScale;
	}

}
