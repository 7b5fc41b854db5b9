/*
 * Shows the detail page for one software resource and its related recommendations. onCreate reads
 * the resource id and file from the launch extras, asks FeedBox for the detail with mHandler as
 * the reply target, and builds the views. mHandler handles two kinds of message: 1802 carries the
 * detail (or an error code in arg1), and IMAGE_DOWNLOAD_OK carries a bitmap plus a "userData" key
 * that selects its ImageView in mHashMap. onGetSoftwareDetail fills the page and starts the image
 * loads, whose callbacks post back to mHandler. The download button and each recommendation row
 * pass mFile and the chosen detail to downloadAdaptee.
 */
package com.cyvolio.walkbox;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.adapt.AdaptProtocol;
import com.cyvolio.walkbox.protocol.adapt.SoftwareDetail;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.utils.DownLoadManager;
import com.cyvolio.walkbox.utils.ImageLoader;
import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 软件详情页
 */
public class SoftwareDetailActivity extends DownloadServiceActivity {
	
	private static final String TAG = "SoftwareDetailActivity";
	
	/**
	 * Extras keys written by startSoftwareDetailActivity and read back in onCreate; both sides
	 * must use the same constants.
	 */
	public static final String DATA_RESOURCEID = "resourceID";
	public static final String DATA_FILE = "file";
	
	/**
	 * What-code for image results, kept apart from the 1802 detail reply that the same handler
	 * switches on.
	 */
	private static final int IMAGE_DOWNLOAD_OK = -1; // 图片下载成功
	
	private FeedBox mFeedBox;
	
	private View mContentView;
	private TextView mTitleText; // 标题
	private Button mBtnBack;
	
	private String mResourceId;
	private File mFile;
	
	private Button mBtnDownload;
	
	/**
	 * Receives each bitmap that loadThumbImg returns at once; it is overwritten by every load in
	 * onGetSoftwareDetail, so after the loop it holds only the last one.
	 */
	private Bitmap mBitmap = null;
	private ImageView mSnap; // 软件快照
	private TextView mIntro; // 软件简介
	private ImageView mIcon; // 软件图标
	private TextView mName; // 软件名称
	private TextView mDesc; // 软件描述，用来显示所兼容的op版本
	private TextView mSize; // 软件大小
	private TextView mDeveloper; // 软件开发商
	
	/**
	 * Stays null until the 1802 reply arrives, so a tap on the download button before that passes
	 * null to downloadAdaptee.
	 */
	private SoftwareDetail mDetail;
	private List<SoftwareDetail> mOtherSoftwareList = new ArrayList<SoftwareDetail>();
	
	private DownLoadManager mDownLoadManager;
	
	/**
	 * Maps the userData key attached to each image message to the view it fills: "iconUrl",
	 * "snapUrl", or "otherRecmd" plus the row index.
	 */
	private HashMap<String, ImageView> mHashMap = new HashMap<String, ImageView>();
	private ImageLoader mImageLoader;
	
	/**
	 * Bundles the resource id and the parcelable file under the DATA_ keys so onCreate can rebuild
	 * them.
	 */
	public static void startSoftwareDetailActivity(Context ctx, File file, String resourceId) {
        Intent intent = new Intent();
        intent.setClass(ctx, SoftwareDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(DATA_RESOURCEID, resourceId);
        bundle.putParcelable(DATA_FILE, file);
        intent.putExtras(bundle);
        
        ctx.startActivity(intent);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mFeedBox = FeedBox.getInstance();
		
		Bundle bundle = getIntent().getExtras();
		// Requires launch extras, as startSoftwareDetailActivity supplies; getExtras returns null
		// for an intent without any, and this line would then throw.
		mResourceId = bundle.getString(DATA_RESOURCEID);
		mFile = bundle.getParcelable(DATA_FILE);
		
		// The reply arrives through mHandler as message 1802, which then calls
		// onGetSoftwareDetail.
		mFeedBox.getSoftwareDetail(mResourceId, mHandler, null);
		mDownLoadManager = new DownLoadManager((Context)this);
		mImageLoader = new ImageLoader(mHandler, mDownLoadManager, 5, 2);
		
		initUI();
	}
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Frees the download manager and clears the image cache built in onCreate; nothing on this
    	// page loads images after this.
    	mDownLoadManager.release();
    	mImageLoader.clearCache();
     }
	
