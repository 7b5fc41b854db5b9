/*
 * Lists popular users by filling BaseListView with BestUserItemView rows and asking the thumbnail
 * helper for each user's head icon.
 */
package com.cyvolio.walkbox.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.cyvolio.walkbox.protocol.waterfall.PopularUserInfo;
import com.cyvolio.walkbox.utils.ListThumbHelper;

public class BestUserList extends BaseListView{

	public BestUserList(Context context) {
		super(context);
	}
	
	public BestUserList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BestUserList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Requests one user-icon thumbnail per row, keyed by user id and name; a null item gives null.
	 */
	@Override
	public ListThumbHelper.ThumbParam[] getThumbs(int posInList) {
		
		PopularUserInfo info = (PopularUserInfo)mAdapter.getItem(posInList);
		if(info == null)
			return null;
		ListThumbHelper.ThumbParam[] params = new ListThumbHelper.ThumbParam[]{
				mListThumbHelper.createUserIconParam(info.mUserId, info.mUserName)
		};
		return params;
	}
	/**
	 * Reuses convertView only when it is already a user row. Even data positions get the grey
	 * background, and a head icon that has not loaded yet is passed as null, so the row shows the
	 * default icon.
	 */
	@Override
	protected View getContentView(int datapos, Object data, View convertView, ViewGroup parent){
		if(!(convertView instanceof BestUserItemView)){
			convertView = new BestUserItemView(mContext);
		}
		PopularUserInfo d = (PopularUserInfo)data;
		Bitmap usericoBmp = mListThumbHelper.getUserIconBmp(d.mUserName);
    	((BestUserItemView)convertView).update(d, usericoBmp, (datapos % 2) == 0);
		return convertView;
	}

	@Override
	public void onRecycleView(View retView) {
		if(retView instanceof BestUserItemView){
			BestUserItemView view = (BestUserItemView)retView;
			view.onRecycle();
		}
	}

}
