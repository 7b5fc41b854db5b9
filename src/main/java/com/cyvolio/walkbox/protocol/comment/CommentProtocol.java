/*
 * Posts comments and reads comment pages and counts for a pair of node values, joined in the query
 * as node1:node2. Each call stores its listener in a field and starts a JSONLoader with the
 * matching parser. The completion callback reads that field only when the reply arrives, so a
 * second call of the same method before then sends both results to the newer listener. add also
 * shifts error codes into its own range so that getErrorMessage can name them.
 */
package com.cyvolio.walkbox.protocol.comment;

import com.cyvolio.walkbox.protocol.Protocol;
import com.cyvolio.walkbox.protocol.ProtocolInfo;
import com.cyvolio.walkbox.tools.DataLoader;
import com.cyvolio.walkbox.tools.JSONLoader;
import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentProtocol extends Protocol {
	public static final int ADD_BASE_ERROR = 10000;
	public static final int ADD_USER_IN_BLACKLIST = 10501;
	public static final int ADD_SENSITIVE_WORDS = 10502;
	public static final int ADD_TOO_FAST = 10014;
	public static final int ADD_FILE_NOT_EXISTS = 10601;

	/**
	 * The four add codes get their own messages; any other code falls back to ProtocolInfo.
	 */
	public static String getErrorMessage(int error) {
		switch (error) {
		case ADD_USER_IN_BLACKLIST:
			return "您已进入黑名单, 无法评论";
		case ADD_SENSITIVE_WORDS:
			return "您的评论中含敏感词汇, 请修改";
		case ADD_TOO_FAST:
			return "您的评论频率过快, 请休息片刻";
		case ADD_FILE_NOT_EXISTS:
			return "文件不存在";

		default:
			break;
		}

		return ProtocolInfo.getErrInfo(error);
	}
	
	public interface AddListener {
		void onCompleted(int error, Integer response, CommentProtocol protocol);
	}

	public interface GetCommentListListener {
		void onCompleted(int error, CommentList list, CommentProtocol protocol);
	}

	public interface GetCountListListener {
		void onCompleted(int error, List<Return.Count> list, CommentProtocol protocol);
	}

	private AddListener mAddListener;
	private GetCommentListListener mGetCommentListListener;
	private GetCountListListener mGetCountListListener;

	/**
	 * Parses an add reply: rtn becomes the error and, at rtn 0, the new comment's id becomes the
	 * result. A missing key yields error 200000005 and a null result.
	 */
	private class AddCommentParser extends JSONLoaderParser {
		private static final String TAG = "AddParser";
		private Integer mRtn;
		private int mError;

		@Override
		public Object getResult() {
			return mRtn;
		}

		@Override
		public int getError() {
			return mError;
		}

		@Override
		public void parse(JSONObject obj) {

			try {
				mError = obj.getInt("rtn");

				if (mError == 0) {
					mRtn = obj.getInt("id");
				}
			} catch (JSONException e) {
				Util.log(TAG, "JSONException");
				mError = 200000005;
				mRtn = null;
			}
		}

	}

	public void add(String cmt, String node1, String node2, String replyTo, AddListener listener) {
		mAddListener = listener;
		// This single-argument form encodes the comment text with the platform default charset;
		// the node values and replyTo go into the query as given.
		String encodeCmt = URLEncoder.encode(cmt);
		String strUrl;
		// replyTo is sent only when it is non-null and non-empty, so null and "" both leave the
		// parameter out.
		if (replyTo != null && !"".equals(replyTo)) {
			strUrl = "http://service.example/comment/add?comment=" + encodeCmt + "&node=" + node1 + ":" + node2 + "&replyTo=" + replyTo + "&onlyjson=1&type=android&protocol=";
		} else {
			strUrl = "http://service.example/comment/add?comment=" + encodeCmt + "&node=" + node1 + ":" + node2 + "&onlyjson=1&type=android&protocol=";
		}

		JSONLoader jsonLoader = new JSONLoader(new AddCommentParser());
		jsonLoader.loadURLByGet(strUrl, null, new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int error, Object obj, DataLoader loader) {
				if (mAddListener != null) {
					// Codes that ProtocolInfo does not know are moved up by ADD_BASE_ERROR: a code
					// of 501 becomes 10501, which is ADD_USER_IN_BLACKLIST.
					if (!ProtocolInfo.isErrorInProtocolInfo(error)) {
						error += ADD_BASE_ERROR;
					}

					mAddListener.onCompleted(error, (Integer) obj, CommentProtocol.this);
				}
			}
		});

	}

	/**
	 * pageNo goes into the query unchanged. The result is null when rtn is nonzero or the reply
	 * fails to parse.
	 */
	public void getList(String node1, String node2, int pageNo, GetCommentListListener listener) {
		mGetCommentListListener = listener;

		String strUrl = "http://service.example/comment/getList?node=" + node1 + ":"
				+ node2 + "&pageNo=" + pageNo + "&onlyjson=1&type=android&protocol=";

		JSONLoader jsonLoader = new JSONLoader(new CommentListParser());
		jsonLoader.loadURLByGet(strUrl, null, new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int error, Object obj, DataLoader loader) {
				if (mGetCommentListListener != null) {
					mGetCommentListListener.onCompleted(error, (CommentList) obj,
							CommentProtocol.this);
				}
			}
		});

	}

	public void getCounts(String node1, String node2, GetCountListListener listener) {
		mGetCountListListener = listener;

		String strUrl = "http://service.example/comment/getCounts?nodes=" + node1 + ":" + node2
				+ "&onlyjson=1&type=android&protocol=";

		JSONLoader jsonLoader = new JSONLoader(new Return.CountListParser());
		jsonLoader.loadURLByGet(strUrl, null, new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int error, Object obj, DataLoader loader) {
				if (mGetCountListListener != null) {
					// obj is cast unchecked to List<Return.Count>; it is null when rtn is nonzero
					// or parsing failed.
					mGetCountListListener.onCompleted(error, (List<Return.Count>) obj,
							CommentProtocol.this);
				}
			}
		});
	}
}
