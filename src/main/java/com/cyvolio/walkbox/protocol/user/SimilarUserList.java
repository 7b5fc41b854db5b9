/*
 * Result holder for SimilarUserListParser: the server-reported count plus similar and hot user
 * lists, which start empty rather than null.
 */
package com.cyvolio.walkbox.protocol.user;

import java.util.ArrayList;
import java.util.List;

public class SimilarUserList
{
	public int mSize;
	public List<SimilarUser> mSimilarUserList = new ArrayList<SimilarUser>();
	public List<SimilarUser> mHotUserList = new ArrayList<SimilarUser>();
}
