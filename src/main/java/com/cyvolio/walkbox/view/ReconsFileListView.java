/*
 * Shows a pull-to-refresh list of files with thumbnails, header and footer views and an empty
 * view. update replaces or extends mList, refreshes MyAdapter and asks ListThumbHelper to fetch
 * thumbnails for the visible rows. As the ListThumbSource, this view tells the helper which
 * thumbnail each position needs. Each fetched thumbnail triggers a full adapter refresh, so
 * getMyView picks it up from the helper. Clicks are mapped back through the header counts to a
 * File and passed to OnFileItemClickListener.
 */
package com.cyvolio.walkbox.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.cyvolio.walkbox.R;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.utils.ListThumbHelper;
import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class ReconsFileListView extends RelativeLayout implements
		ListThumbHelper.ListThumbSource, AdapterView.OnItemClickListener {
	private static final int THUMB_CACHE_SIZE = 16;
	public static final int THUMB_TYPE = 10000;
	public ReconsPulldownListView mListView;
	private EmptyView mEmptyView;
	private MyAdapter mAdapter;
	public List<File> mList = new ArrayList<File>();
	private ListThumbHelper mListThumbHelper;
	private boolean mIsEmptyViewAdd = false;
	private Context mContext;

	private static final int DOUBLECLICK_TIME = 300;
	private long mlastClicked; // 上次点击时间
	private OnFileItemClickListener mOnFileItemClickListener;
	private OnEmptyViewClickListener mOnEmptyViewClickListener;

	public interface OnEmptyViewClickListener {

		void OnEmptyViewClick(EmptyView ev);
	}

	private static final String TAG = "ReconsFileListView";

	public ReconsFileListView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public ReconsFileListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public ReconsFileListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	private void init() {
		mListView = new ReconsPulldownListView(mContext);
		mListView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		addView(mListView);
		mListView.setScrollingCacheEnabled(false);
		mListView.setDivider(null);
		mListView.setFadingEdgeLength(0);
		mListView.setScrollbarFadingEnabled(true);

		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);

		// Its scroll listener drives loading as the user scrolls; the thumb listener below redraws
		// the whole list whenever any thumbnail arrives, whatever its position.
		mListThumbHelper = new ListThumbHelper(this, THUMB_CACHE_SIZE);
		mListView.setOnScrollListener(mListThumbHelper.getOnScrollListener());
		mListThumbHelper
				.setOnGetThumbListener(new ListThumbHelper.OnGetThumbListener() {

					@Override
					public void onGetThumb(int posInList, String thumb) {

						mAdapter.notifyDataSetChanged();

					}

				});
		mListView.setSelector(R.drawable.fb_view_bg);
		mListView.setOnItemClickListener(this);
	}

	public void update(List<File> list, int pageNo, int pageNum,
			boolean isAppend) {
		// A replace clears the data and cancels outstanding thumbnail loads that belong to the old
		// list.
		if (!isAppend) {
			mList.clear();
			cancel();
		}
		mList.addAll(list);
		if (mList.size() == 0) {
			mAdapter.notifyDataSetChanged();
		} else {
			mAdapter.notifyDataSetChanged();
			
			int first = mListView.getFirstVisiblePosition();
			// At least 7 rows are loaded even if fewer are visible, limited by the list size; e.g.
			// first = 0, last = 2 gives 3, raised to 7, then cut to 5 if mList holds 5 files.
			int count = mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition() + 1;
			if (count < 7) {
				count = 7;	
				if (first + count > mList.size()){
					count = mList.size() - first;
				}
				
			} 
			
			mListThumbHelper.loadVisibleItemThumb(first, count);
		}
		// Runs for empty results too, so the list view ends its loading state either way.
		onLoadComplete(true, isAppend);
	}

	public void setOnFileItemClickListener(
			OnFileItemClickListener onFileItemClickListener) {
		this.mOnFileItemClickListener = onFileItemClickListener;
	}

	public void addHeadItem(View view) {
		mAdapter.addHead(view);
	}

	public void addFootItem(View view) {
		mAdapter.addFootView(view);
	}

	public void removeHeadItem(View view) {
		mAdapter.removeHead(view);
	}

	public void removeFootItem(View view) {
		mAdapter.removeFootView(view);
	}

	public void clearFootItem() {
		mAdapter.clearFootViews();
	}

	public void unShowMoreItemView() {
		mListView.unShowMoreItemView();
	}

	public void setOnLoadMoreListener(
			ReconsPulldownListView.OnLoadMoreListener ol) {
		mListView.setOnLoadMoreListener(ol);
	}

	public interface OnFileItemClickListener {
		void OnFileItemClicked(File file);
	}

	private class MyAdapter extends ReconsHeadFootAdapter {
		@Override
		public int getMyCount() {
			return mList.size();
		}

		@Override
		public File getMyItem(int datapos) {
			File info;
			// Out-of-range positions are logged and give null rather than throwing.
			if (datapos < 0 || datapos >= mList.size()) {
				Util.log(TAG, "getMyItem strange=" + datapos);
				info = null;
			} else {
				info = mList.get(datapos);
			}

			return info;
		}

		@Override
		public long getMyItemId(int datapos) {
			return (long) datapos;
		}

		@Override
		public View getMyView(int datapos, View convertView, ViewGroup parent) {
			File info = getMyItem(datapos);
			if (convertView == null) {
				convertView = new FileItemView(mContext);
			} else if (convertView.getTag() == null) {
				convertView = new FileItemView(mContext);
			} else {
				Util.log(TAG, "getView reuse");
			}
			convertView.setTag("content");
			// Reads the helper's cache only; a missing thumbnail gives null, and the row is drawn
			// again after onGetThumb fires.
			Bitmap bmp = mListThumbHelper.getThumbBmp(info.mThumbURL,
					THUMB_TYPE);
			((FileItemView) convertView).update(info, bmp);
			return convertView;
		}

		@Override
		public View getEmptyView(int status) {
			EmptyView em = new EmptyView(mContext);
			// Status 0 shows loading, 1 shows failure, and 2 hands the new view to the registered
			// listener to set up; other values give a plain EmptyView.
			switch (status) {
			case 0:
				em.setStatus(EmptyView.STATUS_LOADING, null);
				break;
			case 1:
				em.setStatus(EmptyView.STATUS_FAILD, null);
				break;
			case 2:
				if (mOnEmptyViewClickListener != null) {
					mOnEmptyViewClickListener.OnEmptyViewClick(em);
				}
				break;
			}
			return em;
		}

	}

	@Override
	public ListThumbHelper.ThumbParam[] getThumbs(int posInList) {
		// Null means no thumbnail is needed, either for a header or footer position or for a file
		// without a URL.
		File info = (File) mAdapter.getItem(posInList);
		if (info == null || info.mThumbURL == null) {
			return null;
		}
		return new ListThumbHelper.ThumbParam[] { mListThumbHelper.createThumbParam(
				THUMB_TYPE, info.mThumbURL) };
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int posinlist,
			long arg3) {
		// onItemClick positions count the ListView's own header views, so those are subtracted
		// first; getItem then skips the adapter heads and returns null for header and footer rows,
		// which the listener receives as is.
		File file = (File) mAdapter.getItem(posinlist- mListView.getHeaderViewsCount());
        if (mOnFileItemClickListener != null) {
            mOnFileItemClickListener.OnFileItemClicked(file);
        }

	}

	public void clear() {
		mList.clear();
		mAdapter.notifyDataSetChanged();
	}

	public void cancel() {
		mListThumbHelper.cancel();
	}

	public void onLoadComplete(boolean isSuccessful, boolean isFullData) {
		mListView.onLoadComplete(isSuccessful, isFullData);
	}

	public void onRefreshComplete() {
		mListView.onRefreshComplete();
	}

	public void doRefresh() {
		mListView.mIsMoreItemLoading = false;
		mListView.doRefresh();
	}

	public void setOnPullToRefreshListener(ReconsPulldownListView.OnRefreshListener onRefreshListener) {
		mListView.setOnRefreshListener(onRefreshListener);
	}

	public void doubleclickToGoTop() {
		// Scrolls straight to position 0, header views included.
		mListView.setSelection(0);
	}

	public void setOnEmptyViewClickListener(OnEmptyViewClickListener oe) {
		mOnEmptyViewClickListener = oe;

	}
}
