/*
 * Models one file-proxy record from a server response and builds it from a JSON object through a
 * static factory. Both proxy parsers use that factory, so a record missing any of its six keys
 * comes back as null rather than half filled.
 */
package com.cyvolio.walkbox.protocol.file;

import com.cyvolio.walkbox.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

//业务代理实体
public class FileProxy {
	public static final int PROXY_OK = 0;
	public static final int PROXY_BAD_REQUEST = 1;
	public static final int PROXY_UNAUTHORIZED = 2;
	public static final int PROXY_FORBIDDEN = 3;
	public static final int PROXY_NOT_FOUND = 4;
	public static final int PROXY_SERVER_ERROR = 5;
	public static final int PROXY_NOT_ENOUGH_SPACE = 6;
	public static final int PROXY_UNHOWN_ERROR = -1;
	private static final String TAG = "FileProxy"; 
	public boolean		mIsNeedUpload;	 //是否需要上传
	public String		mUploadURL;		 //上传地址
	public String 		mTransactionId;	 //交易ID
	public String		mPath;
	public String		mNodeId;
	public int			mStatus;		
	public FileProxy(){
		Util.log(TAG, "New a FileProxy Object!");
	}
	public static FileProxy createFileProxyFromJSONObject(JSONObject jo) {
		FileProxy fp = new FileProxy();
		try {
			// Only the integer 1 means upload is needed; 0, 2 or any other value gives false.
			fp.mIsNeedUpload = 1 == jo.getInt("_need_upload");
			fp.mUploadURL = jo.getString("_upload_url");
			fp.mTransactionId = jo.getString("_transaction_id");
			fp.mPath = jo.getString("_path");
			fp.mNodeId = jo.getString("_nodeid"); 
			fp.mStatus = jo.getInt("_status");
		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			// Any missing or mistyped key discards the partly filled object, so callers must
			// null-check the result.
			fp = null;
		}
		return fp;
	}
}
