/*
 * Hides or shows an attached TabWidget when a vertical drag passes through this layout, sliding it
 * by Util.dip2px(getContext(), 45) pixels. dispatchTouchEvent keeps a reference Y. An upward move
 * beyond mTouchSlop from it while the tab is visible runs the hide animation. A downward move
 * beyond mTouchSlop while the tab is GONE runs the show animation. The tab's visibility is the
 * only toggle state; setTabWidget turns the behaviour on, and setBlankLayout must be called before
 * the first toggle because startAnim uses that layout unconditionally.
 */
package com.cyvolio.walkbox.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabWidget;

/**
 * 实现tab消失的自定义Layout
 *
 */
public class TabFrameLayout extends FrameLayout {

    /**
     * Field initializers run after the superclass constructor, so getContext() is already
     * available here; the value is the drag distance in pixels needed to trigger either animation.
     */
    private int mTouchSlop = Util.dip2px(getContext(), 80);	
    private TabWidget mTabWidget;
    private int mLastMotionY;
    private LinearLayout mBlankLayout;
    private boolean mIsDisAnimStart = false;//tab消失动画开始
    private boolean mIsShowAnimStart = false;//tab出现动画开始
    
    public TabFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public TabFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public TabFrameLayout(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With no tab widget set, every event goes straight to the normal dispatch.
        if (mTabWidget != null) {
            switch(ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                mLastMotionY = (int) ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: with a threshold of 160 px and the finger down at y=500, a move to
                // y=330 gives -170, below -160, so a visible tab is hidden.
                if (ev.getY() - mLastMotionY < -mTouchSlop && 
                       mTabWidget.getVisibility() == View.VISIBLE){
                    startAnim(0);
                    // Re-basing the reference point means a further toggle in the same gesture
                    // needs another full threshold of travel from here.
                    mLastMotionY = (int) ev.getY();
                    // The move that triggers a toggle is consumed and not passed to child views.
                    return true;
                }else if (ev.getY() - mLastMotionY > mTouchSlop &&
                			mTabWidget.getVisibility() == View.GONE){
                    startAnim(1);
                    mLastMotionY = (int) ev.getY();
                    return true;
                }
                break;
            }
        }
        
        return super.dispatchTouchEvent(ev);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d("ChannelsResultActivity","size changed");
    }
    
    private void startAnim(int type){
        
        TranslateAnimation tsa = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, - Util.dip2px(getContext(), 45));
        
        // The view is not held at its translated position; the hidden state comes from the GONE
        // set when the animation starts.
        tsa.setFillAfter(false);
        tsa.setDuration(300);
        tsa.setZAdjustment(Animation.ZORDER_TOP);
        tsa.setInterpolator(new DecelerateInterpolator());
        tsa.setAnimationListener(new AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                mTabWidget.setVisibility(View.GONE);
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                
            }
        });
        
        TranslateAnimation tlsa = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, - Util.dip2px(getContext(), 45),
                Animation.ABSOLUTE, 0);
        tlsa.setFillAfter(false);
        tlsa.setDuration(300);
        tlsa.setZAdjustment(Animation.ZORDER_BOTTOM);
        tlsa.setInterpolator(new DecelerateInterpolator());
        tlsa.setAnimationListener(new AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                mTabWidget.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                // The blank layout stays GONE for the whole time the tab is hidden and reappears
                // only after the slide-in ends.
                mBlankLayout.setVisibility(View.VISIBLE);
            }
        });
        
        // Type 0 hides; any other value shows.
        if (type == 0){
            mBlankLayout.setVisibility(View.GONE);
            mTabWidget.startAnimation(tsa);
        }else{
            mTabWidget.startAnimation(tlsa);
        }
        
    }
    
    public void setTabWidget(TabWidget tab){
    	mTabWidget = tab;
    }
    
    public void setBlankLayout(LinearLayout l){
    	mBlankLayout = l;
    }

}
