/*
 * Shows one channel's popular users a page at a time and marks whether the viewer follows each
 * one. onCreate reads the channel code and name from the intent, sets up the list's
 * pull-to-refresh and get-more listeners, and requests page 1 from the FeedBox singleton. Each
 * page reply reaches mFeedBoxCallBack; onGetBest stores the paging numbers, updates the list and
 * then asks for the follow state of every listed user. That second reply is merged in by
 * onGetFollowStatus. refresh, getNextPage and the handler all share mPageNo, mPageNum and
 * mbAppend.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.follow.FollowingState;
import com.cyvolio.walkbox.protocol.report.ReportProtocol;
import com.cyvolio.walkbox.protocol.waterfall.PopularUserInfo;
import com.cyvolio.walkbox.protocol.waterfall.PopularUserPage;
import com.cyvolio.walkbox.utils.ErrorString;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.view.BestUserList;
import com.cyvolio.walkbox.view.EmptyView;
import com.cyvolio.walkbox.view.MoreItemView;
import com.cyvolio.walkbox.view.PulldownListView;

import java.util.ArrayList;
import java.util.List;

public class PopularUserActivity extends Activity {
    private static final String TAG = "PopularUserActivity";

    private static final String DATA_CODE = "DATA_CODE";

    private static final String DATA_NAME = "DATA_NAME";

    private FeedBox mFeedBox;
    private String mCode;
    private String mName;

    public BestUserList mPopularUserList;
    private int mPageNo, mPageNum, mTotalNum;
    /**
     * mbAppend is true while a next-page request is pending and false for a refresh. mbMoreItemAdd
     * is only set once a non-empty, non-error page has arrived.
     */
    private boolean mbAppend, mbMoreItemAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFeedBox = FeedBox.getInstance();
        Intent i = getIntent();
        // getExtras() must be non-null, so the intent has to carry extras.
        mCode = i.getExtras().getString(DATA_CODE);
        mName = i.getExtras().getString(DATA_NAME);
        ReportProtocol.reportBestFolderCategory(mCode);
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
        mPopularUserList.cancel();
        super.onDestroy();
    }

    private void initUI(String title) {
        setContentView(R.layout.channels_popularuser);
        mPopularUserList = (BestUserList) findViewById(R.id.channels_popularuser_list);
        mPopularUserList.setOnPullToRefreshListener(new PulldownListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refresh();
            }
        });
        
        // Get-more requests go to getNextPage, which does nothing once the last page is reached.
        mPopularUserList.setGetMoreListener(true, new MoreItemView.OnLoadListener() {
            
            @Override
            public void load() {
                getNextPage();                
            }
        });
    }

    /**
     * The handler is built on the UI thread, so replies are handled there. what 1309 carries a
     * PopularUserPage on success (arg1 0), what 513 carries the follow states, and other codes are
     * ignored.
     */
    private Handler mFeedBoxCallBack = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1309:
                if (msg.arg1 == 0) {
                    mPopularUserList.setEmptyView(EmptyView.STATUS_DEFAULT, null);
                    onGetBest((PopularUserPage) msg.obj);
                } else {
                    // The toast text depends on whether a next page or a refresh failed.
                    if (mbAppend) {
                        Toast.makeText(PopularUserActivity.this,
                                ErrorString.getError(30), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(PopularUserActivity.this,
                                ErrorString.getError(31), Toast.LENGTH_SHORT)
                                .show();
                    }
                    mPopularUserList.setEmptyView(EmptyView.STATUS_FAILD,
                            null);

                    // After a failed next-page load, the page number steps back and the get-more
                    // control is re-enabled so the user can retry.
                    if (mbAppend) {
                        mPageNo--;
                        mPopularUserList.onGetMore(true);
                     }
                }
                mPopularUserList.onRefreshComplete();
                break;
            case 513:
                // A failed follow-state check is dropped silently, leaving each user's follow mark
                // as it was.
                if (msg.arg1 == 0) {
                    onGetFollowStatus((List<FollowingState>)msg.obj);
                }
                break;
            }
        }
    };

    private void onGetBest(PopularUserPage page) {
        boolean isServerError = false;

        mPageNo = page.mPageNo;
        mPageNum = page.mPageNum;
        mTotalNum = page.mTotalNum;
        Util.log(TAG, "onGetBest" + " mPageNo=" + mPageNo + " mPageNum="
                + mPageNum + " n=" + page.mList.size());
        // With mbAppend false the list is replaced by page 1; with true the page is appended.
        mPopularUserList.update(page.mList, mbAppend);

        // An empty first page with a non-zero total counts as a server error.
        if (mPageNo == 1 && page.mList.size() == 0 && mTotalNum != 0) {
            isServerError = true;
        }

        if (mTotalNum != 0 && !isServerError && !mbMoreItemAdd) {
            mbMoreItemAdd = true;
        }

        // Example: page 1 of 4 enables get-more, while page 4 of 4 disables it.
        if (mPageNo < mPageNum) {
            mPopularUserList.onGetMore(true);
        } else {
            mPopularUserList.onGetMore(false);
        }
        // The follow check covers every user now in the list, not only this page's users, and is
        // skipped for an empty list. Its reply arrives as what 513.
        List<String> ids = new ArrayList<String>();
        
        // Each list item is cast to PopularUserInfo, so the list must hold only those.
        for (Object p:mPopularUserList.mList) {
            ids.add(((PopularUserInfo)p).mUserId);
        }
        if (ids.size()>0) {
            mFeedBox.batchCheckFollowing(ids,mFeedBoxCallBack,null);
        }
     }
    
    /**
     * Works on a copy of the shown items and writes each reported state into every item with the
     * same user id. Users missing from the reply keep their previous state, and the list is then
     * replaced with the copy. The cost grows with the reply size times the list size.
     */
    private void onGetFollowStatus(List<FollowingState> list) {
        
        List<Object>ulist = new ArrayList<Object>();
        ulist.addAll(mPopularUserList.mList);
        
        for (FollowingState f:list) {
            for (Object o : ulist) {
                PopularUserInfo p = (PopularUserInfo)o;
                if (p.mUserId.equals(f.mUserId)) {
                    // 1: followed, 2: not followed
                    p.mFollowstate= f.mIsFollowing?1:2;
                }
            }            
        }
        
        mPopularUserList.update(ulist, false);
    }

    private void refresh() {
        mbAppend = false;
        // Always requests page 1.
        mFeedBox.getChannelPopularUser(mCode, 1, mFeedBoxCallBack, "1");
    }

    private void getNextPage() {
        // mPageNo is advanced before the request and stepped back by the handler if the request
        // fails. Example: at page 2 of 3 this requests page 3.
        if (mPageNo < mPageNum) {
            mPageNo++;
            mbAppend = true;
            mFeedBox.getChannelPopularUser(mCode, mPageNo, mFeedBoxCallBack, "1");
        }
    }
}
