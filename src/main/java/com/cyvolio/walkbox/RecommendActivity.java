/*
 * Shows a paged, pull-to-refresh list of recommended folders fetched from FeedBox. refresh resets
 * paging to page 1 and requests 20 items per page. getNextPage, triggered by the footer view, asks
 * for the following page and sets mbAppend so the reply is appended rather than replacing the
 * list. Both replies go through mFeedboxCallback, which updates the paging counters, adds the
 * footer once and sets its state, or on error shows a toast and a failed empty view.
 * onActivityResult patches or removes one shown folder after a folder screen returns.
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
import com.cyvolio.walkbox.protocol.folderstylebox.FolderStyleBoxPage;
import com.cyvolio.walkbox.protocol.report.ReportProtocol;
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

public class RecommendActivity extends Activity {

	private final static String TAG = "RecommendActivity";

	private FeedBox mFeedBox;

	/**
	 * True after a next-page request so its reply is appended; refresh sets it false so its reply
	 * replaces the list.
	 */
	private boolean mbAppend;
	/**
	 * Records whether the footer has been added, so it is added at most once.
	 */
	private boolean mbMoreItemAdd;

	/**
	 * mPageNo is the last page received and mPageNum the page count reported with it; more pages
	 * exist while mPageNo < mPageNum.
	 */
	private int mPageNo;
	private int mPageSize;
	private int mPageNum;
	private int mTotalNum;

	private MoreItemView mMoreItemView;

	public FolderList mlistview;

	int fuck = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mFeedBox = FeedBox.getInstance();
		ReportProtocol.reportRecommend();
		initUI();
	}

	private void initUI() {

		setContentView(R.layout.act_recommend);

		mlistview = (FolderList) findViewById(R.id.rec_list);
		mlistview.setOnItemClickListener(new FolderList.OnItemClickListener() {
			@Override
			public void onItemClick(FolderStyleBox folder, FolderList folderList) {
				ReportProtocol.reportRecommendFolder(folder.mUserId, folder.mNodeId);
			}
		});
		mlistview.setContext(getParent());
		mbMoreItemAdd = false;

		mMoreItemView = new MoreItemView(this);

		mMoreItemView.setOnItemClickerListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getNextPage();
			}
		});
		// Pull-to-refresh restarts from page 1 through the same path as the first load.
		mlistview.setOnPullToRefreshListener(new PulldownListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});

		refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (MainTabJumper.isJumping(this)) {
			finish();
			return;
		}
		Util.log(TAG, "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// The list's pending work is cancelled before the activity is torn down.
		mlistview.cancel();
		super.onDestroy();
	}

	private void refresh() {

		mPageNo = 1;
		// mPageNum starts at 1, so getNextPage does nothing until the first reply reports the real
		// page count.
		mPageNum = 1;
		mTotalNum = 1;
		mPageSize = 20;

		mFeedBox.getRecommendStyleBox(UserInfoManager.getUserID(this), mPageNo, mPageSize, mFeedboxCallback, null);
		// Set after the request is issued; the reply is handled later on the handler and sees
		// false, so it replaces the list.
		mbAppend = false;
	}

	private Handler mFeedboxCallback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// recommend style box result
			case 1401:
				// arg1 0 is treated as success; any other value takes the error path.
				if (msg.arg1 == 0) {
					mlistview.setEmptyView(EmptyView.STATUS_DEFAULT, null);
					onGetRecommendPage((FolderStyleBoxPage) msg.obj);
				} else {
					// On error the footer, if present, is reset from the unchanged counters, so a
					// failed load-more shows "more" again; the toast text depends on whether the
					// request was a load-more or a refresh.
					if (mbMoreItemAdd) {
						if (mPageNo < mPageNum) {
							mMoreItemView.setState(MoreItemView.STATE_MORE);
						} else {
							mMoreItemView.setState(MoreItemView.STATE_NONE);
						}
						if (mbAppend) {
							Toast.makeText(RecommendActivity.this, ErrorString.getError(ErrorString.ACT_RECOMMEND_MORE), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(RecommendActivity.this, ErrorString.getError(ErrorString.ACT_RECOMMEND_REFRESH), Toast.LENGTH_SHORT).show();
						}
					}
					mlistview.setEmptyView(EmptyView.STATUS_FAILD, null);
					Util.log(TAG, "ACTION_GET _RECOMMEND_STYLE_BOX e" + msg.arg1);
				}

				// Runs on both outcomes, so the pull-down state always ends.
				mlistview.onRefreshComplete();
				break;
			}
		}
	};

	private void onGetRecommendPage(FolderStyleBoxPage folderpage) {

		mPageNo = folderpage.mPageNo;
		mPageNum = folderpage.mPageNum;
		mTotalNum = folderpage.mTotalNum;

		Util.log(TAG, "onGetRecommendPage mPageNo=" + mPageNo + " mPageNum=" + mPageNum + " n=" + folderpage.mList.size());

		// mbAppend chooses between appending this page and replacing the list.
		mlistview.update(folderpage.mList, mbAppend);

		// The footer is added on the first reply with a non-zero total; a total of 0 leaves no
		// footer.
		if ((mTotalNum != 0) && (mbMoreItemAdd == false)) {
			mlistview.addFootItem(mMoreItemView);
			mbMoreItemAdd = true;
		}

		// For example, page 1 of 3 sets STATE_MORE and page 3 of 3 sets STATE_NONE.
		if (mPageNo < mPageNum) {
			mMoreItemView.setState(MoreItemView.STATE_MORE);
		} else {
			mMoreItemView.setState(MoreItemView.STATE_NONE);
		}
	}

	private void getNextPage() {

		// Guards against requesting past the last page; with mPageNo 2 and mPageNum 2, a tap does
		// nothing.
		if (mPageNo < mPageNum) {
			mMoreItemView.setState(MoreItemView.STATE_GETTING);
			mbAppend = true;
			mFeedBox.getRecommendStyleBox(UserInfoManager.getUserID(this), mPageNo + 1, mPageSize, mFeedboxCallback, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		case 65540:

			// Only these three folder results change the list; any other result code leaves it as
			// it is.
			if (resultCode == FolderActivity.RESULT_REMOVED || resultCode == FolderActivity.RESULT_EDITED
					|| resultCode == FolderActivity.RESULT_FOLLOWSTATECHANGED) {

				Folder folder = (Folder) data.getParcelableExtra("DATA_FOLDER");
				FolderStyleBox mFolderStyle = null;

				// Works on a copy of the shown list, and update with append false then makes the
				// copy the shown list.
				List<FolderStyleBox> list = new ArrayList<FolderStyleBox>();
				list.addAll(mlistview.mList);

				for (FolderStyleBox fsb : list) {
					if (fsb.mNodeId.equals(folder.mNodeId)) {
						mFolderStyle = fsb;
						break;
					}
				}
				// If no shown item has the returned node id, nothing changes.
				if (mFolderStyle == null) {
					break;
				}

				if (resultCode == FolderActivity.RESULT_REMOVED) {
					list.remove(mFolderStyle);
					mlistview.update(list, false);
				} else if (resultCode == FolderActivity.RESULT_EDITED) {
					// An edit copies only the status and the name; a follow change copies only the
					// follow status.
					mFolderStyle.mDirStatus = folder.mDirStatus;
					mFolderStyle.mNodeName = folder.mNodeName;
					mlistview.update(list, false);
				} else if (resultCode == FolderActivity.RESULT_FOLLOWSTATECHANGED) {
					mFolderStyle.mViewerFollowStatus = folder.mViewerFollowStatus;
					mlistview.update(list, false);
				}

			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

}
