/*
 * Wraps a pull-to-refresh list of followers whose rows are FollowerItemView, backed by a
 * HeadFootAdapter subclass over mList. A ListThumbHelper follows scrolling and asks getThumbs
 * which avatar each position needs. When an avatar arrives, the whole adapter is refreshed so the
 * row picks up the cached bitmap. update replaces or extends mList, then either shows the
 * EmptyView as a trailing footer or starts avatar loading for the visible rows.
 */
package com.cyvolio.walkbox.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cyvolio.walkbox.R;
import com.cyvolio.walkbox.protocol.follow.FollowingInfo;
import com.cyvolio.walkbox.utils.ListThumbHelper;
import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class FollowerListView extends RelativeLayout implements ListThumbHelper.ListThumbSource
{
	private static final int THUMB_CACHE_SIZE = 16;
	public static final int THUMB_TYPE = 1;
	private MyAdapter mAdapter;
	public List<FollowingInfo> mList = new ArrayList<FollowingInfo>();
	private PulldownListView mListView;
	private Context mContext;
	private String mFolderUserName;
	private boolean mIsEmptyViewAdd = false;
	private EmptyView mEmptyView;
	private ListThumbHelper mListThumbHelper;
	
	public FollowerListView( Context context )
	{
		super( context );
		mContext = context;
		init();
	}
	
    public FollowerListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
		mContext = context;
        init();
    }

    public FollowerListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
		mContext = context;
        init();
    }
    
    private void init()
    {
		mListView = new PulldownListView( mContext );
		mListView.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
		addView( mListView );
		mListView.setScrollingCacheEnabled( false );
		mListView.setDivider( null );
		mListView.setFadingEdgeLength( 0 );
		mListView.setScrollbarFadingEnabled( true );
		
    	mAdapter = new MyAdapter();
    	mListView.setAdapter( mAdapter );
    	
    	mListThumbHelper = new ListThumbHelper( this, THUMB_CACHE_SIZE );
    	mListView.setOnScrollListener( mListThumbHelper.getOnScrollListener() );
    	
    	mListThumbHelper.setOnGetThumbListener( new ListThumbHelper.OnGetThumbListener()
    	{
			
			@Override
			public void onGetThumb( int pos, String url )
			{
				mAdapter.notifyDataSetChanged();
			}
		} );
    	

		mListView.setSelector( R.drawable.fb_view_bg );
		
		mEmptyView = new EmptyView( mContext );
		// The list starts with the empty view in its loading state until the first update.
		addEmptyView();
		setEmptyView( EmptyView.STATUS_LOADING, null );
    }
    
    public ListThumbHelper.ThumbParam[] getThumbs( int posInList )
    {
    	// Positions come from the list view and include headers; the adapter returns null for head
    	// and foot positions, so those rows request no thumbnails.
    	FollowingInfo info = (FollowingInfo) mAdapter.getItem( posInList );
    	if( info == null )
    	{
    		return null;
    	}

    	ListThumbHelper.ThumbParam[] ret = new ListThumbHelper.ThumbParam[1];
    	ret[0] = mListThumbHelper.createUserIconParam( info.mUserId, info.mUsername );

    	return ret;
    }

	public void addHeadItem( View v )
	{
		mAdapter.addHead( v );
	}
	
	public void addFootItem( View v )
	{
		mAdapter.addFoot( v );
	}
	
	public void removeHeadItem( View v )
	{
		mAdapter.removeHead( v );
	}
	
	public void removeFootItem( View v )
	{
		mAdapter.removeFoot( v );
	}

	public void update( List<FollowingInfo> list, boolean isAppend, String folderUserName )
	{
		mFolderUserName = folderUserName;
		
		if( !isAppend )
		{
			// A fresh load also cancels avatar requests still pending for the old contents.
			mList.clear();
			cancel();
		}

		mList.addAll( list );
		
		if (mList.size() == 0)
		{
			// Only the loading state is turned into the default empty state, so a status set
			// earlier, such as failed, is kept.
			if( mEmptyView.getStatus() == EmptyView.STATUS_LOADING )
				setEmptyView( EmptyView.STATUS_DEFAULT, null );
			addEmptyView();
			mAdapter.notifyDataSetChanged();
		}
		else
		{
			removeEmptyView();
			
			mAdapter.notifyDataSetChanged();
			
			// At least seven rows are preloaded even when fewer are laid out, clipped to the list
			// end. For example, first 0 and last 2 give 3, which is raised to 7, then cut to 5
			// when the list has 5 items.
			int first = mListView.getFirstVisiblePosition();
			int count = mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition() + 1;
			if (count < 7)
			{
				count = 7;
				if (first + count > mList.size())
				{
					count = mList.size() - first;
				}
			}
			mListThumbHelper.loadVisibleItemThumb( first, count );
		}
	}
	
	public void clear()
	{
		mList.clear();
		mAdapter.notifyDataSetChanged();
	}
	
	public void cancel()
	{
		mListThumbHelper.cancel();
	}
	
	public void onRefreshComplete()
	{
		mListView.onRefreshComplete();
	}
	
	public void setOnPullToRefreshListener( PulldownListView.OnRefreshListener refreshListener )
	{
		mListView.setonRefreshListener( refreshListener );
	}
	
	public void addEmptyView()
	{
		if( !mIsEmptyViewAdd )
		{
			// The flag stops the empty view from being added twice; addFootAtLast keeps it after
			// any other footer.
			mIsEmptyViewAdd = true;
			mAdapter.addFootAtLast( mEmptyView );
		}
	}
	
	public void removeEmptyView()
	{
		if( mIsEmptyViewAdd )
		{
			mIsEmptyViewAdd = false;
			mAdapter.removeFoot( mEmptyView );
		}
	}
	
	private void setEmptyViewPadding()
	{
		DisplayMetrics dm = Util.getScreenDim( (Activity)mContext );
		// The padding roughly centres the empty view: screen height minus 150dp when failed or
		// loading, or minus 310dp otherwise, halved and clamped at 0. For example, 800 px at
		// density 1 while loading gives (800 - 150) / 2 = 325. The context must be an Activity for
		// the cast.
		int top = dm.heightPixels;
		if( mEmptyView.getStatus() == EmptyView.STATUS_FAILD ||
				mEmptyView.getStatus() == EmptyView.STATUS_LOADING )
		{
			Util.measureView( mEmptyView );
			top -= Util.dip2px( mContext, 150 );
		}
		else
		{
			top -= Util.dip2px( mContext, 310 );
		}
		
		top /= 2;
		if( top < 0 )
		{
			top = 0;
		}
		mEmptyView.setPadding( 0, top, 0, 0 );
	}
	
	public void setEmptyView( int state, OnClickListener listener )
	{
		mEmptyView.setStatus( state, listener );
		setEmptyViewPadding();
	}

	private class MyAdapter extends HeadFootAdapter
	{
		
		@Override
		public int getMyCount()
		{
			return mList.size();
		}

		@Override
		public FollowingInfo getMyItem( int datapos )
		{
			if( datapos >= 0 && datapos < mList.size() )
			{
				return mList.get( datapos );
			}
			else
			{
				Util.log( "FollowerListView", "getMyItem strange=" + datapos );
				return null;
			}
		}

		@Override
		public long getMyItemId( int datapos )
		{
			return datapos;
		}

		@Override
		public View getMyView( int datapos, View convertView, ViewGroup parent )
		{
			FollowerItemView ret = null;
			FollowingInfo data = getMyItem( datapos );
			
			// Only views that carry a tag are reused; every row built here is tagged "content"
			// below, and any tagged view is assumed to be a FollowerItemView.
			if( convertView == null )
			{
				ret = new FollowerItemView( mContext );
			}
			else if( convertView.getTag() == null )
			{
				ret = new FollowerItemView( mContext );
			}
			else
			{
				Util.log( "FollowerListView", "getView reuse" );
				ret =  (FollowerItemView) convertView;
			}
			
			ret.setTag( "content" );
			
			// The avatar is looked up by username; a null result shows the default icon until
			// onGetThumb refreshes the list.
			Bitmap usericoBmp = mListThumbHelper.getUserIconBmp( data.mUsername );

			ret.update( datapos, data, usericoBmp, mFolderUserName );

			return ret;
		}
		
	}
	
	private long mlastClicked = 0;
	private static final int DOUBLECLICK_TIME = 300;//ms
	//双击使列表回到顶部
	public void doubleclickToGoTop()
	{
		long curtime = System.currentTimeMillis();
		// Two calls less than 300 ms apart scroll to the top. The time is stored on every call, so
		// a third quick call triggers again. Because mlastClicked starts at 0, the first call
		// never triggers.
		if( (long)DOUBLECLICK_TIME > ( curtime - mlastClicked ) )
		{
			mListView.setSelection( 0 );
		}
		mlastClicked = curtime;
	}
	
	private static final String TAG = "FollowerListView";
}
