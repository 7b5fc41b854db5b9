/*
 * Lets the user post a short recommendation for one folder or file, taken from the intent extras,
 * to Sina and Tencent microblogs. Each onResume asks FeedBox for the account bindings. Its reply
 * (what 2000) on mHandler lights the account icons, and tapping an unbound icon opens a binding
 * page whose result marks that account bound. The OK button sends one FeedBox share request per
 * selected service, each tagged with the service name. The replies (what 2002) go to a TempTag,
 * which tracks the requests and closes the screen once every sent request has succeeded.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.protocol.folder.Folder;
import com.cyvolio.walkbox.protocol.weibo.WeiboInfo;
import com.cyvolio.walkbox.utils.Util;

public class ShareByWeiboActivity extends Activity {
	private static final String TAG = "ShareByWeiboActivity";

	private static final String FOLDER_INDEX = "data_folder";
	private static final String FILE_INDEX = "data_file";
	/**
	 * Request codes that tell onActivityResult which binding page returned.
	 */
	private static final int START_BIND_SINA_WEIBO = 101;
	private static final int START_BIND_Q_WEIBO = 111;
	/**
	 * Character cap for the share text, used both by the counter label and by the truncation in
	 * afterTextChanged.
	 */
	private static final int MAX_CONTENT_SIZE_COUNT = 100;

	private ProgressBar mWatingBar;
	private ImageView mOkButton;
	private TextView mContentSizeNotify;
	private EditText mEditor;
	private LinearLayout mInfoBar;

	private TextView mWeiboState;
	private ImageView mSinaWeibo;
	private ImageView mSinaWeiboSelector;
	private ImageView mQWeibo;
	private ImageView mQWeiboSelector;

	private FeedBox mFeedBox;
	private WeiboInfo mWeiboInfo;
	private Folder mFolder;
	private File mFile;

	/**
	 * Status tracker for the latest OK press. It is null until a share is sent, and any 2002 reply
	 * that arrives while it is null is dropped by the handler.
	 */
	private TempTag mTempTag;

	public static void startShareByWeiBo(Context ctx, Folder folder) {
		Intent intent = new Intent();
		intent.setClass(ctx, ShareByWeiboActivity.class);
		Bundle extras = new Bundle();
		extras.putParcelable(FOLDER_INDEX, folder);
		intent.putExtras(extras);
		ctx.startActivity(intent);
	}

	public static void startShareByWeiBo(Context ctx, File file) {
		Intent intent = new Intent();
		intent.setClass(ctx, ShareByWeiboActivity.class);
		Bundle extras = new Bundle();
		extras.putParcelable(FILE_INDEX, file);
		intent.putExtras(extras);
		ctx.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_share_by_weibo);
		mFeedBox = FeedBox.getInstance();
		Bundle extras = getIntent().getExtras();
		// A Folder extra takes priority; the File extra is read only when no folder was passed.
		mFolder = (Folder) extras.getParcelable(FOLDER_INDEX);
		if (mFolder == null)
			mFile = (File) extras.getParcelable(FILE_INDEX);
		fillView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Bindings are fetched again on every resume, including the return from a binding page,
		// because onActivityResult runs before onResume. A successful reply replaces mWeiboInfo.
		mFeedBox.getWeiboInfo(mHandler, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Util.log(TAG, "onActiviytResult");
		if (data != null) {
			int error_code = data.getIntExtra("error_code_index", -1);
			// An error code of 0 from the binding page marks that account as bound with an empty
			// string. The value is non-null, so the icon lights and the next tap toggles selection
			// instead of reopening the binding page.
			if (error_code == 0) {
				if (START_BIND_SINA_WEIBO == requestCode) {
					mWeiboInfo.mSinaWeiboAccount = new String();
					onWeiboInfoChanged();
				} else if (START_BIND_Q_WEIBO == requestCode) {
					mWeiboInfo.mQWeiboAccount = new String();
					onWeiboInfoChanged();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2000: {
				// arg1 0 means the bindings were fetched and msg.obj holds the WeiboInfo.
				if (msg.arg1 == 0) {
					mWeiboInfo = (WeiboInfo) msg.obj;
					onWeiboInfoChanged();
				} else {
					Toast.makeText(ShareByWeiboActivity.this, "获取微博绑定信息失败", Toast.LENGTH_SHORT).show();
				}
			}
				break;
			case 2002: {
				if (mTempTag != null)
					mTempTag.handleMessage(msg);
			}
				break;
			default:
				break;
			}
		}
	};

	private void fillView() {
		fillWeiboBar();
		fillTitleBar();
		fillContentBar();
	}

	private void fillTitleBar() {
		ImageView backTitle = (ImageView) findViewById(R.id.fb_share_by_weibo_back);
		backTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.hiddenInput(ShareByWeiboActivity.this, v);
				finish();
			}
		});
		mWatingBar = (ProgressBar) findViewById(R.id.fb_share_by_weibo_waiting_bar);
		mOkButton = (ImageView) findViewById(R.id.fb_share_by_weibo_ok);
		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleOkButton();
			}
		});
	}

	private void fillContentBar() {
		String str = "";
		if (mFolder == null)
			str = mFile.mName;
		else
			str = mFolder.mNodeName;
		TextView title = (TextView) findViewById(R.id.fb_share_by_weibo_file_name);
		title.setText(str);
		// Only the share text is shortened; the title above already shows the full name. Example:
		// the 40-character "abcdefghijklmnopqrstuvwxyz0123456789.mp4" becomes "abcdefghijklmno...
		// .mp4", while a 32-character name without a dot keeps its first 23 characters.
		if (str.length() >= 32) {
			int index = str.lastIndexOf(".");
			if (-1 == index)
				str = str.substring(0, 23);
			else
				str = str.substring(0, 15) + "... " + str.substring(index);
		}
		mContentSizeNotify = (TextView) findViewById(R.id.fb_share_by_weibo_text_size);
		mEditor = (EditText) findViewById(R.id.fb_share_by_weibo_content);
		str = "我在迅雷方舟发现了“" + str + "”，推荐给您，快来看看吧！";
		mEditor.setText(str);
		// The initial counter uses the untrimmed length, while later updates count the trimmed
		// text.
		mContentSizeNotify.setText("您还可以输入" + (MAX_CONTENT_SIZE_COUNT - str.length()) + "个字");
		mEditor.addTextChangedListener(new TextWatcher() {
			private Toast mToast = null;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				int len = mEditor.getText().toString().trim().length();
				mContentSizeNotify.setText("您还可以输入"
						+ (MAX_CONTENT_SIZE_COUNT - len) + "个字");
				int nSelStart = mEditor.getSelectionStart();
				int nSelEnd = mEditor.getSelectionEnd();
				Util.log(TAG, "nSelStart = " + nSelStart + " nSelEnd = "
						+ nSelEnd);

				// The length check is skipped when the selection ends at position 0.
				if (nSelEnd != 0) {
					boolean isOverMaxLength = false;
					if ((s.length()) > MAX_CONTENT_SIZE_COUNT) {
						isOverMaxLength = true;
					}

					if (isOverMaxLength) {
						// One Toast is created per watcher and reused on every overflow.
						if (null == mToast) {
							mToast = Toast.makeText(ShareByWeiboActivity.this,
									"超过最多字符限制！", Toast.LENGTH_SHORT);
						}
						mToast.show();
						String tmp = mEditor.getText().toString()
								.substring(0, MAX_CONTENT_SIZE_COUNT);
						// Cutting to the first 100 characters calls setText, which runs this
						// watcher again. That pass finds a length of 100 and does not cut, and the
						// cursor is then moved to the end.
						mEditor.setText(tmp);
						mEditor.setSelection(mEditor.getText().length());
					}
				}
			}
		});
	}

	private void fillWeiboBar() {
		mInfoBar = (LinearLayout) findViewById(R.id.fb_share_by_weibo_weibo_bar);
		mWeiboState = (TextView) mInfoBar
				.findViewById(R.id.weibo_bar_weibo_state);

		mSinaWeibo = (ImageView) findViewById(R.id.weibo_bar_sina_weibo);
		mSinaWeiboSelector = (ImageView) findViewById(R.id.weibo_bar_sina_weibo_selected);
		mSinaWeibo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null account means unbound: the selector is cleared and the binding page is
				// opened for a result. A bound account just toggles the selector, whose visibility
				// is what isSinaWeiboSelected reads.
				if (mWeiboInfo.mSinaWeiboAccount == null) {
					mSinaWeiboSelector.setVisibility(View.GONE);
					WebkitActivity.startBindSinaWeiboForResult(
							ShareByWeiboActivity.this, START_BIND_SINA_WEIBO);
				} else if (mSinaWeiboSelector.getVisibility() == View.VISIBLE) {
					mSinaWeiboSelector.setVisibility(View.GONE);
				} else {
					mSinaWeiboSelector.setVisibility(View.VISIBLE);
				}
			}
		});

		mQWeiboSelector = (ImageView) findViewById(R.id.weibo_bar_qq_weibo_selected);
		mQWeibo = (ImageView) findViewById(R.id.weibo_bar_qq_weibo);
		mQWeibo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWeiboInfo.mQWeiboAccount == null) {
					mQWeiboSelector.setVisibility(View.GONE);
					WebkitActivity.startBindQWeiboForResult(
							ShareByWeiboActivity.this, START_BIND_Q_WEIBO);
				} else if (mQWeiboSelector.getVisibility() == View.VISIBLE) {
					mQWeiboSelector.setVisibility(View.GONE);
				} else {
					mQWeiboSelector.setVisibility(View.VISIBLE);
				}

			}
		});
		// The bar stays hidden until onWeiboInfoChanged receives non-null binding info.
		mInfoBar.setVisibility(View.GONE);
	}

	private void onWeiboInfoChanged() {
		if (mWeiboInfo != null) {
			mInfoBar.setVisibility(View.VISIBLE);
			// The hint in mWeiboState shows only when neither account is bound. Each icon uses the
			// light background when its account is bound and the gray one otherwise.
			if (mWeiboInfo.mQWeiboAccount == null
					&& mWeiboInfo.mSinaWeiboAccount == null) {
				mWeiboState.setVisibility(View.VISIBLE);
			} else {
				mWeiboState.setVisibility(View.INVISIBLE);
			}
			if (mWeiboInfo.mQWeiboAccount != null) {
				mQWeibo.setBackgroundResource(R.drawable.weibo_qq_light_selector);
			} else {
				mQWeibo.setBackgroundResource(R.drawable.weibo_qq_gray_selector);
			}
			if (mWeiboInfo.mSinaWeiboAccount != null) {
				mSinaWeibo.setBackgroundResource(R.drawable.weibo_sina_light_selector);
			} else {
				mSinaWeibo.setBackgroundResource(R.drawable.weibo_sina_gray_selector);
			}
		}
	}

	private boolean isSinaWeiboSelected() {
		if (mSinaWeiboSelector.getVisibility() == View.VISIBLE) {
			return true;
		}
		return false;
	}

	private boolean isQWeiboSelected() {
		if (mQWeiboSelector.getVisibility() == View.VISIBLE) {
			return true;
		}
		return false;
	}

	private synchronized void handleOkButton() {
		// Checks run in order: bindings not yet fetched, no account bound, empty trimmed text,
		// then no service selected.
		if (mWeiboInfo == null) {
			Toast.makeText(this, "正在获取微博配置信息", Toast.LENGTH_SHORT).show();
		} else if (mWeiboInfo.mQWeiboAccount == null
				&& mWeiboInfo.mSinaWeiboAccount == null) {
			Toast.makeText(this, "你还未绑定微博帐号", Toast.LENGTH_SHORT).show();
		} else {
			String content = mEditor.getText().toString().trim();
			boolean isFailed = true;
			if (content.length() == 0) {
				Toast.makeText(this, "请输入分享内容", Toast.LENGTH_SHORT).show();
			} else {
				String userId = null;
				String nodeId = null;
				int type = 0;
				// Share type sent to FeedBox: 0 for a plain file, 2 for a File marked as a
				// directory, 1 for a Folder.
				if (mFile != null) {
					userId = mFile.mUserId;
					nodeId = mFile.mNodeId;
					if (mFile.mIsDir)
						type = 2;
					else
						type = 0;
				} else {
					userId = mFolder.mUserId;
					nodeId = mFolder.mNodeId;
					type = 1;
				}
				boolean sina = false;
				boolean qSent = false;
				if (isSinaWeiboSelected()) {
					isFailed = false;
					mOkButton.setEnabled(false);
					mWatingBar.setVisibility(View.VISIBLE);
					sina = true;
					// The last argument is the service display name. The reply carries it back as
					// the userData bundle string that TempTag keys on.
					mFeedBox.shareByWeibo("sinaweibo_android", content, userId,
							nodeId, type, mHandler, TempTag.SINA_NAME);
				}
				if (isQWeiboSelected()) {
					isFailed = false;
					mOkButton.setEnabled(false);
					mWatingBar.setVisibility(View.VISIBLE);
					qSent = true;
					mFeedBox.shareByWeibo("qweibo_android", content, userId,
							nodeId, type, mHandler, TempTag.Q_NAME);
				}
				// isFailed stays true only when no selector is visible. Otherwise a new TempTag
				// replaces any earlier one, with a sending status for each requested service.
				if (isFailed)
					Toast.makeText(this, "您还未选择微博类型", Toast.LENGTH_SHORT)
							.show();
				else
					mTempTag = new TempTag(sina, qSent);
			}
		}
	}

	/**
	 * Per-press record of the two share requests. Each starts as not sent or sending and moves to
	 * success or failure as its reply arrives.
	 */
	private class TempTag {
		private static final int SHARE_NO = -1; // 不发送
		private static final int SHARE_ING = 0; // 发送中
		private static final int SHARE_SUCCESS = 1; // 发送成功
		private static final int SHARE_FAILED = 2; // 发送失败
		public static final String SINA_NAME = "新浪微博";
		public static final String Q_NAME = "腾讯微博";

		private int mSinaStatus;
		private int mQStatus;

		/*
		 * sina: 是否选中新浪微博 qSent: 是否选中腾讯微博
		 */
		public TempTag(boolean sina, boolean qSent) {
			mSinaStatus = sina ? SHARE_ING : SHARE_NO;
			mQStatus = qSent ? SHARE_ING : SHARE_NO;
		}

		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			String userData = bd.getString("userData");
			// arg1 0 means success; on failure, a non-empty error string in msg.obj is appended
			// after a colon.
			if (msg.arg1 == 0) {
				Toast.makeText(ShareByWeiboActivity.this,
						userData + "分享成功!", Toast.LENGTH_SHORT).show();
			} else {
				String error = "";
				if (msg.obj != null) {
					error = (String) msg.obj;
					if (error.length() > 0)
						error = ": " + (String) msg.obj;
				}

				Toast.makeText(ShareByWeiboActivity.this, userData + "分享失败" + error,
						Toast.LENGTH_SHORT).show();
			}
			onResponse(userData, msg.arg1);
		}

		private void onResponse(String name, int code) {
			// Any name other than SINA_NAME updates the Tencent status.
			if (SINA_NAME.equals(name)) {
				mSinaStatus = (code == 0) ? SHARE_SUCCESS
						: SHARE_FAILED;
			} else {
				mQStatus = (code == 0) ? SHARE_SUCCESS
						: SHARE_FAILED;
			}
			// The screen finishes only when every requested service has succeeded. Example: if
			// both were sent, Sina succeeds and Tencent fails, the statuses are 1 and 2, so the
			// screen stays. Since neither is still sending, the OK button is enabled again and the
			// spinner hidden; pressing OK again resends to every selected service.
			if ((SHARE_SUCCESS == mSinaStatus && SHARE_SUCCESS == mQStatus)
					|| (SHARE_SUCCESS == mSinaStatus && SHARE_NO == mQStatus)
					|| (SHARE_NO == mSinaStatus && SHARE_SUCCESS == mQStatus)) {
				finish();
			} else if (SHARE_ING != mSinaStatus && SHARE_ING != mQStatus) {
				// 没有发送成功就失败了
				mOkButton.setEnabled(true);
				mWatingBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Logs the instance under the tag "FBI" before the normal finalize runs.
	 */
	public void finalize() throws Throwable {
		Util.log("FBI", this + "");
		super.finalize();
	}
}
