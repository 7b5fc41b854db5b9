/*
 * Shows a three-tab home screen whose tabs host child activities (MyFollowNewsActivity,
 * PopularActivity, RecommendActivity) inside this ActivityGroup's TabHost. Each child is started
 * with a copy of this activity's extras. Each tab change swaps the indicator icons between hover
 * and normal drawables by tab position. A press on an indicator calls doubleclickToGoTop on the
 * list of the tab shown at that moment. On resume, codes stored by MainTabJumper pick the tab here
 * or are passed to MainActivity, and one request code's results are handed on to
 * RecommendActivity.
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

public class HomePageActivity extends ActivityGroup {

    private static final String TAG = "HomePageActivity";
    private TabWidget mTabWidget;
    private TabHost mTabHost;
    /**
     * Indexed by tab position, so the order must match the addTab calls in initUI (feed 0, popular
     * 1, recommend 2); with three entries, a fourth tab would index past the end in
     * updateTabImage.
     */
    private int mhoverbg[] = { R.drawable.hp_tap_feed_hover, R.drawable.hp_tab_popular_hover,
            R.drawable.hp_tab_recement_hover };

    /**
     * Normal-state icons, in the same index order as mhoverbg.
     */
    private int mnormalbg[] = { R.drawable.hp_tap_feed_normal, R.drawable.hp_tab_popular_normal,
            R.drawable.hp_tab_recement_normal };

    private static final String UI_FEED = "我关注的"; // 我关注的
    private static final String UI_POPULAR = "大家都喜欢"; // 热门
    private static final String UI_INTRODUCE = "同好推荐"; // 推荐
    private static final String TAG_FEED = "TAG_FEED";
    private static final String TAG_POPULAR = "TAG_POPULAR";
    private static final String TAG_INTRODUCE = "TAG_INTRODUCE";

    /**
     * Codes that jumptab accepts, each mapped to one tab position; any other value makes jumptab
     * return false.
     */
    public static final int TAB_FEED = -1;
    public static final int TAB_POPULAR = -2;
    public static final int TAB_INTRODUCE = -3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
    }

    private void initUI() {

        setContentView(R.layout.act_homepage);

        // Each child intent gets this activity's extras, so all three tab activities start from
        // the same input as the home page.
        Intent feedintent = new Intent();
        feedintent.putExtras(getIntent().getExtras());
        feedintent.setClass(this, MyFollowNewsActivity.class);

        Intent popularintent = new Intent();
        popularintent.putExtras(getIntent().getExtras());
        popularintent.setClass(this, PopularActivity.class);

        Intent introduceintent = new Intent();
        introduceintent.putExtras(getIntent().getExtras());
        introduceintent.setClass(this, RecommendActivity.class);

        mTabHost = (TabHost) findViewById(R.id.tabhost);
        // Tabs whose content is an Intent need the local activity manager passed to setup before
        // addTab, or the child activity cannot be started.
        mTabHost.setup(this.getLocalActivityManager());
        mTabWidget = (TabWidget) findViewById(android.R.id.tabs);

        addTab(UI_FEED, TAG_FEED, feedintent);
        addTab(UI_POPULAR, TAG_POPULAR, popularintent);
        addTab(UI_INTRODUCE, TAG_INTRODUCE, introduceintent);

        // Tab 0 is selected before the listener is registered, so the explicit updateTabImage call
        // below sets the first icon state.
        mTabHost.setCurrentTab(0);
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                updateTabImage();
            }
        });
        updateTabImage();

    }

    private void addTab(String text, String tag, Intent intent) {

        // Inflated with no parent because TabHost attaches the indicator when the tab is added.
        RelativeLayout indicator = (RelativeLayout) LayoutInflater.from(this).inflate(
                R.layout.tab_indicator, null);
        indicator.setBackgroundResource(R.drawable.fb_title_bg);
        indicator.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getCurrentTab still reports the tab shown before this press: returning false
                // lets TabHost's own touch handling switch tabs afterwards. The casts rely on the
                // position order set up in initUI.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    if (mTabHost.getCurrentTab() == 2) {
                        RecommendActivity activit = (RecommendActivity) getLocalActivityManager()
                                .getCurrentActivity();
                        activit.mlistview.doubleclickToGoTop();
                    } else if (mTabHost.getCurrentTab() == 0) {
                        MyFollowNewsActivity act = (MyFollowNewsActivity) getLocalActivityManager()
                                .getCurrentActivity();
                        act.mNewsFeedList.doubleclickToGoTop();
                    } else if (mTabHost.getCurrentTab() == 1) {
                        PopularActivity act = (PopularActivity) getLocalActivityManager()
                                .getCurrentActivity();
                        act.mWaterfallView.doubleclickToGoTop();
                    }
                }
                return false;
            }
        });

        mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(indicator).setContent(intent));
    }

    private void updateTabImage() {

        // Example: with tab 1 selected, index 1 gets hp_tab_popular_hover and its tab_selected
        // mark shown, while indices 0 and 2 get normal icons and their marks set to GONE.
        int seletedTabIndex = mTabHost.getCurrentTab();
        Util.log(TAG, "updateTabImage");
        for (int i = 0; i < mTabWidget.getTabCount(); i++) {
            View v = mTabWidget.getChildAt(i);
            ImageView ico = (ImageView) (v.findViewById(R.id.tab_icon));
            ImageView selected = (ImageView) (v.findViewById(R.id.tab_selected));

            if (seletedTabIndex == i) {
                ico.setImageResource(mhoverbg[i]);
                selected.setVisibility(View.VISIBLE);
            } else {
                ico.setImageResource(mnormalbg[i]);
                selected.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only when the code is one of the three TAB_ values.
     */
    public boolean jumptab(int jump) {
        boolean ret = true;
        switch (jump) {
            case TAB_FEED:
                mTabHost.setCurrentTab(0);
                break;
            case TAB_POPULAR:
                mTabHost.setCurrentTab(1);
                break;
            case TAB_INTRODUCE:
                mTabHost.setCurrentTab(2);
                break;
            default:
                ret = false;
                break;
        }
        return ret;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Jump code 1 selects the feed tab and clears the code. Code 0 reads arg1 as a TAB_ value
        // and clears it only if jumptab accepted it, so an unknown arg1 stays stored. Any other
        // code goes to MainActivity.jumptab.
        int jump = MainTabJumper.getJumpCode(this);
        if (jump == 1) {
            jumptab(TAB_FEED);
            MainTabJumper.clearJumpCode(this);
        } else if (jump == 0) {
            int arg1 = MainTabJumper.getArg1(this);
            if (jumptab(arg1)) {
                MainTabJumper.clearArg1(this);
            }
        } else {
            MainActivity.jumptab(jump);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Util.log("MyFolderListActivity", "onActivityResult fuck " + resultCode + " " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        // The class check guards the cast. Request 0x00010004 is forwarded only while
        // RecommendActivity is the current tab; otherwise only super handles it.
        if (requestCode == 0x00010004
                && getLocalActivityManager().getCurrentActivity().getClass()
                        .equals(RecommendActivity.class)) {
            RecommendActivity activit = (RecommendActivity) getLocalActivityManager()
                    .getCurrentActivity();
            activit.onActivityResult(requestCode, resultCode, data);
        }
    }

}
