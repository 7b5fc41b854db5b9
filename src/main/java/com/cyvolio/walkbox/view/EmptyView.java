/*
 * Shows a placeholder for an empty or not-yet-loaded list. The placeholder is either a single
 * image or a single line of text, never both. Callers choose the content with setStatus and one of
 * the STATUS_ constants. setStatus sends each status to setEmptyText or setEmptyimg, and for the
 * few statuses whose content is meant to be tapped it attaches the caller's listener. getStatus
 * returns the status last stored, so a host list can keep or replace the current message.
 */
package com.cyvolio.walkbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.walkbox.R;
import com.cyvolio.walkbox.helper.LocalImageLoader;

public class EmptyView extends FrameLayout {

	public final static int STATUS_FAILD_WATERFALL = -1;
	public final static int STATUS_FAILD = 0;

	public final static int STATUS_DEFAULT = 2;

	public final static int STATUS_FOLDER_THEIRS = 3;
	public final static int STATUS_FOLDER_MY = 4;
	public final static int STATUS_FOLDER_IN = 5;

	public final static int STATUS_FOLDERLIST_THEIRS = 6;
	public final static int STATUS_FOLDERLIST_MY = 7;

	public final static int STATUS_FOLLOWER = 8;
	public final static int STATUS_FOLLOWING_THEIRS = 9;
	public final static int STATUS_FOLLOWING_MY = 10;
	
	public final static int STATUS_SEARCH = 11;
	
	public final static int STATUS_NEWFEED_THEIRS = 12;
	public final static int STATUS_NEWFEED_MY = 13;

	public final static int STATUS_LIKE_THEIRS = 14;
	public final static int STATUS_LIKE_MY = 15;
	
	public final static int STATUS_MESSAGE = 16;
	
	public final static int STATUS_FANS_THEIR = 17;
	public final static int STATUS_FANS_MY = 18;
	public final static int STATUS_SEARCH_ILLEGAL = 19;
	
	public final static int STATUS_FOLDERLIST_MY_UPLOAD = 20;
	
	
	
	public final static int STATUS_LOADING=1;
	/**
	 * Starts at -100, which matches no STATUS_ constant, so getStatus returns it until setStatus
	 * is first called.
	 */
	private int mState = -100;

	private Context mContext;
	private ImageView mImg;
	private TextView mText;

	public EmptyView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public EmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	private void init() {
		// Inflates the layout directly into this FrameLayout; the two lookups below depend on it
		// containing the evi_text and evi_img children.
		LayoutInflater.from(mContext).inflate(R.layout.item_emptyview, this);
		mText = (TextView) findViewById(R.id.evi_text);
		mImg = (ImageView) findViewById(R.id.evi_img);
	}

	public void setStatus(int status, OnClickListener listener) {
		mState = status;
		// Listeners and clickability from the previous status are cleared first, so only the case
		// chosen below can attach the caller's listener again. Clickable is reset after the null
		// listener because Android's setOnClickListener marks a view clickable even when it is
		// given null.
		mImg.setOnClickListener(null);
		mText.setOnClickListener(null);
		mImg.setClickable(false);
		mText.setClickable(false);
		switch (mState) {
		case STATUS_DEFAULT:
			setEmptyimg(R.drawable.l_ept_default);
			break;
		case STATUS_FAILD:
			setEmptyText(R.string.l_ept_faild);
			break;
		case STATUS_FAILD_WATERFALL:
			setEmptyText(R.string.l_ept_faild_waterfall);
			// This is the only text status that takes the listener; the other text statuses ignore
			// it.
			mText.setOnClickListener(listener);
			break;
		case STATUS_FOLDER_THEIRS:
			setEmptyimg(R.drawable.l_ept_folder_theirs);
			break;
		case STATUS_FOLDER_MY:
			setEmptyimg(R.drawable.l_ept_folder_my_selector);
			mImg.setOnClickListener(listener);
			break;
		case STATUS_FOLDER_IN:
			setEmptyimg(R.drawable.l_ept_folder_in);
			break;

		case STATUS_FOLDERLIST_THEIRS:
			setEmptyimg(R.drawable.l_ept_folderlist_their);
			break;
		case STATUS_FOLDERLIST_MY:
			setEmptyimg(R.drawable.l_ept_folderlist_my_selector);
			mImg.setOnClickListener(listener);
			break;

		case STATUS_FOLLOWER:
			setEmptyimg(R.drawable.l_ept_follower);
			break;
		case STATUS_FOLLOWING_THEIRS:
			setEmptyimg(R.drawable.l_ept_following_theirs);
			break;
		case STATUS_FOLLOWING_MY:
			setEmptyimg(R.drawable.l_ept_following_my_selector);
			mImg.setOnClickListener(listener);
			break;

		case STATUS_LOADING:
			setEmptyText(R.string.l_ept_loading);
			break;
		case STATUS_SEARCH:
			setEmptyimg(R.drawable.l_ept_search);
			break;
		case STATUS_NEWFEED_THEIRS:
			setEmptyimg(R.drawable.l_ept_newfeed_their);
			break;
		case STATUS_NEWFEED_MY:
			setEmptyimg(R.drawable.l_ept_newfeed_my_selector);
			mImg.setOnClickListener(listener);
			break;
		case STATUS_LIKE_THEIRS:
			setEmptyimg(R.drawable.l_ept_like_theirs);
			break;
		case STATUS_LIKE_MY:
			setEmptyimg(R.drawable.l_ept_like_my_selector);
			mImg.setOnClickListener(listener);
			break;
		case STATUS_MESSAGE:
			setEmptyimg(R.drawable.l_ept_message);
			break;
		case STATUS_FANS_THEIR:
			setEmptyimg(R.drawable.l_ept_fans_theirs);
			break;
		case STATUS_FANS_MY:
			setEmptyimg(R.drawable.l_ept_fans_my);
			break;	
		case STATUS_SEARCH_ILLEGAL:
			setEmptyText(R.string.l_ept_search_illegal);
			break;
		case STATUS_FOLDERLIST_MY_UPLOAD:
			setEmptyimg(R.drawable.l_ept_folderlist_my_upload);
			break;
		// Any value not listed, such as 99, shows the default text and is stored as
		// STATUS_DEFAULT, so after this call getStatus never reports an unknown value.
		default:
			setEmptyText(R.string.l_ept_default);
			mState = STATUS_DEFAULT;
			break;
		}
	}

	public int getStatus() {
		return mState;
	}
	
	/**
	 * Text and image are shown one at a time because each helper hides the other view, so the last
	 * helper called decides what is visible.
	 */
	private void setEmptyText(int txtid) {
		mText.setVisibility(View.VISIBLE);
		mImg.setVisibility(View.GONE);
		mText.setText(txtid);
	}

	private void setEmptyimg(int imgid) {
		mText.setVisibility(View.GONE);
		mImg.setVisibility(View.VISIBLE);
		// The drawable comes from the LocalImageLoader singleton rather than being set by resource
		// id.
		mImg.setImageDrawable(LocalImageLoader.getInstance().getLocalImage(imgid));

	}
}
