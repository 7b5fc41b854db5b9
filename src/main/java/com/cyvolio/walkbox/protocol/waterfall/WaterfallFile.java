/*
 * Holds one picture of a waterfall listing as read from the server and turns it into the app's
 * File type. createWaterfallFileFromJSONObject fills every field from one JSON node, normalising a
 * few values and building the comment list; the page and feed parsers call it per node and skip
 * nulls. createFileFromWaterfallFile then copies the shared fields into a File, filling the
 * File-only fields with fixed values.
 */
package com.cyvolio.walkbox.protocol.waterfall;

import com.cyvolio.walkbox.protocol.comment.Comment;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaterfallFile
{
	public final static int LIKE_STATUS_INVALID = -1;
	public final static int LIKE_STATUS_NO = 0;
	public final static int LIKE_STATUS_YES = 1;
	
	public final static int FROM_WEB = 0;
	public final static int FROM_IPAD = 1;
	public final static int FROM_CLIENT = 2;
	public final static int FROM_LX = 3;
	public final static int FROM_ANDROID = 4;
	public final static int FROM_IPHONE = 5;
	public final static int FROM_COLLECTION = 6;
	public final static int FROM_COLLECTION_VIDEO = 7;
	
	public final static int ILLEGAL_TYPE_NONE = 0;     // 合法素材
	public final static int ILLEGAL_TYPE_UNKNOWN = 1;  // 不明类型的非合法素材
	
	public final static int FILE_STATUS_NORMAL = 0;           // 正常
	public final static int FILE_STATUS_DELETED = 1;          // 用户或管理员删除
	public final static int FILE_STATUS_THMEME_DELETED = 2;   // 来源于头脑风暴，并且头脑风暴节点删除
	public final static int FILE_STATUS_ILLEGAL = 3;          // 非法
	public final static int FILE_STATUS_NO_AUTH = 4;          // 没有权限
	
	private static final String TAG = "WaterfallFile";
	
	private String mFirstClassDomainName;
	
	public String mThemeNodeName;     // 头脑风暴请求：每张图片对应的头脑风暴名称
	public String mThemeNodeId;
	public String mName;
	public String mUserId;
	public String mNodeId;
	public long mSize;
	public Date mLastModified;
	public String mDownloadURL;
	public String mThumbURL;
    public int mThumbHeight;
    public int mThumbWidth;
    public String mPageUrl;      // 头脑风暴请求：记录图片的来源站点
	public String mPath;       // 头脑风暴请求：把每张图片的路径等同文件夹信息
	public String mDesc;
	public String mOperator;
	public String mOperatorUsername;
	public String mOperatorNickname;
	public int mIsOfficial;
	public int mLikeCount;
	public int mSaveCount;
	public int mCommentCount;
	public List<Comment> mCommentList;

	public int mLikeStatus;
	public String mFromThemeUserId;
	public String mFromThemeNodeId;
	public String mFromThemeNodeName;
	public boolean mIsFromThemeDeleted;
	public int mFrom;
	public String mGcid;
	public String mCid;
	
	// 用于标识从该API请求获得的图片是否合法。
	// 当值为非零值时说明当前图片是不合法的，应该使用本地的默认图片进行显示或不显示
	public int mIllegalType; 
	
	// 用于表示该图片是否是已经被删除的图片。
	public int mFileStatus;  
	
	/**
	 * The list is created here so the factory can append comments without a null check; it stays
	 * empty when commentList is an empty array.
	 */
	public WaterfallFile()
	{
		mCommentList = new ArrayList<Comment>();
	}
	
	/**
	 * Every key except fileStatus is required: one missing or mistyped value makes the whole node
	 * come back null, even if earlier fields were already set.
	 */
	public static WaterfallFile createWaterfallFileFromJSONObject(JSONObject object)
	{
		WaterfallFile file = new WaterfallFile();
		try
		{
			file.mThemeNodeName = object.getString("themeNodeName");
			file.mThemeNodeId = object.getString("themeNodeId");
			file.mName = object.getString("name");
			file.mUserId = object.getString("userId");
			file.mNodeId = object.getString("nodeId");
			file.mSize = object.getLong("size");
			// The value is multiplied by 1000 to give Date milliseconds, so 1500 becomes 1500000
			// ms after the epoch.
			file.mLastModified = new Date(1000 * object.getLong("lastModified"));
			file.mDownloadURL = object.getString("url");
			file.mThumbURL = object.getString("thumb");
			file.mThumbHeight = object.getInt("thumbH");
			file.mThumbWidth = object.getInt("thumbW");
			file.mPageUrl = object.getString("pageUrl");
			// The literal text "null" is stored as a Java null.
			if (file.mPageUrl.equals("null")) {
				file.mPageUrl = null;
			}
			file.mPath = object.getString("path");
			// Keeps everything up to and including the last slash: /a/b/c.jpg becomes /a/b/, and a
			// path with no slash becomes an empty string because lastIndexOf gives -1.
			file.mPath = file.mPath.substring(0, file.mPath.lastIndexOf('/')+1);
			file.mDesc = object.getString("desc");
			file.mOperator = object.getString("operator");
			file.mOperatorUsername = object.getString("operatorUsername");
			file.mOperatorNickname = object.getString("operatorNickname");
			file.mIsOfficial = object.getInt("isOfficial");
			file.mLikeCount = object.getInt("likeCount");
			file.mSaveCount = object.getInt("saveCount");
			file.mCommentCount = object.getInt("commentCount");
			file.mLikeStatus =  object.getInt("likeStatus");
			file.mFromThemeUserId = object.getString("fromThemeUserId");
			file.mFromThemeNodeId = object.getString("fromThemeNodeId");
			file.mFromThemeNodeName = object.getString("fromThemeNodeName");
			// Derived from the two from-theme ids by File.isFromThemeDeleted, not read from the
			// node.
			file.mIsFromThemeDeleted = File.isFromThemeDeleted(file.mFromThemeUserId, file.mFromThemeNodeId);
			file.mFrom = object.getInt("from");
			file.mGcid = object.getString("gcid");
			file.mCid = object.getString("cid");
			
			// 当前默认值为空时，将mIllegalType设置为0，说明当前素材是合法的；
			// 当是一个非空值，说明当前素材是一个非法素材
			String auditTips = object.getString("auditTips");
			// Whitespace-only text counts as empty, so "  " still marks the picture legal.
			if(auditTips.trim().equals("")){
				file.mIllegalType = WaterfallFile.ILLEGAL_TYPE_NONE;
			}else{
				file.mIllegalType = WaterfallFile.ILLEGAL_TYPE_UNKNOWN;
			}
			// fileStatus is optional: a missing or non-numeric value falls back to
			// FILE_STATUS_NORMAL instead of failing the node.
			try {
				file.mFileStatus = object.getInt("fileStatus");
			} catch(Exception e) {
				file.mFileStatus = WaterfallFile.FILE_STATUS_NORMAL;
			}
			// commentList is required, but comments that Comment.createCommentFromJSONObject
			// returns as null are skipped rather than failing the file.
			JSONArray commentArray = object.getJSONArray("commentList");
			for (int j = 0; j < commentArray.length(); j++)
			{
				JSONObject comment = commentArray.getJSONObject(j);
				Comment commentObj = Comment.createCommentFromJSONObject(comment);
				if (commentObj != null)
				{
					file.mCommentList.add(commentObj);
				}
			}
		}
		catch (JSONException e)
		{
			Util.log(TAG, "JSONException");
			file = null;
		}

		return file;
	}
	
	/**
	 * Copies the fields File shares with this class and sets File-only fields to fixed values
	 * (audit -1, not a directory, status 0, sub counts -1, no folder owner). Thumbnail size, page
	 * URL, counts, like status, comments, illegal type and file status are not carried over, and
	 * the Date and strings are shared references, not copies.
	 */
	public static File createFileFromWaterfallFile(WaterfallFile wfFile)
	{
		File file = new File();
		file.mThemeNodeName = wfFile.mThemeNodeName;
		file.mName = wfFile.mName;
		file.mUserId = wfFile.mUserId;
		file.mNodeId = wfFile.mNodeId;
		file.mSize = wfFile.mSize;
		file.mLastModified = wfFile.mLastModified;
		file.mDownloadURL = wfFile.mDownloadURL;
		file.mThumbURL = wfFile.mThumbURL;
		file.mPath = wfFile.mPath;
		file.mDesc = wfFile.mDesc;
		file.mOperator = wfFile.mOperator;
		file.mOperatorUsername = wfFile.mOperatorUsername;
		file.mOperatorNickname = wfFile.mOperatorNickname;
		file.mIsOfficial = wfFile.mIsOfficial;
		file.mAudit = -1;
		file.mGcid = wfFile.mGcid;
		file.mCid = wfFile.mCid;
		file.mIsDir = false;
		file.mStatus = 0;
		file.mSubDirNum = -1;
		file.mSubFileNum = -1;
		file.mFromThemeUserId = wfFile.mFromThemeUserId;
		file.mFromThemeNodeId = wfFile.mFromThemeNodeId;
		file.mFromThemeNodeName = wfFile.mFromThemeNodeName;
		file.mIsFromThemeDeleted = wfFile.mIsFromThemeDeleted;
		file.mFrom = wfFile.mFrom;
		file.mFolderUserId = null;
		file.mFolderNodeId = null;
		file.mFolderFollowStatus = -1;
		file.mFolderStatus = -1;
		return file;
	}
}
