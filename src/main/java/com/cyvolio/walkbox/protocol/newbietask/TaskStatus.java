/*
 * Holds one task's type, completion status and reward space, built from a task-list entry by
 * createTaskFromJSONObject.
 */
package com.cyvolio.walkbox.protocol.newbietask;

import com.cyvolio.walkbox.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskStatus {
	
	private static final String TAG = "Task";
	
	//任务的完成状态，未完成
	public final static int TASK_STATUS_UNCOMPLETED = 0;
	//任务的完成状态，已完成
	public final static int TASK_STATUS_COMPLETED = 1;

	public int mTaskType; //任务类型，新手任务：0x9
	public int mTaskStatus; //任务完成状态：已完成，未完成
	public String mRewardSpace; //已完成的情况下，给的奖励空间

	/**
	 * Returns null instead of throwing when any of the three fields is missing or of the wrong
	 * type, so callers must allow for null tasks.
	 */
	public static TaskStatus createTaskFromJSONObject(JSONObject json) {
		TaskStatus task = new TaskStatus();
		
		try {
			task.mTaskType = json.getInt("taskType");
			task.mTaskStatus = json.getInt("taskStatus");
			task.mRewardSpace = json.getString("rewardSpace");
		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			task = null;
		}
		return task;
	}
}
