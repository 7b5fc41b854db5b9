/*
 * Lists the signed-in user's folders, fetched from FeedBox as FolderStyleBox entries and shown in
 * a pull-to-refresh FolderList. A fetch starts in initUI, on each pull, and in onResume when
 * ActionCode reports that a refresh is needed. Every reply arrives at mFeedboxCallback, which
 * copies the entries into mList and redraws the list. Results from the folder detail screen patch
 * entries in mList in place and redraw from it, instead of fetching again.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.folder.Folder;
import com.cyvolio.walkbox.protocol.folderstylebox.FolderStyleBox;
import com.cyvolio.walkbox.utils.ActionCode;
import com.cyvolio.walkbox.utils.ErrorString;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.UserInfoManager;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.view.EmptyView;
import com.cyvolio.walkbox.view.FolderList;
import com.cyvolio.walkbox.view.PulldownListView;

import java.util.ArrayList;
import java.util.List;

public class MyFolderListActivity extends Activity {
	private static final String TAG = "MyFolderListActivity";
	public FolderList mlistview;
	private List<FolderStyleBox> mList = new ArrayList<FolderStyleBox>();

	private FeedBox mFeedBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFeedBox = FeedBox.getInstance();
		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Util.log(TAG, "onResume shit");
		// A pending tab jump closes this screen before any refresh request is made.
		if (MainTabJumper.isJumping(this)) {
			finish();
			return;
		} else if (ActionCode.isNeedRefresh(this))
			mFeedBox.getUserStyleBox(UserInfoManager.getUserID(this),
					mFeedboxCallback, null);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		mlistview.cancel();
		super.onDestroy();

	}

	private void initUI() {
		setContentView(R.layout.act_myfolderlist);
		mlistview = (FolderList) findViewById(R.id.mfl_list);
		// The list is given the parent activity, which is the hosting tab group, rather than this
		// child activity.
		mlistview.setContext(this.getParent());
		mlistview
				.setOnPullToRefreshListener(new PulldownListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						mFeedBox.getUserStyleBox(
								UserInfoManager.getUserID(MyFolderListActivity.this),
								mFeedboxCallback, null);
					}
				});
		mFeedBox.getUserStyleBox(UserInfoManager.getUserID(this),
				mFeedboxCallback, null);
	}

	private Handler mFeedboxCallback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message code 1400 carries the folder list in obj when arg1 is 0; any nonzero arg1 is
			// treated as an error code.
			case 1400: {
				if (msg.arg1 == 0) {
					// The empty view set here opens the new-folder screen when it is clicked.
					mlistview.setEmptyView(EmptyView.STATUS_FOLDERLIST_MY, new View.OnClickListener() {
						public void onClick(View v) {
							NewFolderActivity.startNewFolderActivity(MyFolderListActivity.this);
						}
					});
					onGetFolderList((List<FolderStyleBox>) msg.obj);
				} else {
					mlistview.setEmptyView(EmptyView.STATUS_FAILD, null);
					// The error toast appears only when folders are already displayed; with an
					// empty list, the failure empty view alone reports the problem.
					if (mlistview.mList.size() != 0)
						Toast.makeText(MyFolderListActivity.this,
								ErrorString.getError(ErrorString.ACT_MYFOLDERLIST_REFRESH), Toast.LENGTH_SHORT)
								.show();
					Util.log(TAG, "ACTION_GET_USER_STYLE_BOX e" + msg.arg1);
				}
				// Called in both branches, so the pull-to-refresh header stops after a success or
				// a failure.
				mlistview.onRefreshComplete();
			}
				break;
			}
		}
	};

	private void onGetFolderList(List<FolderStyleBox> list) {
		// Replacing rather than appending keeps mList equal to the latest server reply.
		mList.clear();
		mList.addAll(list);
		mlistview.update(mList, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Util.log(TAG, "onActivityResult shit");
		switch (requestCode) {
		case 65540:
			if (resultCode == FolderActivity.RESULT_REMOVED
					|| resultCode == FolderActivity.RESULT_EDITED
					|| resultCode == FolderActivity.RESULT_FOLLOWSTATECHANGED) {
				// The returned folder is matched to a listed entry by mNodeId; if none matches,
				// fsb stays null.
				Folder f = (Folder) data.getParcelableExtra("DATA_FOLDER");
				FolderStyleBox fsb = null;
				for (FolderStyleBox fsbi : mList) {
					if (fsbi.mNodeId.equals(f.mNodeId)) {
						fsb = fsbi;
						break;
					}
				}
				// 101: folder deleted, 100: folder changed, 102: follow status changed
				if (resultCode == FolderActivity.RESULT_REMOVED) {
					// When fsb is null, ArrayList.remove finds nothing, and the list is redrawn
					// unchanged.
					mList.remove(fsb);
					mlistview.update(mList, false);
				} else if (resultCode == FolderActivity.RESULT_EDITED && fsb != null) {
					// Only the status and name are copied from the edited folder; every other
					// field keeps its listed value.
					fsb.mDirStatus = f.mDirStatus;
					fsb.mNodeName = f.mNodeName;
					mlistview.update(mList, false);
				} else if (resultCode == FolderActivity.RESULT_FOLLOWSTATECHANGED && fsb != null) {
					fsb.mViewerFollowStatus = f.mViewerFollowStatus;
					mlistview.update(mList, false);
				}
			}
			break;
		default:
			break;
		}
	}
}
