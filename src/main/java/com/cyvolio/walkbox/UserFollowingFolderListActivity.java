/*
 * Shows the folders a given user follows as a paged, pull-to-refresh list. startActivity puts the
 * user id in the extras; onCreate reads it, builds the views and asks FeedBox for page 1. Replies
 * come back on mFeedBoxCallBack as message 1402, which picks the empty view and passes the page to
 * onGetFollowingFolderList. That method stores the paging fields, fills the list and sets the
 * footer state, and the footer's load listener then calls getNextPage. mbAppend records whether
 * the outstanding request was a refresh or a next-page load, and onActivityResult patches the
 * shown list in place from a returned Folder without fetching again.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.folder.Folder;
import com.cyvolio.walkbox.protocol.folderstylebox.FolderStyleBox;
import com.cyvolio.walkbox.protocol.folderstylebox.FolderStyleBoxPage;
import com.cyvolio.walkbox.protocol.user.UserProp;
import com.cyvolio.walkbox.utils.ErrorString;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.UserInfoManager;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.view.EmptyView;
import com.cyvolio.walkbox.view.FolderList;
import com.cyvolio.walkbox.view.MoreItemView;
import com.cyvolio.walkbox.view.PulldownListView;

import java.util.ArrayList;
import java.util.List;

public class UserFollowingFolderListActivity extends Activity
{
	private static final String TAG= "UserFollowingFolderListActivity";
	private FeedBox mFeedBox;
	private FolderList mFolderList;
	/**
	 * Id of the user whose follows are listed; it is compared with the current user's id to choose
	 * the title and the empty view.
	 */
	private String mUserID;
	/**
	 * Paging state from the latest successful reply: mPageNo is the last page received, mPageNum
	 * the page count and mTotalNum the item count; they stay at zero until a reply arrives.
	 */
	private int mPageNo;
	private int mPagesize;
	private int mPageNum;
	private int mTotalNum;
	/**
	 * True while the outstanding request is for a further page, false for a refresh; only the
	 * failure toast reads it.
	 */
	private boolean mbAppend;
	private MoreItemView mMoreItemView;
	/**
	 * Whether mMoreItemView is already attached as a footer, so it is added only once.
	 */
	private boolean mbMoreItemAdd;
	private TextView mTitleView;
	/**
	 * Extras key written by startActivity and read in onCreate.
	 */
	private final static String DATA_USERID= "DATA_USERID";

	public static void startActivity(Context ctx,String user_id)
	{
		Intent i= new Intent();
		i.setClass(ctx, UserFollowingFolderListActivity.class);
		Bundle b= new Bundle();
		b.putString(DATA_USERID, user_id);
		i.putExtras(b);
		ctx.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mFeedBox= FeedBox.getInstance();
		// init data
		Intent i= getIntent();
		// Precondition: the activity must be started with DATA_USERID in its extras (as
		// startActivity does); the later equals() calls need a non-null id.
		mUserID= i.getExtras().getString(DATA_USERID);
		// init Ui
		initUI();
		// refresh the list
		refresh();
		
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// When MainTabJumper reports a jump in progress, this screen closes as soon as it comes
		// back to the foreground.
		if (MainTabJumper.isJumping(this))
		{
			finish();
		}
	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	@Override
	protected void onDestroy()
	{
		// The list's work is cancelled before the framework tears the activity down.
		mFolderList.cancel();
		super.onDestroy();
	}
	
	private void initUI()
	{
		// set view
		setContentView(R.layout.act_fb_folderlist);
		findViewById(R.id.fbfl_title).setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Only ACTION_DOWN is forwarded; returning false leaves the touch unconsumed, so
				// other handling of the event still runs.
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					mFolderList.doubleclickToGoTop();
				}
				return false;
			}
		});
		findViewById(R.id.fbfl_btnback).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		mTitleView= (TextView) findViewById(R.id.fbfl_title_text);
		// For the viewer's own id the title is fixed at once; for other users it starts empty and
		// is filled with the nickname when the lookup succeeds.
		if (mUserID.equals(UserInfoManager.getUserID(this)))
		{
			mTitleView.setText("我的关注");
		}
		else
		{
			mTitleView.setText("");
			UserInfoManager u= new UserInfoManager();
			u.getUserProp(mUserID, new UserInfoManager.GetUserPropListener()
			{
				@Override
				public void onGetUserProp(int error, UserProp userProp)
				{
					// On any nonzero error the title stays empty.
					if (error == 0)
						mTitleView.setText(userProp.mNickName+"的关注");
				}
			});
		}
		mFolderList= (FolderList) findViewById(R.id.fbfl_list);
		// A pull-down reloads from page 1 and replaces the list.
		mFolderList.setOnPullToRefreshListener(new PulldownListView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				refresh();
			}
		});
		
		// The footer is created here, but onGetFollowingFolderList attaches it only after a reply
		// with a nonzero total.
		mMoreItemView= new MoreItemView(this);
		mMoreItemView.setOnItemClickerListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});
		mMoreItemView.setOnLoadListener(new MoreItemView.OnLoadListener()
		{
			@Override
			public void load()
			{
				getNextPage();
			}
		});
	}
	/**
	 * The page fields are overwritten with the reply. The reply's page number decides whether the
	 * list is replaced (page 1) or extended. mbMoreItemAdd makes sure the footer is
	 * added only once, and only when the total is not zero.
	 */
	private void onGetFollowingFolderList(FolderStyleBoxPage page)
	{
		
		mPageNo= page.mPageNo;
		mPageNum= page.mPageNum;
		mTotalNum= page.mTotalNum;
		Util.log(TAG, "onGetFollowingFolderList mPageNo="+mPageNo+" mPageNum="+mPageNum+" n="+page.mList.size());
		// Pages after the first are appended and page 1 replaces the list, so a pull-to-refresh
		// reply clears earlier pages.
		mFolderList.update(page.mList, page.mPageNo > 1);
		if (mTotalNum != 0 && mbMoreItemAdd == false)
		{
			mFolderList.addFootItem(mMoreItemView);
			mbMoreItemAdd= true;
		}
		// Example: with mPageNo 2 and mPageNum 3 the footer offers more; once page 3 arrives it
		// shows none.
		if (mPageNo < mPageNum)
			mMoreItemView.setState(MoreItemView.STATE_MORE);
		else
			mMoreItemView.setState(MoreItemView.STATE_NONE);
	}
	
	
	/**
	 * The handler is built during construction on the main thread, so these callbacks run on the
	 * UI thread and may touch views.
	 */
	private Handler mFeedBoxCallBack= new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what){
				// following style box result
				case 1402:
				{
					if (msg.arg1 != 0)
					{
						// On failure the paging fields still hold the previous reply's values, so
						// the footer returns to its earlier state. The toast appears only when the
						// footer exists, that is after a reply with items.
						if (mbMoreItemAdd)
						{
							if (mPageNo < mPageNum)
								mMoreItemView.setState(MoreItemView.STATE_MORE);
							else
								mMoreItemView.setState(MoreItemView.STATE_NONE);
							if (mbAppend)
								Toast.makeText(UserFollowingFolderListActivity.this, ErrorString.getError(ErrorString.ACT_USERFOLLOWINGFOLDERLIST_MORE), Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(UserFollowingFolderListActivity.this, ErrorString.getError(ErrorString.ACT_USERFOLLOWINGFOLDERLIST_REFRESH), Toast.LENGTH_SHORT).show();
						}
						// The failed empty view is set on every failure, whether or not items are
						// already shown.
						mFolderList.setEmptyView(EmptyView.STATUS_FAILD,null);
						Util.log(TAG, "ACTION_GET_FOLLOWING_STYLE_BOX e="+msg.arg1);
					}
					else
					{
						// The empty view is chosen before the data is applied: on the viewer's own
						// list it is clickable and jumps to main tab 4; on another user's list it
						// has no click action.
						if (mUserID.equals(UserInfoManager.getUserID(UserFollowingFolderListActivity.this)))
						{
							mFolderList.setEmptyView(EmptyView.STATUS_FOLLOWING_MY,new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									MainTabJumper.jumpToMainTab(UserFollowingFolderListActivity.this, 4);
								}
							});
						}
						else
							mFolderList.setEmptyView(EmptyView.STATUS_FOLLOWING_THEIRS,null);
						onGetFollowingFolderList((FolderStyleBoxPage) msg.obj);
					}
					// The pull-to-refresh indicator is cleared on both success and failure.
					mFolderList.onRefreshComplete();
				}
				break;
			}
		}
	};
	
	
	
	
	private void refresh()
	{
		// A refresh always asks for page 1 with 20 items; mPageNo is not reset here but is
		// overwritten when the reply arrives.
		mPagesize=20;
		mbAppend=false;
		mFeedBox.getFollowingStyleBox(mUserID, 1, mPagesize, mFeedBoxCallBack, "1");
	}
	private void  getNextPage()
	{
		// Keeps requests within mPageNum. mPageNo is advanced only when the reply arrives, and the
		// requested page number also goes out as the last argument.
		if (mPageNo < mPageNum)
		{
			// The footer shows its loading state until the reply or the failure branch resets it.
			mMoreItemView.setState(MoreItemView.STATE_GETTING);
			mbAppend=true;
			// Example: after page 1 of 3, this requests page 2 and passes "2" as the last
			// argument.
			mFeedBox.getFollowingStyleBox(mUserID, mPageNo+1, mPagesize, mFeedBoxCallBack, ""+(mPageNo+1));
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode){
			case 65540:
			{
				// For this request code, only these three FolderActivity result codes change the
				// list; the intent must carry a Folder under DATA_FOLDER.
				if (resultCode == FolderActivity.RESULT_REMOVED || resultCode == FolderActivity.RESULT_EDITED || resultCode == FolderActivity.RESULT_FOLLOWSTATECHANGED)
				{
					Folder f= data.getParcelableExtra("DATA_FOLDER");
					FolderStyleBox fsb= null;
					// The copy holds the same FolderStyleBox objects as mFolderList.mList, so
					// field edits also reach the shown items, and update(list, false) replaces the
					// whole list.
					List<FolderStyleBox> list= new ArrayList<FolderStyleBox>();
					list.addAll(mFolderList.mList);
					for (FolderStyleBox fsbi:list)
					{
						// The entry is matched by mNodeId; if no match is found, the break below
						// leaves the switch and nothing changes.
						if (fsbi.mNodeId.equals(f.mNodeId))
						{
							fsb= fsbi;
							break;
						}
					}
					if (fsb == null)
					{
						break;
					}
					if (resultCode == FolderActivity.RESULT_REMOVED)
					{
						list.remove(fsb);
						mFolderList.update(list, false);
					}
					else if (resultCode == FolderActivity.RESULT_EDITED){
						fsb.mDirStatus= f.mDirStatus;
						fsb.mNodeName= f.mNodeName;
						mFolderList.update(list, false);
					}else if (resultCode == FolderActivity.RESULT_FOLLOWSTATECHANGED ){
						fsb.mViewerFollowStatus= f.mViewerFollowStatus;
						// On the current user's own list, any follow-state change drops the
						// folder; on another user's list only the status field is updated.
						if (mUserID.equals(mFeedBox.getCurUser().mUserID))
							list.remove(fsb);
						mFolderList.update(list, false);
					}
				}
			}
			break;
		}
		// super is called for every request code, including the ones handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
