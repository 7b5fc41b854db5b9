/*
 * Shows a fetched menu as horizontally paged grids with three columns, and has a search box that
 * opens SearchStyleResultActivity. onCreate picks sizes for the screen resolution, lays out the
 * views and gets the FeedBox singleton. onResume either jumps to another tab or, while mList is
 * empty, asks FeedBox for the menu through mHandler. A 1303 reply builds one GridView per page,
 * each backed by a MyAdapter holding that page's slice of mList. Binding each cell requests its
 * icon, and the 1306 reply returns the item name in "userData", which mHashMap maps back to the
 * cell's ImageView. Tapping a cell opens BestFolderListActivity for that item.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.folderstylebox.FolderStyleBoxPage;
import com.cyvolio.walkbox.protocol.waterfall.MenuItem;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.PageControlView;
import com.cyvolio.walkbox.utils.ScrollLayout;
import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BestFolderActivity extends Activity {
	private static final String TAG = "BestFolderActivity";
	/**
	 * Full menu list; it stays empty until the first successful reply, and an empty list makes
	 * onResume request it again.
	 */
	private List<MenuItem> mList = new ArrayList<MenuItem>();
	private ScrollLayout mScrollLayout;
	private PageControlView mPageControl;

	private EditText mSearchEditor;
	private Button mBtnSearch;
	private FeedBox mFeedBox;
	private FolderStyleBoxPage mSearchResult;
	private String mKeyWords;
	/**
	 * Items per grid page, either 6 or 9, chosen in initSize.
	 */
	private int mGridPageSize;
	private int mSearchLayoutTopMargin;
	private int mGridVerticalSpacing;
	private int mScrollLayoutTopMargin;
	/**
	 * Icon width and height in pixels.
	 */
	private int mItemSize;
	private LinearLayout mSearchTotalLayout;
	/**
	 * Maps an item name to the ImageView that last bound it, so icon replies can find their view;
	 * items with the same name share one entry and the latest bind wins.
	 */
	private HashMap<String, ImageView> mHashMap = new HashMap<String, ImageView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bestfolder);
		// Must run before initUI, which reads the margins set here.
		initSize();
		initUI();
		mFeedBox = FeedBox.getInstance();
		Util.log(TAG, "mFeedBox.getMenu");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A nonzero jump code switches tabs and skips loading.
		int stat = MainTabJumper.getJumpCode(this);
		if (stat != 0) {
			MainActivity.jumptab(stat);
			return;
		}
		
		// Fetching only while empty keeps returns to this screen from reloading; after a failed
		// load the list stays empty and the next resume retries.
		if(mList.size()==0){
			mFeedBox.getMenu(mHandler, null);
		}
  
	}

	private void initUI() {
		mSearchEditor = (EditText) findViewById(R.id.bestfolder_search_editor);
		mBtnSearch = (Button) findViewById(R.id.bestfolder_btn_search);
		mSearchTotalLayout = (LinearLayout) findViewById(R.id.bestfolder_search_total);
		mScrollLayout = (ScrollLayout) findViewById(R.id.ScrollLayoutTest);
		mPageControl = (PageControlView) findViewById(R.id.pageControl);
		mScrollLayout.setPageControlView(mPageControl);
		LinearLayout.LayoutParams llp_total_search = (LinearLayout.LayoutParams) mSearchTotalLayout
				.getLayoutParams();
		llp_total_search.topMargin = mSearchLayoutTopMargin;
		RelativeLayout.LayoutParams rlp_scroll = (RelativeLayout.LayoutParams) mScrollLayout
				.getLayoutParams();
		rlp_scroll.topMargin = mScrollLayoutTopMargin;
		mBtnSearch.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Input is trimmed, so input made only of spaces counts as empty.
				String keyWords = mSearchEditor.getText().toString().trim();
				if (keyWords.equals("")) {
					showMyToast("请输入搜索关键词！");
					return;
				}
				SearchStyleResultActivity.startActivity(BestFolderActivity.this,
						keyWords);

			}

		});

	}

	/**
	 * Looks up exact pixel resolutions; any other size falls to the last branch, whose values
	 * match 1280x720. For example, 800x480 gives 9 items per page and 125 px icons.
	 */
	private void initSize() {
		int height, width;
		height = getResources().getDisplayMetrics().heightPixels;
		width = getResources().getDisplayMetrics().widthPixels;
		if (height == 320 && width == 240) {
			mGridPageSize = 6;
			mSearchLayoutTopMargin = 2;
			mGridVerticalSpacing = 3;
			mScrollLayoutTopMargin = 9;
			mItemSize = 65;
		} else if (height == 480 && width == 320) {
			mGridPageSize = 6;
			mSearchLayoutTopMargin = 7;
			mGridVerticalSpacing = 12;
			mScrollLayoutTopMargin = 23;
			mItemSize = 95;
		} else if (height == 640 && width == 480) {
			mGridPageSize = 6;
			mSearchLayoutTopMargin = 5;
			mGridVerticalSpacing = 10;
			mScrollLayoutTopMargin = 18;
			mItemSize = 125;
		} else if (height == 800 && width == 480) {
			mGridPageSize = 9;
			mSearchLayoutTopMargin = 5;
			mGridVerticalSpacing = 7;
			mScrollLayoutTopMargin = 17;
			mItemSize = 125;
		} else if (height == 854 && width == 480) {
			mGridPageSize = 9;
			mSearchLayoutTopMargin = 7;
			mGridVerticalSpacing = 12;
			mScrollLayoutTopMargin = 23;
			mItemSize = 135;
		} else if (height == 960 && width == 640) {
			mGridPageSize = 9;
			mSearchLayoutTopMargin = 8;
			mGridVerticalSpacing = 15;
			mScrollLayoutTopMargin = 30;
			mItemSize = 170;
		} else if (height == 1024 && width == 600) {
			mGridPageSize = 9;
			mSearchLayoutTopMargin = 15;
			mGridVerticalSpacing = 18;
			mScrollLayoutTopMargin = 32;
			mItemSize = 170;
		} else if (height == 1184 && width == 720) {
			mGridPageSize = 9;
			mSearchLayoutTopMargin = 20;
			mGridVerticalSpacing = 20;
			mScrollLayoutTopMargin = 35;
			mItemSize = 195;
		} else if (height == 1280 && width == 720) {
			mGridPageSize = 9;
			mSearchLayoutTopMargin = 25;
			mGridVerticalSpacing = 30;
			mScrollLayoutTopMargin = 45;
			mItemSize = 210;
		} else if (height == 1280 && width == 800) {
			mGridPageSize = 9;
			mSearchLayoutTopMargin = 23;
			mGridVerticalSpacing = 30;
			mScrollLayoutTopMargin = 45;
			mItemSize = 225;
		} else {
			mGridPageSize = 9;
			mSearchLayoutTopMargin = 25;
			mGridVerticalSpacing = 30;
			mScrollLayoutTopMargin = 45;
			mItemSize = 210;
		}
	}

	/**
	 * Replaces the list with the reply and rebuilds every page.
	 */
	private void onGetMenu(List<MenuItem> list) {
		mList = list;
		for (int i = 0; i < mList.size(); i++) {
			Util.log(TAG, i + ": " + mList.get(i).mImg);
		}
		onCreatePage();
	}

	/**
	 * str is the item name sent as user data; a null url shows the default icon, otherwise url is
	 * a file path loaded with Drawable.createFromPath.
	 */
	private void onGetBestFolderIcon(String str, String url) {
		Util.log(TAG, str + url);
		ImageView imgView = mHashMap.get(str);
		imgView.setBackgroundResource(R.drawable.bestfolder_item_bg);
		if (url == null) {
			imgView.setImageResource(R.drawable.bestfolder_default_icon);
		} else {
			Drawable image = Drawable.createFromPath(url);
			imgView.setImageDrawable(image);
		}
	}

	private void onCreatePage() {
		mScrollLayout.removeAllViews();
		int pageNo = 0;
		// Ceiling division: 20 items at 9 per page gives 2 with remainder 2, so 3 pages; 18 items
		// gives 2; an empty list gives 0 pages.
		if ((mList.size() % mGridPageSize) == 0) {
			pageNo = (mList.size() / mGridPageSize);
		} else {
			pageNo = (mList.size() / mGridPageSize) + 1;
		}

		Util.log(TAG, "pageNo is----" + String.valueOf(pageNo));
		for (int i = 0; i < pageNo; i++) {
			GridView appPage = new GridView(this);
			appPage.setAdapter(new MyAdapter(this, i));
			appPage.setNumColumns(3);
			appPage.setScrollingCacheEnabled(true);
			appPage.setDrawingCacheEnabled(true);
			appPage.setHorizontalSpacing(5);
			appPage.setVerticalSpacing(mGridVerticalSpacing);
			appPage.setOnItemClickListener(mGridItemListener);
			mScrollLayout.addView(appPage);
		}
		mPageControl.setPageCount(pageNo);
		// Page indicators start with the first page selected.
		mPageControl.generatePageControl(0);
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Menu reply: a nonzero arg1 means failure, which shows a toast and leaves mList
			// unchanged.
			case 1303: {
				Util.log(TAG, "FeedBox.ACTION_GET_MENU");
				if (msg.arg1 != 0) {
					Toast.makeText(BestFolderActivity.this, "加载错误，请重试", Toast.LENGTH_SHORT).show();
					break;
				}
				if (msg.obj != null) {
					onGetMenu((List<MenuItem>) msg.obj);
				}
				break;
			}
			// Icon reply: with arg1 0, obj is the icon path; otherwise the default icon is shown,
			// but only when obj is non-null.
			case 1306: {
				Util.log(TAG,
						"FeedBox.ACTION_BEST_FOLDER_GET_ICON " + msg.arg1);
				if (msg.arg1 == 0) {
					if (msg.obj != null) {
						// "userData" carries the item name that getView passed as the last
						// argument to getBestFolderIcon.
						String str = msg.getData().getString("userData");
						onGetBestFolderIcon(str, (String) msg.obj);
					}
				} else {
					if (msg.obj != null) {
						String str = msg.getData().getString("userData");
						onGetBestFolderIcon(str, null);
					}
				}
				break;
			}
			}
		}
	};

	/**
	 * Re-enables the search button 2500 ms after the empty-input toast, so taps in that window are
	 * ignored.
	 */
	private Handler mToastHandler = new Handler();
	private Runnable mToastRunnable = new Runnable() {

		public void run() {
			mBtnSearch.setClickable(true);
		}
	};

	private void showMyToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
		mToastHandler.postDelayed(mToastRunnable, 2500);
		mBtnSearch.setClickable(false);
	}

	/**
	 * Copies its page's slice of mList when it is constructed, so later changes to mList only show
	 * after onCreatePage builds new adapters.
	 */
	public class MyAdapter extends BaseAdapter {

		private Context mContext;
		private ArrayList<MenuItem> pageList = new ArrayList<MenuItem>();
		private int mPage;

		public MyAdapter(Context context, int page) {
			mContext = context;
			int i = 0;
			// Page 2 at 9 per page covers indices 18 to 26, stopping early at mList.size().
			i = page * mGridPageSize;
			for (int j = i + mGridPageSize; i < mList.size() && i < j; i++) {
				pageList.add(mList.get(i));
			}
			mPage = page;
		}

		public int getPage() {
			return mPage;
		}

		public int getCount() {
			return pageList.size();
		}

		/**
		 * Returns the position itself, not the MenuItem.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.bestfolder_item, null);

				holder = new ViewHolder();
				holder.mIcon = (ImageView) convertView
						.findViewById(R.id.bestfolder_item_icon);
				holder.mText = (TextView) convertView
						.findViewById(R.id.bestfolder_item_text);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Resets to the default icon first, because a recycled view may still show an earlier
			// item's icon.
			holder.mIcon.setBackgroundResource(R.drawable.bestfolder_item_bg);
			holder.mIcon.setImageResource(R.drawable.bestfolder_default_icon);
			((LinearLayout.LayoutParams) holder.mIcon.getLayoutParams()).height = mItemSize;
			((LinearLayout.LayoutParams) holder.mIcon.getLayoutParams()).width = mItemSize;

			MenuItem item = pageList.get(position);
			holder.mText.setText(pageList.get(position).mName);
			// The view is registered under the item name before the request, so the reply can find
			// it.
			mHashMap.put(item.mName, holder.mIcon);
			mHashMap.get(item);
			// A new icon request goes out every time a cell is bound, including rebinds while
			// scrolling.
			mFeedBox.getBestFolderIcon(item.mImg, item.mCode, mHandler,
					item.mName);
			return convertView;
		}

	}

	/**
	 * Stored with setTag so each inflated cell looks up its child views only once.
	 */
	static class ViewHolder {
		ImageView mIcon;
		TextView mText;
	}

	private GridView.OnItemClickListener mGridItemListener = new GridView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Maps a position back to the full list: page 1, position 4 at 9 per page gives mList
			// index 13.
			MyAdapter adapter = (MyAdapter) parent.getAdapter();
			int page = adapter.getPage();
			MenuItem item = mList.get(page * mGridPageSize + position);
			BestFolderListActivity.startActivity(BestFolderActivity.this, item.mName,
					item.mCode);
		}
	};

}
