/*
 * Adapter base that lays rows out as head views, then the subclass's data rows, then foot views.
 * It converts list positions into data positions for the abstract getMy methods. Some foot views
 * are pinned so they stay after any foot added later.
 */
package com.cyvolio.walkbox.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class HeadFootAdapter extends BaseAdapter
{
	private List< View > mHeads = new ArrayList< View >();
	private List< View > mFoots = new ArrayList< View >();
	/**
	 * Pinned subset of mFoots that addFoot must keep at the end.
	 */
	private List< View > mFootAtLast = new ArrayList< View >();
	/**
	 * Unlike addHead, this method and addFootAtLast do not call notifyDataSetChanged.
	 */
	public void addHeadAtTop( View v )
	{
		mHeads.add( 0, v );
	}
	
	public void addFootAtLast( View v )
	{
		mFoots.add( mFoots.size(), v );
		mFootAtLast.add( v );
	}
	
	/**
	 * True for a view added as a head or a foot; getView hands those out unchanged.
	 */
	public boolean isHeadFootView( View v )
	{
		return mHeads.contains( v ) || mFoots.contains( v );
	}
	
	public int getIndexOfHeads( View v )
	{
		return mHeads.indexOf( v );
	}
	
	public void addHead( View v )
	{
		mHeads.add( v );
		notifyDataSetChanged();
	}
	
	public void removeHead( View v )
	{
		mHeads.remove( v );
		notifyDataSetChanged();
	}
	
	public void clearHead()
	{
		mHeads.clear();
		notifyDataSetChanged();
	}
	
	public void addFoot( View v )
	{
		// New feet go before the pinned ones: with feet [A, E] and E pinned, adding B gives [A, B,
		// E].
		mFoots.add( mFoots.size() - mFootAtLast.size(), v );
		notifyDataSetChanged();
	}
	
	public void removeFoot( View v )
	{
		if (mFootAtLast.contains( v ))
		{
			mFootAtLast.remove( v );
		}
		mFoots.remove( v );
		notifyDataSetChanged();
	}

	public void clearFoot()
	{
		mFoots.clear();
		mFootAtLast.clear();
	}

	public final int getCount()
	{
		return getMyCount() + mHeads.size() + mFoots.size();
	}
	
	public abstract int getMyCount();
	
	public final Object getItem( int position )
	{
		// Head and foot positions have no item, so callers get null.
		if( position < mHeads.size() || position >= mHeads.size() + getMyCount() )
		{
			return null;
		}
		else
		{
			int datapos = position - mHeads.size();
			return getMyItem( datapos );
		}
	}
	
	public abstract Object getMyItem( int datapos );

	public final long getItemId( int position )
	{
		// Heads report id -1 and feet -2.
		if( position < mHeads.size() )
		{
			return -1;
		}
		else if( position >= mHeads.size() + getMyCount() )
		{
			return -2;
		}
		else
		{
			int datapos = position - mHeads.size();
			return getMyItemId( datapos );
		}
	}
	
	public abstract long getMyItemId( int datapos );

	public final View getView( int position, View convertView, ViewGroup parent )
	{
		if( position < mHeads.size() )
		{
			return mHeads.get( position );
		}
		else if( position >= mHeads.size() + getMyCount() )
		{
			// For example, 1 head and 5 data rows put position 6 at foot index 0. Showing a
			// MoreItemView footer asks it to load the next page, so reaching the end of the list
			// starts paging.
			int index = position - ( mHeads.size() + getMyCount() );
			if( mFoots.get( index ) instanceof MoreItemView )
			{
				MoreItemView moreItemView = ((MoreItemView)mFoots.get( index ));
				moreItemView.load();
			}
			return mFoots.get( index );
		}
		else
		{
			int datapos = position - mHeads.size();
			return getMyView( datapos, convertView, parent );
		}
	}
	
	public abstract View getMyView( int datapos, View convertView,
			ViewGroup parent );

}
