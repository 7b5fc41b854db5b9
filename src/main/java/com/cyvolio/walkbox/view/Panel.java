package com.cyvolio.walkbox.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.cyvolio.walkbox.R;
import com.cyvolio.walkbox.utils.Util;

/**
 * Sliding panel made of a handle (R.id.panelHandle) and a content view (R.id.panelContent),
 * both direct children. The content slides out from the side given by the "position" attribute
 * (top 0, the default; bottom 1, left 2, right 3) and the handle rides on its edge. Tapping the handle
 * toggles the panel; dragging it moves the content, and on release it opens or closes by the
 * fling direction or by how far it was pulled. It starts closed.
 */
public class Panel extends LinearLayout {
	private static final String TAG = "Panel";

	private static final int TOP = 0;
	private static final int BOTTOM = 1;
	private static final int LEFT = 2;
	private static final int RIGHT = 3;
	private static final int FLING_VELOCITY = 1000;

	public interface OnPanelListener {
		public void onPanelClosed(Panel panel);

		public void onPanelOpened(Panel panel);
	}

	private int mPosition;
	private int mDuration;
	private boolean mLinearFlying;
	private Drawable mOpenedHandle;
	private Drawable mClosedHandle;
	private boolean mVertical;
	private int mTouchSlop;

	private View mHandle;
	private View mContent;
	private OnPanelListener mOnPanelListener;
	private Interpolator mInterpolator;
	private Animation mAnimation;
	private VelocityTracker mVelocityTracker;
	private boolean mIsOpen;
	private boolean mDragging;
	private float mDownPos;
	private int mStartOffset;
	private int mOffset;

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Panel);
		mDuration = a.getInteger(R.styleable.Panel_animationDuration, 750);
		mPosition = a.getInteger(R.styleable.Panel_position, TOP);
		mLinearFlying = a.getBoolean(R.styleable.Panel_linearFlying, false);
		mOpenedHandle = a.getDrawable(R.styleable.Panel_openedHandle);
		mClosedHandle = a.getDrawable(R.styleable.Panel_closedHandle);
		a.recycle();
		mVertical = mPosition == TOP || mPosition == BOTTOM;
		setOrientation(mVertical ? VERTICAL : HORIZONTAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mHandle = findViewById(R.id.panelHandle);
		mContent = findViewById(R.id.panelContent);
		// the handle goes on the side the content opens towards
		if (mHandle.getParent() == this) {
			removeView(mHandle);
			addView(mHandle, (mPosition == TOP || mPosition == LEFT) ? getChildCount() : 0);
		}
		mHandle.setOnTouchListener(mHandleTouchListener);
		mContent.setVisibility(GONE);
		updateHandle();
	}

	public void setOnPanelListener(OnPanelListener l) {
		mOnPanelListener = l;
	}

	public void setInterpolator(Interpolator i) {
		mInterpolator = i;
	}

	public boolean isOpen() {
		return mIsOpen;
	}

	public void setOpen(boolean open, boolean animate) {
		boolean moving = stopSlide();
		if (open == mIsOpen && !moving) {
			return;
		}
		if (mContent.getVisibility() != VISIBLE) {
			mContent.setVisibility(VISIBLE);
			setOffset(getClosedOffset());
		}
		if (animate) {
			animateTo(open, false);
		} else {
			settle(open);
		}
	}

	/**
	 * Offset of the closed panel: the content size, negative for top and left.
	 */
	private int getClosedOffset() {
		int size = mVertical ? mContent.getHeight() : mContent.getWidth();
		if (size == 0) {
			Util.measureView(mContent);
			size = mVertical ? mContent.getMeasuredHeight() : mContent.getMeasuredWidth();
		}
		return (mPosition == TOP || mPosition == LEFT) ? -size : size;
	}

	private void setOffset(int offset) {
		int delta = offset - mOffset;
		mOffset = offset;
		if (mVertical) {
			mContent.offsetTopAndBottom(delta);
			mHandle.offsetTopAndBottom(delta);
		} else {
			mContent.offsetLeftAndRight(delta);
			mHandle.offsetLeftAndRight(delta);
		}
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// the layout puts the children back in their places; the offset moves them again
		int offset = mOffset;
		mOffset = 0;
		setOffset(offset);
	}

	/**
	 * The content and handle move to where they go at once; a TranslateAnimation draws them on
	 * the way there from where they were.
	 */
	private void animateTo(final boolean open, boolean fling) {
		int closed = getClosedOffset();
		int to = open ? 0 : closed;
		int from = mOffset;
		long duration = closed == 0 ? 0 : (long) mDuration * Math.abs(to - from) / Math.abs(closed);
		setOffset(to);
		Animation slide = mVertical ? new TranslateAnimation(0, 0, from - to, 0)
				: new TranslateAnimation(from - to, 0, 0, 0);
		slide.setDuration(duration);
		if (fling && mLinearFlying) {
			slide.setInterpolator(new LinearInterpolator());
		} else if (mInterpolator != null) {
			slide.setInterpolator(mInterpolator);
		}
		slide.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// a slide that was stopped has ended already
				if (animation == mAnimation) {
					mAnimation = null;
					settle(open);
				}
			}
		});
		mAnimation = slide;
		mContent.startAnimation(slide);
		mHandle.startAnimation(slide);
	}

	/** Stops a running slide, leaving the panel where it was going; returns whether one ran. */
	private boolean stopSlide() {
		if (mAnimation == null) {
			return false;
		}
		mAnimation = null;
		mContent.clearAnimation();
		mHandle.clearAnimation();
		return true;
	}

	private void settle(boolean open) {
		setOffset(0);
		mContent.clearAnimation();
		mHandle.clearAnimation();
		if (!open) {
			mContent.setVisibility(GONE);
		}
		boolean changed = open != mIsOpen;
		mIsOpen = open;
		updateHandle();
		if (changed && mOnPanelListener != null) {
			if (open) {
				mOnPanelListener.onPanelOpened(this);
			} else {
				mOnPanelListener.onPanelClosed(this);
			}
		}
	}

	private void updateHandle() {
		Drawable d = mIsOpen ? mOpenedHandle : mClosedHandle;
		if (d != null) {
			mHandle.setBackgroundDrawable(d);
		}
	}

	private OnTouchListener mHandleTouchListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			float pos = mVertical ? event.getRawY() : event.getRawX();
			if (mVelocityTracker == null) {
				mVelocityTracker = VelocityTracker.obtain();
			}
			mVelocityTracker.addMovement(event);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				stopSlide();
				mDownPos = pos;
				mDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float delta = pos - mDownPos;
				if (!mDragging && Math.abs(delta) > mTouchSlop) {
					mDragging = true;
					if (mContent.getVisibility() != VISIBLE) {
						mContent.setVisibility(VISIBLE);
						setOffset(getClosedOffset());
					}
					mStartOffset = mOffset;
				}
				if (mDragging) {
					int closed = getClosedOffset();
					int offset = mStartOffset + (int) delta;
					setOffset(Math.max(Math.min(offset, Math.max(0, closed)), Math.min(0, closed)));
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mDragging) {
					mVelocityTracker.computeCurrentVelocity(1000);
					float velocity = mVertical ? mVelocityTracker.getYVelocity() : mVelocityTracker.getXVelocity();
					int closed = getClosedOffset();
					boolean open;
					if (Math.abs(velocity) > FLING_VELOCITY) {
						// opening moves away from the closed offset
						open = velocity * closed < 0;
					} else {
						open = Math.abs(mOffset) < Math.abs(closed) / 2;
					}
					animateTo(open, true);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					setOpen(!mIsOpen, true);
				}
				mDragging = false;
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				break;
			}
			return true;
		}
	};
}
