/*
 * Runs three keyword searches against the search service: a plain item search, a folder style-box
 * search and a waterfall file search. Each one builds a GET URL, loads it with a JSONLoader and
 * the matching parser, and hands the parsed page to a caller's listener. Each call stores its
 * listener in a field that the completion callback reads later. Nonzero error codes unknown to
 * ProtocolInfo are shifted by a per-search base, and getErrorMessage turns a code into text.
 */
package com.cyvolio.walkbox.protocol.search;

import com.cyvolio.walkbox.protocol.Protocol;
import com.cyvolio.walkbox.protocol.ProtocolInfo;
import com.cyvolio.walkbox.protocol.folderstylebox.FolderStyleBoxPage;
import com.cyvolio.walkbox.protocol.folderstylebox.FolderStyleBoxPageParser;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallPage;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallPageParser;
import com.cyvolio.walkbox.tools.DataLoader;
import com.cyvolio.walkbox.tools.JSONLoader;

import java.net.URLEncoder;

/**
 * 搜索协议类
 */
public class SearchProtocol extends Protocol
{
	/** 接口 SEARCH 中定义的错误码 */
	public static final int SEARCH_SUCCEED = 10000;
	public static final int SEARCH_BASE_ERROR = 10000;
	
	/** 接口 SEARCH_FOR_STYLE_BOX 中定义的错误码 */
	public static final int SEARCH_FOR_STYLE_BOX_SUCCEED = 20000;
	public static final int SEARCH_FOR_STYLE_BOX_BASE_ERROR = 20000;
	public static final int SEARCH_FOR_STYLE_BOX_KEYWORDS_ILLEGAL = 20403;
	
	/** 接口 SEARCH_FOR_WATERFALL_FILE 中定义的错误码 */
	public static final int SEARCH_FOR_WATERFALL_FILE_BASE_ERROR = 30000;
	
	/**
	 * Each search method overwrites its listener field, and the callback reads that field when the
	 * load completes. If the same search is started twice before the first finishes, both results
	 * go to the second listener.
	 */
	private SearchListener mSearchListener;
	private SearchForStyleBoxListener mSearchForStyleBoxListener;
	private SearchForWaterfallFileListener mSearchForWaterfallFileListener;

	/**
	 * Only 10000 maps to the fixed success text. Every other code, including a 0 passed through on
	 * success, is looked up in ProtocolInfo.
	 */
	public static String getErrorMessage(int errorCode)
	{
		String errorInfo = null;
		switch (errorCode)
		{
		case SEARCH_SUCCEED:
			errorInfo = "操作成功";
			break;
		/** 协议使用者应该负责错误信息的本地化 */
		default:
			errorInfo = ProtocolInfo.getErrInfo(errorCode);
			break;
		}
		return errorInfo;
	}	
	
	public interface SearchListener
	{
		/** 协议操作结束时会通过调用该回调接口通知用户，即使操作失败也会调用该接口 */
		public abstract void onCompleted(int errorCode, SearchItemList searchItemList, SearchProtocol sender);
	}
	
	public void search(String keyword, int nPageSize, int nPageNo, SearchListener listener)
	{
		mSearchListener = listener;
		// The keyword is URL-encoded with the single-argument URLEncoder.encode, so a null keyword
		// throws before any request is made. Page size and page number come from the caller.
		String strUrl = "http://search.example/search" + "?key=" + URLEncoder.encode(keyword) + "&pagesize=" + nPageSize + "&pageNo=" + nPageNo + "&onlyjson=1&type=android&protocol=";
		JSONLoader jsonLoader = new JSONLoader(new SearchItemListParser());
		jsonLoader.loadURLByGet(strUrl, null, new DataLoader.DataLoaderListener()
		{
			@Override
			public void loadCompleted(int errorCode, Object obj, DataLoader sender)
			{
				// With a null listener the load still runs, but its result is dropped.
				if (mSearchListener != null)
				{
					// Only nonzero codes not already known to ProtocolInfo are shifted. For
					// example, a raw 5 reaches the listener as 10005, while 0 passes through
					// unchanged.
					if(errorCode != 0 && !ProtocolInfo.isErrorInProtocolInfo(errorCode))
					{
						/** 如果错误不在 ProtocolInfo 中则需要加上我们所定义的协议中的基础错误码 */ 
						errorCode += SEARCH_BASE_ERROR;
					}
					/** 调用协议使用者提供的回调接口 */
					mSearchListener.onCompleted(errorCode, (SearchItemList) obj, SearchProtocol.this);
				}
			}
		});
	}
	
