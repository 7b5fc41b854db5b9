/*
 * Builds GET URLs for the following and fans endpoints, hands each one to a JSONLoader with the
 * matching parser, and forwards the loader's error and result to a listener. Each request method
 * stores its listener in a field before loading, and the callback reads that field when the reply
 * arrives. The listener that receives the reply is therefore the one from the latest call of that
 * same method. The fans-endpoint methods add a per-operation base to error codes that ProtocolInfo
 * does not list, so a caller can tell which request produced them.
 */
package com.cyvolio.walkbox.protocol.follow;

import com.cyvolio.walkbox.protocol.Protocol;
import com.cyvolio.walkbox.protocol.ProtocolInfo;
import com.cyvolio.walkbox.tools.DataLoader;
import com.cyvolio.walkbox.tools.JSONCommonParser;
import com.cyvolio.walkbox.tools.JSONLoader;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class FollowProtocol extends Protocol {
	/**
	 * The bases are spaced 10000 apart; for example, a raw 5 from getUserFollowerPage reaches the
	 * listener as 10005 when ProtocolInfo does not list 5.
	 */
	public static final int GET_USER_FOLLOWER_PAGE_BASE_ERROR = 10000;
	public static final int GET_USER_FOLLOWING_PAGE_BASE_ERROR = 20000;
	public static final int GET_FOLDER_FOLLOWER_PAGE_BASE_ERROR = 30000;
	public static final int ADD_USER_FOLLOWER_BASE_ERROR = 40000;
	public static final int REMOVE_USER_FOLLOWER_BASE_ERROR = 50000;
	public static final int CHECK_FOLLOWING_BASE_ERROR = 60000;
	public static final int BATCH_CHECK_FOLLOWING_BASE_ERROR = 70000;

	/**
	 * Offset codes are passed to ProtocolInfo unchanged, without the base being subtracted first.
	 */
	public static String getErrorMessage(int error) {
		return ProtocolInfo.getErrInfo(error);
	}

	private GetUserFollowingListListener mUserFollowingListListener;

	public void getUserFollowingList(String userId, int pageNo,
			GetUserFollowingListListener listener) {
		mUserFollowingListListener = listener;
		// Values are concatenated without encoding, so userId must already be URL-safe. The query
		// begins with "?&", which leaves an empty first parameter.
		String url = "http://svr.cloud-drive.example/following/getUserFollowingList?"
				+ "&needFollowerCount=1" + "&userId=" + userId + "&pageNo="
				+ pageNo + "&onlyjson=1";
		JSONLoader jsonLoader = new JSONLoader(new UserFollowingListParser());
		jsonLoader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int error, Object result,
					DataLoader dataLoader) {
				// The field is read here rather than the argument, so the most recent listener
				// given to this method receives the reply.
				if (mUserFollowingListListener != null) {
					mUserFollowingListListener.onCompleted(error,
							(UserFollowingList) result, FollowProtocol.this);

				}

			}

		});

	}

	private GetFolderFollowerListListener mFolderFollowerListener;

	public void getFolderFollowerList(String userId, String nodeId,
			int pageNo, GetFolderFollowerListListener listener) {
		mFolderFollowerListener = listener;
		// The node parameter joins the two ids with a colon; user 42 and node 7 give node=42:7.
		String url = "http://svr.cloud-drive.example/following/getFolderFollowerList?"
				+ "needFollowerCount=1" + "&node=" + userId + ":" + nodeId
				+ "&pageNo=" + pageNo + "&onlyjson=1";
		JSONLoader jsonLoader = new JSONLoader(new FolderFollowerListParser());
		jsonLoader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int error, Object result,
					DataLoader dataLoader) {
				// Errors from the following endpoints reach the listener unchanged, with no base
				// offset.
				if (mFolderFollowerListener != null) {
					mFolderFollowerListener.onCompleted(error,
							(FolderFollowerList) result, FollowProtocol.this);
				}

			}

		});

	}

	private GetFolderAllListListener mFolderAllListListener;

	public void getFolderAllList(String userId, String nodeId,
			GetFolderAllListListener listener) {
		mFolderAllListListener = listener;
		// A single request returns followers, collaborators and pending invitations together, and
		// no page number is sent.
		String url = "http://svr.cloud-drive.example/following/getFolderFollowerAndCollaboratorList?"
				+ "node=" + userId + ":" + nodeId + "&" + "onlyjson=1";
		JSONLoader jsonLoader = new JSONLoader(new FolderAllListParser());
		jsonLoader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int error, Object result,
					DataLoader dataLoader) {
				if (mFolderAllListListener != null) {
					mFolderAllListListener.onCompleted(error,
							(FolderAllList) result, FollowProtocol.this);

				}

			}

		});

	}

	private GetMyStatusListener mMyStatusListener;

	public void getMyStatus(String userId, String nodeId,
			GetMyStatusListener listener) {
		mMyStatusListener = listener;
		// Uses the same user:node form for the node parameter, and the result is cast to
		// Return.MyStatus for the listener.
		String url = "http://svr.cloud-drive.example/following/getMyStatus?" + "node="
				+ userId + ":" + nodeId + "&" + "onlyjson=1";
		JSONLoader jsonLoader = new JSONLoader(new Return.GetMyStatusParser());
		jsonLoader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int error, Object result,
					DataLoader dataLoader) {
				if (mMyStatusListener != null) {
					mMyStatusListener.onCompleted(error,
							(Return.MyStatus) result, FollowProtocol.this);

				}

			}

		});

	}

	private AddFolderFollowerListener mAddListener;

	public void addFolderFollower(String userId, String nodeId,
			AddFolderFollowerListener listener) {
		mAddListener = listener;
		String url = "http://svr.cloud-drive.example/following/newFolderFollower?"
				+ "node=" + userId + ":" + nodeId + "&" + "onlyjson=1";
		// The reply is read by a JSONCommonParser keyed on rtn, and its result is handed to the
		// listener as an Integer.
		JSONLoader jsonLoader = new JSONLoader(new JSONCommonParser(
				(byte) 1, "rtn"));
		jsonLoader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int error, Object result,
					DataLoader dataLoader) {
				if (mAddListener != null) {
					mAddListener.onCompleted(error, (Integer) result,
							FollowProtocol.this);

				}

			}

		});

	}

	private RemoveFolderFollowerListener mRemoveListener;

	public void removeFolderFollower(String userId, String nodeId,
			RemoveFolderFollowerListener listener) {
		mRemoveListener = listener;
		// Mirrors addFolderFollower on the removeFolderFollower endpoint, with the same parser and
		// the same Integer result.
		String url = "http://svr.cloud-drive.example/following/removeFolderFollower?"
				+ "node=" + userId + ":" + nodeId + "&" + "onlyjson=1";
		JSONLoader jsonLoader = new JSONLoader(new JSONCommonParser(
				(byte) 1, "rtn"));
		jsonLoader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int error, Object result,
					DataLoader dataLoader) {
				if (mRemoveListener != null) {
					mRemoveListener.onCompleted(error, (Integer) result,
							FollowProtocol.this);

				}

			}

		});

	}

	public interface GetUserFollowingListListener {

		void onCompleted(int error, UserFollowingList userFollowingListInfo,
				FollowProtocol instance);
	}

	public interface GetFolderFollowerListListener {

		void onCompleted(int error, FolderFollowerList info,
				FollowProtocol instance);
	}

	public interface GetFolderAllListListener {

		void onCompleted(int error, FolderAllList info, FollowProtocol instance);
	}

	public interface AddFolderFollowerListener {

		void onCompleted(int error, Integer result, FollowProtocol instance);
	}
	
	/**
	 * Shared by addUserFollower and removeUserFollower; only the adjusted error code is delivered
	 * and the parser's result is not passed on.
	 */
	public interface AddOrRemoveUserFollowerListener {

		void onCompleted(int error, FollowProtocol instance);
	}

	public interface RemoveFolderFollowerListener {

		void onCompleted(int error, Integer result, FollowProtocol instance);
	}

	public interface GetMyStatusListener {

		void onCompleted(int error, Return.MyStatus result, FollowProtocol instance);
	}

	private AddMultiFolderFollowerListener mAddMultiFolderFollowerListener;

	public interface AddMultiFolderFollowerListener {

		void onCompleted(int error, Integer result, FollowProtocol instance);
	}

	/**
	 * Pairs the two lists by index, so nodeIdList must be at least as long as userIdList; extra
	 * node ids are ignored.
	 */
	public void addMutiFolderFollower(ArrayList<String> userIdList,
			ArrayList<String> nodeIdList,
			AddMultiFolderFollowerListener listener) {

		mAddMultiFolderFollowerListener = listener;

		String url = "http://svr.cloud-drive.example/following/newFolderFollower?node=";

		// Joins the pairs with commas; users [a, b] and nodes [1, 2] give node=a:1,b:2, and an
		// empty userIdList sends no node value at all.
		for (int i = 0; i < userIdList.size(); i++) {

			if (i == 0) {
				url = url + userIdList.get(i) + ":" + nodeIdList.get(i);
			} else {
				url = url + "," + userIdList.get(i) + ":" + nodeIdList.get(i);
			}

		}

		// Uses the same newFolderFollower endpoint as addFolderFollower, with the extra type and
		// protocol parameters that the fans requests send.
		url = url + "&onlyjson=1&type=android&protocol=";

		JSONLoader jsonLoader = new JSONLoader(new JSONCommonParser(
				(byte) 1, "rtn"));
		jsonLoader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int error, Object result,
					DataLoader dataLoader) {
				if (mAddMultiFolderFollowerListener != null) {
					mAddMultiFolderFollowerListener.onCompleted(error,
							(Integer) result, FollowProtocol.this);

				}

			}

		});

	}
	
	private GetPageListener mUserFollowerPageListener;

	public void getUserFollowerPage(String userId, int pageNo,
			GetPageListener listener) {
		mUserFollowerPageListener = listener;

		String url = "http://svr.cloud-drive.example/fans/getUserFollowerList?";
		url += "userId=" + userId;
		url += "&pageNo=" + pageNo;
		// Only this page request fixes pagesize at 5; the other two page requests send no page
		// size.
		url += "&pagesize=5&onlyjson=1&type=android&protocol=";

		JSONLoader jsonLoader = new JSONLoader(new Page.PageParser());

		jsonLoader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {

			public void loadCompleted(int error, Object result,
					DataLoader dataLoader) {
				int errorCode = error;
				// Zero stays zero, and nonzero codes that ProtocolInfo lists are kept; other codes
				// get the base added, so 3 becomes 10003 if ProtocolInfo does not list 3.
				if (error != 0 && !ProtocolInfo.isErrorInProtocolInfo(error)) {
					errorCode += GET_USER_FOLLOWER_PAGE_BASE_ERROR;
				}
				if (mUserFollowerPageListener != null) {
					mUserFollowerPageListener.onCompleted(errorCode,
							(Page) result, FollowProtocol.this);
				}
			}

		});
	}
	
	
	private GetPageListener mUserFollowingPageListener;

	public void getUserFollowingPage(String userId, int pageNo,
			GetPageListener listener) {
		mUserFollowingPageListener = listener;

		String url = "http://svr.cloud-drive.example/fans/getUserFollowingList?";
		url += "userId=" + userId;
		url += "&pageNo=" + pageNo;
		url += "&onlyjson=1&type=android&protocol=";

		JSONLoader jsonLoader = new JSONLoader(new Page.PageParser());

		jsonLoader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {

			public void loadCompleted(int error, Object result,
					DataLoader dataLoader) {
				int errorCode = error;
				// Follows the same rule as getUserFollowerPage with base 20000, so an unlisted 3
				// becomes 20003.
				if (error != 0 && !ProtocolInfo.isErrorInProtocolInfo(error)) {
					errorCode += GET_USER_FOLLOWING_PAGE_BASE_ERROR;
				}
				if (mUserFollowingPageListener != null) {
					mUserFollowingPageListener.onCompleted(errorCode,
							(Page) result, FollowProtocol.this);
				}
			}

		});
	}
	
	
	private GetPageListener mFolderFollowerPageListener;

	public void getFolderFollowerPage(String userId, String nodeId, int pageNo,
			GetPageListener listener) {
		mFolderFollowerPageListener = listener;

		// Unlike getFolderFollowerList, this request goes to the fans endpoint and uses
		// Page.PageParser, so its entries arrive as FollowingInfo rather than FolderFollower.
		String url = "http://svr.cloud-drive.example/fans/getFolderFollowerList?node="+userId+":"+nodeId;
		url += "&pageNo=" + pageNo;
		url += "&onlyjson=1&type=android&protocol=";

		JSONLoader jsonLoader = new JSONLoader(new Page.PageParser());

		jsonLoader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {

			public void loadCompleted(int error, Object result,
					DataLoader dataLoader) {
				int errorCode = error;
				if (error != 0 && !ProtocolInfo.isErrorInProtocolInfo(error)) {
					// Follows the same rule with base 30000.
					errorCode += GET_FOLDER_FOLLOWER_PAGE_BASE_ERROR;
				}
				if (mFolderFollowerPageListener != null) {
					mFolderFollowerPageListener.onCompleted(errorCode,
							(Page) result, FollowProtocol.this);
				}
			}

		});
	}
	
	private AddOrRemoveUserFollowerListener mAddUserFollowerListener;

	public void addUserFollower(final String userId,AddOrRemoveUserFollowerListener listener ){
		
		mAddUserFollowerListener=listener;
		
		String url = "http://svr.cloud-drive.example/fans/newUserFollower?userId="+userId+"&onlyjson=1&type=android&protocol=";
		
		JSONLoader jsonLoader = new JSONLoader(new Return.GetResultCodeParser());

		jsonLoader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {

			public void loadCompleted(int error, Object result,
					DataLoader dataLoader) {
				int errorCode = error;
				// There is no zero check here, so even a 0 from the loader gets the base added
				// unless ProtocolInfo lists 0; in that case 0 arrives as 40000.
				if (!ProtocolInfo.isErrorInProtocolInfo(error)) {
					errorCode += ADD_USER_FOLLOWER_BASE_ERROR;
				}
				
				if (mAddUserFollowerListener != null) {
					mAddUserFollowerListener.onCompleted(errorCode, FollowProtocol.this);
				}
			}

		});
		
	}
	
	private AddOrRemoveUserFollowerListener mRemoveUserFollowerListener;

	public void removeUserFollower(final String userId,AddOrRemoveUserFollowerListener listener ){
		
		mRemoveUserFollowerListener=listener;
		
		String url = "http://svr.cloud-drive.example/fans/removeUserFollower?userId="+userId+"&onlyjson=1&type=android&protocol=";
		
		JSONLoader jsonLoader = new JSONLoader(new Return.GetResultCodeParser());

		jsonLoader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {

			public void loadCompleted(int error, Object result,
					DataLoader dataLoader) {
				int errorCode = error;
				// Follows the same rule as addUserFollower with base 50000, and zero is not
				// exempt.
				if (!ProtocolInfo.isErrorInProtocolInfo(error)) {
					errorCode += REMOVE_USER_FOLLOWER_BASE_ERROR;
				}
				
				if (mRemoveUserFollowerListener != null) {
					mRemoveUserFollowerListener.onCompleted(errorCode, FollowProtocol.this);
				}
			}

		});
		
	}
	
	private CheckFollowingListener mCheckFollowingListener;

	public void checkFollowing(final String userId,CheckFollowingListener listener ){
		
		mCheckFollowingListener=listener;
		
		String url = "http://svr.cloud-drive.example/fans/checkFollowing?userId="+userId+"&onlyjson=1&type=android&protocol=";
		
		JSONLoader jsonLoader = new JSONLoader(new Return.CheckFollowingParser());

		jsonLoader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {

			public void loadCompleted(int error, Object result,
					DataLoader dataLoader) {
				int errorCode = error;
				// Follows the same rule with base 60000; the status is the parser's result cast to
				// Integer.
				if (!ProtocolInfo.isErrorInProtocolInfo(error)) {
					errorCode += CHECK_FOLLOWING_BASE_ERROR;
				}
				
				if (mCheckFollowingListener != null) {
					mCheckFollowingListener.onCompleted(errorCode, (Integer) result, FollowProtocol.this);
				}
			}

		});
		
	}
	
	private BatchCheckFollowingListener mBatchCheckFollowingListener;

	/**
	 * userIds is one comma-joined string, e.g. "a,b,c"; the reply holds one state per id.
	 */
	public void batchCheckFollowing(final String userIds, BatchCheckFollowingListener listener) {

		mBatchCheckFollowingListener = listener;

		// The whole joined string is encoded as one value, so its commas travel as %2C. This
		// URLEncoder.encode overload uses the platform's default charset.
		String url = "http://svr.cloud-drive.example/fans/batchCheckFollowing?userIds=" + URLEncoder.encode(userIds) + "&onlyjson=1&type=android&protocol=";

		JSONLoader jsonLoader = new JSONLoader(new BatchCheckFollowingParser());

		jsonLoader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {

			public void loadCompleted(int error, Object result,
					DataLoader dataLoader) {
				int errorCode = error;
				// Zero is exempt here, as in the page requests, so a success stays 0.
				if (error != 0 && !ProtocolInfo.isErrorInProtocolInfo(error)) {
					errorCode += BATCH_CHECK_FOLLOWING_BASE_ERROR;
				}

				if (mBatchCheckFollowingListener != null) {
					// The cast to List<FollowingState> is unchecked, so a wrong element type would
					// only show up when the caller reads an element.
					mBatchCheckFollowingListener.onCompleted(errorCode, (List<FollowingState>) result, FollowProtocol.this);
				}
			}

		});

	}
	
	/**
	 * Shared by the user follower, user following and folder follower page requests.
	 */
	public interface GetPageListener {
		
		void onCompleted(int error, Page page,
				FollowProtocol instance);

	}
	
	public interface CheckFollowingListener {
		
		void onCompleted(int error, Integer status,
				FollowProtocol instance);

	}
	
	public interface BatchCheckFollowingListener {
		
		void onCompleted(int error, List<FollowingState> states,
				FollowProtocol instance);

	}

	
}