	private void initUI() {
		// Keeps the inflated root so onGetSoftwareDetail can later find the other-resource
		// container through it.
		mContentView = LayoutInflater.from(this).inflate(R.layout.software_detail, null);
		setContentView(mContentView);
		
		mTitleText = (TextView)this.findViewById(R.id.fb_titlelayout_title);
		mTitleText.setText("软件详情页");
		
		mBtnBack = (Button)this.findViewById(R.id.fb_titlelayout_btnback);
		mBtnBack.setOnClickListener(new Button.OnClickListener() {
		    
            @Override
            public void onClick(View v) {
                SoftwareDetailActivity.this.finish();
            }
		});
		
		mIcon = (ImageView)findViewById(R.id.software_detail_item_icon);
		mName = (TextView)findViewById(R.id.software_detail_item_name);
		mDesc = (TextView)findViewById(R.id.software_detail_item_desc);
		mSize = (TextView)findViewById(R.id.software_detail_item_size);
		mDeveloper = (TextView)findViewById(R.id.software_detail_item_developer);
		mSnap = (ImageView)findViewById(R.id.software_detail_snap);
		mIntro = (TextView)findViewById(R.id.software_detail_intro);
		mBtnDownload = (Button)findViewById(R.id.software_detail_btn_download);
		mBtnDownload.setOnClickListener(new View.OnClickListener() {
	        
            @Override
            public void onClick(View v) {
                downloadAdaptee(mFile, mDetail);
            }
	    });
		
	}
	
