/*
 * Footer row that shows a more, loading or no-more label with a spinner, and passes load requests
 * to an OnLoadListener.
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

public class MoreItemView extends LinearLayout
{
	private Context mContext;
	private View mPanel;
	private TextView mText;
	private ProgressBar mProgressBar;
	OnLoadListener mOnLoadListener;
	public static final int STATE_MORE = 0;
	public static final int STATE_GETTING = 1;
	public static final int STATE_NONE = 2;
	/**
	 * Starts at 0, which is STATE_MORE, though the label comes from the layout until setState is
	 * first called.
	 */
	private int mState;

	public MoreItemView( Context context )
	{
		super( context );
		mContext = context;
		init();
	}

	public MoreItemView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		mContext = context;
		init();
	}
	
	public void init()
	{
		LayoutInflater inflater = (LayoutInflater) mContext
		.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		mPanel = inflater.inflate( R.layout.list_moreitem, this );
		mText = (TextView)mPanel.findViewById( R.id.lmi_moretext );
		mProgressBar = (ProgressBar)mPanel.findViewById( R.id.lmi_progressbar );
	}
	
	public interface OnLoadListener
	{
		public void load();
	}
	
	public void setOnItemClickerListener( OnClickListener listener )
	{
		mPanel.setOnClickListener( listener );
	}
	
	public void setOnLoadListener( OnLoadListener listener )
	{
		mOnLoadListener = listener;
	}
	
	public void load()
	{
		// Loading fires only in STATE_MORE, so a caller that switches to STATE_GETTING keeps
		// repeated getView calls from sending duplicate requests.
		if( mOnLoadListener != null && mState == STATE_MORE )
		{
			mOnLoadListener.load();
		}
	}
	
	public int getState()
	{
		return mState;
	}
	
	public void setState( int state )
	{
		mState = state;
		// Values other than the three states are stored but change neither the text nor the
		// spinner, and load then never fires.
		switch( mState )
		{
		case STATE_MORE:
			mText.setText( "更多" );
			mProgressBar.setVisibility( View.GONE );
			break;
		case STATE_GETTING:
			mText.setText( "正在加载中..." );
			mProgressBar.setVisibility( View.VISIBLE );
			break;
		case STATE_NONE:
			mText.setText( "没有更多内容" );
			mProgressBar.setVisibility( View.GONE );
			break;
		}
	}
	
}
