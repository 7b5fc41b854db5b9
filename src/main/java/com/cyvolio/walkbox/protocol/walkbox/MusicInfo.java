/*
 * Plain holder for one playmusic reply node, filled by MusicInfoParser.
 */
package com.cyvolio.walkbox.protocol.walkbox;

public class MusicInfo {
	public String mPath;
	public int mStatus;
	public String mUrl;
	
	public static final int STATUS_SUCCEED = 0;

}
