/*
 * Builds GET requests for a remote folder and topic service, sends each through a JSONLoader with
 * a matching parser, and reports the outcome to a per-operation listener. Most callbacks move
 * server codes into an operation range by adding a base (edit 30000, mkdir 40000, rename 50000,
 * getProp 60000, apply 20000, agree 10000), except codes that ProtocolInfo claims as its own.
 * getErrorMessage turns those shifted codes back into text. Listeners are kept in instance fields
 * that each call overwrites, and each callback reads its field when the response arrives, so the
 * listener stored by the latest call of that kind receives it. The static mErrorMsg is shared by
 * editProp and getErrorMessage.
 */
package com.cyvolio.walkbox.protocol.folder;

import com.cyvolio.walkbox.protocol.Protocol;
import com.cyvolio.walkbox.protocol.ProtocolInfo;
import com.cyvolio.walkbox.tools.DataLoader;
import com.cyvolio.walkbox.tools.JSONCommonParser;
import com.cyvolio.walkbox.tools.JSONLoader;
import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderProtocol extends Protocol {
	/**
	 * Written as a literal, but it equals EDIT_BASE_ERROR + 101.
	 */
	public static final int EDIT_NOT_FOLDER_OWNER = 30101;
	/**
	 * An edit result of 30000 + n stands for server code n, so 103 becomes 30103, EDIT_HAD_NAME.
	 */
	public static final int EDIT_BASE_ERROR = 30000;
	public static final int EDIT_FAILED = EDIT_BASE_ERROR + 1;
	public static final int EDIT_HAD_NAME = EDIT_BASE_ERROR + 103;
	public static final int EDIT_FILTERED = EDIT_BASE_ERROR + 502;
	public static final int EDIT_FOLDER_NAME_FAIL_UNKNOWN = EDIT_BASE_ERROR + 13;
	
	public static final int GET_PROP_BASE_ERROR = 60000;
	public static final int GET_PROP_NODE_NOT_EXISTS = GET_PROP_BASE_ERROR + 602;
	public static final int GET_PROP_NO_PROP = GET_PROP_BASE_ERROR + 1;
	
	public static final int MKDIR_BASE_ERROR = 40000;
	public static final int MKDIR_HAD_NAME = MKDIR_BASE_ERROR + 3;
	public static final int MKDIR_FILTERED = MKDIR_BASE_ERROR + 502;
	
	public static final int RENAME_BASE_ERROR = 50000;
	public static final int RENAME_FOLDER_NOT_EXIST = RENAME_BASE_ERROR + 602;
	public static final int RENAME_FILTERED = RENAME_BASE_ERROR + 502;
	
	public static final int APPLY_BASE_ERROR = 20000;
	public static final int APPLY_NODE_ERROR = APPLY_BASE_ERROR + 13;
	public static final int APPLY_SELF_ERROR = APPLY_BASE_ERROR + 102;
	public static final int APPLY_HAD_ACCESS_ALREADY = APPLY_BASE_ERROR + 107;
	public static final int APPLY_PASSED = APPLY_BASE_ERROR + 108;
	public static final int APPLY_PASSWORD_WRONG = APPLY_BASE_ERROR + 109;
	public static final int APPLY_COLLABORATOR_ERROR = APPLY_BASE_ERROR + 205;
	public static final int APPLY_NODE_NOT_EXIST = APPLY_BASE_ERROR + 602;
	public static final int APPLY_FILTERED = APPLY_BASE_ERROR + 603;
	
	public static final int AGREE_BASE_ERROR = 10000;
	public static final int AGREE_NOT_OWENER = AGREE_BASE_ERROR + 101;
	
	/**
	 * Static, so it is shared by every instance. The editProp callback sets it only for
	 * EDIT_FOLDER_NAME_FAIL_UNKNOWN, and it stays null until that first happens.
	 */
	private static String mErrorMsg;
	
	/**
	 * Maps the shifted codes that the callbacks produce to user-facing text. Any value without its
	 * own case, including 0 and raw codes that ProtocolInfo claims, falls through to
	 * ProtocolInfo.getErrInfo.
	 */
	public static String getErrorMessage(int error) {
		switch (error) {
		case EDIT_HAD_NAME:
			return "主题名重复";
		case EDIT_FAILED:
			return "修改失败";
		case EDIT_FOLDER_NAME_FAIL_UNKNOWN:
			// Returns the server's message from the latest editProp that failed this way, not a
			// fixed string.
			return mErrorMsg;
		case EDIT_NOT_FOLDER_OWNER:
			return "非主题所有者, 修改失败";
		case EDIT_FILTERED:
			return "含敏感词汇";
			
		case MKDIR_HAD_NAME:
			return "主题名重复";
		case MKDIR_FILTERED:
			return "含敏感词汇";
			
		case GET_PROP_NO_PROP:
			return "属性列表为空";
		case GET_PROP_NODE_NOT_EXISTS:
			return "主题不存在";
			
		case RENAME_FOLDER_NOT_EXIST:
			return "主题不存在";
		case RENAME_FILTERED:
			return "含敏感词汇";
		
		case APPLY_NODE_ERROR:
			return "Node格式错误";
		case APPLY_SELF_ERROR:
			return "申请自己的主题";
		case APPLY_COLLABORATOR_ERROR:
			return "已是参与者, 无需申请";
		case APPLY_HAD_ACCESS_ALREADY:
			return "已具有权限, 无需申请";
		case APPLY_PASSED:
			return "申请已通过";
		case APPLY_PASSWORD_WRONG:
			return "答案错误, 请重新输入";
		case APPLY_NODE_NOT_EXIST:
			return "主题已不存在";
		case APPLY_FILTERED:
			return "主题已被过滤";
			
		case AGREE_NOT_OWENER:
			return "不是主题所有者";
			
		default:
			return ProtocolInfo.getErrInfo(error);
		}
	}
	
	/**
	 * userId goes into the URL unencoded. The loader result is passed to the listener as is, with
	 * no range offset.
	 */
	public void getFolderList(String strUserId, String strCookies, final GetFolderListListener listener) {
		String strUrl = "https://svr.folderhost.example/folder/getUserFolderList?" + "userId=" + strUserId
				+ "&needFollowerCount=1&ignoreAo=1" + "&onlyjson=1&type=android&protocol=";
		JSONLoader jsonLoader = new JSONLoader(new FolderListParser());
		jsonLoader.loadURLByGet(strUrl, strCookies, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int result, Object data, DataLoader loader) {
				if(listener!=null) {
					listener.onCompleted(result, (FolderList)(data), FolderProtocol.this);
				}
			}
		});
	}
	
	/**
	 * Pairs userIdList and nodeIdList by index, so nodeIdList must be at least as long as
	 * userIdList. For example, users [a, b] and nodes [1, 2] give "a:1,b:2". Empty lists leave
	 * strNodes null, and string concatenation then sends "node=null".
	 */
	public void getFolderList(String strUserId, List<String> userIdList, List<String> nodeIdList,
			String strCookies, final GetFolderListListener listener) {
		String strNodes = null;
		for (int i = 0; i < userIdList.size(); i++) {
			if (strNodes == null) {
				strNodes = userIdList.get(i) + ":" + nodeIdList.get(i);
			} else {
				strNodes += "," + userIdList.get(i) + ":" + nodeIdList.get(i);
			}
		}
		String strUrl = "https://svr.folderhost.example/folder/getFolderList?" + "node=" + strNodes + "&userId=" + strUserId
				+ "&needFollowerCount=1" + "&onlyjson=1&type=android&protocol=";
		JSONLoader jsonLoader = new JSONLoader(new FolderListParser());
		jsonLoader.loadURLByGet(strUrl, strCookies, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int result, Object data, DataLoader loader) {
				if(listener!=null) {
					listener.onCompleted(result, (FolderList)(data), FolderProtocol.this);
				}
			}
		});
	}
	
	public void changeCollaboratorStatus(String strUserId, String strNodeId, String strCollaboratorId,
			int nStatus, String strCookies, final ChangeCollaboratorStatusListener listener) {
		// Stored in a field, so an earlier request still pending reports to this newer listener.
		mChangeListener = listener;
		String strUrl = "https://svr.folderhost.example/folder/changeCollaboratorStatus?" + "node=" + strUserId + ":" + strNodeId
				+ "&collaborator=" + strCollaboratorId + "&status=" + nStatus + "&onlyjson=1&type=android&protocol=";
		JSONLoader jsonLoader = new JSONLoader(new JSONCommonParser((byte) 1, "rtn"));
		jsonLoader.loadURLByGet(strUrl, strCookies, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int result, Object data, DataLoader loader) {
				if(mChangeListener!=null) {
					mChangeListener.onCompleted(result, (Integer)(data), FolderProtocol.this);
				}
			}
		});
	}
	
	/**
	 * Each of status, category, description and rename is optional and added only when non-null,
	 * so one request can change any subset of them.
	 */
	public void editProp(String strUserId, String strNodeId, Integer nStatus, Integer nCategory, 
			String strDesc, String strQuestion, String strAnswer, String strName, 
			String strNewName, String strCookies, final EditPropListener listener) {
		mEditListener = listener;
		String strUrl = "https://svr.folderhost.example/folder/editProp?" + "node=" + strUserId + ":" + strNodeId;
		
		if (nStatus != null) {
			strUrl += "&status=" + nStatus; 
			// status 4: access protected by a question and answer
			if (4 == nStatus) {
				// URLEncoder.encode throws on null, so status 4 requires both question and answer.
				String encodedQuestion = URLEncoder.encode(strQuestion);
				String encodedAnswer = URLEncoder.encode(strAnswer);
				strUrl += "&question=" + encodedQuestion + "&answer=" + encodedAnswer;
			}
		}
		if (nCategory != null) {
			strUrl += "&category=" + nCategory;
		}
		if (strDesc != null) {
			String encodedDesc = URLEncoder.encode(strDesc);
			strUrl += "&desc=" + encodedDesc;
		}
		if (strNewName != null) {
			// A rename needs strName to be non-null. When the two names differ only in case,
			// newname is set to the old name, so "Trip" to "trip" sends name=Trip&newname=Trip.
			if(strNewName.compareToIgnoreCase(strName)==0) {
				strNewName = strName;
			}
			String encodedNewName = URLEncoder.encode(strNewName);
			String encodedName = URLEncoder.encode(strName);
			strUrl += "&name=" + encodedName + "&newname=" + encodedNewName;
		}
		
		strUrl += "&onlyjson=1&type=android&protocol=";
		
		JSONLoader jsonLoader = new JSONLoader(new EditPropParser());
		jsonLoader.loadURLByGet(strUrl, strCookies, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int result, Object data, DataLoader loader) {
				if(mEditListener!=null) {
					
					// On a successful load, the parser's _result_code becomes the result: 0 stays
					// 0, and 103 becomes 30103. A failed load is shifted unless ProtocolInfo
					// claims it, so a result of 13 becomes 30013.
					if(result==0) {
						result = (Integer)(data);
						if(result!=0) result += EDIT_BASE_ERROR;
					} else if(!ProtocolInfo.isErrorInProtocolInfo(result)) {
						result += EDIT_BASE_ERROR;
					}
					
					// In this case EditPropParser returns the server's msg string rather than an
					// Integer. It is kept for getErrorMessage, and the listener gets 0 as rtn.
					if(result == EDIT_FOLDER_NAME_FAIL_UNKNOWN) {
						mErrorMsg = (String) data;
						mEditListener.onCompleted(result, 0, FolderProtocol.this);
					} else {
						mEditListener.onCompleted(result, (Integer)(data), FolderProtocol.this);
					}
					
				}
			}
		});
		
	}
	
	/**
	 * Delivers the first Prop of the returned list rather than the whole list.
	 */
	public void getProp(String strUserId, String strNodeId,
			String strCookies, final PropListListener listener) {
		
		mPropListener = listener;
		String strUrl = "https://svr.folderhost.example/folder/getProp?" + "node=" + strUserId + ":" + strNodeId
				+ "&onlyjson=1&type=android&protocol=";
		JSONLoader jsonLoader = new JSONLoader(new Return.PropListParser());
		jsonLoader.loadURLByGet(strUrl, strCookies, new DataLoader.DataLoaderListener() {
			
			@Override
			public void loadCompleted(int result, Object data, DataLoader loader) {
				if(mPropListener!=null) {
					// Only nonzero codes that ProtocolInfo does not claim are shifted, so 602
					// becomes 60602, GET_PROP_NODE_NOT_EXISTS. Claimed codes fall to the else
					// branch, where non-null data is still unwrapped.
					if(result!=0 && !ProtocolInfo.isErrorInProtocolInfo(result)) {
						result += GET_PROP_BASE_ERROR;
					} else if(data != null) {
						if(((Return.PropList)(data)).mList.size()>0) {
							data = ((Return.PropList)(data)).mList.get(0);
						} else {
							// An empty list is reported as an error even though the load
							// succeeded.
							result = GET_PROP_NO_PROP;
							data = null;
						}
					}
					
					mPropListener.onCompleted(result, (Return.Prop) data, FolderProtocol.this);
				}
			}
		});
	}
	
	public void mkDir(String strUserId, String strPath, int nCategory, String strDesc, int nStatus, 
			boolean bIsTopic, String strNodeId, String strQuestion, String strAnswer, 
			String strCookies, final MkDirListener listener) {
		mMkDirListener = listener;
		// The path always gets a leading slash before encoding, so "photos" is sent as
		// "%2Fphotos".
		if(!strPath.startsWith("/")) {
			strPath = '/' + strPath;
		}
		strPath = URLEncoder.encode(strPath);
		// strDesc must be non-null because it is always encoded. tags is always sent empty.
		String strUrl = "https://svr.folderhost.example/folder/mkdir?" + "userId=" + strUserId + "&path=" + strPath 
				+ "&category=" + nCategory + "&desc=" + URLEncoder.encode(strDesc) + "&status=" + nStatus
				+ "&topic=" + bIsTopic + "&tags=";
		// nodeId is sent only for non-topic folders.
		if (!bIsTopic) {
			strUrl += "&nodeId=" + strNodeId;
		}
		// status 4: access protected by a question and answer
		if (4 == nStatus) {
			String encodedQuestion = URLEncoder.encode(strQuestion);
			String encodedAnswer = URLEncoder.encode(strAnswer);
			strUrl += "&question=" + encodedQuestion + "&answer=" + encodedAnswer;
		}
		strUrl += "&onlyjson=1&type=android&protocol=";
		JSONLoaderParser parser = null;
		// The parser choice decides the type of data: Return.MkDir for a topic, and an Integer
		// from the common parser otherwise. The success branch below depends on this.
		if (bIsTopic) {
			parser = new Return.MkDirParser();
		} else {
			parser = new JSONCommonParser((byte) 1, "rtn");
		}
		JSONLoader jsonLoader = new JSONLoader(parser);
		jsonLoader.loadURLByGet(strUrl, strCookies, new DataLoader.DataLoaderListener() {
			
			@Override
			public void loadCompleted(int result, Object data, DataLoader loader) {
				if(mMkDirListener!=null) {
					// A failed load is shifted unless ProtocolInfo claims it, and data is
					// forwarded unchanged.
					if(result!=0) {
						if(!ProtocolInfo.isErrorInProtocolInfo(result)) {
							result += MKDIR_BASE_ERROR;
						}
						mMkDirListener.onCompleted(result, data, FolderProtocol.this);
					} else {
						try {
							// For a topic, the server's own code decides the result: 3 becomes
							// 40003, MKDIR_HAD_NAME. For a non-topic, the cast throws
							// ClassCastException and the catch reads the Integer instead.
							int returnCode = ((Return.MkDir)(data)).mResultCode;
							if(returnCode==0) result = 0;
							else result = returnCode + MKDIR_BASE_ERROR;
						} catch(Exception e) {
							// non-topic folders are parsed into a plain Integer
							result = ((Integer)(data));
							if (result != 0) {
								result += MKDIR_BASE_ERROR;
							}
						}
						// rtn stays the raw parsed object, a Return.MkDir or an Integer, and is
						// not the shifted code.
						mMkDirListener.onCompleted(result, data, FolderProtocol.this);
					}
				}
			}
		});
	}
	
	/**
	 * Removes a folder through the file commit endpoint with actionType=rm.
	 */
	public void rmDir(String strUserId, String strNodeId, String strPath,
			String strName, String strCookies, final CommitListListener listener) {
		mCommitListListener = listener;
		if(!strPath.startsWith("/")) {
			strPath = '/' + strPath;
		}
		strPath = URLEncoder.encode(strPath);
		String strUrl = "https://svr.folderhost.example/file/commit?" + "userId=" + strUserId + "&path=" + strPath + "&names=";
		// names carries a one-element JSON array whose entry has nodeType 2, with only the name
		// value encoded. Without strName, names is sent empty.
		if(strName != null) {
			String encodedName = URLEncoder.encode(strName);
			strUrl += "[{\"name\":\"" + encodedName + "\",\"nodeType\":" + 2 + "}]";
		}
		strUrl += "&actionType=rm" + "&topic_rm=true" + "&onlyjson=1&type=android&protocol=";
		JSONLoader jsonLoader = new JSONLoader(new Return.CommitListParser());
		jsonLoader.loadURLByGet(strUrl, strCookies, new DataLoader.DataLoaderListener() {
			
			@Override
			public void loadCompleted(int result, Object data, DataLoader loader) {
				if(mCommitListListener!=null) {
					// The result is forwarded without any range offset.
					mCommitListListener.onCompleted(result, (Return.CommitList)(data), FolderProtocol.this);
				}
			}
		});
	}
	
	public void renameDir(String strUserId, String folderNodeId, String strPath, 
			String strName, String strNewName, String strCookies, final CommitListListener listener) {
		mCommitListListener = listener;
		strPath = URLEncoder.encode(strPath);
		String encodedName = URLEncoder.encode(strName);
		String encodedNewName = URLEncoder.encode(strNewName);
		// The path parameter is always an encoded "/", and the folder is chosen by userId and
		// nodeId. Both of those ids must be non-null, as must both names, because each is encoded.
		String strUrl = "https://svr.folderhost.example/file/commit?" + "userId=" + URLEncoder.encode(strUserId) 
				+ "&nodeId=" + URLEncoder.encode(folderNodeId) + "&path=" + URLEncoder.encode("/") 
				+ "&name=" + encodedName + "&newname=" + encodedNewName + 
				"&actionType=rename&opFile=false" + "&onlyjson=1&type=android&protocol=";
		JSONLoader jsonLoader = new JSONLoader(new Return.CommitListParser());
		jsonLoader.loadURLByGet(strUrl, strCookies, new DataLoader.DataLoaderListener() {
			
			@Override
			public void loadCompleted(int result, Object data, DataLoader loader) {
				if(mCommitListListener!=null) {
					// The first commit's mStatus replaces the loader result. If data is null, of
					// another type or empty, the exception is swallowed and the loader result
					// stands.
					try {
						Return.CommitList list = (Return.CommitList) data;
						Return.Commit commit = list.mList.get(0);
						result = commit.mStatus;
					} catch(Exception e) {
					}
					mCommitListListener.onCompleted(result, (Return.CommitList)(data), FolderProtocol.this);
				}
			}
		});
	}
	
	/**
	 * 申请主题权限
	 */
	public void apply(String userId, String nodeId, String answer, final ApplyListener listener) {
		// The request is sent with null cookies.
		mApplyListener = listener;
		String url = "https://svr.folderhost.example/folder/apply?" + "node=" + userId + ":" + nodeId
				+ "&onlyjson=1&type=android&protocol=";
		// The answer is added only when it is non-empty, which is the case for status-4 topics.
		if (answer != null && !"".equals(answer)) {
			String urlEncodedAnswer = URLEncoder.encode(answer);
			url += "&answer=" + urlEncodedAnswer;
		}
		JSONLoader loader = new JSONLoader(new Return.ApplyReturnParser());
		loader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {
			
			@Override
			public void loadCompleted(int result, Object data, DataLoader loader) {
				if (mApplyListener != null) {
					// Unlike the other callbacks, this one has no test for 0, so a 0 result is
					// shifted to 20000 too unless ProtocolInfo claims it. A result of 109 becomes
					// 20109, APPLY_PASSWORD_WRONG.
					if (!ProtocolInfo.isErrorInProtocolInfo(result)) {
						result += APPLY_BASE_ERROR;
					}
					// Casts data to Integer, which matches what ApplyReturnParser yields.
					mApplyListener.onCompleted(result, (Integer)data, FolderProtocol.this);
				}
			}
		});
	}

	/**
	 * 同意申请
	 */
	public void agree(int msgId, String agreeUserId, String userId, String nodeId, final AgreeListener listener) {
		mAgreeListener = listener;
		// Accepts one applicant and one message id per call.
		String url = "https://svr.folderhost.example/folder/agree?" + "node=" + userId + ":" + nodeId + "&applyUserIds=" 
				+ agreeUserId + "&msgIds=" + msgId + "&onlyjson=1&type=android&protocol=";
		// Reuses EditPropParser, so the answer is the _result_code in the same way as editProp.
		JSONLoader loader = new JSONLoader(new EditPropParser());
		loader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {
			
			@Override
			public void loadCompleted(int result, Object data, DataLoader loader) {
				if (mAgreeListener != null) {
					// _result_code 101 becomes 10101, AGREE_NOT_OWENER, while a failed load is
					// shifted unless ProtocolInfo claims it. Only the code reaches the listener.
					if (result == 0) {
						result = (Integer) data;
						if (result != 0) {
							result += AGREE_BASE_ERROR;
						}
					} else if (!ProtocolInfo.isErrorInProtocolInfo(result)) {
						result += AGREE_BASE_ERROR;
					}
					mAgreeListener.onCompleted(result, FolderProtocol.this);
				}
			}
		});
	}
	
	/**
	 * Each of these fields holds the listener from the latest call of its operation and is never
	 * cleared.
	 */
	private ChangeCollaboratorStatusListener mChangeListener;
	
	private EditPropListener mEditListener;
	
	private PropListListener mPropListener;
	
	private MkDirListener mMkDirListener;
	
	private CommitListListener mCommitListListener;
	
	private ApplyListener mApplyListener;
	
	private AgreeListener mAgreeListener;
	
	public interface GetFolderListListener {
		
		void onCompleted(int result, FolderList list, FolderProtocol protocol);
	}
	
	public interface ChangeCollaboratorStatusListener {
		
		void onCompleted(int result, Integer rtn, FolderProtocol protocol);
	}
	
	public interface EditPropListener {
		
		void onCompleted(int result, Integer rtn, FolderProtocol protocol);
	}
	
	public interface PropListListener {
		
		void onCompleted(int result, Return.Prop prop, FolderProtocol protocol);
	}
	
	/**
	 * rtn is a Return.MkDir for topics and an Integer for other folders, which is why it is typed
	 * Object.
	 */
	public interface MkDirListener {
		
		void onCompleted(int result, Object rtn, FolderProtocol protocol);
	}
	
	public interface CommitListListener {
		
		void onCompleted(int result, Return.CommitList commitListList, FolderProtocol protocol);
	}
	
	public interface ApplyListener {
		
		void onCompleted(int result, Integer rtn, FolderProtocol protocol);
	}
	
	public interface AgreeListener {
		
		void onCompleted(int result, FolderProtocol protocol);
	}

	/**
	 * A non-static inner class that reads rtn as the error and, depending on it, data._result_code
	 * or data.msg. It serves both editProp and agree.
	 */
	private class EditPropParser extends JSONLoaderParser {
		
		private static final String TAG = "EditPropParser";
		
		int mError;

		Integer mRtn;
		
		String mErrorMsg;

		@Override
		public Object getResult() {
			// For error 13, getResult returns a String rather than an Integer. For other nonzero
			// errors it returns mRtn, which may be left null.
			if(mError == 13) {
				return mErrorMsg;
			} else {
				return mRtn;
			}
		}

		@Override
		public void parse(JSONObject obj) {
			try {
				// rtn is read first, so a missing data object after rtn 0 or 13 still ends in the
				// catch, which overwrites mError.
				mError = obj.getInt("rtn");
				if(mError ==0) {
					mRtn = obj.getJSONObject("data").getInt("_result_code");
				} else if(13 == mError) {
					mErrorMsg = obj.getJSONObject("data").getString("msg");
				}
			} catch (JSONException e) {
				// Any missing or wrongly typed field ends here. The fixed code below becomes the
				// error, and both results are cleared so getResult returns null.
				Util.log(TAG, "JSONException");
				mError = 200000005;
				mRtn = null;
				mErrorMsg = null;
			}
		}

		@Override
		public int getError() {
			return mError;
		}
	}
}
