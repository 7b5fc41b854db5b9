/*
 * Wraps a PulldownListView that shows FolderStyleBox rows through MyAdapter, each row being a
 * FolderItemView. Data enters through update, which replaces or appends to mList and then asks
 * ListThumbHelper for thumbnails of the visible rows. The helper reads which images to fetch
 * through getThumbs, and each finished thumbnail refreshes the adapter so rows pick up the cached
 * bitmap. An EmptyView footer is shown while the list is empty, padded to sit near the screen's
 * centre. Row clicks are relayed to this class's own listener, and the refresh and load-more
 * controls are passed through to the list view.
 */
package com.cyvolio.walkbox.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cyvolio.walkbox.MyFolderListActivity;
import com.cyvolio.walkbox.MyNetDiskActivity;
import com.cyvolio.walkbox.R;
import com.cyvolio.walkbox.protocol.folderstylebox.FolderStyleBox;
import com.cyvolio.walkbox.utils.ListThumbHelper;
import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class FolderList extends RelativeLayout implements ListThumbHelper.ListThumbSource, FolderItemView.OnItemClickListener {

	private static final String TAG = "FolderList";
	/**
	 * Cache capacity for the thumbnail helper; THUMB_TYPE is used both when requesting and when
	 * looking up thumbnails so the keys match.
	 */
	private static final int THUMB_CACHE_SIZE = 16;
	public static final int THUMB_TYPE = 10000;
	private static final int DOUBLECLICK_TIME = 300;
	
	/**
	 * Read directly by the adapter, so any change must be followed by notifyDataSetChanged.
	 */
	public List<FolderStyleBox> mList = new ArrayList<FolderStyleBox>();
	public MyAdapter mAdapter;
	private PulldownListView mListView;
	private ListThumbHelper mListThumbHelper;
	private EmptyView mEmptyView;
	private Context mContext;
	
	private long mlastClicked;
	
	
	public class MyAdapter extends HeadFootAdapter{

		@Override
		public int getMyCount() {
			return mList.size();
		}

		@Override
		public FolderStyleBox getMyItem(int datapos) {
			if(datapos >= 0 && datapos < mList.size()){
				return mList.get(datapos);
			}else{
				Util.log(TAG, "getMyItem strange=" + datapos);
				return null;
			}
		}

		@Override
		public long getMyItemId(int datapos) {
			// The index doubles as the id, so ids shift when items are added or removed.
			return datapos;
		}

		/**
		 * Takes up to three cached thumbnails, leaving null where none is cached yet. A
		 * convertView is reused only if it carries the tag set below; any other view is replaced
		 * with a new FolderItemView.
		 */
		@Override
		public View getMyView(int datapos, View convertView, ViewGroup parent) {
			Util.log("Him", "{" + datapos + ", " + convertView + "}");
			FolderStyleBox fsb = getMyItem(datapos);
			Bitmap[] thumbs = new Bitmap[3];
			for(int i = 0; i < 3; i++){
				thumbs[i] = null;
				if(i < fsb.mThumbs.size()){
					thumbs[i] = mListThumbHelper.getThumbBmp(fsb.mThumbs.get(i), THUMB_TYPE);
				}
			}
			
			if(convertView == null){
				convertView = new FolderItemView(mContext, FolderList.this);
				((FolderItemView) convertView).setOnItemClickListener(FolderList.this);
			}else if(convertView.getTag() == null){
				convertView = new FolderItemView(mContext, FolderList.this);
				((FolderItemView) convertView).setOnItemClickListener(FolderList.this);
			}else{
				Util.log(TAG, "getView reuse");
			}
				
			// Marks the view as one built here, so a later reuse can safely cast it.
			convertView.setTag("content");
			((FolderItemView)convertView).updata(fsb, thumbs[0], thumbs[1], thumbs[2]);
			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		
	}

	public FolderList(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	public FolderList(Context context, AttributeSet attrs){
		super(context, attrs);
		mContext = context;
		init();
	}

	public FolderList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}
	
	private OnItemClickListener mOnItemClickListener;
	public void setOnItemClickListener(OnItemClickListener l){
		mOnItemClickListener = l;
	}
	public interface OnItemClickListener {
		void onItemClick(FolderStyleBox fsb, FolderList fl);
	}
	/** Which screen hosts the list (HotThemeActivity passes 1000); nothing reads it yet. */
	private int mFrom;
	public void setFrom(int from){
		mFrom = from;
	}
	
	/**
	 * The thumbnail helper also serves as the scroll listener so loading follows scrolling. The
	 * empty footer starts in loading status, so the list shows loading until the first update.
	 */
	private void init(){
		mListView = new PulldownListView(mContext);
		mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		addView(mListView);
		
		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setScrollingCacheEnabled(false);
		mListView.setDivider(null);
		mListView.setFadingEdgeLength(0);			// kill the shadow
		mListView.setScrollbarFadingEnabled(true);
		
		mListThumbHelper = new ListThumbHelper(this, THUMB_CACHE_SIZE);
		mListView.setOnScrollListener(mListThumbHelper.getOnScrollListener());
		mListThumbHelper.setOnGetThumbListener(new ListThumbHelper.OnGetThumbListener(){
			@Override
			public void onGetThumb(int index, String imgurl) {
				mAdapter.notifyDataSetChanged();
			}
		});
		
		mListView.setSelector(R.drawable.fb_view_bg);
		
		mEmptyView = new EmptyView(mContext);
		addEmptyView();
		setEmptyView(EmptyView.STATUS_LOADING, null);
	}
	
	/**
	 * Affects rows and padding created after the call; it must be an Activity because
	 * setEmptyViewPadding and openFolder cast it.
	 */
	public void setContext(Context activity){
		mContext = activity;
	}
	
	/**
	 * keepData false clears the list and cancels pending thumbnail loads first. When not empty,
	 * thumbnails are requested for at least 7 rows, clipped at the list's end: with rows 0..2
	 * visible, 3 is raised to 7, and with only 5 items it is cut to 5.
	 */
	public void update(List<FolderStyleBox> list, boolean keepData){
		if(!keepData){	// is first
			mList.clear();
			cancel();
		}
		mList.addAll(list);
		if(mList.size() == 0){
			
			// A list still empty after loading switches from the loading look to the default look.
			if(mEmptyView.getStatus() == EmptyView.STATUS_LOADING){
				setEmptyView(EmptyView.STATUS_DEFAULT, null);
			}
			addEmptyView();
			mAdapter.notifyDataSetChanged();
		}else{
			removeEmptyView();
			mAdapter.notifyDataSetChanged();					// notify data set change
			int lvcp = mListView.getFirstVisiblePosition();		// get the current list view position
			int lvic = mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition() + 1;	// get the current list visiable item count
			if(lvic < 7){
				lvic = 7;
				if(lvcp + lvic > mList.size())
					lvic = mList.size() - lvcp;		// when low than 7 item will pre load the next some data
			}
			mListThumbHelper.loadVisibleItemThumb(lvcp, lvic);		// load thumb
		}
	}
	
	/**
	 * Pads the top so content of an expected height sits centred: with a 1280 px screen and 150 dp
	 * converting to 300 px, the padding is (1280-300)/2 = 490, and in the two named activities it
	 * is lifted 30 dp further. Math.max keeps the result from going negative after that
	 * subtraction.
	 */
	private void setEmptyViewPadding(){
		DisplayMetrics dm = Util.getScreenDim((Activity)mContext);
		int sh = dm.heightPixels;
		int ph = 0;
		if(mEmptyView.getStatus() == EmptyView.STATUS_FAILD || mEmptyView.getStatus() == EmptyView.STATUS_LOADING){
			ph = Util.dip2px(mContext, 150);	// loading
		}else{
			ph = Util.dip2px(mContext, 310);	// pic + text
		}
		int x = (sh - ph)/2;
		if(x < 0) x = 0;
		if((Activity)mContext instanceof MyFolderListActivity || (Activity)mContext instanceof MyNetDiskActivity){
			x = x - Util.dip2px(mContext, 30);
		}
		mEmptyView.setPadding(0, Math.max(0, x), 0, 0);
	}
	
	/**
	 * Guards against adding the footer twice or removing it when absent.
	 */
	private boolean mIsEmptyViewAdd = false;
	public void addEmptyView(){
		if(!mIsEmptyViewAdd){
			mIsEmptyViewAdd = true;
			mAdapter.addFootAtLast(mEmptyView);
		}
	}
	public void removeEmptyView(){
		if(mIsEmptyViewAdd){
			mIsEmptyViewAdd = false;
			mAdapter.removeFoot(mEmptyView);
		}
	}
	
	public void addHeadItem(View v){
		mAdapter.addHead(v);
	}
	public void addFootItem(View v){
		mAdapter.addFoot(v);
	}
	public void removeHeadItem(View v){
		mAdapter.removeHead(v);
	}
	public void removeFootItem(View v){
		mAdapter.removeFoot(v);
	}

	@Override
	public ListThumbHelper.ThumbParam[] getThumbs(int posInList) {
		FolderStyleBox fsb = mAdapter.getMyItem(posInList);
		if(fsb == null) return null;
		int tc = fsb.mThumbs.size();
		if(tc > 3){
			tc = 3;
		}
		ListThumbHelper.ThumbParam[] tps = new ListThumbHelper.ThumbParam[tc];
		for(int i = 0; i < tc; i++){
			tps[i] = mListThumbHelper.createThumbParam(THUMB_TYPE, fsb.mThumbs.get(i));
		}
		return tps;
	}
	
	public void cancel(){
		mListThumbHelper.cancel();
	}
	
	public void onRefreshComplete(){
		mListView.onRefreshComplete();
	}
	public void setOnPullToRefreshListener(PulldownListView.OnRefreshListener l){
		mListView.setonRefreshListener(l);
	}
	
	public void setEmptyView(int status, View.OnClickListener l){
		mEmptyView.setStatus(status, l);
		setEmptyViewPadding();
	}
	
	/**
	 * Two calls within DOUBLECLICK_TIME jump to the top, e.g. at 1000 ms and 1200 ms (200 < 300).
	 * The timestamp updates on every call, so a third quick call also jumps.
	 */
	public void doubleclickToGoTop() {
		
		long currentTime = System.currentTimeMillis();
		
		if(DOUBLECLICK_TIME > currentTime - mlastClicked) {
			mListView.setSelection(0);
		}
		
		mlastClicked = currentTime;
		
	}

	@Override
	public void onItemClick(FolderStyleBox fsb, FolderItemView fiv) {
		if(mOnItemClickListener != null) {
			mOnItemClickListener.onItemClick(fsb, this);
		}
		
	}
	
	
	//=============================== More支持
	
	public void setOnLoadListener(MoreItemView.OnLoadListener ol) {
		mListView.setOnLoadListener(ol);
	}
	
	
	/**
	 * These methods pass straight through to the list view's load-more footer.
	 */
	public void showMoreItemView() {
		mListView.showMoreItemView();
	}
	public void haveMoreItem() {
		mListView.haveMoreItem();
	}
	public void noMoreItem() {
		mListView.noMoreItem();
	}
	public void loadingItem() {
		mListView.loadingItem();
	}
	public void unShowMoreItemView() {
		mListView.unShowMoreItemView();
	}
	public void addMoreItemView() {
		mListView.addMoreItemView();
	}

}
