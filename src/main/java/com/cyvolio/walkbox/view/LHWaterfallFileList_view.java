/*
 * Lays out files as a three-column waterfall and loads their thumbnails lazily. addItems appends
 * each entry to whichever column has the smallest accumulated height, and MyWFAdapter serves those
 * per-column lists to the base waterfall view. The scroll listener installed by initAdapter starts
 * a thumbnail download when items come into view and cancels it when they leave. Each request is
 * tagged with a FileItemPos, and mThumbCallBack uses that position to find the item and paint the
 * bitmap. mItems exists only after getAdapter has run, so addItems, removeItem, clearItems and
 * cancel all rely on that call having happened first.
 */
package com.cyvolio.walkbox.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.cyvolio.walkbox.protocol.FileManager;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallFile;
import com.cyvolio.walkbox.utils.ImageLoader;
import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 用来显示资源的view
 */

public abstract class LHWaterfallFileList_view extends LHPullDownWaterfallView
		implements LHWaterfallFileItem.OnItemClickListener {

	public static final int THUMB_TYPE = 10003;
	private static final int THUMB_CACHE_SIZE = 3;
	private static final int DEFAULT_THUMB_TYPE = 10001;

	/**
	 * Column and index of an item within mItems, carried as the user data of a thumbnail request
	 * so the callback can find its item; removeItem keeps mIndex current as items shift, and sets
	 * it to -1 for the removed item.
	 */
	private class FileItemPos {
		public FileItemPos(int row, int index) {
			mRow = row;
			mIndex = index;
		}

		int mRow;
		int mIndex;
	}

	private class MyWFAdapter extends LHWaterfallView.WaterfallAdapter {

		@Override
		public View getView(int row, int position, View convertView,
				View reuseView) {

			// There is only one view type, so a recycled view is always an LHWaterfallFileItem and
			// is reused as is; only new views need this list set as their click listener.
			if (convertView == null) {
				convertView = new LHWaterfallFileItem(mContext);
				((LHWaterfallFileItem) convertView)
						.setOnItemClickListener(LHWaterfallFileList_view.this);
			}

			FileItem item = mItems[row].get(position);
			WaterfallFile file = item.mFile;

			assert file != null;
			Bitmap bmp = null;
			String iconUrl = getThumbUrl(item);

			// Only the in-memory cache is checked here; a miss clears mHasTry so that onViewAdd
			// will request the thumbnail again when the item is shown.
			bmp = mImageLoader.getIconFromMemory(iconUrl);
			if (bmp != null) {
				item.mHasLocalBitmap = true;
			} else {
				item.mHasLocalBitmap = false;
				item.mHasTry = false;
			}

			// Binds the item to its current view so that a thumbnail arriving later through
			// mThumbCallBack updates whatever view shows it; bmp may be null here.
			item.mView = (LHWaterfallFileItem) convertView;
			item.mView.update(file, bmp);

			return convertView;
		}

		@Override
		public int getRowCount() {
			return NUM_ROW;
		}

		@Override
		public float getRatioWH(int row, int pos) {
			// Positions past the end of the column get ratio 1, e.g. pos 4 on a column of 3 items.
			return pos < mItems[row].size() ? mItems[row].get(pos).mRatioWH
					: FileItem.DEFALUT_WH;
		}

		@Override
		public int getItemCount(int row) {
			return mItems[row].size();
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int row, int position) {
			return 0;
		}
	}

	class FileItem {
		public static final float DEFALUT_WH = 1.f;
		WaterfallFile mFile; // 资源信息
		/**
		 * Ratio handed to the waterfall layout through getRatioWH; multiplied by X it is also the
		 * item's contribution to its column height in mCurrentY.
		 */
		float mRatioWH;
		/**
		 * Chooses which argument getThumbUrl passes to FileManager.getUserThumbUrl.
		 */
		boolean mIsDefaultBmp;
		private boolean mHasLocalBitmap; // 是否有缓存图片。

		private ImageLoader.IconToken mToken; // 图片下载token
		private boolean mHasTry; // 是否已经尝试过下载图片

		LHWaterfallFileItem mView; // 对应的itemview，不会出现一个item对应多个View情况。

		/**
		 * 
		 * @param f
		 * @param r
		 * @param isDefaultBmp
		 *            该file使用本地默认bmp，及无缺省bmp
		 */
		public FileItem(WaterfallFile f, float r, boolean isDefaultBmp) {
			mFile = f;
			mRatioWH = r;
			mIsDefaultBmp = isDefaultBmp;
			mHasLocalBitmap = false;
			mHasTry = false;
			mView = null;
		}

		public boolean isDefaultBmp() {
			return mIsDefaultBmp;
		}

	}

	private LHWaterfallView.OnScrollListener mOnScrollListener;

	/**
	 * Accumulated height of each column in units of X times the item ratio; it decides which
	 * column the next item joins.
	 */
	private int mCurrentY[] = new int[3]; // 当前3列的y轴坐标
	private List<FileItem>[] mItems; // 内容，每列各有一列

	private final static int X = 10; // 计算高度时宽高比的系数
	private final static int DEFAULT_IMAGE_CACHE_SIZE = 8;
	private final static int NUM_ROW = 3;// 列数

	private ImageLoader mImageLoader = new ImageLoader(DEFAULT_IMAGE_CACHE_SIZE);
	private MyWFAdapter mAdapter;

	public LHWaterfallFileList_view(Context context) {
		super(context);
	}

	public LHWaterfallFileList_view(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LHWaterfallFileList_view(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public LHWaterfallView.WaterfallAdapter getAdapter() {
		// Creates the adapter together with mItems and the scroll listener on first call, so this
		// must run before any items are added.
		if (mAdapter == null) {
			initAdapter();
		}

		return mAdapter;
	}

	@Override
	protected View createEmptyView() {
		EmptyView ev = new EmptyView(mContext);
		ev.setStatus(EmptyView.STATUS_LOADING, null);
		return ev;
	}

	private void initAdapter() {

		mAdapter = new MyWFAdapter();

		// Raw array of generic lists, one per column.
		mItems = new ArrayList[NUM_ROW];

		for (int i = 0; i < NUM_ROW; ++i) {
			mItems[i] = new ArrayList<FileItem>();
		}

		setOnScrollListener(new LHWaterfallView.OnScrollListener() {

			@Override
			public void onScroll(LHWaterfallView view, int[] firstVisibleItem,
					int[] visibleItemCount, int[] totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(LHWaterfallView view,
					int scrollState) {

			}

			@Override
			public void onViewDetect(int row, int start, int count) {

				// Items leaving the view lose their view link and any pending download, so a late
				// download can no longer paint a recycled view; ranges that reach past the column
				// are skipped.
				if (count > 0 && start >= 0 && (start + count) <= mItems[row].size()) {
					for (int i = start; i < (start + count); ++i) {
						FileItem item = mItems[row].get(i);
						item.mView = null;
						if (item.mToken != null) {
							mImageLoader.cancelLoadIcon(item.mToken);
							item.mToken = null;
						}
					}
				}
			}

			@Override
			public void onViewAdd(int row, int start, int count) {

				 Util.log("Jk", "***********************************************");
				 Util.log("Jk", "[" + row + "]: " + start+"->"+(start +
						 count)+
						 " <---> "+ mItems[row].size());
				 Util.log("Jk", "***********************************************");
				 
				if (count > 0 && start >= 0 && (start + count) <= mItems[row].size()) {

					int end = start + count;
					for (int i = start; i < end; ++i) {

						FileItem item = mItems[row].get(i);

						// Requests only once per item: not already cached, no request pending, and
						// no finished attempt since getView last found no cached bitmap.
						if (item.mHasLocalBitmap == false
								&& item.mToken == null && item.mHasTry == false) {
							String url = getThumbUrl(item);
							// The position travels with the request and comes back in
							// mThumbCallBack as mToken.mUserData.
							FileItemPos pos = new FileItemPos(row, i);
							item.mToken = mImageLoader.loadIcon(url,
									mThumbCallBack, pos, false);

						}
					}
				}
			}
		});
	}
	
	/**
	 * Cancels every pending thumbnail request but keeps all items; clearItems does both.
	 */
	public void cancel(){
		for (int i = 0; i < NUM_ROW; ++i) {
			for (int j = 0; j < mItems[i].size(); j++) {
				FileItem item = mItems[i].get(j);
				if (item.mToken != null) {
					mImageLoader.cancelLoadIcon(item.mToken);
					item.mToken = null;
				}
			}
						
		}
	}

	public void setWFOnScrollListener(LHWaterfallView.OnScrollListener l) {
		mOnScrollListener = l;
	}

	public void addItems(FileItem[] file) {
		for (int i = 0; i < file.length; i++) {
			addItemInner(file[i].mFile, file[i].mRatioWH, file[i].mIsDefaultBmp);
		}
		// mAdapter is created by getAdapter, so this relies on that call having happened.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 往瀑布流中添加一项。
	 * 
	 * @param file
	 *            文件信息
	 * @param ratioWh
	 *            显示比例
	 */
	private void addItemInner(WaterfallFile file, float ratioWh,
			boolean isDefaultBmp) {
		// Example: ratio 1.5 gives h = 15; with column heights {20, 15, 15} the strict comparison
		// picks column 1, the lowest index among the shortest, and its height becomes 30.
		int h = (int) (X * ratioWh);
		int nexty = mCurrentY[0];
		int row = 0; // join to the smallest col
		for (int i = 0; i < NUM_ROW; ++i) {
			if (mCurrentY[i] < nexty) {
				nexty = mCurrentY[i];
				row = i;
			}
		}
		mCurrentY[row] += h;
		mItems[row].add(new FileItem(file, ratioWh, isDefaultBmp));
	}

	/**
	 * 删除瀑布流中的一项
	 * 
	 * @param file
	 *            文件信息
	 */
	public void removeItem(WaterfallFile file) {
		for (int i = 0; i < (NUM_ROW); ++i) {
			// Files are matched by reference, not by equals, and only the first match in each
			// column is removed; break leaves the loop right after the removal, before the
			// for-each iterator touches the changed list.
			for (FileItem f : mItems[i]) {
				if (f.mFile == file) {
					mCurrentY[i] -= f.mRatioWH * X;
					int idx = mItems[i].indexOf(f);
					if (f.mToken != null) {
						mImageLoader.cancelLoadIcon(f.mToken);
						((FileItemPos) f.mToken.mUserData).mIndex = -1;
						f.mToken = null;
					}
					// Later items slide down one place on removal, so their pending requests must
					// point one index lower to keep finding the right item; e.g. removing index 2
					// turns a pending index 5 into 4.
					for (int k = idx + 1; k < mItems[i].size(); ++k) {
						FileItem later = mItems[i].get(k);
						if (later.mToken != null) {
							((FileItemPos) later.mToken.mUserData).mIndex--;
						}
					}
					mItems[i].remove(f);
					mAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	protected void clearItems() {
		for (int i = 0; i < NUM_ROW; ++i) {

			for (int j = 0; j < mItems[i].size(); j++) {
				FileItem item = mItems[i].get(j);
				if (item.mToken != null) {
					mImageLoader.cancelLoadIcon(item.mToken);
					item.mToken = null;
				}
			}
			// Column heights are reset too, so items added afterwards start a fresh layout from
			// the top.
			mItems[i].clear();
			mCurrentY[i] = 0;
		}
		mImageLoader.cancelAll();
		mAdapter.notifyDataSetChanged();
	}

	public void setEmptyView(int status, OnClickListener listener) {
		// Assumes the empty view is the EmptyView made by createEmptyView.
		EmptyView ev = (EmptyView) getEmptyView();
		ev.setStatus(status, listener);

	}

	/**
	 * Receives finished thumbnail requests as an IconFlinger in msg.obj; built with the
	 * no-argument Handler constructor, it runs on the looper of the thread that constructs this
	 * view.
	 */
	private Handler mThumbCallBack = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			ImageLoader.IconFlinger f = (ImageLoader.IconFlinger) msg.obj;
			FileItemPos pos = (FileItemPos) f.mToken.mUserData;

			FileItem item = null;
			WaterfallFile file = null;

			try {
				// A stale position, such as -1 after removeItem or an index beyond a list emptied
				// by clearItems, throws here and the result is ignored.
				item = mItems[pos.mRow].get(pos.mIndex);
				file = item.mFile;
			} catch (Exception e) {

				return;
			}

			item.mToken = null;
			// Marked as tried even when no icon came back, so onViewAdd will not retry until
			// getView finds no cached bitmap and resets this flag.
			item.mHasTry = true;

			// Only an item still bound to a view is painted; items that scrolled out had mView
			// cleared in onViewDetect.
			if (item != null && item.mView != null && f.mIcon != null
					 && file != null) {
				item.mView.update(file, f.mIcon);
			}

		}
	};

	private String getThumbUrl(FileItem item) {
		String iconUrl = null;
		// Default-bitmap items pass 1 and the others 3; the same URL serves both the memory cache
		// lookup in getView and the download in onViewAdd, so both must agree.
		if (item.isDefaultBmp()) {
			iconUrl = FileManager.getUserThumbUrl(item.mFile.mThumbURL, 1);
		} else {

			iconUrl = FileManager.getUserThumbUrl(item.mFile.mThumbURL, 3);

		}
		return iconUrl;
	}

}
