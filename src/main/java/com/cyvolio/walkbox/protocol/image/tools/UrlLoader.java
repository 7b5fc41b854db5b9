/*
 * Performs one blocking HTTP request on the calling thread. Arguments, headers, method, body and
 * timeouts are set first. run then opens the connection, writes any POST body and reads the
 * response in 16384-byte chunks. It ends with onCompleted, giving the code, headers and body, or
 * with onError(-1). A read listener takes each chunk in place of the in-memory buffer. After
 * cancel, the request is not started if it has not begun, and neither onCompleted nor onError is
 * called.
 */
package com.cyvolio.walkbox.protocol.image.tools;

import com.cyvolio.walkbox.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UrlLoader implements IRunner {
	private static final String TAG = "URLLoader";

	/**
	 * Volatile, so a cancel from another thread is seen by the thread inside run.
	 */
	private volatile boolean mCancel;
	private int mConnectionTimeOut;
	private int mReadTimeOut;

	private String mUrl;
	private HttpURLConnection mHttpConn;
	private Map<String, String> mHttpHeaders;

	private OnCompletedListener mOnCompletedListener;
	private OnErrorListener mOnErrorListener;
	private OnReadListener mOnReadListener;

	/**
	 * Milliseconds: 12 s to connect and 24 s to wait on a read.
	 */
	private static final int DEFAULT_CONNECT_TIME_OUT = 12000;
	private static final int DEFAULT_READ_TIME_OUT = 24000;

	private String mHttpMethod;
	private String mPostContent;

	public UrlLoader(String url) {
		mUrl = url;
		mHttpHeaders = new Hashtable<String, String>();
		mConnectionTimeOut = DEFAULT_CONNECT_TIME_OUT;
		mReadTimeOut = DEFAULT_READ_TIME_OUT;
	}

	/**
	 * Appends name=value as given, with ? for the first argument and & after, e.g. x with a=1 then
	 * b=2 gives x?a=1&b=2; null or empty names and null values are only logged.
	 */
	public void addArgument(String name, String value) {
		if (name != null && value != null && !name.equals("")) {
			int index = mUrl.indexOf('?');
			if (-1 == index) {
				mUrl += "?";
			} else {
				mUrl += "&";
			}
			mUrl += name + "=" + value;
		} else {
			Util.log(TAG, "addArgument the parameters are wrong!");
		}
	}

	public void setHttpMethod(String httpMethod, String httpPostContent) {
		mHttpMethod = httpMethod;
		mPostContent = httpPostContent;
	}

	/**
	 * Null names are ignored; a later value for the same name replaces the earlier one.
	 */
	public void setHeader(String headerName, String headerValue) {
		if (headerName != null) {
			mHttpHeaders.put(headerName, headerValue);
		}
	}

	/**
	 * Only sets the flag, which sailing checks before starting and before each callback; a read in
	 * progress stops only on a thread interrupt.
	 */
	public void cancel() {
		synchronized (this) {
			if (!mCancel)
				mCancel = true;
		}
	}

	public void setTimeOut(int connetionTimeOut, int readTimeOut) {
		if (connetionTimeOut > 0)
			mConnectionTimeOut = connetionTimeOut;
		if (readTimeOut > 0)
			mReadTimeOut = readTimeOut;
	}

	public void setOnCompletedListener(OnCompletedListener listener) {
		mOnCompletedListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	public void setOnReadListener(OnReadListener listener) {
		mOnReadListener = listener;
	}

	public interface OnCompletedListener {
		public void onCompleted(int responseCode, Map<String, List<String>> headers,
				byte[] content, UrlLoader loader);
	}

	public interface OnErrorListener {
		public void onError(int errCode, UrlLoader loader);
	}

	public interface OnReadListener {
		public void onRead(byte[] data, int length);
	}

	public void run() {
		try {
			sailing();
			// Pauses 200 ms after each request. An interrupt during the pause is kept.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Each failure closes what was opened and reports -1 through onError unless cancelled.
	 */
	private void sailing() {
		if (mCancel)
			return;

		Util.log("JustGo", "" + mUrl);
		if (!openConnection()) {
			if (mOnErrorListener != null && !mCancel)
				mOnErrorListener.onError(-1, this);
			return;
		}
		// For POST, mPostContent must not be null; its bytes use the platform's default charset.
		if ("POST".equals(mHttpMethod)) {
			OutputStream outputStream = null;
			try {
				outputStream = mHttpConn.getOutputStream();
				outputStream.write(mPostContent.getBytes());
				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {
				closeConnection(null, outputStream);
				if (mOnErrorListener != null && !mCancel)
					mOnErrorListener.onError(-1, this);
				return;
			}
		}

		InputStream inputStream = null;
		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream(1024);
		int responseCode;
		Map<String, List<String>> headers;

		byte[] content;
		try {
			// For an error status such as 404, getInputStream throws, so the request ends in
			// onError(-1) rather than onCompleted.
			responseCode = mHttpConn.getResponseCode();
			headers = mHttpConn.getHeaderFields();
			inputStream = mHttpConn.getInputStream();

			// The same array is passed to onRead for every chunk, so only its first length bytes
			// are new, and it is overwritten by the next read.
			byte[] buffer = new byte[0x4000];
			do {
				// An interrupt stops the read, and the partial body is then reported as an error.
				if (Thread.currentThread().isInterrupted())
					throw new IOException("interrupted");
				int c = inputStream.read(buffer);
				if (-1 == c) {
					break;
				}
				if (mOnReadListener != null) {
					mOnReadListener.onRead(buffer, c);
				} else {
					byteOutput.write(buffer, 0, c);
				}
			} while (true);
			content = byteOutput.toByteArray();
			// 过大的文件会不断扩展内存...
			byteOutput.close();
		} catch (Exception e) {
			closeConnection(inputStream, byteOutput);
			if (mOnErrorListener != null && !mCancel)
				mOnErrorListener.onError(-1, this);
			return;
		}

		closeConnection(inputStream, null);
		if (mOnCompletedListener != null && !mCancel)
			mOnCompletedListener.onCompleted(responseCode, headers, content, this);
	}

	/**
	 * Prepares the connection without sending anything; headers from setHeader are applied before
	 * the fixed Referer, so a Referer set there is replaced.
	 */
	private boolean openConnection() {
		try {
			URL url = new URL(mUrl);
			mHttpConn = (HttpURLConnection) url.openConnection();
			mHttpConn.setDoInput(true);
			mHttpConn.setUseCaches(false);
			Set<String> keys = mHttpHeaders.keySet();
			for (String key : keys) {
				mHttpConn.setRequestProperty(key, mHttpHeaders.get(key));
			}
			mHttpConn.setRequestProperty("Referer", "http://cloud-drive.example");
			mHttpConn.setConnectTimeout(mConnectionTimeOut);
			mHttpConn.setReadTimeout(mReadTimeOut);

			// An unknown method name raises ProtocolException, so openConnection returns false and
			// the request ends in onError.
			mHttpConn.setRequestMethod(mHttpMethod);
			if ("POST".equals(mHttpMethod)) {
				mHttpConn.setDoOutput(true);
			}
			return true;
		} catch (MalformedURLException error) {
			closeHttpConnection();
			return false;
		} catch (ProtocolException e) {
			closeHttpConnection();
			return false;
		} catch (IOException e) {
			closeHttpConnection();
			return false;
		}
	}

	/**
	 * Either stream may be null; close failures are ignored before the connection is dropped.
	 */
	private void closeConnection(InputStream inputStream, OutputStream outputStream) {
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
			}
		}
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
			}
		}
		closeHttpConnection();
	}

	private void closeHttpConnection() {
		if (mHttpConn != null) {
			mHttpConn.disconnect();
			mHttpConn = null;
		}
	}
}
