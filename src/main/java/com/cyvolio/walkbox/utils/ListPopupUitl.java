/*
 * Builds and shows a full-screen popup that holds a list of strings, through one shared instance.
 * createListPopup must run before showMyPopup, which reads popupWindow. Each call to
 * createListPopup replaces the previous popup and its adapter.
 */
package com.cyvolio.walkbox.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvolio.walkbox.R;

import java.util.List;

public class ListPopupUitl {
	static ListPopupUitl instance;
	public PopupWindow popupWindow;
	View popup_view;

	public void createListPopup(LayoutInflater inflater, int view_res,
			Drawable background_res, List<String> str, int list_res,
			AdapterView.OnItemClickListener listener, Context context) {
		// Inflated without a parent, so the root's layout params are ignored and the popup size
		// comes from MATCH_PARENT below.
		popup_view = inflater.inflate(view_res, null);
		popupWindow = new PopupWindow(popup_view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// A tap that reaches the root view, outside the list rows, dismisses the popup.
		popup_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
		// A background drawable is set so that outside touches and the back key can dismiss the
		// popup.
		popupWindow
				.setBackgroundDrawable( new BitmapDrawable());
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();

		ListView popListview = (ListView) popup_view.findViewById(list_res);
		popListview.setOnItemClickListener(listener);
		MyAdapter mMyAdapter = new MyAdapter(context, str);
		popListview.setAdapter(mMyAdapter);
		popListview.setDivider(null);
		popListview.setScrollingCacheEnabled(false);
		popListview.setFadingEdgeLength(0);
	}

	/**
	 * Shows the popup below view, offset by x and y, and does nothing if it is already showing.
	 */
	public void showMyPopup(View view, int gravity, int x, int y) {
		if (!popupWindow.isShowing()) {
			popupWindow.showAsDropDown(view, x, y); 
		}
	}

	/**
	 * Creates the single shared instance on first use.
	 */
	public static ListPopupUitl getInstance() {
		if (instance == null) {
			instance = new ListPopupUitl();
		}
		return instance;
	}

	/**
	 * Each row shows one string in the selector text color.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<String> datas;
		private Context  mContext;

		public MyAdapter(Context context, List<String> data) {
			this.mContext = context;
			mInflater = LayoutInflater.from(mContext);
			this.datas = data;
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the string at that position.
			return position;

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position,  View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are inflated once and then reused, and the holder saves the findViewById lookup
			// on reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.newfolder_popupwindow_list_item, null);
				holder = new ViewHolder();
				holder.mText = (TextView) convertView.findViewById(R.id.newfolder_spinner_item_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.mText.setText(datas.get(position));
			holder.mText.setTextColor(mContext.getResources().getColorStateList(R.color.textcolor_585757_ffffff_selector));
			return convertView;
		}

	}

	static class ViewHolder {
		public TextView mText;
	}
}
