/*
 * Lists the followers of one folder, one page at a time. refresh asks FeedBox for page 1 and
 * replaces the list. The footer's load callback calls getNextPage, which moves mPageNo ahead and
 * requests that page to append. mbAppend tells the shared callback which of the two requests is
 * pending, and on failure an appended request rolls mPageNo back. The footer is added once, after
 * the first successful page with a nonzero total, and shows "more" while mPageNo is below
 * mPageNum.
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
import com.cyvolio.walkbox.protocol.follow.Page;
import com.cyvolio.walkbox.utils.ErrorString;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.view.FollowerListView;
import com.cyvolio.walkbox.view.MoreItemView;
import com.cyvolio.walkbox.view.PulldownListView;

/**  查看文件夹的关注者，分页加载 */
public class FolderFollowerActivity extends Activity {

	private final static String DATA_FOLDERUSERID = "DATA_FOLDERUSERID";

	private final static String DATA_FOLDERNODEID = "DATA_FOLDERNODEID";

	private final static String DATA_FOLDERUSERNAME = "DATA_FOLDERUSERNAME";
	
	private final static String TAG = "FolderFollowerActivity";

	private String mFolderUserID;
	
	private String mFolderNodeID;

	private String mFolderUsername;

	/**
	 * True while a next-page request is pending; refresh sets it back to false.
	 */
	private boolean mbAppend;
	
	/**
	 * Keeps the footer from being added twice, and marks that a page has already loaded
	 * successfully.
	 */
	private boolean mbMoreItemAdd;
	
	/**
	 * The current page, starting at 1. getNextPage moves it ahead before the reply arrives.
	 */
	private int mPageNo;

	private int mPageNum;

	/**
	 * Only checked for zero, to decide whether a footer is needed.
	 */
	private int mTotalNum;
	
	private MoreItemView mMoreItemView;
	
	
	/** 启动文件夹关注者列表页面 */
	public static void startActivity(Context ctx, String folderUserid, String folderNodeid, String folderUsername) {
		Intent intent = new Intent();
		intent.setClass(ctx, FolderFollowerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString(DATA_FOLDERUSERID, folderUserid);
		bundle.putString(DATA_FOLDERNODEID, folderNodeid);
		bundle.putString(DATA_FOLDERUSERNAME, folderUsername);
		intent.putExtras(bundle);
		ctx.startActivity(intent);
	}

	private FeedBox mFeedBox;
	
	private FollowerListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes all three extras are present, as startActivity always puts them.
		mFolderUserID = getIntent().getExtras().getString(DATA_FOLDERUSERID);
		mFolderNodeID = getIntent().getExtras().getString(DATA_FOLDERNODEID);
		mFolderUsername = getIntent().getExtras().getString(DATA_FOLDERUSERNAME);
		mFeedBox = FeedBox.getInstance();
		initUI();
		refresh();
	}
	
	private void initUI() {
		setContentView(R.layout.act_folderfollower);
		findViewById(R.id.ff_title).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Fires on each press on the title. Returning false leaves the event to the view's
				// own handling.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mListView.doubleclickToGoTop();
				}
				return false;
			}

		});
		mListView = (FollowerListView) findViewById(R.id.ff_list);
		findViewById(R.id.ff_btnback).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FolderFollowerActivity.this.finish();
			}

		});
		((TextView)findViewById(R.id.ff_title_text)).setText("关注者");
		mListView.setOnPullToRefreshListener(new PulldownListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				refresh();
			}
		});
		mMoreItemView = new MoreItemView(this);
		mMoreItemView.setOnItemClickerListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		mMoreItemView.setOnLoadListener(new MoreItemView.OnLoadListener() {
			
			@Override
			public void load() {
				getNextPage();
			}
		});
	}
	
	private void onGetFolderFollowerPage(Page page) {
		mPageNo = page.mPageNo;
		mPageNum = page.mPageNum;
		mTotalNum = page.mTotalNum;
		Util.log(TAG, "onGetSearchPage mPageNo="+mPageNo + " mPageNum=" + mPageNum + " n="
		        + page.mFollowingList);
		mListView.update(page.mFollowingList, mbAppend, mFolderUsername);
		// A first page with a total of 0 adds no footer, so the load listener cannot fire.
		if (mTotalNum != 0 && !mbMoreItemAdd) {
			mListView.addFootItem(mMoreItemView);
			mbMoreItemAdd = true;
		}
		// 还有下一页时显示“更多”项，否则隐藏
		if (mPageNo < mPageNum) {
			mMoreItemView.setState(MoreItemView.STATE_MORE);
		} else {
			mMoreItemView.setState(MoreItemView.STATE_NONE);
		}
	}
	
	private void refresh() {
		mbAppend = false;
		mFeedBox.getFolderFollowerPage(mFolderUserID, mFolderNodeID, 1,
				mFeedboxCallback, null);
	}
	
	private void getNextPage() {
		// Does nothing on the last page. For example, on page 2 of 3 it moves to 3 and requests
		// page 3; if that fails, the callback brings mPageNo back to 2.
		if (mPageNo < mPageNum) {
			// 加载中
			mMoreItemView.setState(MoreItemView.STATE_GETTING);
			++mPageNo;
			mbAppend = true;
			mFeedBox.getFolderFollowerPage(mFolderUserID, mFolderNodeID, mPageNo,
					mFeedboxCallback, null);
		}

	}
	
	private Handler mFeedboxCallback = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 508: // 获取文件夹关注者分页结果
				if (msg.arg1 == 0) {
					mListView.setEmptyView(View.GONE, null);
					onGetFolderFollowerPage((Page) msg.obj);
				} else {
					mListView.setEmptyView(View.VISIBLE, null);
					// Undoes the increment from getNextPage so that a later load asks for the same
					// page again.
					if (mbAppend) {
						--mPageNo;
					}
					// Before any footer exists, a failed first load shows only the empty view,
					// with no toast.
					if (mbMoreItemAdd) {//非第一次进页面
						if (mPageNo < mPageNum) {
							mMoreItemView.setState(MoreItemView.STATE_MORE);
						} else {
							mMoreItemView.setState(MoreItemView.STATE_NONE);
						}
						if (mbAppend) {
							Toast.makeText(FolderFollowerActivity.this, ErrorString.getError(ErrorString.ACT_FOLDERFOLLOWER_MORE), Toast.LENGTH_SHORT).show();
						}else {
							Toast.makeText(FolderFollowerActivity.this, ErrorString.getError(ErrorString.ACT_FOLDERFOLLOWER_REFRESH), Toast.LENGTH_SHORT).show();
						}
					}
					Util.log(TAG, "ACTION_GET_FOLDER_FOLLOWER_PAGE e=" + msg.arg1);
				}
				// Called after both success and failure, so the pull-down refresh always
				// completes.
				mListView.onRefreshComplete();
				break;

			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		if (MainTabJumper.isJumping(this)) {
			this.finish();
		}
	}
	@Override
    protected void onPause() {
        super.onPause();
        mListView.cancel();
    }
}
