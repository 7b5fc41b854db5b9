/*
 * Shows one channel's list of folders, loaded a page at a time from the FeedBox singleton.
 * onCreate reads the channel code and name from the launching intent, builds the list with a
 * pull-to-refresh listener and a "more" footer, then requests page 1. Every reply arrives as a
 * message to mFeedBoxCallBack, which hands successful pages to onGetBest. refresh, getNextPage,
 * onGetBest and the failure branch all share mPageNo, mPageNum, mbAppend and mbMoreItemAdd, so
 * paging stays consistent only if page changes go through them. Results returned from a folder
 * screen patch the visible list in place through onActivityResult.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.folder.Folder;
import com.cyvolio.walkbox.protocol.folderstylebox.FolderStyleBox;
import com.cyvolio.walkbox.protocol.folderstylebox.FolderStyleBoxPage;
import com.cyvolio.walkbox.protocol.report.ReportProtocol;
import com.cyvolio.walkbox.utils.ErrorString;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.view.EmptyView;
import com.cyvolio.walkbox.view.FolderList;
import com.cyvolio.walkbox.view.MoreItemView;
import com.cyvolio.walkbox.view.PulldownListView;

import java.util.ArrayList;
import java.util.List;

public class HotThemeActivity extends Activity {
	private static final String TAG = "HotThemeActivity";

	private static final String DATA_CODE = "DATA_CODE";

	private static final String DATA_NAME = "DATA_NAME";

	private FeedBox mFeedBox;
	private String mCode;
	private String mName;


	public FolderList mFolderList;
	private MoreItemView mMoreItemView;
	/**
	 * mPageNo and mPageNum are taken from the server's latest page. mTotalNum is the server's
	 * total item count, and a zero total means the footer is never attached.
	 */
	private int mPageNo, mPageNum, mTotalNum;
	/**
	 * mbAppend tells onGetBest and the failure branch whether the pending request is a next page
	 * (true) or a refresh of page 1 (false). mbMoreItemAdd records that mMoreItemView is attached
	 * as the list footer, so it is added at most once.
	 */
	private boolean mbAppend, mbMoreItemAdd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFeedBox = FeedBox.getInstance();		
		Intent i=getIntent();
		// getExtras() must return a bundle here, so the activity has to be started with extras; a
		// missing key just leaves mCode or mName null.
		mCode=i.getExtras().getString(DATA_CODE);
		mName=i.getExtras().getString(DATA_NAME);
		ReportProtocol.reportBestFolderCategory(mCode);
		// initUI has to run before refresh, because the reply handler and onGetBest use
		// mFolderList and mMoreItemView.
		initUI(mName);
		refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (MainTabJumper.isJumping(this)) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Pending list work is cancelled before the activity is torn down.
		mFolderList.cancel();
		super.onDestroy();
	}

	private void initUI(String title) {
		setContentView(R.layout.channels_hottheme);

		mFolderList = (FolderList) findViewById(R.id.channels_hottheme_folderlist);
		mFolderList.setFrom(1000);
		mFolderList.setOnItemClickListener(new FolderList.OnItemClickListener() {

			@Override
			public void onItemClick(FolderStyleBox folder, FolderList folderList) {
                // A click only sends a report with the folder's owner, node id and this channel
                // code.
                ReportProtocol.reportBestFolderDetail(folder.mUserId, folder.mNodeId, mCode);
			}
		});
		mFolderList.setOnPullToRefreshListener(new PulldownListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refresh();
			}
		});
		mMoreItemView = new MoreItemView(this);
		mMoreItemView.setOnLoadListener(new MoreItemView.OnLoadListener() {

			@Override
			public void load() {
				// The footer's load request goes through getNextPage, which ignores it once the
				// last page is reached.
				getNextPage();
			}
		});
	}

	/**
	 * A Handler created with no Looper argument binds to the thread that builds the activity, so
	 * replies are handled on the UI thread. Only what 1311 is handled: arg1 of 0 means success
	 * with a FolderStyleBoxPage in obj, and any other value is an error code that is logged.
	 */
	private Handler mFeedBoxCallBack = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1311:
				if (msg.arg1 == 0) {
					mFolderList.setEmptyView(EmptyView.STATUS_DEFAULT, null);
					onGetBest((FolderStyleBoxPage) msg.obj);
				} else {
					// When the footer was never attached, for instance because the first load
					// failed, no toast is shown and only the failed empty view appears.
					if (mbMoreItemAdd) {
						// getNextPage has already advanced mPageNo, so a failed next page steps it
						// back before deciding whether the footer still offers more.
						if (mbAppend) {
							mPageNo--;
						}
						if (mPageNo < mPageNum) {
							mMoreItemView.setState(MoreItemView.STATE_MORE);
						} else {
							mMoreItemView.setState(MoreItemView.STATE_NONE);
						}

						if (mbAppend) {
							Toast.makeText(HotThemeActivity.this,
									ErrorString.getError(ErrorString.ACT_BESTFOLDERLIST_MORE),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(HotThemeActivity.this,
									ErrorString.getError(ErrorString.ACT_BESTFOLDERLIST_REFRESH),
									Toast.LENGTH_SHORT).show();
						}

					}
					// The failed empty view is set for every error, whether it came from a refresh
					// or a next page.
					mFolderList.setEmptyView(EmptyView.STATUS_FAILD,
							null);
					Util.log(TAG, "ACTION_GET_BEST e=" + msg.arg1);
				}
				// Ends the pull-to-refresh animation on both success and failure.
				mFolderList.onRefreshComplete();
				break;
			}
		}
	};

	private void onGetBest(FolderStyleBoxPage page) {
		boolean isServerError = false;

		// The server's page number replaces the local one, so a next-page request that advanced
		// mPageNo is confirmed or corrected here.
		mPageNo = page.mPageNo;
		mPageNum = page.mPageNum;
		mTotalNum = page.mTotalNum;
		Util.log(TAG, "onGetBest" + " mPageNo=" + mPageNo + " mPageNum="
				+ mPageNum + " n=" + page.mList.size());
		// With mbAppend false the list is replaced by page 1; with true the page is added to what
		// is already shown.
		mFolderList.update(page.mList, mbAppend);

		// A first page with no items while the total is non-zero is treated as a server error, and
		// the footer is then not attached.
		if (mPageNo == 1 && page.mList.size() == 0 && mTotalNum != 0) {

			isServerError = true;
		}

		if (mTotalNum != 0 && !isServerError && !mbMoreItemAdd) {
			mFolderList.addFootItem(mMoreItemView);
			mbMoreItemAdd = true;
		}

		// Example: page 2 of 3 leaves the footer offering more; page 3 of 3 sets it to none, which
		// also stops getNextPage from sending requests.
		if (mPageNo < mPageNum) {
			mMoreItemView.setState(MoreItemView.STATE_MORE);
		} else {
			mMoreItemView.setState(MoreItemView.STATE_NONE);
		}
	}

	private void refresh() {
		mbAppend = false;
		// Always asks for page 1 and clears mbAppend so the reply replaces the list.
		mFeedBox.getChannelFolderStyleBoxPage(mCode, 1, mFeedBoxCallBack, "1");
	}

	private void getNextPage() {
		// mPageNo is advanced before the request, and the handler steps it back if the request
		// fails. Example: at page 2 of 3 this shows the loading state and requests page 3.
		if (mPageNo < mPageNum) {
			mMoreItemView.setState(MoreItemView.STATE_GETTING);
			mPageNo++;
			mbAppend = true;
			mFeedBox.getChannelFolderStyleBoxPage(mCode, mPageNo, mFeedBoxCallBack, "1");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Util.log(TAG, "onActivityResult requestCode="+requestCode+" resultCode="+resultCode);
		switch(requestCode) {
		case 65540:
			if (resultCode==FolderActivity.RESULT_REMOVED||
                resultCode==FolderActivity.RESULT_EDITED||
                resultCode==FolderActivity.RESULT_FOLLOWSTATECHANGED) {
                Folder f = (Folder)data.getParcelableExtra("DATA_FOLDER");
                FolderStyleBox fsb=null;
                List<FolderStyleBox>list=new ArrayList<FolderStyleBox>();
                list.addAll(mFolderList.mList);
                for (FolderStyleBox fsbi : list) {
                    if (fsbi.mNodeId.equals(f.mNodeId)) {
                        fsb=fsbi;
                        break;
                    }
                }
                // With no matching entry the switch ends without changes, and
                // super.onActivityResult still runs.
                if (fsb==null) {
                    break;
                }
                // A removal drops the entry from the copy and replaces the list with that copy.
                if (resultCode==FolderActivity.RESULT_REMOVED) {
                    list.remove(fsb);
                    mFolderList.update(list, false);
                } else if (resultCode==FolderActivity.RESULT_EDITED) {
                    // Edits and follow changes are written onto the matching item object itself,
                    // then the list is redrawn from the copy.
                    fsb.mDirStatus=f.mDirStatus;
                    fsb.mNodeName=f.mNodeName;
                    mFolderList.update(list, false);
                } else if (resultCode==FolderActivity.RESULT_FOLLOWSTATECHANGED) {
                    fsb.mViewerFollowStatus=f.mViewerFollowStatus;
                    mFolderList.update(list, false);
                }
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
