/*
 * Base screen for a polled list of transfer tasks; subclasses supply getTaskInfo and
 * onServicePrepared. The screen binds to FeedBoxService on resume and unbinds on pause and
 * destroy, and calls onServicePrepared each time the connection comes up. startTimer runs
 * TaskInfoTask on a Timer thread, which fetches a TaskInfo array and posts it to mTaskHandler. On
 * the main thread, mTaskHandler rebuilds mTaskInfo, seeds mShowDelMap, switches between the list
 * and the empty layout, and refreshes TaskAdapter. On resume the screen finishes itself if
 * MainTabJumper reports a jump code.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.walkbox.protocol.task.TaskInfo;
import com.cyvolio.walkbox.service.FeedBoxService;
import com.cyvolio.walkbox.service.IFeedBoxService;
import com.cyvolio.walkbox.utils.FileHandler;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.utils.XLProgressBar2;
import com.cyvolio.walkbox.utils.XLTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class TaskActivity extends Activity {

	private static final String TAG = "TaskActivity";
	
	/**
	 * Task status code to label; the adapter looks up mTaskStatus as a string, e.g. 3 becomes "3"
	 * and shows "完成", and a code outside 0 to 4 yields null text.
	 */
	protected static Map<String, String> mTaskStatusMap = new HashMap<String, String>(); 
	
	static {
		mTaskStatusMap.put("0", "等待");
		mTaskStatusMap.put("1", "进行中");
		mTaskStatusMap.put("2", "检测中");
		mTaskStatusMap.put("3", "完成");
		mTaskStatusMap.put("4", "失败");
	}

	/**
	 * What-code put on the timer's posts; mTaskHandler does not read msg.what and only checks
	 * msg.obj.
	 */
	private static final int ACION_DOWNLOAD_SUCCESS = 0;
	private static final int ACTION_DOWNLOAD_FAILED = 1;
	
	protected String mTranTypeString = "正在下传";

	protected TextView mTitle;
	protected ImageView mClearImg;
	protected ImageView mImageBack;
	protected ListView mListView;
	protected TaskAdapter mAdapter;

	protected RelativeLayout emptyLayout;
	
	private Timer mTimer;
	
	protected List<TaskInfo> mTaskInfo;
	/**
	 * Per task id, whether the delete button shows; new ids start as false and existing entries
	 * are kept across refreshes.
	 */
	protected Map<Integer, Boolean> mShowDelMap;
	
	protected IFeedBoxService mService; // 服务对象
    /**
     * Guards both directions so unbindService runs once even though onPause and onDestroy both
     * call it.
     */
    private boolean mIsServiceBinded; // 是否已经绑定服务

	// Activity实例创建时执行
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Util.log(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		fillView();
	}
	
	// Activity恢复时执行
	@Override
	public void onResume() {
		Util.log(TAG, "onResume");
		super.onResume();
		// 绑定下载服务
		bindService();
		// 【特殊处理】页签跳转
		int code = MainTabJumper.getJumpCode(this);
		// A nonzero jump code closes this screen.
		if (code != 0) {
			Util.log(TAG, "onResume jump="+code);
			finish();
		}
	}
	
	// Activity暂停时执行
	@Override
	public void onPause() {
		Util.log(TAG, "onPause");
		super.onPause();
		// 解绑下载服务
		unbindService();
	}
	
	// Activity销毁时执行
	@Override
	public void onDestroy() {
		Util.log(TAG, "onDestroy");
		super.onDestroy();
		// 解绑下载服务
		unbindService();
	}

	// 服务和界面相互绑定以及初始化操作
	protected abstract void onServicePrepared();
	
	/**
	 * Runs on the main thread, so mTaskInfo and the views are changed only there while the Timer
	 * thread does the fetching.
	 */
	private Handler mTaskHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A null result from getTaskInfo leaves the current list and views as they are.
			if (msg.obj != null) {
				TaskInfo[] tmp = (TaskInfo[]) msg.obj;
				if (mTaskInfo != null) {
					mTaskInfo.clear();
				}

				mTaskInfo = new ArrayList<TaskInfo>();

				for (TaskInfo info : tmp) {
					mTaskInfo.add(info);
				}
				
				if (mShowDelMap == null) {
					mShowDelMap = new HashMap<Integer, Boolean>();
				}
								
				// mTaskInfo was just assigned, so only the size decides between the list and the
				// empty layout.
				if (mTaskInfo != null && mTaskInfo.size() > 0) {
					mListView.setVisibility(View.VISIBLE);
					emptyLayout.setVisibility(View.GONE);
					for (int i = 0; i < mTaskInfo.size(); i++) {
						TaskInfo taskInfo = mTaskInfo.get(i);
						if (!mShowDelMap.containsKey(taskInfo.mTaskId)) {
							mShowDelMap.put(taskInfo.mTaskId, false);
						}
					}
				} else {
					mListView.setVisibility(View.GONE);
					emptyLayout.setVisibility(View.VISIBLE);
				}
				mAdapter.notifyDataSetChanged();
			}
		};
	};
	
	/**
	 * Does nothing if a timer already exists or delay is under 500 ms; otherwise it fetches at
	 * once and then every delay ms, e.g. startTimer(1000) polls once a second, while
	 * startTimer(300) starts nothing.
	 */
	protected void startTimer(int delay) {
		 if (mTimer != null) {
			    return;
		  }
		  if (delay < 500) {
			    return;
		  }
		  mTimer = new Timer();
		  mTimer.schedule(new TaskInfoTask(), 0, delay);
	}
	
	/**
	 * Clears the field after cancelling so a later startTimer can create a new timer.
	 */
	protected void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}	
	
	private ServiceConnection mServiceConn = new ServiceConnection() {
		
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder in the AIDL proxy before onServicePrepared runs, so subclasses can
            // use mService there.
            mService = IFeedBoxService.Stub.asInterface(service);
            onServicePrepared();
        }
    };
	
	protected void fillView() {	
		setContentView(R.layout.task);
		mTitle = (TextView)findViewById(R.id.task_title_bar_title);
		mClearImg = (ImageView) findViewById(R.id.task_title_bar_left_button);
		mImageBack = (ImageView)findViewById(R.id.task_title_bar_right_button);
		emptyLayout = (RelativeLayout)findViewById(R.id.empty_layout);
		// The right title button closes the screen.
		mImageBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mListView = (ListView) findViewById(R.id.task_list_view);
		mAdapter = new TaskAdapter();
		mListView.setAdapter(mAdapter);
		registerForContextMenu(mListView);
	}
	
	/**
	 * Runs on the Timer's background thread, so getTaskInfo is called off the main thread; its
	 * result is handed to mTaskHandler even when null.
	 */
	protected class TaskInfoTask extends TimerTask {

		@Override
		public void run() {
			TaskInfo[] tmp = getTaskInfo();
			mTaskHandler.obtainMessage(ACION_DOWNLOAD_SUCCESS, tmp).sendToTarget();
		}
	}
	
	private void bindService() {
		if (!mIsServiceBinded) {
            Intent i = new Intent();
            i.setClass(this, FeedBoxService.class);
            // Flag 0 does not create the service, so the connection only comes up if
            // FeedBoxService is already running; the return value records whether binding began.
            mIsServiceBinded = getApplicationContext().bindService(i, mServiceConn, 0);
        }
	}
	
	private void unbindService() {
        if (mIsServiceBinded) {
            // Unbinds through the application context, the same context used to bind.
            getApplicationContext().unbindService(mServiceConn);
            mIsServiceBinded = false;
        }
    }
	
	protected abstract TaskInfo[] getTaskInfo();
	
	protected class TaskAdapter extends BaseAdapter {

		public TaskAdapter() {
		}

		public int getCount() {
			return (mTaskInfo == null) ? 0 : mTaskInfo.size();
		}

		public TaskInfo getItem(int position) {
			return (mTaskInfo == null) ? null : mTaskInfo.get(position);
		}

		/**
		 * The row id is the task id, or -1 when there is no data.
		 */
		public long getItemId(int position) {
			return (mTaskInfo == null || mTaskInfo.size() == 0) ? -1 : mTaskInfo
					.get(position).mTaskId;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			if (position < 0 || position > getCount() || mTaskInfo == null
					|| mTaskInfo.size() == 0) {
				return null;
			}
			
			if (convertView == null) {
				convertView = LayoutInflater.from(TaskActivity.this).inflate(
						R.layout.task_list_item, null);
			}

			final TaskInfo curTakInfo = mTaskInfo.get(position);
			// Unboxed below; mTaskHandler seeds an entry for every task it loads, so each row it
			// shows has a flag.
			Boolean isShowDel = mShowDelMap.get(curTakInfo.mTaskId);

			final TextView mTransType = (TextView) convertView
					.findViewById(R.id.trans_type);
			final TextView mProgress = (TextView) convertView
					.findViewById(R.id.speed);
			final XLTextView mFileName = (XLTextView) convertView
					.findViewById(R.id.file_name);
			final Button mDelButton = (Button) convertView
					.findViewById(R.id.del_button);
			if (isShowDel) {
				mDelButton.setVisibility(View.VISIBLE);
			} else {
				mDelButton.setVisibility(View.GONE);
			}
			final XLProgressBar2 mProgessBar = (XLProgressBar2) convertView
					.findViewById(R.id.progress_bar);

			mTransType.setText(mTaskStatusMap.get(curTakInfo.mTaskStatus + ""));
			mProgessBar.setProgress((int) curTakInfo.mProgress);
			
			// A finished task (status 3) hides the speed text.
			if (curTakInfo.mTaskStatus == 3) {
				mProgress.setVisibility(View.GONE);
			} else {
				mProgress.setVisibility(View.VISIBLE);
				// Speed is formatted by Util.byteConvert and suffixed "/S".
				mProgress.setText(Util.byteConvert(curTakInfo.mSpeed) + "/S");
			}
			mFileName.setText(FileHandler.getFilenameByDPath(curTakInfo.mLocalPath));
			return convertView;
		}
	}
	
	/**
	 * 调用FeedBoxService取消下载
	 * @param t
	 */
	private void cancelTask(TaskInfo t) {
		// Does nothing until the service is connected; a failure from stopTask is logged and not
		// rethrown.
		if (mService != null) {
			try {
				mService.stopTask(t.mTaskId);
				Log.i(TAG,"cancel taskinfo tid:" + t.mTaskId);
			} catch (Exception e) {
				Log.d(TAG,"cancelTask id:" + t.mTaskId + " exception :" + e.getMessage());
				e.printStackTrace();
			}
		}
	}
}
