/*
 * Wraps four message-service GET requests: paging through messages, deleting messages, fetching
 * the latest message and feed counts, and fetching a count. Each call stores its listener in a
 * field, builds a URL and runs a JSONLoader with a parser matched to the response. The anonymous
 * callback reads that field when the response arrives. Non-zero codes that ProtocolInfo does not
 * already list are shifted by the operation's base, for example 10000 for getList. getErrorMessage
 * maps codes back to text.
 */
package com.cyvolio.walkbox.protocol.message;

import com.cyvolio.walkbox.protocol.Protocol;
import com.cyvolio.walkbox.protocol.ProtocolInfo;
import com.cyvolio.walkbox.tools.DataLoader;
import com.cyvolio.walkbox.tools.JSONCommonParser;
import com.cyvolio.walkbox.tools.JSONLoader;

public class MessageProtocol extends Protocol {

	private static final String TAG = "MessageProtocol";

	private GetListListener mGetListListener;
	private DeleteListener mDeleteListener;
	private GetLatestListener mGetLatestListener;
	private GetCountListener mGetCountListener;

	/**
	 * Each success constant equals its base error, and the bases sit 10000 apart. The callbacks
	 * still report success as 0, not as these values.
	 */
	public static final int GETLIST_SUCCEED = 10000;
	public static final int GETLIST_BASE_ERROR = 10000;
	public static final int DELETE_SUCCEED = 20000;
	public static final int DELETE_BASE_ERROR = 20000;
	public static final int GETLATEST_SUCCEED = 30000;
	public static final int GETLATEST_BASE_ERROR = 30000;
	public static final int GETCOUNT_SUCCEED = 40000;
	public static final int GETCOUNT_BASE_ERROR = 40000;

	public static final int FILTER_ALL_MESSAGE = 0;
	public static final int FILTER_APPLY_MESSAGE = 1;
	public static final int FILTER_AGREE_MESSAGE = 2;

	/**
	 * The success constants map to fixed Chinese texts for "operation succeeded" and "deletion
	 * succeeded". Every other code, 0 included, is looked up in ProtocolInfo.
	 */
	public static String getErrorMessage(int error) {
		String res;
		if (error == GETLIST_SUCCEED || error == GETLATEST_SUCCEED
				|| error == GETCOUNT_SUCCEED) {
			res = "操作成功";
		} else if (error == DELETE_SUCCEED) {
			res = "删除成功";
		} else {
			res = ProtocolInfo.getErrInfo(error);
		}
		return res;
	}

	public void getList(int num, int pageSize, int filter,
			GetListListener listener) {
		mGetListListener = listener;
		String url = "http://svr.netdisk.example" + "/message/getList?pageNo=" + num + "&pagesize="
				+ pageSize + "&filter=" + filter + "&onlyjson=1&type=android&protocol=";
		JSONLoader jsonLoader = new JSONLoader(new MessageItemListParser());
		jsonLoader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int statusCode, Object obj,
					DataLoader loader) {
				if (mGetListListener != null) {
					// Codes ProtocolInfo already lists pass through unchanged. Any other non-zero
					// code gets the base added, so 5 becomes 10005.
					if (statusCode != 0 && !ProtocolInfo.isErrorInProtocolInfo(statusCode)) {
						statusCode += GETLIST_BASE_ERROR;
					}
					mGetListListener.onCompleted(statusCode,
							(MessageItemList) obj, MessageProtocol.this);
				}
			}
		});
	}

	/**
	 * 删除指定节点下的信息列表
	 * 
	 * @param ids
	 * @param node
	 * @param listener
	 */
	public void delete(String ids, String node, DeleteListener listener) {
		mDeleteListener = listener;
		String url = "http://svr.netdisk.example" + "/message/delete?msgIds=" + ids;
		// A null node leaves out the node parameter entirely.
		if (node != null) {
			url += "&node=" + node;
		}
		url += "&onlyjson=1&type=android&protocol=";
		JSONLoader jsonLoader = new JSONLoader(new JSONCommonParser(
				(byte) 1, "rtn"));
		jsonLoader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int error, Object obj, DataLoader loader) {
				if (mDeleteListener != null) {
					// Here error 0 means only that the request and parse went through. The server
					// status comes from the parser result, which must be an Integer for this cast.
					if (error == 0) {
						int statusCode = (Integer) obj;
						if (statusCode != 0) {
							// The server status is offset whenever it is non-zero, without the
							// ProtocolInfo check used for loader errors below. For example, 3
							// becomes 20003.
							statusCode += DELETE_BASE_ERROR;
						}
						mDeleteListener.onCompleted(statusCode,
								MessageProtocol.this);
					} else {
						if (!ProtocolInfo.isErrorInProtocolInfo(error)) {
							error += DELETE_BASE_ERROR;
						}
						mDeleteListener.onCompleted(error, MessageProtocol.this);
					}
				}
			}
		});
	}

	public void getLatest(GetLatestListener listener) {
		mGetLatestListener = listener;
		String url = "http://svr.netdisk.example"
				+ "/message/getLatest?message_type=0" + "&onlyjson=1&type=android&protocol=";
		JSONLoader jsonLoader = new JSONLoader(
				new Return.LatestCountParser());
		jsonLoader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int statusCode, Object obj,
					DataLoader loader) {
				if (mGetLatestListener != null) {
					if (statusCode != 0 && !ProtocolInfo.isErrorInProtocolInfo(statusCode)) {
						statusCode += GETLATEST_BASE_ERROR;
					}
					mGetLatestListener.onCompleted(statusCode, (Return.LatestCount) obj,
							MessageProtocol.this);
				}
			}
		});
	}

	public void getCount(GetCountListener listener) {
		mGetCountListener = listener;
		String url = "http://svr.netdisk.example"
				+ "/message/getCount?" + "onlyjson=1&type=android&protocol=";
		JSONLoader jsonLoader = new JSONLoader(
				new Return.GetCountParser());
		jsonLoader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int statusCode, Object obj,
					DataLoader loader) {
				if (mGetCountListener != null) {
					// Offsetting works as in getList, with base 40000. On success, obj is the
					// "count" value as an Integer.
					if (statusCode != 0 && !ProtocolInfo.isErrorInProtocolInfo(statusCode)) {
						statusCode += GETCOUNT_BASE_ERROR;
					}
					mGetCountListener.onCompleted(statusCode, (Integer) obj,
							MessageProtocol.this);
				}
			}
		});
	}

	public interface GetListListener {
		public abstract void onCompleted(int error, MessageItemList list,
				MessageProtocol protocol);
	}

	public interface DeleteListener {
		public abstract void onCompleted(int error, MessageProtocol protocol);
	}

	public interface GetLatestListener {
		public abstract void onCompleted(int error, Return.LatestCount obj,
				MessageProtocol protocol);
	}

	public interface GetCountListener {
		public abstract void onCompleted(int error, Integer obj,
				MessageProtocol protocol);
	}
}
