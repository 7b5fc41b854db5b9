/*
 * Builds feed request URLs and fetches them with a JSONLoader over HTTP GET, returning at once.
 * The parser given to the loader turns the reply into a result, and the DataLoader callback later
 * passes that result and an error code to the caller's listener. getUserFeed and getNewsFeed parse
 * with FeedParser into a FeedList. getUserFeedEx parses with FeedExListParser into a FeedExList
 * and offsets nonzero errors.
 */
package com.cyvolio.walkbox.protocol.feed;

import com.cyvolio.walkbox.protocol.Protocol;
import com.cyvolio.walkbox.tools.DataLoader;
import com.cyvolio.walkbox.tools.JSONLoader;

/**
 * Issues the feed requests. Results come back through the DataLoader callback and are handed to
 * the listener given for that request.
 */
public class FeedProtocol extends Protocol{
	/**
	 * getUserFeedEx adds this base to any nonzero loader error, so a loader error of 501 reaches
	 * the listener as 10501, which equals GET_USERFEED_USER_ILLEGAL.
	 */
	public static final int GET_USERFEED_BASE_ERROR = 10000;
	public static final int GET_USERFEED_USER_ILLEGAL = GET_USERFEED_BASE_ERROR + 501;
	private GetUserFeedExListener mGetUserFeedExListener;

	/**
	 * A null feedIdMax requests the first page, and any other value, even an empty string, is sent
	 * as a feedIdMax parameter. With a null listener the request still runs and its result is
	 * dropped.
	 */
	public void getUserFeed(String userId, String feedIdMax, final OnGetFeedListCompletedListener listener){
		String loadUrl = null;
		if(feedIdMax == null){
			loadUrl = "http://api.example/feed/getUserFeed?userId=" + userId + "&type=json&onlyjson=1&type=android&protocol=";
		}else{
			loadUrl = "http://api.example/feed/getUserFeed?userId=" + userId + "&feedIdMax=" + feedIdMax + "&type=json&onlyjson=1&type=android&protocol=";
		}
		JSONLoader loader = new JSONLoader(new FeedParser());
		loader.loadURLByGet(loadUrl, null, new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int error, Object result, DataLoader loader) {
				if(listener != null){
					listener.onCompleted((FeedList)result, error, FeedProtocol.this);
				}
			}
		});
	}
	
	/**
	 * Same URL and callback rules as getUserFeed, but against the news feed path.
	 */
	public void getNewsFeed(String userId, String feedIdMax, final OnGetFeedListCompletedListener listener){
		String loadUrl = null;
		if(feedIdMax == null){
			loadUrl = "http://api.example/feed/getNewsFeed?userId=" + userId + "&type=json&onlyjson=1&type=android&protocol=";
		}else{
			loadUrl = "http://api.example/feed/getNewsFeed?userId=" + userId + "&feedIdMax=" + feedIdMax + "&type=json&onlyjson=1&type=android&protocol=";
		}
		JSONLoader loader = new JSONLoader(new FeedParser());
		loader.loadURLByGet(loadUrl, null, new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int error, Object result, DataLoader loader) {
				if(listener != null){
					listener.onCompleted((FeedList)result, error, FeedProtocol.this);
				}
			}
		});
	}
	
	public interface OnGetFeedListCompletedListener{
		public void onCompleted(FeedList feedList, int error, FeedProtocol protocol);
	}
	
	/**
	 * 获取用户动态(扩展)
	 * @param userId
	 * @param feedIdMax 第一次传入null
	 * @param listener
	 */
	public void getUserFeedEx(String userId, String feedIdMax, final GetUserFeedExListener listener){
		// The callback reads this field when the reply arrives, not the argument, so the reply
		// goes to the listener passed by the latest call.
		mGetUserFeedExListener = listener;
		String loadUrl = null;
		if(feedIdMax == null || "".equals(feedIdMax)){
			loadUrl = "http://api.example/feed/getUserFeed?userId=" + userId  + "&type=json&onlyjson=1&type=android&protocol=";
		}else{
			loadUrl = "http://api.example/feed/getUserFeed?userId=" + userId + "&feedIdMax=" + feedIdMax + "&type=json&onlyjson=1&type=android&protocol=";
		}
		JSONLoader loader = new JSONLoader(new FeedExListParser());
		loader.loadURLByGet(loadUrl, null, new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int error, Object result, DataLoader loader) {
				if(mGetUserFeedExListener != null){
					int rtn = error;
					if(rtn !=0){
						rtn += GET_USERFEED_BASE_ERROR;
					}
					mGetUserFeedExListener.onCompleted(rtn, (FeedExList)result, FeedProtocol.this);
				}
			}
		});
	}
	
	public interface GetUserFeedExListener{
		public void onCompleted(int error, FeedExList result, FeedProtocol protocol);
	}
}
