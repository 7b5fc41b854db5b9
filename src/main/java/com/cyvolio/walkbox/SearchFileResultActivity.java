/*
 * Runs a file search for a keyword passed in the intent and shows the results a page at a time in
 * a pull-down list. startActivity packs the keyword, onCreate reads it, and initUI wires the
 * list's refresh, load-more, item and empty-view listeners before calling doRefresh. Requests go
 * to the FeedBox singleton with mHandler as the callback. A page reply goes to onGetPage, an
 * illegal-keyword error goes to onIllegalKeyWords, and any other failure produces a toast plus
 * onLoadComplete. mPageNo and mPageNum, updated from each page, drive both isDataRemain and the
 * page number getNextPage asks for. mbAppend tells the reply whether to replace or extend the
 * list.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallFile;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallPage;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.view.EmptyView;
import com.cyvolio.walkbox.view.ReconsFileListView;
import com.cyvolio.walkbox.view.ReconsPulldownListView;

import java.util.ArrayList;

public class SearchFileResultActivity extends Activity {
    private static final String TAG = "SearchFileResultActivity";

    private ReconsFileListView mListview;

    private TextView mTVKeyWord;
    private TextView mTVSearchCount;
    private View mSearchItem;
    private View mSearchTipsLayout;
    private RelativeLayout mTitleLayout;

    private FeedBox mFeedBox;
    private Button mBackBtn, mHomePageBtn;
    
    private TextView mText0,mText1,mText2;
    /**
     * Paging numbers as reported by the last page; onIllegalKeyWords resets all three to 0.
     */
    private int mPageNo, mPageNum, mTotalNum;
    private String mKeyWords;
    /**
     * True while a next-page request is pending, false for a refresh of page 1.
     */
    private boolean mbAppend = false;

    private static final String DATA_KEYWORD = "DATA_KEYWORD";
    /**
     * The keyword is stored under DATA_KEYWORD, the key onCreate reads back. A null keyword makes
     * refresh and getNextPage send nothing.
     */
    public static void startActivity(Activity act,String key) {
        Intent i = new Intent(act, SearchFileResultActivity.class);
        i.putExtra(DATA_KEYWORD, key);
        act.startActivity(i);
    }
	
    /**
     * Starting values used until the first page reply replaces them.
     */
    public SearchFileResultActivity(){
        mPageNo = -1;
        mPageNum = 0;
        mTotalNum = 0;
        mbAppend = false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mKeyWords = getIntent().getStringExtra(DATA_KEYWORD);
        mFeedBox = FeedBox.getInstance();
        initUI();
    }

    private void initUI() {
        setContentView(R.layout.search_file_result);
        mListview = (ReconsFileListView) findViewById(R.id.search_file_list);
        mTVKeyWord = (TextView) findViewById(R.id.search_file_keyword);
        mTVSearchCount = (TextView) findViewById(R.id.search_file_resultnum);
        mSearchItem = findViewById(R.id.search_file_searchitem);
        mSearchTipsLayout = findViewById(R.id.search_file_tips_layout);
        mBackBtn = (Button)findViewById(R.id.search_file_back);
        mHomePageBtn = (Button)findViewById(R.id.search_file_homepage);
        mTitleLayout = (RelativeLayout)findViewById(R.id.search_file_title_layout);
        mText0=(TextView)findViewById(R.id.search_file_text0);
        mText1=(TextView)findViewById(R.id.search_file_text1);
        mText2=(TextView)findViewById(R.id.search_file_text2);
        // The title shows the keyword as shortened by dealKeyWords.
        mTVKeyWord.setText(dealKeyWords(mKeyWords));
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
               finish();
            }
        });
        mHomePageBtn.setOnClickListener(new  View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                MainTabJumper.jumpToHomePage(SearchFileResultActivity.this);
            }
        });
        mTitleLayout.setOnClickListener(new  View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A tap on the title bar is passed to the list's doubleclickToGoTop.
                mListview.doubleclickToGoTop();
            }
        });

        mListview
                .setOnFileItemClickListener(new ReconsFileListView.OnFileItemClickListener() {

                    @Override
                    public void OnFileItemClicked(File file) {
                        // Null files are ignored; otherwise the viewer opens with the file's owner
                        // and node id.
                        if (file != null) {
                            
                        	  FileViewerActivity.startActivity(
                        			  SearchFileResultActivity.this, file.mUserId, file.mNodeId, null);
                        	
                            
                        }

                    }
                });

        mListview
                .setOnPullToRefreshListener(new ReconsPulldownListView.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        refresh();

                    }

                });

        mListview
                .setOnLoadMoreListener(new ReconsPulldownListView.OnLoadMoreListener() {

                    @Override
                    public void loadMoreData() {
                        getNextPage();
                    }

                    @Override
                    public boolean isDataRemain() {
                        // The list asks this before loading more. It is true while the last
                        // reported page is below the page count, for example page 2 of 5.
                        return mPageNo < mPageNum;
                    }

                });

        mListview
                .setOnEmptyViewClickListener(new ReconsFileListView.OnEmptyViewClickListener() {

                    @Override
                    public void OnEmptyViewClick(EmptyView v) {
                        // A tap on the empty view only switches it to the search status; it does
                        // not send a new request.
                        v.setStatus(EmptyView.STATUS_SEARCH, null);
                    }
                });

        // Called last, after all the listeners above are registered.
        mListview.doRefresh();
    }

    /**
     * The handler is created on the UI thread, so replies arrive there. Only what 1002 is handled.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 1002:
                if (msg.arg1 == 0) {
                    // A success code with no page object is handled as a failure, with the same
                    // toasts and onLoadComplete call as an error code.
                    if(msg.obj != null){
                        onGetPage((WaterfallPage)msg.obj);
                    }else{
                        // A failed refresh tells the user to pull down to retry, and a failed next
                        // page tells them to pull up to reload.
                        if (!mbAppend) {
                            Toast.makeText(
                                    SearchFileResultActivity.this,"加载失败，下拉重试",
                                            Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(
                                    SearchFileResultActivity.this,"获取搜索结果失败，上拉重新加载",
                                            Toast.LENGTH_SHORT).show();
                        }
                        // Reports the failed load to the list, passing whether it was an append.
                        mListview.onLoadComplete(false, mbAppend);
                    }
                } else {
                    // 30502: 搜索关键字含敏感词
                    if(msg.arg1 == 30502){
                        // Clears the list through onIllegalKeyWords instead of showing an error
                        // toast.
                        onIllegalKeyWords();
                    }else{
                        if (!mbAppend) {
                            Toast.makeText(
                                    SearchFileResultActivity.this,"加载失败，下拉重试",
                                            Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(
                                    SearchFileResultActivity.this,"获取搜索结果失败，上拉重新加载",
                                            Toast.LENGTH_SHORT).show();
                        }
                        mListview.onLoadComplete(false, mbAppend);
                    }
                }

                break;
            }
        };
    };
    
    @Override
    protected void onPause() {
  	  super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (MainTabJumper.isJumping(this)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mListview.cancel();
    }

    private void refresh() {
        // Always requests page 1 and clears mbAppend so the reply replaces the list.
        if (mKeyWords != null) {
            mbAppend = false;
            mFeedBox.searchForWaterfallFile(mKeyWords,1,mHandler,null);
        }
    }

    private void getNextPage() {
        if (mKeyWords != null) {
            // Asks for the page after the last one received, for example page 3 after page 2. It
            // does not check mPageNum itself and relies on the list's isDataRemain.
            mbAppend = true;
            mFeedBox.searchForWaterfallFile(mKeyWords,mPageNo+1,mHandler,null);
        }
    }

    private void onGetPage(WaterfallPage page) {
        mPageNo = page.mPageNo;
        mPageNum = page.mPageNum;
        mTotalNum = page.mTotalNum;
        
        // A negative total from the server is clamped to 0 before it is shown.
        if(mTotalNum < 0){
            mTotalNum = 0;           
        }
        
        ArrayList<File> list = new ArrayList<File>();
        // Each search hit is converted to a File so the shared file list view can show it.
        for (WaterfallFile f : page.mList) {
            File file = WaterfallFile.createFileFromWaterfallFile(f);
            list.add(file);
        }
        // The list receives the page numbers along with the items and replaces or appends
        // according to mbAppend.
        mListview.update(list, mPageNo, mPageNum, mbAppend);

        mSearchItem.setVisibility(View.VISIBLE);
        mSearchTipsLayout.setVisibility(View.VISIBLE);
        
        mText0.setVisibility(View.VISIBLE);
        mText1.setVisibility(View.VISIBLE);
        // Results show text0, text1 and the keyword, while text2 and the count stay hidden, though
        // the count text is still set.
        mText2.setVisibility(View.GONE);
        mTVKeyWord.setVisibility(View.VISIBLE);
        mTVSearchCount.setVisibility(View.GONE);
        mTVSearchCount.setText(mTotalNum + "");

    }
    
    private void onIllegalKeyWords(){
        // Resets paging so isDataRemain returns false (0 < 0). The list is emptied with append
        // off, even when the failing request was a next page.
        mPageNo = 0;
        mPageNum = 0;
        mTotalNum = 0;
        ArrayList<File> list = new ArrayList<File>();  
        mListview.update(list, mPageNo, mPageNum, false);        
        mSearchTipsLayout.setVisibility(View.VISIBLE);
        mSearchItem.setVisibility(View.VISIBLE);
        mText0.setVisibility(View.VISIBLE);
        // Only text0 stays visible, carrying the legal notice, while the keyword and result count
        // are hidden.
        mText1.setVisibility(View.GONE);
        mText2.setVisibility(View.GONE);
        mTVKeyWord.setVisibility(View.GONE);
        mTVSearchCount.setVisibility(View.GONE);
        mText0.setText("根据相关法律和政策，搜索结果未予显示");
    }
    /**
     * Shortens the keyword for the title. Null or empty input gives an empty string. Otherwise the
     * loop stops at the first character that brings the running weight to 17 or more, without
     * adding that character.
     */
    private String dealKeyWords(String str) {
        // 中文字符计2，其他字符计1，总计达到17时截断并追加"..."
        if (str == null || str.equals(""))
            return "";
        StringBuilder sb = new StringBuilder();
        int sum = 0;
        for (int i = 0; i < str.length(); i++) {
            int ivalue = str.charAt(i);
            // Characters in this range add 2 and all others add 1. Example: eight characters in
            // the range weigh 16, so the whole string is returned; a ninth pushes the weight to
            // 18, so the result is the first eight plus "...".
            if (ivalue >= 0x4e00 && ivalue <= 0x9eaf) {
                sum += 2;
                if (sum < 17)
                    sb.append(str.charAt(i));
                else
                    break;
            } else {
                sum += 1;
                // Example with ASCII: 16 letters are returned unchanged, while a 17th letter
                // brings the sum to exactly 17, so the result is the first 16 letters plus "...".
                if (sum < 17)
                    sb.append(str.charAt(i));
                else
                    break;
            }
        }

        // A sum below 17 means the loop ran to the end, so the original string is returned.
        if (sum < 17) {
            return str;
        } else {
            return sb.toString() + "...";
        }
    }
}
