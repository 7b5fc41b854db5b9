/*
 * Hosts two child activities as tabs of a TabHost inside an ActivityGroup: the user's folder list
 * and the person info screen. Each child is launched with a copy of this activity's extras. Tab
 * icons swap between hover and normal drawables whenever the selection changes. A touch on an
 * indicator while the first tab is showing scrolls the folder list back to its top. Results for
 * the folder request code arrive at this group and are handed on to the folder list tab.
 */
package com.cyvolio.walkbox;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.Util;

public class MyNetDiskActivity extends ActivityGroup{
	private static final String TAG = "MyNetDiskActivity";

	private final static String UI_MYFOLDERS = "我的主题";
	private final static String UI_POPULAR = "个人信息";

	private final static String TAG_FEED = "TAG_FEED";
	private final static String TAG_POPULAR = "TAG_POPULAR";

	private TabWidget mTabWidget;
	private TabHost mTabHost;

	/**
	 * Indexed by tab position, so each array needs one entry per tab, in the order the tabs are
	 * added.
	 */
	private int[] mhoverbg = { R.drawable.md_tab_fl_hover,
			R.drawable.md_tab_pi_hover };
	private int[] mnormalbg = { R.drawable.md_tab_fl_normal,
			R.drawable.md_tab_pi_normal };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A nonzero jump code makes the main activity switch tabs.
		int nSwitch = MainTabJumper.getJumpCode(this);
		if (nSwitch != 0) {
			MainActivity.jumptab(nSwitch);
		} else
			Util.log("MyFolderListActivity", "resume fuck");
	}

	private void initUI() {
		setContentView(R.layout.act_mynetdisk);

		Intent myfolderlist = new Intent();
		myfolderlist.putExtras(getIntent().getExtras());
		myfolderlist.setClass(this, MyFolderListActivity.class);

		Intent myinfo = new Intent();
		myinfo.putExtras(getIntent().getExtras());
		myinfo.setClass(this, PersonInfoActivity.class);

		mTabHost = (TabHost) findViewById(R.id.tabhost);
		// TabHost needs the local activity manager so it can run intent-based tab content as child
		// activities.
		mTabHost.setup(this.getLocalActivityManager());
		mTabWidget = (TabWidget) findViewById(android.R.id.tabs);
		addTab(UI_MYFOLDERS, TAG_FEED, myfolderlist);
		addTab(UI_POPULAR, TAG_POPULAR, myinfo);

		mTabHost.setCurrentTab(0);
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				updateTabImage();
			}
		});

		// The change listener was attached after setCurrentTab(0), so the initial icon state is
		// set by this direct call.
		updateTabImage();

	}

	private void addTab(final String text, final String tag, Intent intent) {
		RelativeLayout tabIndicator = (RelativeLayout) LayoutInflater.from(
				this).inflate(R.layout.tab_indicator, null);
		tabIndicator.setBackgroundResource(R.drawable.fb_title_bg);
		tabIndicator.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN: {
					// The cast relies on tab 0 hosting MyFolderListActivity, as set up by the
					// first addTab call in initUI.
					if (mTabHost.getCurrentTab() == 0) {
						MyFolderListActivity activit = (MyFolderListActivity) MyNetDiskActivity.this
								.getLocalActivityManager().getCurrentActivity();
						activit.mlistview.doubleclickToGoTop();
					}
				}
				}
				// Returning false leaves the touch to the tab indicator, so tab selection still
				// works.
				return false;
			}
		});
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(tabIndicator)
				.setContent(intent));
	}

	private void updateTabImage() {
		int seletedTabIndex = mTabHost.getCurrentTab();
		Util.log(TAG, "updateTabImage");
		for (int i = 0; i < mTabWidget.getTabCount(); i++) {
			View v = mTabWidget.getChildAt(i);
			ImageView ico = (ImageView) v.findViewById(R.id.tab_icon);
			ImageView selected = (ImageView) v.findViewById(R.id.tab_selected);

			// The selected tab gets its hover drawable and a visible marker; every other tab gets
			// its normal drawable and a hidden marker.
			if (seletedTabIndex == i) {
				ico.setImageResource(mhoverbg[i]);
				selected.setVisibility(View.VISIBLE);
			} else {
				ico.setImageResource(mnormalbg[i]);
				selected.setVisibility(View.GONE);
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Util.log("MyFolderListActivity", "onActivityResult fuck " + resultCode + " " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 65540:
			// forward folder results to the folder list tab
			if (this.getLocalActivityManager().getCurrentActivity().getClass()
					.equals(MyFolderListActivity.class)) {
				MyFolderListActivity activit = (MyFolderListActivity) this
						.getLocalActivityManager().getCurrentActivity();
				activit.onActivityResult(requestCode, resultCode, data);
			}
		break;
		default:
			break;
		}
	}
}
