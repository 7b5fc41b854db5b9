package com.cyvolio.walkbox.protocol.user;

parcelable UserInfo;
