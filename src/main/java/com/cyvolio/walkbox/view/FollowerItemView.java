/*
 * Renders one row of the followers list: the user's avatar and nickname, plus a line naming which
 * of the folder owner's folders that user follows. update fills the row from a FollowingInfo and
 * also supplies the user that the row's click handler opens; before the first update a click does
 * nothing.
 */
package com.cyvolio.walkbox.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.walkbox.R;
import com.cyvolio.walkbox.UserHomePageActivity;
import com.cyvolio.walkbox.protocol.follow.FollowingInfo;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class FollowerItemView extends RelativeLayout
{
	private ImageView mUserIcon;
	private TextView mUserName;
	private TextView mContent;
	private LinearLayout mItemLayout;
	private Context mContext;
	private FollowingInfo mInfo;
	
	public FollowerItemView( Context context )
	{
		super( context );
		mContext = context;
		init();
	}
	
	public FollowerItemView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		mContext = context;
		init();
	}

	private void init()
	{
		// Inflating with this as an attached root returns this view, so the click listener set on
		// v covers the whole row.
		View v = LayoutInflater.from( mContext ).inflate( R.layout.fanslist_item, this );
		mItemLayout = (LinearLayout) v.findViewById( R.id.fanslist_item_layout );
		mUserIcon = (ImageView)v.findViewById( R.id.fanslist_item_usericon );
		mUserName = (TextView)v.findViewById( R.id.fanslist_item_username );
		mContent = (TextView)v.findViewById( R.id.fanslist_item_foldername );
		v.setOnClickListener( new View.OnClickListener()
		{
			
			@Override
			public void onClick( View v )
			{
				if (mInfo != null)
				{
					UserHomePageActivity.startActivity( mContext, mInfo.mUserId );
				}
			}
		} );
	}
	
	public void update( int pos, FollowingInfo followingInfo, Bitmap usericoBmp, String folderUsername )
	{
		mInfo = followingInfo;
		
		mUserName.setText( followingInfo.mNickname );
		
		// A null bitmap, e.g. an avatar not yet loaded, falls back to the default head icon.
		if( usericoBmp != null )
		{
			mUserIcon.setImageBitmap( usericoBmp );
		}
		else
		{
			mUserIcon.setImageResource( R.drawable.fb_default_headico );
		}
		
		XmlResourceParser  xppcolor = this.getResources().getXml( R.color.fanslist_item_color_selector ) ;
        // 解析颜色选择器
        try
		{
			ColorStateList.createFromXml( getResources(), xppcolor );
		}
		catch( XmlPullParserException e )
		{
			e.printStackTrace();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
		finally
		{
			xppcolor.close();
		}
		
		// Owner names longer than 15 characters are cut to the first 15 plus "..".
		if (folderUsername.length() > 15)
		{
			folderUsername = ( folderUsername.substring( 0, 15 ) + ".." );
		}
		String txt = "关注了 " + folderUsername + " 的 ";
		int begin = txt.length();

		String folderNames = "";
		int folders = followingInfo.mFolderList.size();
		// Up to three folders are all listed, each name cut to 10 characters plus "..", joined by
		// commas. For example, folders A and B give "关注了 X 的 A,B 主题", with A,B in the darker
		// colour. An empty folder list leaves the name part empty.
		if (folders <= 3)
		{
			String folderTitle;
			for (int i = 0; i < folders; i++)
			{
				folderTitle = followingInfo.mFolderList.get( i ).mNodeName;
				if( folderTitle.length() > 10 )
				{
					folderTitle = ( folderTitle.substring( 0, 10 ) + ".." );
				}
				if (i == 0)
				{
					folderNames = folderTitle;
				}
				else
				{
					folderNames = folderNames + "," + folderTitle;
				}
			}
			txt += "<font color=#585757>" + folderNames + "</font>" + " 主题";
			mContent.setText( Html.fromHtml( txt ) );
		}
		else
		{
			// With more than three folders, only the first three are named and the total is added;
			// e.g. five folders give "A,B,C等5个主题".
			String folderTitle;
			for (int i = 0; i < 3; i++)
			{
				folderTitle = followingInfo.mFolderList.get( i ).mNodeName;
				if( folderTitle.length() > 10 )
				{
					folderTitle = ( folderTitle.substring( 0, 10 ) + ".." );
				}
				if (i == 0)
				{
					folderNames = folderTitle;
				}
				else
				{
					folderNames = folderNames + "," + folderTitle;
				}
			}
			txt += ( "<font color=#585757>" + folderNames + "</font>" + "等" + "<font color=#585757>" + folders + "</font>" + "个主题" );
			mContent.setText( Html.fromHtml( txt ) );
		}

		mContent.setTextSize( 13 );
		
		// Even positions get light grey and odd ones -1, which as an ARGB int is opaque white, so
		// the rows alternate.
		if (( pos % 2 ) == 0)
		{
			mItemLayout.setBackgroundColor( 0xfff4f4f4 );
		}
		else
		{
			mItemLayout.setBackgroundColor( -1 );
		}
	}

}
