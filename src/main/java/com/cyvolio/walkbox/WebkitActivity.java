/*
 * Hosts a WebView that loads the URL and title given in the launch intent. It preloads the app's
 * client and session values as cookies and exposes a JavaScript bridge under the name "feedbox".
 * onCreate syncs the cookies before loading, and the WebViewClient records each started page's URL
 * in mPageUrl, which the bridge checks before handing cookies to script. Bridge calls arrive on
 * WebView's background bridge thread and are forwarded to mHandler, which shows a toast, sets the
 * result and finishes for the account-binding flows. onDestroy pauses the WebView, wipes every
 * cookie and destroys it.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.ProtocolInfo;
import com.cyvolio.walkbox.protocol.user.UserInfo;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.utils.XLTextView;

import java.lang.reflect.Method;
import java.util.Locale;

public class WebkitActivity extends Activity {
	private static final String TAG = "WebkitActivity";
	
	/**
	 * On a successful binding, the caller receives this result code together with the bridge's
	 * code and message under these two extra keys.
	 */
	public static final int BIND_WEIBO_COMPLETE = 4567;
	public static final String BIND_WEIBO_CODE_INDEX = "error_code_index";
	public static final String BIND_WEIBO_MESSAGE_INDEX = "error_message_index";
	
	private static final String URL_INDEX = "url_index"; 
	private static final String TITLE_INDEX = "title_index";
	private static final String JS_NAME = "feedbox";
	
	/**
	 * Each binding launcher opens the same connect page, with a state parameter naming the
	 * provider.
	 */
	public static void startBindSinaWeiboForResult(Activity act, int requestCode){
		// 绑定新浪
		startWebkitForResult(act, "http://svr.oauth.netdisk.example/cooperate/connect?state=sinaweibo_android", "绑定新浪微博", requestCode);
	}
	
	public static void startBindQWeiboForResult(Activity act, int requestCode){
		// 绑定腾讯
		startWebkitForResult(act, "http://svr.oauth.netdisk.example/cooperate/connect?state=qweibo_android", "绑定腾讯微博", requestCode);
	}
	
	/**
	 * A request code of -1 makes startActivityForResult act like a plain start, so the caller gets
	 * no result back.
	 */
	public static void startWebkit(Activity act, String url, String title){
		startWebkitForResult(act, url, title, -1);
	}
	
	public static void startWebkitForResult(Activity act, String url, String title, int requestCode){
		Intent intent = new Intent();
		intent.setClass(act, WebkitActivity.class);
		intent.putExtra(URL_INDEX, url);
		intent.putExtra(TITLE_INDEX, title);
		act.startActivityForResult(intent, requestCode);
	}
	
	private ImageView mImageBack;
	private TextView mTitle;
	private WebView mWebView;
	private volatile String mPageUrl;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_webkit);
		
		syncCookies();
		
		Intent intent = getIntent();
		String url = intent.getStringExtra(URL_INDEX);
		String title = intent.getStringExtra(TITLE_INDEX);
		
		mImageBack = (ImageView) findViewById(R.id.fb_webkit_back);
		mImageBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.hiddenInput(WebkitActivity.this, v);
				finish();
			}
		});
		
		mTitle = (XLTextView) findViewById(R.id.fb_webkit_title);
		if(title != null){
			mTitle.setText(title);
		}
		
		mWebView = (WebView) findViewById(R.id.fb_webkit_webview);
		// The cache is cleared on every launch, so each page load starts fresh.
		mWebView.clearCache(true);
		WebSettings ws = mWebView.getSettings();
		ws.setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient(){
		    @Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		        // This URL is written here on the UI thread and read by the bridge on another
		        // thread, which is why the field is volatile.
		        mPageUrl = url;
		        super.onPageStarted(view, url, favicon);
		    }

		    // Any URL containing the preview path is swallowed by returning true without loading
		    // it. Every other URL is loaded in this same WebView rather than handed to another
		    // app.
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        Util.log(TAG, "loadUrl: "+url);
		        // 预览页面不在此加载
		        if (url != null && url.contains("netdisk.example/preview")) {
		            return true;
		        }
		        view.loadUrl(url);
		        return true;
		    }
		});
		mWebView.addJavascriptInterface(new JsCover(), JS_NAME);
		mWebView.loadUrl(url);
	}
	
	@Override
	public void onDestroy(){
		
		// onPause is called through reflection, and any failure, such as the method not being
		// found, is silently ignored before the cookies are cleared and the view is destroyed.
		try {
	        Class<?> c = mWebView.getClass();
	        Method m = c.getMethod("onPause");
	        m.setAccessible(true);
	        m.invoke(mWebView);
	    } 
	    catch(Exception e) {
	    }
	    
		clearCookies();
		mWebView.destroy();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The cookie string is split on ';' and each name=value pair is set on both hosts with an
	 * explicit domain attribute. For example, "peerid=A;clienttype=B" becomes two cookies per
	 * host. sync then flushes them to storage.
	 */
	protected void syncCookies(){
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		String cookiestrig = getCookies();
		String s[] = cookiestrig.split(";");
		for(String cookie : s){
			cookieManager.setCookie("netdisk.example", cookie+";domain=netdisk.example");
			cookieManager.setCookie("vendor.example", cookie+";domain=vendor.example");
		}
		CookieSyncManager.getInstance().sync();
	}
	
	/**
	 * Unlike syncCookies, this sets each pair only for the given URL and adds no domain attribute.
	 */
	protected void syncCookie(String url){
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		String cookiestrig = getCookies();
		String s[] = cookiestrig.split(";");
		for(String cookie : s){
			cookieManager.setCookie(url, cookie);
		}
		CookieSyncManager.getInstance().sync();
	}
	
	/**
	 * Removes session and persistent cookies for every site, not only the two hosts set above.
	 */
	protected void clearCookies(){
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeSessionCookie();
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}
	
	/**
	 * The comparison ignores case and accepts either the exact host or a subdomain. The leading
	 * dot in the suffix check stops a host that merely ends in the same letters from matching.
	 * Null URLs and URLs without a host return false.
	 */
	private static boolean isCookieDomainUrl(String url){
		if(url == null){
			return false;
		}
		String host = Uri.parse(url).getHost();
		if(host == null){
			return false;
		}
		host = host.toLowerCase(Locale.US);
		return host.equals("netdisk.example") || host.endsWith(".netdisk.example")
				|| host.equals("vendor.example") || host.endsWith(".vendor.example");
	}
	
	/**
	 * Builds a ';'-separated name=value string from the static ProtocolInfo values. The user's id,
	 * session, jump key and drive id are appended only when a user info object exists. Values are
	 * concatenated as-is, without encoding.
	 */
	private String getCookies(){
		String str = "peerid="+ProtocolInfo.mPeerID
					+";clienttype="+ProtocolInfo.mClientType
					+";clientversion="+ProtocolInfo.mClientVersion
					+";clientoperationid="+ProtocolInfo.mClientOperationID;
		
		UserInfo userInfo = FeedBox.getUserInfo();
		if(userInfo != null){
			str += ";userid="+userInfo.mUserID
                +";clientsessionid="+userInfo.mSessionID
                +";jumpkey="+userInfo.mJumpKey
                +";xdriveid="+userInfo.mXDriveID;
		}
		
		return str;
	}
	
	@Override
	public void finalize() throws Throwable {
		Util.log("FBI", ""+this);
		super.finalize();
	}
	
	private static final int EVENT_BIND_WEIBO_COMPLETE = 11;
	private static final int EVENT_BIND_WEIBO_ERROR = 12;
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			
			// Success shows a toast, returns BIND_WEIBO_COMPLETE with the bridge's code and
			// message as extras, and closes the screen.
			if(EVENT_BIND_WEIBO_COMPLETE == msg.what){
				Toast.makeText(WebkitActivity.this, "成功绑定您的微博帐号", Toast.LENGTH_SHORT).show();
				
				Intent intent = new Intent();
				intent.putExtra(BIND_WEIBO_CODE_INDEX, msg.arg1);
				intent.putExtra(BIND_WEIBO_MESSAGE_INDEX, (String)msg.obj);
				setResult(BIND_WEIBO_COMPLETE, intent);
				finish();
			}else if(EVENT_BIND_WEIBO_ERROR == msg.what){
				
				// A null or blank message from the page is replaced with the default failure text
				// before the toast is shown and the screen closes.
				String errMessage = "";
				if(msg.obj != null){
					errMessage = (String)msg.obj;
				}
				
				if(errMessage.trim().length() == 0){
					errMessage = "绑定微博帐号失败";
				}
				Toast.makeText(WebkitActivity.this, errMessage, Toast.LENGTH_SHORT).show();
				finish();
			}
		};
	};

	/**
	 * Page script calls these methods through the "feedbox" object. They run off the UI thread, so
	 * UI work is posted to mHandler.
	 */
	protected class JsCover {
		/**
		 * Script gets an empty string unless the page that last started loading is on one of the
		 * two cookie hosts.
		 */
		public String getFeedBoxCookies(){
			if(!isCookieDomainUrl(mPageUrl)){
				return "";
			}
			return getCookies();
		}
		
		public void onWeiboComplete_andMessage(int code, String message){
			Util.log(TAG, "On bind completed!["+code+", "+message+"]");
			// A code of 0 counts as success; any other code is routed to the error path with its
			// message.
			if(code == 0){
				mHandler.obtainMessage(EVENT_BIND_WEIBO_COMPLETE, code, 0, message).sendToTarget();
			}else{
				mHandler.obtainMessage(EVENT_BIND_WEIBO_ERROR, code, 0, message).sendToTarget();
			}
		}
		
		public void onWeiboError_andMessage(int code, String message){
			mHandler.obtainMessage(EVENT_BIND_WEIBO_ERROR, code, 0, message).sendToTarget();
		}
		
		public void log(String log){
			Util.log(TAG, ""+log);
		}
	}
	

}
