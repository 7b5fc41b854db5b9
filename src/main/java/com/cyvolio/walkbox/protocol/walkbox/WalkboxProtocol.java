/*
 * Builds Walkbox XML commands and posts them to one fixed endpoint. Each of login, playVod and
 * playMusic wraps its attributes with generateRequest, sends the text through an XMLLoader paired
 * with the matching parser, and turns the loader's outcome into a listener call. playVod and
 * playMusic first need a current user from FeedBox, whose Walkbox session id goes into the
 * request. In every callback, 200 becomes 0, 200 with no parsed result becomes 500, and codes
 * unknown to ProtocolInfo are raised by a base offset.
 */
package com.cyvolio.walkbox.protocol.walkbox;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.Protocol;
import com.cyvolio.walkbox.protocol.ProtocolInfo;
import com.cyvolio.walkbox.protocol.user.UserInfo;
import com.cyvolio.walkbox.tools.DataLoader;
import com.cyvolio.walkbox.tools.XMLLoader;
import com.cyvolio.walkbox.utils.Util;

public class WalkboxProtocol extends Protocol {

	/**
	 * If ProtocolInfo does not know 404, a 404 reaches a playVod listener as 10404 and a playMusic
	 * listener as 20404.
	 */
	public static final int PLAY_VOD_BASE_ERROR = 10000;
	public static final int PLAY_MUSIC_BASE_ERROR = 20000;
	private static final String WALKBOX_URL = "http://wireless.walkbox.vip.cyvolio.com/wireless_interface?encryt=0";
	private static final String DEVICE_NAME = "Android";
	private static final String VOD_VERSION = "1";
	private static final String VOD_FORMAT = "mp4";
	private static final String TAG = "WalkboxProtocol"; //$NON-NLS-1$
	private PlayVodListener mPlayVodListener;
	private PlayMusicListener mPlayMusicListener;
	private LoginListener mLoginListener;

	public static String getErrorMessage(int error) {
		return ProtocolInfo.getErrInfo(error);
	}

	/**
	 * Reverses the five XML escapes, for example a&amp;b becomes a&b; null passes through as null.
	 */
	public static String xml2Normal(String xml) {
		return xml != null ? xml.replace("&amp;", "&").replace("&lt;", "<")
				.replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").toString() : null;
	}

	/**
	 * Wraps the attributes, and optional inner content, in the Walkbox envelope; null content
	 * gives a self-closing Request element. The request text is inserted verbatim, so it must
	 * already be well-formed attribute text such as name="value" pairs.
	 */
	private String generateRequest(String commandType, String request,
			String requestContent) {
		String ret = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<Walkbox version=\"1.0\" device=\"" + DEVICE_NAME
				+ "\"><Command type=\"" + commandType + "\">";

		if (requestContent == null) {
			ret += ("<Request " + request + "/>");
		} else {
			ret += ("<Request " + request + ">" + requestContent + "</Request>");
		}

		ret += "</Command></Walkbox>\r\n";

		// the request carries session keys, so only the command type is logged
		Util.log(TAG, "request " + commandType);
		return ret;
	}

	/**
	 * Posts login_req with the user id, ProtocolInfo's peer id and the given key as login_key; the
	 * listener receives the parsed sessionid.
	 */
	public void login(String userId, String sessionId, LoginListener listener) {
		mLoginListener = listener;
		final String request = "userid=\"" + userId + "\" peerid=\""
				+ ProtocolInfo.mPeerID + "\" computer_name=\"" + DEVICE_NAME
				+ "\" login_key=\"" + sessionId + "\"";
		String content = generateRequest("login_req", request, null);

		XMLLoader loader = new XMLLoader(new LoginParser());
		loader.loadURLByPost(WALKBOX_URL, null, content,
				new DataLoader.DataLoaderListener() {

					@Override
					public void loadCompleted(int error, Object object,
							DataLoader loader) {
						if (mLoginListener != null) {
							// A 200 without a result becomes 500, so success is reported only
							// together with a session id.
							if (200 == error && object == null) {
								error = 500;
							}
							if (200 == error) {
								error = 0;
							} else if (!ProtocolInfo.isErrorInProtocolInfo(error)) {
								// Login shares the playVod offset, so an unknown code such as 404
								// arrives as 10404.
								error += PLAY_VOD_BASE_ERROR;
							}
							mLoginListener.onCompleted(error, (String) object,
									WalkboxProtocol.this);
						}
					}
				});
	}

