package com.cyvolio.walkbox.service;

import com.cyvolio.walkbox.protocol.user.UserInfo;

interface IUserActionListener {
	void onCheckImgPrepared(String url);
	void onUserAction(in UserInfo userInfo, int operation);
}
