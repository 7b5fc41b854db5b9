/*
 * Turns one older-format feed JSON object into a Feed whose content list holds item objects chosen
 * by the feed type, and lets Feed and those items travel through Android Parcels.
 * createFeedFromJSONObject reads the shared header keys and then dispatches on the type to one of
 * three private item parsers. Each item parser returns null on failure, so a bad item is dropped
 * without failing the whole feed. Each writeToParcel writes fields in a fixed order that the
 * matching CREATOR reads back in the same order, so the two must always change together.
 */
package com.cyvolio.walkbox.protocol.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the older feed format, parsed from JSON and passed between components as a
 * Parcelable. File, follower and collaborator contents are Parcelable themselves.
 */
public class Feed implements Parcelable {

	private static final String TAG = "Feed";

	/**
	 * Type codes matched against the JSON "type" key; any other value leaves the feed with only
	 * header fields, mNumber 0 and an empty list.
	 */
	public static final int FEED_TYPE_NEW_FILE = 201;
	public static final int FEED_TYPE_NEW_FOLLOWER = 301;
	public static final int FEED_TYPE_NEW_COLLABORATOR = 401;

	/**
	 * Set from "type" and decides which FeedContent subclass fills mContentList.
	 */
	public int mFeedType;
	public String mTime;
	public String mNodeId;
	public String mNodeName;
	public String mUserId;
	public String mNickname;
	public String mNodeUserId;
	public String mNodeUserNickname;
	/**
	 * Read from "fileNumber" for new-file feeds and from "number" for the other two types; stays 0
	 * for an unknown type.
	 */
	public int mNumber;
	/**
	 * Holds only entries of the subclass matching mFeedType, and is non-null after construction or
	 * unparcelling.
	 */
	public List<FeedContent> mContentList;

	/**
	 * Filled only for FEED_TYPE_NEW_COLLABORATOR feeds.
	 */
	public String mInviteUserId;
	public String mInviteNickname;

	/**
	 * Starts with an empty list so the parsers can add to it directly.
	 */
	public Feed() {
		mContentList = new ArrayList<FeedContent>();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		// This write order is the parcel format: createFromParcel must read the same fields in
		// exactly this sequence.
		parcel.writeInt(mFeedType);
		parcel.writeString(mTime);
		parcel.writeString(mNodeId);
		parcel.writeString(mNodeName);
		parcel.writeString(mUserId);
		parcel.writeString(mNickname);
		parcel.writeString(mNodeUserId);
		parcel.writeString(mNodeUserNickname);
		parcel.writeInt(mNumber);
		// writeList stores each element with its class, so every element must be one of the
		// Parcelable content subclasses; a bare FeedContent could not be written.
		parcel.writeList(mContentList);
	}

	public static final Parcelable.Creator<Feed> CREATOR = new Parcelable.Creator<Feed>() {

		@Override
		public Feed createFromParcel(Parcel parcel) {
			Feed newFeed = new Feed();
			newFeed.mFeedType = parcel.readInt();
			newFeed.mTime = parcel.readString();
			newFeed.mNodeId = parcel.readString();
			newFeed.mNodeName = parcel.readString();
			newFeed.mUserId = parcel.readString();
			newFeed.mNickname = parcel.readString();
			newFeed.mNodeUserId = parcel.readString();
			newFeed.mNodeUserNickname = parcel.readString();
			newFeed.mNumber = parcel.readInt();
			// A fresh list is needed because readList appends into the list it is given.
			newFeed.mContentList = new ArrayList<Feed.FeedContent>();
			// The anonymous creator's class loader resolves the nested content classes named in
			// the parcel so their CREATOR fields can be found.
			parcel.readList(newFeed.mContentList, getClass().getClassLoader());
			return newFeed;
		}

		@Override
		public Feed[] newArray(int size) {
			return new Feed[size];
		}
	};

