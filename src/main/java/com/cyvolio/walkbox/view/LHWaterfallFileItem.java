/*
 * A single waterfall cell that inflates its layout into itself. It shows either a loaded thumbnail
 * or a file-type default icon, and an invalid icon when the file is marked illegal. A play overlay
 * appears only for files whose FileHandler type is 1. All icon drawables are loaded once per
 * instance in the constructor. update(file, bmp) then picks among them, and a click on the cell
 * hands the current file and the cell to the registered listener.
 */
package com.cyvolio.walkbox.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.walkbox.R;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallFile;
import com.cyvolio.walkbox.utils.FileHandler;
import com.cyvolio.walkbox.utils.Util;

public class LHWaterfallFileItem extends RelativeLayout {
	private Context mContext;
	/**
	 * Set only by update(WaterfallFile, Bitmap) with a non-null file; clicks are ignored until
	 * then.
	 */
	private WaterfallFile mFile;
	private ImageView mFileThumb;
	private TextView mFileName;
	private ImageView mPlayIcon;
	private Drawable audioBitmap;
	private Drawable videoBitmap;
	private Drawable textBitmap;
	private Drawable softwareBitmap;
	private Drawable picBitmap;
	private Drawable zipBitmap;
	private Drawable unKnownBitmap;
	private Drawable invalidBitmap;
	private Drawable playLogoBitmap;
	private Drawable newplayLogoBitmap;
	private Drawable newplayUnLoadBitmap;
	
	private OnItemClickListener mOnItemClickListener;

	public interface OnItemClickListener{
		void onItemClick(WaterfallFile file, LHWaterfallFileItem item);
	}
	
	public LHWaterfallFileItem(Context context) {
		super(context);
		Util.log("WF", "<init>:"+this);
		mContext = context;
		init();
	}
	
	private void init(){
		this.audioBitmap = this.mContext.getResources().getDrawable(
				R.drawable.audio_default);
		this.softwareBitmap = this.mContext.getResources().getDrawable(
				R.drawable.software_default);
		this.textBitmap = this.mContext.getResources().getDrawable(
				R.drawable.doc_default);
		this.videoBitmap = this.mContext.getResources().getDrawable(
				R.drawable.video_default);
		this.picBitmap = this.mContext.getResources().getDrawable(
				R.drawable.pic_default);
		this.zipBitmap = this.mContext.getResources().getDrawable(
				R.drawable.zip_default);
		this.unKnownBitmap = this.mContext.getResources().getDrawable(
				R.drawable.unknown_file_default);
		this.playLogoBitmap = this.mContext.getResources().getDrawable(
				R.drawable.fb_player_normal_36_selector);
		this.invalidBitmap = this.mContext.getResources().getDrawable(
				R.drawable.wff_invalid);
		this.newplayLogoBitmap = this.mContext.getResources().getDrawable(
				R.drawable.fo_player_selector);
		this.newplayUnLoadBitmap = this.mContext.getResources().getDrawable(
				R.drawable.video_default);
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With this as root and attachment on, inflate returns this item itself, so the lookups
		// and the click listener below apply to the whole cell.
		View v = inflater.inflate(R.layout.waterfallitem, this);
		mFileThumb = (ImageView) v.findViewById(R.id.wfi_fileico);
		mPlayIcon = (ImageView) v.findViewById(R.id.wfi_playico);
		mFileName = (TextView) v.findViewById(R.id.wfi_filename);
		v.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Both the file and the listener must be present, so clicks before the first
				// update or before a listener is set do nothing.
				if (null != mFile && null != mOnItemClickListener){
					mOnItemClickListener.onItemClick(mFile, LHWaterfallFileItem.this);
				}
				
			}
			
		});
	}
	
	public void setOnItemClickListener(OnItemClickListener l){
		mOnItemClickListener = l;
	}
	
	/**
	 * A null file leaves every child view unchanged.
	 */
	public void update(WaterfallFile file, Bitmap bmp){
		if (null != file){
			mFile = file;
			// The scale type is reset and the name hidden on each call, so the branches below
			// start from the same state whatever a previous call set.
			mFileThumb.setScaleType(ImageView.ScaleType.CENTER);
			mFileName.setVisibility(View.GONE);
			
			// 0 means the file is not marked illegal
			if (0 == mFile.mIllegalType)
			{
				if (null == bmp){
					// Maps the resource id chosen by Util to the matching preloaded drawable; any
					// id not listed falls back to the unknown-file icon.
					switch (Util.getDefaultFileIcon70WH(mFile.mName)) {
					case R.drawable.audio_default:
						mFileThumb.setImageDrawable(audioBitmap);
						break;

					case R.drawable.video_default:
						mFileThumb.setImageDrawable(videoBitmap);
						break;

					case R.drawable.doc_default:
						mFileThumb.setImageDrawable(textBitmap);
						break;

					case R.drawable.software_default:
						mFileThumb.setImageDrawable(softwareBitmap);
						break;

					case R.drawable.pic_default:
						mFileThumb.setImageDrawable(picBitmap);
						break;
						
					case R.drawable.zip_default:
						mFileThumb.setImageDrawable(zipBitmap);
						break;
						
					case R.drawable.unknown_file_default:
						mFileThumb.setImageDrawable(unKnownBitmap);
						break;
						
					default:
						mFileThumb.setImageDrawable(unKnownBitmap);
						break;
					}
				}else{
					if (0 != file.mThumbWidth){
						// Integer division: 600/100 gives 6, which is above 5, so FIT_XY; 500/100
						// gives 5, so FIT_CENTER; any width greater than the height gives 0. A
						// zero width skips the division and uses CENTER_CROP.
						int ratio = file.mThumbHeight / file.mThumbWidth;
						if (ratio > 5){
							mFileThumb.setScaleType(ImageView.ScaleType.FIT_XY);
						}else{
							mFileThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
						}
					}else{
						mFileThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
					}
					mFileThumb.setImageBitmap(bmp);
				}
				
				
				
				int type = FileHandler.getFileTypeByName(file.mName);
				
				// The overlay differs by whether a thumbnail bitmap was supplied.
				if (1 == type){
					mPlayIcon.setVisibility(View.VISIBLE);
					mPlayIcon.setScaleType(ImageView.ScaleType.CENTER);
					if ( null != bmp ){
						mPlayIcon.setImageDrawable(newplayLogoBitmap);
					}else{
						mPlayIcon.setImageDrawable(newplayUnLoadBitmap);
					}
				}else{
					// Clearing the drawable as well as hiding it keeps a previous type-1 overlay
					// from remaining set.
					mPlayIcon.setImageDrawable(null);
					mPlayIcon.setVisibility(View.GONE);
				}
			}else{
				// The thumbnail shows the invalid icon and the play icon is hidden.
				mFileThumb.setImageDrawable(invalidBitmap);
				mPlayIcon.setImageDrawable(null);
				mPlayIcon.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Only the bitmap is swapped; the scale type and play overlay stay as the last update(file,
	 * bmp) left them, for example the unloaded play icon.
	 */
	public void update(Bitmap bmp){
		mFileThumb.setImageBitmap(bmp);
	}

	@Override
	public void invalidate() {
		super.invalidate();
	}

	@Override
	public void finalize() {
		// Pairs with the constructor's log line to trace when instances are collected.
		Util.log("WF", "finalize:"+this);
		try {
			super.finalize();
		} catch (Throwable e) {
		}
	}
	
	
}
