/*
 * Requests adapted-software data from a remote service over HTTP GET and hands each parsed result
 * to a listener the caller supplies. Each public request method stores its listener in a field,
 * builds a query URL and starts a JSONLoader with the matching parser. The loader's completion
 * callback reads that field, casts the parsed object to the expected type and forwards it with the
 * error code. Because the field is read only when the reply arrives, calling the same method again
 * before then sends both results to the newer listener.
 */
package com.cyvolio.walkbox.protocol.adapt;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.cyvolio.walkbox.FeedBoxApplication;
import com.cyvolio.walkbox.protocol.Protocol;
import com.cyvolio.walkbox.protocol.ProtocolInfo;
import com.cyvolio.walkbox.tools.DataLoader;
import com.cyvolio.walkbox.tools.JSONLoader;
import com.cyvolio.walkbox.utils.DeviceInfo;

public class AdaptProtocol extends Protocol {
	
	public static final int GET_MORE_PROPER_SOFTWARE_BASE_ERROR = 10000;
	public static final int GET_MORE_PROPER_ADAPT_NOT_FOUND_ERROR = 22121;
	private static final String TAG = "AdaptProtocol";
	
	/**
	 * The local not-found code gets its own message; every other code, server codes included,
	 * falls back to ProtocolInfo.
	 */
	public static String getErrorMessage(int error) {
		switch (error) {
		case GET_MORE_PROPER_ADAPT_NOT_FOUND_ERROR:
			return "未找到适配信息";
		default:
			break;
		}
		return ProtocolInfo.getErrInfo(error);
	}

	public interface GetAvailableSoftwareListener {
		void onCompleted(int error, SoftwareInfo info, AdaptProtocol protocol);
	}

	public interface GetMoreProperSoftwareListener {
		void onCompleted(int error, AdaptSoftwareInfo info, AdaptProtocol protocol);
	}

	public interface GetSoftwareDetailListener {
		void onCompleted(int error, SoftwareDetail detail, AdaptProtocol protocol);
	}

	private GetAvailableSoftwareListener mGetAvailableSoftwareListener = null;
	private GetMoreProperSoftwareListener mGetMoreProperSoftwareListener = null;
	private GetSoftwareDetailListener mGetSoftwareDetailListener = null;

	/**
	 * The result is a SoftwareInfo parsed from the reply's data object, or null when rtn is
	 * nonzero or parsing failed.
	 */
	public void getAvailableSoftware(String fileName, GetAvailableSoftwareListener listener) {
		mGetAvailableSoftwareListener = listener;
	
		// fileName is URL encoded before it is put into the query.
		String strUrl = "http://service.example/adapt/recmdApp?fileName=" + Uri.encode(fileName) + "&onlyjson=1&type=android&protocol=";

		JSONLoader jsonLoader = new JSONLoader(new SoftwareInfoParser());
		jsonLoader.loadURLByGet(strUrl, null, new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int error, Object obj, DataLoader loader) {
				if (mGetAvailableSoftwareListener != null) {
					mGetAvailableSoftwareListener.onCompleted(error, (SoftwareInfo) obj,
							AdaptProtocol.this);
				}

			}
		});
	}

	public void getMoreProperSoftware(String fileGcid, GetMoreProperSoftwareListener listener) {
		mGetMoreProperSoftwareListener = listener;
		Context ctx = FeedBoxApplication.getContext();
		DeviceInfo info = new DeviceInfo(ctx);
		int width = 0;
		int height = 0;

		// If DeviceInfo is not initialized, both sizes stay 0 and the query carries screen=0*0; a
		// 1080x1920 screen gives screen=1080*1920.
		try {
			width = info.getScreenWidth();
			height = info.getScreenHeight();
		} catch (DeviceInfo.NotInitException e) {
			e.printStackTrace();
		}

		// The gcid goes into the query as given, next to the build's manufacturer, device and SDK
		// level.
		String strUrl = "http://service.example/adapt/adaptApp?gcid=" + fileGcid + "&manufacture="
				+ Build.MANUFACTURER + "&device=" + Build.DEVICE + "&osVersion=" + Build.VERSION.SDK
				+ "&screen=" + width + "*"
				+ height + "&onlyjson=1&type=android&protocol=";

		JSONLoader jsonLoader = new JSONLoader(new AdaptSoftwareParser());
		jsonLoader.loadURLByGet(strUrl, null, new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int error, Object obj, DataLoader loader) {
				if (mGetMoreProperSoftwareListener != null) {
					// Only a successful reply is checked here. A rid that parses to 0 turns error
					// 0 into GET_MORE_PROPER_ADAPT_NOT_FOUND_ERROR, and the parsed info is still
					// passed along; a non-numeric rid makes parseInt throw.
					if (error == 0) {
						AdaptSoftwareInfo info = (AdaptSoftwareInfo) obj;
						// a resource id of 0 means no adapted software was found
						if (Integer.parseInt(info.mResourceId) == 0) {
							error = GET_MORE_PROPER_ADAPT_NOT_FOUND_ERROR;
						}
					}
					mGetMoreProperSoftwareListener.onCompleted(error, (AdaptSoftwareInfo) obj,
							AdaptProtocol.this);
				}
			}
		});
	}

	public void getSoftwareDetail(String resourceId, GetSoftwareDetailListener listener) {
		mGetSoftwareDetailListener = listener;
		// resourceId must be a decimal integer string; otherwise parseInt throws before any
		// request is made.
		int id = Integer.parseInt(resourceId);

		// Files are grouped by the last two digits of the id: resourceId "12345" gives 12345 % 100
		// = 45 and the path adapt/45/12345.js.
		String strUrl = "http://static.example/android/adapt/" + id % 100 + "/" + resourceId + ".js";
		JSONLoader jsonLoader = new JSONLoader(new SoftwareDetailParser());
		jsonLoader.loadURLByGet(strUrl, null, new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int error, Object obj, DataLoader loader) {
				if (mGetSoftwareDetailListener != null) {
					mGetSoftwareDetailListener.onCompleted(error, (SoftwareDetail) obj,
							AdaptProtocol.this);
				}
			}
		});
	}
}
