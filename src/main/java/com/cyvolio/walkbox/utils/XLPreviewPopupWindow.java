/*
 * Shows a full-screen PopupWindow that previews a waterfall file's thumbnail. showAtLocation shows
 * the window and calls refresh, which requests a thumbnail URL sized to the screen width. A bitmap
 * returned at once, or one delivered later by the loader callback, is posted to mHandler. The
 * handler swaps the progress layout for the image, or shows the failure text when the bitmap is
 * null or the failure message arrives; tapping that text retries. Dismissal calls the caller's
 * listener, recycles the bitmap, cancels loads, releases the download manager and drops queued
 * messages.
 */
package com.cyvolio.walkbox.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.walkbox.FileViewerActivity;
import com.cyvolio.walkbox.R;
import com.cyvolio.walkbox.protocol.FileManager;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallFile;

public class XLPreviewPopupWindow {
	private static final String TAG = "XLPreviewPopupWindow";

	private static final int THUMB_DOWNLOAD_OK = 0x11CE;
	private static final int WATERFALL_POP_THUMB_LOAD_FAILED = 0x007b;
	private ImageLoader mImageLoader;
	private Activity mAtx;
	private PopupWindow mPopupWindow;
	/**
	 * A Handler built without a looper binds to the thread that constructs this object, so the
	 * view updates in handleMessage run on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case THUMB_DOWNLOAD_OK:
				{
					Bitmap bitmap =(Bitmap) msg.obj;
					if (bitmap != null)
					{
						showImageBitmap(bitmap);
					}
					else 
					{
						onLoadFailed();
					}
				}
				break;
				case WATERFALL_POP_THUMB_LOAD_FAILED:
					onLoadFailed();
				break;
				
				default:
				break;
			}
		};
	};

	private RelativeLayout mMainLayout;
	private RelativeLayout mWholeLayout;
	private XLWaterPopImageView mImageView;
	private RelativeLayout mLoadLayout;
	private Button mFileViewBtn;
	private Bitmap mBitmap;
	private WaterfallFile mWaterfallFile;
	private PopupWindow.OnDismissListener mOnDismissListener;
	private int mScreenWidth;
	private TextView mFailText;
	private DownLoadManager mDownLoadManager;

	public XLPreviewPopupWindow(Context context, WaterfallFile wf) {
		mAtx = (Activity) context;
		mWaterfallFile = wf;
		mDownLoadManager = new DownLoadManager(context);
		mImageLoader = new ImageLoader(mHandler, mDownLoadManager, -998, 1);
		mScreenWidth = Util.getScreenDim(mAtx).widthPixels;
		initUI();
	}
	
	private void initUI() {
		Rect r = new Rect();
		mAtx.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		// 加载布局资源 
		mWholeLayout = (RelativeLayout) LayoutInflater.from(mAtx).inflate(R.layout.waterfallpop, null);
		mFileViewBtn = (Button)mWholeLayout.findViewById(R.id.waterpop_go_fileview);
		mLoadLayout = (RelativeLayout)mWholeLayout.findViewById(R.id.waterpop_load_progress);
		mImageView = (XLWaterPopImageView)mWholeLayout.findViewById(R.id.waterpop_image);
		mFailText = (TextView)mWholeLayout.findViewById(R.id.waterpop_fail_text);
		mMainLayout = (RelativeLayout)mWholeLayout.findViewById(R.id.waterpop_main_layout);
		
		mImageView.setVisibility(View.GONE); //默认先设为不可见
		mFailText.setVisibility(View.GONE);
		mLoadLayout.setVisibility(View.VISIBLE);
	
		// Top padding equals the top of the visible display frame, so content starts below the
		// area above it.
		mWholeLayout.setPadding(0, r.top, 0 , 0);
		
		//设置window的属性
		mPopupWindow = new PopupWindow(mWholeLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mPopupWindow.setAnimationStyle(R.style.waterfall_pop_anim);
		// PopupWindow needs a background drawable to react to outside touches and the back key,
		// which the outside-touchable setting depends on.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		
		//设置各个控件的点击监听器
		mFileViewBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mPopupWindow != null && mPopupWindow.isShowing()){
					mPopupWindow.dismiss();
				}
				// The popup is dismissed before the viewer opens, so the dismiss cleanup runs
				// first.
				FileViewerActivity.startActivity(mAtx, mWaterfallFile.mUserId, mWaterfallFile.mNodeId, null);
			}
		
		});
		mFailText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// 1. 设置文件加载失败时的相应布局的可见性
				mImageView.setVisibility(View.GONE);
				mFailText.setVisibility(View.GONE);
				mLoadLayout.setVisibility(View.VISIBLE);
				// 2.去加载对应的图片
				refresh();
			}
		
		});
		mImageView.setOnClickListener(new View.OnClickListener(){
			@Override 
			public void onClick(View v) {
				if(mPopupWindow != null && mPopupWindow.isShowing()){
					mPopupWindow.dismiss();
				}
			}
		});
		mMainLayout.setOnClickListener(new View.OnClickListener(){
			@Override 
			public void onClick(View v) {
				if(mPopupWindow != null && mPopupWindow.isShowing()){
					mPopupWindow.dismiss();
				}
			}
		});
		
		//设置window消失监听器
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
			@Override
			public void onDismiss() {
				// The caller is notified before the bitmap is recycled and the loads are
				// cancelled.
				if(mOnDismissListener != null)mOnDismissListener.onDismiss();
				
				// 1.回收bitmap
				if(mBitmap != null){
					mBitmap.recycle();
					mBitmap = null;
				}
				
				// 2. 取消下载线程的执行
				if(mImageLoader != null){
					mImageLoader.cancelAll();
					mImageLoader.clearCache();
				}
				if(mDownLoadManager != null){
					mDownLoadManager.release();
				}
				// Results already queued would otherwise reach showImageBitmap after the popup is
				// gone.
				mHandler.removeMessages(THUMB_DOWNLOAD_OK);
				mHandler.removeMessages(WATERFALL_POP_THUMB_LOAD_FAILED);
				
			}
			
		});
	}
	
	public void showAtLocation(View parent, int gravity, int x, int y){
		// 1. 显示window
		mPopupWindow.showAtLocation(parent, gravity, x, y);
		// 2. 去请求网络获取缩略图
		refresh(); 
	}
	
	//set window消失监听器
	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener){
		mOnDismissListener = onDismissListener;
	}
	
	private void showImageBitmap(Bitmap b){
		if(b == null){
			return;
		}
		// Only the newest bitmap is kept; the previous one is recycled before being replaced.
		if(mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		mBitmap = b;
		// The measured size of the main layout is passed along so the image view can fit the
		// bitmap to it.
		mImageView.setImageBitmap(mBitmap, mMainLayout.getMeasuredWidth(), mMainLayout.getMeasuredHeight());
		mImageView.setVisibility(View.VISIBLE);
		mLoadLayout.setVisibility(View.GONE);
	}
	
	private void onLoadFailed(){
		// 1. 修改布局可见性
		mImageView.setVisibility(View.GONE);
		mLoadLayout.setVisibility(View.GONE);
		mFailText.setVisibility(View.VISIBLE);
	}
	
	private void refresh(){
		// 根据屏幕宽度选择缩略图规格
		int thumbTag = 0 ;
		// A 480 px wide screen asks for spec 4; a 720 px one asks for spec 5.
		if (mScreenWidth < 500) {
			thumbTag  = 4;
		}else {
			thumbTag = 5;
		}
		
		String thumbUrl = FileManager.getUserThumbUrl(mWaterfallFile.mThumbURL, thumbTag);
		Bitmap b = mImageLoader.loadThumbImg(thumbUrl, mHandler, null, new ImageLoader.ImageLoadCallback() {
			@Override
			public void imageLoaded(Bitmap b, String url) {
				Message msg = new Message();
				msg.what = XLPreviewPopupWindow.THUMB_DOWNLOAD_OK;
				msg.obj = b;
				mHandler.sendMessage(msg);
			}
		});
		// An immediately available bitmap goes through the same handler message as a callback
		// result, so both paths update the views identically.
		if(b != null){
			Message msg = new Message();
			msg.what = XLPreviewPopupWindow.THUMB_DOWNLOAD_OK;
			msg.obj = b;
			mHandler.sendMessage(msg);
		}
	}
}
