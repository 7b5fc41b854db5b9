/*
 * Holds the parsed task list together with the complete and total reward values from a query
 * reply.
 */
package com.cyvolio.walkbox.protocol.newbietask;

import java.util.ArrayList;
import java.util.List;

public class TaskInfo {
	private static final String TAG = "TaskInfo";
	
	public List<TaskStatus> mTaskList = new ArrayList<TaskStatus>();
	public long  mCompleteReward;
	public long  mTotalReward;
}
