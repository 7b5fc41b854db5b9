/*
 * A multi-column waterfall list that pages through files from FeedBox in one of three modes:
 * popular, a user's likes, or popular within one category code. Each load method resets the paging
 * and view state and asks FeedBox for page 1. Replies arrive on mFeedboxCallback, which hands each
 * page to onWaterFallPage, and that method starts one thumbnail request per new file. Items are
 * added only as thumbnail replies come back, and the "more" item is placed once no request is
 * pending. A drag that ends near the bottom calls getNextPage, which mIsLoading holds back while a
 * request is out.
 */
package com.cyvolio.walkbox.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.cyvolio.walkbox.FileViewerActivity;
import com.cyvolio.walkbox.R;
import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.report.ReportProtocol;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallFile;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallPage;
import com.cyvolio.walkbox.utils.ErrorString;
import com.cyvolio.walkbox.utils.ImageLoader;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.UserInfoManager;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.utils.XLDialog;

import java.util.HashMap;
import java.util.Map;

public class WaterfallFileList extends WaterfallView {

	private static final String TAG = "WaterfallFileList";
	/**
	 * Milliseconds allowed between two doubleclickToGoTop calls for them to count as a double
	 * click.
	 */
	private static final int DOUBLECLICK_TIME = 300;
	
	/**
	 * Mode values for mType; TYPE_NONE means nothing has been loaded yet, so refresh falls back to
	 * loadPopular.
	 */
	private static final int TYPE_NONE = -1;
	private static final int TYPE_POPULAR = 0;
	private static final int TYPE_LIKE = 1;
	private static final int TYPE_SINGLE_POPULAR = 2;
	private static final int ACTION_TIMEOUT = -1;
	
	
	private int mType = TYPE_NONE;
	/**
	 * Current page number; getNextPage raises it before a request, and the failure branches lower
	 * it again.
	 */
	private int mPageNo = 0;
	/**
	 * Page count reported by the last page; together with mbIsRemain it decides whether more pages
	 * can be fetched.
	 */
	private int mPageNum = 0;
	private int mTotalNum = 0;
	/**
	 * Server flag saying more items remain; while it is set, paging continues even once mPageNo
	 * reaches mPageNum.
	 */
	private boolean mbIsRemain = false;
	private String singleCode = null;

	/**
	 * Files waiting for their thumbnail, keyed by path plus node id, so a thumbnail reply can find
	 * its file.
	 */
	private Map<String, WaterfallFile> mfileMap;
	/**
	 * Pending thumbnail tokens under the same keys; when it empties, the "more" item is placed.
	 */
	private Map<String, ImageLoader.IconToken> mRequestThumbMap;
	private EmptyView mEmptyView;
	private MoreItemView mMoreItemView;
	/**
	 * Each flag records whether its view is attached, so add and remove calls are never doubled.
	 */
	private boolean mbMoreItemAdded = false;
	private boolean mbAddEmpty = false;
	/**
	 * When true, the items on screen stay until the next page arrives, and only then are cleared.
	 */
	private boolean mbClearLater = false;
	private Context mContext;
	private FeedBox mFeedBox;
	private String mUserID;
	private WaterfallPage mPage ;
	private long mlastClicked;
	/**
	 * Counts ACTION_MOVE events since the last ACTION_UP; a nonzero count marks the gesture as a
	 * drag.
	 */
	private int autoLoadIndex = 0;
	
	/**
	 * Unlike the other constructors this one skips init(), so mFeedBox, mEmptyView and
	 * mMoreItemView are left unset.
	 */
	public WaterfallFileList(Context context) {
		super(context);
		mfileMap = new HashMap<String, WaterfallFile>();
		mRequestThumbMap = new HashMap<String, ImageLoader.IconToken>();
		mContext = context;
	}
	
	public WaterfallFileList(Context context, AttributeSet attrs) {
		super(context, attrs);
		mfileMap = new HashMap<String, WaterfallFile>();
		mRequestThumbMap = new HashMap<String, ImageLoader.IconToken>();
		mContext = context;
		init();
	}

