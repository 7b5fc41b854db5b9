/*
 * Shows a paged list of folders for one theme code; the title and theme code come from the intent
 * extras that startActivity packs. onCreate reports the category, builds the UI and asks FeedBox
 * for page 1. mFeedBoxCallBack treats message 1304 as the getBest reply and passes successful
 * pages to onGetBest. Pull-to-refresh reloads page 1 and replaces the list, while the footer's
 * load action asks for the next page and appends it. mPageNo, mPageNum and mbAppend are set when a
 * request is made and read when its reply arrives, so a failed append can roll mPageNo back.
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

public class BestFolderListActivity extends Activity {

    private static final String TAG = "BestFolderListActivity";

    private static final String DATA_THEMECODE = "DATA_THEMECODE";

    private static final String DATA_NAME = "DATA_NAME";

    /**
     * The extras are stored under DATA_THEMECODE and DATA_NAME, which onCreate reads back by the
     * same keys.
     */
    public static void startActivity(Context ctx, String name, String themeCode) {
        Intent i = new Intent();
        i.setClass(ctx, BestFolderListActivity.class);
        Bundle b = new Bundle();
        b.putString(DATA_THEMECODE, themeCode);
        b.putString(DATA_NAME, name);
        i.putExtras(b);
        ctx.startActivity(i);
    }

    /**
     * Number of the last page requested or received. getNextPage increments it before a request,
     * and a failed append decrements it again.
     */
    private int mPageNo;

    /**
     * Page count from the last successful reply. More pages can be loaded while mPageNo is below
     * it.
     */
    private int mPageNum;

    private int mTotalNum;

    /**
     * True while a next-page request is pending, so the reply is appended instead of replacing the
     * list. refresh resets it to false.
     */
    private boolean mbAppend;

    /**
     * Keeps the footer item from being added to the list more than once across replies.
     */
    private boolean mbMoreItemAdd;

    private FeedBox mFeedBox;

    private FolderList mFolderList;

    private MoreItemView mMoreItemView;

    private String mThemeCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFeedBox = FeedBox.getInstance();
        Intent i = getIntent();
        // getExtras is used without a null check, so the activity expects to be launched with the
        // extras that startActivity sets.
        mThemeCode = i.getExtras().getString(DATA_THEMECODE);
        ReportProtocol.reportBestFolderCategory(mThemeCode);
        this.initUI(i.getExtras().getString(DATA_NAME));
        this.refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes this screen whenever MainTabJumper.isJumping reports a jump, including on a later
        // return to it.
        if (MainTabJumper.isJumping(this)) {
            this.finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mFolderList.cancel();
        super.onDestroy();
    }

    private void initUI(String title) {
        this.setContentView(R.layout.act_fb_folderlist);
        this.findViewById(R.id.fbfl_title).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Only touch-down events are forwarded to the list. Returning false leaves each
                // event unconsumed.
                if (action == MotionEvent.ACTION_DOWN) {
                    mFolderList.doubleclickToGoTop();// 双击回到顶部
                }
                return false;
            }
        });
        this.findViewById(R.id.fbfl_btnback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BestFolderListActivity.this.finish();
            }
        });
        TextView titleview = (TextView)this.findViewById(R.id.fbfl_title_text);
        titleview.setText(title);
        // folderlist
        mFolderList = (FolderList)this.findViewById(R.id.fbfl_list);
        mFolderList.setOnItemClickListener(new FolderList.OnItemClickListener() {
            @Override
            public void onItemClick(FolderStyleBox folder, FolderList folderList) {
                ReportProtocol.reportBestFolderDetail(folder.mUserId, folder.mNodeId, mThemeCode);
            }
        });

        mFolderList.setOnPullToRefreshListener(new PulldownListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                BestFolderListActivity.this.refresh();
            }
        });
        // moreItemView
        mMoreItemView = new MoreItemView(this);
        mMoreItemView.setOnItemClickerListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mMoreItemView.setOnLoadListener(new MoreItemView.OnLoadListener() {
            @Override
            public void load() {
                BestFolderListActivity.this.getNextPage();
            }
        });
    }

    /**
     * The page fields are overwritten from every successful reply, so later requests work from the
     * server's latest counts.
     */
    private void onGetBest(FolderStyleBoxPage page) {
        mPageNo = page.mPageNo;
        mPageNum = page.mPageNum;
        mTotalNum = page.mTotalNum;
        Util.log(TAG, "onGetBest" + " mPageNo=" + mPageNo + " mPageNum=" + mPageNum + " n=" + page.mList.size());
        mFolderList.update(page.mList, mbAppend);
        // A first page with no items but a nonzero total counts as a server error. For example,
        // mPageNo=1, size 0 and mTotalNum=20 give true, so no footer is added.
        boolean isServerError = (mPageNo == 1 && page.mList.size() == 0 && mTotalNum != 0) ? true : false;
        if (mTotalNum != 0 && !isServerError && !mbMoreItemAdd) {// 如果返回个数为0，不显示“点击加载更多”项
            mFolderList.addFootItem(mMoreItemView);
            mbMoreItemAdd = true;
        }
        // For example, page 2 of 5 leaves STATE_MORE so the footer can load again, while page 5 of
        // 5 sets STATE_NONE.
        if (mPageNo < mPageNum) {
            mMoreItemView.setState(MoreItemView.STATE_MORE);
        } else {
            mMoreItemView.setState(MoreItemView.STATE_NONE);
        }
    }

    private Handler mFeedBoxCallBack = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // result of getBest
                case 1304:
                    // An arg1 of 0 marks success. Any other value is treated as an error code and
                    // logged.
                    if (msg.arg1 == 0) {
                        mFolderList.setEmptyView(EmptyView.STATUS_DEFAULT, null);
                        FolderStyleBoxPage getbetfsbp = (FolderStyleBoxPage)msg.obj;
                        onGetBest(getbetfsbp);
                    } else {
                        // Undoes the increment from getNextPage so the next attempt asks for the
                        // same page again. For example, a failed request for page 3 puts mPageNo
                        // back to 2.
                        if (mbAppend) {
                            mPageNo--;
                        }
                        // Toasts and footer state are only touched once the footer exists, that
                        // is, after an earlier reply reported a nonzero total.
                        if (mbMoreItemAdd) {
                            if (mPageNo < mPageNum) {
                                mMoreItemView.setState(MoreItemView.STATE_MORE);
                            } else {
                                mMoreItemView.setState(MoreItemView.STATE_NONE);
                            }
                            if (mbAppend) {
                                Toast.makeText(BestFolderListActivity.this, ErrorString.getError(ErrorString.ACT_BESTFOLDERLIST_MORE), Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                Toast.makeText(BestFolderListActivity.this, ErrorString.getError(ErrorString.ACT_BESTFOLDERLIST_REFRESH), Toast.LENGTH_SHORT).show();
                            }
                        }
                        mFolderList.setEmptyView(EmptyView.STATUS_FAILD, null);
                        Util.log(TAG, "ACTION_GET_BEST e=" + msg.arg1);
                    }
                    // Runs on success and on failure, so the pull-to-refresh indicator is always
                    // cleared.
                    mFolderList.onRefreshComplete();
                    break;
            }
        }
    };

    private void refresh() {
        mbAppend = false;
        // Always starts again from page 1. The last argument is the page number as text, the same
        // form getNextPage passes.
        mFeedBox.getBest(mThemeCode, 1, mFeedBoxCallBack, "1");
    }

    private void getNextPage() {
        // Does nothing on the last page. The footer shows STATE_GETTING until the reply sets it
        // again.
        if (mPageNo < mPageNum) {
            mMoreItemView.setState(MoreItemView.STATE_GETTING);
            mPageNo++;
            mbAppend = true;
            mFeedBox.getBest(mThemeCode, mPageNo, mFeedBoxCallBack, mPageNo + "");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Util.log(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        switch (requestCode) {
            case 65540:
                if (resultCode == FolderActivity.RESULT_FOLLOWSTATECHANGED
                        || resultCode == FolderActivity.RESULT_EDITED
                        || resultCode == FolderActivity.RESULT_REMOVED) {
                    Folder f = data.getParcelableExtra("DATA_FOLDER");
                    FolderStyleBox fsb = null;
                    // The copy is edited and then handed to update with append false, which
                    // replaces the list contents. The items in it are the same objects as in
                    // mFolderList.mList, so field edits change those entries directly.
                    List<FolderStyleBox> list = new ArrayList<FolderStyleBox>();
                    list.addAll(mFolderList.mList);
                    for (FolderStyleBox fsbi : list) {
                        // Folders are matched by mNodeId, and only the first match is changed.
                        if (fsbi.mNodeId.equals(f.mNodeId)) {
                            fsb = fsbi;
                            break;
                        }
                    }
                    // With no matching folder there is nothing to change, and the list is left as
                    // it was.
                    if (fsb == null) {
                        break;
                    }
                    // A removed folder is dropped from the copy, and the rest are shown in the
                    // same order.
                    if (resultCode == FolderActivity.RESULT_REMOVED) {
                        list.remove(fsb);
                        mFolderList.update(list, false);
                        break;
                    }
                    if (resultCode == FolderActivity.RESULT_EDITED) {
                        // An edit only updates the status and the name. Other fields of the entry
                        // keep their old values.
                        fsb.mDirStatus = f.mDirStatus;
                        fsb.mNodeName = f.mNodeName;
                        mFolderList.update(list, false);
                        break;
                    }
                    if (resultCode == FolderActivity.RESULT_FOLLOWSTATECHANGED) {
                        fsb.mViewerFollowStatus = f.mViewerFollowStatus;
                        mFolderList.update(list, false);
                        break;
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
