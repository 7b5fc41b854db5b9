/*
 * Holds a recommended app's name and download URL, filled in by SoftwareInfoParser.
 */
package com.cyvolio.walkbox.protocol.adapt;

import com.cyvolio.walkbox.utils.Util;

public class SoftwareInfo {
	private static final String TAG = "SoftwareInfo";
	public String mName;
	public String mDownloadUrl;

	public SoftwareInfo() {
		Util.log(TAG, "new a SoftwareInfo");
	}
}