	public WaterfallFileList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mfileMap = new HashMap<String, WaterfallFile>();
		mRequestThumbMap = new HashMap<String, ImageLoader.IconToken>();
		mContext = context;
		init();
	}
	
	/**
	 * Gets the FeedBox singleton and sleeps the calling thread for 500 ms. It then attaches the
	 * empty view in loading state, builds the "more" item and installs the scroll-to-load touch
	 * listener.
	 */
	private void init() {
		Util.log(TAG, "init");
		mFeedBox = FeedBox.getInstance();
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		mEmptyView = new EmptyView(mContext);
		// Keeps the empty view sized to the whole list on every layout pass; new params only when
		// the size changed, since setting them asks for another layout pass.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				int w = getMeasuredWidth();
				int h = getMeasuredHeight();
				
				AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(w, h, 0, 0);
				if (mEmptyView.getLayoutParams() == null || mEmptyView.getLayoutParams().width != w
						|| mEmptyView.getLayoutParams().height != h)
				mEmptyView.setLayoutParams(lp);
				
			}
		});
		
		addEmptyView();
		
		setEmptyView(EmptyView.STATUS_LOADING, null);
		mMoreItemView = new MoreItemView(mContext);
		mMoreItemView.setOnItemClickerListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		// Returns false so the scroll view still receives and handles every touch event.
		setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					autoLoadIndex ++;
					break;

				default:
					break;
				}
				
				// Only a release that ends a drag checks the position. With content height 2000,
				// scrollY 1200 and view height 800, 2000 <= 2070 holds, so the next page is
				// requested.
				if(event.getAction() == MotionEvent.ACTION_UP && autoLoadIndex>0){
					autoLoadIndex = 0;

					// The cast requires the view carrying this listener to be a ScrollView; child
					// 0 is the scrolled content.
					ScrollView s = (ScrollView)v;
					View view = s.getChildAt(0);
					if(view.getMeasuredHeight() <= s.getScrollY() + s.getHeight() + 70){
						getNextPage();
					}
				}
				
				return false;
			}
		});
	}
	
	/**
	 * Reloads page 1 of the current mode, always clearing at once, even in like mode.
	 */
	public void refresh() {
		if (mType == TYPE_NONE) {
			// 初始化，从热门开始加载
			loadPopular();
		} else {

			mPageNo = 1;
			mPageNum = 1;
			
			// cancel() drops pending thumbnails and the image cache before the items are cleared.
			mfileMap.clear();
			cancel();
			
			clearItems();
			// Forcing mbAddEmpty false makes addEmptyView attach the empty view again after
			// clearItems.
			mbAddEmpty = false;
			setEmptyView(EmptyView.STATUS_LOADING, null);
			addEmptyView();
			mbMoreItemAdded = false;
			
			switch (mType) {
			case TYPE_POPULAR:
				mFeedBox.getPopular(mPageNo, mFeedboxCallback, null);
				break;
			case TYPE_LIKE:
				mFeedBox.getLike(mUserID, mPageNo, mFeedboxCallback, null);
				break;
			case TYPE_SINGLE_POPULAR:
				mFeedBox.getSingleCategoryPopular(singleCode, mPageNo, mFeedboxCallback, null);
				break;
			default :
				break;
			}
		}
	}
	
	/**
	 * Switches to popular mode and restarts from page 1 with an empty list and a loading
	 * indicator.
	 */
	public void loadPopular() {
		Util.log(TAG, "loadPopular");
		mPageNo = 1;
		mPageNum = 1;
		mType = TYPE_POPULAR;
		
		mfileMap.clear();
		cancel();
		
		clearItems();
		mbClearLater = false;
		mbAddEmpty = false;
		setEmptyView(EmptyView.STATUS_LOADING, null);
		addEmptyView();
		mbMoreItemAdded = false;
		
		mFeedBox.getPopular(mPageNo, mFeedboxCallback, null);
	}
	
	/**
	 * Switches to single-category mode; the code is kept in singleCode for refresh and
	 * getNextPage.
	 */
	public void loadCode(String code) {
		Util.log(TAG, "loadcode");
		mPageNo = 1;
		mPageNum = 1;
		mType = TYPE_SINGLE_POPULAR;
		
		mfileMap.clear();
		cancel();
		
		clearItems();
		mbClearLater = false;
		mbMoreItemAdded = false;
		singleCode = code;
		
		mbAddEmpty = false;
		setEmptyView(EmptyView.STATUS_LOADING, null);
		addEmptyView();
		
		mFeedBox.getSingleCategoryPopular(singleCode, mPageNo, mFeedboxCallback, null);
	}
	
	/**
	 * With clearLater true, the current items and any pending thumbnails are kept until the first
	 * reply, and onWaterFallPage clears them then. With it false, everything is cleared at once,
	 * as in the other load methods.
	 */
	public void loadLike(String userID, boolean clearLater) {
		mPageNo = 1;
		mPageNum = 1;
		mType = TYPE_LIKE;
		mbClearLater = clearLater;
		if (!clearLater) {
			mfileMap.clear();
			cancel();
			clearItems();
			mbMoreItemAdded = false;
			mbAddEmpty = false;
			setEmptyView(EmptyView.STATUS_LOADING, null);
			addEmptyView();
		}
		mUserID = userID;
		mFeedBox.getLike(mUserID, mPageNo, mFeedboxCallback, null);
	}
	
	/**
	 * Guarded by mbAddEmpty, so the empty view is attached at most once.
	 */
	private void addEmptyView() {
		if (!mbAddEmpty) {
			mPanel.addView(mEmptyView);
			mbAddEmpty = true;
		}
	}
	
	private void removeEmptyView() {
		if (mbAddEmpty) {
			mPanel.removeView(mEmptyView);
			mbAddEmpty = false;
		}
	}
	
	/**
	 * Stores the page for later use by the unlike path and copies its paging fields. It then
	 * removes the "more" item and shows the empty view only when page.mTotalNum is zero. Last, it
	 * requests a thumbnail for each file whose key is not already pending.
	 */
	public void onWaterFallPage(WaterfallPage page) {
		mPage = page;
		mPageNum = page.mPageNum;
		mPageNo = page.mPageNo;
		mTotalNum = page.mPageNum;
		mbIsRemain = page.mRemainedFlag;
		
		Util.log(TAG, "onWaterFallPage mPageNum=" + mPageNum + " mPageNo=" + mPageNo + " mTotalNum=" + mTotalNum + " list=" + page.mList.size());
		
		int i = 0;

		removeGetMoreItem();
		
		// getNextPage resets mbClearLater, so pages fetched by scrolling are appended rather than
		// cleared.
		if (mbClearLater) {
			mfileMap.clear();
			cancel();
			clearItems();
			mbMoreItemAdded = false;
			mbAddEmpty = false;
		}
		if (page.mTotalNum != 0) {
			removeEmptyView();
		} else {
			addEmptyView();
		}
		
		for (WaterfallFile file : page.mList) {
			
			// Key is the path string followed by the node id; a file whose key still has a pending
			// request is skipped.
			String cloudpath = file.mPath + file.mNodeId;
			
			if (!mRequestThumbMap.containsKey(cloudpath)) {
				mfileMap.put(cloudpath, file);
				ImageLoader.IconToken tk = mImageLoader.loadIcon(mFileManager.getUserThumbUrl(file.mThumbURL, 2), mFeedboxCallback, cloudpath);
				// A null token leaves nothing pending for that key, so that file does not hold
				// back the "more" item.
				if (tk != null) {
					mRequestThumbMap.put(cloudpath, tk);
				}
				i++;
			}
		}
		
		Util.log(TAG, "onGetPopularPage mPageNum=" + mPageNum + " mPageNo=" + mPageNo + " mTotalNum=" + mTotalNum + " list=" + page.mList.size()+ " mRequestThumbMap=" + mRequestThumbMap.size() + " i=" + i);
		
	}
	
	/**
	 * Adds the file under key to the columns. bmp is null when the thumbnail load failed, and file
	 * is null if cancel() has since cleared the map.
	 */
	public void onGetFileThumb(Bitmap bmp, String key) {
		Util.log(TAG, "onGetFileThumb path=" + key + " mRequestThumbMap=" + mRequestThumbMap.size());
		
		WaterfallFile file = mfileMap.get(key);
		addItem(file, bmp);
	}
	
	private void addGetMoreItem() {
		Util.log(TAG, "addGetMoreItem");
		
		// STATE_NONE once the last page is shown and the server reports nothing remaining;
		// otherwise STATE_MORE.
		if (mPageNo >= mPageNum && !mbIsRemain) {
			mMoreItemView.setState(MoreItemView.STATE_NONE);
		} else {
			mMoreItemView.setState(MoreItemView.STATE_MORE);
		}
		
		// 放在最高一列的下方
		int y = mCurrentY[0];
		for (int i = 0; i < mCurrentY.length; i++) {
			if (y < mCurrentY[i]) {
				y = mCurrentY[i];
			}
		}
		// With column bottoms {820, 1040, 960}, y becomes 1040 + 4 = 1044.
		y += 4;
		AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, y);
		mMoreItemView.setLayoutParams(lp);
		
		// New layout params are applied on every call, but the view is added to the panel only the
		// first time.
		if (!mbMoreItemAdded) {

			mPanel.addView(mMoreItemView);
		}
		mbMoreItemAdded = true;
		
	}
	
	private void removeGetMoreItem () {
		if (mbMoreItemAdded) {

			mPanel.removeView(mMoreItemView);
			
		}
		mbMoreItemAdded = false;
	}
	
	/**
	 * Starts true, so scrolling fetches nothing until the first page reply arrives.
	 */
	private boolean mIsLoading = true;
	/**
	 * Requests the page after mPageNo in the current mode. If that request fails, the failure
	 * branch lowers mPageNo back, so the next attempt asks for the same page.
	 */
	private void getNextPage() {
	
		if (mIsLoading) {
			return ;
		}
		if (mPageNo < mPageNum || mbIsRemain) {
			mMoreItemView.setState(MoreItemView.STATE_GETTING);
			mPageNo++;
			mbClearLater = false;
			if (mType == TYPE_LIKE) {
				mFeedBox.getLike(mUserID, mPageNo, mFeedboxCallback, null);
				mIsLoading = true;
			} else if (mType == TYPE_POPULAR) {
				mFeedBox.getPopular(mPageNo, mFeedboxCallback, null);
				mIsLoading = true;
			} else if (mType == TYPE_SINGLE_POPULAR && singleCode != null) {
				mFeedBox.getSingleCategoryPopular(singleCode, mPageNo, mFeedboxCallback, null);
				mIsLoading = true;
			}
		} 
	}
	
	/**
	 * Cancels each pending token, then all loads, clears the image cache and empties both maps.
	 * Thumbnails that arrive afterwards therefore find no file.
	 */
	public void cancel() {
		for (String key : mRequestThumbMap.keySet()) {
			ImageLoader.IconToken tk = mRequestThumbMap.get(key);
			mImageLoader.cancelLoadIcon(tk);
		}
		mImageLoader.cancelAll();
		mImageLoader.clearCache();
		mRequestThumbMap.clear();
		mfileMap.clear();
	}
	
	private OnClickListener mRetryClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			refresh();
		}
	};
	
	/**
	 * A Handler built with no Looper, so it runs on the looper of the thread that constructs this
	 * view.
	 */
	private Handler mFeedboxCallback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Popular page reply: arg1 0 means success, with the page in obj.
			case 1300: {
				mIsLoading = false;
				if (msg.arg1 == 0) {
					setEmptyView(EmptyView.STATUS_DEFAULT, null);
					onWaterFallPage((WaterfallPage) msg.obj);
				} else {
					
					// A failed first page shows the retry view. A failed later page, for example
					// page 3, puts mPageNo back to 2 and restores STATE_MORE.
					if (mPageNo == 1) {
						setEmptyView(EmptyView.STATUS_FAILD_WATERFALL, mRetryClick);
						addEmptyView();
						
					} else {
						Toast.makeText(mContext, ErrorString.getError(ErrorString.ACT_POPULAR_MORE), Toast.LENGTH_SHORT).show();
						mMoreItemView.setState(MoreItemView.STATE_MORE);
						mPageNo--;
					}
					Util.log(TAG,"GET_POPULAR error=" + msg.arg1);
				}
				break;
			}
			case 1302: {
				mIsLoading = false;
				if (msg.arg1 == 0) {
					// mUserID must be set here; the empty view offers a jump to popular only when
					// the likes belong to the signed-in user.
					if (mUserID.equals(UserInfoManager.getUserID((Activity) mContext))) {
						setEmptyView(EmptyView.STATUS_LIKE_MY, new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								MainTabJumper.jumpToPopular((Activity) mContext);
							}
						});
					} else {
						setEmptyView(EmptyView.STATUS_LIKE_THEIRS, null);
					}
					onWaterFallPage((WaterfallPage) msg.obj);
				} else {
					if (mPageNo == 1) {
						setEmptyView(EmptyView.STATUS_FAILD_WATERFALL, mRetryClick);
						addEmptyView();
					} else {
						Toast.makeText(mContext, ErrorString.getError(ErrorString.ACT_USERLIKE_MORE), Toast.LENGTH_SHORT).show();
						mMoreItemView.setState(MoreItemView.STATE_MORE);
						mPageNo--;
					}
					Util.log(TAG,"ACTION_GET_LIKE error=" + msg.arg1);
				}
				break;
			}
			// Single-category reply, handled the same way as the popular reply.
			case 1308: {
				mIsLoading = false;
				if (msg.arg1 == 0) {
					setEmptyView(EmptyView.STATUS_DEFAULT, null);
					onWaterFallPage((WaterfallPage) msg.obj);
				} else {
					if (mPageNo == 1) {
						setEmptyView(EmptyView.STATUS_FAILD_WATERFALL, mRetryClick);
						addEmptyView();
						
					} else {
						Toast.makeText(mContext, ErrorString.getError(ErrorString.ACT_POPULAR_MORE), Toast.LENGTH_SHORT).show();
						mMoreItemView.setState(MoreItemView.STATE_MORE);
						mPageNo--;
					}
					Util.log(TAG,"GET_SINGLE_POPULAR error=" + msg.arg1);
				}
				break;
			}
			// Thumbnail reply; the key travels as the token's user data. It is removed from the
			// pending map before the item is added, so the last reply leaves the map empty.
			case 10086: {
				ImageLoader.IconFlinger flinger = (ImageLoader.IconFlinger) msg.obj;
				String key = (String) flinger.mToken.mUserData;
				mRequestThumbMap.remove(key);

				if (msg.arg1 == 0) {
					onGetFileThumb(flinger.mIcon, key);
				} else {
					onGetFileThumb(null, key);
				}
				
				// Placing the "more" item only after all thumbnails have returned puts it below
				// the final column heights.
				if (mRequestThumbMap.size() == 0) {
					addGetMoreItem();
				}
				break;
			}
			
			default:
				break;
			}
		};
	};
	
	/**
	 * Only changes the empty view's status; attaching it is done by addEmptyView.
	 */
	public void setEmptyView(int status, OnClickListener listener) {
		mEmptyView.setStatus(status, listener);
	}
	
	public void setContext(Context ctx){
		mContext = ctx;
	}

	/**
	 * Files with mIllegalType 0 open in the viewer. Other files show a dialog, which offers an
	 * unlike button only in the signed-in user's own likes list. Popular and single-category
	 * clicks are reported in every case.
	 */
	@Override
	public void onItemClick(final WaterfallFile file, WaterfallFileItemView view) {
		
		if (file.mIllegalType == 0) {
			FileViewerActivity.startActivity((Activity)mContext, file.mUserId, file.mNodeId, null);
		} else {
			if (mType == TYPE_LIKE &&
					mUserID != null && 
					FeedBox.getInstance().getCurUser().mUserID.equals(mUserID)) {
			
				XLDialog dlg = new XLDialog(mContext);
				dlg.setXLTitle("提示");
				dlg.setXLText(mContext.getResources().getString(R.string.dlg_like_file_invalid_my));
				dlg.addXLButtom("取消喜欢", new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// On success the file leaves the cached page and refresh() reloads the
						// likes from page 1.
						FeedBox.getInstance().delLike(file.mUserId, file.mNodeId, new Handler() {

							@Override
							public void dispatchMessage(Message msg) {
								if (msg.arg1 == 0) {
									
									// On success the file is removed from the cached page and the
									// list is reloaded from the first page.
									mPage.mList.remove(file);
									refresh();
									
									Toast.makeText(mContext, "取消喜欢成功", Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(mContext, "取消喜欢失败", Toast.LENGTH_SHORT).show();
								}
							}
							
						}, null);
						dialog.dismiss();
					}
				});
				dlg.addXLButtom("返回", new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}});
				dlg.show();
			} else {
				
				XLDialog dlg = new XLDialog(mContext);
				dlg.setXLTitle("提示");
				dlg.setXLText(mContext.getResources().getString(R.string.dlg_like_file_invalid_their));
				dlg.addXLButtom("返回", new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}});
				dlg.show();
			}
		}
		
		if (mType == TYPE_POPULAR || TYPE_SINGLE_POPULAR == mType) {
			if (file != null) {
				ReportProtocol.reportAllLikeFile(file.mUserId, file.mNodeId);
			}
		}
		
	}
	
	/**
	 * Two calls 250 ms apart scroll to the top, since 300 > 250. mlastClicked is updated on every
	 * call, so each call starts a new window.
	 */
	public void doubleclickToGoTop() {
		long cur = System.currentTimeMillis();
		if (DOUBLECLICK_TIME > cur - mlastClicked) {
			scrollTo(0, 0);
		}
		mlastClicked = cur;
	}
}
