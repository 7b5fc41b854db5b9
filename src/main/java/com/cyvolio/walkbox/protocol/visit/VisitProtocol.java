/*
 * Sends visit-related GET requests (like or save, user and browsing lists, counts, download
 * reports) and hands each parsed reply to a caller's listener. Each request method stores its
 * listener in a field, builds a URL from the node "owner:cid", and gives JSONLoader the parser for
 * that reply. The anonymous callback maps the error into that method's code block and casts the
 * result. getErrorMessage turns codes back into text, and reportDownload only logs its outcome.
 */
package com.cyvolio.walkbox.protocol.visit;

import com.cyvolio.walkbox.protocol.Protocol;
import com.cyvolio.walkbox.protocol.ProtocolInfo;
import com.cyvolio.walkbox.tools.DataLoader;
import com.cyvolio.walkbox.tools.JSONCommonParser;
import com.cyvolio.walkbox.tools.JSONLoader;
import com.cyvolio.walkbox.utils.Util;

public class VisitProtocol extends Protocol {
	private final static String TAG = "VisitProtocol";
	
	public static final int TYPE_LIKE = 1;
	public static final int TYPE_SAVE = 2;
	
	/**
	 * Each operation owns a block of ten thousand codes, and each _SUCCEED constant equals its
	 * base. Only delLikeOrSave's callback offsets a 0 result, so the other operations report
	 * success as plain 0.
	 */
	public static final int ADD_LIKE_OR_SAVE_BASE_ERROR = 10000;
	public static final int ADD_LIKE_OR_SAVE_SUCCEED = (ADD_LIKE_OR_SAVE_BASE_ERROR + 0);
	public static final int DEL_LIKE_OR_SAVE_BASE_ERROR = 20000;
	public static final int DEL_LIKE_OR_SAVE_SUCCEED = (DEL_LIKE_OR_SAVE_BASE_ERROR + 0);
	public static final int GET_FILE_USER_PAGE_BASE_ERROR = 30000;
	public static final int GET_FILE_USER_PAGE_SUCCEED = (GET_FILE_USER_PAGE_BASE_ERROR + 0);
	public static final int GET_BROWSING_PAGE_BASE_ERROR = 40000;
	public static final int GET_BROWSING_PAGE_SUCCEED = (GET_BROWSING_PAGE_BASE_ERROR + 0);
	public static final int GET_COUNTS_BASE_ERROR = 50000;
	public static final int GET_COUNTS_SUCCEED = (GET_COUNTS_BASE_ERROR + 0);
	public static final int ADD_LIKE_BASE_ERROR = 60000;
	public static final int ADD_LIKE_SUCCEED = (ADD_LIKE_BASE_ERROR + 0);
	/**
	 * Reached when addLike's callback receives 601 and ProtocolInfo does not list it: 601 + 60000
	 * = 60601.
	 */
	public static final int ADD_LIKE_FILE_NOT_EXISTS = 60601; // 文件不存在
	public static final int DEL_LIKE_BASE_ERROR = 70000;
	public static final int DEL_LIKE_SUCCEED = (DEL_LIKE_BASE_ERROR + 0);
	
	/**
	 * One listener slot per operation, read when the load finishes. Calling the same method again
	 * before an earlier reply arrives sends both replies to the newest listener, and a null
	 * listener drops the reply.
	 */
	private AddLikeOrSaveListener mAddListener;
	private DelLikeOrSaveListener mDelListener;
	private GetFileUserPageListener mGetFileUserPageListener;
	private GetBrowsingPageListener mGetBrowsingPageListener;
	private GetCountsListener mGetCountsListener;
	private AddLikeListener mAddLikeListener;
	private DelLikeListener mDelLikeListener;
	
	public VisitProtocol()
	{
		super();
	}
	
	/**
	 * Only ADD_LIKE_FILE_NOT_EXISTS gets a local message; every other code, offset or not, goes to
	 * ProtocolInfo.getErrInfo.
	 */
	public static String getErrorMessage(int error)
	{
		if (error == ADD_LIKE_FILE_NOT_EXISTS)
			return "文件不存在";
		else
			return ProtocolInfo.getErrInfo(error);
	}
	
	public interface AddLikeOrSaveListener
	{
		void onCompleted(int error, Return.LikeCounts counts, Protocol protocol);
	}
	
