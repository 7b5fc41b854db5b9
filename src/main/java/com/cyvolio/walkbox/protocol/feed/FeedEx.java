/*
 * Parses one entry of the newer feed format into a subclass of FeedEx chosen by its "type" value.
 * createFeedExFromJSONObject reads the type and calls the matching static factory. That factory
 * re-reads type and time into the shared base fields and fills its subclass fields from the same
 * object. Each factory returns null if a required key is missing or mistyped, and the dispatcher
 * also returns null for a missing type or an unknown code, so callers must check for null.
 */
package com.cyvolio.walkbox.protocol.feed;

import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedEx {

	/**
	 * 201 and 301 equal the codes in Feed, but this format has no collaborator type and adds
	 * user-follower and like types.
	 */
	public static final int FEED_TYPE_NEW_FILE = 201;
	public static final int FEED_TYPE_NEW_FOLDER_FOLLOWER = 301;
	public static final int FEED_TYPE_NEW_USER_FOLLOWER = 501;
	public static final int FEED_TYPE_NEW_LIKE = 601;

	public int mFeedType;
	public String mTime;

	/**
	 * Example: {"type":401,...} matches no case, so feedEx stays null and null is returned without
	 * logging; a missing "type" logs and returns null.
	 */
	public static FeedEx createFeedExFromJSONObject(JSONObject json) {
		FeedEx feedEx = null;
		
		try {
			int feedType = json.getInt("type");
			
			switch (feedType) {
			case FEED_TYPE_NEW_FILE:
				feedEx = createNewFileFeedFromJSONObject(json);
				break;
			case FEED_TYPE_NEW_FOLDER_FOLLOWER:
				feedEx = createNewFolderFollowerFeedFromJSONObject(json);
				break;
			case FEED_TYPE_NEW_USER_FOLLOWER:
				feedEx = createNewUserFollowerFeedFromJSONObject(json);
				break;
			case FEED_TYPE_NEW_LIKE:
				feedEx = createNewLikeFeedFromJSONObject(json);
				break;
			}
		} catch (JSONException e) {
			Util.log("FeedEx", "JSONException");
		}
		
		return feedEx;
	}

	/**
	 * Describes one file added to a folder; unlike the older format it carries a single file taken
	 * from the first list element.
	 */
	public static class NewFileFeed extends FeedEx {

		/**
		 * Values expected in mOperationType; they are not checked while parsing.
		 */
		public static final int OPERATION_TYPE_UPLOAD = 0;
		public static final int OPERATION_TYPE_SAVE = 1;

		public static final int FROM_WEB = 0;
		public static final int FROM_IPAD = 1;
		public static final int FROM_CLIENT = 2;
		public static final int FROM_LX = 3;
		public static final int FROM_ANDROID = 4;
		public static final int FROM_IPHONE = 5;
		public static final int FROM_COLLECTION = 6;

		public String mOperatorUserId;// userId 字符串类型的UID
		public String mOperatorNickname;// nickname 字符串类型的nickname
		public String mOwnerUserId;// nodeUserId 字符串类型的UID
		public String mOwnerNickname;// nodeUserNickname 字符串类型的昵称
		public String mOwnerNodeId;// nodeId 即文件夹ID，字符串类型
		public String mOwnerNodeName;// nodeName 即文件夹名称，字符串类型
		public String mOwnerShortNodeName;// shortNodeName 即文件夹缩略名，字符串类型
		public int mOperationType;// operationType 动作类型，数字，0为上传，1为保存
		public String mFromThemeUserId;// fromThemeUserId 转存站内，来自的主题所属用户ID
		public String mFromThemeNodeId;// fromThemeNodeId 转存站内，来自的主题所属的主题ID
		public String mFromThemeNodeName;// fromThemeNodeName 转存站内，来自的主题名称
		public boolean mIsFromThemeDeleted;// : 转存站内，来自的主题是否已删除，布林值
		public String mFileNodeId;// fileNodeId 文件ID，字符串类型
		public String mFileName;// fileName 文件名，字符串类型
		public String mFileDesc;// desc 文件描述，字符串类型
		public String mFileSize;// size 文件大小，字符串类型
		public String mThumbURL;// image 缩略图URL，字符串类型
		public int mFrom; // 上传入口，取值见FROM_*常量；如果feed中from字段不存在则设为-1

	}

	/**
	 * All keys except "from" are required; the fromTheme keys are read regardless of
	 * mOperationType, so they must be present even for uploads.
	 */
	public static NewFileFeed createNewFileFeedFromJSONObject(JSONObject json) {
		NewFileFeed newFileFeed = new NewFileFeed();

		try {
			newFileFeed.mFeedType = json.getInt("type");
			newFileFeed.mTime = json.getString("time");
			newFileFeed.mOperatorUserId = json.getString("userId");
			newFileFeed.mOperatorNickname = json.getString("nickname");
			newFileFeed.mOwnerUserId = json.getString("nodeUserId");
			newFileFeed.mOwnerNickname = json.getString("nodeUserNickname");
			newFileFeed.mOwnerNodeId = json.getString("nodeId");
			newFileFeed.mOwnerNodeName = json.getString("nodeName");
			newFileFeed.mOwnerShortNodeName = json.getString("shortNodeName");
			newFileFeed.mOperationType = json.getInt("operationType");
			newFileFeed.mFromThemeUserId = json.getString("fromThemeUserId");
			newFileFeed.mFromThemeNodeId = json.getString("fromThemeNodeId");
			newFileFeed.mFromThemeNodeName = json.getString("fromThemeNodeName");
			
			// Computed from the two fromTheme IDs read just above, so it must stay after them.
			newFileFeed.mIsFromThemeDeleted = File.isFromThemeDeleted(newFileFeed.mFromThemeUserId, newFileFeed.mFromThemeNodeId);
			
			JSONArray listArray = json.getJSONArray("list");
			// Only element 0 is used: extra elements are ignored, and an empty list makes
			// getJSONObject throw so the whole feed becomes null.
			JSONObject listObject = listArray.getJSONObject(0);
			
			newFileFeed.mFileNodeId = listObject.getString("fileNodeId");
			newFileFeed.mFileName = listObject.getString("fileName");
			newFileFeed.mFileDesc = listObject.getString("desc");
			newFileFeed.mFileSize = listObject.getString("size");
			newFileFeed.mThumbURL = listObject.getString("image");
			// The nested try keeps a missing or non-numeric "from" from failing the feed; the
			// value falls back to -1 instead.
			try {
				newFileFeed.mFrom = listObject.getInt("from");
            } catch (JSONException e) {
            	newFileFeed.mFrom = -1;
            }
			
		} catch (JSONException e) {
			Util.log("NewFileFeed", "JSONException");
			newFileFeed = null;
		}

		return newFileFeed;
	}

	/**
	 * One user following a folder; the follower details come from the first list element, while
	 * the owner details are top-level keys.
	 */
	public static class NewFolderFollowerFeed extends FeedEx {
		public String mOwnerUserId;// nodeUserId 字符串类型的UID
		public String mOwnerNickname;// nodeUserNickname 字符串类型的昵称
		public String mOwnerNodeId;// nodeId 即文件夹ID，字符串类型
		public String mOwnerNodeName;// nodeName 即文件夹名称，字符串类型
		public String mOwnerShortNodeName;// shortNodeName 即文件夹缩略名，字符串类型

		public String mFollowerUserId;// userId 字符串类型的UID
		public String mFollowerUsername;// username 字符串类型的用户名
		public String mFollowerNickname;// nickname 字符串类型的昵称

	}

	/**
	 * Needs a non-empty "list", and only its first element is read.
	 */
	public static NewFolderFollowerFeed createNewFolderFollowerFeedFromJSONObject(JSONObject json) {
		NewFolderFollowerFeed newFolderFollowerFeed = new NewFolderFollowerFeed();

		try {
			newFolderFollowerFeed.mFeedType = json.getInt("type");
			newFolderFollowerFeed.mTime = json.getString("time");
			newFolderFollowerFeed.mOwnerUserId = json.getString("nodeUserId");
			newFolderFollowerFeed.mOwnerNickname = json.getString("nodeUserNickname");
			newFolderFollowerFeed.mOwnerNodeId = json.getString("nodeId");
			newFolderFollowerFeed.mOwnerNodeName = json.getString("nodeName");
			newFolderFollowerFeed.mOwnerShortNodeName = json.getString("shortNodeName");

			JSONArray listArray = json.getJSONArray("list");
			JSONObject listObject = listArray.getJSONObject(0);
			newFolderFollowerFeed.mFollowerUserId = listObject.getString("userId");
			newFolderFollowerFeed.mFollowerUsername = listObject.getString("username");
			newFolderFollowerFeed.mFollowerNickname = listObject.getString("nickname");

		} catch (JSONException e) {
			Util.log("NewFolderFollowerFeed", "JSONException");
			newFolderFollowerFeed = null;
		}

		return newFolderFollowerFeed;
	}

	/**
	 * Unlike the folder variant, every value is a top-level key and no "list" is read.
	 */
	public static class NewUserFollowerFeed extends FeedEx {
		public String mOwnerUserId;// nodeUserId 字符串类型的UID
		public String mOwnerNickname;// nodeUserNickname 字符串类型的昵称
		public String mOwnerUsername;// nodeUsername 字符串类型的用户名
		public String mFollowerUserId;// userId 字符串类型的UID
		public String mFollowerNickname;// nickname 字符串类型的昵称

	}

	/**
	 * The top-level userId and nickname describe the follower here, whereas in new-file and like
	 * feeds the same keys describe the operator.
	 */
	public static NewUserFollowerFeed createNewUserFollowerFeedFromJSONObject(JSONObject json) {
		NewUserFollowerFeed newUserFollowerFeed = new NewUserFollowerFeed();

		try {
			newUserFollowerFeed.mFeedType = json.getInt("type");
			newUserFollowerFeed.mTime = json.getString("time");
			newUserFollowerFeed.mFollowerUserId = json.getString("userId");
			newUserFollowerFeed.mFollowerNickname = json.getString("nickname");
			newUserFollowerFeed.mOwnerUserId = json.getString("nodeUserId");
			newUserFollowerFeed.mOwnerNickname = json.getString("nodeUserNickname");
			newUserFollowerFeed.mOwnerUsername = json.getString("nodeUsername");

		} catch (JSONException e) {
			Util.log("NewUserFollowerFeed", "JSONException");
			newUserFollowerFeed = null;
		}

		return newUserFollowerFeed;
	}

	/**
	 * File details are top-level keys here, not list elements.
	 */
	public static class NewLikeFeed extends FeedEx {

		public String mOperatorUserId;// userId 字符串类型的UID,点击like的用户
		public String mOperatorNickname;// nickname 字符串类型的nickname,点击like的nickname
		public String mOwnerUserId;// nodeUserId 字符串类型的UID，主题文件夹拥有者的ID
		public String mOwnerNickname;// nodeUserNickname 字符串类型的昵称，主题文件夹拥有者的昵称
		public String mOwnerNodeId;// nodeId 即文件夹ID，字符串类型，主题文件夹ID
		public String mOwnerNodeName;// nodeName 即文件夹名称，字符串类型，主题文件夹名称
		public String mFileNodeId;// fileNodeId 文件ID，字符串类型，文件ID
		public String mFileName;// fileName 文件名，字符串类型
		public String mFileDesc;// desc 文件描述，字符串类型
		public String mThumbURL;// thumb 缩略图URL，字符串类型

	}

	/**
	 * Only "desc" is optional and becomes an empty string when absent; the thumbnail key is
	 * "thumb", not "image" as in file feeds.
	 */
	public static NewLikeFeed createNewLikeFeedFromJSONObject(JSONObject json) {
		NewLikeFeed newLikeFeed = new NewLikeFeed();

		try {
			newLikeFeed.mFeedType = json.getInt("type");
			newLikeFeed.mTime = json.getString("time");
			newLikeFeed.mOperatorUserId = json.getString("userId");
			newLikeFeed.mOperatorNickname = json.getString("nickname");
			newLikeFeed.mOwnerUserId = json.getString("nodeUserId");
			newLikeFeed.mOwnerNickname = json.getString("nodeUserNickname");
			newLikeFeed.mOwnerNodeId = json.getString("nodeId");
			newLikeFeed.mOwnerNodeName = json.getString("nodeName");
			newLikeFeed.mFileNodeId = json.getString("fileNodeId");
			newLikeFeed.mFileName = json.getString("fileName");
			newLikeFeed.mThumbURL = json.getString("thumb");
			try {
				newLikeFeed.mFileDesc = json.getString("desc");
			} catch (JSONException e) {
				newLikeFeed.mFileDesc = "";
			}

		} catch (JSONException e) {
			Util.log("NewLikeFeed", "JSONException");
			newLikeFeed = null;
		}

		return newLikeFeed;
	}
}