	public interface SearchForStyleBoxListener
	{
		/** 协议操作结束时会通过调用该回调接口通知用户，即使操作失败也会调用该接口 */
		public abstract void onCompleted(int errorCode, FolderStyleBoxPage folderStyleBoxPage, SearchProtocol sender);
	}

	public void searchForStyleBox(String strKeywords, int nPageNo, SearchForStyleBoxListener listener)
	{
		mSearchForStyleBoxListener = listener;
		// Unlike search, the page size is fixed at 10 and sort at 0.
		String strUrl = "http://search.example/s" + "?key=" + URLEncoder.encode(strKeywords) + "&pageNo=" + nPageNo + "&pagesize=10&sort=0&onlyjson=1&type=android&protocol=";
		JSONLoader jsonLoader = new JSONLoader(new FolderStyleBoxPageParser());
		jsonLoader.loadURLByGet(strUrl, null, new DataLoader.DataLoaderListener()
		{
			@Override
			public void loadCompleted(int errorCode, Object obj, DataLoader sender)
			{
				if (mSearchForStyleBoxListener != null)
				{
					// Same shift as search but with base 20000; for example, a raw 403 unknown to
					// ProtocolInfo becomes 20403, the value of
					// SEARCH_FOR_STYLE_BOX_KEYWORDS_ILLEGAL.
					if(errorCode != 0 && !ProtocolInfo.isErrorInProtocolInfo(errorCode))
					{
						/** 如果错误不在 ProtocolInfo 中则需要加上我们所定义的协议中的基础错误码 */ 
						errorCode += SEARCH_FOR_STYLE_BOX_BASE_ERROR;
					}
					/** 调用协议使用者提供的回调接口 */
					mSearchForStyleBoxListener.onCompleted(errorCode, (FolderStyleBoxPage) obj, SearchProtocol.this);
				}
			}
		});
	}
	
	public interface SearchForWaterfallFileListener
	{
		/** 协议操作结束时会通过调用该回调接口通知用户，即使操作失败也会调用该接口 */
		public abstract void onCompleted(int errorCode, WaterfallPage waterfallPage, SearchProtocol sender);
	}

	public void searchForWaterfallFile(String strKeywords, int nPageNo, SearchForWaterfallFileListener listener)
	{
		mSearchForWaterfallFileListener = listener;
		// Uses the same fixed page size and sort as searchForStyleBox, plus a needWidthHeight=1
		// parameter.
		String strUrl = "http://search.example/searchFile" + "?key=" + URLEncoder.encode(strKeywords) + "&pageNo=" + nPageNo + "&pagesize=10&sort=0&needWidthHeight=1&onlyjson=1&type=android&protocol=";
		JSONLoader jsonLoader = new JSONLoader(new WaterfallPageParser());
		jsonLoader.loadURLByGet(strUrl, null, new DataLoader.DataLoaderListener()
		{
			@Override
			public void loadCompleted(int errorCode, Object obj, DataLoader sender)
			{
				if (mSearchForWaterfallFileListener != null)
				{
					// Base 30000 here, so a raw 7 unknown to ProtocolInfo reaches the listener as
					// 30007.
					if(errorCode != 0 && !ProtocolInfo.isErrorInProtocolInfo(errorCode))
					{
						/** 如果错误不在 ProtocolInfo 中则需要加上我们所定义的协议中的基础错误码 */ 
						errorCode += SEARCH_FOR_WATERFALL_FILE_BASE_ERROR;
					}
					/** 调用协议使用者提供的回调接口 */
					mSearchForWaterfallFileListener.onCompleted(errorCode, (WaterfallPage) obj, SearchProtocol.this);
				}
			}
		});
	}
}