	public void addLikeOrSave(String spaceOwner, String cid, int type, AddLikeOrSaveListener listener)
	{
		mAddListener = listener;
		// type carries TYPE_LIKE or TYPE_SAVE, and node joins spaceOwner and cid with a colon:
		// owner "u1" and cid "c9" give node=u1:c9. Values are concatenated as given, with no
		// encoding.
		String urlString = "http://svr.example/visit/add?node="+spaceOwner+":"+cid+"&type="+type+"&onlyjson=1&type=android&protocol=";
		
		// AddOrDelParser builds LikeCounts only when rtn and _ret_code are both 0.
		JSONLoader loader = new JSONLoader(new Return.AddOrDelParser());
		loader.loadURLByGet(urlString, null, new DataLoader.DataLoaderListener() {
			
			@Override
			public void loadCompleted(int error, Object result, DataLoader loader) {
				if (mAddListener != null)
				{
					// A raw 5 becomes 10005, while 0 and codes that isErrorInProtocolInfo accepts
					// pass unchanged.
					if (error != 0 && 
							!ProtocolInfo.isErrorInProtocolInfo(error))
						error += ADD_LIKE_OR_SAVE_BASE_ERROR;

					mAddListener.onCompleted(error, (Return.LikeCounts) result, VisitProtocol.this);
				}
			}
		});
	}

	public interface DelLikeOrSaveListener
	{
		void onCompleted(int error, Return.LikeCounts counts, Protocol protocol);
	}

	public void delLikeOrSave(String spaceOwner, String cid, DelLikeOrSaveListener listener)
	{
		mDelListener = listener;
		String urlString = "http://svr.example/visit/del?node="+spaceOwner+":"+cid+"&onlyjson=1&type=android&protocol=";
		
		// Uses the same AddOrDelParser as addLikeOrSave, so it expects the same reply fields.
		JSONLoader loader = new JSONLoader(new Return.AddOrDelParser());
		loader.loadURLByGet(urlString, null, new DataLoader.DataLoaderListener() {
			
			@Override
			public void loadCompleted(int error, Object result, DataLoader loader) {
				if (mDelListener != null)
				{
					// every result, success included, is offset by the base code
					error += DEL_LIKE_OR_SAVE_BASE_ERROR;
					
					// Success therefore arrives as DEL_LIKE_OR_SAVE_SUCCEED (20000) rather than 0,
					// and ProtocolInfo codes are offset too, so a listener must compare against
					// that constant.
					mDelListener.onCompleted(error, (Return.LikeCounts) result, VisitProtocol.this);
				}
			}
		});
	}


	public interface GetFileUserPageListener
	{
		void onCompleted(int error, FileUserPage page, Protocol protocol);
	}

	public void getFileUserPage(String spaceOwner, String cid, int from, int pageno, int pagesize, GetFileUserPageListener listener)
	{
		mGetFileUserPageListener = listener;
		// from is sent as a type query value, and pageNo and pageSize are sent exactly as given.
		String urlString = "http://svr.example/visit/getFileOperationList?node="+spaceOwner+":"+cid+"&type="+from+"&pageNo="+pageno+"&pageSize="+pagesize+"&onlyjson=1&type=android&protocol=";
		
		JSONLoader loader = new JSONLoader(new FileUserPageParser());
		loader.loadURLByGet(urlString, null, new DataLoader.DataLoaderListener() {
			
			@Override
			public void loadCompleted(int error, Object result, DataLoader loader) {
				if (mGetFileUserPageListener != null)
				{
					// A raw 12 becomes 30012.
					if (error != 0 && 
							!ProtocolInfo.isErrorInProtocolInfo(error))
						error += GET_FILE_USER_PAGE_BASE_ERROR;
					
					mGetFileUserPageListener.onCompleted(error, (FileUserPage) result, VisitProtocol.this);
				}
			}
		});
	}
	
	
	public interface GetBrowsingPageListener
	{
		void onCompleted(int error, FileUserPage page, Protocol protocol);
	}

	// if cid is null or empty, request userId's home page
	public void getBrowsingPage(String userId, String cid, int pageno, int pagesize, GetBrowsingPageListener listener)
	{
		mGetBrowsingPageListener = listener;
		String urlString;
		// Without a cid the query names the user by userId; with one it names the node userId:cid,
		// the same form the other requests use.
		if (cid == null || cid.equals(""))
			urlString = "http://svr.example/visit/getBrowsingList?userId="+userId+"&pageNo="+pageno+"&pageSize="+pagesize+"&onlyjson=1&type=android&protocol=";
		else
			urlString = "http://svr.example/visit/getBrowsingList?node="+userId+":"+cid+"&pageNo="+pageno+"&pageSize="+pagesize+"&onlyjson=1&type=android&protocol=";
			
		
		// Reuses FileUserPageParser, so the browsing reply is read through the same pageNo,
		// pageNum, totalNum and page fields.
		JSONLoader loader = new JSONLoader(new FileUserPageParser());
		loader.loadURLByGet(urlString, null, new DataLoader.DataLoaderListener() {
			
			@Override
			public void loadCompleted(int error, Object result, DataLoader loader) {
				if (mGetBrowsingPageListener != null)
				{
					// Offsets into the 40000 block, so the same raw code can be told apart from
					// getFileUserPage's result in the 30000 block.
					if (error != 0 && 
							!ProtocolInfo.isErrorInProtocolInfo(error))
						error += GET_BROWSING_PAGE_BASE_ERROR;
					
					mGetBrowsingPageListener.onCompleted(error, (FileUserPage) result, VisitProtocol.this);
				}
			}
		});
	}
	

