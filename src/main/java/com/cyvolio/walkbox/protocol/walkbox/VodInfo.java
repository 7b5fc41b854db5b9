/*
 * Plain holder for one playvod reply node, filled by VodInfoParser; the TRANS_STATE constants name
 * the values 0 to 5 for mTransState, and the parser stores -1 when trans_state is absent.
 */
package com.cyvolio.walkbox.protocol.walkbox;

public class VodInfo {
	public String mPath;
	public int mStatus;
	public String mGcid;
	public String mCid;
	public long mSize;
	public String mVodUrl;
	public long mVideoTime;
	public int mTransState;
	public int mBitRate;
	public int mFramRate;
	
	public static final int STATUS_SUCCEED = 0;
	public static final int TRANS_STATE_NO_FILE = 0;
	public static final int TRANS_STATE_NO_TRANS = 1;
	public static final int TRANS_STATE_WAITING = 2;
	public static final int TRANS_STATE_TRANSING  = 3;
	public static final int TRANS_STATE_SUCCEED  = 4;
	public static final int TRANS_STATE_FAILED  = 5;

}
