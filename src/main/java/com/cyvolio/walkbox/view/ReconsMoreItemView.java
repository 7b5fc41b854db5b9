/*
 * A list footer row that inflates its layout into itself and shows one of three load-more states.
 * Each state sets a label and whether a progress bar shows. setState stores the state code, and
 * getState returns it. A single click listener covers the whole row.
 */
package com.cyvolio.walkbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvolio.walkbox.R;

public class ReconsMoreItemView extends LinearLayout{

	private View mPanel;//表格对应的视图
	private TextView mText;//状态文字
	private ProgressBar mProgressBar;
	
	/**
	 * Holds the last code passed to setState, even when that code matches none of the three
	 * constants.
	 */
	private int mState;
	
	public static final int STATE_MORE = 0;
	public static final int STATE_GETTING = 1;
	public static final int STATE_NONE = 2;
	
	private Context mContext;
	
	public ReconsMoreItemView(Context ctx){
		super(ctx);
		mContext = ctx;
		init();
	}
	
	public ReconsMoreItemView(Context ctx, AttributeSet attrs) {
		super(ctx,attrs);
		mContext = ctx;
		init();
	}
	
	public void init(){
		LayoutInflater mInflater =(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Because the layout is inflated with this view as root, it is attached here and inflate
	    // returns this view itself, so mPanel is the whole row.
	    mPanel = mInflater.inflate(R.layout.list_moreitem,this);
	    
		mText = (TextView)mPanel.findViewById(R.id.lmi_moretext);
		mProgressBar = (ProgressBar)mPanel.findViewById(R.id.lmi_progressbar);
	}
	
	/**
	 * 设置表格项的单击监听
	 */
	public void setOnItemClickerListener(OnClickListener listener){
		mPanel.setOnClickListener(listener);
	}

	/**
	 * 设置状态
	 */
	public void setState(int state) {
		// A value that matches no case is still stored, but the label and progress bar keep their
		// previous look.
		mState = state;
		switch (state) {
		case STATE_MORE:
			mText.setText("更多");
			mProgressBar.setVisibility(GONE);
			break;
		case STATE_GETTING:
			mText.setText("正在加载中...");
			mProgressBar.setVisibility(VISIBLE);
			break;
		case STATE_NONE:
			mText.setText("没有更多内容");
			mProgressBar.setVisibility(GONE);
			break;
		}
	}
	
	public int getState(){
		return mState;
	}

}
