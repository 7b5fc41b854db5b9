package com.cyvolio.walkbox.protocol.file;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvolio.walkbox.tools.JSONGetter;
import com.cyvolio.walkbox.utils.Util;

import java.util.Date;

import org.json.JSONObject;

public class File implements Parcelable,Cloneable{
	public String mThemeNodeName; //用户主题名
	public String mName;
	public String mUserId;
	public String mNodeId;
	public long mSize;
	public Date mLastModified;
	public String mDownloadURL;
	public String mThumbURL;
	public String mPath;// 网盘中的文件所在目录,如：/我的空间/视频/
	public String mDesc;
	public String mOperator; //操作者
	public String mOperatorUsername; 
	public String mOperatorNickname; 
	public int mIsOfficial;
	public int mAudit;
	public boolean mIsDir;
	public int mStatus;
	public int mSubFileNum;
	public int mSubDirNum;
	
	//用于评论
	public String mFromThemeUserId;
	public String mFromThemeNodeId;
	public String mFromThemeNodeName;	
	
	public int mFrom;	
	
	// 从ThemeFolder 到文件时携带的父目录信息
	public String mFolderUserId;
	public String mFolderNodeId;
	public int mFolderFollowStatus;
	public int mFolderStatus;
	
	public int mPageNo;	//所在列表的页码, 0: 列表不分页
	
	public String mFirstClassDomainName; //pageUrl 的前一级域名
	public String mPageUrl;		//原采集地址	
	
	public static final int FROM_WEB = 0;	//web发表
	public static final int FROM_IPAD = 1;	//ipad 发表
	public static final int FROM_CLIENT = 2;	//百宝箱发表
	public static final int FROM_LX = 3;	//零星发表
	public static final int FROM_ANDROID = 4;
	public static final int FROM_IPHONE = 5;
	public static final int FROM_COLLECTION = 6;//收藏的文件
	public static final int FROM_COLLECTION_VIDEO = 7;//收藏中的视频
	
    public static final int FILE_STATUS_UPLOADED  = 0;//file status: item uploaded
    public static final int FILE_STATUS_UPLOADING = 2;//file status: item uploading
    public static final int FILE_STATUS_UPLOAD_FAILED = 3;//file status: item upload failed
    
    public String mGcid;
    
    public String mCid;
    
    /**
     * The path and name read here are dereferenced without a null check, so both must come back as
     * strings.
     */
    public static File createFileFromJSONObject(JSONObject json){
    	File node = new File();
    	node.mThemeNodeName = JSONGetter.getString(json, "themeNodeName");
    	node.mName = JSONGetter.getString(json, "name");
    	node.mUserId = JSONGetter.getString(json, "userId");
    	node.mNodeId = JSONGetter.getString(json, "nodeId");
    	node.mSize = JSONGetter.getLong(json, "size");
    	// lastModified is taken as seconds and scaled to the milliseconds Date expects, so 1500
    	// becomes 1,500,000 ms.
    	node.mLastModified = new Date(JSONGetter.getLong(json, "lastModified") * 1000);
    	node.mDownloadURL = JSONGetter.getString(json, "url");
    	if(node.mDownloadURL!=null){
    		if(!node.mDownloadURL.startsWith("http://")){ //这里的url 不是正常的url 
    			node.mDownloadURL = null;
    		}
    	}
    	
    	node.mThumbURL =JSONGetter.getString(json, "thumb");
    	if(node.mThumbURL!=null){
    		if(!node.mThumbURL.startsWith("http://")){ //这里的url 不是正常的url 
    			node.mThumbURL = null;
    		}
    	}
    	
    	node.mPath = JSONGetter.getString(json, "path");
    	// Cuts the path back to its directory: "/a/b/c.txt" becomes "/a/b/", and a path with no
    	// slash becomes "" because lastIndexOf returns -1.
    	node.mPath = node.mPath.substring(0, node.mPath.lastIndexOf('/')+1);
    	node.mDesc = JSONGetter.getString(json, "desc");
    	node.mOperator = JSONGetter.getString(json, "operator");
    	node.mOperatorUsername = JSONGetter.getString(json, "operatorUsername");
    	node.mOperatorNickname = JSONGetter.getString(json, "operatorNickname");
    	node.mIsOfficial = JSONGetter.getInt(json, "isOfficial");
    	node.mAudit = JSONGetter.getInt(json, "audit");
    	// In this reply shape a type of 2 marks a directory, while the extended shape uses 1.
    	node.mIsDir = (2 == JSONGetter.getInt(json, "type")); 
    	node.mStatus = JSONGetter.getInt(json, "status");
    	node.mSubFileNum = JSONGetter.getInt(json, "subFileNum");
    	node.mSubDirNum = JSONGetter.getInt(json, "subDirNum");
    	
    	//用于评论与回复
    	node.mFromThemeUserId = JSONGetter.getString(json, "fromThemeUserId");
    	node.mFromThemeNodeId = JSONGetter.getString(json, "fromThemeNodeId");
    	node.mFromThemeNodeName = JSONGetter.getString(json, "fromThemeNodeName");
    	
    	//from
    	node.mFrom = JSONGetter.getInt(json, "from");
    	//gcid, cid 两个值
    	node.mGcid = JSONGetter.getString(json, "gcid");
    	node.mCid = JSONGetter.getString(json, "cid");    	
    	
    	node.mPageUrl = JSONGetter.getString(json, "pageUrl");
    	node.mFirstClassDomainName = Util.getFirstClassDomainName(node.mPageUrl);
    	
    	// This runs after the path is cut, so a nameless node takes its directory path, such as
    	// "/a/b/", as its name.
    	if(node.mName.equals("")){
    		node.mName = node.mPath;
    	} 
    	
    	// Computed last because it needs both source-theme fields set above.
    	node.mIsFromThemeDeleted = isFromThemeDeleted(node.mFromThemeUserId, node.mFromThemeNodeId);
    	return node;
    }

