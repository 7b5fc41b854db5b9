/*
 * FileDetail holds everything a detail view shows for one file: metadata, like, view, save,
 * download and comment counts, the caller's like status, folder view and follow status, access
 * level, and a comment list. createFileFromFileDetail turns it into a File so it can be handled
 * like the nodes that File's own JSON factories build. Fields with no File counterpart stay behind
 * in the conversion.
 */
package com.cyvolio.walkbox.protocol.file;

import com.cyvolio.walkbox.protocol.comment.Comment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileDetail{
	public String mThemeNodeName; // 用户主题名
	public String mName;
	public String mUserId;
	public String mNodeId;
	public long mSize;
	public Date mLastModified;
	public String mPath;// 此处代表 路径 path 网盘中的文件路径
	public String mDesc;
	public String mDownloadURL;
	public String mThumbURL;
	public int mLikeCount;
	public int mViewCount;
	public int mSaveCount;
	public int mDownloadCount;// click download count
	public String mOperator;
	public String mOperatorUsername; 
	public String mOperatorNickname; 
	public int mIsOfficial;  // 是否是官方
	public int mStatus;
	public int mViewStatus;//folder view status
	public int mFollowingStatus; // folder following status
	public int mLikeStatus;
	public int mCommentCount;
	public String mThemeNodeId;
	
	public int mAuth;
	public static final int AUTH_NO_ACCESS = 0;
	public String mPageUrl;
	public String mFirstClassDomainName;

	public static final int LIKE_STATUS_INVALID = -1;
	public static final int LIKE_STATUS_NO = 0;
	public static final int LIKE_STATUS_YES = 1;
	
	
	//用于评论与回复
	public List<Comment> mCommentList = new ArrayList<Comment>();
	public String mNickname;
	
	public String mQuestion;
	
	public int mFrom;	
	
	public static final int FROM_WEB = 0;	//web发表
	public static final int FROM_IPAD = 1;	//ipad 发表
	public static final int FROM_CLIENT = 2;	//百宝箱发表
	public static final int FROM_LX = 3;	//零星发表
	public static final int FROM_ANDROID = 4;
	public static final int FROM_IPHONE = 5;
	public static final int FROM_COLLECTION = 6;//收藏的文件
	public static final int FROM_COLLECTION_VIDEO = 7;//收藏中的视频
	
	//用于评论与回复
	public String mFromThemeUserId;
	public String mFromThemeNodeId;
	public String mFromThemeNodeName;
	
    public String mGcid;
    
    public String mCid;
    
    public boolean mIsFromThemeDeleted;		//from theme是否被删除

	/**
	 * Counts, like status, comments, nickname, question and mAuth have no place in File and are
	 * not carried over.
	 */
	public static File createFileFromFileDetail(FileDetail detail){
		File node=new File();
		node.mThemeNodeName=detail.mThemeNodeName;
		node.mName=detail.mName;
		node.mUserId=detail.mUserId;
		node.mNodeId=detail.mNodeId;
		node.mSize=detail.mSize;
		node.mLastModified=detail.mLastModified;
		node.mDownloadURL=detail.mDownloadURL;
		node.mThumbURL=detail.mThumbURL;
		node.mPageUrl = detail.mPageUrl;
		node.mFirstClassDomainName = detail.mFirstClassDomainName;
		node.mPath=detail.mPath;		
		node.mDesc=detail.mDesc;		
		node.mOperator=detail.mOperator;
		node.mOperatorUsername=detail.mOperatorUsername;
		node.mOperatorNickname=detail.mOperatorNickname;
		node.mIsOfficial=detail.mIsOfficial;		
		node.mStatus=detail.mStatus;
		
		//用于评论与回复
		node.mFromThemeUserId=detail.mFromThemeUserId;
		node.mFromThemeNodeId=detail.mFromThemeNodeId;
		node.mFromThemeNodeName=detail.mFromThemeNodeName;
		
		//from
		node.mFrom = detail.mFrom;
		node.mGcid = detail.mGcid;		
		node.mCid = detail.mCid;
		
		//用于扩展Folder
		node.mFolderUserId = detail.mUserId;
		node.mFolderNodeId = detail.mThemeNodeId;
		node.mFolderFollowStatus = detail.mFollowingStatus;
		node.mFolderStatus = detail.mViewStatus;
		
		// FileDetail has no audit, type or child counts, so fixed values are used: audit -1, not a
		// directory, and zero children. mPageNo stays 0, which the File field comment marks as an
		// unpaged list.
		node.mAudit = -1;
		node.mIsDir = false;
		node.mSubDirNum = 0;
		node.mSubFileNum = 0;
		node.mIsFromThemeDeleted = detail.mIsFromThemeDeleted;
		return node;
	}
}
