/*
 * Hosts two task lists as tabs inside an ActivityGroup: an upload tab running UploadTaskActivity
 * and a finished tab running FinishedTaskActivity. fillView sets up the TabHost with the local
 * activity manager, adds both tabs with custom indicators, and swaps each indicator icon between
 * its normal and hover drawable whenever the tab changes. On resume the screen finishes itself if
 * MainTabJumper reports a jump code.
 */
package com.cyvolio.walkbox;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.Util;

public class TaskManagerActivity extends ActivityGroup{
	private static final String TAG = "TaskManagerActivity";

	private TabHost mTabHost;
	private TabWidget mTabWidget;
	
	/**
	 * Index i belongs to tab i; both arrays must follow tab order and hold at least as many
	 * entries as there are tabs.
	 */
	private int [] mID = {R.drawable.tma_upload_normal, R.drawable.tma_finished_normal};
	private int [] mFocusID = {R.drawable.tma_upload_hover,R.drawable.tma_finished_hover};
	
	public void onCreate(Bundle savedInstanceState) {
		Util.log(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		fillView();
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        
        // 【特殊处理】页签跳转
        int code = MainTabJumper.getJumpCode(this);
        if (code != 0) {
            Util.log(TAG, "onResume jump="+code);
            finish();
        }
    }
	
	
	private void fillView() {
		setContentView(R.layout.task_manager);
		Intent uploadOnNetIntent = new Intent();
		uploadOnNetIntent.setClass(this, UploadTaskActivity.class);
		Intent fileType_finish_intent = new Intent();
		fileType_finish_intent.setClass(this, FinishedTaskActivity.class);
		
		mTabHost = (TabHost) findViewById(R.id.tm_tab_host);

		// The TabHost needs the local activity manager before tabs with Intent content can be
		// added.
		mTabHost.setup(getLocalActivityManager());

		mTabWidget = (TabWidget)findViewById(android.R.id.tabs);
		
		// Tab 0 gets its hover icon because it starts selected.
		addTab(mFocusID[0], "upload", uploadOnNetIntent);
		addTab(mID[1], "finish", fileType_finish_intent);
		mTabHost.setCurrentTab(0);
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String arg0) {
				updateTabImage();
			}
		});
		// Called once here because the change listener fires only on later tab switches.
		updateTabImage();
	}
	
	
	private void addTab(int iconId, String Tabspec, Intent intent) {
		RelativeLayout tabIndicator = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.task_manager_indicator, null);
		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.tab_icon);
		// The icon is set on the view with id tab_icon, the view updateTabImage looks up again on
		// each switch.
		icon.setBackgroundResource(iconId);
		mTabHost.addTab(mTabHost.newTabSpec(Tabspec)
				.setIndicator(tabIndicator).setContent(intent));
	}
	
	private void updateTabImage() {
		Util.log(TAG, "updateTabImage");		
		// With tab 1 current, tab 0 gets mID[0] and tab 1 gets mFocusID[1].
		for (int i=0;i<mTabWidget.getTabCount();i++) {
			View image = mTabWidget.getChildAt(i);
			ImageView imageView = (ImageView) image.findViewById(R.id.tab_icon);			
			if (mTabHost.getCurrentTab() == i) {
				imageView.setBackgroundResource(mFocusID[i]);
			} else {
				imageView.setBackgroundResource(mID[i]);
			}
		}
	}
}
