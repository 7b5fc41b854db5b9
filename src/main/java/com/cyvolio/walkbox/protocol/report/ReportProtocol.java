/*
 * Builds page-view metric URLs for folder, file, recommendation, category, featured-folder and
 * download events, and sends each one as a GET through a JSONLoader that has a null parser and a
 * null listener, so nothing reads the reply. Methods that take no user ID get it from
 * FeedBox.getUserInfo(). They send nothing when there is no user or the user has no ID. No state
 * is kept between calls.
 */
package com.cyvolio.walkbox.protocol.report;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.Protocol;
import com.cyvolio.walkbox.protocol.user.UserInfo;
import com.cyvolio.walkbox.tools.JSONLoader;

/**
 * 上报协议类
 */
public class ReportProtocol extends Protocol
{
	/**
	 * Each report starts its request and returns. The loader is not kept and no callback is given,
	 * so callers never learn whether the report arrived.
	 */
	private static void sendReport(String strUrl)
	{
		//因为我们不需要 JSONLoader 在下载完成之后帮我们把对象解析出来，所以这里传递 null 参数。
		JSONLoader jsonLoader = new JSONLoader(null);
		jsonLoader.loadURLByGet(strUrl, null, null);
	}
	
	/**
	 * 上报看一个文件夹的用户
	 */
	public static void reportFolderDetail(String userId, String nodeId)
	{
		String strUrl = "http://pv.metrics.example/UPV?gs=themedetail&plaf=Android&uid=" + userId + "&themeid=" + nodeId;
		sendReport(strUrl);
	}

	/**
	 * 上报看一个文件的用户
	 */
	public static void reportFileDetail(String userId, String nodeId)
	{
		String strUrl = "http://pv.metrics.example/UPV?gs=filedetail&plaf=Android&uid=" + userId + "&fileid=" + nodeId;
		sendReport(strUrl);
	}
	
	/**
	 * 上报猜你喜欢
	 */
	public static void reportRecommend()
	{
		UserInfo userInfo = FeedBox.getUserInfo();
		// Skips the report when no user is present or its ID is null, so a request carrying the
		// literal text "null" as uid is never built here.
		if(userInfo != null && userInfo.mUserID != null)
		{
			String strUrl = "http://pv.metrics.example/UPV?gs=samelike&plaf=Android&type=2&uid="+userInfo.mUserID;
			sendReport(strUrl);
		}
	}
	
	/**
	 * 上报猜你喜欢
	 */
	public static void reportRecommendFolder(String userId, String nodeId)
	{
		String strUrl = "http://pv.metrics.example/UPV?gs=sameliketheme&plaf=Android&uid=" + userId + "&themeid=" + nodeId;
		sendReport(strUrl);
	}
	
	/**
	 * 上报点击全部分类
	 */

	public static void reportAllLike()
	{
		UserInfo userInfo = FeedBox.getUserInfo();
		if(userInfo != null && userInfo.mUserID != null)
		{
			String strUrl = "http://pv.metrics.example/UPV?gs=alllike&plaf=Android&uid=" + userInfo.mUserID;
			sendReport(strUrl);
		}
	}
	
	/**
	 * 上报点击全部分类下的子条目
	 */

	public static void reportAllLikeFile(String userId, String nodeId)
	{
		String strUrl = "http://pv.metrics.example/UPV?gs=alllikefile&plaf=Android&uid=" + userId + "&fileid=" + nodeId;
		sendReport(strUrl);
	}
	
	/**
	 * 上报进入精品文件夹Tab页面
	 */
	public static void reportBestFolderCategory(String menuCode)
	{
		UserInfo userInfo = FeedBox.getUserInfo();
		if (userInfo != null && userInfo.mUserID != null)
		{
			// The channelid parameter is always sent empty, and the caller's menu code goes into
			// the url parameter.
			String channelId = "";
			String strUrl = "http://pv.metrics.example/UPV?gs=perfectheme&plaf=Android&channelid=" + channelId +
					"&uid=" + userInfo.mUserID +
					"&url=" + menuCode;
			sendReport(strUrl);
		}
	}

	/**
	 * 上报点击精品文件夹Tab页面中的文件夹
	 */
	public static void reportBestFolderDetail(String userId, String nodeId, String menuCode)
	{
		// As in reportBestFolderCategory, the channel is empty. The user ID comes from the caller
		// rather than FeedBox, so there is no login check here.
		String channelId = "";
		String strUrl = "http://pv.metrics.example/UPV?gs=perfecthemeclick&plaf=Android&channelid=" + channelId +
						"&uid=" + userId +
						"&url=" + menuCode +
						"&themeid=" + nodeId;
		sendReport(strUrl);
	}

	/**
	 * 上报下载文件
	 */
	public static void reportFileDownload(String userId, String nodeId)
	{
		String strUrl = "http://pv.metrics.example/UPV?gs=filedownload&plaf=Android&uid=" + userId + "&fileid=" + nodeId;
		sendReport(strUrl);
	}
}