	 private Handler mHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            switch (msg.what) {
            case 1802:
                // A nonzero arg1 is an error code that AdaptProtocol turns into the toast text;
                // the detail is used only when arg1 is 0 and obj is present.
                if (msg.arg1 != 0) {
                    Toast.makeText(SoftwareDetailActivity.this,
                            AdaptProtocol.getErrorMessage(msg.arg1),
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (null != msg.obj) {
                        String userdata = msg.getData().getString(
                                "userData");
                        onGetSoftwareDetail((SoftwareDetail) msg.obj);
                    }
                }
                break;
            case IMAGE_DOWNLOAD_OK:
            	String userData = msg.getData().getString("userData");
				// onGetSoftwareDetail stores each key before starting its load, so every key
				// posted by its callbacks is already in the map.
				ImageView img = mHashMap.get(userData);
			    Drawable db = new BitmapDrawable((Bitmap)msg.obj);
		        // Late bitmaps are set as the view background, while bitmaps returned at once go
		        // through setImageBitmap in onGetSoftwareDetail.
		        img.setBackgroundDrawable(null);
		        img.setBackgroundDrawable(db);
		        break;
            }
        }
     };
	 
	 
	 /**
	  * Fills the header, then loads the icon and the first snapshot, if there is one, then adds
	  * one row per entry of mOtherRecmd.
	  */
	 private void onGetSoftwareDetail(SoftwareDetail detail) {
	     
	     mDetail = detail;
	     
	     mName.setText(mDetail.mName);
	     // For example, an mVersion of "2.1" shows as "适用于2.1版本".
	     mDesc.setText("适用于" + mDetail.mVersion + "版本");
	     mSize.setText("软件大小：" + mDetail.mSize);
	     mDeveloper.setText("开发商：" + mDetail.mDeveloper);
	     
	     mIntro.setText(mDetail.mIntro);
	     mHashMap.put("iconUrl", mIcon);
	     
	     // Recycles the bitmap left from a previous call before the field is reused for the new
	     // loads.
	     destroyBitmap();
	     Util.log(TAG, mDetail.mIconUrl);
         // loadThumbImg returns either a bitmap to show now or null; the callback tags a later
         // bitmap with "iconUrl" so the handler routes it to mIcon.
         mBitmap = mImageLoader.loadThumbImg(mDetail.mIconUrl, mHandler, null, 
        		 new ImageLoader.ImageLoadCallback() {
					public void imageLoaded(Bitmap b, String url) {	
						Message msg = mHandler.obtainMessage();
						msg.what = IMAGE_DOWNLOAD_OK;
						msg.obj = b;
						Bundle data = new Bundle();
						data.putString("userData", "iconUrl");
						msg.setData(data);
						msg.sendToTarget();	
					}
        });
         
        if (mBitmap != null) {
        	mIcon.setImageBitmap(mBitmap);
        }
        
        mHashMap.put("snapUrl", mSnap);
        
        // Only the first snapshot URL is loaded; an empty list leaves mSnap untouched.
        if (!mDetail.mSnapUrlList.isEmpty()) {
        Util.log(TAG, mDetail.mSnapUrlList.get(0));
        mBitmap = mImageLoader.loadThumbImg(mDetail.mSnapUrlList.get(0), mHandler, null, 
        		new ImageLoader.ImageLoadCallback() {
					public void imageLoaded(Bitmap b, String url) {	
						Message msg = mHandler.obtainMessage();
						msg.what = IMAGE_DOWNLOAD_OK;
						msg.obj = b;
						Bundle data = new Bundle();
						data.putString("userData", "snapUrl");
						msg.setData(data);
						msg.sendToTarget();	
					}
        });
        if (mBitmap != null) {
			mSnap.setImageBitmap(mBitmap);
		}
        }
        
        // Rows are appended to this container; it is not cleared first, so a second detail reply
        // would add a second set of rows.
        LinearLayout layout = (LinearLayout)mContentView.findViewById(R.id.software_detail_other_resource);
	     
	    for (int i = 0;i < mDetail.mOtherRecmd.size(); i++) {
	        View view = LayoutInflater.from(this).inflate(R.layout.software_detail_other_item, null);
	        // Final copy of i so each row's listener downloads its own recommendation.
	        final int index = i;
	        view.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    downloadAdaptee(mFile, mDetail.mOtherRecmd.get(index));
                }
	        });
	        // Full width and a fixed height of 100 pixels per row.
	        ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 100);
	        view.setLayoutParams(lp);
	        
	        // Even rows (0, 2, 4, ...) get an opaque white background; odd rows keep the layout's
	        // own.
	        if(i%2 == 0){
	        	view.setBackgroundColor(0xffffffff);
	        }
	        
	        layout.addView(view);
	        
	        TextView name = (TextView)view.findViewById(R.id.software_detail_item_name);
	        name.setText(mDetail.mOtherRecmd.get(i).mName);
	        TextView desc = (TextView)view.findViewById(R.id.software_detail_item_desc);
	        desc.setText("适用于" + mDetail.mOtherRecmd.get(i).mVersion + "版本");
	        TextView size = (TextView)view.findViewById(R.id.software_detail_item_size);
	        size.setText("软件大小：" + mDetail.mOtherRecmd.get(i).mSize);
	        TextView developer = (TextView)view.findViewById(R.id.software_detail_item_developer);
	        developer.setText("开发商：" + mDetail.mOtherRecmd.get(i).mDeveloper);
	        
	        ImageView icon = (ImageView)view.findViewById(R.id.software_detail_item_icon);
	        // Unique key per row, e.g. "otherRecmd2" for the third row, so each late icon finds
	        // its own ImageView.
	        final String recmdTag = "otherRecmd" + i;
            mHashMap.put(recmdTag, icon);
	        
	        String iconUrl = mDetail.mOtherRecmd.get(i).mIconUrl;
	        Util.log(TAG, iconUrl);
            mBitmap = mImageLoader.loadThumbImg(iconUrl, mHandler, null, new ImageLoader.ImageLoadCallback() {
					public void imageLoaded(Bitmap b, String url) {	
						Message msg = mHandler.obtainMessage();
						msg.what = IMAGE_DOWNLOAD_OK;
						msg.obj = b;
						Bundle data = new Bundle();
						data.putString("userData", recmdTag);
						msg.setData(data);
						msg.sendToTarget();	
					}
            });
	        
	        if (mBitmap != null) {
				icon.setImageBitmap(mBitmap);
			}
	     }
	}
	 
	 /**
	  * Recycles and clears the field only when the bitmap is not already recycled; an already
	  * recycled bitmap stays referenced.
	  */
	 private void destroyBitmap(){
		if(mBitmap != null){
			if(!mBitmap.isRecycled()){
				mBitmap.recycle();
				mBitmap = null;
			}
		}
	}
 }
