/*
 * Shared constants for protocol requests (result codes, error codes, URL argument fragments, hosts
 * and mutable client fields) and a mapping from an error code to a display message.
 */
package com.cyvolio.walkbox.protocol;

import com.cyvolio.walkbox.utils.Util;

public class ProtocolInfo {
	private static final String TAG = "ProtocolInfo";
	
	public static final int SUCCESS         = 0;
	public static final int SESSION_INVALID = 11;
	/**
	 * HTTP errors are stored as HTTP_BASE_ERROR plus the status, and local loader errors as
	 * SYSTEM_BASE_ERROR plus a small index, so the two ranges never overlap.
	 */
	public static final int SYSTEM_BASE_ERROR   = 200000000;
	public static final int HTTP_BASE_ERROR     = 100000000;
	public static final int ERROR_URLLOADER_PREPARE    = SYSTEM_BASE_ERROR + 1;
	public static final int ERROR_URLLOADER_READ       = SYSTEM_BASE_ERROR + 2;
	public static final int ERROR_URLLOADER_ASYNCTASK_EXCEPTION = SYSTEM_BASE_ERROR + 3;
	public static final int ERROR_DATALOADER_PARSE     = SYSTEM_BASE_ERROR + 4;
	public static final int ERROR_JSONLOADERPARSER_PARSE = SYSTEM_BASE_ERROR + 5;
	public static final int ERROR_XMLLOADERPARSER_PARSE	 = SYSTEM_BASE_ERROR + 6;
	public static final int ERROR_IMAGELOADER_WRITE		 = SYSTEM_BASE_ERROR + 7;
	public static final int ERROR_NET_CONFIG             = SYSTEM_BASE_ERROR + 8;
	
	/**
	 * The FIRST variant starts a query string with '?', and the other adds to an existing one with
	 * '&'.
	 */
	public static final String PROTOCOL_URL_COMMON_ARGS_FIRST = "?onlyjson=1&type=android&protocol=";
	public static final String PROTOCOL_URL_COMMON_ARGS = "&onlyjson=1&type=android&protocol=";
	
	public static final String PROTOCOL_HOST = "http://svr.disk.example/";
	public static final String REALNAME_HOST = "http://disk.realname.service.example/";
	public static final String SEARCH_PROTOCOL_HOST = "http://so.disk.example/";
	public static final String FIND_PROTOCOL_HOST = "http://find.disk.example/";
	public static final String REFERER_HOST = "http://disk.example/";
	
	/**
	 * Public mutable statics, shared by every caller in the process.
	 */
	public static String mPeerID = "";
	public static String mClientType = "android";
	public static String mClientVersion = "";
	public static int    mClientOperationID = 16;
	
	/**
	 * Checks run in order: success, -1, the HTTP range, session expiry, then the fixed local
	 * codes. For example, 100000404 gives "HTTP Error 404".
	 */
	public static String getErrInfo(int errCode) {
		Util.log(TAG, "getErrInfo: " + errCode);
		String strErrInfo = null;
		if ( SUCCESS == errCode) {
			strErrInfo = "操作成功";
		} else if ( -1 == errCode ) {
			strErrInfo = "服务器无响应";
		} else if ( HTTP_BASE_ERROR<=errCode && errCode<SYSTEM_BASE_ERROR ) {
			strErrInfo = "HTTP Error ";
			strErrInfo += (errCode - HTTP_BASE_ERROR);
		} else if ( SESSION_INVALID == errCode ) {
			strErrInfo = "会话失效, 请重新登录";
		} else {
			switch ( errCode ) {
				case ERROR_URLLOADER_PREPARE:
					strErrInfo = "网络连接错误";
					break;
				case ERROR_URLLOADER_READ:
					strErrInfo = "服务器无响应";
					break;
				case ERROR_URLLOADER_ASYNCTASK_EXCEPTION:
					strErrInfo = "网络繁忙";
					break;
				case ERROR_DATALOADER_PARSE:
					strErrInfo = "DataLoader错误";
					break;
				case ERROR_JSONLOADERPARSER_PARSE:
					strErrInfo = "JSON解析错误";
					break;
				case ERROR_XMLLOADERPARSER_PARSE:
					strErrInfo = "XML解析错误";
					break;
				case ERROR_IMAGELOADER_WRITE:
					strErrInfo = "文件写入错误";
					break;
				case ERROR_NET_CONFIG:
					strErrInfo = "当前网络不是Wifi";
					break;
				default:
					String strTemp = Integer.toString(errCode);
					// Codes longer than three digits that end in "300", such as 12300, get the
					// server-internal-error message. A bare 300 has only three digits and falls
					// through to the unknown-error text.
					if ( strTemp.length() > 3 ) {
						if ( strTemp.substring(strTemp.length()-3).equals("300") )
							strErrInfo = "服务器内部错误，请稍后重试！";
						else {
							strErrInfo = "未知错误: ";
							strErrInfo += errCode;
						}
					}
					else {
						strErrInfo = "未知错误: ";
						strErrInfo += errCode;
					}					
			}
		}
		return strErrInfo;
	}
	
	/**
	 * Returns false only when getErrInfo fell back to the unknown-error prefix plus the code, so 5
	 * gives false and 12300 gives true.
	 */
	public static boolean isErrorInProtocolInfo(int errCode) {
		String strTemp = "未知错误: ";
		strTemp += errCode;
		if ( getErrInfo(errCode).equals(strTemp) )
			return false;
		return true;
	}
}
