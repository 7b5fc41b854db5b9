/*
 * Base adapter that lays out header views, then data rows supplied by a subclass through the
 * getMy* methods, then footer views, translating each list position into a data index. The final
 * getCount, getItem, getItemId and getView enforce that layout. Every mutator calls
 * notifyDataSetChanged, and views added as heads or feet are tagged so that getView can tell them
 * apart from recyclable data views.
 */
package com.cyvolio.walkbox.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class ReconsHeadFootAdapter extends BaseAdapter {

    private static final int TAGKEY = 0;
    private List<View> mHeads = new ArrayList<View>();
    private List<View> mFootViews = new ArrayList<View>();

    private static final String TAG = "ReconsHeadFootAdapter";

    public void addHeadAtTop(View view) {
        mHeads.add(0, view);
        // The tag replaces any tag the view already had; isAdditionalView relies on it to keep the
        // view from being recycled as a data row.
        view.setTag(TAG);
        notifyDataSetChanged();
    }

    public int getIndexOfHeads(View view) {
        return mHeads.indexOf(view);
    }

    public void addHead(View view) {
        view.setTag(TAG);
        mHeads.add(view);
        notifyDataSetChanged();
    }

    public void removeHead(View view) {
        mHeads.remove(view);
        notifyDataSetChanged();
    }

    public void clearHead() {
        mHeads.clear();
        notifyDataSetChanged();
    }

    public List<View> getHeadViews() {
        return mHeads;
    }

    public void addFootView(View view) {
        // Clearing first means at most one footer view exists at a time.
        mFootViews.clear();
        mFootViews.add(view);
        view.setTag(TAG);
        notifyDataSetChanged();
    }

    public void removeFootView(View view) {
        mFootViews.remove(view);
        notifyDataSetChanged();
    }

    public void clearFootViews() {
        // Like the other mutators, this calls notifyDataSetChanged.
        mFootViews.clear();
        notifyDataSetChanged();
    }

    public List<View> getFootViews() {
        return mFootViews;
    }

    /**
     * 判断是否是从头部或者底部加入的操作
     * 
     * @param convertView
     * @return
     */
    public boolean isAdditionalView(View convertView) {
        return (convertView != null && TAG.equals(convertView.getTag())) ? true
                : false;
    }

    public abstract int getMyCount();

    public abstract Object getMyItem(int datapos);

    public abstract long getMyItemId(int datapos);

    public abstract View getMyView(int datapos, View convertView,
            ViewGroup parent);

    // 当列表总数为0时用于返回一个emptyview，通常为一个用于显示加载中或加载失败。
    public abstract View getEmptyView(int status);

    @Override
    public final int getCount() {
        // Example: 2 heads, 5 data rows and 1 foot give 8 positions; 0 to 1 are heads, 2 to 6 are
        // data rows 0 to 4, and 7 is foot 0.
        return getMyCount() + getHeadViews().size() + getFootViews().size();
    }

    @Override
    public final Object getItem(int position) {
        Object obj = null;
        // Header and footer positions give null.
        if (position < (getHeadViews().size() + getMyCount())
                && position >= getHeadViews().size()) {
            int datapos = position - getHeadViews().size();
            obj = getMyItem(datapos);
        }
        return obj;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < getHeadViews().size()
                || position >= (getHeadViews().size() + getMyCount())) {
            // Header and footer positions share type -2; data positions use the type from
            // BaseAdapter.
            return -2;
        }
        return super.getItemViewType(position);
    }

    @Override
    public final long getItemId(int position) {
        long id;
        if (position < getHeadViews().size()) {
            // Heads get id -1 and feet -2, kept apart from the ids that data rows get from
            // getMyItemId.
            id = -1;
        } else if (position >= getHeadViews().size() + getMyCount()) {
            id = -2;
        } else {
            int datapos = position - getHeadViews().size();
            id = getMyItemId(datapos);
        }
        return id;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (position < getHeadViews().size()) {
            // Header and footer views are returned themselves, so convertView is ignored for them.
            view = getHeadViews().get(position);
        } else if (position >= getHeadViews().size() + getMyCount()) {
            int index = position - (getHeadViews().size() + getMyCount());
            view = getFootViews().get(index);
        } else {
            int datapos = position - getHeadViews().size();
            // A recycled header or footer view must not reach the subclass as a data view, so it
            // becomes null and getMyView builds a new one.
            convertView = isAdditionalView(convertView) ? null : convertView;
            view = getMyView(datapos, convertView, parent);
        }
        return view;
    }
}
