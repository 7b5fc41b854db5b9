/*
 * Shows a paged list of the users who follow a given user. onCreate asks the FeedBox singleton for
 * page 1 and passes mHandler, and the page replies arrive as message 506. onGetUserFollowerPage
 * merges each reply into mPage, which the adapter reads. The flags mRequestPending, mRefreshQueued
 * and mIsRefreshing keep one page request in flight: a pull-down refresh made while a request is
 * pending is queued and sent again when the reply lands, and a next-page load starts only when
 * nothing is pending. getView requests each row's avatar, and the handler routes each reply
 * (message 0) to the right ImageView through mHashMap.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.helper.LocalImageLoader;
import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.follow.FollowingInfo;
import com.cyvolio.walkbox.protocol.follow.Page;
import com.cyvolio.walkbox.utils.ErrorString;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.UserInfoManager;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.view.MoreItemView;
import com.cyvolio.walkbox.view.PulldownListView;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class FansListActivity extends Activity {
	private static final String TAG="FansListActivity";
	public static final String DATA_USERID="userId";
	public static final String DATA_TITLE="title";
	private MyAdapter mAdapter = null;
	private String mUserId;					//用户帐号
	private String mTitle = null;				//标题
	private String mUserName = null;
	private PulldownListView mListView = null;	//主页列表
	private TextView mTVTitle = null;			//标题
	private ImageView mEmptyHint = null;
	private Button mBtnBack = null;
	/**
	 * True when the outstanding or last request reloads page 1, and false for a next-page load. On
	 * failure it picks the error message, and it decides whether the small progress bar is hidden.
	 */
	private boolean mIsRefreshing = true;		//区分下拉刷新与其它获取数据
	private boolean mRequestPending = false;	//有分页请求未返回
	private boolean mRefreshQueued = false;		//请求返回后再下拉刷新
	/**
	 * Holds the followers gathered so far. A page-1 reply replaces it, and later pages are
	 * appended to mFollowingList, which the adapter reads.
	 */
	private Page mPage = new Page();			//分页信息
	private FeedBox mFeedBox = null;
	private TextView mLoadingText = null;		//“正在加载...”
	private View mListFooterView = null;		//列表页脚布局
	private TextView mFooterText = null;		//“加载更多”/“没有更多了”
	private ProgressBar mProgressBar = null;	//中等进度条
	/**
	 * Set only from a page-1 reply. It starts at 0, so getNextPage does nothing until the first
	 * page has arrived.
	 */
	private int mTotalPageNum = 0;				//全部页数
	/**
	 * Raised before a next-page request and lowered again if that request fails.
	 */
	private int mCurPageNo = 1;					//第几页
	private ProgressBar mSubProgressBar = null;	//小的进度条
	private Drawable mIconDrawable=null;
	/**
	 * Maps a user id to the row ImageView now showing that user, so an avatar reply that arrives
	 * later can find its view.
	 */
	private HashMap<String, ImageView> mHashMap=new HashMap<String, ImageView>();
	private LocalImageLoader mLocalImageLoader = null; 	//加载本地图片
	
	/**
	 * onCreate calls equals on the user id extra, so it must not be null.
	 */
	public static final void startFansListActivity(Context context,String userId,String title)
	{
		Intent intent=new Intent();
		intent.putExtra(DATA_USERID, userId);
		intent.putExtra(DATA_TITLE, title);
		intent.setClass(context, FansListActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		//跳转时的处理
		if(MainTabJumper.isJumping(this))
			this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fanslist);
		
		//获取userId
		Intent intent=getIntent();
		mUserId=intent.getStringExtra(DATA_USERID);
		// When the list shows the signed-in user's own followers, the title becomes 我 and the
		// passed title is ignored.
		if (mUserId.equals(UserInfoManager.getUserID(this))) {
			mTitle="我";
		}else {
			mTitle=intent.getStringExtra(DATA_TITLE);
		}
		// Keeps the bare name before the suffix is added, for the row text in getView.
		mUserName = new String(mTitle);
		mTitle = mTitle+"的粉丝";
		
		mFeedBox = FeedBox.getInstance();
		
		initUI();
		
		Util.log(TAG,"mUserId = "+mUserId);
		//获取当前第一页数据
		Util.log(TAG,"mFeedBox.getUserFollowerPage");
		mCurPageNo = 1;
		// mRequestPending is set here, so a pull-down made before this reply arrives is queued and
		// not sent twice.
		mFeedBox.getUserFollowerPage(mUserId, mCurPageNo, mHandler, null);	
		mIsRefreshing=true;
		mRequestPending = true;
		mLoadingText.setVisibility(View.VISIBLE);
		mLoadingText.setText(getString(R.string.l_ept_loading));
		
		mLocalImageLoader = LocalImageLoader.getInstance();
	}
	
	private long mLastClicked; 
	private static final int DOUBLECLICK_TIME = 300;
		
	/**
	 * 双击回到顶部
	 */
	public void doubleclickToGoTop() {
		long cur = System.currentTimeMillis();
		// Example: taps at 1000 ms and 1250 ms are 250 ms apart, which is under 300, so the list
		// jumps to the top; taps at 1000 ms and 1400 ms are not.
		if ( DOUBLECLICK_TIME>cur-mLastClicked ) {
			mListView.setSelection(0);
		}
		mLastClicked = cur;
	}
	
	private void initUI(){
		mBtnBack=(Button) findViewById(R.id.fanslist_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mTVTitle=(TextView) findViewById(R.id.fanslist_title);
		mTVTitle.setText(mTitle);
		mTVTitle.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					doubleclickToGoTop();
				}
				// Returning false lets the touch go on to normal handling.
				return false;
			}
		});
		//“正在加载...”/“加载失败”
		mLoadingText = (TextView) findViewById(R.id.fanslist_loading_text);
		//显示为空图片
		mEmptyHint = (ImageView) findViewById(R.id.fanslist_empty_hint);
		
		mListView = (PulldownListView) findViewById(R.id.fanslist_listview);
		mListView.setFadingEdgeLength(0);
		mListView.setDivider(null);
		mListView.setonRefreshListener(new PulldownListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mIsRefreshing = true;
				// A refresh made during a pending request only sets mRefreshQueued; the 506
				// handler sends it when the reply arrives.
				if (mRequestPending) {
					mRefreshQueued = true;
					return;
				}
				mCurPageNo = 1;
				mFeedBox.getUserFollowerPage(mUserId, mCurPageNo, mHandler, null);
				mRequestPending = true;
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Treats list positions as one past the follower index, so position 1 is
					// follower 0. Tapping the signed-in user's own row opens nothing.
					FollowingInfo followingInfo=mPage.mFollowingList.get(position-1);
					if (!mFeedBox.getCurUser().mUserID.equals(followingInfo.mUserId))
						UserHomePageActivity.startActivity(FansListActivity.this, followingInfo.mUserId);
				} catch (Exception e) {

				}
			}
		});
		//分页点击事件
		mListFooterView = LayoutInflater.from(this).inflate(R.layout.list_moreitem, null);
		mFooterText = (TextView) mListFooterView.findViewById(R.id.lmi_moretext);
		mSubProgressBar = (ProgressBar) mListFooterView.findViewById(R.id.lmi_progressbar);
		mSubProgressBar.setVisibility(View.GONE);
		mFooterText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getNextPage();
			}
		});
		mListFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getNextPage();
			}
		});
		// Stays hidden until setFooterText first shows it.
		mListFooterView.setVisibility(View.GONE);
		// The list's built-in more-item goes through the same getNextPage guard as the footer
		// taps.
		mListView.setOnLoadListener(new MoreItemView.OnLoadListener() {
			@Override
			public void load() {
				getNextPage();
			}
		});
		mListView.addMoreItemView();
		
		mAdapter = new MyAdapter(this);
		mListView.setAdapter(mAdapter);	
	}
	
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Message 0 carries an avatar reply and 506 carries a follower page. In both, a
			// non-zero arg1 marks a failure.
			int action = msg.what;
			switch (action) {
				case 0:		//显示用户头像
					Util.log(TAG,"FeedBox.ACTION_GET_USER_ICON");
					String userId = msg.getData().getString("userData");
					// A failure passes a null path, which leaves the default head icon; obj holds
					// the local file path of a loaded icon.
					if (msg.arg1 != 0) {
						Util.log(TAG,"msg.arg1 != 0");
						onGetUserIcon(userId, null);
					}
					
					if (msg.obj != null) {
						String iconPath = (String)msg.obj;
						onGetUserIcon(userId, iconPath);					
					}
					break;
				case 506:		//获取用户粉丝列表	
					Util.log(TAG,"FeedBox.ACTION_GET_USER_FOLLOWER_PAGE");
					mRequestPending = false;
					// This reply is dropped and page 1 is requested again. Returning early skips
					// onRefreshComplete, so the pull-down stays in its refreshing state until the
					// new reply arrives.
					if (mRefreshQueued) {
						mRefreshQueued = false;
						mCurPageNo = 1;
						mFeedBox.getUserFollowerPage(mUserId, mCurPageNo, mHandler, null);
						mRequestPending = true;
						return;
					}
					mListView.onRefreshComplete();
					unShowProgressBar();
					if (msg.arg1 != 0) {
						Util.log(TAG,"msg.arg1 != 0");
						if(mIsRefreshing) {		//下拉刷新
							mLoadingText.setText(getString(R.string.l_ept_faild));
							Toast.makeText(FansListActivity.this, ErrorString.getError(ErrorString.ACT_FANS_REFRESH), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(FansListActivity.this, ErrorString.getError(ErrorString.ACT_FANS_MORE), Toast.LENGTH_SHORT).show();
							// Example: page 2 was requested, so mCurPageNo is 2. It fails and
							// drops back to 1, so the next tap asks for page 2 again.
							mCurPageNo--;
							mListView.haveMoreItem();						
						}
						return;
					}
					
					mLoadingText.setVisibility(View.GONE);

					if (msg.obj != null) {
						// The total page count is read only from page 1 and reused for every later
						// page.
						if (mCurPageNo==1) {		//第一页有数据，更新成功,初始化总页数
							mTotalPageNum = ((Page)msg.obj).mPageNum;			
						}
						onGetUserFollowerPage((Page)msg.obj);
					}
					break;
			}
		}
	};
	
	private void onGetUserFollowerPage(Page page) {
		
		mEmptyHint.setVisibility(View.GONE);
		// The more-item is shown only when the server reports at least one follower.
		if (page.mTotalNum!=0) {
			mListView.showMoreItemView();
		}
		
		if (mCurPageNo==1) {
			mPage = page;
			if (mPage.mFollowingList.size() == 0) {
				mEmptyHint.setVisibility(View.VISIBLE);	
				if (mUserId.equals(UserInfoManager.getUserID(this))) {
					mEmptyHint.setImageResource(R.drawable.l_ept_fans_my);
				}else {
					mEmptyHint.setImageResource(R.drawable.l_ept_fans_theirs);
				}
			}
			
			// Example: page 1 of 3 enables "more" and page 1 of 1 shows "no more". With 0 pages,
			// neither branch runs.
			if (mCurPageNo < mTotalPageNum) {
				setFooterText("点击显示更多！");
				mListView.haveMoreItem();
				mFooterText.setClickable(true);
			} else if (mCurPageNo == mTotalPageNum) {
				setFooterText("没有更多了！");
				mListView.noMoreItem();
				mFooterText.setClickable(false);
			}
			
		} else {
			// A later page is appended only in these two branches; getNextPage never sets
			// mCurPageNo beyond mTotalPageNum.
			if (mCurPageNo < mTotalPageNum) {
				mPage.mFollowingList.addAll(page.mFollowingList);
				setFooterText("点击显示更多！");
				mListView.haveMoreItem();
				mFooterText.setClickable(true);
			} else if (mCurPageNo == mTotalPageNum) {
				mPage.mFollowingList.addAll(page.mFollowingList);
				mListView.noMoreItem();
				setFooterText("没有更多了！");
				mFooterText.setClickable(false);
			}
		}
		
		mAdapter.notifyDataSetChanged();
	}
	
	private void setFooterText( String text ) {
		mListFooterView.setVisibility(View.VISIBLE);
		mFooterText.setText(text);
	}
	
	static class ViewHolder {
		public ImageView mUserIcon;
		public TextView mUserName;			//关注粉丝用户名
		public TextView mFolderName;		//标签名称
	}
	
	/**
	 * A userId that getView no longer maps is ignored. The default head icon stays as
	 * the background. A null path clears the image so only that default shows.
	 */
	private void onGetUserIcon(String userId, String path) {
		// Ignores a reply whose row has since been rebound to another user.
		ImageView icon=mHashMap.get(userId);
		if (icon == null) return;
		icon.setBackgroundDrawable(mLocalImageLoader.getLocalImage(R.drawable.fb_default_headico));
		if (path == null) {
			icon.setImageDrawable(null);
		} else {
			mIconDrawable = Drawable.createFromPath(path);
			icon.setImageDrawable(mIconDrawable);
			mIconDrawable = null;
		}
	}
	
	/**
	 * Shows one row per entry of mPage.mFollowingList; getItem and getItemId both return the
	 * position itself.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		
		public MyAdapter(Context pContext) {
			mContext=pContext;
			mInflater=LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mPage.mFollowingList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView==null) {
				convertView=mInflater.inflate(R.layout.fanslist_item, null);
				holder=new ViewHolder();
				
				holder.mUserIcon=(ImageView) convertView.findViewById(R.id.fanslist_item_usericon);
				holder.mUserName=(TextView) convertView.findViewById(R.id.fanslist_item_username);
				holder.mFolderName=(TextView) convertView.findViewById(R.id.fanslist_item_foldername);
				
				convertView.setTag(holder);
			} else {
				holder=(ViewHolder) convertView.getTag();
			}
			
			XmlResourceParser xppcolor =FansListActivity.this.getResources().getXml(R.color.fanslist_item_color_selector);
			
			try {
				ColorStateList.createFromXml(FansListActivity.this.getResources(), xppcolor);
			} catch (XmlPullParserException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			xppcolor.close();
						
			String foldername = "";
			
			FollowingInfo followingInfo=mPage.mFollowingList.get(position);
			int len = 0;
			
			// Any name other than 我 is replaced by 他 in the row text.
			if(!mUserName.equals("我")) {
				mUserName = "他";
			}
			//关联的主题数量
			int folderNum = followingInfo.mFolderList.size();	
			// Up to three topic names are joined with commas, and any name longer than 10
			// characters is cut to 10 plus "..". Example: 5 topics show the first three, then
			// 等5个主题. The names are HTML-encoded, so their characters are not read as markup by
			// Html.fromHtml.
			if (folderNum != 0 ) {
				foldername = "关注了 " + mUserName + " 的 ";
				len = foldername.length();
				
				String name = "";
				if (folderNum <= 3) {
					for (int i = 0; i < folderNum; i++) {
						String str = followingInfo.mFolderList.get(i).mNodeName; 
						if (str.length() > 10) {
							str = str.substring(0,10) + "..";
						}
						if (i == 0) {
							name = str;
						}else {
							name = name + "," + str;
						}
					}
					foldername = foldername +
							"<font color=#585757>" +  TextUtils.htmlEncode(name) + "</font>"+ " 主题" ; 
					
					holder.mFolderName.setText(Html.fromHtml(foldername) );
				} else {
					for (int i = 0; i < 3; i++) {
						String str = followingInfo.mFolderList.get(i).mNodeName; 
						if (str.length() > 10) {
							str = str.substring(0,10) + "..";
						}
						if (i == 0) {
							name = str;
						}else {
							name = name + "," + str;
						}
					}
					foldername = foldername +
							"<font color=#585757>" +  TextUtils.htmlEncode(name) + "</font>"+ "等" +
							"<font color=#585757>"+ folderNum + "</font>" + 
							"个主题"; 
					holder.mFolderName.setText(Html.fromHtml(foldername));  
				}
			}else {
				foldername = "关注了 " + mUserName ;
				holder.mFolderName.setText(Html.fromHtml(foldername));  
				
			}
			// Removes the mapping a recycled view had for its previous user, so that user's late
			// icon reply can't land in this row.
			mHashMap.values().remove(holder.mUserIcon);
			mHashMap.put(followingInfo.mUserId, holder.mUserIcon);
			holder.mUserName.setText(followingInfo.mNickname);
			
			holder.mFolderName.setTextSize(13);
			// The default head icon shows until the icon reply arrives.
			holder.mUserIcon.setImageResource(R.drawable.fb_default_headico);
			
			//加载头像
			mFeedBox.getUserIcon(UserInfoManager.getUserIconUrl(followingInfo.mUsername), followingInfo.mUserId, mHandler, followingInfo.mUserId);
			
			// Rows alternate between light grey and white.
			if (position%2==0)
				convertView.setBackgroundColor(0xFFF4F4F4);
			else
				convertView.setBackgroundColor(0xFFFFFFFF);
			
			return convertView;
		}
	}
	
	//显示进度条
	private void showProgressBar() {
		if (!mIsRefreshing) {
			mListView.loadingItem();
		}		
	}
	
	//下一页
	private void getNextPage() {
		// Runs only when no request is pending and pages remain, so repeated taps send at most one
		// request.
		if (!mRequestPending && mCurPageNo < mTotalPageNum) {
			mCurPageNo++;
			mFeedBox.getUserFollowerPage(mUserId, mCurPageNo, mHandler, null);
			mRequestPending = true;
			mIsRefreshing = false;
			showProgressBar();
		} 
	}
	
	/**
	 * Only hides the small bar after a next-page load; a refresh never showed it.
	 */
	private void unShowProgressBar() {
		if (!mIsRefreshing) {
			mSubProgressBar.setVisibility(View.GONE);
		}
	}
}
