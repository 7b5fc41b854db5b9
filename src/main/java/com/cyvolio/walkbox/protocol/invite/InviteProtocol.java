/*
 * Sends an invite-by-email request for one node as a JSONLoader GET and hands the outcome to an
 * InviteListener. The loader's error code is passed through unchanged, without the per-operation
 * offset that MessageProtocol applies.
 */
package com.cyvolio.walkbox.protocol.invite;

import com.cyvolio.walkbox.protocol.Protocol;
import com.cyvolio.walkbox.tools.DataLoader;
import com.cyvolio.walkbox.tools.JSONCommonParser;
import com.cyvolio.walkbox.tools.JSONLoader;
import com.cyvolio.walkbox.utils.Util;

import java.net.URLEncoder;

public class InviteProtocol extends Protocol {

	private static final String TAG = "InviteProtocol";

	public InviteProtocol() {
		Util.log(TAG, "New a InviteProtocol Object");
	}

	public void inviteByEmail(String strUserId, String strNodeId, int nStatus,
			String strNodeName, String strEmails, final InviteListener listener) {
		// The node is sent as "userId:nodeId". The node name and the emails are URL-encoded.
		String strUrl = "http://svr.netdisk.example"
				+ "/invite/inviteByEmail?preview=1&node="
				+ strUserId
				+ ":"
				+ strNodeId
				+ "&status="
				+ nStatus
				+ "&nodeName="
				+ URLEncoder.encode(strNodeName) + "&mails=" + URLEncoder.encode(strEmails)
				+ "&onlyjson=1&type=android&protocol=";

		// The common parser gets (byte) 1 and the key "rtn". The callback casts its result to
		// Integer, so that result must be an Integer or null.
		JSONLoader jsonLoader = new JSONLoader(new JSONCommonParser(
				(byte) 1, "rtn"));
		jsonLoader.loadURLByGet(strUrl, null, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int error, Object obj, DataLoader loader) {
				// A null listener is allowed, and the response is then dropped.
				if (listener != null) {
					listener.onCompleted(error, (Integer) obj,
							InviteProtocol.this);
				}
			}
		});
	}

	public interface InviteListener {
		public abstract void onCompleted(int error, Integer result,
				InviteProtocol protocol);
	}
}
