/*
 * Shows a channel in three tabs: hot content, hot themes and popular users. Each tab is an
 * embedded activity started with a copy of this activity's intent extras. One inflated indicator
 * layout holds all three tab labels and three marker images, and the second and third tabs get
 * empty indicators that are hidden. Tapping a label slides the marker from the current index to
 * the chosen one. The tab switches only when that animation ends, and mIsAnimStart ignores further
 * taps until then. Touching the title bar asks the current tab's activity to scroll its list to
 * the top.
 */
package com.cyvolio.walkbox;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.TabFrameLayout;
import com.cyvolio.walkbox.utils.Util;

/**
 * 频道列表页
 * 
 */
public class ChannelsResultActivity extends TabActivity {
	private static final String TAG = "ChannelsResultActivity";

	private static final String DATA_NAME = "DATA_NAME";
	private static final String DATA_CODE = "DATA_CODE";
	private static final String TITLE_ALLWATCH = "热门内容";
	private static final String TITLE_HOTTHEME = "热门主题";
	private static final String TITLE_POPULARUSER = "达人";

	private static final String TAG_ALLWATCH = "TAG_ALLWATCH";
	private static final String TAG_HOTTHEME = "TAG_HOTTHEME";
	private static final String TAG_POPULARUSER = "TAG_POPULARUSER";

	/**
	 * Index of the tab whose marker is shown. It changes only in onAnimationEnd, so it always
	 * matches the tab set last.
	 */
	private int mCurrentIndex = 0;
	/**
	 * True from animation start to animation end; the label click handlers do nothing while it is
	 * set.
	 */
	private boolean mIsAnimStart = false;

	/**
	 * Distance in pixels the marker moves per tab step.
	 */
	private int mMoveWidth;

	private Intent mPopularUserIntent;
	private Intent mHotThemeIntent;
	private Intent mAllWatchIntent;

	private TextView mSearchTab0; // 热门内容
	private TextView mSearchTab1; // 热门主题
	private TextView mSearchTab2; // 达人

	private ImageView mMoveTab0;
	private ImageView mMoveTab1;
	private ImageView mMoveTab2;

	private LinearLayout mBlankLayout;

	private TabHost mTabHost; // TabHost引用
	private TabWidget mTabWidget; // tabHost中的tabwiget部分
	private TabFrameLayout mFrameLayout; // tabhost中的内容部分
	private String mTitleName;

	private TextView mTitleText; // 标题

