/*
 * Downloads an icon URL to a local cache file and reports the outcome to an OnLoadIconListener.
 * loadIcon works out the local path, wires a UrlLoader whose read callback streams bytes into
 * mOutputStream, stores the loader as mRunner and queues this box with runBox. When doRun
 * executes, it either reports an existing cached file at once or opens a "~tmp" file beside the
 * target and hands over to Box.doRun. The completion callback renames the temp file only on HTTP
 * 200, so a download with any other response code is never moved onto the cached path.
 */
package com.cyvolio.walkbox.protocol.image;

import com.cyvolio.walkbox.protocol.FileManager;
import com.cyvolio.walkbox.protocol.image.tools.Box;
import com.cyvolio.walkbox.protocol.image.tools.UrlLoader;
import com.cyvolio.walkbox.utils.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

public class IconBox extends Box {
	private final static String TAG = "IconBox";
	
	private String mIconUrl;
	private String mLocalPath;
	private OnLoadIconListener mListener;
	private BufferedOutputStream mOutputStream;
	
	
	public IconBox() {
		super(null, null);
	}
	

	public int loadIcon(String iconUrl, OnLoadIconListener listener) {
		Util.log(TAG, iconUrl);
		mIconUrl = iconUrl;
		mListener = listener;
		mLocalPath = new FileManager().getIconPath(iconUrl);
		
		UrlLoader loader = new UrlLoader(mIconUrl);
		loader.setHttpMethod("GET", null);
		loader.setOnCompletedListener(new UrlLoader.OnCompletedListener() {
			@Override
			public void onCompleted(int responseCode,
					Map<String, List<String>> headers, byte[] content,
					UrlLoader loader) {
				Util.log(TAG, "completed in IconBox:" + mIconUrl);
				updateStatus(4);
				
				// A null stream means opening or writing the temp file failed, so nothing is
				// renamed and the listener gets onFailed unless the final file already exists.
				if (mOutputStream != null) {
					try {
						mOutputStream.close();
						mOutputStream = null;
						
						// the icon is downloaded into a temporary file first
						File tmp = new File(mLocalPath + "~tmp");
						if (200 == responseCode) {
							tmp.renameTo(new File(mLocalPath));
						}
					} catch (Exception e) {
					}
				}
				if (mListener != null) {
					// Success needs both a 200 response and the file at the local path, so a
					// failed rename reports onFailed with code 200.
					if (200 == responseCode && Util.isFileExist(mLocalPath)) {
						mListener.onSuccess(mIconUrl, mLocalPath, IconBox.this);
					} else {
						mListener.onFailed(mIconUrl, responseCode, IconBox.this);
					}
				}
			}
		});
		
		loader.setOnErrorListener(new UrlLoader.OnErrorListener() {
			@Override
			public void onError(int errCode, UrlLoader loader) {
				Util.log(TAG, "error in IconBox:" + mIconUrl);
				updateStatus(5);
				if (mOutputStream != null) {
					try {
						mOutputStream.close();
						mOutputStream = null;		
					} catch (Exception e) {
					}
				}
				if (mListener != null) {
					mListener.onFailed(mIconUrl, errCode, IconBox.this);
				}
			}
		});
		
		loader.setOnReadListener(new UrlLoader.OnReadListener() {
			@Override
			public void onRead(byte[] data, int size) {
				if (mOutputStream != null) {
					try {
						mOutputStream.write(data, 0, size);
					} catch (Exception e) {
						try {
							mOutputStream.close();
						} catch (Exception e2) {
						}
						// Dropping the stream after a write failure discards the remaining bytes
						// and keeps onCompleted from renaming the partial temp file.
						mOutputStream = null;
					}
				}
			}
		});
		
		
		
		mRunner = loader;
		return runBox(this);
	}
	
	
	@Override
	public void doRun() {
		Util.log(TAG, "startIconBox:" + mIconUrl);
		if (Util.isFileExist(mLocalPath)) {
			super.updateStatus(4);
			if (mListener != null) {
				mListener.onSuccess(mIconUrl, mLocalPath, this);
			}
		} else {
			try {
				// For a path such as a/b/c.png this creates a/b. A path with no '/' makes
				// substring throw, and the catch below turns that into onFailed with -1.
				File file = new File(mLocalPath.substring(0, mLocalPath.lastIndexOf('/')));
				if (!file.exists()) {
					file.mkdirs();
				}
				mOutputStream = new BufferedOutputStream(new FileOutputStream(new File(
						mLocalPath + "~tmp")));
				
			} catch (Exception e) {
				cancel();
				mOutputStream = null;
				if (mListener != null) {
					mListener.onFailed(mIconUrl, -1, this);
					// Clearing the listener keeps later loader callbacks from reporting this
					// failure a second time.
					mListener = null;
				}
			}			
			
			super.doRun();
		}
	}
	
	
	public interface OnLoadIconListener {
		public void onSuccess(String url, String path, IconBox box);
		public void onFailed(String url, int errCode, IconBox box);
	}
}
