/*
 * Shows the upload task list and lets the user cancel or retry tasks through the bound service.
 * Rows come from getTaskInfo, which asks mService for the tasks and drops every one with status 3.
 * onServicePrepared starts a 1000 ms timer and onPause stops it. Tapping a row toggles its delete
 * button, recorded in mShowDelMap. A long press builds a context menu whose items depend on the
 * task's status. Every cancel or retry path ends in cancelTask or retryTask, which call the
 * service once per task id.
 */
package com.cyvolio.walkbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.task.TaskInfo;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class UploadTaskActivity extends TaskActivity {

	/**
	 * Toggles the delete button of the tapped row. The shown or hidden state is kept in
	 * mShowDelMap under the task id rather than on the row view.
	 */
	protected AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		// 展开 Item显示一个按扭，点击该按扭或 Item后再次隐藏按扭
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			Log.i(TAG, "item被点击");

			final Button del = (Button) view.findViewById(R.id.del_button);

			final TaskInfo task = mTaskInfo.get(position);

			// A first tap on a hidden button shows it, records true and wires the confirm dialog.
			// The next tap takes the else branch, hides the button and records false.
			if (!mShowDelMap.get(task.mTaskId)) {
				del.setVisibility(View.VISIBLE);

				mShowDelMap.put(task.mTaskId, true);

				mAdapter.notifyDataSetChanged();

				// The listener is set again each time the button is shown. It captures the task
				// read from mTaskInfo at this position when the row was tapped.
				del.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialog alertDialog = new AlertDialog.Builder(
								UploadTaskActivity.this).setMessage("确定删除该任务?")
								.setNegativeButton("取消", null)
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The task read from mTaskInfo when the row was clicked is
										// the one cancelled when the dialog is confirmed.
										cancelTask(task);
									}
								}).create();
						alertDialog.show();
					}
				});
			} else {
				del.setVisibility(View.GONE);
				mShowDelMap.put(task.mTaskId, false);
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected TaskInfo[] getTaskInfo() {
		TaskInfo[] ret = null;
		try {
			// Fetches the tasks from the service with the arguments 0, Integer.MAX_VALUE and 1. On
			// RemoteException ret stays null, and the callers treat null as having no tasks.
			ret = mService.getTaskInfoList(0, Integer.MAX_VALUE, 1);
			if (null != ret) {
				// 去除状态为 3 的任务
				List<TaskInfo> tmp = new ArrayList<TaskInfo>();
				// For example, statuses 1, 3, 4 give a two-element array holding the status 1 and
				// status 4 tasks. A list made only of status 3 tasks gives an empty array, not
				// null.
				for (TaskInfo info : ret) {
					if (3 != info.mTaskStatus)
						tmp.add(info);
				}

				ret = new TaskInfo[tmp.size()];
				tmp.toArray(ret);
			}
		} catch (RemoteException e) {

		}

		return ret;
	}

	/* (non-Javadoc)
	 * 重载onServicePrepared函数，在该函数中启添加周期更新GUI的方法
	 * @see com.cyvolio.walkbox.TaskActivity#onServicePrepared()
	 */
	protected void onServicePrepared() {
		// The period is TIMER_PERIOD, 1000 ms. onPause stops the same timer.
		startTimer(TIMER_PERIOD);
	}

	public void onPause() {
		super.onPause();

		this.stopTimer();
	}

	private static final String TAG = "UploadTaskActivity";
	private static final int TIMER_PERIOD = 1000; // 1s刷新一次

	// context menu ID
	private static final int UPLOAD_CONTEXT_RUNNING_MENU_ITEM_CANCEL = 0;
	private static final int UPLOAD_CONTEXT_RUNNING_MENU_ITEM_ALLCANCEL = 1;
	private static final int UPLOAD_CONTEXT_FAILED_MENU_ITEM_CANCEL = 2;
	private static final int UPLOAD_CONTEXT_FAILED_MENU_ITEM_ALLCANCEL = 3;
	private static final int UPLOAD_CONTEXT_FAILED_MENU_ITEM_RETRY = 4;
	private static final int UPLOAD_CONTEXT_FAILED_MENU_ITEM_ALLRETRY = 5;
	private static final int UPLOAD_CONTEXT_CANCELOPERATION = 6;

	// Task the open context menu was built for.
	private TaskInfo mContextTaskInfo;


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "UploadTaskActivity onCreate!");
		super.onCreate(savedInstanceState);
		mTranTypeString = "正在上传";
		this.fillView();
	}

	public void fillView() {
		super.fillView();
		mTitle.setText("正在上传");

		// 填充按钮事件:列表项点击及清空按钮
		mListView.setOnItemClickListener(mOnItemClickListener);

		// The clear-all confirm fetches the list again when it is confirmed, not when the dialog
		// opens. Tasks that appear while the dialog is up are cancelled too.
		mClearImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog alertDialog = new AlertDialog.Builder(
						UploadTaskActivity.this).setMessage("确定清空所有任务?")
						.setNegativeButton("取消", null)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								TaskInfo[] taskInfos = getTaskInfo();
								if (null != taskInfos)
									batchCancelTask(taskInfos);
							}
						}).create();
				alertDialog.show();
			}
		});

		mTitle.setText("上传列表");

	}
	
	public void onResume() {
		super.onResume();
		// 处理底部标签按钮的跳转
		int jump = MainTabJumper.getJumpCode(this);
		// Any nonzero jump code from the bottom tab buttons closes this screen.
		if (jump != 0) {
			finish();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo mAdapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Log.i(TAG, "onCreateContextMenu");
		// The list is fetched again here and indexed by the row position. If the position is past
		// the end of the fresh array, no item is added. Example: with two tasks of status 1 and 4,
		// a long press on position 1 gives cancel, cancel all, retry, retry all and back, five
		// items in all.
		TaskInfo[] taskInfos = getTaskInfo();
		if (null != taskInfos && taskInfos.length > mAdapterContextMenuInfo.position ) {
			TaskInfo curTaskInfo = taskInfos[mAdapterContextMenuInfo.position];
			mContextTaskInfo = curTaskInfo;
			if (curTaskInfo.mTaskStatus == 1) {
				menu.add(Menu.NONE, UPLOAD_CONTEXT_RUNNING_MENU_ITEM_CANCEL, Menu.NONE, "取消");
				menu.add(Menu.NONE, UPLOAD_CONTEXT_RUNNING_MENU_ITEM_ALLCANCEL, Menu.NONE, "全部取消");
			} else if (curTaskInfo.mTaskStatus == 4) {
				menu.add(Menu.NONE, UPLOAD_CONTEXT_FAILED_MENU_ITEM_CANCEL, Menu.NONE, "取消");
				menu.add(Menu.NONE, UPLOAD_CONTEXT_FAILED_MENU_ITEM_ALLCANCEL, Menu.NONE, "全部取消");
				menu.add(Menu.NONE, UPLOAD_CONTEXT_FAILED_MENU_ITEM_RETRY, Menu.NONE, "重试");
				menu.add(Menu.NONE, UPLOAD_CONTEXT_FAILED_MENU_ITEM_ALLRETRY, Menu.NONE, "全部重试");
			}
			
			// The back item is added whatever the status, including statuses other than 1 and 4.
			// Choosing it matches no case and only returns true.
			menu.add(Menu.NONE, UPLOAD_CONTEXT_CANCELOPERATION, Menu.NONE, "返回");
		}
		
	}



	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo mAdapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		final int index = mAdapterContextMenuInfo.position;
		item.setVisible(false);

		Util.log(TAG, "onContextItemSelected: " + index);
		boolean ret = false;
		TaskInfo[] taskInfos = getTaskInfo();
		// With no tasks the method returns false, so the selection is not reported as handled.
		if(null == taskInfos || taskInfos.length <= 0)
			return ret;
		ret = true;

		switch (item.getItemId()) {
		case UPLOAD_CONTEXT_RUNNING_MENU_ITEM_CANCEL:
		case UPLOAD_CONTEXT_FAILED_MENU_ITEM_CANCEL:
			cancelTask(mContextTaskInfo);
			break;
		// Batch items act on the freshly fetched array, not on the rows on screen.
		case UPLOAD_CONTEXT_RUNNING_MENU_ITEM_ALLCANCEL:
		case UPLOAD_CONTEXT_FAILED_MENU_ITEM_ALLCANCEL:
			batchCancelTask(taskInfos);
			break;
		case UPLOAD_CONTEXT_FAILED_MENU_ITEM_RETRY:
			retryTask(mContextTaskInfo);
			break;
		case UPLOAD_CONTEXT_FAILED_MENU_ITEM_ALLRETRY:
			batchRetryTask(taskInfos);
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * A failed call and a null service both show the retry error toast. Through batchRetryTask,
	 * each failing task shows its own toast.
	 */
	private void retryTask(TaskInfo t) {
		if (null != mService) {
			try {
				mService.retryTask(t.mTaskId);
				Log.i(TAG, "retry taskinfo tid:" + t.mTaskId);
			} catch (Exception e) {
				Toast.makeText(this, getString(R.string.retry_taskinfo_error_tip), Toast.LENGTH_SHORT).show();
				Log.d(TAG, "error in retry upload__taskinfo :" + t.mTaskId + " " + e.getMessage());
				e.printStackTrace();
			}

		} else {
			Log.d(TAG, "error in retry upload__taskinfo :" + t.mTaskId + " because mService is null");
			Toast.makeText(this, getString(R.string.retry_taskinfo_error_tip), Toast.LENGTH_SHORT).show();
		}
	}

	private void batchRetryTask(TaskInfo[] taskInfos) {
		for (TaskInfo t : taskInfos) {
			this.retryTask(t);
		}
	}

	/**
	 * Unlike retryTask, a null service or a failing stopTask shows nothing to the user. A thrown
	 * exception is only logged.
	 */
	private void cancelTask(TaskInfo t) {
		if (null != mService) {
			try {
				mService.stopTask(t.mTaskId);
				Log.i(TAG, "cancel taskinfo tid:" + t.mTaskId);
			} catch (Exception e) {
				Log.d(TAG, "cancelTask id:" + t.mTaskId + " exception :" + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	private void batchCancelTask(TaskInfo[] mTaskInfos) {
		for(TaskInfo t : mTaskInfos) {
			cancelTask(t);
		}
	}

	/**
	 * Returns true without adding any items. onOptionsItemSelected likewise reports every item as
	 * handled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

}
