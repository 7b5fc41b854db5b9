package com.cyvolio.walkbox.service;

import com.cyvolio.walkbox.protocol.task.TaskInfo;
import com.cyvolio.walkbox.service.ITaskListener;
import com.cyvolio.walkbox.service.IUserActionListener;

interface IFeedBoxService {
	int createDownloadTask(String folderUserId, String folderNodeId, String cloudPath,
			String downloadURL, String fileNodeId, boolean needReport);
	int createUploadTask(String folderUserId, String folderNodeId, String cloudPath, String localPath);
	boolean registerUserActionListener(IUserActionListener actionListener);
	boolean startTask(int taskID);
	boolean stopTask(int taskID);
	boolean unregisterUserActionListener(IUserActionListener actionListener);
	boolean registerTaskListener(ITaskListener taskListener);
	boolean unregisterTaskListener(ITaskListener taskListener);
	TaskInfo[] getTaskInfoList(int startIndex, int count, int taskType);
	TaskInfo getUploadTaskInfo(int taskId);
	TaskInfo getDownloadTaskInfo(int taskId);
	TaskInfo getUploadTaskInfoByPath(String uploadPath);
	TaskInfo getDownloadTaskInfoByNodeId(String fileNodeId);
	boolean login(String userName, String password, String checkImgCode);
	boolean getCheckImg();
	boolean logout();
	boolean retryTask(int taskId);
	boolean setMaxTaskCount(int maxTaskCount, int taskType);
	void clearAllTask();
}