    /**
     * A source theme counts as deleted only when the user id is positive and the node id is
     * blank. For example, "12" with " " gives true, while "0", "" or a value beyond int range
     * gives false: a non-numeric (e.g. empty) user id counts as no source theme.
     */
    public static boolean isFromThemeDeleted(String fromThemeUserId, String fromThemeNodeId) {
    	int userId;
    	try {
    		userId = Integer.parseInt(fromThemeUserId);
    	} catch (NumberFormatException e) {
    		userId = 0;
    	}
    	// With a user id of 0 or less the check stops before the node id is touched, so a null
    	// node id only matters when the user id is positive.
    	return userId > 0 && fromThemeNodeId.trim().equals("");
    }

	/**
	 * Reads the underscore-prefixed shape together with folder view and follow status; fields it
	 * does not set, such as mUserId, mOperator and mFrom, keep their defaults.
	 */
	public static File createExtendFileFromJSONObject(JSONObject json) {
    	File node = new File();
    	node.mFolderFollowStatus = JSONGetter.getInt(json, "followingStatus");
    	node.mPath = JSONGetter.getString(json, "path");
    	node.mFolderStatus = JSONGetter.getInt(json, "viewStatus");
    	node.mName = JSONGetter.getString(json, "_name");
    	
    	// With no path given, it is taken from the full name: "/a/b/c.jpg" yields path "/a/b/",
    	// and the next step leaves name "c.jpg". A name without a slash stays whole, with path "".
    	if(node.mPath.equals("")){
    		int index = node.mName.lastIndexOf('/');
    		node.mPath = node.mName.substring(0, index+1);
    	}
    	node.mName = node.mName.substring(node.mName.lastIndexOf('/')+1);
    	// In this shape a _type of 1 marks a directory.
    	node.mIsDir = (1 == JSONGetter.getInt(json, "_type")); 
    	node.mNodeId=JSONGetter.getString(json, "_nodeid");
    	node.mSize=JSONGetter.getLong(json, "_size");
    	node.mSubFileNum = JSONGetter.getInt(json, "_sub_file_num");
    	node.mSubDirNum = JSONGetter.getInt(json, "_sub_dir_num");
    	node.mLastModified = new Date(JSONGetter.getLong(json, "_last_modified") * 1000);
    	node.mDownloadURL = JSONGetter.getString(json, "_url");
    	if(node.mDownloadURL!=null){
    		if(!node.mDownloadURL.startsWith("http://")){ //这里的url 不是正常的url 
    			node.mDownloadURL = null;
    		}
    	}
    	node.mThumbURL =JSONGetter.getString(json, "_thumb");
    	
    	if(node.mThumbURL!=null){
    		if(!node.mThumbURL.startsWith("http://")){ //这里的url 不是正常的url 
    			node.mThumbURL = null;
    		}
    	}
    	
    	node.mStatus = JSONGetter.getInt(json, "_status");
    	node.mDesc = JSONGetter.getString(json, "_desc");   	
    	
    	return node;
	}

	public String getThumbURL(int category) {
		if(mThumbURL==null){
			return null;
		}
		// Only a stored URL ending in the empty "?s=" is rewritten; one that already has a size,
		// such as "?s=t", yields null.
		if(!mThumbURL.endsWith("?s=")){
			return null;
		}
		// The check above guarantees that the last "?s=" is the trailing one, so only that suffix
		// is cut.
		int index = mThumbURL.lastIndexOf("?s=");
		String url = mThumbURL.substring(0, index);
		// category 决定缩略图尺寸后缀
		switch(category){
		case 0:
			return url + "?s=st";
		case 2:
			return url + "?s=t";
		case 4:
			return url + "?s=s";
		case 5:
			return url + "?s=m";
		case 6:
			return url + "?s=l";
		default:
			break;
		}
		return null;
	}
	
