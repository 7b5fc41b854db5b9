/*
 * Runs one HTTP request through a UrlLoader and reports a single result to an OnCompletedListener.
 * With a local path, the body is written to that file chunk by chunk as it arrives; without one,
 * the body reaches the completion handler in memory. On HTTP 200 the DataLoaderParser, if set,
 * produces the result and error code; otherwise the local path is the result. Each report clears
 * mListener, and cancel clears it first, so later paths report nothing.
 */
package com.cyvolio.walkbox.protocol.image.tools;

import com.cyvolio.walkbox.utils.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class DataLoader implements IRunner {
	private static final String TAG = "DataLoader";
	private String mLocalPath;
	private UrlLoader mLoader;
	private String mCookies;
	private OnCompletedListener mListener;
	private BufferedOutputStream mOutputStream;
	private DataLoaderParser mParser;

	public DataLoader(String localPath, String url, DataLoaderParser parser,
			OnCompletedListener listener) {
		mListener = listener;
		mParser = parser;
		mLoader = new UrlLoader(url);
		mLocalPath = localPath;
	}

	@Override
	public void cancel() {
		mListener = null;
		mLoader.cancel();
	}

	public void addArgument(String name, String value) {
		mLoader.addArgument(name, value);
	}

	/**
	 * Cookies join into one value, e.g. a=1 then b=2 gives a=1;b=2, which is sent as the Cookie
	 * header when run starts.
	 */
	public void addCookie(String name, String value) {
		if (mCookies == null) {
			mCookies = name + "=" + value;
		} else {
			mCookies += ";" + name + "=" + value;
		}
	}

	protected void setHeader(String name, String value) {
		mLoader.setHeader(name, value);
	}

	/**
	 * Only POST, or GET with no body, reaches the loader; any other pair is ignored and the loader
	 * keeps its earlier method.
	 */
	public void setHttpMethod(String httpMethod, String postContent) {
		if ("POST".equals(httpMethod) || ("GET".equals(httpMethod) && postContent == null)) {
			mLoader.setHttpMethod(httpMethod, postContent);
		}
	}

	@Override
	public void run() {
		if (mLocalPath != null) {
			// The directory is everything before the last '/', e.g. /x/y/z.jpg gives /x/y, so the
			// path must contain a '/'.
			File dir = new File(mLocalPath.substring(0, mLocalPath.lastIndexOf('/')));
			if (!dir.exists()) {
				dir.mkdirs();
			}
			try {
				mOutputStream = new BufferedOutputStream(new FileOutputStream(new File(mLocalPath)));
			} catch (FileNotFoundException e) {
				Util.log(TAG, "创建文件出错");
				if (mListener != null) {
					mListener.onCompleted(-1, null, this);
					mListener = null;
				}
				return;
			}
		}

		// Applied at run time, so the joined cookies replace any Cookie header given through
		// setHeader.
		if (mCookies != null) {
			mLoader.setHeader("Cookie", mCookies);
		}
		mLoader.setOnErrorListener(new UrlLoader.OnErrorListener() {
			@Override
			public void onError(int errCode, UrlLoader loader) {
				if (mOutputStream != null) {
					try {
						mOutputStream.close();
					} catch (IOException e) {
						Util.log(TAG, "关闭文件出错");
					}
				}
				if (mListener != null) {
					mListener.onCompleted(errCode, null, DataLoader.this);
					mListener = null;
				}
			}
		});
		mLoader.setOnCompletedListener(new UrlLoader.OnCompletedListener() {
			@Override
			public void onCompleted(int responseCode, Map<String, List<String>> headers,
					byte[] content, UrlLoader loader) {
				if (mOutputStream != null) {
					try {
						mOutputStream.close();
					} catch (IOException e) {
						Util.log(TAG, "关闭文件出错");
					}
				}
				// Codes other than 200 pass through with a null object, e.g. a 206 gives errcode
				// 206; on 200 the code becomes 0 unless a parser sets another.
				int errcode = responseCode;
				Object obj = null;
				if (HttpURLConnection.HTTP_OK == responseCode) {
					errcode = 0;
					if (mParser != null) {
						mParser.parse(headers, content);
						obj = mParser.getParseResult();
						errcode = mParser.getErrCode();
					} else {
						obj = mLocalPath;
					}
				}

				if (mListener != null) {
					mListener.onCompleted(errcode, obj, DataLoader.this);
					mListener = null;
				}
			}
		});

		if (mLocalPath != null) {
			// With this listener UrlLoader hands each chunk here instead of buffering it, so the
			// content passed on completion is empty and the file holds the body.
			mLoader.setOnReadListener(new UrlLoader.OnReadListener() {
				@Override
				public void onRead(byte[] data, int length) {
					try {
						synchronized (TAG) {
							Util.log(TAG, "写入文件中..." + length);
							mOutputStream.write(data, 0, length);
							mOutputStream.flush();
						}
					} catch (IOException e) {
						Util.log(TAG, "写入文件出错");
						// The interrupt makes UrlLoader stop reading, and the failed write is
						// reported here with -1, so UrlLoader's later callback reports nothing.
						if (mListener != null) {
							mListener.onCompleted(-1, null, DataLoader.this);
							mListener = null;
						}
						Thread.currentThread().interrupt();
					}
				}
			});
		}
		// Blocks until the request ends; every callback above runs on this thread before it
		// returns.
		mLoader.run();
	}

	public interface OnCompletedListener {
		public void onCompleted(int errcode, Object obj, DataLoader loader);
	}

	/**
	 * parse leaves its result in mResult and its code in mErrCode, which stays 0 unless set;
	 * DataLoader reads both right after parse returns.
	 */
	public static abstract class DataLoaderParser {
		protected Object mResult;
		protected int mErrCode;

		public abstract void parse(Map<String, List<String>> headers, byte[] content);

		public final Object getParseResult() {
			return mResult;
		}

		public final int getErrCode() {
			return mErrCode;
		}
	}
}
