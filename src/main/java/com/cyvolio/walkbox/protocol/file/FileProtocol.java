/*
 * Builds HTTP GET requests for file operations on a remote storage service and hands each parsed
 * JSON response, or a downloaded thumbnail, back through a per-operation listener interface. Each
 * request method normalizes its arguments into a query string, picks a parser for a JSONLoader (or
 * uses an ImageLoader for thumbnails), and forwards the loader's result from an anonymous
 * completion callback. Most callbacks turn a nonzero code that ProtocolInfo does not recognize
 * into an operation-specific code by adding a base such as 20000, and getErrorMessage turns those
 * codes into user-facing text. Each operation's listener sits in an instance field that is read
 * only when the response arrives, so an instance tracks just the latest listener per operation.
 */
package com.cyvolio.walkbox.protocol.file;

import com.cyvolio.walkbox.protocol.FileManager;
import com.cyvolio.walkbox.protocol.Protocol;
import com.cyvolio.walkbox.protocol.ProtocolInfo;
import com.cyvolio.walkbox.tools.DataLoader;
import com.cyvolio.walkbox.tools.ImageLoader;
import com.cyvolio.walkbox.tools.JSONLoader;
import com.cyvolio.walkbox.utils.Util;

import java.net.URLEncoder;

public class FileProtocol extends Protocol {
	private static final String TAG = "FileProtocol";

	/**
	 * Each operation owns a block of codes: its callback adds the base to an unrecognized server
	 * status, so 20000 plus a status of 602 gives the 20602 constant below.
	 */
	public static final int GET_FILE_LIST_BASE_ERROR = 20000;
	public static final int GET_FILE_LIST_FOLDER_NOT_EXISTED = 20602;

	/**
	 * Used by both save and saveByNode; a status of 400 becomes 30400, the out-of-storage case.
	 */
	public static final int SAVE_BASE_ERROR = 30000;
	public static final int SAVE_NO_ENOUGH_STORAGE = 30400;
	public static final int SAVE_FOLDER_NOT_EXISTS = 30602;

	/**
	 * renameFile offsets the status of the first returned entry, so 102 becomes 80102 and 103
	 * becomes 80103.
	 */
	public static final int RENAME_FILE_BASE_ERROR = 80000;
	public static final int RENAME_FILE_NOT_EXISTS = 80102;
	public static final int RENAME_FILE_FILE_ALREADY_EXISTS = 80103;

	/**
	 * getNodeAndStatusEx calls the same endpoint but offsets by 50000, so one server status yields
	 * different codes depending on which method made the call.
	 */
	public static final int GET_NODE_AND_STATUS_BASE_ERROR = 10000;
	public static final int GET_NODE_AND_STATUS_FORBIDDEN = 10603;
	public static final int GET_NODE_AND_STATUS_NO_ACCESS = 10604;

	public static final int GET_COUNTS_BASE_ERROR = 40000;

	public static final int GET_NODE_AND_STATUS_EX_BASE_ERROR = 50000;

	public static final int EDIT_FILE_PROP_BASE_ERROR = 60000;
	public static final int EDIT_FILE_PROP_NO_ACCESS = 60014;

	public static final int GET_FILE_DETAIL_BASE_ERROR = 70000;
	public static final int GET_FILE_DETAIL_USER_INVALID = 70501;
	public static final int GET_FILE_DETAIL_FILE_NOT_EXISTS = 70601;
	public static final int GET_FILE_DETAIL_FOLDER_NOT_EXISTS = 70602;
	public static final int GET_FILE_DETAIL_FILE_FILTERED = 70603;
	public static final int GET_FILE_DETAIL_FILE_PRIVATE = 70605;
	public static final int GET_FILE_DETAIL_AUDIT_UNKNOWN = 70606;
	
	/**
	 * None of the audio codes has a case in getErrorMessage, so their text comes from
	 * ProtocolInfo.
	 */
	public static final int GET_AUDIO_DETAIL_BASE_ERROR = 90000;
	public static final int GET_AUDIO_DETAIL_FILE_NOT_EXISTS = 90601;
	public static final int GET_AUDIO_DETAIL_TRANS_FAILED_OR_INCOMPLETED = 90608;

