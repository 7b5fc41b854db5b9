/*
 * Shows one waterfall list view that loads content for the code carried in the launching intent.
 * The view's lifecycle follows the activity: loading starts in onCreate, the view gets cancel and
 * pause when the activity pauses, resume when it resumes, and clear when it is destroyed.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.os.Bundle;

import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.view.LHWaterfallFileList_impl;

public class AllWatchActivity extends Activity {
	private static final String TAG = "AllWatchActivity";

	private static String DATA_CODE = "DATA_CODE";
	private String mCode;

	public LHWaterfallFileList_impl mWaterfallView; // 瀑布流视图

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras must exist. DATA_CODE is the same key that
		// ChannelsResultActivity.startActivity writes, and that whole extras bundle is copied into
		// this activity's intent.
		mCode = getIntent().getExtras().getString(DATA_CODE);
		initUI();
	}

	private void initUI() {
		setContentView(R.layout.channels_allwatch);

		mWaterfallView = (LHWaterfallFileList_impl) findViewById(R.id.channels_allwatch_waterfall);
		// The parent activity, the tab host when this runs as an embedded tab, is passed to the
		// view instead of this activity.
		mWaterfallView.setContext(getParent());
		mWaterfallView.loadChannelWaterfall(mCode);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mWaterfallView.cancel();
		mWaterfallView.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mWaterfallView.clear();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While MainTabJumper reports a jump in progress, this activity finishes instead of
		// resuming the waterfall.
		if (MainTabJumper.isJumping(this)) {
			finish();
		} else {
			mWaterfallView.resume();
		}
	}
}
