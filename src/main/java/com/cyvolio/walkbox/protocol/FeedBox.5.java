package com.cyvolio.walkbox.protocol;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.cyvolio.walkbox.protocol.feed.FeedExList;
import com.cyvolio.walkbox.protocol.feed.FeedList;
import com.cyvolio.walkbox.protocol.feed.FeedProtocol;
import com.cyvolio.walkbox.protocol.folder.FolderList;
import com.cyvolio.walkbox.protocol.folder.FolderProtocol;
import com.cyvolio.walkbox.protocol.user.Return;
import com.cyvolio.walkbox.protocol.user.SimilarUserList;
import com.cyvolio.walkbox.protocol.user.UserBasicInfo;
import com.cyvolio.walkbox.protocol.user.UserProp;
import com.cyvolio.walkbox.protocol.user.UserProtocol;
import com.cyvolio.walkbox.protocol.user.UserStorage;
import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * FeedBox runs each request on a newly created protocol object and relays the result to the
 * caller's Handler. Every request is tracked in mBoxes under an integer id that arrives as
 * msg.arg1. That id travels through the protocol's user data so the callback can find its entry
 * again.
 */
public class FeedBox {
	/**
	 * One tracked request. mCancel only suppresses delivery of the result; the entry stays in
	 * mBoxes until the callback removes it.
	 */
	private class ProtocolEntity {
		public Protocol mProtocol;
		public Handler mListener;
		public String mUserData;
		public boolean mCancel;
		public ProtocolEntity(Protocol prot, Handler listener, String userData) {
			mProtocol = prot;
			mListener = listener;
			mUserData = userData;
			mCancel = false;
		}
	}

	/**
	 * Keyed by request id, boxed as Integer, so lookups compare by value. Each do* method expects
	 * its entry to be registered already, and each callback expects it to still be there. If an
	 * entry is removed before its callback fires, mBoxes.get returns null and the callback throws
	 * on entity.mCancel.
	 */
	private Hashtable<Integer, ProtocolEntity> mBoxes = null;

