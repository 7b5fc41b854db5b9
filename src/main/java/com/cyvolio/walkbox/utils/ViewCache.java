/*
 * Holds a row's base view and finds its touch image view by id on the first getImageView call,
 * then returns the same reference on later calls.
 */
package com.cyvolio.walkbox.utils;

import android.view.View;

import com.cyvolio.walkbox.R;

/**
 * Caching of Views
 * 
 */
public class ViewCache {
    
    private View baseView;
    private XLMultiTouchImgView imageView;
    
    /**
     * @param base原始View
     */
    public ViewCache(View base) {
        baseView = base;
    }

    public XLMultiTouchImgView getImageView() {
        if(imageView ==null){
            imageView = (XLMultiTouchImgView) baseView.findViewById(R.id.touch_img);
        }
        return imageView;
    }
}
