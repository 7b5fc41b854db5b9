/*
 * Wraps a pull-to-refresh list of File rows with lazy thumbnail loading and an in-list
 * placeholder. update replaces the data. A non-empty list removes the placeholder, refreshes the
 * adapter and asks ListThumbHelper to load thumbnails for the rows on screen; an empty list keeps
 * the EmptyView attached as a footer. ListThumbHelper calls back through getThumbs to learn each
 * row's thumbnail URL, and through onGetThumb when a thumbnail arrives, which triggers a redraw so
 * getMyView can read the bitmap. Header and footer views, including the EmptyView, go through the
 * HeadFootAdapter, and clicks are turned back into File objects for OnFileItemClickListener.
 */
package com.cyvolio.walkbox.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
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

public class FileListView extends RelativeLayout implements ListThumbHelper.ListThumbSource,
        AdapterView.OnItemClickListener {

    /**
     * Passed as the cache size argument to the ListThumbHelper constructor.
     */
    private static final int THUMB_CACHE_SIZE = 16;

    private Context mContext;

    public List<File> mList = new ArrayList<File>();

    public PulldownListView mListView;

    private MyAdapter mAdapter;

    private ListThumbHelper mListThumbHelper;

    /**
     * Thumbnail type key passed both when building requests in getThumbs and when reading bitmaps
     * back in getMyView.
     */
    public final static int THUMB_TYPE = 10000;

    private EmptyView mEmptyView;
    /**
     * Tracks whether mEmptyView is currently a footer, so addEmptyView and removeEmptyView never
     * add or remove it twice.
     */
    private boolean mIsEmptyViewAdd = false;

    private OnFileItemClickListener mOnFileItemClickListener;

    private static final String TAG = "FileListView";

    public FileListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    public FileListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public FileListView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init() {
        // new pulldownlistview
        mListView = new PulldownListView(mContext);
        mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        addView(mListView);

        // parameter
        mListView.setScrollingCacheEnabled(false);
        mListView.setDivider(null);
        mListView.setFadingEdgeLength(0);
        mListView.setScrollbarFadingEnabled(true);

        // set the Adapter
        mAdapter = new MyAdapter();
        mListView.setAdapter(mAdapter);

        // construct ThumbHelper
        mListThumbHelper = new ListThumbHelper(this, THUMB_CACHE_SIZE);
        // Installs the helper's own scroll listener, so scroll events reach it directly.
        mListView.setOnScrollListener(mListThumbHelper.getOnScrollListener());

        mListThumbHelper.setOnGetThumbListener(new ListThumbHelper.OnGetThumbListener() {

            @Override
            public void onGetThumb(int posinlist, String thumbkey) {
                // Redraws the rows, and getMyView then asks the helper for each bitmap again.
                mAdapter.notifyDataSetChanged();
            }
        });

        // others
        mListView.setSelector(R.drawable.fb_view_bg);
        mListView.setOnItemClickListener(this);

        // create emptyview
        mEmptyView = new EmptyView(mContext);
        // The placeholder starts attached, in the loading state, until the first update.
        addEmptyView();
        setEmptyView(EmptyView.STATUS_LOADING, null);
    }

    public void update(List<File> filelist) {
        mList.clear();
        // Pending thumbnail work for the old list is cancelled before the new data is shown.
        cancel();
        if (filelist.size() == 0) {
            // Only a loading placeholder is switched to the default message; a status the caller
            // set, such as a failure, is kept.
            if (mEmptyView.getStatus() == EmptyView.STATUS_LOADING) {
                setEmptyView(EmptyView.STATUS_DEFAULT, null);
            }
            addEmptyView();
            mAdapter.notifyDataSetChanged();
        } else {
            removeEmptyView();
            mList.addAll(filelist);
            mAdapter.notifyDataSetChanged();

            invalidate();
            int firstidx = mListView.getFirstVisiblePosition();
            int count = (mListView.getLastVisiblePosition() - mListView
                    .getFirstVisiblePosition()) + 1;
            // Loads at least seven rows even when fewer are laid out, clamped to the end of the
            // list. For example, with first visible 2, last visible 4 and 5 files, count is 3 and
            // is raised to 7; since 2+7 exceeds 5, it drops back to 3.
            if (count < 7) {
                count = 7;
                if (firstidx + count > mList.size()) {
                    count = mList.size() - firstidx;
                }
            }
            mListThumbHelper.loadVisibleItemThumb(firstidx, count);
        }
    }

    public void setOnFileItemClickListener(OnFileItemClickListener listener) {
        mOnFileItemClickListener = listener;
    }

    public interface OnFileItemClickListener {
        public void OnFileItemClicked(File finfo);
    }

    private class MyAdapter extends HeadFootAdapter {

        @Override
        public int getMyCount() {
            return mList.size();
        }

        @Override
        public File getMyItem(int datapos) {
            File galinfo = null;
            if (datapos >= 0 && datapos < mList.size()) {
                galinfo = mList.get(datapos);
            } else {
                Util.log(TAG, "getMyItem strange=" + datapos);
            }
            return galinfo;
        }

        @Override
        public long getMyItemId(int datapos) {
            return datapos;
        }

        @Override
        public View getMyView(final int datapos, View convertView,
                ViewGroup parent) {
            File afinfo = getMyItem(datapos);

            // Only views tagged by an earlier call here are reused; any other convertView is
            // replaced with a new FileItemView before the cast below.
            if (convertView == null) {
                convertView = new FileItemView(mContext);
            } else {
                if (convertView.getTag() == null) {
                    convertView = new FileItemView(mContext);
                } else {
                    Util.log(TAG, "getView reuse");
                }
            }
            convertView.setTag("content");

            // thumb,real update here
            Bitmap thumb = mListThumbHelper.getThumbBmp(afinfo.mThumbURL,
                    THUMB_TYPE);
            ((FileItemView) convertView).update(afinfo, thumb);
            return convertView;
        }

    }

    public void addHeadItem(View v) {
        mAdapter.addHead(v);
    }

    public void addFootItem(View v) {
        mAdapter.addFoot(v);
    }

    public void removeHeadItem(View v) {
        mAdapter.removeHead(v);
    }

    public void removeFootItem(View v) {
        mAdapter.removeFoot(v);
    }

    @Override
    public ListThumbHelper.ThumbParam[] getThumbs(int posinlist) {
        // Rows without a File or without a thumbnail URL report no thumbnails by returning null.
        File finfo = (File) mAdapter.getItem(posinlist);
        if (finfo == null || finfo.mThumbURL == null)
            return null;
        return new ListThumbHelper.ThumbParam[] { mListThumbHelper.createThumbParam(THUMB_TYPE,
                finfo.mThumbURL) };
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int posinlist,
            long arg3) {
        // The list position counts the list's own header views, so they are subtracted before the
        // item is looked up.
        posinlist -= mListView.getHeaderViewsCount();
        File finfo = (File) mAdapter.getItem(posinlist);
        if (mOnFileItemClickListener != null) {
            mOnFileItemClickListener.OnFileItemClicked(finfo);
        }
    }

    public void clear() {
        mList.clear();
        // Unlike update with an empty list, this always forces the loading status.
        setEmptyView(EmptyView.STATUS_LOADING, null);
        addEmptyView();
        mAdapter.notifyDataSetChanged();
    }

    public void cancel() {
        mListThumbHelper.cancel();
    }

    public void onRefreshComplete() {
        mListView.onRefreshComplete();
    }

    public void setOnPullToRefreshListener(PulldownListView.OnRefreshListener listener) {
        mListView.setonRefreshListener(listener);
    }

    public void addEmptyView() {
        if (mIsEmptyViewAdd == false) {
            mIsEmptyViewAdd = true;
            mAdapter.addFootAtLast(mEmptyView);
        }
    }

    public void removeEmptyView() {
        if (mIsEmptyViewAdd == true) {
            mIsEmptyViewAdd = false;
            mAdapter.removeFoot(mEmptyView);
        }

    }

    private void setEmptyViewPadding() {
        // mContext must be an Activity, or this cast fails. Top padding is half of what remains of
        // the screen height after a fixed 120 dp and a status-dependent 150 dp (failure or loading
        // text) or 310 dp (image), floored at 0. For example, a 1920-pixel screen with deductions
        // of 360 and 930 pixels leaves 630, which gives a padding of 315.
        DisplayMetrics metrics = Util.getScreenDim((Activity) mContext);
        int temp = metrics.heightPixels;
        temp -= Util.dip2px(mContext, 120);
        if(mEmptyView.getStatus() == EmptyView.STATUS_FAILD || mEmptyView.getStatus() == EmptyView.STATUS_LOADING) {
            Util.measureView(mEmptyView);
            temp -= Util.dip2px(mContext, 150) ;
        } else {
            temp -= Util.dip2px(mContext, 310);
        }
        
        temp /= 2;
        if(temp < 0) {
            temp = 0;
        }
        mEmptyView.setPadding(0, temp, 0, 0);
    }

    public void setEmptyView(int status, OnClickListener listener) {
        mEmptyView.setStatus(status, listener);
        // Padding is recomputed after every status change because it depends on the new status.
        setEmptyViewPadding();
    }

    private long mlastClicked;
    private static final int DOUBLECLICK_TIME = 300;

    public void doubleclickToGoTop() {
        long nowclicktime = System.currentTimeMillis();
        // Two calls less than 300 ms apart scroll to the top: calls at 1000 and 1200 ms differ by
        // 200, so the second call selects row 0.
        if (DOUBLECLICK_TIME > nowclicktime - mlastClicked) {
            mListView.setSelection(0);
        }
        // Updated on every call, so a third quick call also counts as a double click together with
        // the second.
        mlastClicked = nowclicktime;
    }
}
