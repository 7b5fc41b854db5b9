/*
 * Shows one file cell made of a thumbnail image and an optional play icon, and reports clicks on
 * the whole cell with the bound file. update binds a file and shows either a placeholder icon or a
 * supplied bitmap. changeIfNeccessary starts a remote thumbnail load when the cell is on screen
 * and cancels it and clears the image when it leaves. onFinish receives the loaded bitmap. mToken
 * holds the single pending load; setThumbSupport must supply the loader and FileManager before any
 * load or cancel.
 */
package com.cyvolio.walkbox.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvolio.walkbox.R;
import com.cyvolio.walkbox.helper.LocalImageLoader;
import com.cyvolio.walkbox.protocol.FileManager;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallFile;
import com.cyvolio.walkbox.utils.FileHandler;
import com.cyvolio.walkbox.utils.ImageLoader;
import com.cyvolio.walkbox.utils.Util;

public class WaterfallFileItemView extends RelativeLayout
	implements ImageLoader.OnFinishLoadingListener {
	
	private static final String TAG = "WaterfallFileItemView";
    private FileManager mFileManager;
	private WaterfallFile mFile;
	private ImageView mFileThumb;
	private ImageView mPlayIcon;
	private OnItemClickListener mOnItemClickListener;
    /**
     * Set by update to say whether the file has a remote thumbnail for changeIfNeccessary to
     * fetch.
     */
    private boolean mIsThumbHere;
    /**
     * Starts true; onFinish reads it so results arriving after the cell left the screen are not
     * drawn.
     */
    private boolean mIsOnScreen;
    private ImageLoader mThumbLoader;
    /**
     * Non-null only while a load is pending; it is cleared on cancel and on finish.
     */
    private ImageLoader.IconToken mToken;

	public interface OnItemClickListener{
		public void onItemClick(WaterfallFile file,WaterfallFileItemView view);
	}
	
	public WaterfallFileItemView(Context context) {
		super(context);
		init();
	}

	public WaterfallFileItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WaterfallFileItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public WaterfallFile getFile() {
		return mFile;
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

    public void setThumbSupport(ImageLoader loader, FileManager fm) {
        mThumbLoader = loader;
        mFileManager = fm;
    }
	
	private void init() {
		LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.waterfallitem, this);
		mFileThumb = (ImageView) v.findViewById(R.id.wfi_fileico);
		mPlayIcon = (ImageView) v.findViewById(R.id.wfi_playico);
		
		// inflate with a root returns that root, so this listener covers the whole cell.
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mFile != null && mOnItemClickListener != null) {
					 mOnItemClickListener.onItemClick(mFile,WaterfallFileItemView.this);
				}
			}
		});
        mIsOnScreen = true;
	}

	/**
	 * A null file leaves the cell unchanged. A new file drops any thumbnail load still pending for
	 * the old one.
	 */
	public void update(WaterfallFile file, boolean isThumbHere, Bitmap thumb) {
		if (file != null) {
			mFile = file;
			// The old file's pending load is cancelled so its result cannot land in the rebound
			// cell.
			if(mToken!=null){
				mThumbLoader.cancelLoadIcon(mToken);
				mToken = null;
			}
			
			mFileThumb.setBackgroundColor(0xfff3f3f3);

            // Without a thumbnail, an icon is centred unscaled: chosen by file name when
            // mIllegalType is 0, otherwise the invalid-file icon.
            if(!isThumbHere) {
                mIsThumbHere = false;
                mFileThumb.setScaleType(ImageView.ScaleType.CENTER);
                if(mFile.mIllegalType==0){
                	mFileThumb.setImageDrawable(LocalImageLoader.getInstance().getLocalImage(
                			Util.getDefaultFileIcon70WH(mFile.mName)));
                }else{
                	mFileThumb.setImageDrawable(LocalImageLoader.getInstance().getLocalImage(R.drawable.wff_invalid));
                }
            } else {
                mIsThumbHere = true;
                mFileThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // A null bitmap shows the name-based icon until changeIfNeccessary loads the real
                // thumbnail.
                if(thumb==null){
                	mFileThumb.setImageDrawable(LocalImageLoader.getInstance().getLocalImage(
                			Util.getDefaultFileIcon70WH(mFile.mName)));
                }else{
                	mFileThumb.setImageBitmap(thumb);
                }
            }
			
			// The play icon appears only when FileHandler returns type 1; otherwise it is removed
			// from layout with GONE.
			int type = FileHandler.getFileTypeByName(file.mName);
			if(1 == type){
				mPlayIcon.setImageDrawable(LocalImageLoader.getInstance().getLocalImage(R.drawable.fb_player_normal_36_selector));
				mPlayIcon.setVisibility(View.VISIBLE);
			} else {
				mPlayIcon.setImageDrawable(null);
				mPlayIcon.setVisibility(View.GONE);
			}
                        
		}

	}
    
    /**
     * Going off screen drops the bitmap and any pending load; coming back starts a new load,
     * because mToken is then null. Cells without a thumbnail are not affected.
     */
    public void changeIfNeccessary(boolean scrvisi) {
    	mIsOnScreen = scrvisi;
        if(mIsOnScreen) {
            if(mIsThumbHere && mToken==null) {
                // mFile must already be bound by update, or this dereference throws
                // NullPointerException.
                mToken = mThumbLoader.loadIcon(mFileManager.getUserThumbUrl(mFile.mThumbURL,2),this, null);
            }
        } else {
            if(mIsThumbHere) {
                if(mToken!=null){
                    mThumbLoader.cancelLoadIcon(mToken);
                    mToken = null;
                }
                mFileThumb.setImageBitmap(null);
                Util.log(TAG, "Set Bitmap To null: " + this);
            }
        }
    }

    @Override
    public void onFinish(int err, ImageLoader.IconFlinger iconFlinger) {
        // A null icon keeps the current image. mToken is cleared either way, so the next on-screen
        // call can load again.
        if(mIsOnScreen && iconFlinger.mIcon!=null) {
            mFileThumb.setImageBitmap(iconFlinger.mIcon);
        }
        mToken = null;
    }
}
