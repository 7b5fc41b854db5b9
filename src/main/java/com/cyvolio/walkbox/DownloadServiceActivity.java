/*
 * Base activity that lets subclasses open cloud files, either by streaming them to video, audio,
 * PDF or RAR viewers or by caching them locally through a bound download service. It binds to
 * FeedBoxService on resume and unbinds on pause, so mService is set only while a connection is
 * live. A download creates or retries a task on the service and shows a progress dialog. It then
 * polls the task once a second on mTaskHandler until success enables the dialog's open button or
 * failure shows a toast. Viewer activities that cannot play a file hand it back through
 * onActivityResult, which offers to cache it instead.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FileManager;
import com.cyvolio.walkbox.protocol.adapt.SoftwareDetail;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.protocol.task.TaskInfo;
import com.cyvolio.walkbox.service.FeedBoxService;
import com.cyvolio.walkbox.service.IFeedBoxService;
import com.cyvolio.walkbox.utils.FileHandler;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.utils.XLDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class DownloadServiceActivity extends Activity{
	private static final String TAG = "DownloadServiceActivity";
	/**
	 * Request code given to the cloud video and audio players; onActivityResult matches it to
	 * decide whether a returned file should be offered for caching.
	 */
	private static final int REQUEST_CODE_VOD_PLAY = 101;
	protected FileManager mFileManager;
	protected IFeedBoxService mService;
	/**
	 * Records whether bindService succeeded, so onPause unbinds only a live binding and onResume
	 * never binds twice.
	 */
	private boolean mIsServiceBinded;
	/**
	 * Task shown in the progress dialog: set when a task is created, replaced by the final info on
	 * success, and read by the poller, cancel and open actions.
	 */
	private TaskInfo mTaskInfo;
	/**
	 * File handed back by a viewer activity; the runnables below read it, so it must be set before
	 * they are posted.
	 */
	protected File mVodFile;
	protected Handler mVodHandler = new Handler();
	/**
	 * Asks whether to cache a file the online preview could not show; confirming calls
	 * downloadFile with the stored file.
	 */
	private Runnable mFileRunner=new Runnable(){
		 @Override
		    public void run() {
		       if(mVodFile!=null){
			   XLDialog dlg= new XLDialog(DownloadServiceActivity.this);
			   dlg.setXLText("该文件暂不支持在线预览，您可以先缓存到本地后，调用其他程序打开");
			   dlg.setXLTitle("温馨提示");
			   dlg.addXLButtom("确定", new DialogInterface.OnClickListener(){			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						downloadFile(mVodFile);
					}});
			   dlg.addXLButtom("取消", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}});
			   dlg.show();}
		    }
	};
	/**
	 * Posted when the cloud player returns RESULT_OK with a file, asking whether to cache that
	 * file locally.
	 */
	protected Runnable mVodRunner = new Runnable() {
        @Override
        public void run() {
           if(mVodFile!=null){
        	   XLDialog dlg= new XLDialog(DownloadServiceActivity.this);
        	   dlg.setXLText("云端文件尚未准备好，是否缓存到本地?");
        	   dlg.setXLTitle("温馨提示");
        	   dlg.addXLButtom("确定", new DialogInterface.OnClickListener(){			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					downloadFile(mVodFile);
				}});
        	   dlg.addXLButtom("取消", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}});
			   dlg.show();
           }
        }
    };
    /**
     * Posted when the player returns result code 1; it only informs and offers no download.
     */
    private Runnable mVodErrorRun=new Runnable(){
						@Override
						public void run() {
						       {
							   XLDialog dlg= new XLDialog(DownloadServiceActivity.this);
							   dlg.setXLText("抱歉，播放过程中出现错误.");
							   dlg.setXLTitle("温馨提示");
							   dlg.addXLButtom("确定", new DialogInterface.OnClickListener(){			
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}});
							   dlg.show();}						
		}};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFileManager = new FileManager();
	}
	
	@Override
	public void onResume() {
		Util.log(TAG, "onResume");
		super.onResume();
		// Binding here and unbinding in onPause reconnects the service on every return; a download
		// started before onServiceConnected sees a null mService and fails with a toast.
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
		super.onDestroy();
		// Clearing pending work keeps dialogs and polling from touching a destroyed activity;
		// removeCallbacksAndMessages(null) drops both the poller and queued success or failure
		// messages.
		mVodHandler.removeCallbacks(mVodRunner);
		mTaskHandler.removeCallbacksAndMessages(null);
		dismissProgressDialog();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Util.log(TAG, "onActivityResult: " + requestCode);
        if (REQUEST_CODE_VOD_PLAY == requestCode) {
            switch (resultCode) {
            case RESULT_OK:
            	// The player returns the unplayable file as a parcelable extra; a null extra
            	// returns early without calling the superclass.
            	mVodFile = (File) data.getParcelableExtra("CLOUD_FILE");
            	if (mVodFile != null){
                	mVodHandler.post(mVodRunner);
            	}
            	else{
                	return;
            	}
            	break;
            
            case 1:
            	mVodHandler.post(mVodErrorRun);
            	break;
            }
        }
        else if (requestCode ==2) {
             switch (resultCode) {           
             case 3:
            	 mVodFile = (File) data.getParcelableExtra("file");
            	 if (mVodFile != null){
                 	mVodHandler.post(mFileRunner);
                 }
                 else{
                 	return;
                 }
            	 break;
             }
         }
        else if (requestCode ==1) {
             switch (resultCode) {           
             case 2:
            	 mVodFile = (File) data.getParcelableExtra("file");
                 if (mVodFile != null){
                 	mVodHandler.post(mFileRunner);
                 }
                 else{
                 	return;
                 }
            	 break;
             }
         }

        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Routes by FileHandler's type code. Code 1 starts cloud video play, using every code-1 file
	 * in fileList as the playlist. Code 2 names ending in ".mp3" start audio play with the
	 * matching mp3 list. Codes 7 and 8 open the PDF and RAR online viewers. Any other file, or
	 * canVodPlay false, is downloaded. Returns 0 when a viewer was launched, otherwise the
	 * downloadFile result.
	 */
	protected int downloadFile(File file, ArrayList<File> fileList, boolean canVodPlay) {
		int ret = 0;
		if (canVodPlay) {
			if (1 == FileHandler.getFileTypeByName(file.mName)) {
				ArrayList<File> videolist = new ArrayList<File>();
				for (File f : fileList){
					if (1 == FileHandler.getFileTypeByName(f.mName)) {
						videolist.add(f);
					}
				}
	            VodController.startCloudVideoPlay(this, file, REQUEST_CODE_VOD_PLAY, videolist);
			} else if (2 == FileHandler.getFileTypeByName(file.mName)
					&& file.mName.endsWith(".mp3")) {
				ArrayList<File> audioList = new ArrayList<File>();
				for (File f : fileList){
					if (2 == FileHandler.getFileTypeByName(f.mName)
							&& f.mName.endsWith(".mp3")) {
						audioList.add(f);
					}
				}
	            VodController.startCloudAudioPlay(this, file, audioList, REQUEST_CODE_VOD_PLAY);
			} else if (FileHandler.getFileTypeByName(file.mName)==7){
                PdfOnlineViewerActivity.startPdfOnlineView(this, file);
			} else if (FileHandler.getFileTypeByName(file.mName)==8){
                RarOnlineViewerActivity.startRarOnlineViewer(this, file);
			} else {
				ret = downloadFile(file);
			}
		} else {
			ret = downloadFile(file);
		}
		
		return ret;
	}
	protected int downloadFile(File file){
		return downloadFile(file, true);
	}
	/**
	 * Builds a derived entry for an adapted package, e.g. node "n1" with resource "r9" becomes
	 * "n1-r9" and the name gains "-" plus the software name and ".apk", so the service sees a
	 * distinct task with the package URL. Returns 0 without downloading when either argument is
	 * null.
	 */
	protected int downloadAdaptee(File file, SoftwareDetail sd) {
		int nRet = 0;
		if(file!=null && sd!=null){
			File adapteeFile = file.clone();
			adapteeFile.mNodeId = String.format("%s-%s", adapteeFile.mNodeId, sd.mResourceId);
			adapteeFile.mName = String.format("%s-%s.apk", adapteeFile.mName, sd.mName);
			adapteeFile.mDownloadURL = sd.mDownloadUrl;
			nRet = downloadFile(adapteeFile, false);
		}
		return nRet;
	}
	/**
	 * Returns -1 when the service is missing, the URL is unusable or task creation fails; 0 when a
	 * local copy already existed and was opened; otherwise the positive task id.
	 */
	private int downloadFile(File file, boolean bResetHandler){
		Util.log(TAG, "downloadFile " + mService);
		int nRet = 0;
		if (mService == null) {
			Toast.makeText(getApplicationContext(), "启动服务失败, 请返回并刷新", Toast.LENGTH_SHORT).show();
			nRet = -1;
		} else {
			// Local target is the user's folder path plus cloud path and name; an existing file
			// there is opened directly instead of downloaded again.
			String filepath = new FileManager().getUserFilePath(
					file.mFolderUserId, file.mPath + file.mName);
			if (Util.isFileExist(filepath)) {
				openFile(filepath);
				nRet = 0;
			} else {
				nRet = -1;
				String downloadURL = file.mDownloadURL;
				// For type code 5 the thumbnail URL at size 6 replaces the download URL when one
				// is returned.
				if (5 == FileHandler.getFileTypeByName(file.mName)) {
					String sURL = file.getThumbURL(6);
					if (null != sURL) {
						downloadURL = sURL;
					}
				}
				if (downloadURL == null || !downloadURL.startsWith("http://")) {
					Toast.makeText(getApplicationContext(), "文件URL出错，下载失败",
							Toast.LENGTH_SHORT).show();
					nRet = -1;
				} else {
					if (mService != null) {
						try {
							// A positive return is the task id; zero or negative falls through to
							// the "create task failed" toast.
							nRet = mService.createDownloadTask(file.mFolderUserId,
									file.mFolderNodeId, file.mPath + file.mName,
									downloadURL, file.mNodeId, true);
							
							if (nRet > 0) {
								mTaskInfo = mService.getDownloadTaskInfo(nRet);
								if (mTaskInfo != null) {
									// Status 4 is what the poller reports as failure, so an
									// existing failed task is retried rather than started fresh.
									if (4 == mTaskInfo.mTaskStatus) {
										Util.log(TAG, "重试下载任务");
										mService.retryTask(nRet);
									} else {
										Util.log(TAG, "新的下载任务");
										mService.startTask(nRet);
									}
									// Removing any earlier poller before posting keeps one polling
									// loop when a second download starts while another is tracked.
									mTaskHandler.removeCallbacks(mTaskInfoUpdater);
		    						// The dialog is built before polling starts so the first
		    						// progress update has views to write into.
		    						showProgressDialog(FileHandler.getLastComponent(mTaskInfo.mLocalPath));
									mTaskHandler.post(mTaskInfoUpdater);
									return nRet;
								}
							}
							Toast.makeText(DownloadServiceActivity.this, "创建任务失败", Toast.LENGTH_SHORT).show();
						} catch (RemoteException e) {
							Util.log(TAG, "downloadFile exception");
							e.printStackTrace();
	                        mTaskInfo = null;
	                        nRet = -1;
						}
					}	
				}
			}
		}
		return nRet;
	}

	/**
	 * Flag 0 omits auto-create, so the connection callback arrives only once FeedBoxService is
	 * running.
	 */
	private void bindService() {
		if (!mIsServiceBinded) {
			Intent intent = new Intent();
			intent.setClass(this, FeedBoxService.class);
			mIsServiceBinded = bindService(intent, mServiceConn, 0);
		}
	}
	
	private void unbindService() {
		if (mIsServiceBinded) {
			unbindService(mServiceConn);
			mIsServiceBinded = false;
		}
	}

	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Until this callback runs mService stays null even though bindService already
			// returned true.
			mService = IFeedBoxService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};
	private void openFile(String filepath){
		try{
			FileHandler.getInstance().handleFile(filepath, this);
		} catch(IllegalArgumentException e){
			Toast.makeText(this, "该文件已缓存到本地，但本机中暂无程序可以打开此文件", Toast.LENGTH_SHORT).show();
		} catch(ActivityNotFoundException e){
			Toast.makeText(this, "该文件已缓存到本地，但本机中暂无程序可以打开此文件", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Stops polling first so no success or failure message is queued for the task being stopped;
	 * any exception from the service call is swallowed.
	 */
	public void cancelTask(){
		mTaskHandler.removeCallbacks(mTaskInfoUpdater);
		try {
			mService.stopTask(mTaskInfo.mTaskId);
		} catch (Exception e) {
		}
	}
	private Dialog mProgressDialog;
	private ProgressBar mProgressBar;
	private TextView mProgressText;
	/**
	 * Each pass updates the bar and percentage, then status 3 sends a success message, status 4 a
	 * failure message, and any other status reschedules this runnable after 1000 ms. A null info
	 * or a service exception ends the loop silently.
	 */
	private Runnable mTaskInfoUpdater = new Runnable() {
		public void run() {
			TaskInfo info = null;
			try {
				info = mService.getDownloadTaskInfo(mTaskInfo.mTaskId);
				Util.log(TAG, "getTaskInfo: " + info);
			} catch (Exception e) {
			}
			if (info != null) {
				if(mProgressDialog!=null){
					setdlgprogress(info.mProgress);
				}
				if (3 == info.mTaskStatus) {
					Message msg = mTaskHandler.obtainMessage(ACION_DOWNLOAD_SUCCESS, info);
					msg.sendToTarget();
				} else if (4 == info.mTaskStatus) {
					Message msg = mTaskHandler.obtainMessage(ACTION_DOWNLOAD_FAILED, info);
					msg.sendToTarget();
				} else {
					mTaskHandler.postDelayed(mTaskInfoUpdater, 1000);
				}
			}
		}
	};     
	private static final int ACTION_DOWNLOAD_FAILED = 1;
	private static final int ACION_DOWNLOAD_SUCCESS = 0;
	private Handler mTaskHandler = new Handler() {
		public void handleMessage(Message msg) {
			if ((ACTION_DOWNLOAD_FAILED == msg.what)) {
				dismissProgressDialog();
				TaskInfo taskInfo = (TaskInfo) msg.obj;
				// Result 20000 with no SD card present gets the SD card message; every other
				// failure shows TaskInfo's text for its result code.
				if(20000 == taskInfo.mResult && !Util.isSDCardExist()){
					Toast.makeText(DownloadServiceActivity.this, "创建文件失败, 请检查SD卡是否可用", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(DownloadServiceActivity.this, TaskInfo.getErrorMessage(taskInfo.mResult), Toast.LENGTH_SHORT).show();
				}
			} else if ((msg.what == ACION_DOWNLOAD_SUCCESS)) {
				// The final info replaces mTaskInfo, so the open button uses its local path.
				mTaskInfo = (TaskInfo) msg.obj;
            	//发送下载完成广播
            	Intent open_button_broad = new Intent();
			    open_button_broad.setAction("com.cyvolio.walkbox.filedowncomplete");
			    sendBroadcast(open_button_broad);
				// 10485760 bytes is 10 × 1024 × 1024, so files over 10 MiB get a warning that
				// opening may be unstable.
				if(mTaskInfo.mFileSize > 10485760L){
					Toast.makeText(DownloadServiceActivity.this,
							"该文件有点大，打开可能有些不稳定.", Toast.LENGTH_SHORT).show();
				}
				((TextView)mProgressDialog.findViewById(R.id.downloaddlg_title)).setText("缓存成功");
				View openBtn =mProgressDialog.findViewById(R.id.downloaddlg_open); 
				openBtn.setEnabled(true);
				openBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.downloaddlg_open_normal));
			}
		}
	};
	DecimalFormat mfloatformat = new DecimalFormat("0.00");
	private void setdlgprogress(float fProgress){
		if(mProgressDialog != null){
			// The bar gets the truncated int while the text keeps two decimals, e.g. 42.567 shows
			// 42 on the bar and "42.57%".
			mProgressBar.setProgress((int) fProgress);
			mProgressText.setText(mfloatformat.format(fProgress) + "%");
		}
	}
	/**
	 * Replaces any open dialog; the cancel button and a back-press cancel both stop the task,
	 * while open stays disabled until the success message.
	 */
	private void showProgressDialog(String filename) {
		dismissProgressDialog();
		mProgressDialog = new Dialog(this,R.style.dialog);
		mProgressDialog.setContentView(R.layout.downloaddlg);
		View btn =mProgressDialog.findViewById(R.id.downloaddlg_cancel); 
		View openBtn =mProgressDialog.findViewById(R.id.downloaddlg_open); 
		TextView txt = (TextView) mProgressDialog.findViewById(R.id.downloaddlg_filename);
		mProgressText = (TextView) mProgressDialog.findViewById(R.id.downloaddlg_protext);
		mProgressBar = (ProgressBar) mProgressDialog.findViewById(R.id.downloaddlg_progress);
		txt.setText(filename);
		btn.setBackgroundResource(R.drawable.downloaddlg_cancel_normal);
		openBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.downloaddlg_open_disable));
		openBtn.setEnabled(false);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelTask();
				dismissProgressDialog();
			}
		});
		// Opens the local path from the final task info stored by the success handler.
		openBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissProgressDialog();
				openFile(mTaskInfo.mLocalPath);
			}
		});
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        	@Override
        	public void onCancel(DialogInterface dialog) {
        		cancelTask();
        	}
        });
		mProgressDialog.show();
	}
	
	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
}
