/*
 * A row of page-indicator images. setPageCount adds one ImageView per page, and
 * generatePageControl gives the current page's drawable level 0 and every other page level 1.
 * setPageCount must run first, because generatePageControl casts children 0 to mPageCount-1 to
 * ImageView.
 */
package com.cyvolio.walkbox.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvolio.walkbox.R;

public class PageControlView extends LinearLayout {

    private Context context;
    //页的数量
    private int mPageCount =0;
    private LinearLayout.LayoutParams mParams;

    public PageControlView(Context context) {
        super(context);
        init(context);
    }

    public PageControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        mParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
    /**
     * 生成 页控
     */
    public void generatePageControl(int currentPage) {
        // A currentPage outside 0..mPageCount-1 leaves every indicator at level 1.
        for (int i = 0; i < mPageCount; i++) {
            if (i == currentPage) {
                ((ImageView) getChildAt(i)).getDrawable().setLevel(0);
            } else {
                ((ImageView) getChildAt(i)).getDrawable().setLevel(1);
            }
        }

    }

    /**
     * 设置页数
     */
    public void setPageCount(int pageNo) {
    	mPageCount = pageNo;
        initLayout();
    }

    private void initLayout() {
        // Views are appended after any children already present, while generatePageControl
        // addresses only the first mPageCount children.
        for (int i = 0; i < mPageCount; i++) {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.scroll_selector);
            if (i == 0) {
                // The first indicator has no left margin and later ones have 5 pixels, so the gaps
                // appear only between dots.
                mParams.leftMargin = 0;
            } else {
                mParams.leftMargin = 5;
            }
            // each child needs its own copy, otherwise all share the last margin
            addView(imageView, new LinearLayout.LayoutParams(mParams));
        }
    }

}