	/**
	 * Returns null if any header key, "list", the count key or a collaborator invite key is
	 * missing or of the wrong type; item-level failures only drop that item. Example: a type 301
	 * object whose list holds three followers, one without "username", yields a Feed with mNumber
	 * from "number" and two contents.
	 */
	public static Feed createFeedFromJSONObject(JSONObject jobj) {
		Feed newFeed = new Feed();
		try {
			newFeed.mFeedType = jobj.getInt("type");
			newFeed.mTime = jobj.getString("time");
			newFeed.mNodeId = jobj.getString("nodeId");
			newFeed.mNodeName = jobj.getString("nodeName");
			newFeed.mUserId = jobj.getString("userId");
			newFeed.mNickname = jobj.getString("nickname");
			newFeed.mNodeUserId = jobj.getString("nodeUserId");
			newFeed.mNodeUserNickname = jobj.getString("nodeUserNickname");

			// "list" is required even for an unknown type, because it is read before the switch.
			JSONArray jarray = jobj.getJSONArray("list");
			switch (newFeed.mFeedType) {
			case Feed.FEED_TYPE_NEW_FILE:
				newFeed.mNumber = jobj.getInt("fileNumber");
				for (int i = 0; i < jarray.length(); ++i) {
					// getJSONObject throws if an element is not an object, which fails the whole
					// feed rather than just this item.
					JSONObject j = jarray.getJSONObject(i);
					NewFileFeedContent newContent = createNewFileFeedContentFromJSONObject(j);
					if (newContent != null) {
						newFeed.mContentList.add(newContent);
					}
				}
				break;
			case Feed.FEED_TYPE_NEW_FOLLOWER:
				newFeed.mNumber = jobj.getInt("number");
				for (int i = 0; i < jarray.length(); ++i) {
					JSONObject j = jarray.getJSONObject(i);
					NewFollowerFeedContent newContent = createNewFollowerFeedContentFromJSONObject(j);
					if (newContent != null) {
						newFeed.mContentList.add(newContent);
					}
				}
				break;
			case Feed.FEED_TYPE_NEW_COLLABORATOR:
				newFeed.mNumber = jobj.getInt("number");
				newFeed.mInviteUserId = jobj.getString("inviteUserId");
				newFeed.mInviteNickname = jobj.getString("inviteNickname");
				for (int i = 0; i < jarray.length(); ++i) {
					JSONObject j = jarray.getJSONObject(i);
					NewCollaboratorFeedContent newContent = createNewCollaboratorFeedContentFromJSONObject(j);
					if (newContent != null) {
						newFeed.mContentList.add(newContent);
					}
				}
				break;
			default:
				break;
			}

		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			newFeed = null;
		}

		return newFeed;
	}

	/**
	 * Empty base type so mContentList can hold all three item kinds; it carries no fields and no
	 * parcel support of its own.
	 */
	public static class FeedContent {

	}

	/**
	 * Every key is required, and one missing or mistyped value makes the whole item null. "size"
	 * is kept as a string and "image" becomes mThumbURL.
	 */
	static private NewFileFeedContent createNewFileFeedContentFromJSONObject(JSONObject jobj) {
		NewFileFeedContent newFeedContent = new NewFileFeedContent();
		try {
			newFeedContent.mFileSize = jobj.getString("size");
			newFeedContent.mFileName = jobj.getString("fileName");
			newFeedContent.mTime = jobj.getString("time");
			newFeedContent.mCount = jobj.getInt("count");
			newFeedContent.mFileDesc = jobj.getString("desc");
			newFeedContent.mFileNodeId = jobj.getString("fileNodeId");
			newFeedContent.mThumbURL = jobj.getString("image");

		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			newFeedContent = null;
		}
		return newFeedContent;
	}

	public static class NewFileFeedContent extends FeedContent implements Parcelable {
		public String mFileName;
		public String mFileDesc;
		public String mFileNodeId;
		public String mFileSize;
		public String mTime;
		public int mCount;
		public String mThumbURL;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flag) {
			parcel.writeString(mFileName);
			parcel.writeString(mFileDesc);
			parcel.writeString(mFileNodeId);
			parcel.writeString(mFileSize);
			parcel.writeString(mTime);
			parcel.writeInt(mCount);
			parcel.writeString(mThumbURL);
		}

