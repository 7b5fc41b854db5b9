/*
 * Fetches an image into a local cache file and reports the outcome through an Android Handler
 * message. In that message, what is the constructor's action, arg1 is the error code, obj is the
 * local path or the loader result, and the data bundle holds a "userData" string. Each public
 * getter first sets mLocalPath for its kind of image. loadImage then either answers from the cache
 * at once or runs a DataLoader whose ThumbHandler writes the downloaded bytes to that path.
 * ThumbHandler reads mLocalPath only when the download finishes, so it uses whatever path the box
 * holds at that moment.
 */
package com.cyvolio.walkbox.protocol.image;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.walkbox.protocol.FileManager;
import com.cyvolio.walkbox.protocol.image.tools.Box;
import com.cyvolio.walkbox.protocol.image.tools.DataLoader;
import com.cyvolio.walkbox.protocol.image.tools.ImageParser;
import com.cyvolio.walkbox.utils.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class ImageBox extends Box {
	private final static String TAG = "ThumbBox";
	
	private String mLocalPath;
	private int mAction;
	
	public ImageBox(Handler completedListener, Object userData, int action) {
		super(completedListener, userData);
		mAction = action;
		
	}

	public int getThumb(String url, int size) {
		int taskId;
		FileManager manager = new FileManager();
		mLocalPath = manager.getThumbPath(url, size);
		String thumbUrl = manager.getUserThumbUrl(url, size);
		
		Util.log(TAG, "URL：" + thumbUrl + " 本地路径：" + mLocalPath);
		
		taskId = loadImage(thumbUrl);
		
		return taskId;
	}
	
	public int getThumb(String url, int width, int height) {
		int taskId;
		FileManager manager = new FileManager();
		// The cache path uses size 0 whatever the width and height are, so every size requested
		// for one url shares a single cached file.
		mLocalPath = manager.getThumbPath(url, 0);
		String thumbUrl = manager.getUserThumbUrl(url, width, height);
		
		Util.log(TAG, "URL：" + thumbUrl + " 本地路径：" + mLocalPath);
		
		taskId = loadImage(thumbUrl);
		
		return taskId;
	}
	
	public int getFolderCover(String url) {
		FileManager manager = new FileManager();
		mLocalPath = manager.getFolderCoverPath(url);
		
		Util.log(TAG, "URL：" + url + " 本地路径：" + mLocalPath);
		
		return loadImage(url);
	}
	
	public int getBestFolderIcon(String url, String gcid) {
		FileManager manager = new FileManager();
		mLocalPath = manager.getBestFolderIconPath(gcid);
		return loadImage(url);
	}

	public int getUserIcon(String url, String userId) {
		FileManager manager = new FileManager();
		mLocalPath = manager.getUserIconPath(userId);
		return loadImage(url);
	}
	/**
	 * On a cache hit the message is sent right away with error 0, and 0 is returned because no box
	 * is run. mUserData must be a String or null because of the cast.
	 */
	private int loadImage(String url) {
		int taskId = 0;
		Util.log(TAG, url);
		if (Util.isFileExist(mLocalPath)) {
			Util.log(TAG, "Thumb file already exist!");
			Message msg = mCompletedListener.obtainMessage(mAction, 0, 0, mLocalPath);
			Bundle bundle = new Bundle();
			bundle.putString("userData", (String)mUserData);
			msg.setData(bundle);
			msg.sendToTarget();
		} else {
			DataLoader loader = new DataLoader(null, url, 
					new ThumbHandler(), new DataLoader.OnCompletedListener() {
				
				@Override
				public void onCompleted(int errCode, Object result, DataLoader loader) {
					if (0 == errCode) {
						updateStatus(4);
					} else {
						updateStatus(5);
					}
					// arg1 carries the loader's error code and obj the result it passes in, while
					// what stays the action given to the constructor.
					Message msg = mCompletedListener.obtainMessage(mAction, errCode, 0, result);
					Bundle bundle = new Bundle();
					bundle.putString("userData", (String)mUserData);
					msg.setData(bundle);
					msg.sendToTarget();
				}
			});
			loader.setHttpMethod("GET", null);
			mRunner = loader;
			taskId = runBox(this);
		}
		
		return taskId;
	}
	
	public class ThumbHandler extends ImageParser{
		@Override
		public void parse(Map<String, List<String>> header, byte[] cotent) {
			if (null == cotent || 0 == cotent.length) {
				mResult = null;
				mErrCode = 200000007;
			} else {
				// 判断目录是否存在
				File file = new File(mLocalPath.substring(0, mLocalPath.lastIndexOf('/')));
				if (!file.exists()) {
					file.mkdirs();
				}
				// 写文件
				try {
					// Locking on the shared TAG constant serialises these file writes across all
					// ImageBox instances.
					synchronized (TAG) {
						BufferedOutputStream bos = new BufferedOutputStream(
								new FileOutputStream(new File(mLocalPath)));
						try {
							bos.write(cotent);
							bos.flush();
							bos.close();
						} catch (IOException e) {
							try {
								bos.close();
							} catch (IOException ignored) {
							}
							// The partial file is deleted so that a later loadImage does not take
							// it for a cached image. Rethrowing reaches the outer catch, which
							// sets the error to 200000007.
							new File(mLocalPath).delete();
							throw e;
						}
					}
					mResult = mLocalPath;
				} catch (IOException e) {
					mErrCode = 200000007;
					mResult = null;
				}
			}			
		}
	}
}
