/*
 * Provides the pull-to-refresh header row for the list below. It inflates its layout, records the
 * layout's natural height, then adds top padding of one third of the screen height so the row can
 * be dragged far down. setState swaps the label, the arrow rotation and the progress view for each
 * state. getScrollHeight and getChangeStateHeight give the owning list the scroll offset and drag
 * threshold it needs. The constructor casts the context to Activity, so it must be one.
 */
package com.cyvolio.walkbox.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyvolio.walkbox.R;
import com.cyvolio.walkbox.utils.Util;

public class PullDownItem extends FrameLayout {
	private static final String TAG = "PullDownItem";
	/**
	 * The UISTR_* labels are picked by setState per state; UISTR_TIME prefixes every update-time
	 * text.
	 */
	private static final String UISTR_PULL = "\u4e0b\u62c9\u53ef\u4ee5\u5237\u65b0";
	private static final String UISTR_RELEASE = "\u91ca\u653e\u53ef\u4ee5\u5237\u65b0";
	private static final String UISTR_REFRESHING = "\u6b63\u5728\u5237\u65b0...";
	private static final String UISTR_TIME = "\u66f4\u65b0\u4e8e:";
	/**
	 * setState has no case for STATE_NOSHOW, so that state only changes mState and leaves the
	 * widgets as they were.
	 */
	public static final int STATE_NOSHOW = 0;
	public static final int STATE_PULL = 1;
	public static final int STATE_RELEASE = 2;
	public static final int STATE_REFRESHING = 3;

	private Context mContext;
	private int mState;
	private int mPaddingup;

	private RotateAnimation mFlipAnimation;
	private RotateAnimation mReverseFlipAnimation;
	private TextView mRefreshText;
	private TextView mUpdateTime;
	private View mRefreshIco;
	private View mProgressBar;
	/**
	 * Measured before the padding is applied, so it is the content height only and excludes
	 * mPaddingup.
	 */
	private int mRefreshViewHeight;

	public PullDownItem(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public PullDownItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public PullDownItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	private void init() {
		// The arrow turns 0 to -180 degrees about its centre in 250 ms; fillAfter holds the end
		// angle until the reverse rotation runs.
		mFlipAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(250);
		mFlipAnimation.setFillAfter(true);
		// The reverse rotation takes the arrow from -180 back to 0, undoing the flip held by
		// fillAfter.
		mReverseFlipAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipAnimation.setDuration(250);
		mReverseFlipAnimation.setFillAfter(true);

		LayoutInflater li = LayoutInflater.from(mContext);
		View v = li.inflate(R.layout.item_pulldownitem, this);
		mRefreshText = (TextView) v.findViewById(R.id.pdi_text);
		mUpdateTime = (TextView) v.findViewById(R.id.pdi_updated_text);
		mRefreshIco = (View) v.findViewById(R.id.pdi_image);
		mProgressBar = (View) v.findViewById(R.id.pdi_progress);
		mState = STATE_NOSHOW;
		// Measuring must come before setPadding, otherwise the recorded height would include the
		// large top padding.
		Util.measureView(v);
		mRefreshViewHeight = v.getMeasuredHeight();
		// A context that is not an Activity makes this cast throw ClassCastException.
		DisplayMetrics dm = Util.getScreenDim((Activity) mContext);
		// For example, a 1920 px tall screen gives 640 px of padding.
		mPaddingup = dm.heightPixels/3;
		v.setPadding(0, mPaddingup, 0, 0);
		mUpdateTime.setText(UISTR_TIME + Util.getNowDateString());
	}

	public void setState(int state) {
		Util.log(TAG, "setState " + state);
		mState = state;
		switch (mState) {
		case STATE_RELEASE:
			mRefreshText.setText(UISTR_RELEASE);
			mProgressBar.setVisibility(View.INVISIBLE);
			mRefreshIco.setVisibility(View.VISIBLE);
			// Any running or held rotation is dropped first, so the flip always starts from its
			// own start angle.
			mRefreshIco.clearAnimation();
			mRefreshIco.startAnimation(mFlipAnimation);
			break;
		case STATE_PULL:
			mRefreshText.setText(UISTR_PULL);
			mProgressBar.setVisibility(View.INVISIBLE);
			mRefreshIco.setVisibility(View.VISIBLE);
			mRefreshIco.clearAnimation();
			mRefreshIco.startAnimation(mReverseFlipAnimation);
			break;
		case STATE_REFRESHING:
			mRefreshText.setText(UISTR_REFRESHING);
			mProgressBar.setVisibility(View.VISIBLE);
			// The arrow's held rotation is cleared before hiding it, so no leftover rotation
			// remains when it is shown again.
			mRefreshIco.clearAnimation();
			mRefreshIco.setVisibility(View.INVISIBLE);
			break;
		}
	}

	public int getState() {
		return mState;
	}

	/**
	 * An 80 px row with 640 px padding gives 720, which hides the whole header. While refreshing
	 * it gives only 640, so the content row stays in view.
	 */
	public int getScrollHeight() {
		Util.log(TAG, "getScrollHeight mState="+mState+" mRefreshViewHeight="+mRefreshViewHeight);
		// 刷新状态不需要滚动条置顶
		return (mState == STATE_REFRESHING) ? mPaddingup : (mRefreshViewHeight + mPaddingup);
	}

	/**
	 * The list switches to release once the header's bottom edge passes this height.
	 */
	public int getChangeStateHeight() {
		return mRefreshViewHeight;
	}

	public void setUpdatedTime(String time) {
		mUpdateTime.setText(UISTR_TIME + time);
	}
}