		public static final Parcelable.Creator<NewFileFeedContent> CREATOR = new Parcelable.Creator<NewFileFeedContent>() {

			@Override
			public NewFileFeedContent createFromParcel(Parcel parcel) {
				NewFileFeedContent newFeedContent = new NewFileFeedContent();
				newFeedContent.mFileName = parcel.readString();
				newFeedContent.mFileDesc = parcel.readString();
				newFeedContent.mFileNodeId = parcel.readString();
				newFeedContent.mFileSize = parcel.readString();
				newFeedContent.mTime = parcel.readString();
				newFeedContent.mCount = parcel.readInt();
				newFeedContent.mThumbURL = parcel.readString();

				return newFeedContent;
			}

			@Override
			public NewFileFeedContent[] newArray(int size) {
				return new NewFileFeedContent[size];
			}
		};
	}

	/**
	 * All three keys are required; any failure returns null so the caller skips this follower.
	 */
	static private NewFollowerFeedContent createNewFollowerFeedContentFromJSONObject(JSONObject jobj) {
		NewFollowerFeedContent newFeedContent = new NewFollowerFeedContent();
		try {
			newFeedContent.mFollowerUserId = jobj.getString("userId");
			newFeedContent.mFollowerUsername = jobj.getString("username");
			newFeedContent.mFollowerNickname = jobj.getString("nickname");

		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			newFeedContent = null;
		}
		return newFeedContent;
	}

	public static class NewFollowerFeedContent extends FeedContent implements Parcelable {
		public String mFollowerUserId;
		public String mFollowerUsername;
		public String mFollowerNickname;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flag) {
			parcel.writeString(mFollowerUserId);
			parcel.writeString(mFollowerUsername);
			parcel.writeString(mFollowerNickname);
		}

		public static final Parcelable.Creator<NewFollowerFeedContent> CREATOR = new Parcelable.Creator<NewFollowerFeedContent>() {

			@Override
			public NewFollowerFeedContent createFromParcel(Parcel parcel) {
				NewFollowerFeedContent newFeedContent = new NewFollowerFeedContent();
				newFeedContent.mFollowerUserId = parcel.readString();
				newFeedContent.mFollowerUsername = parcel.readString();
				newFeedContent.mFollowerNickname = parcel.readString();

				return newFeedContent;
			}

			@Override
			public NewFollowerFeedContent[] newArray(int size) {
				return new NewFollowerFeedContent[size];
			}
		};
	}

	/**
	 * All three keys are required; any failure returns null so the caller skips this collaborator.
	 */
	static private NewCollaboratorFeedContent createNewCollaboratorFeedContentFromJSONObject(JSONObject jobj) {
		NewCollaboratorFeedContent newFeedContent = new NewCollaboratorFeedContent();
		try {
			newFeedContent.mCollaboratorUserId = jobj.getString("userId");
			newFeedContent.mCollaboratorUsername = jobj.getString("username");
			newFeedContent.mCollaboratorNickname = jobj.getString("nickname");

		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			newFeedContent = null;
		}
		return newFeedContent;
	}

	public static class NewCollaboratorFeedContent extends FeedContent implements Parcelable {
		public String mCollaboratorUserId;
		public String mCollaboratorUsername;
		public String mCollaboratorNickname;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flag) {
			parcel.writeString(mCollaboratorUserId);
			parcel.writeString(mCollaboratorUsername);
			parcel.writeString(mCollaboratorNickname);
		}

		public static final Parcelable.Creator<NewCollaboratorFeedContent> CREATOR = new Parcelable.Creator<NewCollaboratorFeedContent>() {

			@Override
			public NewCollaboratorFeedContent createFromParcel(Parcel parcel) {
				NewCollaboratorFeedContent newFeedContent = new NewCollaboratorFeedContent();
				newFeedContent.mCollaboratorUserId = parcel.readString();
				newFeedContent.mCollaboratorUsername = parcel.readString();
				newFeedContent.mCollaboratorNickname = parcel.readString();

				return newFeedContent;
			}

			@Override
			public NewCollaboratorFeedContent[] newArray(int size) {
				return new NewCollaboratorFeedContent[size];
			}
		};
	}

}
