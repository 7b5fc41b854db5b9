/*
 * Shows a paged list of comments or message-board entries for one user and node, lets the user
 * post a comment or a reply, and loads an avatar for each row. Every request goes to the FeedBox
 * singleton with mHandler as the callback, and results come back as Messages: what 600 for a list
 * page, 602 for a posted comment and 0 for a user icon, where a nonzero arg1 means failure.
 * mCurPageNo, mTotalPageNum and mIsRefreshing are shared between the request methods and the
 * handler. Opening the screen, pulling down or posting resets to page 1, while the footer or load
 * item moves one page forward. The total page count comes from the page-1 response.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.comment.Comment;
import com.cyvolio.walkbox.protocol.comment.CommentList;
import com.cyvolio.walkbox.protocol.comment.CommentProtocol;
import com.cyvolio.walkbox.protocol.user.UserProtocol;
import com.cyvolio.walkbox.utils.ErrorString;
import com.cyvolio.walkbox.utils.UserInfoManager;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.view.MoreItemView;
import com.cyvolio.walkbox.view.PulldownListView;

import java.util.HashMap;

public class CommentActivity extends Activity
{
    private static final String TAG = "CommentActivity";
    /**
     * Intent extra keys that startComment writes and onCreate reads back.
     */
    public static final String DATA_USERID = "userId";
    public static final String DATA_NODEID = "nodeId";
    public static final String DATA_TITLE = "title";
    /**
     * These two title values also act as a mode switch: initUI, the handler and onGetCommentList
     * compare mTitle against them to pick hint, error and placeholder texts.
     */
    public static final String TITLE_MESSAGE = "留言板";
    public static final String TITLE_COMMENT = "评论";
    
    private PulldownListView mListView;
    private Button mBtnBack;
    private TextView mLoadingText;
    private ProgressBar mSubProgressBar;
    private TextView mFooterText;
    private EditText mCommentEditor;
    private Button mBtnSend;
    private FeedBox mFeedBox;
    
    /**
     * Rows the adapter shows: a page-1 response replaces this object, and later pages are appended
     * to its list.
     */
    private CommentList mCommentList = new CommentList();
    /**
     * Maps the key userId + commentId to the ImageView that last asked for that avatar; since rows
     * are recycled, the view's tag is checked again before the image is set.
     */
    private HashMap<String, ImageView> mHashMap = new HashMap<String, ImageView>();
    /**
     * One-based number of the page most recently requested, raised before the request is sent so
     * the handler sees the page it is handling.
     */
    private int mCurPageNo = 1;
    /**
     * Set only from a page-1 response and 0 until then, so getNextPage does nothing before the
     * first page has arrived.
     */
    private int mTotalPageNum;

    private MyAdapter mAdapter;
    
    private String mUserId;
    private String mNodeId;
    private String mTitle;
    /**
     * Chooses which loading indicator is shown and hidden (top text or footer spinner) and which
     * failure path the handler takes.
     */
    private boolean mIsRefreshing = true;
    private TextView nodataText;
    private TextView mTVTitle;
    private View mListFooterView;
    private ProgressBar mProgressBar;
    /**
     * Reply target set by a row's reply button; while either field is empty, sending posts a plain
     * comment.
     */
    private String mPersonalUserId = "";
    private String mPersonalNickName = "";
    
    

    /**
     * [static function]
     * @param context
     * @param userId 拥有该评论的个人userId
     * @param nodeId 拥有该评论的树Id
     * @param title 标题栏的标题。留言板：TITLE_MESSAGE / 评论 : TITLE_COMMENT
     */
    public static void startComment(Context context, String userId, String nodeId, String title)
    {
        // The context is cast to Activity to start this screen for a result, so it must be an
        // Activity; the caller receives request code 65542 in onActivityResult.
        Intent intent = new Intent();
        intent.putExtra(DATA_USERID, userId);
        intent.putExtra(DATA_NODEID, nodeId);
        intent.putExtra(DATA_TITLE, title);
        intent.setClass(context, CommentActivity.class);
        ((Activity) context).startActivityForResult(intent, 65542);
    }

    /**
     * Created without a Looper, this Handler binds to the thread that constructs the activity, so
     * the view updates below run on that thread.
     */
    private Handler mHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // Result of a list request; the pull-down header and the loading indicator are cleared
            // whether or not it succeeded.
            case 600:
                Util.log("CommentActivity", "FeedBox.ACTION_GET_COMMENT_LIST");
                mListView.onRefreshComplete();
                unShowProgressBar();

                if (0 != msg.arg1)
                {
                    // A failed refresh leaves the list as it was and replaces the loading text
                    // with the failure text.
                    if(mIsRefreshing){
                        mLoadingText.setVisibility(View.VISIBLE);
                        mLoadingText.setText(getString(R.string.l_ept_faild));
                        if (mTitle.equals(TITLE_COMMENT)) {
                            Toast.makeText(CommentActivity.this, ErrorString.getError(ErrorString.ACT_COMMENT_REFRESH), Toast.LENGTH_SHORT).show();
                        } 
                        else {
                            Toast.makeText(CommentActivity.this, ErrorString.getError(ErrorString.ACT_FOLDERCOMMENT_REFRESH), Toast.LENGTH_SHORT).show();
                        }
                    }
                    else{
                        // A failed next-page load undoes getNextPage's increment so the same page
                        // is asked for again; for example, if page 2 of 3 fails, the counter goes
                        // back to 1 and the next footer tap requests page 2.
                        if (mCurPageNo > 1) {
                            mCurPageNo--;
                        }
                        if (mTitle.equals(TITLE_COMMENT)) {
                            Toast.makeText(CommentActivity.this, ErrorString.getError(ErrorString.ACT_COMMENT_MORE), Toast.LENGTH_SHORT).show();
                        } 
                        else {
                            Toast.makeText(CommentActivity.this, ErrorString.getError(ErrorString.ACT_FOLDERCOMMENT_MORE), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                } 
                else 
                {
                    if (null != msg.obj) 
                {
                        // Only a page-1 response updates the total; mPageNum in later pages is
                        // ignored.
                        if(mCurPageNo == 1){
                            mTotalPageNum = ((CommentList) msg.obj).mPageNum;
                        }
                            onGetCommentList((CommentList) msg.obj);
                    }
                }
                break;
            // Result of a post: the send spinner is hidden in both cases, and a success clears the
            // input and reloads page 1.
            case 602:
                mProgressBar.setVisibility(View.GONE);
                unShowProgressBar();
                Util.log("CommentActivity", "FeedBox.ACTION_ADD_COMMENT");
                if (0 != msg.arg1) {
                    Toast.makeText(CommentActivity.this, CommentProtocol.getErrorMessage(msg.arg1),
                            Toast.LENGTH_SHORT).show();
                    break;
                } 
                else {
                	Util.log("CommentActivity", "onAddComment()");
                	Toast.makeText(CommentActivity.this, "评论成功！", Toast.LENGTH_SHORT).show();
                    onAddComment();
                }
                break;
            // Result of an icon request: onGetUserIcon uses the "userData" string as the mHashMap
            // key and msg.obj as the image file path.
            case 0:
                Util.log("CommentActivity", "FeedBox.ACTION_GET_USER_ICON");
                if (0 != msg.arg1)
                {
                    Util.log("CommentActivity", "msg.arg1 != 0");
                    Toast.makeText(CommentActivity.this, UserProtocol.getErrorMessage(msg.arg1),
                            Toast.LENGTH_SHORT).show();
                }
                else 
                {
                    if (null != msg.obj)
                {
                        String data = msg.getData().getString(
                            "userData");
                       
                        onGetUserIcon(data, (String) msg.obj);
                    }
                }
                break;
            default:
                break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_activity);
        Intent intent = getIntent();
        // The extras are read before initUI, which calls setText and equals on mTitle, so a
        // missing title extra would fail there.
        mUserId = intent.getStringExtra(DATA_USERID);
        mNodeId = intent.getStringExtra(DATA_NODEID);
        mTitle = intent.getStringExtra(DATA_TITLE);
        mFeedBox = FeedBox.getInstance();

        // Views must exist before the first request, because showProgressBar and the handler use
        // them.
        initUI();
        mCurPageNo = 1;
        mFeedBox.getCommentList(mUserId, mNodeId, mCurPageNo, mHandler, null);
        mIsRefreshing = true;
        showProgressBar();
    }

    private void initUI()
    {
        // Fetched once here and captured by the back-button listener so it can hide the keyboard.
        final InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);       
        mBtnBack = (Button) findViewById(R.id.comment_back);
        mTVTitle = (TextView) findViewById(R.id.title);
        mTVTitle.setText(mTitle);
        mLoadingText = (TextView) findViewById(R.id.comment_loading_text);
        nodataText = (TextView) findViewById(R.id.comment_nodata_text);
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(inputMethodManager !=null){
                    inputMethodManager.hideSoftInputFromWindow(mBtnBack.getWindowToken(), 0);    //收起软键盘
                }
                // Back always returns RESULT_OK with an empty intent to the activity that called
                // startComment.
                Intent back = new Intent();
                setResult(CommentActivity.this.RESULT_OK, back);
                finish();
            }

        });

        mCommentEditor = (EditText) findViewById(R.id.comment_input);
        if (mTitle.equals(TITLE_COMMENT)) {
            mCommentEditor.setHint("发表新评论");
        } 
        else {
            mCommentEditor.setHint("发表新留言");
        }
        
        // 最多255个字符
        mCommentEditor.addTextChangedListener(new TextWatcher(){  

            // A single toast is kept and shown again, so repeated overflow does not queue up new
            // toasts.
            Toast mToast = null;
            
            @Override  
            public void onTextChanged(CharSequence s, int start, int before, int count){ 

            }

            @Override  
            public void beforeTextChanged(CharSequence s, int start, int count, int after){  

            }   

            @Override  
            public void afterTextChanged(Editable s) {
                // If the text is over 255 characters, this removes the range from one before the
                // selection start to the selection end, which is the character just typed when
                // nothing is selected; for example, typing at the end of a 255-character text
                // gives start = end = 256, and delete(255, 256) removes that character.
                int nSelStart = mCommentEditor.getSelectionStart();
                int nSelEnd = mCommentEditor.getSelectionEnd();
                boolean valid = s.length() <= 255 ? true : false;
                        if (!valid) {
                            if (mToast==null) {
                            mToast = Toast.makeText(CommentActivity.this, "超过最多字符限制！", Toast.LENGTH_SHORT);
                            } 
                            mToast.show();
                            s.delete(nSelStart - 1, nSelEnd);
                            mCommentEditor.setTextKeepState(s);
                        }
            }  
        });  

        mBtnSend = (Button) findViewById(R.id.comment_send);
        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 
                // Sending is ignored while mProgressBar is visible; it is shown here after a post
                // goes out and hidden when the 602 result arrives.
                if (mProgressBar.getVisibility() != View.VISIBLE) {
                    String conmentText = mCommentEditor.getText().toString().trim();
                  if ("".equals(conmentText)) {
                        Toast.makeText(CommentActivity.this, "请输入评论内容！", Toast.LENGTH_SHORT).show();
                    } else {
                        nodataText.setVisibility(View.GONE);
                        // Reply mode is used only when a reply button has set both fields and the
                        // text still starts with that "回复<nickname>：" prefix. Otherwise the text goes
                        // out as a plain comment with "0" as the reply-to user id.
                        if (mPersonalNickName.equals("") || mPersonalUserId.equals("") || !conmentText.startsWith("回复" + mPersonalNickName + "：")) {
                            mFeedBox.addComment(mUserId, mNodeId, conmentText, "0", mHandler, null);                      
                        } else {
                            // The prefix is stripped before sending; with nickname "Ann", "回复Ann："
                            // is 6 characters long, so "回复Ann：hi" sends "hi" with Ann's user id as
                            // the reply target.
                            String temp = "回复" + mPersonalNickName + "：";
                            int intext = temp.length();
                            String ans = conmentText.substring(intext);
                            // A reply that is only the prefix counts as empty input and sends
                            // nothing.
                            if ("".equals(ans)) {
                                Toast.makeText(CommentActivity.this, "请输入评论内容！", Toast.LENGTH_SHORT).show();
                                return;
                            }
                                mFeedBox.addComment(mUserId, mNodeId, ans, mPersonalUserId, mHandler, null); 
                        }
                        mProgressBar.setVisibility(View.VISIBLE);
                        mIsRefreshing = true;
                        showProgressBar();  
                        Util.hiddenInput(CommentActivity.this, v);  
                    }
                }
            }
        });

        mListView = (PulldownListView) findViewById(R.id.comment_listview);
        mListView.setDivider(null);
        mListView.setScrollingCacheEnabled(false);
        // Pull-down reloads page 1; the handler calls onRefreshComplete when that response
        // arrives.
        mListView.setonRefreshListener(new PulldownListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mCurPageNo = 1;
                mFeedBox.getCommentList(mUserId, mNodeId, mCurPageNo, mHandler, null);
                
            }
        });
    
        mListFooterView = LayoutInflater.from(this).inflate(R.layout.list_moreitem, null);
        mFooterText = (TextView) mListFooterView.findViewById(R.id.lmi_moretext);
        mSubProgressBar = (ProgressBar) mListFooterView.findViewById(R.id.lmi_progressbar);
        mSubProgressBar.setVisibility(View.GONE);
        // The footer view and its text both request the next page.
        mListFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNextPage();
            }
        });
        mFooterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNextPage();
            }
        });
        mAdapter = new MyAdapter(this);
    
        mListFooterView.setVisibility(View.GONE);
    
        mListView.setAdapter(mAdapter);
        // The list's load item shows its loading state and then asks for the next page.
        mListView.setOnLoadListener(new MoreItemView.OnLoadListener() {
            
            @Override
            public void load() {
                mListView.loadingItem();
                getNextPage();
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.comment_progressbar);
    }

    /**
     * Caches one row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    public static class ViewHolder
    {
        ImageView mUserIcon;
        TextView mUserName;
        TextView mContent;
        TextView mTime;
        Button mReplyIcon;
    }

    /**
     * Backed directly by mCommentList; getItem returns null and getItemId returns 0, so callers
     * must index mCommentList themselves.
     */
    public class MyAdapter extends BaseAdapter
    {
        private Context mContext;

        public MyAdapter(Context context)
        {
            mContext = context; 
        }

        @Override
        public int getCount()
        {
            return mCommentList.mList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            if (convertView == null)
            {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.commentitem_activity, null);
                viewHolder = new ViewHolder();
                viewHolder.mUserIcon = (ImageView) convertView.findViewById(R.id.commentitem_usericon);
                viewHolder.mUserName = (TextView) convertView.findViewById(R.id.commentitem_nickname);
                viewHolder.mContent = (TextView) convertView
                        .findViewById(R.id.commentitem_comment);
                viewHolder.mTime = (TextView) convertView.findViewById(R.id.commentitem_time);
                viewHolder.mReplyIcon = (Button) convertView.findViewById(R.id.commentitem_replyto);
                convertView.setTag(viewHolder);
            }
            else 
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final Comment comment = mCommentList.mList.get(position);
            // The default avatar is set first so a recycled row does not keep the previous
            // comment's avatar while the new one loads.
            viewHolder.mUserIcon.setImageResource(R.drawable.fb_default_headico);
            viewHolder.mUserIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping one's own avatar or name does nothing; any other user's opens that
                    // user's home page.
                    if(!mFeedBox.getCurUser().mUserID.equals(comment.mUserId)){
                        UserHomePageActivity.startActivity(mContext, comment.mUserId);
                    }
                }
            });
            viewHolder.mUserName.setText(comment.mNickname);
            viewHolder.mUserName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!mFeedBox.getCurUser().mUserID.equals(comment.mUserId)){
                        UserHomePageActivity.startActivity(mContext, comment.mUserId);
                    }
                }
            });
            // A reply is shown with the same "回复<nickname>：" prefix that the send button looks
            // for.
            if (comment.mReplyToNickname != null && !comment.mReplyToNickname.equals("") ) {
                viewHolder.mContent.setText("回复" + comment.mReplyToNickname + "："+comment.mContent);
            } else {
                viewHolder.mContent.setText(comment.mContent);
            }
            viewHolder.mTime.setText(comment.mInsertTime);
            viewHolder.mReplyIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reply stores the target and prefills the prefix with the cursor after it,
                    // which puts sending into reply mode.
                    mPersonalNickName = comment.mNickname;
                    mPersonalUserId = comment.mUserId;
                    mCommentEditor.setText("回复" + comment.mNickname + "：");
                    mCommentEditor.setSelection(("回复" + comment.mNickname + "：").length());
                }
            });
            // 头像按 用户id + 评论id 索引
            String key = comment.mUserId + comment.mId;

            // Each bind maps the key to the current view and tags the view with it, so an icon
            // that arrives after the view was rebound to another comment fails the tag check and
            // is dropped.
            mHashMap.put(key, viewHolder.mUserIcon);
            viewHolder.mUserIcon.setTag(key);

            // An icon request is sent on every bind, including repeat binds of the same row.
            mFeedBox.getUserIcon(UserInfoManager.getUserIconUrl(comment.mUsername), 
                    comment.mUserId, mHandler, comment.mUserId + comment.mId);

            // Even positions get a light grey background and odd positions white.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(0xfff4f4f4);
            } else {
                convertView.setBackgroundColor(0xffffffff);
            }
            return convertView;
        }
    }

    /**
     * Page 1 replaces the whole list; a later page is appended only while mCurPageNo is at or
     * below mTotalPageNum.
     */
    private void onGetCommentList(CommentList commentList) {
        if (mCurPageNo == 1) {
            mCommentList.mList.clear();
            mCommentList = commentList;
            // An empty first page shows the placeholder text, refreshes the adapter and returns.
            if(mCommentList.mList.size() == 0){
                nodataText.setVisibility(View.VISIBLE);
                if (mTitle.equals(TITLE_MESSAGE)) {
                    nodataText.setText("暂时还没有收到对主题的留言！");
                } else {
                    nodataText.setText("暂时还没有人评论，赶快抢沙发~");
                }
                // With nothing loaded there is no next page, so the footer text stops taking
                // clicks.
                mFooterText.setClickable(false);
                mAdapter.notifyDataSetChanged();
                return;
            }
            nodataText.setVisibility(View.GONE);
            // The load item is added and shown for a non-empty first page; for example, with 3
            // pages it reports more items, and with a single page it reports none.
            mListView.addMoreItemView();
            mListView.showMoreItemView();
            
            if(mCurPageNo < mTotalPageNum) {
                mListView.haveMoreItem();
            } else if(mCurPageNo == mTotalPageNum) {
                mListView.noMoreItem();
            }
            
        } else {
            // With a total of 3, page 2 is appended and more items are reported, while page 3 is
            // appended and the end is marked.
            if(mCurPageNo < mTotalPageNum) {
                mCommentList.mList.addAll(commentList.mList);
                mListView.haveMoreItem();
            }
            else if (mCurPageNo == mTotalPageNum)
            {
                mCommentList.mList.addAll(commentList.mList);
                mListView.noMoreItem();
            }
            
        }
        mAdapter.notifyDataSetChanged();
    }
    
    private void setFooterText(String text) {
        mListFooterView.setVisibility(View.VISIBLE);
        mFooterText.setText(text);
    }
    
    /**
     * After a post, the input is cleared and page 1 is reloaded with the top loading text, so the
     * new comment appears with the list reset.
     */
    private void onAddComment() {
        mCommentEditor.setText("");
        mCurPageNo = 1;
        mFeedBox.getCommentList(mUserId, mNodeId, mCurPageNo, mHandler, null);
        mIsRefreshing = true;
        showProgressBar();
    }

    /**
     * Looks up the view for the key and sets the image only if that view is still tagged with the
     * same key.
     */
    private void onGetUserIcon(String key, String path) {
        ImageView image = mHashMap.get(key);
        if (!key.equals(image.getTag())) {
            return;
        }
        // Builds the drawable from the file path the icon request delivered.
        Drawable img = Drawable.createFromPath(path);
        image.setImageDrawable(img);
    }

    /**
     * The guard stops requests past the last page and before page 1 has set the total.
     */
    private void getNextPage(){
            if(mCurPageNo < mTotalPageNum){
                mCurPageNo++;
                mFeedBox.getCommentList(mUserId, mNodeId, mCurPageNo, mHandler, null);
                // Set to false so the footer spinner is shown and a failure takes the decrement
                // path in the handler.
                mIsRefreshing = false;
                showProgressBar();
            }
    }
    
    /**
     * 显示加载提示：刷新时显示加载文字，翻页时显示底部进度条
     */
    private void showProgressBar(){
        if(mIsRefreshing){
            mLoadingText.setVisibility(View.VISIBLE);
            mLoadingText.setText(getString(R.string.l_ept_loading));
        }else{
            mSubProgressBar.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * 隐藏加载提示
     */
    private void unShowProgressBar(){
        // Hides whichever indicator the current mIsRefreshing selects, so it must match the value
        // used when showProgressBar was called.
        if(mIsRefreshing){
            mLoadingText.setVisibility(View.GONE);
        }else{
            mSubProgressBar.setVisibility(View.GONE);
        }
    }

}
