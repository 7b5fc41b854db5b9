/*
 * Shows one user's profile page: a header panel with avatar, nickname, four count buttons and a
 * follow button, above a paged feed list that can be pulled down to refresh. onCreate reads the
 * user id from the intent, builds the views, asks FeedBox for the follow status and then refreshes
 * both the header info and the first feed page. Every FeedBox reply comes back to the single
 * mFeedboxCallback Handler, chosen by msg.what. The paging fields (mFeedIdMax, mRemainedFlag,
 * mbAppend, mbRefreshing) are shared between the request methods and that handler.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.feed.FeedExList;
import com.cyvolio.walkbox.protocol.user.UserBasicInfo;
import com.cyvolio.walkbox.protocol.user.UserProp;
import com.cyvolio.walkbox.utils.ErrorString;
import com.cyvolio.walkbox.utils.ImgTagObject;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.UserInfoManager;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.view.EmptyView;
import com.cyvolio.walkbox.view.MoreItemView;
import com.cyvolio.walkbox.view.NewsFeedList;
import com.cyvolio.walkbox.view.PulldownListView;

public class UserHomePageActivity extends Activity implements View.OnClickListener {
	private final static String TAG = "UserHomePageActivity";
	/**
	 * Extra key that startActivity writes and onCreate reads back.
	 */
	private final static String DATA_USERID = "DATA_USERID";

	/**
	 * Right margin in pixels between count buttons; the last button gets 0, so gaps appear only
	 * between buttons.
	 */
	private static final int BTN_GAP = 3; // 间距

	private LinearLayout mBtnPanel;

	private ImageView mUserIcon;

	private TextView mTVUserName;

	private TextView mTitle;

	private UserInfoManager mUserInfoManager;

	private TextView mTVFollowCount;// 关注数

	private TextView mTVFansCount;
	private TextView mTVLikeCount;
	private TextView mTVThemeCount;

	private ImageView mbtnFollow;

	private String mUserid;
	private String mUserNick;

	private NewsFeedList mNewsFeedList;
	private MoreItemView mMoreItemView;
	/**
	 * Cursor sent with the next page request; it is copied from mFeedIdMin of the last reply and
	 * stays null until the first page arrives.
	 */
	private String mFeedIdMax;
	/**
	 * Set when a request is sent, false for a refresh and true for a next page; the reply handler
	 * reads it to replace or append the list and to choose the error toast.
	 */
	private boolean mbAppend;
	/**
	 * True while a first page request is pending, so no next page request is made meanwhile.
	 */
	private boolean mbRefreshing;

	private FeedBox mFeedBox;
	/**
	 * Tracks whether mMoreItemView is in the list footer, so it is added or removed at most once.
	 */
	private boolean mbMoreItemAdd;

	/**
	 * Starts at -1 until the check reply arrives; 0 and 1 select the add or remove request and
	 * image, and with any other value follow() sends nothing.
	 */
	private int mUserFollowStatus;// 当前用户是否已关注该用户
	// 防止多次点击
	private boolean mbIsBtnPanelClicked;
	/**
	 * Cleared when the add or remove reply (509 or 510) arrives, and again in onResume.
	 */
	private boolean mbIsFollowUserClicked;
	private View mUserPanel;

	/**
	 * Whether the last feed reply said more pages remain; it starts false, and getnextpage sends
	 * nothing while it is false.
	 */
	private boolean mRemainedFlag;

	public static void startActivity(Context ctx, String userid) {
		Intent i = new Intent();
		i.setClass(ctx, UserHomePageActivity.class);
		Bundle b = new Bundle();
		b.putString(DATA_USERID, userid);
		i.putExtras(b);
		ctx.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mFeedBox = FeedBox.getInstance();
		mUserInfoManager = new UserInfoManager();
		// 数据初始化
		Intent i = getIntent();
		// getExtras() must be non-null here, so the activity has to be launched with the user id
		// extra, as startActivity does.
		mUserid = i.getExtras().getString(DATA_USERID);
		mUserFollowStatus = -1;

		initUI();

		// The reply (what 511) sets mUserFollowStatus and reveals the follow button, which stays
		// invisible until then.
		mFeedBox.checkFollowing(mUserid, mFeedboxCallback, null);

		// 一进界面就刷新
		refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (MainTabJumper.isJumping(this)) {
			finish();
		} else {
			// Clear the click guards so the buttons work again after returning from a screen they
			// opened.
			mbIsBtnPanelClicked = false;
			mbIsFollowUserClicked = false;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops the list's pending work while the page is hidden.
		mNewsFeedList.cancel();
	}

	private void initUI() {
		setContentView(R.layout.act_userhomepage);

		this.mNewsFeedList = (NewsFeedList) findViewById(R.id.uhp_list);

		findViewById(R.id.uhp_title).setOnTouchListener(
				new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Each down press goes to the list's doubleclickToGoTop; returning false
						// leaves the event unconsumed.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							mNewsFeedList.doubleclickToGoTop();
						}

						return false;
					}
				});
		mTitle = (TextView) findViewById(R.id.uhp_title_text);
		findViewById(R.id.uhp_btnback).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		findViewById(R.id.uhp_btnhomepage).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MainTabJumper.jumpToHomePage(UserHomePageActivity.this);
					}
				});

		// Your own page takes the stored nickname at once. Otherwise the title stays blank until
		// getUserProp replies, and if that fails, the title stays blank and mUserNick stays null.
		if (mUserid.equals(UserInfoManager.getUserID(this))) {
			mTitle.setText("我的空间");
			mUserNick = UserInfoManager.getUserNick(this);
		} else {
			mTitle.setText("");
			final UserInfoManager u = new UserInfoManager();
			u.getUserProp(mUserid, new UserInfoManager.GetUserPropListener() {
				@Override
				public void onGetUserProp(int error, UserProp userProp) {
					if (error == 0) {
						mUserNick = userProp.mNickName;
						mTitle.setText(userProp.mNickName + "的空间");
					}
				}
			});
		}

		mUserPanel = LayoutInflater.from(this).inflate(
				R.layout.item_userhomepage_user, null);
		mUserPanel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch on the header panel, so it is not handled
				// further up the view tree.
				return true;
			}
		});

		mbtnFollow = (ImageView) mUserPanel.findViewById(R.id.hpu_btnfollow);
		mBtnPanel = (LinearLayout) mUserPanel.findViewById(R.id.hpu_panel);

		mUserIcon = (ImageView) mUserPanel.findViewById(R.id.hpu_usericon);
		mTVUserName = (TextView) mUserPanel.findViewById(R.id.hpu_username);

		mbtnFollow.setOnClickListener(this);

		// Hidden until the follow check reply tells which action applies.
		mbtnFollow.setVisibility(View.INVISIBLE);

		// Buttons are added left to right in this order. Each one is guarded by
		// mbIsBtnPanelClicked, so rapid taps open only one screen.
		this.mTVThemeCount = addBtn("主题", BTN_GAP, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mbIsBtnPanelClicked) {
					UserAllFolderListActivity.startActivity(
							UserHomePageActivity.this, mUserid);
					mbIsBtnPanelClicked = true;
				}
			}
		});
		this.mTVLikeCount = addBtn("喜欢", BTN_GAP, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mbIsBtnPanelClicked) {
					UserLikeActivity.startActivity(UserHomePageActivity.this,
							mUserid);
					mbIsBtnPanelClicked = true;
				}

			}
		});
		this.mTVFollowCount = addBtn("关注", BTN_GAP, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mbIsBtnPanelClicked) {
					UserFollowingFolderListActivity.startActivity(
							UserHomePageActivity.this, mUserid);
					mbIsBtnPanelClicked = true;
				}
			}
		});
		this.mTVFansCount = addBtn("粉丝", 0, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This button also needs mUserNick, which is null while getUserProp is pending or
				// after it fails; the tap then does nothing.
				if (!mbIsBtnPanelClicked && mUserNick != null) {
					FansListActivity.startFansListActivity(
							UserHomePageActivity.this, mUserid, mUserNick);
					mbIsBtnPanelClicked = true;
				}
			}
		});

		mNewsFeedList.addHeadItem(mUserPanel);

		mbMoreItemAdd = false;
		mMoreItemView = new MoreItemView(this);
		mMoreItemView.setOnItemClickerListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// The footer's load callback is the only caller of getnextpage.
		mMoreItemView.setOnLoadListener(new MoreItemView.OnLoadListener() {
			@Override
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

	/**
	 * Inflates one count button, labels it, adds it to mBtnPanel and returns its number TextView
	 * so onGetUserBasicInfo can fill it in later.
	 */
	private TextView addBtn(String name, int rightMargin,
			View.OnClickListener listener) {
		View v = LayoutInflater.from(this).inflate(R.layout.item_pi_btn, null);
		v.setOnClickListener(listener);
		TextView tvname = (TextView) v.findViewById(R.id.pi_btn_name);
		tvname.setText(name);
		TextView tvnum = (TextView) v.findViewById(R.id.pi_btn_num);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, getResources()
						.getDimensionPixelSize(R.dimen.pi_itembtnheight));
		lp.topMargin = 0;
		lp.rightMargin = rightMargin;
		lp.bottomMargin = 0;
		lp.leftMargin = 0;
		// Weight 1 on every button splits the panel width evenly among the four.
		lp.weight = 1;
		v.setLayoutParams(lp);
		mBtnPanel.addView(v);
		return tvnum;
	}

	private void refreshUserPanel() {
		mFeedBox.getUserBasicInfo(mUserid, mFeedboxCallback, null);
	}

	private void refeshNewsFeed() {
		// An empty cursor asks for the first page; mbRefreshing then blocks getnextpage until the
		// reply (what 102) clears it.
		mFeedBox.getUserFeedEx(mUserid, "", mFeedboxCallback, null);
		mbAppend = false;
		mbRefreshing = true;
	}

	private void onGetUserBasicInfo(UserBasicInfo info) {
		Util.log(TAG, "onGetUserBasicInfo mFollowCount="
				+ info.mFollowingCount + " mLikeCount=" + info.mLikeCount
				+ " mFansCount=" + info.mFollowerCount);

		// On your own page the theme count is left blank; other users show their count.
		if (mUserid.equals(UserInfoManager.getUserID(this))) {// 我空间
			mTVThemeCount.setText("");
		} else {
			mTVThemeCount.setText(info.mThemeCount + "");
		}

		mTVFollowCount.setText(info.mFollowingCount + "");
		mTVLikeCount.setText(info.mLikeCount + "");
		mTVFansCount.setText(info.mFollowerCount + "");

		// The avatar loads asynchronously and is set only when errcode is 0, so on failure the old
		// image stays.
		mUserInfoManager.getUserIcon(mUserid, info.mUsername,
				new UserInfoManager.GetUserIconListener() {

					@Override
					public void onGetUserIcon(int errcode, String path) {
						if (errcode == 0) {
							ImgTagObject
									.setImageViewBmp(mUserIcon, path);
						}
					}
				});
		mTVUserName.setText(info.mNickname);
	}

	private void onGetNewsFeed(FeedExList page) {
		boolean isServerError = false;
		// Flags a reply with no cursor yet and an empty page while the previous flag said more
		// remained. Because mRemainedFlag starts false, the very first reply never sets this.
		if (mFeedIdMax == null && page.mList.size() == 0 && mRemainedFlag) {
			isServerError = true;
		}
		mRemainedFlag = page.mRemainedFlag;
		// The next getnextpage call continues from this cursor.
		mFeedIdMax = page.mFeedIdMin;
		Util.log(TAG, "onGetNewsFeed mRemainedFlag=" + mRemainedFlag
				+ " mFeedIdMax=" + mFeedIdMax + " n=" + page.mList.size());
		mNewsFeedList.update(page.mList, mbAppend);

		// Example: an empty page with mRemainedFlag false and mFeedIdMin "" removes the footer; a
		// page of 20 items adds it if it is not already present.
		if ((page.mList.size() == 0 && !mRemainedFlag && mFeedIdMax
				.equals("")) || isServerError) {
			if (mbMoreItemAdd) {
				mNewsFeedList.removeFootItem(mMoreItemView);
				mbMoreItemAdd = false;
			}
		} else {
			if (!mbMoreItemAdd) {
				mNewsFeedList.addFootItem(mMoreItemView);
				mbMoreItemAdd = true;
			}
		}

		// The footer state follows this reply's flag: STATE_MORE if pages remain, STATE_NONE
		// otherwise.
		if (page.mRemainedFlag) {
			mMoreItemView.setState(MoreItemView.STATE_MORE);
		} else {
			mMoreItemView.setState(MoreItemView.STATE_NONE);
		}
	}

	private void refresh() {
		refreshUserPanel();
		refeshNewsFeed();
	}

	private void getnextpage() {
		// mbAppend true makes the reply extend the list instead of replacing it. No request is made
		// while a refresh is pending.
		if (mRemainedFlag && !mbRefreshing) {
			mMoreItemView.setState(MoreItemView.STATE_GETTING);
			mFeedBox.getUserFeedEx(mUserid, mFeedIdMax,
					mFeedboxCallback, null);
			mbAppend = true;
		}
	}

	/**
	 * msg.what picks the request, arg1 0 means success, and obj carries the result.
	 */
	private Handler mFeedboxCallback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5:// ACTION_GET_USER_BASIC_INFO
				if (msg.arg1 == 0) {
					onGetUserBasicInfo((UserBasicInfo) msg.obj);
				} else {
					Util.log(TAG, "ACTION_GET_USER_BASIC_INFO e=" + msg.arg1);
				}
				break;
			case 102: {// ACTION_GET_USER_FEED_EX
				// Only a first page reply ends a refresh; an append reply leaves mbRefreshing as
				// it is.
				if (!mbAppend)
					mbRefreshing = false;
				if (msg.arg1 == 0) {
					mNewsFeedList.setEmptyView(EmptyView.STATUS_NEWFEED_THEIRS);
					onGetNewsFeed((FeedExList) msg.obj);
				} else {
					// On failure, a visible footer leaves its loading state and goes back to the
					// state given by the last known flag.
					if (mbMoreItemAdd) {
						if (mRemainedFlag) {
							mMoreItemView
									.setState(MoreItemView.STATE_MORE);
						} else {
							mMoreItemView.setState(MoreItemView.STATE_NONE);
						}
						// 10501: 非法用户
						if (10501 != msg.arg1) {
							if (mbAppend) {
								Toast.makeText(UserHomePageActivity.this,
										ErrorString
												.getError(ErrorString.ACT_FEED_THEIR_MORE),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(UserHomePageActivity.this, ErrorString.getError(ErrorString.ACT_FEED_THEIR_REFRESH),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
					// Code 10501 closes the page with a toast, instead of showing the failed empty
					// view.
					if (10501 != msg.arg1) {
						mNewsFeedList
								.setEmptyView(EmptyView.STATUS_FAILD);
					} else {
						Toast.makeText(UserHomePageActivity.this,
								"该用户为非法用户", Toast.LENGTH_SHORT).show();
						finish();
					}
					Util.log(TAG, "ACTION_GET_USER_FEED_EX e=" + msg.arg1);
				}

				// Called after both success and failure, so the pull-down refresh ends either way.
				mNewsFeedList.onRefreshComplete();
			}
				break;
			case 511:// ACTION_CHECK_FOLLOWING
				if (msg.arg1 == 0) {
					// obj is an Integer status; values other than 0 or 1 leave the button hidden.
					mUserFollowStatus = (Integer) msg.obj;
					if (mUserFollowStatus == 0) {
						mbtnFollow.setVisibility(View.VISIBLE);
						mbtnFollow
								.setImageResource(R.drawable.fb_followuser_selector);
					} else if (mUserFollowStatus == 1) {
						mbtnFollow.setVisibility(View.VISIBLE);
						mbtnFollow
								.setImageResource(R.drawable.fb_follow_remove_selector);
					}
				} else {
					Util.log(TAG, "ACTION_CHECK_FOLLOWING e=" + msg.arg1);
				}
				break;
			case 509:// 关注用户
				// The guard is lifted on success or failure, so the user can tap again.
				mbIsFollowUserClicked = false;
				if (msg.arg1 == 0) {
					// The local status changes only on success, so the next tap sends the opposite
					// request.
					onAddUserFollower();
					Toast.makeText(UserHomePageActivity.this, "关注他所有的主题成功!",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(UserHomePageActivity.this, "关注他所有的主题失败!",
							Toast.LENGTH_SHORT).show();
				}

				break;
			case 510:// 取消关注用户
				mbIsFollowUserClicked = false;
				if (msg.arg1 == 0) {
					onRemoveUserFollower();
					Toast.makeText(UserHomePageActivity.this, "取消关注他所有的主题成功!",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(UserHomePageActivity.this, "取消关注他所有的主题失败!",
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hpu_btnfollow:
			if (!mbIsFollowUserClicked) {
				follow();
				mbIsFollowUserClicked = true;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 关注/取消关注
	 */
	private void follow() {
		// Sends add when the status is 0 and remove when it is 1; the reply returns as what 509 or
		// 510.
		if (mUserFollowStatus == 0) {
			mFeedBox.addUserFollower(mUserid, mFeedboxCallback, null);
		} else if (mUserFollowStatus == 1) {
			mFeedBox.removeUserFollower(mUserid, mFeedboxCallback, null);
		}
	}

	/**
	 * Called after a successful add: status 1 makes the next tap send remove and shows the remove
	 * image.
	 */
	public void onAddUserFollower() {
		Util.log(TAG, "onAddFolderFollower");
		mUserFollowStatus = 1;
		mbtnFollow.setImageResource(R.drawable.fb_follow_remove_selector);
	}

	/**
	 * Called after a successful remove: status 0 makes the next tap send add again.
	 */
	public void onRemoveUserFollower() {
		Util.log(TAG, "onRemoveFolderFollower");
		mUserFollowStatus = 0;
		mbtnFollow.setImageResource(R.drawable.fb_followuser_selector);
	}
}
