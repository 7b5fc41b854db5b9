package com.cyvolio.walkbox.service;

import com.cyvolio.walkbox.protocol.task.TaskInfo;

interface ITaskListener {
	void onCompleted(in TaskInfo taskInfo);
}
