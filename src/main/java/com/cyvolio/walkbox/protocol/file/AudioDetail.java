package com.cyvolio.walkbox.protocol.file;

public class AudioDetail {
	public static final int STAUTS_SUCCESS = 0;
	public static final int STATUS_FAIL = 1;

	public String mAudioUrl;
	public int mStatus;  //0:成功 1:失败

}
