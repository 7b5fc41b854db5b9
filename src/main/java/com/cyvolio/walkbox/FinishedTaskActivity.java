/*
 * Shows finished tasks taken from the service bound by the parent TaskActivity, refreshing on a
 * 4-second timer that starts when the service is ready and stops in onPause. getTaskInfo filters
 * the service's full task list down to status 3. The context menu uses that list to delete one
 * task or all of them through stopTask. Tapping a row opens the task's local file with whatever
 * app the device offers for it.
 */
package com.cyvolio.walkbox;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.task.TaskInfo;
import com.cyvolio.walkbox.utils.FileHandler;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class FinishedTaskActivity extends TaskActivity {
	private static final String TAG = "FinishedTaskActivity";

	private static final int FINISHED_CONTEXT_RUNNING_MENU_ITEM_DEL = 0;

	private static final int FINISHED_CONTEXT_RUNNING_MENU_ITEM_ALLDEL = 1;

	private static final int  TIMER_PERIOD = 4000;
	
	private TaskInfo mContextTaskInfo;

	@Override
	protected TaskInfo[] getTaskInfo() {
		TaskInfo[] tmp = null;
		TaskInfo[] taskInfo = null;
		try {
			List<TaskInfo> resultList = new ArrayList<TaskInfo>();
			
			// Asks for every task, from 0 up to Integer.MAX_VALUE, with 1 as the third argument,
			// and then keeps only status 3. The method returns null if the service gives null or
			// throws RemoteException, and an empty array when no task matches.
			tmp = mService.getTaskInfoList(0, Integer.MAX_VALUE, 1);
			if (tmp == null) {
				return null;
			}
			for (TaskInfo task :tmp) {
				if(3 == task.mTaskStatus) {
					resultList.add(task);
				}
			}	
			taskInfo = new TaskInfo[resultList.size()];
			resultList.toArray(taskInfo);
		} catch (RemoteException e) {

		}
		return taskInfo;

	}
	
	@Override
	protected void onServicePrepared()
	{
		// The period is in milliseconds.
		startTimer(TIMER_PERIOD);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "UploadTaskActivity onCreate!");
		super.onCreate(savedInstanceState);
		mTranTypeString = "已完成上传";
		fillView();
	}

	public void onPause() {
		super.onPause();
		// Pairs with startTimer in onServicePrepared, so no refreshes run while the page is
		// paused.
		stopTimer();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Any nonzero jump code closes this list.
		int jump = MainTabJumper.getJumpCode(this);
		if (jump != 0) {
			Util.log(TAG, "onResume jump=" + jump);
			finish();
		}
	}

	public void fillView() {
		super.fillView();
		mTitle.setText("完成列表");
		mClearImg.setVisibility(View.GONE);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The row position indexes the parent's mTaskInfo list.
				TaskInfo curTaskInfo = mTaskInfo.get(position);
				try {
					FileHandler.getInstance().handleFile(curTaskInfo.mLocalPath,
							FinishedTaskActivity.this);
				} catch (IllegalArgumentException e) {
					// Both exceptions from handleFile mean no app on the device can open the file,
					// and both get the same long toast.
					Toast.makeText(getApplicationContext(),
							"本机暂无程序可以打开此文件", Toast.LENGTH_LONG).show();
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(),
							"本机暂无程序可以打开此文件", Toast.LENGTH_LONG).show();
				}

			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo mAdapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Log.i(TAG, "onCreateContextMenu");
		// Fetches a fresh list instead of reading mTaskInfo, and stores the pressed task in
		// mContextTaskInfo so a later delete targets that task. If the position is out of range,
		// no menu items are added.
		TaskInfo[] t = getTaskInfo();

		if (t != null && t.length > mAdapterContextMenuInfo.position) {
			TaskInfo tmp = t[mAdapterContextMenuInfo.position];
			mContextTaskInfo = tmp;
			menu.add(FINISHED_CONTEXT_RUNNING_MENU_ITEM_DEL, 
					FINISHED_CONTEXT_RUNNING_MENU_ITEM_DEL, 0, "删除");
			menu.add(0, 
					FINISHED_CONTEXT_RUNNING_MENU_ITEM_ALLDEL, 0, "全部删除");
		}


	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo());
		int position = menuInfo.position;
		item.setVisible(false);
		Util.log(TAG, "onContextItemSelected: " + position);
		// This local array shadows the mTaskInfo field. Delete acts on the task pressed when the
		// menu opened, and delete-all on this freshly fetched list.
		TaskInfo[] mTaskInfo = getTaskInfo();
		if (mTaskInfo != null && mTaskInfo.length > 0) {
			if (item.getItemId() == FINISHED_CONTEXT_RUNNING_MENU_ITEM_DEL) {
				delTask(mContextTaskInfo);
			} else if (item.getItemId() == FINISHED_CONTEXT_RUNNING_MENU_ITEM_ALLDEL) {
				batchDelTask(mTaskInfo);
			}
		}
		return true;
	}
	private void delTask(TaskInfo t) {
		// Without a bound service nothing happens. Any exception from stopTask is only printed, so
		// a batch delete moves on to the next task.
		if (mService != null) {
			try {
				mService.stopTask(t.mTaskId);
				Log.i(TAG, "delTask id: " + t.mTaskId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private void batchDelTask(TaskInfo[] taskInfos) {
		for (TaskInfo t : taskInfos) {
			delTask(t);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returns true without adding items, and the handler below consumes every selection.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return true;
	}



}