	public static void startActivity(Context ctx, String name, String code) {
		Intent intent;
		// A null name becomes "" so that mTitleName.equals in initUI never sees null. The code is
		// stored as given.
		name = name == null ? "" : name;

		intent = new Intent();
		intent.setClass(ctx, ChannelsResultActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString(DATA_NAME, name);
		bundle.putString(DATA_CODE, code);

		intent.putExtras(bundle);
		ctx.startActivity(intent);
	}

	private Button mBackBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channels_result);
		mTitleName = getIntent().getStringExtra(DATA_NAME);
		initUI();
	}

	private void initUI() {
		findViewById(R.id.fbfl_title).setOnTouchListener(
				new View.OnTouchListener() {
					// Returns false so the touch is not consumed; gotoTop runs only on
					// ACTION_DOWN.
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							gotoTop();
						}
						return false;
					}
				});

		mPopularUserIntent = new Intent(this, PopularUserActivity.class);
		mHotThemeIntent = new Intent(this, HotThemeActivity.class);
		mAllWatchIntent = new Intent(this, AllWatchActivity.class);

		// Each embedded activity receives the same DATA_NAME and DATA_CODE extras;
		// AllWatchActivity reads DATA_CODE from them.
		mPopularUserIntent.putExtras(getIntent().getExtras());
		mHotThemeIntent.putExtras(getIntent().getExtras());
		mAllWatchIntent.putExtras(getIntent().getExtras());

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabWidget = (TabWidget) findViewById(android.R.id.tabs);
		mFrameLayout = (TabFrameLayout) findViewById(android.R.id.tabcontent);
		mBlankLayout = (LinearLayout) findViewById(R.id.blank_layout);

		mBackBtn = (Button) findViewById(R.id.channel_btnback);
		mTitleText = (TextView) findViewById(R.id.channel_title_text);

		// setup() is needed before addTab because the TabHost comes from findViewById.
		mTabHost.setup();
		mTitleText.setText(mTitleName);

		LinearLayout mWidgetLayout = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.channels_result_tab, null);
		// Empty indicators hidden with GONE, so the tab bar shows only the first indicator, which
		// carries all three labels.
		LinearLayout mWidgetLayout1 = new LinearLayout(this);
		LinearLayout mWidgetLayout2 = new LinearLayout(this);

		mWidgetLayout1.setVisibility(View.GONE);
		mWidgetLayout2.setVisibility(View.GONE);

		mTabHost.addTab(mTabHost.newTabSpec(TAG_ALLWATCH).setIndicator(
				mWidgetLayout).setContent(mAllWatchIntent));
		mTabHost.addTab(mTabHost.newTabSpec(TAG_HOTTHEME).setIndicator(
				mWidgetLayout1).setContent(mHotThemeIntent));
		mTabHost.addTab(mTabHost.newTabSpec(TAG_POPULARUSER).setIndicator(
				mWidgetLayout2).setContent(mPopularUserIntent));

		mFrameLayout.setTabWidget(mTabWidget);
		mFrameLayout.setBlankLayout(mBlankLayout);

		mSearchTab0 = (TextView) mWidgetLayout.findViewById(R.id.search_tab_0);
		mSearchTab1 = (TextView) mWidgetLayout.findViewById(R.id.search_tab_1);
		mSearchTab2 = (TextView) mWidgetLayout.findViewById(R.id.search_tab_2);

		// For any title other than "热门", the third label becomes the title plus "达人", so a title X
		// shows "X达人".
		if (!mTitleName.equals("热门")) {
			mSearchTab2.setText(new StringBuilder(mTitleName).append("达人")
					.toString());

		}
		mMoveTab0 = (ImageView) mWidgetLayout.findViewById(R.id.tab_move_0);
		mMoveTab1 = (ImageView) mWidgetLayout.findViewById(R.id.tab_move_1);
		mMoveTab2 = (ImageView) mWidgetLayout.findViewById(R.id.tab_move_2);

		// One third of the screen width minus 30 dp. For example, with a 1080 px screen where 30
		// dp converts to 90 px, each step is (1080 - 90) / 3 = 330 px.
		mMoveWidth = (Util.getScreenDim(this).widthPixels - Util.dip2px(this,
				30)) / 3;
		mSearchTab0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mIsAnimStart) {
					// 动画没开始
					startAnim(0);
				}
			}

		});

		mSearchTab1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mIsAnimStart) {
					// 动画没开始
					startAnim(1);
				}
			}

		});

		mSearchTab2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mIsAnimStart) {
					// 动画没开始
					startAnim(2);
				}
			}

		});

		mBackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}

		});

		findViewById(R.id.btnhomepage).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MainTabJumper.jumpToHomePage(ChannelsResultActivity.this);
					}
				});
	}

	/**
	 * The cast for each index must match the order the tabs were added in (0 all-watch, 1 hot
	 * theme, 2 popular user); a different order would throw ClassCastException.
	 */
	private void gotoTop() {
		// Makes the tab widget visible again before scrolling.
		mTabWidget.setVisibility(View.VISIBLE);
		if (mTabHost.getCurrentTab() == 0) {
			AllWatchActivity activit = (AllWatchActivity) getLocalActivityManager()
					.getCurrentActivity();
			activit.mWaterfallView.clickToGoTop();
		} else if (mTabHost.getCurrentTab() == 1) {
			HotThemeActivity act = (HotThemeActivity) getLocalActivityManager()
					.getCurrentActivity();
			act.mFolderList.doubleclickToGoTop();
		} else if (mTabHost.getCurrentTab() == 2) {
			PopularUserActivity act = (PopularUserActivity) getLocalActivityManager()
					.getCurrentActivity();
			act.mPopularUserList.clickToGoTop();
		}
	}

	private void startAnim(final int index) {
		// The offset is signed. Going from tab 0 to 2 moves +2 steps to the right, and going from
		// 2 to 0 moves -2 steps to the left.
		TranslateAnimation tsa = new TranslateAnimation(0,
				(index - mCurrentIndex) * mMoveWidth, 0, 0);
		// Without fill-after the moving image snaps back when the animation ends. onAnimationEnd
		// then swaps visibility so the target marker appears in its own place.
		tsa.setFillAfter(false);
		tsa.setDuration(270);
		tsa.setZAdjustment(Animation.ZORDER_TOP);
		tsa.setInterpolator(new DecelerateInterpolator());

		tsa.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mIsAnimStart = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (index == 0) {
					mMoveTab1.setVisibility(View.INVISIBLE);
					mMoveTab2.setVisibility(View.INVISIBLE);
					mMoveTab0.setVisibility(View.VISIBLE);
				} else if (index == 1) {
					mMoveTab0.setVisibility(View.INVISIBLE);
					mMoveTab2.setVisibility(View.INVISIBLE);
					mMoveTab1.setVisibility(View.VISIBLE);
				} else {
					mMoveTab0.setVisibility(View.INVISIBLE);
					mMoveTab1.setVisibility(View.INVISIBLE);
					mMoveTab2.setVisibility(View.VISIBLE);
				}
				// The tab content changes only here, after the slide finishes.
				mTabHost.setCurrentTab(index);
				mIsAnimStart = false;
				mCurrentIndex = index;
			}

		});

		// Tapping the tab that is already current starts no animation, so the listener never runs
		// and nothing changes. The animation always runs on the marker of the current index.
		if (mCurrentIndex != index) {
			if (mCurrentIndex == 0) {
				mMoveTab0.startAnimation(tsa);
			} else if (mCurrentIndex == 1) {
				mMoveTab1.startAnimation(tsa);
			}
			if (mCurrentIndex == 2) {
				mMoveTab2.startAnimation(tsa);
			}
		}
	}

}