	private void doGetUserIcon(Message msg) {
		UserProtocol userProtocol = new UserProtocol();
		userProtocol.setUserData(msg.arg1);
		// If no entry was registered for msg.arg1, this returns null and the next line throws.
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		// The entry's protocol is replaced by the one that actually runs this request.
		entity.mProtocol = userProtocol;
		userProtocol.GetUserIcon(
				msg.getData().getString("username"),
				new UserProtocol.GetUserIconListener() {
					
					@Override
					public void onCompleted(int errCode, String url,
							UserProtocol prot) {
						// Runs before the cancel check, so it is reached for cancelled requests
						// too.
						showSessionInvalidIfNecessary(errCode);
						// This cast holds only because setUserData above stored msg.arg1, which
						// boxes to an Integer.
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						// Cancelled entries and entries without a listener get no message, but
						// they still reach the removal below.
						if (!entity.mCancel && entity.mListener != null) {
							// what 0 marks this request type. arg1 carries the error code, arg2
							// the request id, and obj the result. The other methods use what 1 to
							// 7 for user requests, 100 to 102 for feeds and 200 to 207 for
							// folders, so one listener can tell them apart.
							Message msg = entity.mListener.obtainMessage(0,
									errCode, data.intValue(), url);
							// The caller's own string comes back under "userData", so a shared
							// listener can match replies to requests.
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						// Removed whether or not the result was delivered, so each id is served
						// once. A second callback for the same id would find no entry.
						mBoxes.remove(data);
					}
				});
	}

	private void doGetUserStorage(Message msg) {
		UserProtocol userProtocol = new UserProtocol();
		userProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = userProtocol;
		userProtocol.GetUserStorage(
				msg.getData().getString("userId"),
				null,
				new UserProtocol.GetUserStorageListener() {
					
					@Override
					public void onCompleted(int errCode,
							UserStorage userStorage, UserProtocol prot) {
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							Message msg = entity.mListener.obtainMessage(
									1, errCode, data.intValue(), userStorage);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	private void doGetUserProp(Message msg) {
		UserProtocol userProtocol = new UserProtocol();
		userProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = userProtocol;
		userProtocol.GetUserProp(
				msg.getData().getString("userId"),
				null,
				new UserProtocol.GetUserPropListener() {
					
					@Override
					public void onCompleted(int errCode, UserProp userProp,
							UserProtocol prot) {
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							Message msg = entity.mListener.obtainMessage(
									2, errCode, data.intValue(), userProp);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	private void doGetUserProps(Message msg) {
		UserProtocol userProtocol = new UserProtocol();
		userProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = userProtocol;
		userProtocol.getUserProps(
				msg.getData().getString("userIds"),
				null,
				new UserProtocol.GetUserPropsListener() {
					
					@Override
					public void onCompleted(int errCode, List<UserProp> userProps,
							UserProtocol prot) {
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							Message msg = entity.mListener.obtainMessage(
									3, errCode, data.intValue(), userProps);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	private void doModifyUsername(Message msg) {
		UserProtocol userProtocol = new UserProtocol();
		userProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = userProtocol;
		userProtocol.ModifyUsername(
				msg.getData().getString("newUsername"),
				new UserProtocol.ModifyUsernameListener() {
					
					@Override
					public void onCompleted(int errCode, UserProtocol prot) {
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							Message msg = entity.mListener.obtainMessage(
									4, errCode, data.intValue(), null);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	private void doGetUserBasicInfo(Message msg) {
		UserProtocol userProtocol = new UserProtocol();
		userProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = userProtocol;
		userProtocol.GetUserBasicInfo(
				msg.getData().getString("userId"),
				new UserProtocol.GetUserBasicInfoListener() {
					
					@Override
					public void onCompleted(int errCode, UserBasicInfo userBasicInfo,
							UserProtocol prot) {
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							Message msg = entity.mListener.obtainMessage(
									5, errCode, data.intValue(), userBasicInfo);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	private void doGetSimilarUser(Message msg) {
		UserProtocol userProtocol = new UserProtocol();
		userProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = userProtocol;
		// Bundle.getInt returns 0 when "strength" is absent, and getString returns null for a
		// missing "userId"; both are passed on unchanged.
		Bundle bundle = msg.getData();
		userProtocol.GetSimilarUser(
				bundle.getString("userId"),
				bundle.getInt("strength"),
				new UserProtocol.GetSimilarUserListener() {
					
					@Override
					public void onCompleted(int errCode,
							SimilarUserList similarUserList, UserProtocol prot) {
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							Message msg = entity.mListener.obtainMessage(
									6, errCode, data.intValue(), similarUserList);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}
	
	private void doCheckUpgrade(Message msg) {
		Util.log("FeedBox","private void doCheckUpgrade");
		UserProtocol userProtocol = new UserProtocol();
		userProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = userProtocol;
		userProtocol.checkUpgrade(
				new UserProtocol.CheckUpgradeListener() {
					@Override
					public void onCompleted(int errCode,Return.ChechUpgradeReturn ret,
							UserProtocol prot) {	
						// This callback does not call showSessionInvalidIfNecessary, so its error
						// codes are only reported to the listener.
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							Message msg = entity.mListener.obtainMessage(
									7, errCode, data.intValue(), ret);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	private void doGetUserFeed(Message msg) {
		FeedProtocol feedProtocol = new FeedProtocol();
		feedProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = feedProtocol;
		Bundle bundle = msg.getData();
		// "max" is read as a string and is null when the caller did not set it.
		feedProtocol.getUserFeed(
				bundle.getString("userId"),
				bundle.getString("max"),
				new FeedProtocol.OnGetFeedListCompletedListener() {
			
					@Override
					public void onCompleted(FeedList list, int errCode,
							FeedProtocol prot) {
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							Message msg = entity.mListener.obtainMessage(
									100, errCode, data.intValue(), list);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	private void doGetFeedList(Message msg) {
		FeedProtocol feedProtocol = new FeedProtocol();
		feedProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = feedProtocol;
		Bundle bundle = msg.getData();
		// Same flow as doGetUserFeed, but it calls getNewsFeed and replies with what 101.
		feedProtocol.getNewsFeed(
				bundle.getString("userId"), 
				bundle.getString("max"),
				new FeedProtocol.OnGetFeedListCompletedListener() {
			
					@Override
					public void onCompleted(FeedList list, int errCode,
							FeedProtocol prot) {
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							Message msg = entity.mListener.obtainMessage(
									101, errCode, data.intValue(), list);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	private void doGetUserFeedEx(Message msg) {
		FeedProtocol feedProtocol = new FeedProtocol();
		feedProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = feedProtocol;
		Bundle bundle = msg.getData();
		feedProtocol.getUserFeedEx(
				bundle.getString("userId"),
				bundle.getString("feedIdMax"),
				new FeedProtocol.GetUserFeedExListener() {

					@Override
					public void onCompleted(int errCode,
							FeedExList feedExList, FeedProtocol prot) {
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							Message msg = entity.mListener.obtainMessage(
									102, errCode, data.intValue(),
									feedExList);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	private void doGetFolderList(Message msg) {
		FolderProtocol folderProtocol = new FolderProtocol();
		folderProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = folderProtocol;
		folderProtocol.getFolderList(
				msg.getData().getString("userId"),
				null,
				new FolderProtocol.GetFolderListListener() {
					
					@Override
					public void onCompleted(int errCode, FolderList folderList,
							FolderProtocol prot) {						
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							Message msg = entity.mListener.obtainMessage(
									200, errCode, data.intValue(), folderList);							
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	private void doGetFolder(Message msg) {
		FolderProtocol folderProtocol = new FolderProtocol();
		folderProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = folderProtocol;
		Bundle bundle = msg.getData();
		// A single folder is fetched through the list call by wrapping the user and node ids in
		// one-element lists. A missing key puts a null element into the list.
		List<String> userIdList = new ArrayList<String>();
		userIdList.add(bundle.getString("userId"));
		List<String> nodeIdList = new ArrayList<String>();
		nodeIdList.add(bundle.getString("nodeId"));
		folderProtocol.getFolderList(
				bundle.getString("userId"),
				userIdList,
				nodeIdList,
				null,
				new FolderProtocol.GetFolderListListener() {
					@Override
					public void onCompleted(int errCode, FolderList folderList,
							FolderProtocol prot) {						
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							// only the first (requested) folder is passed on
							Object folderInfo = null;
							// A null or empty list sends a null obj together with the original
							// error code, so listeners must check obj as well as arg1.
							if (folderList != null && folderList.mList.size() > 0)
								folderInfo = folderList.mList.get(0);
							Message msg = entity.mListener.obtainMessage(
									202, errCode, data.intValue(), folderInfo);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	private void doMakeFolder(Message msg) {
		FolderProtocol folderProtocol = new FolderProtocol();
		folderProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = folderProtocol;
		Bundle bundle = msg.getData();
		// Missing int keys read as 0, a missing boolean as false and missing strings as null, and
		// all of them reach mkDir as read.
		folderProtocol.mkDir(
				bundle.getString("userId"),
				bundle.getString("path"), 
				bundle.getInt("category"), 
				bundle.getString("desc"), 
				bundle.getInt("status"), 
				bundle.getBoolean("topic"), 
				bundle.getString("nodeId"), 
				bundle.getString("question"), 
				bundle.getString("answer"), 
				null,
				new FolderProtocol.MkDirListener() {					
					@Override
					public void onCompleted(int errCode, Object mkDirReturn,
							FolderProtocol prot) {						
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							Message msg = entity.mListener.obtainMessage(
									203, errCode, data.intValue(), mkDirReturn);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	private void doRemovFolder(Message msg) {
		FolderProtocol folderProtocol = new FolderProtocol();
		folderProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = folderProtocol;
		Bundle bundle = msg.getData();
		folderProtocol.rmDir(
				bundle.getString("userId"),
				bundle.getString("nodeId"), 
				bundle.getString("path"), 
				bundle.getString("name"),  
				null,
				new FolderProtocol.CommitListListener() {
					
					@Override
					public void onCompleted(int errCode,
							com.cyvolio.walkbox.protocol.folder.Return.CommitList commitList,
							FolderProtocol prot) {						
						showSessionInvalidIfNecessary(errCode);
						// on success, report the status of the first committed entry
						if (errCode == 0 && commitList != null 
								&& commitList.mList.size() > 0) {
							// Example: the transport returns 0 and the first entry's status is 3,
							// so the listener receives arg1 3. A transport failure, a null list or
							// an empty list keeps the transport code unchanged. Statuses of later
							// entries are never consulted.
							errCode = commitList.mList.get(0).mStatus; 
						}
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							Message msg = entity.mListener.obtainMessage(
									204, errCode, data.intValue(), commitList);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	private void doRenameFolder(Message msg) {
		FolderProtocol folderProtocol = new FolderProtocol();
		folderProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = folderProtocol;
		Bundle bundle = msg.getData();
		folderProtocol.renameDir(
				bundle.getString("userId"), 
				bundle.getString("nodeId"), 
				bundle.getString("path"), 
				bundle.getString("name"), 
				bundle.getString("newName"),
				null,
				new FolderProtocol.CommitListListener() {
					
					@Override
					public void onCompleted(int errCode,
							com.cyvolio.walkbox.protocol.folder.Return.CommitList commitList,
							FolderProtocol prot) {						
						// Unlike removal, arg1 here stays the transport error code; per-entry
						// statuses remain inside commitList for the listener to read.
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							Message msg = entity.mListener.obtainMessage(
									205, errCode, data.intValue(), commitList);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	private void doGetProp(Message msg) {
		FolderProtocol folderProtocol = new FolderProtocol();
		folderProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = folderProtocol;
		Bundle bundle = msg.getData();
		// The reply carries a folder.Return.Prop, not the user-level UserProp sent with what 2.
		folderProtocol.getProp(
				bundle.getString("userId"),
				bundle.getString("nodeId"), 
				null,
				new FolderProtocol.PropListListener() {
					
					@Override
					public void onCompleted(int errCode,
							com.cyvolio.walkbox.protocol.folder.Return.Prop prop,
							FolderProtocol prot) {						
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							Message msg = entity.mListener.obtainMessage(
									206, errCode, data.intValue(), prop);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}

	private void doEditProp(Message msg) {
		FolderProtocol folderProtocol = new FolderProtocol();
		folderProtocol.setUserData(msg.arg1);
		ProtocolEntity entity = mBoxes.get(msg.arg1);
		entity.mProtocol = folderProtocol;
		Bundle bundle = msg.getData();
		folderProtocol.editProp(
				bundle.getString("userId"),
				bundle.getString("nodeId"), 
				bundle.getInt("status"), 
				bundle.getInt("category"), 
				bundle.getString("desc"), 
				bundle.getString("question"), 
				bundle.getString("answer"), 
				bundle.getString("name"),
				bundle.getString("newName"),
				null,
				new FolderProtocol.EditPropListener() {
					
					@Override
					public void onCompleted(int errCode, Integer etag,
							FolderProtocol prot) {
						showSessionInvalidIfNecessary(errCode);
						Integer data = (Integer)prot.getUserData();
						ProtocolEntity entity = mBoxes.get(data);
						if (!entity.mCancel && entity.mListener != null) {
							Message msg = entity.mListener.obtainMessage(
									207, errCode, data.intValue(), etag);
							Bundle bundle = new Bundle();
							bundle.putString("userData", entity.mUserData);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						mBoxes.remove(data);
					}
				});
	}


}
