/*
 * Parses a task-query reply into a TaskInfo. When "rtn" is 0 it reads the two rewards and builds
 * one TaskStatus per element of "data.taskList". A non-zero "rtn" leaves the result null, and a
 * JSON error sets error 200000005 and discards the result.
 */
package com.cyvolio.walkbox.protocol.newbietask;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskInfoParser extends JSONLoaderParser{
	
	private static final String TAG = "TaskInfoParser"; 
	
	private TaskInfo mTaskInfo = null;
	private int mError;
	
	public TaskInfoParser()
	{
		Util.log(TAG, "new a taskinfoparser");
	}
	
	@Override
	public Object getResult() {
		return mTaskInfo;
	}
	
	@Override
	public int getError() {
		return mError;
	}
	
	@Override
	public void parse(JSONObject json) {
		try {
			mError = json.getInt("rtn");
			if (mError == 0) {
				mTaskInfo = new TaskInfo();
				
				JSONObject data = json.getJSONObject("data");
				
				mTaskInfo.mCompleteReward = data.getLong("completeReward");
				mTaskInfo.mTotalReward = data.getLong("totalReward");
				
				JSONArray taskList = data.getJSONArray("taskList");

				for (int i = 0; i < taskList.length(); i++) {
					JSONObject tmp = taskList.getJSONObject(i);

					// A task that fails to parse comes back as null and is still added, so list
					// entries may be null.
					TaskStatus task = TaskStatus.createTaskFromJSONObject(tmp);

					mTaskInfo.mTaskList.add(task);
				}
			}
		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			mError = 200000005;
			mTaskInfo = null;
		}
	}
}
