/*
 * Holds the completion status and reward space parsed from a complete-task reply.
 */
package com.cyvolio.walkbox.protocol.newbietask;

public class TaskCompletedInfo {
	
	public int mTaskStatus; //任务完成状态
	public String mRewardSpace; //奖励的空间
}
