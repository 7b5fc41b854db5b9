package com.cyvolio.walkbox.protocol.share;

import com.cyvolio.walkbox.protocol.Protocol;
import com.cyvolio.walkbox.tools.DataLoader;
import com.cyvolio.walkbox.tools.JSONCommonParser;
import com.cyvolio.walkbox.tools.JSONLoader;

import java.net.URLEncoder;

/**
 * 分享协议类
 */
public class ShareProtocol extends Protocol
{
	public static final int SHARE_TYPE_FILE = 0;
	public static final int SHARE_TYPE_FOLDER = 1;
	public static final int SHARE_TYPE_DIRECTORY = 2;
	
	private ShareListener mListener;	

	/**
	 * 接口 Share.ShareByEmail
	 */	
	public interface ShareListener
	{
		/** 协议操作结束时会通过调用该回调接口通知用户，即使操作失败也会调用该接口 */
		public abstract void onCompleted(int errorCode, Integer no, ShareProtocol sender);
	}
	
	/**
	 * Name, content and emails are URL-encoded, but user ID and node ID are appended as is, so
	 * they must already be query-safe; a null name, content or emails throws before sending.
	 */
	public void shareByEmail(String strEmails, String strUserId, String strNodeName, String strContent,
							 String strNodeId, int nIsDir, ShareListener listener)
	{
		// Replaces any previous listener; a request still pending reports to the newest one.
		mListener = listener;
		
		String strUrl = "http://share.example/share/shareByEmail" +
						"?preview=1" +
						"&mails=" + URLEncoder.encode(strEmails) +
						"&nodeUserId=" + strUserId + 
						"&nodeName=" + URLEncoder.encode(strNodeName) + 
						"&content=" + URLEncoder.encode(strContent) + 
						"&nodeId=" + strNodeId + 
						"&isDir=" + nIsDir + 
						"&onlyjson=1" +
						"&type=android" +
						"&protocol=";
		/** 使用系统通用的 JSONLoaderParser */
		JSONLoader jsonLoader = new JSONLoader(new JSONCommonParser((byte) 1, "rtn"));
		jsonLoader.loadURLByGet(strUrl, null, new DataLoader.DataLoaderListener()
		{
			@Override
			public void loadCompleted(int errorCode, Object obj, DataLoader sender)
			{
				// Unlike search, error codes are passed through unchanged, with no protocol base
				// offset added.
				if (mListener != null)
				{
					/** 调用协议使用者提供的回调接口 */
					mListener.onCompleted(errorCode, (Integer)obj, ShareProtocol.this);
				}
			}
		});
	}
}
