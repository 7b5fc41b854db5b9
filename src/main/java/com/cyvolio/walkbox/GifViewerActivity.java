/*
 * Downloads a GIF file passed as a Parcelable extra, shows a percent figure while it downloads,
 * then decodes and plays it in GifView. onCreate posts the download start to mHandler, and the
 * handler then polls DownLoadManager every 100 ms for task progress. When the download succeeds,
 * the listener sets up the decoder and loads the local file. A failed download, a blank local
 * path, or a GIF_IS_TOO_LARGE message shows a toast and finishes the activity. onDestroy cancels
 * the task, releases the manager, clears the image cache and destroys the view.
 */
package com.cyvolio.walkbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.protocol.report.ReportProtocol;
import com.cyvolio.walkbox.protocol.task.TaskInfo;
import com.cyvolio.walkbox.utils.DownLoadManager;
import com.cyvolio.walkbox.utils.GifView;
import com.cyvolio.walkbox.utils.ImageLoader;

public class GifViewerActivity extends DownloadServiceActivity {
	private static final String TAG = "GifViewerActivity";
	
	private static final String FILE = "FILE";

	/**
	 * 停止看GIF
	 */
	public static final int GIF_IS_TOO_LARGE = 0x02;
	
	/**
	 * 更新下载进度
	 */
	public static final int DOWN_PROGRESS_CHANGED = 1;
	
	/**
	 * Static fields, so every instance shares them; each onCreate overwrites them with the current
	 * display size.
	 */
	private static int mScreenWidth;
	private static int mScreenHeight;
	
	private TaskInfo mTaskInfo;
	private TextView mName;
	private RelativeLayout mControlRL;
	private Button mBackButton;
	private RelativeLayout mDownProgressRL;
	private TextView mDownTextView;
	private Button mDownButton;
	private ProgressBar mProgressBar;
	private GifView mGifView;
	private File mFile;
	private DownLoadManager mDownLoadManager;

	private int mHeight;

	/**
	 * -1 means no download task yet. The runnable posted in onCreate sets it.
	 */
	private int mTaskID = -1;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_PROGRESS_CHANGED:
				// Each progress message schedules the next one 100 ms later for as long as
				// getTaskInfo returns non-null. Polling stops once it returns null or when no task
				// id has been set.
				if (mTaskID != -1) {
					mTaskInfo = mDownLoadManager.getTaskInfo(mTaskID);
					if (mTaskInfo != null) {
						mDownProgressRL.setVisibility(View.VISIBLE);
						// Progress is truncated to an int, so 42.7 is shown as "42".
						changeDownPercent((int) mTaskInfo.mProgress,
								mTaskInfo.mOperatedSize, mTaskInfo.mFileSize);
						mHandler.sendEmptyMessageDelayed(DOWN_PROGRESS_CHANGED,
								100);
					}
				}
				break;
			case GIF_IS_TOO_LARGE:
				Toast.makeText(GifViewerActivity.this, "GIF解析失败.", Toast.LENGTH_SHORT)
						.show();
				finish();
				break;
			default:
				break;
			}
		}
	};
	private void changeDownPercent(int progress, long downsize, long totalsize) {
		// Below 100 the number is shown; at 100 or above the progress area is hidden.
		if (progress < 100) {
			mDownTextView.setText(new StringBuilder(String.valueOf(progress)).toString());
		} else {
			mDownProgressRL.setVisibility(View.GONE);
		}

	}


	
	/**
	 * The loader is shared by the decoder and setGifImage, and its cache is cleared in onDestroy.
	 */
	private ImageLoader mLoader = new ImageLoader(2);

	public static void startGifView(Context context, File file) {
		Intent intent = new Intent();
		intent.setClass(context, GifViewerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable(FILE, file);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gif_viewer);
		mBackButton = (Button) findViewById(R.id.back);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GifViewerActivity.this.finish();
			}
		});
		mName = (TextView) findViewById(R.id.gif_name);
		mControlRL = (RelativeLayout) findViewById(R.id.title_rl);
		mHeight = mControlRL.getHeight();
		mScreenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		mScreenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
		mDownLoadManager = new DownLoadManager(this);
		mFile = (File) getIntent().getExtras().getParcelable(FILE);
		mName.setText(mFile.mName);
		initUI();
		
		// Posting starts the download after onCreate returns. Sending the first progress message
		// right after getting the task id starts the polling chain.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mTaskID = mDownLoadManager.downloadFile(mFile, downLoadListener);
				mHandler.sendEmptyMessage(DOWN_PROGRESS_CHANGED);
			}
		});
	}

	private void initUI() {
		mDownProgressRL = (RelativeLayout) findViewById(R.id.down_progress_rl);
		mDownTextView = (TextView) findViewById(R.id.down_text);
		mDownButton = (Button) findViewById(R.id.down_button);
		mProgressBar = (ProgressBar) findViewById(R.id.gif_progressbar);
		mGifView = (GifView) findViewById(R.id.gif_view);
		mGifView.setVisibility(View.GONE);
		mDownButton = (Button) findViewById(R.id.down_button);
		mDownButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The download button reports the file and then calls the inherited downloadFile.
				// This is separate from the download started for viewing.
				if (mFile != null) {
					ReportProtocol.reportFileDownload(mFile.mUserId,mFile.mNodeId);
					downloadFile(mFile);
				}
			}
		});
	}


	DownLoadManager.OnDownLoadListener downLoadListener = new DownLoadManager.OnDownLoadListener() {
        @Override
        public void OnDownLoadSucceed(File file, String localpath) {
        	mGifView.setVisibility(View.VISIBLE);
            // A null or blank local path is treated as a failure.
            if(localpath != null && !localpath.trim().equals("")) {
            	// The decode target is full screen width by 80% of screen height, so a 1920 px
            	// tall screen allows 1536 px. mHandler is the handler that reacts to
            	// GIF_IS_TOO_LARGE.
            	mGifView.setDecoder(mLoader, mScreenWidth, (int)(mScreenHeight * 0.8), mHandler);
            	mGifView.setGifImageType(GifView.GifImageType.SYNC_DECODER); //同步方式加载Gif动画。
            	mGifView.setGifImage(localpath, mLoader);
            	mDownProgressRL.setVisibility(View.GONE);
            }else {
            	Toast.makeText(GifViewerActivity.this, "抱歉，GIF加载失败", Toast.LENGTH_SHORT).show();
            	finish();
            }
        }

        @Override
        public void OnDownLoadFail(File file, int errorcode) {
        	Toast.makeText(GifViewerActivity.this, "抱歉，GIF加载失败,请稍候重试", Toast.LENGTH_SHORT).show();
	    	finish();
        }
	};

	@Override
	public void onDestroy() {
		// The task is cancelled while the manager is still live, before release is called.
		if (mTaskID != -1) {
			mDownLoadManager.cancelDownloadFile(mFile, mTaskID);
		}
		
		if (mDownLoadManager != null) {
			mDownLoadManager.release();
		}
		mLoader.clearCache();
		mGifView.destroy();
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
	    if (keyCode == KeyEvent.KEYCODE_BACK && mGifView != null) {
	    	// Stops the GIF on release of the back key, before the default handling finishes the
	    	// activity.
	    	mGifView.isRun = false;
	    }
		return super.onKeyUp(keyCode, msg);
	}
}
