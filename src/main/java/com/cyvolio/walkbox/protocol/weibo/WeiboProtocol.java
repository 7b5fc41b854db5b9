/*
 * Sends three GET requests to the weibo cooperation service: querying bound accounts, unbinding
 * one, and posting a share. Each method stores its listener in a field, builds the query URL, and
 * gives a JSONLoader a parser that turns rtn into the error code. The completion callback reads
 * the listener field when the load finishes, so a later call of the same kind replaces the
 * listener that an earlier pending result will reach. Before delivery, nonzero codes that
 * ProtocolInfo does not recognize are shifted by WEIBO_BASE_ERROR.
 */
package com.cyvolio.walkbox.protocol.weibo;

import com.cyvolio.walkbox.protocol.Protocol;
import com.cyvolio.walkbox.protocol.ProtocolInfo;
import com.cyvolio.walkbox.tools.DataLoader;
import com.cyvolio.walkbox.tools.JSONLoader;
import com.cyvolio.walkbox.tools.JSONLoaderParser;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboProtocol extends Protocol {
	public static final int TYPE_SHARE_FILE=0;
	public static final int TYPE_SHARE_FOLDER=1;
	public static final int TYPE_SHARE_DIR=2;
	
	/**
	 * This offset is added to a nonzero code when ProtocolInfo.isErrorInProtocolInfo returns
	 * false. For example, raw rtn 1100 reaches the listener as 1001100 (WEIBO_UNBIND), and rtn 14
	 * becomes 1000014.
	 */
	public static final int WEIBO_BASE_ERROR = 1000000;
	public static final int WEIBO_UNBIND = 1001100;
	public static final int WEIBO_ERROR_BIND_OUT_OF_DATE = 1001101;
	public static final int WEIBO_ERROR_CONNECT_ERROR = 1001102;
	public static final int WEIBO_ERROR_ILLEGAL_USER = 1000014;
	public static final int WEIBO_ERROR_UNKNOW = 1001104;
	
	public interface UnBindWeiboListener {
		public void onCompleted(int errCode, int action, WeiboProtocol protocol);
	}
	
	public interface ShareByWeiboListener {
		/**
		 * For shares, msg carries rtnMsg when rtn is 1103 and is otherwise empty.
		 */
		public void onCompleted(int errCode, String msg, WeiboProtocol protocol);
	}
	
	public interface GetWeiboInfoListener {
		public void onCompleted(int errCode, WeiboInfo info, WeiboProtocol protocol);
	}
	private GetWeiboInfoListener mGetWeiboInfoListener;
	private UnBindWeiboListener mUnBindWeiboListener;
	private ShareByWeiboListener mShareByWeiboListener;
	
	public void getWeiboInfo(GetWeiboInfoListener listener) {
		mGetWeiboInfoListener = listener;
		StringBuilder sb = new StringBuilder("http://svr.oauth.example/");
		// The query ends with an empty protocol value, and the same suffix is used by all three
		// requests.
		sb.append("cooperate/query").append("?onlyjson=1&type=android&protocol=");
		JSONLoader weiboLoader = new JSONLoader(new WeiboInfo.WeiboInfoParser());
		weiboLoader.loadURLByGet(sb.toString(), null, new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int errCode, Object userData, DataLoader loader) {
				if (null != mGetWeiboInfoListener) {
					// Success (0) and codes recognized by ProtocolInfo pass through unchanged.
					if (0 != errCode && !ProtocolInfo.isErrorInProtocolInfo(errCode)) {
						errCode += WEIBO_BASE_ERROR;
					}
					// The cast requires userData to be a WeiboInfo or null.
					mGetWeiboInfoListener.onCompleted(errCode, (WeiboInfo)userData, WeiboProtocol.this);
				}
			}
		});
	}
	
	public void unBindWeibo(String weiboName,UnBindWeiboListener listener) {
		mUnBindWeiboListener = listener;
		StringBuilder sb = new StringBuilder("http://svr.oauth.example/");
		sb.append("cooperate/unbind?");
		sb.append("state=");
		// weiboName goes into the query as given, while content is the only value in these
		// requests that is URL-encoded.
		sb.append(weiboName);
		sb.append("&onlyjson=1&type=android&protocol=");
		// Only rtn is read, because an unbind returns no data, so getResult is always null.
		JSONLoader weiboLoader = new JSONLoader(new JSONLoaderParser(){
			private int mError;

			@Override
			public Object getResult() {
				return null;
			}

			@Override
			public int getError() {
				return mError;
			}

			@Override
			public void parse(JSONObject responseData) {
				try {
					mError = responseData.getInt("rtn");
				} catch (JSONException e) {
					mError = 200000005;
				}
			}
		});
		weiboLoader.loadURLByGet(sb.toString(), null, new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int errCode, Object userData, DataLoader loader) {
				if (null != mUnBindWeiboListener) {
					if (0 != errCode && !ProtocolInfo.isErrorInProtocolInfo(errCode)) {
						errCode += WEIBO_BASE_ERROR;
					}
					// The action argument is always 0 for an unbind.
					mUnBindWeiboListener.onCompleted(errCode, 0, WeiboProtocol.this);
				}
			}
		});
	}
	
	public void shareByWeibo(String weiboName, String content, String userId,String nodeId,int type,ShareByWeiboListener listener) {
		mShareByWeiboListener = listener;
		StringBuilder sb = new StringBuilder("http://svr.oauth.example/");
		sb.append("cooperate/updateStatuses?");
		sb.append("state=").append(weiboName);
		// URLEncoder.encode without a charset uses the platform default encoding.
		sb.append("&content=").append(URLEncoder.encode(content));
		sb.append("&isDir=").append(type);
		// The type argument is sent unchanged as isDir. node joins userId and nodeId with a colon,
		// so u1 and n9 give node=u1:n9.
		sb.append("&node=").append(userId).append(":").append(nodeId);
		sb.append("&onlyjson=1&type=android&protocol=");
		JSONLoader weiboLoader = new JSONLoader(new JSONLoaderParser(){
			private int mError;
			private String mErrorMsg;

			@Override
			public Object getResult() {
				return mErrorMsg;
			}

			@Override
			public int getError() {
				return mError;
			}

			@Override
			public void parse(JSONObject responseData) {
				try {
					// The message is reset first, so it stays empty for every rtn other than 1103.
					mErrorMsg = "";
					mError = responseData.getInt("rtn");
					// Only rtn 1103 carries a server message. If rtnMsg is then missing, the parse
					// fails with 200000005 and an empty message.
					if(mError==1103) {
						mErrorMsg = responseData.getString("rtnMsg");	
					}
				} catch (JSONException e) {
					mErrorMsg = "";
					mError = 200000005;
				}
			}
		});
		weiboLoader.loadURLByGet(sb.toString(), null, new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int errCode, Object userData, DataLoader loader) {
				if (null != mShareByWeiboListener) {
					if (0 != errCode && !ProtocolInfo.isErrorInProtocolInfo(errCode)) {
						errCode += WEIBO_BASE_ERROR;
					}
					// The cast requires userData to be a String or null.
					mShareByWeiboListener.onCompleted(errCode, (String)userData, WeiboProtocol.this);
				}
			}
		});
	}
	
}
