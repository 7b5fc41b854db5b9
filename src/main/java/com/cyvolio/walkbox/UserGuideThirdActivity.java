/*
 * Runs one step of a guide flow: it fetches folder boxes for the theme codes passed in the
 * launching intent, shows them in a pull-to-refresh list with up to three thumbnails each, and
 * lets the user toggle a selection on each row. Every network reply and thumbnail callback arrives
 * as a message on mHandler, which drives the flow. On the done button, the selected rows' user and
 * node ids are sent as one follow request. A success reply chains into completeNewbieTask, and
 * that reply writes a first-login flag and finishes with RESULT_OK. mFolderBoxList and mFlagList
 * are parallel lists keyed by row position.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.FileManager;
import com.cyvolio.walkbox.protocol.folderstylebox.FolderStyleBox;
import com.cyvolio.walkbox.protocol.folderstylebox.FolderStyleBoxPage;
import com.cyvolio.walkbox.protocol.user.UserInfo;
import com.cyvolio.walkbox.utils.DownLoadManager;
import com.cyvolio.walkbox.utils.ImageLoader;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.view.PulldownListView;

import dalvik.system.VMRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserGuideThirdActivity extends Activity {
	public static final String TAG = "UserGuideThirdActivity";
	private Button mBtnPreStep;
	private Button mBtnGuideDone;
	private ProgressBar mProgressBar;
	private RelativeLayout mProgressBarBg;
	private PulldownListView mListView;
	private TextView mEmptyView;
	private LinearLayout mMoreItemView;
	private MyAdapter mAdapter;
	private FeedBox mFeedBox;
	private Boolean mIsLoading = false;
	private ProgressDialog mProgressDialog;
	/**
	 * Parallel to mFolderBoxList: index i says whether row i is selected; onGetMenu fills both
	 * together, so their sizes match.
	 */
	private ArrayList<Boolean> mFlagList = new ArrayList<Boolean>();
	/**
	 * Theme entries from the "data_code_name" extra; only their theme codes are sent to the
	 * server.
	 */
	private ArrayList<UserGuideSecondActivity.CodeNameInfo> mIntentList = new ArrayList<UserGuideSecondActivity.CodeNameInfo>();
	/**
	 * Rebuilt on each done click together with mNodeIdList, so the k-th user id and the k-th node
	 * id come from the same selected box.
	 */
	private ArrayList<String> mUserIdList = new ArrayList<String>();
	private ArrayList<String> mNodeIdList = new ArrayList<String>();
	private ArrayList<FolderStyleBox> mFolderBoxList = new ArrayList<FolderStyleBox>();
	/**
	 * Maps node name plus thumbnail index to the ImageView that shows it, e.g. name "abc", index 1
	 * gives "abc1"; a later put under the same key replaces the earlier view, and onGetIcon looks
	 * views up by this key.
	 */
	private LinkedHashMap<String, ImageView> mHashmap = new LinkedHashMap<String, ImageView>();
	private ImageLoader mImageLoader;
	public static final int CALLBACK_MSG = 202;
	/**
	 * Also serves as a guard: a click on the empty view is ignored while it shows this text.
	 */
	public static final String LOADING_TEXT = "正在加载...";
	private DownLoadManager mDownLoadManager;
	public Map<Integer, Integer> taskidMap = new HashMap<Integer, Integer>();

	/**
	 * Created with no looper argument during field initialisation, so it binds to the activity's
	 * main thread, and every reply and thumbnail update below runs there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Runs whatever msg.arg1 holds: the progress UI is restored and the activity leaves
			// through gotoMainActivity.
			case 1901: {
				Util.log(TAG, "ACTION_COMPLETE_NEWBIETASK");
				dismissProgressDialog();
				gotoMainActivity();
				break;
			}
			case 512: {
				Util.log(TAG, "ACTION_ADD_MULTIFOLDER_FOLLOWER");
				// A nonzero arg1 counts as failure: the progress UI is hidden so done can be
				// pressed again. On success the progress stays visible while the next request
				// runs.
				if (msg.arg1 != 0) {
					dismissProgressDialog();
					Toast.makeText(UserGuideThirdActivity.this, "添加关注失败，请重试", Toast.LENGTH_SHORT).show();
				} else {
					if (msg.obj != null) {
						onCompleteNewbieTask();
					}
				}
				break;
			}
			case 1403: {
				Util.log(TAG, "ACTION_GET_INTRODUCE_STYLE_BOX");
				// The pull-down indicator stops for both outcomes; on failure the empty view
				// becomes clickable so the user can retry.
				mListView.onRefreshComplete();
				if (msg.arg1 != 0) {
					Util.log(TAG, "failed to get style box");
					mEmptyView.setClickable(true);
					mEmptyView.setEnabled(true);
					mEmptyView.setText("加载失败，请点击重试");
				} else {
					if (msg.obj != null) {
						onGetMenu((FolderStyleBoxPage) msg.obj);
					}
				}
				break;
			}
			case CALLBACK_MSG: {
				// msg.obj is the TextBitmap built in the thumbnail callback in getView.
				final TextBitmap tb = (TextBitmap) msg.obj;
				onGetIcon(tb);
				break;
			}
			}
		}

	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFeedBox = FeedBox.getInstance();

		// getExtras() must be non-null here, or this line throws.
		mIntentList = getIntent().getExtras().getParcelableArrayList(
				"data_code_name");

		mDownLoadManager = new DownLoadManager(UserGuideThirdActivity.this);

		mImageLoader = new ImageLoader(mHandler, mDownLoadManager, 5, 6);

		// initUI also sends the first list request.
		initUI();
	}

	protected void onResume() {
		super.onResume();

	}

	private void onGetIntroduceStyleBox() {
		for (int i = 0; i < mIntentList.size(); i++) {
			Util.log(TAG, mIntentList.get(i).mName);
			Util.log(TAG, mIntentList.get(i).mThemecode);
		}

		// Joins the codes with commas, e.g. "a" and "b" give "a,b," and then "a,b" after trimming;
		// with no entries the request gets an empty string.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mIntentList.size(); i++) {
			sb.append(mIntentList.get(i).mThemecode + ",");
		}
		String themecode = sb.toString();
		Util.log(TAG, themecode);
		if (TextUtils.isEmpty(themecode)) {
			mFeedBox.getIntroduceStyleBox("", mHandler, null);
		} else {
			// drop the trailing comma
			themecode = themecode.substring(0, themecode.length() - 1);
			mFeedBox.getIntroduceStyleBox(themecode, mHandler, null);
		}

	}

	private void initUI() {
		setContentView(R.layout.guide_third);

		onGetIntroduceStyleBox();

		mBtnPreStep = (Button) findViewById(R.id.guide_third_pre_step);
		mBtnGuideDone = (Button) findViewById(R.id.f_btn_guide_done);
		mEmptyView = (TextView) findViewById(R.id.guide_list_empty);
		mEmptyView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only one request runs at a time from this view: the click disables it and shows
				// the loading text until a reply resets it.
				if (!mEmptyView.getText().toString().equals(LOADING_TEXT)) {
					mEmptyView.setClickable(false);
					mEmptyView.setEnabled(false);
					mEmptyView.setText(LOADING_TEXT);
					onGetIntroduceStyleBox();
				}
			}
		});

		mProgressBarBg = (RelativeLayout) findViewById(R.id.guide_done_progressbar_bg);
		mProgressBarBg.setVisibility(View.GONE);
		mProgressBar = (ProgressBar) findViewById(R.id.guide_done_progressbar);
		mProgressBar.setVisibility(View.GONE);
		mListView = (PulldownListView) findViewById(R.id.guide_third_list);
		// The list shows mEmptyView whenever the adapter count is zero.
		mListView.setEmptyView(mEmptyView);
		mAdapter = new MyAdapter(mListView);

		mListView.setAdapter(mAdapter);

		mListView.setScrollingCacheEnabled(true);
		mListView.setDivider(null);
		mListView.setDividerHeight(5);
		mListView.setFadingEdgeLength(0);
		mListView.setScrollbarFadingEnabled(true);
		mListView.setSelector(R.drawable.fb_view_bg);

		mListView.setonRefreshListener(new PulldownListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mEmptyView.setClickable(false);
				mEmptyView.setText(LOADING_TEXT);
				// Pending thumbnail loads for the old rows are cancelled before the list is
				// requested again.
				mImageLoader.cancelAll();
				onGetIntroduceStyleBox();
			}
		});

		mBtnPreStep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves without setResult, so the caller sees the default cancelled result.
				finish();
			}
		});
		mBtnGuideDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCompleteAdd();
			}
		});
	}

	/**
	 * Collects ids only from rows flagged as selected, in list order, e.g. flags [false, true,
	 * true] send rows 1 and 2. With nothing selected the request still goes out, with empty lists.
	 */
	private void onCompleteAdd() {
		showProgressDialog();
		mUserIdList.clear();
		mNodeIdList.clear();
		for (int i = 0; i < mFolderBoxList.size(); i++) {
			if (mFlagList.get(i) == true) {
				mUserIdList.add(mFolderBoxList.get(i).mUserId);
				mNodeIdList.add(mFolderBoxList.get(i).mNodeId);
				Util.log(TAG, mFolderBoxList.get(i).mUserId);
				Util.log(TAG, mFolderBoxList.get(i).mNodeId);
			}
		}
		mFeedBox.addMultiFolderFollower(mUserIdList, mNodeIdList, mHandler,
				null);
	}

	private void onCompleteNewbieTask() {
		Intent intent = getIntent();
		// The launching intent must carry a "userinfo" parcelable, or userinfo is null and the
		// next line throws.
		UserInfo userinfo = intent.getExtras().getParcelable("userinfo");
		mFeedBox.completeNewbieTask(userinfo.mUserID, mHandler, null);
	}

	class MyAdapter extends BaseAdapter {
		ListView listView;

		public MyAdapter(ListView l) {
			listView = l;
		}

		public int getCount() {
			return mFolderBoxList.size();
		}

		/**
		 * Returns the position itself rather than the folder box; callers must index
		 * mFolderBoxList.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final int i = position;
			final String str = mFolderBoxList.get(i).mNodeName;
			List<String> urlList = mFolderBoxList.get(i).mThumbs;
			// Caps the thumbnails at three, the number of slots: five urls show three, and two
			// urls fill two slots and leave the third on the default icon.
			int size = 3;
			if (urlList.size() < size) {
				size = urlList.size();
			}
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.guide_list_item, null);
				holder.mSelectIcon = (ImageView) convertView
						.findViewById(R.id.guide_third_selecticon);
				holder.mText = (TextView) convertView
						.findViewById(R.id.guide_third_itemtext);
				holder.mThumb1 = (ImageView) convertView
						.findViewById(R.id.guide_third_thumb1);
				holder.mThumb2 = (ImageView) convertView
						.findViewById(R.id.guide_third_thumb2);
				holder.mThumb3 = (ImageView) convertView
						.findViewById(R.id.guide_third_thumb3);
				holder.mStatusIcon = (ImageView) convertView
						.findViewById(R.id.guide_third_righticon);
				convertView.setTag(holder);
			} else {
				Util.log(TAG, "getView reuse");
				holder = (ViewHolder) convertView.getTag();
			}

			holder.mText.setText(mFolderBoxList.get(i).mNodeName);
			// Resets every slot first because a recycled row may still hold another folder's
			// bitmaps.
			holder.mThumb1.setBackgroundResource(R.drawable.bestfolder_item_bg);
			holder.mThumb2.setBackgroundResource(R.drawable.bestfolder_item_bg);
			holder.mThumb3.setBackgroundResource(R.drawable.bestfolder_item_bg);
			holder.mThumb1.setImageResource(R.drawable.bestfolder_default_icon);
			holder.mThumb2.setImageResource(R.drawable.bestfolder_default_icon);
			holder.mThumb3.setImageResource(R.drawable.bestfolder_default_icon);

			final ImageView selectimage = holder.mSelectIcon;
			// Visibility is read from mFlagList on each bind, so a recycled row shows its own
			// position's selection.
			if (!mFlagList.get(position)) {
				selectimage.setVisibility(View.INVISIBLE);
			} else {
				selectimage.setVisibility(View.VISIBLE);
			}

			// The status icon shows only when mDirStatus is exactly 100.
			if (mFolderBoxList.get(i).mDirStatus == 100) {
				holder.mStatusIcon.setVisibility(View.VISIBLE);
			} else {
				holder.mStatusIcon.setVisibility(View.INVISIBLE);
			}

			LinearLayout itemlayout = (LinearLayout) convertView
					.findViewById(R.id.guide_third_itemlayout);
			// A new listener is set on each bind and captures this position and this row's icon,
			// so a toggle updates the flag and the icon directly without notifyDataSetChanged.
			itemlayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mFlagList.get(i)) {
						selectimage.setVisibility(View.VISIBLE);
						mFlagList.set(i, true);
					} else {
						selectimage.setVisibility(View.INVISIBLE);
						mFlagList.set(i, false);
					}
				}
			});

			for (int j = 0; j < size; j++) {
				final int k = j;
				String url = new FileManager().getUserThumbUrl(urlList.get(j),
						0);
				// remember which thumbnail view belongs to this node name and index
				switch (j) {
				case 0: {
					mHashmap.put(str + j, holder.mThumb1);
					break;
				}
				case 1: {
					mHashmap.put(str + j, holder.mThumb2);
					break;
				}
				case 2: {
					mHashmap.put(str + j, holder.mThumb3);
					break;
				}
				}
				// With a null url nothing is loaded and the default icon stays.
				if (url != null) {
					final ViewHolder holder1 = holder;
					// A non-null return is shown at once; bitmaps delivered later through the
					// callback go via mHandler and onGetIcon.
					Bitmap cache_bitmap = mImageLoader.loadThumbImg(url,
							mHandler, null, new ImageLoader.ImageLoadCallback() {
								@Override
								public void imageLoaded(Bitmap bitmap,
										String imageUrl) {
									Util.log(TAG, "call back");
									Util.log(TAG, str + "-------" + i);
									Message msg = new Message();
									msg.what = CALLBACK_MSG;
									TextBitmap tb = new TextBitmap();
									tb.mBitmap = bitmap;
									tb.i = i;
									// Reads the name the row shows when the callback fires; if the
									// row has since been rebound to another folder, this name
									// differs and onGetIcon drops the bitmap.
									tb.nodename = holder1.mText.getText()
											.toString();
									tb.mText = str + k;
									msg.obj = tb;
									mHandler.sendMessage(msg);
								}
							});
					if (cache_bitmap != null) {
						Util.log(TAG, "bitmap is not null");
						switch (j) {
						case 0:
							holder.mThumb1.setImageBitmap(cache_bitmap);
							break;
						case 1:
							holder.mThumb2.setImageBitmap(cache_bitmap);
							break;
						case 2:
							holder.mThumb3.setImageBitmap(cache_bitmap);
							break;
						}
					}
				}
			}
			return convertView;
		}
	}

	private void addMoreItem() {
	}

	private void onGetMenu(FolderStyleBoxPage page) {
		// An empty page leaves the previous rows in place. A non-empty page replaces them and
		// resets every selection to false, so a refresh loses selections.
		if (page.mList.size() != 0) {
			mFolderBoxList.clear();
			mFlagList.clear();
			Util.log(TAG, String.valueOf(page.mList.size()));
			for (int i = 0; i < page.mList.size(); i++) {
				FolderStyleBox fsb = page.mList.get(i);
				mFolderBoxList.add(fsb);
				mFlagList.add(false);
			}
		}
		// The retry text shows only when no rows remain after the update.
		if (mFolderBoxList.isEmpty()) {
			mEmptyView.setClickable(true);
			mEmptyView.setEnabled(true);
			mEmptyView.setText("暂无内容，请点击重试");
		}
		mAdapter.notifyDataSetChanged();
	}

	class ViewHolder {
		ImageView mSelectIcon;
		TextView mText;
		ImageView mThumb1;
		ImageView mThumb2;
		ImageView mThumb3;
		ImageView mStatusIcon;
	}

	/**
	 * Carries a thumbnail result to the main thread: i is the row position, mText the mHashmap
	 * key, nodename the name shown at callback time, and mBitmap may be null.
	 */
	class TextBitmap {
		int i;
		String mText;
		Bitmap mBitmap;
		String nodename;
	}

	private void onGetIcon(final TextBitmap tb) {
		// only apply the bitmap if the row still shows the same folder
		if (TextUtils.equals(mFolderBoxList.get(tb.i).mNodeName, tb.nodename)) {
			ImageView im = mHashmap.get(tb.mText);
			// A null bitmap puts the default icon back rather than leaving an older image in
			// place.
			if (tb.mBitmap == null) {
				im.setImageResource(R.drawable.bestfolder_default_icon);
			} else {
				im.setImageBitmap(tb.mBitmap);
			}
		} else {
			Util.log(TAG, "id is not equal the name");
			Util.log(TAG, String.valueOf(tb.i));
			Util.log(TAG, tb.nodename);
		}
	}

	private void gotoMainActivity() {
		Intent intent = getIntent();
		UserInfo userinfo = intent.getExtras().getParcelable("userinfo");
		// The preferences file is named by the user id, so the first-login flag is kept per user;
		// commit writes it synchronously before the activity finishes.
		SharedPreferences sp = getSharedPreferences(userinfo.mUserID,
				MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("isfirstlogin", 1);
		editor.commit();
		Intent i = new Intent();
		// Returns RESULT_OK with an empty intent to the activity that started this one.
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	/**
	 * Uses no dialog: it hides and disables the done button so it cannot be tapped again, and
	 * shows the inline progress bar.
	 */
	private void showProgressDialog() {
		mBtnGuideDone.setClickable(false);
		mBtnGuideDone.setVisibility(View.GONE);
		mProgressBarBg.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
	}

	private void dismissProgressDialog() {
		mBtnGuideDone.setClickable(true);
		mBtnGuideDone.setVisibility(View.VISIBLE);
		mProgressBarBg.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels loads first so no callback reaches the handler after the cache and download
		// manager are torn down. Then it asks the runtime to clear soft references, run finalizers
		// and collect.
		mImageLoader.cancelAll();
		mImageLoader.clearCache();
		mDownLoadManager.release();
		VMRuntime rt = VMRuntime.getRuntime();
		rt.gcSoftReferences();
		rt.runFinalizationSync();
		System.gc();
	}

}
