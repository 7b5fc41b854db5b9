/*
 * Settings screen that shows cache usage against total external storage, clears the cache after
 * confirmation, logs out, and opens the disclaimer. The cache size is measured in the background
 * by countCacheThread, which starts in onCreate. Clearing runs in clearTask, an AsyncTask that
 * shows a progress dialog the user cannot dismiss. Both paths post a Message carrying a
 * "cacheInfo" string to myHandler, which writes it into mCacheTextView on the UI thread. Logout
 * tells the service, clears the stored credentials and tasks, then finishes this screen and
 * MainActivity.
 */
package com.cyvolio.walkbox;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FileManager;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.utils.XLDialog;

public class SettingActivity extends BaseFeedBoxActivity {
	static private final String TAG ="SettingActivity";
	/**
	 * Command codes that CacheThread.run switches on.
	 */
	private static final int COUNT_CACHE = 1;
	private static final int CLEAR_CACHE = 2;
	/**
	 * Last size read from FileManager, written by background work. The clear button reads it, and
	 * while it is 0 the button only shows a toast.
	 */
	private long  curCache;
	
	private TextView mCacheTextView;
	private ImageView mImageBack;
	private ImageView mClearCacheImageView;
	private XLDialog mClearCacheDlg = null;
	
	private TextView  mVersion =null;
	private ImageView mLogout =null;
	private XLDialog  mLogoutDlg=null;
	private XLDialog  clearingDlg=null;
	private Button   mClearingBtn =null;
	
	private ImageView mDisclaimer =null;
	private View      mDisclaimerLayout = null;
	
	
	private FileManager mFileManager = new FileManager();
	private MyHandler myHandler=null;
	
	/**
	 * countCacheThread is started once, at the end of onCreate.
	 */
	private  CacheThread countCacheThread = new CacheThread(COUNT_CACHE);
	private  CacheThread clearCacheThread = new CacheThread(CLEAR_CACHE);
	
