/*
 * Shows the paged results of a style-box search for the keywords passed in the launching intent.
 * onCreate builds the UI and requests page 1. FeedBox replies through mFeedboxCallback, and a
 * successful reply goes to onGetSearchPage, which stores the paging counters and either replaces
 * or extends the FolderList depending on mbAppend. Pull-to-refresh runs refresh, which reloads
 * page 1 and replaces the list. Load-more runs getNextPage, which appends the next page. Results
 * coming back from FolderActivity patch or remove the matching folder in the list.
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
import com.cyvolio.walkbox.utils.ErrorString;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.view.EmptyView;
import com.cyvolio.walkbox.view.FolderList;
import com.cyvolio.walkbox.view.MoreItemView;
import com.cyvolio.walkbox.view.PulldownListView;

import java.util.ArrayList;
import java.util.List;

public class SearchStyleResultActivity extends Activity
{	
	public static final String TAG = "SearchStyleResultActivity";

	/**
	 * Extras key that startActivity writes the keywords under and onCreate reads them back from.
	 */
	public static final String DATA_KEYWORDS = "DATA_KEYWORDS";
	
	private FeedBox mFeedBox;

	private String mKeyWords;
	/**
	 * Paging state from the last reply: current page, page count and total hits; getNextPage may
	 * advance mPageNo before its reply arrives.
	 */
	private int mPageNo;
	private int mPageNum;
	private int mTotalNum;
	
	private TextView mTVKeyWords;
	private TextView mTVSearchNum;
	
	private View mSearchItem;
	private FolderList mListView;
	
	/**
	 * Set on the first successful reply with a nonzero total, so the more-item view is added only
	 * once; it also gates the failure toasts.
	 */
	private boolean mbMoreItemAdd;
	/**
	 * Records whether the outstanding request is a next-page load (true) or a refresh (false); the
	 * handler uses it to append or replace and to roll back mPageNo.
	 */
	private boolean mbAppend;
	
	
	
	public static void startActivity(Context ctx, String keywords) {
		Intent i = new Intent();
		i.setClass(ctx, SearchStyleResultActivity.class);
		Bundle b = new Bundle();
		b.putString(SearchStyleResultActivity.DATA_KEYWORDS, keywords);
		i.putExtras(b);
		ctx.startActivity(i);
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Assumes the extras bundle is present, as startActivity supplies it.
		mKeyWords = getIntent().getExtras().getString(DATA_KEYWORDS);
		
        mFeedBox = FeedBox.getInstance();
		
        initUI();
        refresh();
	}


	@Override
	protected void onResume() {
		super.onResume();
		
		// Closes this screen when MainTabJumper reports a jump for this activity.
		if (MainTabJumper.isJumping(this))
			finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		
		mListView.cancel();
		
		super.onDestroy();
	}


	
	
	private void initUI() {
		setContentView(R.layout.act_searchresult);
		
		//----- top bar
		TextView title = (TextView)findViewById(R.id.fbfl_title_text);
		title.setText("搜索结果");
		
		View titleBar = findViewById(R.id.fbfl_title);
		titleBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any ACTION_DOWN is forwarded to the list; returning false leaves the event
				// unconsumed.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mListView.doubleclickToGoTop();
				}
				
				return false;
			}
		});
		View backbtn = findViewById(R.id.fbfl_btnback);
		backbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mTVKeyWords = (TextView)findViewById(R.id.sri_keyword);
		mTVSearchNum = (TextView)findViewById(R.id.sri_resultnum);
		mListView = (FolderList)findViewById(R.id.fbfl_list);
		
		mSearchItem = findViewById(R.id.sr_searchitem);
		
		mTVKeyWords.setText(mKeyWords);
		
		mListView.setOnPullToRefreshListener(new PulldownListView.OnRefreshListener() {
			
			public void onRefresh() {
				refresh();
			}
		});
		mListView.setOnLoadListener(new MoreItemView.OnLoadListener() {
			
			public void load() {
				getNextPage();
			}
		});
	}

	
	/**
	 * Example: a reply with page 1 of 3 calls haveMoreItem; once page 3 of 3 arrives, noMoreItem
	 * is called.
	 */
	private void onGetSearchPage(FolderStyleBoxPage arg) {
		mPageNo = arg.mPageNo;
		mPageNum = arg.mPageNum;
		mTotalNum = arg.mTotalNum;
		Util.log(TAG, "onGetSearchPage mPageNo="+mPageNo+" mPageNum="+mPageNum+" n="+arg.mList.size());
		
		mTVSearchNum.setText(""+mTotalNum);
		mSearchItem.setVisibility(View.VISIBLE);
		
		mListView.update(arg.mList, mbAppend);
		// With zero hits the more-item view is neither shown nor added.
		if (mTotalNum != 0) {
			mListView.showMoreItemView();
			if (!mbMoreItemAdd) {
				mListView.addMoreItemView();
				mbMoreItemAdd = true;
			}
		}
		
		if (mPageNo < mPageNum) {
			mListView.haveMoreItem();
		} else {
			mListView.noMoreItem();
		}
	}
	
	private void refresh() {
		mbAppend = false;
		// Always asks for page 1; with mbAppend false the reply replaces the whole list.
		mFeedBox.searchForStyleBox(mKeyWords, 1, mFeedboxCallback, null);
	}
	
	private void getNextPage() {
		if (mPageNo < mPageNum) {
			mListView.loadingItem();
			// The page number advances before the reply arrives. For example, on page 2 of 3 this
			// requests page 3, and the failure branch then steps it back to 2.
			mPageNo++;
			mbAppend = true;
			mFeedBox.searchForStyleBox(mKeyWords, mPageNo, mFeedboxCallback, null);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		// Result from a folder screen, carrying the changed Folder under "DATA_FOLDER".
		case 65540:
			if (resultCode == FolderActivity.RESULT_FOLLOWSTATECHANGED
				|| resultCode == FolderActivity.RESULT_EDITED
				|| resultCode == FolderActivity.RESULT_REMOVED) {
				Folder f = (Folder)data.getParcelableExtra("DATA_FOLDER");
				
				FolderStyleBox fsb = null;
				// Works on a copy of the list's items and matches by mNodeId; with no match,
				// nothing changes.
				List<FolderStyleBox> list = new ArrayList<FolderStyleBox>();
				list.addAll(mListView.mList);
				for(FolderStyleBox fsbi : list) {
					if (fsbi.mNodeId.equals(f.mNodeId)) {
						fsb = fsbi;
						break;
					}
				}
				if (fsb == null) {
					break;
				}
				// Removal rebuilds the list from the copy without the item; edits change the
				// shared item in place, then redraw it.
				if (resultCode == FolderActivity.RESULT_REMOVED) {
					list.remove(fsb);
					mListView.update(list, false);
				} else if (resultCode == FolderActivity.RESULT_EDITED) {
					fsb.mDirStatus = f.mDirStatus;
					fsb.mNodeName = f.mNodeName;
					mListView.update(list, false);
				} else if (resultCode == FolderActivity.RESULT_FOLLOWSTATECHANGED) {
					fsb.mViewerFollowStatus = f.mViewerFollowStatus;
					mListView.update(list, false);
				}
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	private Handler mFeedboxCallback = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch(msg.what) {
			case 1001: // search for style box finished
			{
				// arg1 0 means success; any other value is an error code.
				if (msg.arg1 == 0) {
					mListView.setEmptyView(EmptyView.STATUS_SEARCH, null);
					onGetSearchPage((FolderStyleBoxPage)msg.obj);
				} else {
					if (mbAppend) {
						// Undoes the advance made in getNextPage, so a failed append leaves the
						// page number unchanged.
						mPageNo--;
					}
					// The more-item state and a toast only appear after an earlier successful,
					// nonempty reply; a failed first load shows only the empty view.
					if (mbMoreItemAdd) {
						if (mPageNo < mPageNum) {
							mListView.haveMoreItem();
						} else {
							mListView.noMoreItem();
						}
						if (mbAppend) {
							Toast.makeText(SearchStyleResultActivity.this, ErrorString.getError(ErrorString.ACT_SEARCHRESULT_MORE), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(SearchStyleResultActivity.this, ErrorString.getError(ErrorString.ACT_SEARCHRESULT_REFRESH), Toast.LENGTH_SHORT).show();
						}
					}
					
					// 20403: no search result
					if (msg.arg1 == 20403) {
						mListView.setEmptyView(EmptyView.STATUS_SEARCH_ILLEGAL, null);
					} else {
						mListView.setEmptyView(EmptyView.STATUS_FAILD, null);
					}
					
					// Hides the keyword and count header on any failure, including a failed
					// next-page load.
					mSearchItem.setVisibility(View.GONE);
					
					Util.log(TAG, "ACTION_SEARCH_FOR_STYLE_BOX e="+msg.arg1);
				}
				// Ends the pull-to-refresh state on both success and failure.
				mListView.onRefreshComplete();
			}
				break;
			}
		};
	};
}