	@Override
	public File clone(){
		File clone = new File();
		clone.mThemeNodeName = mThemeNodeName;
		clone.mName = mName;
		clone.mUserId = mUserId;
		clone.mNodeId = mNodeId;
		clone.mSize = mSize;
		clone.mLastModified = mLastModified;
		clone.mDownloadURL = mDownloadURL;
		clone.mThumbURL = mThumbURL;
		clone.mPath = mPath;
		clone.mDesc = mDesc;
		clone.mOperator = mOperator;
		clone.mOperatorUsername = mOperatorUsername;
		clone.mOperatorNickname = mOperatorNickname;
		clone.mIsOfficial = mIsOfficial;
		clone.mAudit = mAudit;
		clone.mIsDir = mIsDir;
		clone.mStatus = mStatus;
		clone.mSubFileNum = mSubFileNum;
		clone.mSubDirNum = mSubDirNum;
		clone.mFromThemeUserId = mFromThemeUserId;
		clone.mFromThemeNodeId = mFromThemeNodeId;
		clone.mFromThemeNodeName = mFromThemeNodeName;
		clone.mFrom = mFrom;
		clone.mFolderUserId = mFolderUserId;
		clone.mFolderNodeId = mFolderNodeId;
		clone.mFolderFollowStatus = mFolderFollowStatus;
		clone.mFolderStatus = mFolderStatus;
		clone.mGcid = mGcid;
		clone.mCid = mCid;
		clone.mPageNo = mPageNo;
		return clone;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		//序列化过程时候 读和写的顺序必须保持一致
		dest.writeString(mThemeNodeName );
		dest.writeString(mName);
		dest.writeString(mUserId);
		dest.writeString(mNodeId);
		dest.writeLong(mSize);
		// The Date goes through Java serialization and is cast back on read.
		dest.writeSerializable(mLastModified);
		dest.writeString(mDownloadURL);
		dest.writeString(mThumbURL);
		dest.writeString(mPath);
		dest.writeString(mDesc);
		dest.writeString(mOperator);
		dest.writeString(mOperatorUsername);
		dest.writeString(mOperatorNickname);
		dest.writeInt(mIsOfficial);
		dest.writeInt(mAudit);
		// The flag travels as a one-element boolean array, read back into a fixed one-element
		// array in createFromParcel.
		dest.writeBooleanArray(new boolean[]{mIsDir});
		dest.writeInt(mStatus);
		dest.writeInt(mSubFileNum);
		dest.writeInt(mSubDirNum);
		dest.writeString(mFromThemeUserId);
		dest.writeString(mFromThemeNodeId);
		dest.writeString(mFromThemeNodeName);
		dest.writeInt(mFrom);
		dest.writeString(mFolderUserId);
		dest.writeString(mFolderNodeId);
		dest.writeInt(mFolderFollowStatus);
		dest.writeInt(mFolderStatus);
		dest.writeString(mGcid);
		dest.writeString(mCid);
		dest.writeInt(mPageNo);
		
	}
	
	//注意序列化操作的有序性（个别类型的序列化 没有序列化工具）
	public static final Parcelable.Creator<File> CREATOR = new Creator<File>() {
		
		@Override
		public File[] newArray(int size) {
			return new File[size];
		}
		@Override
		public File createFromParcel(Parcel source) {
			File info = new File();
			info.mThemeNodeName = source.readString();
			info.mName = source.readString();
			info.mUserId =  source.readString();
			info.mNodeId = source.readString();
			info.mSize = source.readLong();
			info.mLastModified = (Date) source.readSerializable();
			info.mDownloadURL =  source.readString();
			info.mThumbURL = source.readString();
			info.mPath = source.readString();
			info.mDesc = source.readString();
			info.mOperator = source.readString();
			info.mOperatorUsername= source.readString();
			info.mOperatorNickname= source.readString();
			info.mIsOfficial = source.readInt();
			info.mAudit = source.readInt();
			// The array length must be 1 to match what writeToParcel wrote.
			boolean[] b = new boolean[1];
			source.readBooleanArray(b);
			info.mIsDir = b[0];
			info.mStatus = source.readInt();
			info.mSubFileNum = source.readInt();
			info.mSubDirNum = source.readInt();
			info.mFromThemeUserId = source.readString();
			info.mFromThemeNodeId = source.readString();
			info.mFromThemeNodeName = source.readString();
			info.mFrom = source.readInt();
			info.mFolderUserId =  source.readString();
			info.mFolderNodeId = source.readString();
			info.mFolderFollowStatus = source.readInt();
			info.mFolderStatus = source.readInt();
			info.mGcid = source.readString();
			info.mCid = source.readString();
			info.mPageNo = source.readInt();
			return info;
		}
	};
	/**
	 * Set by createFileFromJSONObject and by createFileFromFileDetail; clone and the parcel round
	 * trip leave it false.
	 */
	public boolean mIsFromThemeDeleted;		//from theme是否被删除
}
