/*
 * Renders one followed-feed entry for a WaterfallFile and turns taps on its parts into navigation.
 * The constructors inflate the row layout into this view, look up the child views and register
 * this view as their click listener. updata then fills the views from a file plus optional avatar
 * and thumbnail bitmaps, and it remembers the file. onClick reads that remembered file, so taps
 * before the first updata do nothing. The open methods cast the construction context to Activity,
 * so this view must be built with an Activity context.
 */
package com.cyvolio.walkbox.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.walkbox.FeedBoxApplication;
import com.cyvolio.walkbox.FileViewerActivity;
import com.cyvolio.walkbox.FolderActivity;
import com.cyvolio.walkbox.R;
import com.cyvolio.walkbox.UserHomePageActivity;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallFile;
import com.cyvolio.walkbox.utils.DeviceInfo;
import com.cyvolio.walkbox.utils.FileHandler;
import com.cyvolio.walkbox.utils.Util;

public class MyFollowNewsItemView extends LinearLayout implements View.OnClickListener{
	private Context mContext;
    
    private TextView mUsername;			//用户名
    private TextView mFilename;			//文件名
    private TextView mDescribe;			//描述
    private TextView mContent;			//内容:操作
    private TextView mTime;				//时间描述
    
    private TextView mFolderName;		//文件夹名
    private ImageView mFileType;		//文件类型图标
    private ImageView mUserico; 		//用户头像
    private ImageView mThumb;			//图片
    private ImageView mThumbPlay;		//缩略图播放按钮
    private static int mThumbWidth;		//缩略图宽度
    
    private int mScreenWidth;			//屏幕宽
	private int mScreenHeight;			//屏幕高
	
	private WaterfallFile mFile;
	
	public MyFollowNewsItemView(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	public MyFollowNewsItemView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    mContext = context;
	    init();
	}
	