	/**
	 * Any code without a case here, including 0 and RENAME_FILE_FILE_ALREADY_EXISTS, is passed
	 * unchanged to ProtocolInfo.getErrInfo.
	 */
	public static String getErrorMessage(int nErrCode) {
		switch (nErrCode) {
		case GET_FILE_LIST_FOLDER_NOT_EXISTED:
			return "目录已被删除";
		case SAVE_NO_ENOUGH_STORAGE:
			return "空间不足, 转存失败, 请扩容.";
		case RENAME_FILE_NOT_EXISTS:
			return "文件不存在";
		// The two node-status codes share one message; GET_FILE_DETAIL_USER_INVALID returns the
		// same text from its own case.
		case GET_NODE_AND_STATUS_FORBIDDEN:
		case GET_NODE_AND_STATUS_NO_ACCESS:
			return "没有访问权限";
		case EDIT_FILE_PROP_NO_ACCESS:
			return "权限不够";
		case GET_FILE_DETAIL_USER_INVALID:
			return "没有访问权限";
		case GET_FILE_DETAIL_FILE_NOT_EXISTS:
			return "文件不存在";
		case GET_FILE_DETAIL_FOLDER_NOT_EXISTS:
			return "主题已不存在";
		case GET_FILE_DETAIL_FILE_FILTERED:
			return "文件已被屏蔽";
		case GET_FILE_DETAIL_FILE_PRIVATE:
			return "无法访问私有文件";
		case GET_FILE_DETAIL_AUDIT_UNKNOWN:
			return "文件暂未审核通过";
		default:
			return ProtocolInfo.getErrInfo(nErrCode);
		}
	}

	/**
	 * Gets the loader's code unchanged, with no base offset, and the loader's data cast to
	 * FileProxy.
	 */
	public interface AddFileListener {
		public void onCompleted(int nErrCode, FileProxy file,
				FileProtocol protocol);
	}

	/**
	 * Read when the response arrives rather than captured at call time, so calling addFile again
	 * before the first reply comes back makes both replies reach the newer listener.
	 */
	private AddFileListener mAddListener;

