/*
 * Renders one file or folder row from the item_file layout: a thumbnail, a type icon, a play
 * marker, the name, a description and the last-modified date. update is the only public entry
 * point. It fills every field from a File and an optional thumbnail bitmap, and falls back to a
 * default picture for the file type when no bitmap is given. The numeric code from
 * FileHandler.getFileTypeByName drives both the default thumbnail in setFileImg and the type icon
 * chosen in update, so the two mappings must be kept in step.
 */
package com.cyvolio.walkbox.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.walkbox.R;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.utils.FileHandler;
import com.cyvolio.walkbox.utils.FileNameTextView;
import com.cyvolio.walkbox.utils.Util;

public class FileItemView extends RelativeLayout {
	private ImageView mThumb;
	private ImageView mPlayTag;
	private ImageView mFileType;
	private FileNameTextView mFilename;
	private TextView mFileDesc;
	private TextView mLastModifytime;

	private Context mContext;

	public FileItemView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public FileItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	private void init() {
		@SuppressWarnings("static-access")
		LayoutInflater mInflater = (LayoutInflater) mContext
				.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.item_file, this);

		mThumb = (ImageView) view.findViewById(R.id.fi_thumb);
		mPlayTag = (ImageView) view.findViewById(R.id.fi_playtag);
		mFileType = (ImageView) view.findViewById(R.id.fi_filetype_ico);
		mFilename = (FileNameTextView) view.findViewById(R.id.fi_filename);
		mFileDesc = (TextView) view.findViewById(R.id.fi_filedesc);
		mLastModifytime = (TextView) view.findViewById(R.id.fi_lastmodifytime);
		this.setBackgroundDrawable(null);
	}

	// file types: 1 video, 2 audio, 3 text, 4 software, 5 picture, 8 zip
	private void setFileImg(String fileName) {
		// Any code other than 1, 2, 3, 4, 5 and 8 falls through to the unknown-file picture.
		if (FileHandler.getFileTypeByName(fileName) == 2)
			mThumb.setImageResource(R.drawable.audio_default);

		else if (FileHandler.getFileTypeByName(fileName) == 1)
			mThumb.setImageResource(R.drawable.video_default);

		else if (FileHandler.getFileTypeByName(fileName) == 5)
			mThumb.setImageResource(R.drawable.pic_default);

		else if (FileHandler.getFileTypeByName(fileName) == 3)
			mThumb.setImageResource(R.drawable.doc_default);

		else if (FileHandler.getFileTypeByName(fileName) == 8)
			mThumb.setImageResource(R.drawable.zip_default);

		else if (FileHandler.getFileTypeByName(fileName) == 4)
			mThumb.setImageResource(R.drawable.software_default);

		else
			mThumb.setImageResource(R.drawable.unknown_file_default);
	}

	private void loadImage(Bitmap thumb) {
		mThumb.setImageBitmap(thumb);
	}

	public void update(File finfo, Bitmap thumb) {
		mFilename.setText(finfo.mName);
		mFileDesc.setText(finfo.mDesc);
		// The date is formatted with the pattern yyyy-MM-dd and prefixed with a fixed label.
		mLastModifytime.setText("最后更新时间:" + Util.getDateString(finfo.mLastModified,"yyyy-MM-dd"));
		// Hidden on every call, so a reused row that now holds a non-video keeps no play marker;
		// only the video case (type 1) shows it again.
		mPlayTag.setVisibility(View.GONE);
		// Folders skip both the bitmap and the type lookup and always show the folder pictures.
		if (finfo.mIsDir == true) {
			mThumb.setImageResource(R.drawable.fb_folder);
			mFileType.setImageResource(R.drawable.filetype_folder_selector);
		} else {
			// A supplied bitmap takes priority over the type default; when it is null, setFileImg
			// picks the placeholder from the file name.
			if (thumb != null) {
				loadImage(thumb);
			} else {
				setFileImg(finfo.mName);
			}
			switch (FileHandler.getFileTypeByName(finfo.mName)) {
			case 2:
				mFileType.setImageResource(R.drawable.filetype_audio_selector);
				break;
			case 1:
				mFileType.setImageResource(R.drawable.filetype_video_selector);
				mPlayTag.setVisibility(View.VISIBLE);
				break;
			case 5:
				mFileType.setImageResource(R.drawable.filetype_pic_selector);
				break;
			case 3:
				mFileType.setImageResource(R.drawable.filetype_txt_selector);
				break;
			case 8:
				mFileType.setImageResource(R.drawable.filetype_zip_selector);
				break;
			case 4:
				mFileType.setImageResource(R.drawable.filetype_software_selector);
				break;
			default:
				mFileType.setImageResource(R.drawable.filetype_unknown_selector);
				break;
			}
		}

	}
}