	/**
	 * Asks for an MP4 url for pathIn; isHd changes only the reported device size, 640x480 instead
	 * of 320x240.
	 */
	public void playVod(String userId, String pathIn, final boolean isHd,
			final PlayVodListener listener) {
		mPlayVodListener = listener;
		// & is escaped first, so the entities added by later replacements are not escaped again:
		// a&b<c becomes a&amp;b&lt;c.
		final String path = pathIn.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
		UserInfo userInfo = FeedBox.getInstance().getCurUser();
		// With no current user the listener gets 10500 at once, inside this call, and nothing is
		// sent.
		if (userInfo == null) {
			if (mPlayVodListener != null) {
				mPlayVodListener.onCompleted(10500, null, this);
			}
			return;
		}

		String request;
		if (isHd) {
			request = "userid=\"" + userId + "\" sessionid=\""
					+ FeedBox.getInstance().getCurUser().mWalkboxSessionID
					+ "\" device_width=\"640\" device_height=\"480\"";
		} else {
			request = "userid=\"" + userId + "\" sessionid=\""
					+ FeedBox.getInstance().getCurUser().mWalkboxSessionID
					+ "\" device_width=\"320\" device_height=\"240\"";
		}
		String requestContent = "<node path=\"" + path + "\" vod_format=\""
				+ VOD_FORMAT + "\" vod_version=\"" + VOD_VERSION + "\"/>";
		String content = generateRequest("playvod_req", request, requestContent);

		XMLLoader loader = new XMLLoader(new VodInfoParser());
		loader.loadURLByPost(WALKBOX_URL, null, content,
				new DataLoader.DataLoaderListener() {

					@Override
					public void loadCompleted(int error, Object object,
							DataLoader loader) {
						if (listener != null) {
							if (200 == error && object == null) {
								error = 500;
							}
							if (200 == error) {
								error = 0;
							} else if (!ProtocolInfo.isErrorInProtocolInfo(error)) {
								error += PLAY_VOD_BASE_ERROR;
							}
							listener.onCompleted(error,
									(VodInfo) object, WalkboxProtocol.this);
						}
					}
				});
	}

	/**
	 * Follows the same flow as playVod with playmusic_req, but sends no size or format attributes
	 * and reports 20500 when there is no current user.
	 */
	public void playMusic(String userId, String pathIn,
			final PlayMusicListener listener) {
		mPlayMusicListener = listener;
		final String path = pathIn.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
		UserInfo userInfo = FeedBox.getInstance().getCurUser();
		if (userInfo == null) {
			if (mPlayMusicListener != null) {
				mPlayMusicListener.onCompleted(20500, null, this);
			}
			return;
		}

		String request;
		request = "userid=\"" + userId + "\" sessionid=\""
				+ FeedBox.getInstance().getCurUser().mWalkboxSessionID + "\"";
		String requestContent = "<node path=\"" + path + "\"/>";
		String content = generateRequest("playmusic_req", request,
				requestContent);

		XMLLoader loader = new XMLLoader(new MusicInfoParser());
		loader.loadURLByPost(WALKBOX_URL, null, content,
				new DataLoader.DataLoaderListener() {

					@Override
					public void loadCompleted(int error, Object object,
							DataLoader loader) {
						if (listener != null) {
							if (200 == error && object == null) {
								error = 500;
							}
							if (200 == error) {
								error = 0;
							} else if (!ProtocolInfo.isErrorInProtocolInfo(error)) {
								// Music failures use their own offset, so unknown codes are raised
								// by 20000.
								error += PLAY_MUSIC_BASE_ERROR;
							}
							listener.onCompleted(error,
									(MusicInfo) object, WalkboxProtocol.this);
						}
					}
				});
	}

	public interface PlayVodListener {
		public void onCompleted(int error, VodInfo info,
				WalkboxProtocol protocol);
	}

	public interface PlayMusicListener {
		public void onCompleted(int error, MusicInfo info,
				WalkboxProtocol protocol);
	}

	public interface LoginListener {
		public void onCompleted(int error, String sessionId,
				WalkboxProtocol protocol);
	}

}
