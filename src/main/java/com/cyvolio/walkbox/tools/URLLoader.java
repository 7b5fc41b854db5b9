/*
 * Builds a URL with encoded query arguments and a cookie string, then runs one GET or POST request
 * on a background task and reports through listeners. Each load call copies the current cookies
 * and listeners into a fresh URLLoaderTask. The task runs as an AsyncTask, or on a plain Thread if
 * execute throws. It opens the connection with session cookies appended, reads the whole body into
 * memory, then calls the header listener and then the completed listener. Failures go to the error
 * listener instead, so one request ends in at most one of the error and completed callbacks.
 */
package com.cyvolio.walkbox.tools;

import android.os.AsyncTask;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.ProtocolInfo;
import com.cyvolio.walkbox.protocol.user.UserInfo;
import com.cyvolio.walkbox.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class URLLoader {
	private static final String TAG = "URLLoader";
	
	private String mUrl = null;
	/**
	 * Counts the query arguments added so far, so the first gets '?' and later ones '&'; setUrl
	 * does not reset it.
	 */
	private int mArgc = 0;
	
	private String mCookies = null;
	
	private OnLoadHeaderCompletedListener mHeaderCompletedListener = null;
	private OnLoadCompletedListener mCompletedListener = null;
	private OnLoadErrorListener mErrorListener = null;
	
	public static interface OnLoadHeaderCompletedListener {
		public void onHeaderCompleted (Map<String, List<String>> headerFields);
	}
	
	public static interface OnLoadCompletedListener {
		public void onCompleted (byte[] b, int responseCode);
	}
	
	public static interface OnLoadErrorListener {
		public void OnError (int error);
	}
	
	/**
	 * Listeners, cookies and method are copied at creation, so setters called after a load starts
	 * do not reach this task. The URL, by contrast, is read from the outer field when the
	 * connection opens.
	 */
	private class URLLoaderTask extends AsyncTask implements Runnable {
		private HttpURLConnection mHttpConn = null;
		
	    private OnLoadHeaderCompletedListener mHeaderCompletedListener = null;
	    private OnLoadCompletedListener mCompletedListener = null;
	    private OnLoadErrorListener mErrorListener = null;
	    
	    
	    private String mRequestCookies;
	    private String mContent = null;
	    private String mHttpMethod;
	    
	    public URLLoaderTask (String cookies
	    		, String method
	    		, OnLoadHeaderCompletedListener headerCompletedListener
	    		, OnLoadCompletedListener completedListener
	    		, OnLoadErrorListener errorListener
	    		, String strContent) {
	    	mHttpConn = null;
	    	
	    	mRequestCookies = cookies;
	    	mHeaderCompletedListener = headerCompletedListener;
	    	mCompletedListener = completedListener;
	    	mErrorListener = errorListener;
	    	mContent = strContent;
	    	mHttpMethod = method;
	    }
		
		public void run () {
			InputStream is = null;
			byte[] b = new byte[1024];
			ByteArrayOutputStream bos = new ByteArrayOutputStream (1024);
			int nResponseCode = 0;
			
			// Any method other than GET, in any letter case, is sent as POST with mContent as the
			// body.
			if (mHttpMethod.equalsIgnoreCase("GET")) {
				openConnection ("GET", null);
			} else {
				openConnection ("POST", mContent);
			}
			
			// A null connection means openConnection has already reported its error, so nothing
			// more is sent.
			if (mHttpConn != null) {
				if (mHttpMethod.equalsIgnoreCase("GET")) {
					try {
						Util.log (TAG, " start getInputStream");
						is = mHttpConn.getInputStream();
						Util.log (TAG, "/**************************************************/");
						Util.log (TAG, "getInputStream: " + is);
						Util.log (TAG, "HttpConnection: " + mHttpConn);
						Util.log (TAG, "/**************************************************/");
						int n = 0;
						// Reading stops early if the network goes down, and that case is reported
						// as 200000008 rather than handing over a partial body.
						while (FeedBox.isNetEnable () && (n = is.read(b)) != -1) {
							bos.write(b, 0, n);
						}
						
						if (!FeedBox.isNetEnable ()) {
							closeConnection (is);
							if (mErrorListener != null) mErrorListener.OnError (200000008);
							return ;
						}
	        		} catch (Exception e) {
	        			closeConnection (is);
	        			if (mErrorListener != null) mErrorListener.OnError(200000002);
	        			return ;
	        		}
				} else {
					try {
	                	OutputStream os = mHttpConn.getOutputStream();
	                	// The body is encoded with the platform default charset; a null body
	                	// throws here and is reported as 200000002.
	                	os.write(mContent.getBytes());
	                	os.flush();
	                	os.close();
	        			
	        			is = mHttpConn.getInputStream();
	        			
	        			int n = 0;
	                	while (FeedBox.isNetEnable () && (n = is.read(b)) != -1) {
	                		bos.write(b, 0, n);
	                	}
	                	
	                	if (!FeedBox.isNetEnable ()) {
	                		closeConnection (is);
	        				if (mErrorListener != null) mErrorListener.OnError (200000008);
	        				return ;
	                	}
	        		} catch (Exception e) {
	        			closeConnection (is);
	        			if (mErrorListener != null) mErrorListener.OnError(200000002);
	        			return ;
	        		}
				}
				
				// Headers are delivered after the body is fully read and before the completed
				// callback.
				if (mHeaderCompletedListener != null) {
					mHeaderCompletedListener.onHeaderCompleted(mHttpConn.getHeaderFields());
				}
				
				try {
					// If the status cannot be read it stays 0, which DataLoader then reports as
					// 100000000.
					nResponseCode = mHttpConn.getResponseCode();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				closeConnection (is);
				

				if (mCompletedListener != null) {
					// Runs on the worker thread, not on the thread that called loadByGet or
					// loadByPost.
					mCompletedListener.onCompleted (bos.toByteArray(), nResponseCode);
				}
			}
		}
		
		/**
		 * Returns false after reporting 200000008 when the network is off, or 200000001 when the
		 * connection cannot be set up. In both cases mHttpConn is left null.
		 */
		private boolean openConnection (String method, String content) {
			if (!FeedBox.isNetEnable ()) {
				if (mErrorListener != null) mErrorListener.OnError (200000008);
				return false;
			} else {
				try {
	    			URL url = new URL(mUrl);
	    			
	    			mHttpConn = (HttpURLConnection)url.openConnection();
	    			mHttpConn.setRequestProperty("Referer", "http://www.app.example");
	    			mHttpConn.setRequestProperty("Keep-alive", "false");
	    			
	    			mHttpConn.setDoInput(true);
	    			mHttpConn.setUseCaches(false);
	    			mHttpConn.setConnectTimeout(30000); // milliseconds
	    			mHttpConn.setReadTimeout(30000); // milliseconds
	    			mHttpConn.setRequestMethod(method);
	    			
	    			if ("POST".equals(method)) {
	    				mHttpConn.setDoOutput(true);
	    				mHttpConn.setRequestProperty("Accept-Encoding", "");
	    			}
				} catch (Exception e) {
	    			if (mHttpConn != null) {
	    				mHttpConn.disconnect();
	    				mHttpConn = null;
	    			}
	    			
	    			if (mErrorListener != null) mErrorListener.OnError(200000001);
	    			return false;
	    		}
				
				// Caller cookies come first, then the client fields, then the user fields when
				// present, all joined with ';'. For example, "a=1" becomes
				// "a=1;peerid=...;clienttype=..." and so on.
				if (mRequestCookies == null) {
					mRequestCookies = "peerid=" + ProtocolInfo.mPeerID + ";"
							+ "clienttype=" + ProtocolInfo.mClientType + ";"
							+ "clientversion=" + ProtocolInfo.mClientVersion + ";"
							+ "clientoperationid=" + ProtocolInfo.mClientOperationID;
				} else {
					mRequestCookies += ";"
							+ "peerid=" + ProtocolInfo.mPeerID + ";"
							+ "clienttype=" + ProtocolInfo.mClientType + ";"
							+ "clientversion=" + ProtocolInfo.mClientVersion + ";"
							+ "clientoperationid=" + ProtocolInfo.mClientOperationID;
				}
				
				// User fields are added only when FeedBox returns user info.
				UserInfo userInfo = FeedBox.getUserInfo();
				if (userInfo != null) {
					mRequestCookies += ";"
							+ "userid=" + userInfo.mUserID + ";"
							+ "clientsessionid=" + userInfo.mSessionID + ";"
							+ "jumpkey=" + userInfo.mJumpKey + ";" 
							+ "xdriveid=" + userInfo.mXDriveID;
				}
				
				if (mRequestCookies != null) {
					mHttpConn.setRequestProperty("Cookie", mRequestCookies);
				}

    			return true;
			}
		}
		
		/**
		 * Each close sits in its own try, so a null or failing stream, as after an early
		 * exception, still lets the connection be disconnected.
		 */
		private void closeConnection (InputStream is) {
			Util.log (TAG, "/**************************************************/");
			
			try {
				Util.log (TAG, "closeInputStream: " + is);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				Util.log (TAG, "HttpConnection: " + mHttpConn);
	        	mHttpConn.disconnect();
	        	mHttpConn = null;
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
			
			Util.log (TAG, "/**************************************************/");
		}

		@Override
		protected Object doInBackground(Object... params) {
			run ();
			return null;
		}
	}
	
	public void setUrl (String strUrl) {
		mUrl = strUrl;
		
		Util.log (TAG, "setUrl: " + mUrl);
	}

	/**
	 * Ignored until setUrl has set a base. The value is URL-encoded with the platform default
	 * charset, e.g. addArg("q", "a b") appends "?q=a+b" the first time and "&q=a+b" after that.
	 */
	public void addArg (String strKey, String strValue) {
		if (mUrl != null) {
			if (mArgc == 0) {
				mUrl += "?";
			} else {
				mUrl += "&";
			}
			
			mUrl += strKey;
			mUrl += "=";
			mUrl += URLEncoder.encode(strValue);
			
			mArgc++;
			
			Util.log (TAG, "addArg " + mArgc + ": " + mUrl);
		}
	}
	
	/**
	 * Pieces are joined with ';' in call order, and the result is copied into each task created
	 * afterwards.
	 */
	public void addCookie (String strCookie) {
		if (mCookies == null) {
			mCookies = strCookie;
		} else {
			mCookies += ";";
			mCookies += strCookie;
		}
		
		Util.log(TAG, "addCookie: " + mCookies);
	}
	
	/**
	 * The network is checked here and again when the task opens the connection; either check
	 * failing reports 200000008.
	 */
	public void loadByGet () {
		if (!FeedBox.isNetEnable ()) {
			if (mErrorListener != null) mErrorListener.OnError (200000008);
		} else {
			URLLoaderTask task = new URLLoaderTask (mCookies
		    		, "GET"
		    		, mHeaderCompletedListener
		    		, mCompletedListener
		    		, mErrorListener
		    		, null);
			try {
				// If the AsyncTask cannot be started, the same task runs on a new plain thread.
				task.execute((Object[]) null);
            } catch (Exception e) {
            	Thread thread = new Thread(task);
            	thread.start();
            }
		}
	}
	
	public void loadByPost (String strContent) {
		if (!FeedBox.isNetEnable ()) {
			if (mErrorListener != null) mErrorListener.OnError (200000008);
		} else {
			URLLoaderTask task = new URLLoaderTask (mCookies
		    		, "POST"
		    		, mHeaderCompletedListener
		    		, mCompletedListener
		    		, mErrorListener
		    		, strContent);
			try {
				task.execute((Object[]) null);
            } catch (Exception e) {
            	Thread thread = new Thread(task);
            	thread.start();
            }
		}
	}
	
	/**
	 * Listeners must be set before loadByGet or loadByPost, because each task copies them when it
	 * is created.
	 */
	public void setOnLoadHeaderCompletedListener (OnLoadHeaderCompletedListener headerCompletedListener) {
		mHeaderCompletedListener = headerCompletedListener;
	}
	
	public void setOnLoadCompletedListener (OnLoadCompletedListener completedListener) {
		mCompletedListener = completedListener;
	}
	
	public void setOnLoadErrorListener (OnLoadErrorListener errorListener) {
		mErrorListener = errorListener;
	}
}
