/*
 * Shows the current user's storage usage and a message badge, with buttons that open the message
 * list, task manager and settings screens. Storage is requested from the shared FeedBox in
 * onCreate and again in each onResume. The reply lands in mHandler, which fills the progress bar
 * and the used, free and total labels. onResume also refreshes the badge from MainActivity's
 * message count and carries out any pending tab jump.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.user.UserStorage;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.Util;

import java.util.Timer;
import java.util.TimerTask;

public class MoreNewActivity extends Activity {
	private final static String TAG = "MoreNewActivity";

	private TextView mLeftText, mTotalText, mUsedText;
	private ProgressBar mProgressBar;

	private ImageView mTabMsgIco;
	private TimerTask mTimerTask;
	private Timer mTimer;
	private TextView mMsgCountView;
	private FeedBox mFeedBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.more_new);
		mFeedBox = FeedBox.getInstance();
		mMsgView = (ImageView) findViewById(R.id.msg);
		mUploadView = (ImageView) findViewById(R.id.upload);
		mSettingView = (ImageView) findViewById(R.id.setting);
		mProgressBar = (ProgressBar) findViewById(R.id.save_space_progress);

		mMsgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MoreNewActivity.this, MessageListActivity.class);
				startActivity(intent);
			}
		});

		mUploadView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MoreNewActivity.this,
						TaskManagerActivity.class);
				startActivity(intent);
			}
		});

		mSettingView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MoreNewActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});

		mMsgCountView = (TextView) findViewById(R.id.tab_msg_count);
		mUsedText = (TextView) findViewById(R.id.save_space_use);
		mLeftText = (TextView) findViewById(R.id.save_space_left);
		mTotalText = (TextView) findViewById(R.id.total_space);
		this.mTabMsgIco = (ImageView) this.findViewById(R.id.tab_msg_ico);
		// The reply is handled by mHandler, which writes to the views bound above, so they must be
		// looked up before this request is made.
		mFeedBox.getUserStorage(mFeedBox.getCurUser().mUserID, mHandler, "");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Because onResume also runs right after onCreate, the first showing issues two storage
		// requests, and each reply simply overwrites the labels.
		mFeedBox.getUserStorage(mFeedBox.getCurUser().mUserID, mHandler, "");
		// Any nonzero count shows the icon and prints the number; zero hides the icon and blanks
		// the text.
		if (MainActivity.mUserMessageCount != 0) {
			this.mTabMsgIco.setVisibility(View.VISIBLE);
			mMsgCountView.setText(new StringBuilder().append(
					MainActivity.mUserMessageCount).toString());
		} else {
			this.mTabMsgIco.setVisibility(View.GONE);
			mMsgCountView.setText("");
		}
		// A nonzero jump code asks the main activity to switch tabs; zero means this screen stays.
		int nSwitch = MainTabJumper.getJumpCode(this);
		if (nSwitch != 0) {
			MainActivity.jumptab(nSwitch);
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "msg.what为" + msg.what);
			switch (msg.what) {
			// Only message code 1 with a non-null UserStorage payload updates the views; every
			// other message is logged and ignored.
			case 1:
				if (msg.obj != null) {
					Log.i(TAG, "obj不为null");
					UserStorage storage = (UserStorage) msg.obj;
					long usesize = storage.mUsedStorage;
					long leftsize = storage.mMaxStorage - storage.mUsedStorage;
					Log.i(TAG, "已使用 " + usesize);
					// The percentage uses integer division, so 250 used of 1000 gives 25; a zero
					// maximum skips the bar to avoid dividing by zero, leaving its previous value.
					if (storage.mMaxStorage != 0) {
						int p = (int) (usesize * 100 / storage.mMaxStorage);
						mProgressBar.setProgress(p);
					}
					mUsedText.setText(Util.byteConvert(usesize));
					mLeftText.setText(Util.byteConvert(leftsize));
					mTotalText.setText(Util.byteConvert(storage.mMaxStorage));
				}
				break;
			default:
				break;
			}
		}
	};

	private ImageView mMsgView, mUploadView, mSettingView;

}
