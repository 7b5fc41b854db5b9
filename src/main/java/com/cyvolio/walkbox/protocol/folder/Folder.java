/*
 * Describes a folder node with its size, modification time, name, owner and follower figures, and
 * converts it between forms. createFolderFromJSONObject builds one from a JSON node, while
 * writeToParcel and CREATOR flatten and rebuild it for Android Parcel transfer. The groups of int
 * constants name status codes that nothing in this class reads.
 */
package com.cyvolio.walkbox.protocol.folder;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvolio.walkbox.tools.JSONGetter;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Folder implements Parcelable{
	
	/**
	 * Nothing here checks that a parsed or parcelled int matches one of these codes.
	 */
	public static final int FOLDER_STATUS_NONE = 0;
	public static final int FOLDER_STATUS_SELF = 1;	
	public static final int FOLDER_STATUS_FOLLOW = 11;
	public static final int FOLDER_STATUS_VIEW = 21;
	public static final int FOLDER_STATUS_EDIT = 22;
	public static final int FOLDER_STATUS_KILL = 99;
	
	public static final int FOLDER_VIEW_STATUS_PUBLIC = 1;
	public static final int FOLDER_VIEW_STATUS_PRIVATE = 2;
	public static final int FOLDER_VIEW_STATUS_APPLY_MANUAL = 3;
	public static final int FOLDER_VIEW_STATUS_APPLY_QUESTION = 4;
	public static final int FOLDER_VIEW_STATUS_APPLY_AUTO = 5;
	public static final int FOLDER_VIEW_STATUS_SUPER = 100;
	
	public static final int SUPERFOLDER_TOBECHECK = 0;
	public static final int SUPERFOLDER_CHECKED_PASS = 1;
	public static final int SUPERFOLDER_CHECKED_UPPASS = 2;
	
	public String mSize;
	public String mLastModified;
	public String mNodeName;
	public String mUserId;
	public String mNodeId;
	public int mSubFileNum;	
	public String mNodeNickName;
	public int mDirStatus;	
	public int mViewerFollowStatus;
	public int mFollowerCount;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mSize);
		dest.writeString(mLastModified);
		dest.writeString(mNodeName);
		dest.writeString(mUserId);
		dest.writeString(mNodeId);	
		dest.writeInt(mSubFileNum);
		dest.writeString(mNodeNickName);	
		dest.writeInt(mDirStatus);
		dest.writeInt(mViewerFollowStatus);		
		dest.writeInt(mFollowerCount);		
	}
	
	private static final String TAG = "Folder";
	public static final Parcelable.Creator<Folder> CREATOR = new Parcelable.Creator<Folder>()  {
		// Reads in the same order writeToParcel wrote, and a string written as null comes back as
		// null.
		public Folder createFromParcel(Parcel in) {
			Folder folder = new Folder();
			folder.mSize = in.readString();
			folder.mLastModified = in.readString();
			folder.mNodeName = in.readString();
			folder.mUserId = in.readString();
			folder.mNodeId = in.readString();
			folder.mSubFileNum = in.readInt();
			folder.mNodeNickName = in.readString();
			folder.mDirStatus = in.readInt();
			folder.mViewerFollowStatus = in.readInt();
			folder.mFollowerCount = in.readInt();
			return folder;
		}

		public Folder[] newArray(int size) {
			return new Folder[size];
		}
	};
	
	/**
	 * Returns null rather than a partly filled Folder when any key read with a plain getter is
	 * missing or has the wrong type.
	 */
	public static Folder createFolderFromJSONObject(JSONObject jsonObject){
		Folder folder = null;
		
		try {
			folder = new Folder();
			folder.mSize = jsonObject.getString("size");
			folder.mLastModified = jsonObject.getString("lastModified");
			folder.mNodeName = jsonObject.getString("nodeName");
			folder.mUserId = jsonObject.getString("userId");
			folder.mNodeId = jsonObject.getString("nodeId");
			// getInt also accepts numeric strings, so "12" gives 12, but non-numeric text throws
			// and rejects the folder.
			folder.mSubFileNum = jsonObject.getInt("subFileNum");
			folder.mNodeNickName = JSONGetter.getString(jsonObject, "nodeNickname");
			folder.mFollowerCount = jsonObject.getInt("followerCount");
			folder.mViewerFollowStatus = jsonObject.getInt("viewerFollowStatus");
			folder.mDirStatus = jsonObject.getInt("dirStatus");
			
		} catch (JSONException e) {
			Util.log(TAG,"JSONException");
			// Discarding the half-built object lets callers test for null alone.
			folder = null;
		}
		
		return folder;
	}
}
