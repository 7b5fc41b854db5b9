/*
 * Parses a single-proxy response: it reads the "rtn" code and, when that is 0 or 400, builds one
 * FileProxy from the "data" object; getError returns the code and getResult the proxy.
 */
package com.cyvolio.walkbox.protocol.file;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

//业务代理解析类
public class FileProxyParser extends JSONLoaderParser{
	private static final String TAG = "FileProxyParser"; 
	private FileProxy mProxy;	//返回实例
	private int mErrCode;		//返回错误码		
	public FileProxyParser() {
		Util.log(TAG, "FileProxyParser");
	}
	@Override
	public void parse(JSONObject jsonobject) {
		JSONObject jo;
		try {			
			mErrCode = jsonobject.getInt("rtn");			
			//错误码为0或400时都解析data
			if ((0 == mErrCode)||
				(400 == mErrCode)){
				jo = jsonobject.getJSONObject("data");
				// This can still be null if "data" lacks a proxy field, while the error code stays
				// 0 or 400.
				mProxy = FileProxy.createFileProxyFromJSONObject(jo);
			}
		} catch (JSONException e) {
			Util.log(TAG, "JSONException");
			// On a JSON failure the error becomes 200000005 and the proxy null.
			mErrCode = 200000005;
			mProxy = null;
		}		
	}

	@Override
	public int getError() {
		return mErrCode;
	}

	@Override
	public Object getResult() {
		return mProxy;
	}

}
