/*
 * Holds parsed archive entries and the entry count the server reported.
 */
package com.cyvolio.walkbox.protocol.file;

import java.util.ArrayList;
import java.util.List;

public class RarFileList {
	public int mNum;
	public List<RarFile> mList = new ArrayList<RarFile>();
}
