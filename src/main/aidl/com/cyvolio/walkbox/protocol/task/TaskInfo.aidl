package com.cyvolio.walkbox.protocol.task;

parcelable TaskInfo;