	public SettingActivity() {
		super(TAG);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		// Created here on the main thread, so the no-arg Handler binds to the main Looper. It must
		// exist before the count thread starts, because countCache sends to it.
		myHandler =new MyHandler();
				
		mImageBack = (ImageView)findViewById(R.id.setting_main_back);
		mCacheTextView=(TextView)findViewById(R.id.setting_show_cache_val);
		mClearCacheImageView=(ImageView)findViewById(R.id.setting_clear_cache_img);
		
		
		mVersion=(TextView)findViewById(R.id.setting_version_val);
		mLogout=(ImageView)findViewById(R.id.setting_logout_button);
		
		mDisclaimer =(ImageView)findViewById(R.id.setting_disclaimer_click);
		mDisclaimerLayout =(View)findViewById(R.id.setting_disclaimer);
		
		mImageBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				
			}
		});
		mClearCacheImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			    // Until the first count finishes, curCache is still 0, so a tap only shows the
			    // toast.
			    if(curCache==0){
			    	String tmpTxt ="没有缓存可清空";
			    	Toast.makeText(SettingActivity.this, tmpTxt, Toast.LENGTH_SHORT).show();
			    }else{
				    clearCache();
			    }
			}
		});
		
		mVersion.setText(R.string.version);
		mLogout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				doLogout();
					
			}
		});
		
		mDisclaimerLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				DisclaimerActivity.startDisclaimerActivity(R.raw.disclaimer, "免责声明", SettingActivity.this);
			}
		});
		
		mDisclaimer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				DisclaimerActivity.startDisclaimerActivity(R.raw.disclaimer, "免责声明", SettingActivity.this);
			}
		});
			
		new Thread(countCacheThread).start();
	}
	
	/**
	 * 清空缓存
	 */
	public void  clearCache(){
	    // Prevents a second confirmation dialog while one is already showing.
	    if (mClearCacheDlg ==null || !mClearCacheDlg.isShowing()) {
			mClearCacheDlg = new XLDialog(this);
			mClearCacheDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            public void onCancel(DialogInterface dialog) {
	            	// Clearing the field on cancel lets the next tap build a fresh dialog.
	            	mClearCacheDlg = null;
	            }
	        });
	        mClearCacheDlg.setXLTitle("温馨提示");
	        mClearCacheDlg.setXLText("清空缓存, 会导致上传列表中的任务无效, 是否继续?");
			mClearCacheDlg.addXLButtom("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (mClearCacheDlg !=null) {
						Util.log("", "onClick " + mFileManager
								+ " " + mCacheTextView + " " + dialog +" " + mClearCacheDlg);
				
						mClearCacheDlg.dismiss();
						// An AsyncTask can execute only once, so a used clearTask is replaced
						// by a new one first.
						if (clearTask.getStatus() != AsyncTask.Status.PENDING) {
							clearTask = newClearTask();
						}
						clearTask.execute();
						mClearCacheDlg = null;
					}
				}
			});
			mClearCacheDlg.addXLButtom("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (mClearCacheDlg != null) {
						mClearCacheDlg.dismiss();
						mClearCacheDlg = null;
					}
				}
			});

			mClearCacheDlg.show();
		}
	}
	
	/**
	 * 注销
	 */
	private void doLogout(){
		// Same single-dialog guard as clearCache.
		if (mLogoutDlg ==null || !mLogoutDlg.isShowing()) {
			mLogoutDlg = new XLDialog(this);
			mLogoutDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            public void onCancel(DialogInterface dialog) {
	            	mLogoutDlg = null;
	            }
	        });
	        mLogoutDlg.setXLTitle("确定注销?");
	        mLogoutDlg.setXLText(null);
	        mLogoutDlg.addXLButtom("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (mLogoutDlg !=null) {
						// Without a bound service, logout still goes ahead locally. A
						// RemoteException is printed and also does not stop the local steps.
						if (mFeedBoxService != null) {
							try {
								mFeedBoxService.logout();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						} else {
							Util.log(TAG, "doLogout: mFeedBoxService is null");
						}
				
						// Order: clear credentials and tasks and finish the parent first, then
						// finish this screen and MainActivity, then close the dialog.
						onLogoutOk();
						backToFirstActivity();
						mLogoutDlg.dismiss();
						mLogoutDlg = null;
					}
				}
			});
	        mLogoutDlg.addXLButtom("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (mLogoutDlg != null) {
						mLogoutDlg.dismiss();
						mLogoutDlg = null;
					}
				}
			});

	        mLogoutDlg.show();
		}
	}
	
	/**
	 * 退出账号成功
	 */
	public void onLogoutOk(){
		clearUserInfo();
		if (mFeedBoxService != null) {
			try {
				mFeedBoxService.clearAllTask();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
				
		// When this activity is embedded in a parent, the parent is finished too.
		if (getParent() != null)
			getParent().finish();
	}

	public void backToFirstActivity(){
		
		finish();
		// Relies on the static MainActivity.mCurrentInstance referring to a live instance.
		MainActivity.mCurrentInstance.finish();
	}
	
	/**
	 * 清除用户信息
	 */
	public void clearUserInfo() {
		// Mode 0 is private mode. The name and password are blanked, the save-password flag is set
		// to true, and commit writes the change synchronously.
		SharedPreferences pre = getSharedPreferences(getString(R.string.ui_userinfofilename), 0);
		SharedPreferences.Editor edit = pre.edit();

		edit.putString(getString(R.string.ui_username), "");
		edit.putString(getString(R.string.ui_password), "");
		edit.putBoolean(getString(R.string.ui_savepassword), true);

		edit.commit();
	}
	
	/**
	 * Replaced with a new task before each run, because an AsyncTask executes only once.
	 */
	AsyncTask<Void, Void, Void> clearTask = newClearTask();
	
	private AsyncTask<Void, Void, Void> newClearTask() {
		return new AsyncTask<Void, Void, Void>() {

		@Override
		protected Void doInBackground(Void... arg0) {
			doClearCache();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread and closes the progress dialog that onPreExecute opened.
			clearingDlg.dismiss();
			clearingDlg = null;
		}
		@Override
		protected void onPreExecute() {
			// Setting cancelable to false keeps the user from dismissing the dialog while the
			// clear is running.
			if (clearingDlg ==null || !clearingDlg.isShowing()) {
				clearingDlg = new XLDialog(SettingActivity.this);
				clearingDlg.setXLTitle("缓存清空中");
				clearingDlg.setXLText("请稍后...");
				clearingDlg.setCancelable(false);
				clearingDlg.show();
			}
		}		
		};
	}
	
	
	/**
	 * 清空缓存
	 */
	public void  doClearCache(){
		
		// Runs off the UI thread in doInBackground. The size is read again after clearing, so the
		// display shows whatever remains.
		mFileManager.clearCache();
		Message msg=new Message();
		Bundle bundle=new Bundle();
		curCache =mFileManager.getCacheSize();
		// The text is the cache size, a slash, then total external storage, each formatted by
		// byteConvert.
		String cacheInfo=Util.byteConvert(curCache)+"/"+Util.byteConvert(Util.getTotalExternalMemorySize());
		bundle.putString("cacheInfo", cacheInfo);
		msg.setData(bundle);
		myHandler.sendMessage(msg);
	}
	
	/**
	 * 统计缓存大小
	 */
	public void countCache(){
		// Same report as doClearCache without clearing; it runs on countCacheThread's thread.
		curCache =mFileManager.getCacheSize();
		String cacheInfo=Util.byteConvert(curCache)+"/"+Util.byteConvert(Util.getTotalExternalMemorySize());
		Message msg=new Message();
		Bundle bundle=new Bundle();
		bundle.putString("cacheInfo", cacheInfo);
		msg.setData(bundle);
		myHandler.sendMessage(msg);
	}
		
	class CacheThread implements Runnable{

		public CacheThread() {
		}
		/**
		 * dowhat selects the job; the no-arg constructor leaves doWhat at 0, so run does nothing.
		 */
		public CacheThread(int dowhat) {
			doWhat =dowhat;
		}		
		@Override
		public void run() {
			switch(doWhat){
	        case COUNT_CACHE:countCache();
	                break;
	        case CLEAR_CACHE:doClearCache();
	                break;
			}
			
		}
		private int doWhat ;
		
	}
	
	class MyHandler extends Handler{

		public MyHandler() {
		}
		public MyHandler(Looper l) {
			super(l);
		}		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Reads only the "cacheInfo" string and ignores msg.what.
			String cacheInfo =msg.getData().getString("cacheInfo");
			mCacheTextView.setText(cacheInfo);
		}

	}
}