	public interface GetCountsListener
	{
		void onCompleted(int error, Counts counts, Protocol protocol);
	}
	
	public void getCounts(String userId, String cid, GetCountsListener listener)
	{
		mGetCountsListener = listener;
		String urlString = "http://svr.example/visit/getDownloadAndBrowsingCount?node="+userId+":"+cid+"&onlyjson=1&type=android&protocol=";
		
		JSONLoader loader = new JSONLoader(new Counts.CountsParser());
		loader.loadURLByGet(urlString, null, new DataLoader.DataLoaderListener() {
			
			@Override
			public void loadCompleted(int error, Object result, DataLoader loader) {
				if (mGetCountsListener != null)
				{
					// A raw 7 becomes 50007; a null result is passed through the cast unchanged.
					if (error != 0 && 
							!ProtocolInfo.isErrorInProtocolInfo(error))
						error += GET_COUNTS_BASE_ERROR;
					
					mGetCountsListener.onCompleted(error, (Counts) result, VisitProtocol.this);
				}
			}
		});
	}

	public void reportDownload(String userId, String cid)
	{
		// No listener is stored, and the callback only logs the raw, unoffset error, so callers
		// never learn the outcome.
		String urlString = "http://svr.example/visit/downloadFile?node="+userId+":"+cid+"&onlyjson=1&type=android&protocol=";
		
		JSONLoader loader = new JSONLoader(new JSONCommonParser((byte) 1, "rtn"));
		loader.loadURLByGet(urlString, null, new DataLoader.DataLoaderListener() {
			
			@Override
			public void loadCompleted(int error, Object result, DataLoader loader) {
				Util.log(TAG, "reportDownload error code: "+error);
			}
		});
	}

	public interface AddLikeListener
	{
		void onCompleted(int error, Return.LikeCounts counts, Protocol protocol);
	}

	public void addLike(String userId, String cid, AddLikeListener listener)
	{
		mAddLikeListener = listener;
		String urlString = "http://svr.example/visit/addLike?node="+userId+":"+cid+"&onlyjson=1&type=android&protocol=";
		
		// LikeCountsParser checks only rtn, unlike the AddOrDelParser used by addLikeOrSave, so no
		// _ret_code is read here.
		JSONLoader loader = new JSONLoader(new Return.LikeCountsParser());
		loader.loadURLByGet(urlString, null, new DataLoader.DataLoaderListener() {
			
			@Override
			public void loadCompleted(int error, Object result, DataLoader loader) {
				if (mAddLikeListener != null)
				{
					if (error != 0 && 
							!ProtocolInfo.isErrorInProtocolInfo(error))
						error += ADD_LIKE_BASE_ERROR;
					
					mAddLikeListener.onCompleted(error, (Return.LikeCounts) result, VisitProtocol.this);
				}
			}
		});
	}
	
	public interface DelLikeListener
	{
		void onCompleted(int error, Return.LikeCounts counts, Protocol protocol);
	}
	
	public void delLike(String userId, String cid, DelLikeListener listener)
	{
		mDelLikeListener = listener;
		String urlString = "http://svr.example/visit/delLike?node="+userId+":"+cid+"&onlyjson=1&type=android&protocol=";
		
		// Uses the same parser and reply fields as addLike; only the path and the 70000 error
		// block differ.
		JSONLoader loader = new JSONLoader(new Return.LikeCountsParser());
		loader.loadURLByGet(urlString, null, new DataLoader.DataLoaderListener() {
			
			@Override
			public void loadCompleted(int error, Object result, DataLoader loader) {
				if (mDelLikeListener != null)
				{
					// Unlike in delLikeOrSave, a 0 result stays 0 here, so success is reported as
					// 0 rather than DEL_LIKE_SUCCEED.
					if (error != 0 && 
							!ProtocolInfo.isErrorInProtocolInfo(error))
						error += DEL_LIKE_BASE_ERROR;
					
					mDelLikeListener.onCompleted(error, (Return.LikeCounts) result, VisitProtocol.this);
				}
			}
		});
	}
}
