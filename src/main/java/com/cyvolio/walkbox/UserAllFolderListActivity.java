/*
 * Lists the folder boxes of one user, whose id arrives as an intent extra set by startActivity.
 * onCreate builds the UI and calls refresh. refresh asks FeedBox for the user's style boxes and
 * gets the answer back as message 1400 on mFeedBoxCallBack. Pull-to-refresh calls the same
 * refresh. A reply replaces the FolderList contents. A result from a folder screen patches one
 * entry in a copy of that list and pushes the copy back.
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
import com.cyvolio.walkbox.protocol.user.UserProp;
import com.cyvolio.walkbox.utils.ErrorString;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.UserInfoManager;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.view.EmptyView;
import com.cyvolio.walkbox.view.FolderList;
import com.cyvolio.walkbox.view.PulldownListView;

import java.util.ArrayList;
import java.util.List;

public class UserAllFolderListActivity extends Activity {
	private static final String TAG = "UserFollowingFolderListActivity";
	
	private static final String DATA_USERID = "DATA_USERID";

	/**
	 * The extras key DATA_USERID must match what onCreate reads. initUI calls equals on the id, so
	 * callers must pass a non-null id.
	 */
	public static void startActivity(Context ctx, String userid) {
		Intent i = new Intent();
		i.setClass(ctx, UserAllFolderListActivity.class);
		Bundle b = new Bundle();
		b.putString(DATA_USERID, userid);
		i.putExtras(b);
		ctx.startActivity(i);
	}
	
	private FolderList mFolderList;
	private String mUserID;
	private FeedBox mFeedBox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mFeedBox = FeedBox.getInstance();

		Intent i = getIntent();
		mUserID = i.getExtras().getString(DATA_USERID);
		initUI();
		refresh();
	}

	@Override
	protected
	void onResume() {
		super.onResume();
		if (MainTabJumper.isJumping(this)) {
			finish();
		}
	}

	protected
	void onPause() {
		super.onPause();		
	}
	
	@Override
	protected 
	void onDestroy() {
		// mFolderList is assigned in initUI, which onCreate always runs, so it is set by the time
		// the activity is destroyed.
		mFolderList.cancel();
		super.onDestroy();
	}
	
	private TextView mTitleView;
	
	private void initUI() {
		setContentView(R.layout.act_fb_folderlist);
		
		findViewById(R.id.fbfl_title).setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {	
				// Only ACTION_DOWN is acted on, and false is returned, so the touch is not
				// consumed. doubleclickToGoTop receives each press.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mFolderList.doubleclickToGoTop();
				}
				return false;
			}
		});
		
		findViewById(R.id.fbfl_btnback).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();		
			}
		});
		
		mTitleView = ((TextView)findViewById(R.id.fbfl_title_text));
		// The signed-in user's own list gets a fixed title. For anyone else the title stays blank
		// until the profile lookup returns with error 0; any other error leaves it blank.
		if(mUserID.equals(UserInfoManager.getUserID(this)))
			mTitleView.setText("我的主题");
		else{
			mTitleView.setText("");
			UserInfoManager u = new UserInfoManager();
			u.getUserProp(mUserID, new UserInfoManager.GetUserPropListener() {
				@Override
				public void onGetUserProp(int error,UserProp userProp) {
					if(error == 0){
						mTitleView.setText(userProp.mNickName + "的主题");
					}
				}
			});
		}
		
		mFolderList = (FolderList) findViewById(R.id.fbfl_list);
		mFolderList.setOnPullToRefreshListener(new PulldownListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});

	}
	
	private Handler mFeedBoxCallBack = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// arg1 0 is handled as success. On failure the failed empty view is set, and the toast
			// is shown only while older items are still listed. An empty list therefore shows only
			// the failure view.
			case 1400:
				if(msg.arg1 == 0) {
					mFolderList.setEmptyView(EmptyView.STATUS_FOLDERLIST_THEIRS, null);
					onGetUserStyleBox((List<FolderStyleBox>)msg.obj);
				} else {
					mFolderList.setEmptyView(EmptyView.STATUS_FAILD, null);
					if(mFolderList.mList.size() != 0)
						Toast.makeText(UserAllFolderListActivity.this, ErrorString.getError(ErrorString.ACT_USERALLFOLDERLIST_REFRESH), Toast.LENGTH_SHORT).show();
					Util.log(TAG, "ACTION_GET_USER_STYLE_BOX e="+msg.arg1);
				}
				// Runs on both the success and the failure path, so the pull-down refresh is
				// always marked complete.
				mFolderList.onRefreshComplete();
				break;
			}				
		}
	};
	
	private void onGetUserStyleBox(List<FolderStyleBox> list) {
		Util.log(TAG, "onGetUserStyleBox n="+list.size());
		
		mFolderList.update(list, false);
		
	}
	
	private void refresh() {
		mFeedBox.getUserStyleBox(mUserID, mFeedBoxCallBack, null);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		switch (requestCode){
		// Request code 65540 with a removed, edited or follow-state result carries the changed
		// Folder under DATA_FOLDER. It is matched to a box by mNodeId.
		case 65540:
			if(resultCode == FolderActivity.RESULT_REMOVED || resultCode == FolderActivity.RESULT_EDITED || resultCode == FolderActivity.RESULT_FOLLOWSTATECHANGED){
				Folder f = (Folder)data.getParcelableExtra("DATA_FOLDER");
				FolderStyleBox b = null;
				// Works on a copy of mList and hands the copy back through update. The boxes
				// inside are the same objects as in mList.
				List<FolderStyleBox> list = new ArrayList<FolderStyleBox>();
				list.addAll(mFolderList.mList);
				for(FolderStyleBox i : list){
					if(i.mNodeId.equals(f.mNodeId)){
						b = i;
						break;
					}
				}
				// When no box has that node id, break leaves the switch and super.onActivityResult
				// still runs.
				if(b == null){
					break;
				}
				if(resultCode == FolderActivity.RESULT_REMOVED){
					list.remove(b);
					mFolderList.update(list, false);
				}
				else if(resultCode == FolderActivity.RESULT_EDITED){
					// An edit copies only the status and the name.
					b.mDirStatus = f.mDirStatus;
					b.mNodeName = f.mNodeName;
					mFolderList.update(list, false);					
				}
				else if(resultCode == FolderActivity.RESULT_FOLLOWSTATECHANGED){
					b.mViewerFollowStatus = f.mViewerFollowStatus;
					mFolderList.update(list, false);
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
