/*
 * Shows a screen for a remote file that has no in-app preview, and lets the user cache it locally,
 * follow the download and open the cached copy with another app. onCreate reads the File from the
 * intent extras and builds the views. onResume binds FeedBoxService and onPause unbinds it, so
 * mService exists only while the screen is visible. The cache button runs downloadFile, which
 * either finds an existing local copy or creates and starts a task and posts mTaskInfoUpdater.
 * That runnable polls once a second and hands success or failure to mTaskHandler, while isDowning
 * decides whether back and cancel must confirm through mStopDlg.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.FileManager;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.protocol.fileadapter.FileAdapterData;
import com.cyvolio.walkbox.protocol.report.ReportProtocol;
import com.cyvolio.walkbox.protocol.task.TaskInfo;
import com.cyvolio.walkbox.service.FeedBoxService;
import com.cyvolio.walkbox.service.IFeedBoxService;
import com.cyvolio.walkbox.utils.FileHandler;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.utils.XLDialog;
import com.cyvolio.walkbox.utils.XLProgressBar2;
import com.cyvolio.walkbox.utils.XLTextView;

import java.text.DecimalFormat;

public class UnknownFileViewerActivity extends Activity{
	private final static String TAG = "UnknownFileActivity";
	
	/**
	 * Key that startUnknownFileView writes the parcelable File under and onCreate reads it back
	 * from, so both sides must use this same constant.
	 */
	private static final String FILE = "FILE";

	/**
	 * What codes that mTaskInfoUpdater sends to mTaskHandler when polling sees a finished task;
	 * the next constant is the failure code.
	 */
	private static final int ACION_DOWNLOAD_SUCCESS = 0;

	private static final int ACTION_DOWNLOAD_FAILED = 1;
	
	private XLTextView mName;

	private File mFile;

	private RelativeLayout mBarLayout;

	private XLProgressBar2 mProgressBar;

	private TextView mPercent;

	private ImageView mCancel;

	/**
	 * Snapshot returned right after the task is created; the poller and both stop dialogs read its
	 * mTaskId, and it stays null until downloadFile succeeds.
	 */
	private TaskInfo mTaskInfo;
	protected IFeedBoxService mService;
	/**
	 * Holds the boolean result of bindService, so unbindService is called only after a bind that
	 * the system accepted.
	 */
	private boolean mIsServiceBinded;

	/**
	 * Confirm dialog shared by backToCancel and cancelTask; it is built lazily and set back to
	 * null after either button, so the next request builds it again.
	 */
	private XLDialog mStopDlg = null;
	
	private FeedBox mFeedBox;
	private ImageView mBackButton;
	private ImageView mCacheButton;
	private ImageView mOpenFile=null;
	
	/**
	 * True from task start until success, failure or a confirmed stop; while true, back asks
	 * before leaving.
	 */
	private boolean isDowning = false;
	/**
	 * Path of the cached copy, set when a file already exists or a download completes; the open
	 * button does nothing while it is null.
	 */
	private String mLocalPath = null;

	private RelativeLayout mRecommandLayout;
	private TextView mRecommandTV;

	DecimalFormat mfloatformat = new DecimalFormat("0.00");
	
	/**
	 * Launches this screen with the file parcelled into the extras that onCreate expects.
	 */
	public static void startUnknownFileView(Activity context,File file){
		Intent intent = new Intent();
		intent.setClass(context, UnknownFileViewerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable(FILE, file);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Expects extras put there by startUnknownFileView; the File drives the title, the
		// download and the recommendation lookup.
		mFile = getIntent().getExtras().getParcelable(FILE);
		mFeedBox = FeedBox.getInstance();
		initUI();
	}
	
	private void initUI() {
		setContentView(R.layout.unknown_file_viewer);
		mBackButton = (ImageView)findViewById(R.id.fv_back);
		mPercent = (TextView) findViewById(R.id.percent);
		mCancel = (ImageView) findViewById(R.id.cancel);
		mOpenFile = (ImageView) findViewById(R.id.open_file);
		mRecommandTV = (TextView)findViewById(R.id.fv_recommand_app);
		mRecommandLayout = (RelativeLayout)findViewById(R.id.recommand_layout);
		sp_iv = (ImageView)findViewById(R.id.unknow_file_sp_iv);
		mBackButton.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {  
                 backToCancel();
            }  
  });  
		mCacheButton = (ImageView)findViewById(R.id.fv_cache);
		mCacheButton.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {
            	// The download is reported before it starts, even when the file later turns out to
            	// be cached already.
            	ReportProtocol.reportFileDownload(mFile.mUserId,mFile.mNodeId);
            	downloadFile(mFile);
               
            }  
        });  
		mName = (XLTextView)findViewById(R.id.fv_titletext);
		mName.setText(mFile.mName);

		mProgressBar = (XLProgressBar2) findViewById(R.id.progress_bar);
		mBarLayout = (RelativeLayout) findViewById(R.id.bar_layout);

		mCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				cancelTask();
			}
		});
		
		mOpenFile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(mLocalPath!=null)
					openFile(mLocalPath);
			}
		});
		
		// Asks for an app suggestion based on the file name; the reply is delivered through
		// recommandHandler, which shows or hides the recommendation row.
		mFeedBox.getAdapter(mFile.mName, recommandHandler, "");
	}

	public void clearStatus() {
		mLocalPath = null;
	}
	/**
	 * If no download is running, leaves at once. Otherwise confirming stops the task, resets
	 * progress and finishes, while the cancel button only closes the dialog and keeps the download
	 * going.
	 */
	public void backToCancel() {
		if (isDowning) {
			if (mStopDlg != null) {
				mStopDlg.show();
			} else {
				mStopDlg = new XLDialog(UnknownFileViewerActivity.this);
		        mStopDlg.setXLTitle("温馨提示");
		        mStopDlg.setXLText("确定停止缓存到本地?");
		        mStopDlg.addXLButtom("确定", new DialogInterface.OnClickListener() {    
		            public void onClick(DialogInterface dialog, int which) {
		            	if (mStopDlg != null) { 
		            		mStopDlg.dismiss();
		            		mStopDlg = null;
		            		// The poller is removed before stopping, so no later poll can post a
		            		// success or failure message for a task the user just stopped.
		            		mTaskHandler.removeCallbacks(mTaskInfoUpdater);
		            		mProgressBar.setProgress(0);
		    				mPercent.setText("");
		    				mPercent.setVisibility(View.GONE);
		        			// Any failure here, including a service that is not connected, is only
		        			// printed, so the screen still finishes.
		        			try {
								mService.stopTask(mTaskInfo.mTaskId);
							} catch (Exception e) {
								e.printStackTrace();
							}
		            	}
		            	isDowning = false;
						clearStatus();
						finish();
		            }
		        });
		        mStopDlg.addXLButtom("取消", new DialogInterface.OnClickListener() {    
		            public void onClick(DialogInterface dialog, int which) {
		            	if (mStopDlg != null) {
		            		mStopDlg.dismiss();
		            		mStopDlg = null;
		            	}
		            }
		        });
		        mStopDlg.show();
			}
		} else {
			isDowning = false;
			clearStatus();
			finish();
		}
	}

	private void bindService() {
		if(!mIsServiceBinded) {
			Intent intent = new Intent();
			intent.setClass(this, FeedBoxService.class);
			// Flags 0 omit BIND_AUTO_CREATE, so onServiceConnected arrives only if the service is
			// already running.
			mIsServiceBinded = bindService(intent, mServiceConn, 0);
		}
	}
	
	private void unbindService() {
		if(mIsServiceBinded) {
			unbindService(mServiceConn);
			mIsServiceBinded = false;
		}
	}

	private ServiceConnection mServiceConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = IFeedBoxService.Stub.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};
	
	/**
	 * Handles only what 1600 with arg1 0, and treats obj as a FileAdapterData. The link row
	 * appears only when both the URL and the name are non-null and non-empty; otherwise it is
	 * hidden.
	 */
	private Handler recommandHandler = new Handler(){
		public void handleMessage(Message msg) {
			Log.i(TAG, "回调msg的what为 " + msg.what);
			int ar1;
			ar1 = msg.arg1;
			// 1600: result of the recommended-adapter lookup
			if(msg.what == 1600){
				Log.i(TAG, "回调msg的ar1为 " + ar1);
				if (ar1 == 0) {

					final FileAdapterData suagestData = (FileAdapterData) msg.obj;
					if(suagestData.mURL ==null||suagestData.mName==null||"".equals(suagestData.mURL) || "".equals(suagestData.mName))
					{
						mRecommandLayout.setVisibility(View.GONE);
					}
					else{
						mRecommandLayout.setVisibility(View.VISIBLE);
						setRecommandApp(suagestData.mURL,suagestData.mName);	
					}
				}
			}
		}
	};

	private ImageView sp_iv;

	@Override
	public void onResume() {
		Util.log(TAG, "onResume");
		super.onResume();
		// Binding follows visibility: between onPause and the next connection mService is null,
		// and downloadFile then shows the service toast.
		bindService();
	}

	@Override
	public void onPause() {
		Util.log(TAG, "onPause");
		super.onPause();
		unbindService();
	}

	@Override
	public void onDestroy() {
		Util.log(TAG, "onDestroy");
		// Removes any pending poll so the updater does not run after the activity is gone.
		mTaskHandler.removeCallbacks(mTaskInfoUpdater);
		super.onDestroy();
	}
	
	/**
	 * Both exceptions that handleFile can raise lead to the same "cached, but no app can open it"
	 * toast.
	 */
	private void openFile(String path) {
		try {
			FileHandler.getInstance().handleFile(path, this);
		} catch (IllegalArgumentException e) {
			Toast.makeText(UnknownFileViewerActivity.this, "该文件已缓存到本地，但本机中暂无程序可以打开此文件", Toast.LENGTH_SHORT).show();
		} catch (ActivityNotFoundException e) {
			Toast.makeText(UnknownFileViewerActivity.this, "该文件已缓存到本地，但本机中暂无程序可以打开此文件", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Returns 0 when a local copy already exists, the task id (above 0) when a task started, and
	 * -1 when there is no service, no usable URL, task creation fails or a RemoteException occurs.
	 */
	protected int downloadFile(final File file) {	
		Util.log(TAG, "downloadFile " + mService);
		
		int taskId = -1;
		if (mService == null) {
			Toast.makeText(getApplicationContext(), "启动服务失败, 请返回并刷新", Toast.LENGTH_SHORT).show();
		} else {
			FileManager mFileManager = new FileManager();
			// The local target is the user folder path for the folder owner and path plus name; if
			// that file exists, no task is created and the open button is shown.
			String filePath = mFileManager.getUserFilePath(file.mFolderUserId, file.mPath + file.mName);
			
			if (Util.isFileExist(filePath)) {
				Toast.makeText(this, "该文件已缓存到本地", Toast.LENGTH_SHORT).show();
				mLocalPath = filePath;
				mCancel.setVisibility(View.GONE);
				mCacheButton.setVisibility(View.GONE);
				mOpenFile.setVisibility(View.VISIBLE);
				return 0;
			}
			
			String realurl = file.mDownloadURL;
			
			int type;
			type = FileHandler.getFileTypeByName(file.mName);
			// 5: image file type
			if(5 == type) {
				String tmpurl = file.getThumbURL(6);//得到缩略图
				if(tmpurl != null){
					realurl = tmpurl;
				}
			}
			
			if (realurl != null && realurl.startsWith("http://")) {				
				if (mService != null) {
					try {
						taskId = mService.createDownloadTask(file.mFolderUserId, file.mFolderNodeId,
								file.mPath + file.mName, realurl, file.mNodeId, true);
						if (taskId > 0) {
							mTaskInfo = mService.getDownloadTaskInfo(taskId);
							if (mTaskInfo != null) {
								mBarLayout.setVisibility(View.VISIBLE);
								mPercent.setVisibility(View.VISIBLE);
								mCacheButton.setVisibility(View.GONE);
								mOpenFile.setVisibility(View.GONE);
								mCancel.setVisibility(View.VISIBLE);
								isDowning = true;
								// 4: failed task status
								if (4 == mTaskInfo.mTaskStatus) {
									Util.log(TAG, "重试下载任务");
									mService.retryTask(taskId);
								} else {
									Util.log(TAG, "新的下载任务");
									mService.startTask(taskId);
								}
								
								// Removing before posting keeps a single polling chain even if a
								// download is started twice.
								mTaskHandler.removeCallbacks(mTaskInfoUpdater);
								mTaskHandler.post(mTaskInfoUpdater);
								return taskId;
							}
						}
						// Reached when the returned id is 0 or less, or when no task info comes
						// back for it.
						Toast.makeText(this, "创建任务失败", Toast.LENGTH_SHORT).show();
						
					} catch (RemoteException e) {
						Util.log(TAG, "downloadFile exception");
						e.printStackTrace();
						mTaskInfo = null;
						taskId = -1;
					}
				}
			} else {
				Toast.makeText(getApplicationContext(), "文件URL出错，下载失败", Toast.LENGTH_SHORT).show();
			}
		}
		return taskId;
	}
	
	/**
	 * Runs on the thread that created the activity and applies poll results to the views; it
	 * handles both finish codes.
	 */
	private Handler mTaskHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case ACION_DOWNLOAD_SUCCESS:
				TaskInfo taskInfo = (TaskInfo) msg.obj;
				
				// The completed task's own local path is used, so the open button opens the file
				// the service wrote.
				mLocalPath = taskInfo.mLocalPath;
				mCancel.setVisibility(View.GONE);
				mCacheButton.setVisibility(View.GONE);
				mOpenFile.setVisibility(View.VISIBLE);
				break;
			case ACTION_DOWNLOAD_FAILED:
				TaskInfo info = (TaskInfo) msg.obj;
				// 20000: file creation error
				if ((20000 == info.mResult) 
						&& (!Util.isSDCardExist())) {
					Toast.makeText(UnknownFileViewerActivity.this, "创建文件失败, 请检查SD卡是否可用", Toast.LENGTH_SHORT).show();
					break;
				} else {
					Toast.makeText(UnknownFileViewerActivity.this, info.getErrorMessage(info.mResult), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// After success or failure the download no longer counts as running, so back leaves
			// without the confirm dialog.
			isDowning = false;;
		}
	};
	
	/**
	 * Polls the task once per run. An exception leaves taskInfo null, and since rescheduling
	 * happens only inside the non-null branch, polling then stops silently.
	 */
	private Runnable mTaskInfoUpdater = new Runnable() {
		@Override
		public void run() {
			TaskInfo taskInfo = null;
			try {
				taskInfo = mService.getDownloadTaskInfo(mTaskInfo.mTaskId);
				Util.log(TAG, "getTaskInfo: " + taskInfo);
			} catch (Exception e) {
			}
			
			if (taskInfo != null) {
				if (mProgressBar != null) {
					setdlgprogress(taskInfo.mProgress);
					// Example with max 100: progress 37.9 gives (int)3790.0 = 3790, and integer
					// division by 100 gives 37; the speed is shown only below 100.
					int percent = (int) (taskInfo.mProgress * 100.0f) / mProgressBar.getMax();
					if (percent == 100) {
						mPercent.setText("已完成   " + String.valueOf(percent) + "%  ");
					} else {
						mPercent.setText("已完成   " + String.valueOf(percent) + "%  " + Util.byteConvert(taskInfo.mSpeed) + "/S");
					}
				}
				// 3: completed, 4: failed, otherwise poll again
				if (3 == taskInfo.mTaskStatus) {
					Message msg = mTaskHandler.obtainMessage(ACION_DOWNLOAD_SUCCESS, taskInfo);
					msg.sendToTarget();
				} else if(4 == taskInfo.mTaskStatus) {					
					Message msg = mTaskHandler.obtainMessage(ACTION_DOWNLOAD_FAILED, taskInfo);
					msg.sendToTarget();
				} else {
					// Statuses other than 3 and 4 are polled again after 1000 ms.
					mTaskHandler.postDelayed(mTaskInfoUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The float progress is truncated toward zero, so 37.9 shows as 37.
	 */
	private void setdlgprogress(float cur) {
		if(mProgressBar != null)
			mProgressBar.setProgress((int)cur);
	}

/**
 * Uses the same confirm flow as backToCancel, but confirming stays on screen, hides open and
 * cancel, and shows the cache button again so the user can restart.
 */
public void cancelTask() {
	if (mStopDlg != null) {
		mStopDlg.show();
	} else {
		mStopDlg = new XLDialog(UnknownFileViewerActivity.this);
        mStopDlg.setXLTitle("温馨提示");
        mStopDlg.setXLText("确定停止缓存到本地?");
        mStopDlg.addXLButtom("确定", new DialogInterface.OnClickListener() {    
            public void onClick(DialogInterface dialog, int which) {
            	if (mStopDlg != null) { 
            		mStopDlg.dismiss();
            		mStopDlg = null;
            		mTaskHandler.removeCallbacks(mTaskInfoUpdater);
            		mProgressBar.setProgress(0);
    				mPercent.setText("");
    				mPercent.setVisibility(View.GONE);
        			try {
						mService.stopTask(mTaskInfo.mTaskId);
					} catch (Exception e) {
						e.printStackTrace();
					}
            	}
            	isDowning = false;;
				mOpenFile.setVisibility(View.GONE);
				mCancel.setVisibility(View.GONE);
				mCacheButton.setVisibility(View.VISIBLE);
            }
        });
        mStopDlg.addXLButtom("取消", new DialogInterface.OnClickListener() {    
            public void onClick(DialogInterface dialog, int which) {
            	if (mStopDlg != null) {
            		mStopDlg.dismiss();
            		mStopDlg = null;
            	}
            }
        });
        mStopDlg.show();
	}
}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        boolean bUse = false;  
              
        // Only the first back event triggers backToCancel; repeated key events and all other keys
        // go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)  
            && (event.getRepeatCount() == 0) ) {  
            bUse = true;  
            backToCancel();
        } else {  
            bUse = super.onKeyDown(keyCode, event);  
        }  
        return bUse;
    }
	
	/**
	 * 设置推荐应用
	 */
	public  void setRecommandApp(String url,String name)
	{
		final String htmlhref = "<a href=\"" + url.trim() + "\">" + name.trim()
								+ "</a>";
		mRecommandLayout.setVisibility(View.VISIBLE);
		sp_iv.setVisibility(View.VISIBLE);
		mRecommandTV.setText(Html.fromHtml(htmlhref));
		mRecommandTV.setMovementMethod(LinkMovementMethod.getInstance()); 
	}
}