	/**
	 * The path gets a leading slash and is URL-encoded as a whole, so "docs/a.txt" is sent as
	 * "%2Fdocs%2Fa.txt"; the user and node IDs go into the URL without encoding.
	 */
	public void addFile(String strUserID, String strNodeID, String strPath,
			int nSize, AddFileListener listener) {
		mAddListener = listener;

		if (!strPath.startsWith("/"))
			strPath = String.valueOf('/') + strPath;
		strPath = URLEncoder.encode(strPath);
		String strURL = "http://svr.netdisk.example/file/addFile?userId=" + strUserID
				+ "&path=" + strPath + "&size=" + nSize + "&nodeId=" + strNodeID
				+ "&onlyjson=1&type=android&protocol=";

		JSONLoader loader = new JSONLoader(new FileProxyParser());
		loader.loadURLByGet(strURL, null, new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int nErrCode, Object data,
					DataLoader loader) {
				// With a null listener the result is dropped without any other effect.
				if (mAddListener != null)
					mAddListener.onCompleted(nErrCode, (FileProxy) data,
							FileProtocol.this);
			}
		});
	}

	public interface RemoveFileListener {
		public void onCompleted(int nErrCode, Return.RemoveRtn rtn,
				FileProtocol protocol);
	}

	private RemoveFileListener mRemoveListener;

	/**
	 * Sends a one-entry names array as JSON inside the query: a folder is marked nodeType 2 and
	 * opFile 0, a file nodeType 1 and opFile 1. Only the path and the name are URL-encoded; the
	 * JSON brackets and quotes are inserted as they are.
	 */
	public void removeFile(String strUserID, String strNodeID, String strPath,
			String strFileName, boolean bIsFolder, RemoveFileListener listener) {
		mRemoveListener = listener;

		if (!strPath.startsWith("/"))
			strPath = String.valueOf('/') + strPath;
		strPath = URLEncoder.encode(strPath);
		String strFile = URLEncoder.encode(strFileName);
		String strURL = "http://svr.netdisk.example/file/commit?userId=" + strUserID
				+ "&path=" + strPath + "&names=[{\"name\":\"" + strFile
				+ "\",\"nodeType\":" + (bIsFolder ? 2 : 1) + "}]"
				+ "&actionType=rm&topic_rm=false&opFile="
				+ (bIsFolder ? 0 : 1) + "&nodeId=" + strNodeID;

		strURL += "&onlyjson=1&type=android&protocol=";

		JSONLoader loader = new JSONLoader(new Return.RemoveRtnParser());
		loader.loadURLByGet(strURL, null, new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int nErrCode, Object data,
					DataLoader loader) {
				// The loader's code is passed on without any offset.
				if (mRemoveListener != null)
					mRemoveListener.onCompleted(nErrCode, (Return.RemoveRtn) data,
							FileProtocol.this);
			}
		});
	}

	public interface GetFileListListener {
		public void onCompleted(int nErrCode, FileList fileList,
				FileProtocol protocol);
	}

	private GetFileListListener mGetListener;

	/**
	 * strPage is the folder path, not a page label. A pageNo of 0 or below leaves out the pageNo
	 * parameter; 3 appends "&pageNo=3".
	 */
	public void getFileList(String strUserID, String strPage, int pageNo,
			GetFileListListener listener) {
		mGetListener = listener;

		if (!strPage.startsWith("/")) {
			strPage = String.valueOf('/') + strPage;
		}
		strPage = URLEncoder.encode(strPage);
		String strURL = "http://svr.netdisk.example/file/getUserFileList?userId="
				+ strUserID + "&path=" + strPage + (pageNo > 0 ? "&pageNo=" + pageNo : "") + "&onlyjson=1&type=android&protocol=";

		JSONLoader loader = new JSONLoader(new FileListParser());
		loader.loadURLByGet(strURL, null, new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int nErrCode, Object data,
					DataLoader loader) {
				if (mGetListener != null) {
					// A code of 0 passes through untouched; a status such as 602 unknown to
					// ProtocolInfo becomes 20602, which getErrorMessage reports as a deleted
					// folder.
					if (nErrCode != 0 && !ProtocolInfo.isErrorInProtocolInfo(nErrCode))
						nErrCode += GET_FILE_LIST_BASE_ERROR;
						
					mGetListener.onCompleted(nErrCode, (FileList) data,
							FileProtocol.this);
				}
					
			}
		});
	}

	/**
	 * Addresses the folder as userId:nodeId instead of by path, with neither part encoded. It
	 * shares mGetListener with getFileList, so if both are in flight, both replies go to whichever
	 * listener was set last.
	 */
	public void getFileListByNode(String userId, String nodeId,
			GetFileListListener listener) {
		mGetListener = listener;

		String strURL = "http://svr.netdisk.example/file/getUserFileList?userId="
				+ userId + "&node=" + userId + ":" + nodeId
				+ "&onlyjson=1&type=android&protocol=";

		JSONLoader loader = new JSONLoader(new FileListParser());
		loader.loadURLByGet(strURL, null, new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int nErrCode, Object data,
					DataLoader loader) {
				if (mGetListener != null) {
					if (!ProtocolInfo.isErrorInProtocolInfo(nErrCode))
						nErrCode = GET_FILE_LIST_BASE_ERROR + nErrCode;
					mGetListener.onCompleted(nErrCode, (FileList) data,
							FileProtocol.this);
				}
			}
		});
	}

	public interface RenameFileListener {
		public void onCompleted(int nErrCode, FileProxyList list,
				FileProtocol protocol);
	}

	private RenameFileListener mRenameListener;

	/**
	 * All four string values are URL-encoded here, the user ID included, and opFile carries
	 * bIsFile as the text true or false rather than 0 or 1.
	 */
	public void renameFile(String strUserID, String strNodeID, String strPath,
			String strOldName, String strNewName, boolean bIsFile,
			RenameFileListener listener) {
		mRenameListener = listener;

		if (!strPath.startsWith("/"))
			strPath = String.valueOf('/') + strPath;
		String strURL = "http://svr.netdisk.example/file/commit?userId="
				+ URLEncoder.encode(strUserID) + "&nodeId=" + strNodeID
				+ "&path=" + URLEncoder.encode(strPath) + "&name="
				+ URLEncoder.encode(strOldName) + "&newname="
				+ URLEncoder.encode(strNewName) + "&actionType=rename&opFile="
				+ bIsFile + "&onlyjson=1&type=android&protocol=";

		JSONLoader loader = new JSONLoader(new FileProxyListParser());
		loader.loadURLByGet(strURL, null, new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int nErrCode, Object data,
					DataLoader loader) {
				if (mRenameListener != null) {
					int nRealCode = nErrCode;
					// The status of the first returned entry overrides the loader's code
					try {
						FileProxyList fileList = (FileProxyList) data;
						FileProxy file = fileList.mList.get(0);
						nRealCode = file.mStatus;
					} catch (Exception e) {
						Util.log(TAG, "renameFile");
					}
					// A status of 103 becomes 80103, the already-exists code.
					if (!ProtocolInfo.isErrorInProtocolInfo(nRealCode))
						nRealCode = RENAME_FILE_BASE_ERROR + nRealCode;
					// The list is handed over as it came, even when the code is the loader's own.
					mRenameListener.onCompleted(nRealCode,
							(FileProxyList) data, FileProtocol.this);
				}
			}
		});
	}
	
	public interface GetNodeAndStatusListener {
		public void onCompleted(int nErrCode, Return.NodeAndStatus data,
				FileProtocol protocol);
	}

	private GetNodeAndStatusListener mNodeStatusListener;

	/**
	 * The node is sent as userId:nodeId, and the reply is parsed into Return.NodeAndStatus;
	 * getNodeAndStatusEx hits the same URL with a different parser.
	 */
	public void getNodeAndStatus(String strUserId, String strNodeId, 
			GetNodeAndStatusListener listener) {
		mNodeStatusListener = listener;
		String strURL = "http://svr.netdisk.example/file/getNodeAndStatus?node="
				+ strUserId + ":" + strNodeId + "&onlyjson=1&type=android&protocol=";

		JSONLoader loader = new JSONLoader(new Return.NodeAndStatusParser());
		loader.loadURLByGet(strURL, null, new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int nErrCode, Object data,
					DataLoader loader) {
				if (mNodeStatusListener != null) {
					// Statuses 603 and 604 become 10603 and 10604, which share the no-access
					// message.
					if (nErrCode != 0 && !ProtocolInfo.isErrorInProtocolInfo(nErrCode))
						nErrCode += GET_NODE_AND_STATUS_BASE_ERROR;
							
					mNodeStatusListener.onCompleted(nErrCode,
							(Return.NodeAndStatus) data, FileProtocol.this);
				}
			}
		});
	}

	public interface SaveListener {
		public void onCompleted(int nErrCode, Return.SaveRtn rtn, FileProtocol protocol);
	}

	private SaveListener mSaveListener;

	/**
	 * Each path gets its own leading slash and encoding; the size is sent as a long, where addFile
	 * sends an int.
	 */
	public void save(String strFromUserID, String strFromPath,
			String strToUserID, String strToPath, long lSize,
			SaveListener listener) {
		mSaveListener = listener;

		if (!strFromPath.startsWith("/"))
			strFromPath = String.valueOf('/') + strFromPath;
		strFromPath = URLEncoder.encode(strFromPath);
		if (!strToPath.startsWith("/"))
			strToPath = String.valueOf('/') + strToPath;
		strToPath = URLEncoder.encode(strToPath);
		String strURL = "http://svr.netdisk.example/file/save?fromUserId="
				+ strFromUserID + "&fromPath=" + strFromPath + "&toUserId="
				+ strToUserID + "&toPath=" + strToPath + "&size=" + lSize
				+ "&onlyjson=1&type=android&protocol=";

		JSONLoader loader = new JSONLoader(new Return.SaveRtnParser());
		loader.loadURLByGet(strURL, null, new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int nErrCode, Object data,
					DataLoader loader) {
				if (mSaveListener != null) {
					// A status of 400 becomes 30400, which getErrorMessage reports as lack of
					// storage space.
					if (nErrCode != 0 && !ProtocolInfo.isErrorInProtocolInfo(nErrCode))
						nErrCode += SAVE_BASE_ERROR;
							
					mSaveListener.onCompleted(nErrCode, (Return.SaveRtn) data,
							FileProtocol.this);
				}
			}
		});
	}
	
	public interface SaveExListener {
		public void onCompleted(int nErrCode, FileProtocol protocol);
	}

	private SaveExListener mSaveExListener;
	
	/**
	 * Copies by source node instead of source path. toPath is URL-encoded but, unlike in save,
	 * gets no leading slash, and the parsed result is discarded so the listener receives only the
	 * code.
	 */
	public void saveByNode(String fromUserId, String fromNodeId, String toUserId,
			String toPath, SaveExListener listener) {
		mSaveExListener = listener;
		String strURL = "http://svr.netdisk.example/file/save?node="
				+ fromUserId + ":" + fromNodeId + "&toUserId="
				+ toUserId + "&toPath=" + URLEncoder.encode(toPath) 
				+ "&onlyjson=1&type=android&protocol=";

		JSONLoader loader = new JSONLoader(new Return.SaveRtnExParser());
		loader.loadURLByGet(strURL, null, new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int nErrCode, Object data,
					DataLoader loader) {
				if (mSaveExListener != null) {
					if (!ProtocolInfo.isErrorInProtocolInfo(nErrCode))
						nErrCode = SAVE_BASE_ERROR + nErrCode;
				
					mSaveExListener.onCompleted(nErrCode, FileProtocol.this);
				}
			}
		});
	}

	public interface GetThumbListener {
		public void onCompleted(int nErrCode, String strPath,
				FileProtocol protocol);
	}

	private GetThumbListener mThumbListener;

	/**
	 * Downloads the image at file.mThumbURL through an ImageLoader, giving it a per-user local
	 * path from FileManager as the target.
	 */
	public void getThumb(final String strUserID, File file,
			GetThumbListener listener) {
		mThumbListener = listener;
		String strUrl = file.mThumbURL;
		String strPath = file.mPath;
		// mPath and mName are joined with no separator, so "/a/" and "b.jpg" give "/a/b.jpg",
		// while a null mPath leaves only the name.
		if (strPath == null)
			strPath = "";
		strPath += file.mName;
		Util.log(TAG, strPath);
		final String strFilePath = new FileManager().getUserThumbPath(
				strUserID, strPath);
		Util.log(TAG, strFilePath);

		ImageLoader loader = new ImageLoader();
		loader.loadURLByGet(strUrl, strFilePath,
				new ImageLoader.ImageLoaderListener() {
					@Override
					public void loadCompleted(int nErrCode) {
						// The local path is reported whatever nErrCode is, so the caller must
						// check the code before using the file.
						if (mThumbListener != null)
							mThumbListener.onCompleted(nErrCode, strFilePath,
									FileProtocol.this);
					}
				});
	}
	
	public interface GetPreviewInfoListener {
		public void onCompleted(int nErrCode, Object data,
				FileProtocol protocol);
	}

	private GetPreviewInfoListener mPreviewInfoListener;

	/**
	 * Null or empty arguments and unsupported extensions return early without storing or calling
	 * the listener, so in those cases the caller never gets a callback.
	 */
	public void getPreviewInfo(String userId, String nodeId, String extraInfo, 
			GetPreviewInfoListener listener) {
		JSONLoader loader = null;
		if (userId == null || nodeId == null || extraInfo == null
				|| userId.equals("") || nodeId.equals("") || extraInfo.equals("")) {
			Util.log(TAG, "getPreviewInfo has wrong paramters!");
			return;
		}
		
		// The file extension selects the parser; unsupported types are skipped
		String strExtraInfo = extraInfo.toLowerCase();
		// Archives and torrents use the archive parser; PDF and office documents use the document
		// parser. Because of the lowercasing, "Report.PDF" matches ".pdf".
		if (strExtraInfo.endsWith(".rar") || strExtraInfo.endsWith(".zip") ||
				strExtraInfo.endsWith(".7z") || strExtraInfo.endsWith(".torrent")) {
			loader = new JSONLoader(new Return.RARPreviewInfoParser());
		} else if (strExtraInfo.endsWith(".pdf") || strExtraInfo.endsWith(".doc") ||
				strExtraInfo.endsWith(".docx") || strExtraInfo.endsWith(".ppt") ||
				strExtraInfo.endsWith(".pptx") || strExtraInfo.endsWith(".xls") ||
				strExtraInfo.endsWith(".xlsx")) {
			loader = new JSONLoader(new Return.PDFPreviewInfoParser());
		} else {
			Util.log(TAG, "getPreviewInfo can not be used by this file: " + strExtraInfo);
			return;
		}
		
		// Set only after validation, so a rejected call leaves the previous listener in place.
		mPreviewInfoListener = listener;
		// nodeId is sent as the storage key; extraInfo only selects the parser and is not sent.
		String strURL = "http://portal.conv.netdisk.example/geturl?appid=YOUR_APP_ID"
				+ "&storagekey=" + nodeId +
				"&userid=" + userId + "&onlyjson=1&type=android&protocol=";
		loader.loadURLByGet(strURL, null, new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int nErrCode, Object data,
					DataLoader loader) {
				// The data stays an untyped Object because its class depends on the parser chosen
				// above, and the code gets no offset.
				if (mPreviewInfoListener != null)
					mPreviewInfoListener.onCompleted(nErrCode,
							data, FileProtocol.this);
			}
		});
	}
	
	public interface GetCountsListener {
		public void onCompleted(int nErrCode, Counts counts,
				FileProtocol protocol);
	}

	private GetCountsListener mGetCountsListener;
			
	/**
	 * The node is sent as userId:nodeId. Offset codes in the 40000 block have no case in
	 * getErrorMessage, so they are described by ProtocolInfo.
	 */
	public void getCounts(String userId, String nodeId,
			GetCountsListener listener) {
		mGetCountsListener = listener;

		String strURL = "http://svr.netdisk.example/aboutFile/getCount?node="
				+ userId + ":" + nodeId + "&onlyjson=1&type=android&protocol=";
		JSONLoader loader = new JSONLoader(new Counts.CountsParser());
		loader.loadURLByGet(strURL, null, new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int nErrCode, Object data,
					DataLoader loader) {
				if (mGetCountsListener != null) {
					if (nErrCode != 0 && !ProtocolInfo.isErrorInProtocolInfo(nErrCode))
						nErrCode += GET_COUNTS_BASE_ERROR;
							
					mGetCountsListener.onCompleted(nErrCode, (Counts) data,
							FileProtocol.this);
				}
			}
		});
	}
	
	public interface GetNodeAndStatusExListener {
		public void onCompleted(int nErrCode, Return.NodeAndStatusEx data,
				FileProtocol protocol);
	}

	private GetNodeAndStatusExListener mNodeStatusExListener;

	/**
	 * Same endpoint as getNodeAndStatus, but parsed into Return.NodeAndStatusEx and offset into
	 * the 50000 block.
	 */
	public void getNodeAndStatusEx(String userId, String nodeId, 
			GetNodeAndStatusExListener listener) {
		mNodeStatusExListener = listener;
		String strURL = "http://svr.netdisk.example/file/getNodeAndStatus?node="
				+ userId + ":" + nodeId + "&onlyjson=1&type=android&protocol=";

		JSONLoader loader = new JSONLoader(new Return.NodeAndStatusExParser());
		loader.loadURLByGet(strURL, null, new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int nErrCode, Object data,
					DataLoader loader) {
				if (mNodeStatusExListener != null) {
					if (nErrCode != 0 && !ProtocolInfo.isErrorInProtocolInfo(nErrCode))
						nErrCode += GET_NODE_AND_STATUS_EX_BASE_ERROR;
		
					mNodeStatusExListener.onCompleted(nErrCode,
							(Return.NodeAndStatusEx) data, FileProtocol.this);
				}
			}
		});
	}
	
	public interface EditFilePropListener {
		public void onCompleted(int nErrCode, FileProtocol protocol);
	}

	private EditFilePropListener mEditFilePropListener;

	/**
	 * desc is URL-encoded while the node parts are not; the parsed response is dropped and only
	 * the code is reported.
	 */
	public void editFileProp(String userId, String nodeId, String desc, 
			EditFilePropListener listener) {
		mEditFilePropListener = listener;
		String strURL = "http://svr.netdisk.example/file/editFileProp?desc="
				+ URLEncoder.encode(desc) + "&node="
				+ userId + ":" + nodeId + "&onlyjson=1&type=android&protocol=";

		JSONLoader loader = new JSONLoader(new Return.EditFilePropParser());
		loader.loadURLByGet(strURL, null, new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int nErrCode, Object data,
					DataLoader loader) {
				if (mEditFilePropListener != null) {
					// A status of 14 becomes 60014, the permission code that has its own message.
					if (nErrCode != 0 && !ProtocolInfo.isErrorInProtocolInfo(nErrCode))
						nErrCode += EDIT_FILE_PROP_BASE_ERROR;

			
				mEditFilePropListener.onCompleted(nErrCode, FileProtocol.this);
				}
			}
		});
	}
	
	public interface GetFileDetailListener {
		public void onCompleted(int nErrCode, FileDetail file,
				FileProtocol protocol);
	}

	private GetFileDetailListener mGetFileDetailListener;

	/**
	 * The node is sent as userId:nodeId; statuses 501, 601, 602, 603, 605 and 606 become the
	 * 70000-block codes, each with its own message.
	 */
	public void getFileDetail(String userId, String nodeId,
			GetFileDetailListener listener) {
		mGetFileDetailListener = listener;
		String strURL = "http://svr.netdisk.example/fileContent/getFile?" +
		"node=" + userId + ":" + nodeId + "&onlyjson=1&type=android&protocol=";

		JSONLoader loader = new JSONLoader(new FileDetailParser());
		loader.loadURLByGet(strURL, null, new DataLoader.DataLoaderListener() {
		@Override
		public void loadCompleted(int nErrCode, Object data,
			DataLoader loader) {
		if (mGetFileDetailListener != null) {
			if (nErrCode != 0 && !ProtocolInfo.isErrorInProtocolInfo(nErrCode))
				nErrCode += GET_FILE_DETAIL_BASE_ERROR;

			mGetFileDetailListener.onCompleted(nErrCode, (FileDetail) data,
					FileProtocol.this);
				}
			}
		});
	}
	
	public interface GetFileContentListener {
		public void onCompleted(int nErrCode, FileDetail file,
				FileProtocol protocol);
	}

	private GetFileContentListener mGetFileContentListener;

	/**
	 * Runs synchronously on the caller's thread and ignores userId and nodeId, reporting code 0
	 * with a new FileDetail.
	 */
	public void getFileContent(String userId, String nodeId,
			GetFileContentListener listener) {
		mGetFileContentListener = listener;
		// No request is made; an empty detail is reported at once.
		if (mGetFileContentListener != null) {
			FileDetail file = new FileDetail();
			mGetFileContentListener.onCompleted(0, file, FileProtocol.this);
		}
	}
	
	public interface GetAudioDetailListener {
		public void onCompleted(int nErrCode, AudioDetail file,
				FileProtocol protocol);
	}

	private GetAudioDetailListener mGetAudioDetailListener;

	public void getAudioDetail(String userId, String nodeId,
			GetAudioDetailListener listener) {
		mGetAudioDetailListener = listener;
		String strURL = "http://svr.netdisk.example/file/getAudioDetail?" +
		"node=" + userId + ":" + nodeId + "&onlyjson=1&type=android&protocol=";

		JSONLoader loader = new JSONLoader(new AudioDetailParser());
		loader.loadURLByGet(strURL, null, new DataLoader.DataLoaderListener() {
		@Override
		public void loadCompleted(int nErrCode, Object data,
			DataLoader loader) {
		if (mGetAudioDetailListener != null) {
			// A status of 601 or 608 becomes 90601 or 90608.
			if (nErrCode != 0 && !ProtocolInfo.isErrorInProtocolInfo(nErrCode))
				nErrCode += GET_AUDIO_DETAIL_BASE_ERROR;

			mGetAudioDetailListener.onCompleted(nErrCode, (AudioDetail) data,
					FileProtocol.this);
				}
			}
		});
	}
		
}
