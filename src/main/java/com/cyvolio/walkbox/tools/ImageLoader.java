/*
 * Downloads a URL by GET and writes an HTTP 200 body to a file path, creating any missing parent
 * directories. It then tells an ImageLoaderListener the outcome code, where 0 means the write
 * finished without an IOException.
 */
package com.cyvolio.walkbox.tools;

import com.cyvolio.walkbox.utils.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

public class ImageLoader {
	private static final String TAG = "ImageLoader";
	private int mError = 0;
	
	private ImageLoaderListener mListener;
	private String mFilePath;
	
	public static interface ImageLoaderListener {
		public void loadCompleted (int error);
	}
	
	public ImageLoader () {
		Util.log (TAG, "ImageLoader");
		
	}
	
	public void loadURLByGet (String strUrl, String strFilePath, ImageLoaderListener listener) {
		mListener = listener;
		mFilePath = strFilePath;
		// Reset for each load so that a code from an earlier download is not reported again.
		mError = 0;
		
		URLLoader urlLoader = new URLLoader ();
		
		urlLoader.setUrl(strUrl);
		
		urlLoader.setOnLoadCompletedListener(new URLLoader.OnLoadCompletedListener () {
			public void onCompleted(byte[] b, int responseCode) {
				Util.log (TAG, "onCompleted responseCode: " + responseCode);
				if (HttpURLConnection.HTTP_OK == responseCode) {
					// The path must contain a '/', and everything before the last one is the
					// directory, e.g. "/data/img/a.png" gives "/data/img".
					int i = mFilePath.lastIndexOf('/');
					File fileDir = new File (mFilePath.substring(0, i));
					if (!fileDir.exists()) {
						fileDir.mkdirs();
					}
					try {
						BufferedOutputStream os = new BufferedOutputStream (new FileOutputStream (new File (mFilePath)));
						try {
							os.write(b);
							os.flush();
						} finally {
							os.close();
						}
						// This check only logs, and the listener still gets 0 whether or not the
						// file is found.
						if (Util.isFileExist(mFilePath)) {
							Util.log (TAG, "save ok " + mFilePath);
						} else {
							Util.log (TAG, "save fail " + mFilePath);
						}
					} catch (IOException e) {
						mError = 200000007;
					}
				} else {
					// Unlike DataLoader, the status is passed on unchanged, e.g. 304 stays 304.
					mError = responseCode;
				}
				if (mListener != null) mListener.loadCompleted (mError);
			}
		});
		
		urlLoader.setOnLoadErrorListener(new URLLoader.OnLoadErrorListener () {
			public void OnError(int error) {
				mError = error;
				Util.log (TAG, "OnError " + mError);
				if (mListener != null) mListener.loadCompleted (mError);
			}
		});
		
		urlLoader.loadByGet();
	}
}
