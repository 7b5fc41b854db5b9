/*
 * Shows a paged news feed for the signed-in user in a pull-to-refresh list with a "more" footer
 * item. refresh asks for the first page with an empty cursor, and getnextpage asks for the
 * following page using the cursor saved from the last reply. Both replies arrive at
 * mFeedboxCallback, which reads mbAppend to decide whether to replace the list or extend it.
 * mRemainedFlag and mFeedIdMax carry paging state from one reply to the next. mbMoreItemAdd
 * records whether the footer is currently attached.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallNewsFeed;
import com.cyvolio.walkbox.utils.ErrorString;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.UserInfoManager;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.view.EmptyView;
import com.cyvolio.walkbox.view.MoreItemView;
import com.cyvolio.walkbox.view.MyFollowNewsList;
import com.cyvolio.walkbox.view.PulldownListView;

public class MyFollowNewsActivity extends Activity {
    private static final String TAG = "NewsFeedActivity";
    
    public MyFollowNewsList mNewsFeedList;
    private MoreItemView mMoreItemView;
    /**
     * Tracks whether mMoreItemView is attached as a list footer, so the footer is never added or
     * removed twice in a row.
     */
    private boolean mbMoreItemAdd;
    /**
     * False for a first-page request and true for a next-page request; the callback reads it to
     * choose between replacing and appending, and to pick the error toast.
     */
    private boolean mbAppend;
    /**
     * True while a first page request is pending, so no next page request is made meanwhile.
     */
    private boolean mbRefreshing;
    public boolean mRemainedFlag;
    /**
     * Cursor passed with the next-page request; despite its name, it is filled from the page's
     * mFeedIdMin.
     */
    public String mFeedIdMax;
    private FeedBox mFeedBox;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFeedBox = FeedBox.getInstance();
        initUI();
        refresh();
    }

    private void initUI() {
        this.setContentView(R.layout.act_myfollownews);
        mNewsFeedList = (MyFollowNewsList)findViewById(R.id.nf_list);
        
        mbMoreItemAdd = false;
        mMoreItemView = new MoreItemView(this);
        mMoreItemView.setOnItemClickerListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        // Loading from the footer asks for the next page, which getnextpage sends only when more
        // entries remain and no refresh is pending.
        mMoreItemView.setOnLoadListener(new MoreItemView.OnLoadListener() {
            public void load() {
                getnextpage();
            }
        });  
        mNewsFeedList.setOnPullToRefreshListener(new PulldownListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (MainTabJumper.isJumping(this)){
            finish();
            return;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mNewsFeedList.cancel();
    }
    
    private Handler mFeedboxCallback = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message code 1301 answers both refresh and next-page requests; arg1 of 0 means
                // success, with a WaterfallNewsFeed in obj.
                case 1301: {
                    // Only a first-page reply clears mbRefreshing, which lets next-page loading
                    // resume.
                    if (!mbAppend)
                        mbRefreshing = false;
                    if (msg.arg1 == 0) {
                        mNewsFeedList.setEmptyView(EmptyView.STATUS_NEWFEED_MY, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								MainActivity.jumptab(4);
							}
                        });
                        onGetNewsFeed((WaterfallNewsFeed)msg.obj);
                    }
                    else {
                        // On failure the footer leaves its loading state, using mRemainedFlag from
                        // the last successful page, and the toast names which kind of request
                        // failed.
                        if (mbMoreItemAdd) {
                            if (mRemainedFlag)
                                mMoreItemView.setState(MoreItemView.STATE_MORE);
                            else
                                mMoreItemView.setState(MoreItemView.STATE_NONE);
                            if (mbAppend)
                                Toast.makeText(MyFollowNewsActivity.this, ErrorString.getError(ErrorString.ACT_FEED_MY_MORE), Toast.LENGTH_SHORT)
                                        .show();
                            else
                                Toast.makeText(MyFollowNewsActivity.this, ErrorString.getError(ErrorString.ACT_FEED_MY_REFRESH), Toast.LENGTH_SHORT)
                                        .show();
                        }
                        
                        mNewsFeedList.setEmptyView(EmptyView.STATUS_FAILD, null);
                        Util.log(TAG,"ACTION_GET_NEWSFEED e=" + msg.arg1);
                    }
                    
                    mNewsFeedList.onRefreshComplete();
                    break;
                }
            }
        }
    };

    //数据处理
    private void onGetNewsFeed(WaterfallNewsFeed page) {
        mRemainedFlag = page.mRemainedFlag;
        // The smallest feed id in this page becomes the cursor for the next request.
        mFeedIdMax = page.mFeedIdMin;
        Util.log(TAG,"onGetNewsFeed mRemainedFlag=" + mRemainedFlag + " mFeedIdMax=" + mFeedIdMax + " n=" + page.mList.size());
        
        // The list is replaced after a refresh and extended after a next page, according to
        // mbAppend.
        mNewsFeedList.update(page.mList, mbAppend);
        
        // For example, an empty page with nothing remaining detaches the footer, while a page of
        // 10 items, or an empty page that still reports more, attaches it if it is absent.
        if ((page.mList.size() == 0) && !mRemainedFlag) {
            if (mbMoreItemAdd) {
                mNewsFeedList.removeFootItem(mMoreItemView);
                mbMoreItemAdd = false;
            }
        } else if (!mbMoreItemAdd){
            mNewsFeedList.addFootItem(mMoreItemView);
            mbMoreItemAdd = true;
        }
        
        if (page.mRemainedFlag) {
            mMoreItemView.setState(MoreItemView.STATE_MORE);
        } else {
            mMoreItemView.setState(MoreItemView.STATE_NONE);
        }
    }
    
    private void refresh() {
        // Clearing mbAppend marks the coming reply as a first page, and setting mbRefreshing
        // blocks getnextpage until that reply arrives.
        mbAppend = false;
        mbRefreshing = true;
        // Requests with an empty cursor, unlike getnextpage, which passes mFeedIdMax.
        mFeedBox.getNewsFeedEx(UserInfoManager.getUserID(this), "", mFeedboxCallback, null);
    }
    
    private void getnextpage() {
        // No request is made once the server reported nothing remaining, or while a refresh is pending.
        if (mRemainedFlag && !mbRefreshing) {
            mMoreItemView.setState(MoreItemView.STATE_GETTING);
            mFeedBox.getNewsFeedEx(UserInfoManager.getUserID(this), mFeedIdMax, mFeedboxCallback, null);
            // Marks the pending reply as a next page for the callback.
            mbAppend = true;
        }
    }
    
}
