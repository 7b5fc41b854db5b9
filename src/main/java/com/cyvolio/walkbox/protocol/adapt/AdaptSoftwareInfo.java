/*
 * Holds the name, download URL and resource id that AdaptSoftwareParser reads from a reply's adapt
 * object.
 */
package com.cyvolio.walkbox.protocol.adapt;

import com.cyvolio.walkbox.utils.Util;

public class AdaptSoftwareInfo {
	private static final String TAG = "AdaptSoftwareInfo";
	public String mName;
	public String mDownloadUrl;
	public String mResourceId;

	public AdaptSoftwareInfo() {
		Util.log(TAG, "new a SoftwareDetail");
	}
}