	private void init() {
		LayoutInflater inflater = (LayoutInflater)(mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		// Inflating with this as root attaches the layout's children directly to this
		// LinearLayout, so v is this view and the findViewById calls below search the inflated
		// tree.
		View v = inflater.inflate(R.layout.item_newsfeed_newfile, this);
		
		mUsername = (TextView) v.findViewById(R.id.nfi_username);
		mFilename = (TextView) v.findViewById(R.id.nfi_filename);
		mDescribe = (TextView) v.findViewById(R.id.nfi_describe);
		
		mContent = (TextView) v.findViewById(R.id.nfi_content);
		mTime = (TextView) v.findViewById(R.id.nfi_time);
		mUserico = (ImageView) v.findViewById(R.id.nfi_userico);
		mThumb = (ImageView) v.findViewById(R.id.nfi_thumb);
		mThumbPlay = (ImageView) v.findViewById(R.id.nfi_thumbplay);
		mFolderName = (TextView) v.findViewById(R.id.nfi_foldername);
		mFileType = (ImageView) v.findViewById(R.id.nfi_filetype);
		
		// The file-type icon, time and content text get no listener; onClick maps each registered
		// id to an action.
		mUsername.setOnClickListener(this);
		mFilename.setOnClickListener(this);
		mDescribe.setOnClickListener(this);
	
		mUserico.setOnClickListener(this);
		mThumb.setOnClickListener(this);
		mFolderName.setOnClickListener(this);
		
		// Screen size is read through the application context, not mContext; on NotInitException
		// both fields keep their default of 0.
		Context c = FeedBoxApplication.getContext();
		DeviceInfo info = new DeviceInfo(c);
		try {
			mScreenWidth = info.getScreenWidth();
			mScreenHeight = info.getScreenHeight();
		} catch (DeviceInfo.NotInitException e) {
			e.printStackTrace();
		}
	}
    
	/**
	 * 更新视图
	 * @param file
	 * @param userico
	 * @param thumb
	 */
	public void updata(WaterfallFile file, Bitmap userico, Bitmap thumb) {
		// Stored first, because onClick and the default-icon lookup below both read mFile.
		mFile = file;
		mUsername.setText(file.mOperatorNickname);
		mFilename.setText(file.mName);
		
		// 描述
		if(file.mDesc.equals("")){
			mDescribe.setVisibility(View.GONE);
		}else{
			mDescribe.setVisibility(View.VISIBLE);
			mDescribe.setText(file.mDesc);
		}
		
		mFolderName.setText(file.mThemeNodeName);
		mFileType.setImageResource(Util.getFiletypeRes(file.mName));
		mTime.setText(Util.getTimePastDesc(file.mLastModified.getTime()));
		
		if (userico != null) {
			mUserico.setImageBitmap(userico);
		} else {
			mUserico.setImageResource(R.drawable.fb_default_headico);
		}
		
		if (thumb != null) {
			mThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The scale fits the bitmap to the screen width but never more than doubles it. A 400
			// px thumb on a 1080 px screen gives 2.7, capped to 2, so 800 px wide; a 720 px thumb
			// gives 1.5, so 1080 px. Height uses the same factor to keep the aspect ratio.
			double scale = mScreenWidth / (1.0 * thumb.getWidth());
			if (scale > 2) {
				scale = 2;
			}
			// The cast requires the thumb's parent in the layout to be a RelativeLayout.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mThumb.getLayoutParams();
			params.width = (int)(thumb.getWidth() * scale);
			params.height = (int)(thumb.getHeight() * scale);
			mThumb.setLayoutParams(params);
			
			mThumb.setImageBitmap(thumb);
			// Only file type code 1 shows the play overlay on the thumbnail.
			if(FileHandler.getFileTypeByName(file.mName) == 1){
				mThumbPlay.setVisibility(View.VISIBLE);
			} else {
				mThumbPlay.setVisibility(View.GONE);
			}
		} else {
			// Without a thumbnail the view takes full width and a fixed 170 dp height, which
			// resets any size left over from a recycled row, and it shows a centred default icon
			// chosen by file name.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mThumb.getLayoutParams();
			params.width = LayoutParams.MATCH_PARENT;
			params.height = Util.dip2px(mContext, 170);
			mThumb.setLayoutParams(params);
			
			mThumb.setScaleType(ImageView.ScaleType.CENTER);
			mThumb.setImageResource(Util.getDefaultFileIcon150WH(mFile.mName));
			mThumbPlay.setVisibility(View.GONE);
		}
		
		// 从“xx”转存到“yy”,或上传来源
		String content = null;
		// A from-theme user id other than "0" or empty marks a copy from another folder. The label
		// then names both folders, or gives only a short copied text when the source is deleted.
		// Otherwise mFrom picks the upload-source label.
		if (!file.mFromThemeUserId.equals("0") && ! file.mFromThemeUserId.equals("")) {
			if (file.mIsFromThemeDeleted) {
				content = "转存而来";
			} else {
				content = "从“" + file.mFromThemeNodeName + "”转存到“" + file.mThemeNodeName + "”";
			}
		} else {
			switch (file.mFrom) {
			case 0:
				content = "上传自网页";
				break;
			case 1:
				content = "上传自ipad";
				break;
			case 2:
				content = "上传自pc客户端";
				break;
			case 3:
				content = "上传自离线空间";
				break;
			case 4:
				content = "上传自android";
				break;
			case 5:
				content = "上传自iphone";
				break;
			case 6:
			// Codes 6 and 7 share one label built from Util.getFirstClassDomainName of the page
			// URL.
			case 7:
				content = "从 " + Util.getFirstClassDomainName(file.mPageUrl) + " 采集";
				break;
			default:
				content = "从未知终端上传";
				break;
			}
		}
	
	if (content == null) {
		mContent.setVisibility(View.GONE);
	} else {
		mContent.setVisibility(View.VISIBLE);
		mContent.setText(content);
	}
	}

	@Override
    public void onClick(View v) {
	    if (mFile != null) {
	        // Filename, thumbnail and description all open the file; avatar and username open the
	        // home page.
	        switch(v.getId()){
                case R.id.nfi_userico:
                case R.id.nfi_username:
                    openUserHomePage();
                    break;
                case R.id.nfi_filename:
                case R.id.nfi_thumb:
                    openfile();
                    break;
                case R.id.nfi_describe:
    				openfile();
    				break;
                case R.id.nfi_foldername:
                    openFolder();
                    break;
                default:
                    break;
            }
	    }
	}
	
	private void openfile() {
		// The null last argument is passed as is.
		FileViewerActivity.startActivity((Activity)mContext, mFile.mUserId, mFile.mNodeId, null);
    }
    
    private void openUserHomePage() {
    	// Uses mOperator, while opening the file or folder uses mUserId.
    	UserHomePageActivity.startActivity(mContext, mFile.mOperator);
    }
    
    private void openFolder() {
        // The folder path is built as "/name/" from the theme node name, so a theme named Photos
        // gives "/Photos/".
        FolderActivity.startFolderActivity((Activity)mContext, mFile.mThemeNodeId, mFile.mUserId, "/" + mFile.mThemeNodeName + "/");
    }
}
